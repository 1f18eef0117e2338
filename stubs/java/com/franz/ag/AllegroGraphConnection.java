// Stand-in for the triple-store client package: the client end of a connection to the
// stand-in server (StubServer). Each call is one request over the socket.
package com.franz.ag;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/** A connection to a server: a session that opens stores and runs calls on them. */
public class AllegroGraphConnection {
    private String host = "localhost";
    private int port = 4567, port2, debug, timeout = 5000, pollCount = 1, pollDelay;
    private long chunkSize = 1000, sessionId;
    private final Object lock = new Object();
    private Socket socket;
    private ObjectOutputStream out;
    private ObjectInputStream in;

    public AllegroGraphConnection() {}

    public void setHost(String host) { this.host = host; }
    public String getHost() { return host; }
    public void setPort(int port) { this.port = port; }
    /**
     * Stored but never read in this stub, so a second port has no effect on where enable connects.
     */
    public void setPort2(int port2) { this.port2 = port2; }
    /**
     * Stored but never read in this stub, so setting a debug level changes no output.
     */
    public void setDebug(int debug) { this.debug = debug; }
    public void setTimeout(int ms) { timeout = ms; }
    public int getTimeout() { return timeout; }
    public void setPolling(int count, int delayMs) { pollCount = count; pollDelay = delayMs; }
    public long getChunkSize() { return chunkSize; }
    public void setChunkSize(long size) { if (size > 0) chunkSize = size; }

    /** Starts the stand-in server in this JVM on this connection's port. */
    public void startServer() throws IOException { StubServer.start(port, null); }
    public void startServer(String logFile) throws IOException { StubServer.start(port, logFile); }
    public int stopServer() { return StubServer.stop(port); }

    public boolean enable() throws IOException {
        if (isEnabled()) return true;
        Exception cause = null;
        for (int i = 0; i < pollCount; i++) {
            if (0 < i) try { Thread.sleep(pollDelay); } catch (InterruptedException e) { break; }
            Socket s = new Socket();
            try {
                s.setTcpNoDelay(true);
                s.connect(new InetSocketAddress(host, port), timeout);
                out = new ObjectOutputStream(s.getOutputStream());
                out.flush();
                in = new ObjectInputStream(s.getInputStream());
                socket = s;
                sessionId = (Long) call(0, "id");
                return true;
            } catch (IOException | AllegroGraphException e) {
                cause = e;
                socket = null;
                s.close();
            }
        }
        throw new IOException("Cannot connect to " + host + ":" + port + ": " + cause);
    }
    public boolean isEnabled() { return null != socket; }
    public void disable() {
        synchronized (lock) {
            try { if (null != socket) socket.close(); } catch (IOException e) { }
            socket = null;
        }
    }
    /**
     * The force flag is ignored in this stub, so a forced disable closes the socket exactly as
     * disable() does.
     */
    public void disable(boolean force) { disable(); }

    /** Sends one request and returns its result, or throws what the server threw. */
    Object call(int handle, String method, Object... args) throws AllegroGraphException {
        synchronized (lock) {
            if (null == socket) throw new AllegroGraphException("The connection is not enabled.");
            Object[] reply;
            try {
                out.writeObject(new Object[] {handle, method, args});
                out.reset();
                out.flush();
                reply = (Object[]) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                throw new AllegroGraphException(e.toString());
            }
            if (1 == reply.length) return reply[0];
            if (reply[1] instanceof RuntimeException) throw (RuntimeException) reply[1];
            if (reply[1] instanceof AllegroGraphException) throw (AllegroGraphException) reply[1];
            throw new AllegroGraphException("" + reply[1]);
        }
    }
    private AllegroGraph bind(Object store) { ((AllegroGraph) store).conn = this; return (AllegroGraph) store; }
    private static String path(String name, String dir) { return (null == dir ? "" : dir) + name; }

    public AllegroGraph renew(String name, String dir) throws AllegroGraphException { return renew(new AllegroGraph(path(name, dir))); }
    public AllegroGraph open(String name, String dir) throws AllegroGraphException { return open(new AllegroGraph(path(name, dir))); }
    public AllegroGraph access(String name, String dir) throws AllegroGraphException { return bind(call(0, "open", new AllegroGraph(path(name, dir)), "access")); }
    public AllegroGraph renew(AllegroGraph store) throws AllegroGraphException { return bind(call(0, "open", store, "renew")); }
    public AllegroGraph open(AllegroGraph store) throws AllegroGraphException { return bind(call(0, "open", store, "open")); }
    public AllegroGraph findStore(String name) throws AllegroGraphException { return bind(call(0, "findStore", name)); }
    public AllegroGraph federate(String name, AllegroGraph[] parts, boolean supersede) throws AllegroGraphException {
        AllegroGraph store = bind(call(0, "federate", name, parts));
        store.parts = parts;
        return store;
    }

    public boolean serverLevel(int level) throws AllegroGraphException { return level <= (Integer) call(0, "level"); }
    public void serverTrace(boolean on) throws AllegroGraphException { call(0, "serverTrace", on); }
    public String[] getNamespaces() throws AllegroGraphException { return (String[]) call(0, "getNamespaces"); }
    public Object[] evalInServer(String form) throws AllegroGraphException { return (Object[]) call(0, "evalInServer", form); }
    protected static Object serverOption(AllegroGraphConnection conn, String name, Object arg) throws AllegroGraphException { return conn.call(0, "serverOption", name, arg); }
    /** The server end of this connection: applyFn runs a server option there. */
    public AllegroGraphConnection getServer() { return this; }
    public Object applyFn(String fn, Object[] args) throws AllegroGraphException { return call(0, "applyFn", fn, args); }

    /** Interrupts the call that this connection's session is running, over a connection of its own. */
    public int interrupt() throws AllegroGraphException {
        AllegroGraphConnection other = new AllegroGraphConnection();
        other.setHost(host);
        other.setPort(port);
        other.setTimeout(timeout);
        try {
            other.enable();
            return (Integer) other.call(0, "interrupt", sessionId);
        } catch (IOException e) {
            throw new AllegroGraphException(e.toString());
        } finally {
            other.disable();
        }
    }
}
