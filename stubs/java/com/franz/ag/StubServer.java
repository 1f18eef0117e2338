// Stand-in for the triple-store server: a small working replacement written from the callers in
// src/main/java. It keeps every store in memory, keyed by its path, for as long as it runs.
package com.franz.ag;

import com.franz.ag.impl.UPIImpl;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.openrdf.model.BNode;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/** The server: one thread a connection (a Session), and the stores, modes and nodes they share. */
public class StubServer {
    /** The level that serverLevel compares with: every step that the callers gate on a level runs. */
    static final int LEVEL = 10;
    private static final Map<Integer, StubServer> running = new HashMap<Integer, StubServer>();

    final Map<String, Store> stores = new HashMap<String, Store>();
    /** A path's server mode, "read-only" or "read-write". */
    final Map<String, String> modes = new HashMap<String, String>();
    final Map<Long, Session> sessions = new ConcurrentHashMap<Long, Session>();
    final AtomicLong counter = new AtomicLong();
    private final List<Value> nodes = new ArrayList<Value>();
    private final Map<Value, Long> ids = new HashMap<Value, Long>();
    /** The default graph's node id. */
    final long defaultGraph = intern(new Node(""));
    private final ServerSocket listener;
    private final PrintStream log;

    StubServer(int port, PrintStream log) throws IOException {
        listener = new ServerSocket(port);
        this.log = log;
    }

    public static void main(String[] args) throws IOException {
        int port = 4567;
        for (int i = 0; i + 1 < args.length; i++) if ("-p".equals(args[i])) port = Integer.parseInt(args[i + 1]);
        StubServer server = new StubServer(port, System.out);
        server.log("Stand-in server listening on port " + port);
        server.serve();
    }

    /** Starts a server on the port inside this JVM, unless this JVM already serves it. */
    static synchronized void start(int port, String logFile) throws IOException {
        if (running.containsKey(port)) return;
        final StubServer server = new StubServer(port, null == logFile ? System.out : new PrintStream(new FileOutputStream(logFile, true), true));
        running.put(port, server);
        Thread t = new Thread(server::serve, "stub-server-" + port);
        t.setDaemon(true);
        t.start();
    }
    static synchronized int stop(int port) {
        StubServer server = running.remove(port);
        if (null != server) server.close();
        return 0;
    }

    void serve() {
        try {
            while (true) {
                Socket socket = listener.accept();
                socket.setTcpNoDelay(true);
                Session session = new Session(this, socket, counter.incrementAndGet());
                sessions.put(session.id, session);
                Thread t = new Thread(session, "session-" + session.id);
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException closed) {
            // stop() closed the listener
        }
    }
    private void close() {
        try { listener.close(); } catch (IOException e) { }
        for (Session s : sessions.values()) s.close();
        if (System.out != log) log.close();
    }
    synchronized void log(String line) { log.println(line); }

    /** The id of a node, storing it first when it is new; any Sesame value is taken as its node. */
    synchronized long intern(Value v) {
        Long id = ids.get(v);
        if (null != id) return id;
        UPIImpl upi = new UPIImpl(nodes.size());
        Value node;
        if (v instanceof URI) { Node n = new Node(v.stringValue()); n.upi = upi; node = n; }
        else if (v instanceof BNode) { BlankNode n = new BlankNode(v.stringValue()); n.upi = upi; node = n; }
        else {
            org.openrdf.model.Literal l = (org.openrdf.model.Literal) v;
            Literal n = null != l.getDatatype() ? new Literal(l.getLabel(), new Node(l.getDatatype().stringValue()))
                : null != l.getLanguage() ? new Literal(l.getLabel(), l.getLanguage()) : new Literal(l.getLabel());
            n.upi = upi;
            node = n;
        }
        nodes.add(node);
        ids.put(node, upi.id);
        return upi.id;
    }
    synchronized Value node(long id) { return nodes.get((int) id); }
}
