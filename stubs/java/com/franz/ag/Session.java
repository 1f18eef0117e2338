// Stand-in for the triple-store server: one connection. It runs one request at a time, in order,
// on itself (handle 0) or on one of its open stores.
package com.franz.ag;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.rio.ntriples.NTriplesUtil;

/** A session: its open stores, its namespaces and its options. */
public class Session implements Runnable {
    final StubServer server;
    final long id;
    private final Socket socket;
    private final Map<Integer, OpenStore> handles = new HashMap<Integer, OpenStore>();
    private int lastHandle;
    final Map<String, String> namespaces = new LinkedHashMap<String, String>(NamespaceRegistry.RDFandOwl.map);
    private boolean trace;
    /** The thread running a request, or null between requests. */
    private volatile Thread busy;

    Session(StubServer server, Socket socket, long id) { this.server = server; this.socket = socket; this.id = id; }

    public void run() {
        try {
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.flush();
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            while (true) {
                Object[] request = (Object[]) in.readObject();
                int handle = (Integer) request[0];
                String method = (String) request[1];
                Object[] args = (Object[]) request[2];
                if (trace) server.log("session " + id + " handle " + handle + ": " + method + Arrays.deepToString(args));
                Object[] reply;
                busy = Thread.currentThread();
                try {
                    reply = new Object[] {invoke(0 == handle ? this : store(handle), method, args)};
                } catch (Throwable t) {
                    if (t instanceof InvocationTargetException) t = t.getCause();
                    reply = new Object[] {null, t instanceof RuntimeException || t instanceof AllegroGraphException ? t : new AllegroGraphException(t.toString())};
                } finally {
                    busy = null;
                    Thread.interrupted();
                }
                out.writeObject(reply);
                out.reset();
                out.flush();
            }
        } catch (IOException | ClassNotFoundException closed) {
            // the client disabled the connection
        } finally {
            close();
            server.sessions.remove(id);
            synchronized (server) { for (OpenStore h : handles.values()) h.store.open--; }
            handles.clear();
        }
    }
    void close() { try { socket.close(); } catch (IOException e) { } }

    /** Calls the public method of that name whose parameters take the arguments. */
    private static Object invoke(Object target, String name, Object[] args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            Class<?>[] types = m.getParameterTypes();
            boolean fits = true;
            for (int i = 0; i < args.length && fits; i++)
                fits = null == args[i] ? !types[i].isPrimitive() : MethodType.methodType(types[i]).wrap().returnType().isInstance(args[i]);
            if (fits) return m.invoke(target, args);
        }
        throw new AllegroGraphException("No operation " + name + " of " + args.length + " arguments.");
    }
    private OpenStore store(int handle) throws AllegroGraphException {
        OpenStore h = handles.get(handle);
        if (null == h) throw new AllegroGraphException("The store is not open.");
        return h;
    }
    private AllegroGraph handle(Store store, boolean readOnly) {
        store.open++;
        store.readOnly = readOnly;
        handles.put(++lastHandle, new OpenStore(this, store));
        AllegroGraph result = new AllegroGraph(store.path);
        result.handle = lastHandle;
        return result;
    }
    /** Closes a handle; closing one that is closed already does nothing. */
    public boolean closeStore(int handle) {
        synchronized (server) {
            OpenStore h = handles.remove(handle);
            if (null != h) h.store.open--;
        }
        return true;
    }

    // Requests on the session.
    public long id() { return id; }
    /**
     * Always reports the fixed StubServer.LEVEL, so every step a caller gates on the level runs,
     * unlike a real server, which reports its own level.
     */
    public int level() { return StubServer.LEVEL; }
    public void serverTrace(boolean on) { trace = on; }

    /** Opens a store: how is "open" (it must exist), "renew" (a new empty one) or "access" (either). */
    public AllegroGraph open(AllegroGraph d, String how) throws AllegroGraphException {
        boolean readOnly = Boolean.TRUE.equals(d.attributes.get(AllegroGraph.StoreAttribute.READ_ONLY));
        synchronized (server) {
            Store store = server.stores.get(d.path);
            if ("renew".equals(how) || (null == store && "access".equals(how))) store = new Store(d.path, d.attributes, null);
            if (null == store) throw new AllegroGraphException("There is no store " + d.path);
            if (0 < store.open && store.readOnly != readOnly) throw new IllegalArgumentException("triple-store does not match desired parameters: " + d.path);
            if (!readOnly && "read-only".equals(server.modes.get(d.path))) throw new IllegalArgumentException("Permission denied: " + d.path + " is read-only");
            server.stores.put(d.path, store);
            return handle(store, readOnly);
        }
    }
    public AllegroGraph findStore(String name) throws AllegroGraphException {
        synchronized (server) {
            for (OpenStore h : handles.values())
                if (h.store.path.equals(name) || h.store.path.endsWith("/" + name)) return handle(h.store, h.store.readOnly);
        }
        throw new AllegroGraphException("No open store " + name);
    }
    public AllegroGraph federate(String name, AllegroGraph[] parts) throws AllegroGraphException {
        Store[] stores = new Store[parts.length];
        for (int i = 0; i < parts.length; i++) stores[i] = store(parts[i].handle).store;
        synchronized (server) {
            Store store = new Store(name, new HashMap<AllegroGraph.StoreAttribute, Object>(), stores);
            server.stores.put(name, store);
            return handle(store, false);
        }
    }

    public String[] getNamespaces() {
        List<String> all = new ArrayList<String>();
        for (Map.Entry<String, String> e : namespaces.entrySet()) { all.add(e.getKey()); all.add(e.getValue()); }
        return all.toArray(new String[0]);
    }
    public Object evalInServer(String form) throws AllegroGraphException {
        throw new AllegroGraphException("The stand-in server has no Lisp evaluator.");
    }
    public Object applyFn(String fn, Object[] args) throws AllegroGraphException {
        // The function name fn is ignored: the first argument is taken as a server option name and
        // the rest, as an array, as that option's value, unlike a real server, which applies the
        // named Lisp function to the arguments.
        return serverOption((String) args[0], Arrays.copyOfRange(args, 1, args.length));
    }
    /** "print" logs its text, "sleep" sleeps its seconds, "mode" sets {mode, path}. */
    public Object serverOption(String name, Object arg) throws AllegroGraphException {
        if ("print".equals(name)) server.log(String.valueOf(arg));
        else if ("sleep".equals(name)) {
            try { Thread.sleep(1000L * ((Number) arg).longValue()); }
            catch (InterruptedException e) { throw new AllegroGraphException("simple-error -- Interrupted"); }
        } else if ("mode".equals(name)) {
            Object[] modeAndPath = (Object[]) arg;
            synchronized (server) { server.modes.put((String) modeAndPath[1], (String) modeAndPath[0]); }
        } else return evalInServer(name);
        return null;
    }
    /** Interrupts the running request of a session; the count of requests interrupted. */
    public int interrupt(long sessionId) {
        Session s = server.sessions.get(sessionId);
        Thread t = null == s ? null : s.busy;
        if (null == t) return 0;
        t.interrupt();
        return 1;
    }

    /** The node of a part: a node, or a string as &lt;uri&gt;, "text"[@lang|^^type], _:id, prefix:local, with an optional "!". */
    Value parse(String part) {
        String s = part.trim();
        if (s.startsWith("!")) s = s.substring(1);
        if (s.startsWith("<") && s.endsWith(">")) return new Node(s.substring(1, s.length() - 1));
        if (s.startsWith("_:")) return new BlankNode(s.substring(2));
        if (s.startsWith("\"")) {
            int end = s.lastIndexOf('"');
            String label = NTriplesUtil.unescapeString(s.substring(1, end)), rest = s.substring(end + 1);
            if (rest.startsWith("@")) return new Literal(label, rest.substring(1));
            if (rest.startsWith("^^")) return new Literal(label, (URI) parse(rest.substring(2)));
            return new Literal(label);
        }
        int colon = s.indexOf(':');
        String namespace = 0 < colon ? namespaces.get(s.substring(0, colon)) : null;
        return new Node(null == namespace ? s : namespace + s.substring(colon + 1));
    }
    /** The node id of a part, or -1 for null, which matches anything. */
    long id(Object part) {
        if (null == part) return -1;
        if (part instanceof com.franz.ag.impl.UPIImpl) return ((com.franz.ag.impl.UPIImpl) part).id;
        return server.intern(part instanceof String ? parse((String) part) : (Value) part);
    }
}
