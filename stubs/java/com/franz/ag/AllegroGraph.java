// Stand-in for the triple-store client package: the client handle of an open store. Each method
// forwards to the stand-in server (OpenStore), except the batching of select results.
package com.franz.ag;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import org.openrdf.model.URI;
import org.openrdf.model.vocabulary.XMLSchema;

/** A store: a descriptor made by new AllegroGraph(path), or a handle returned by a connection. */
public class AllegroGraph implements Serializable {
    public enum StoreAttribute { READ_ONLY, EXPECTED_UNIQUE_RESOURCES, INCLUDE_STANDARD_PARTS, WITH_INDICES }

    final String path;
    final Map<StoreAttribute, Object> attributes = new HashMap<StoreAttribute, Object>();
    int handle;
    transient AllegroGraphConnection conn;
    transient AllegroGraph[] parts;
    private int selectLimit = 1000, lookAhead;
    /** Per result array (by identity): {all rows, variable names, rows already given}. */
    private transient Map<Object, Object[]> batches;

    public AllegroGraph(String path) { this.path = path; }
    public void setAttribute(StoreAttribute attribute, Object value) { attributes.put(attribute, value); }
    public String toString() { return "AllegroGraph " + path; }

    Object call(String method, Object... args) throws AllegroGraphException { return conn.call(handle, method, args); }

    public boolean closeTripleStore() throws AllegroGraphException { return (Boolean) conn.call(0, "closeStore", handle); }
    /**
     * The force flag is ignored in this stub, so a forced close runs the same server call as a
     * plain close, whereas the client library's extra argument exists to select a forced close.
     */
    public boolean closeTripleStore(boolean force) throws AllegroGraphException { return closeTripleStore(); }
    /** The stand-in keeps its stores in memory, so there is nothing to write out. */
    public void syncTripleStore() {}
    public AllegroGraph[] getStores() { return parts; }
    public void setLookAhead(int n) { lookAhead = n; }
    public int getLookAhead() { return lookAhead; }
    public void setSelectLimit(int n) { selectLimit = n; }
    public int getSelectLimit() { return selectLimit; }
    public void serverTrace(boolean on) throws AllegroGraphException { conn.serverTrace(on); }
    public Object[] evalInServer(String form) throws AllegroGraphException { return conn.evalInServer(form); }

    // Namespaces belong to the connection's session.
    public void registerNamespace(String prefix, String uri) throws AllegroGraphException { call("registerNamespace", prefix, uri); }
    public void registerNamespaces(NamespaceRegistry ns) throws AllegroGraphException { call("registerNamespaces", ns); }
    public String[] getNamespaces() throws AllegroGraphException { return conn.getNamespaces(); }

    // Nodes, made here and stored by the server.
    public Node createURI(String uri) { return new Node(uri); }
    public Node createURI(String namespace, String local) { return new Node(namespace + local); }
    public Literal createLiteral(String label) { return new Literal(label); }
    public Literal createLiteral(String label, URI datatype) { return new Literal(label, datatype); }
    public BlankNode createBNode() { return new BlankNode("b" + UUID.randomUUID()); }
    public EncodedLiteral createEncodedLiteral(Object value, String encoding) {
        URI type = "unsigned-long".equals(encoding) ? XMLSchema.UNSIGNED_LONG : "double-float".equals(encoding) ? XMLSchema.DOUBLE
            : "date-time".equals(encoding) ? XMLSchema.DATETIME : null;
        if (null == type) throw new IllegalArgumentException("Unknown encoding " + encoding);
        return new EncodedLiteral(String.valueOf(value), type, this);
    }
    public ValueNode addPart(String part) throws AllegroGraphException { return (ValueNode) call("addPart", part); }
    public Node addURI(String uri) throws AllegroGraphException { return (Node) call("addPart", new Node(uri)); }
    public Literal addLiteral(String label) throws AllegroGraphException { return (Literal) call("addPart", new Literal(label)); }
    public Literal addLiteral(String label, String language) throws AllegroGraphException { return (Literal) call("addPart", new Literal(label, language)); }
    public Literal addLiteral(String label, URI datatype) throws AllegroGraphException { return (Literal) call("addPart", new Literal(label, datatype)); }
    public Literal addLiteral(boolean v) throws AllegroGraphException { return addLiteral(String.valueOf(v), XMLSchema.BOOLEAN); }
    public Literal addLiteral(byte v) throws AllegroGraphException { return addLiteral(String.valueOf(v), XMLSchema.BYTE); }
    public Literal addLiteral(short v) throws AllegroGraphException { return addLiteral(String.valueOf(v), XMLSchema.SHORT); }
    public Literal addLiteral(int v) throws AllegroGraphException { return addLiteral(String.valueOf(v), XMLSchema.INT); }
    public Literal addLiteral(long v) throws AllegroGraphException { return addLiteral(String.valueOf(v), XMLSchema.LONG); }
    public Literal addLiteral(float v) throws AllegroGraphException { return addLiteral(String.valueOf(v), XMLSchema.FLOAT); }
    public Literal addLiteral(double v) throws AllegroGraphException { return addLiteral(String.valueOf(v), XMLSchema.DOUBLE); }
    public Literal[] addLiterals(String[] labels, String[] datatypes, String[] languages) throws AllegroGraphException { return (Literal[]) call("addLiterals", labels, datatypes, languages); }
    public UPI[] addLiteralIds(String[] labels, String[] datatypes, String[] languages) throws AllegroGraphException {
        Literal[] literals = addLiterals(labels, datatypes, languages);
        UPI[] ids = new UPI[literals.length];
        for (int i = 0; i < ids.length; i++) ids[i] = literals[i].queryAGId();
        return ids;
    }
    public String[] getParts(UPI id) throws AllegroGraphException { return (String[]) call("getParts", id); }
    public com.franz.ag.impl.UPIImpl[] getTripleParts(long id) throws AllegroGraphException { return (com.franz.ag.impl.UPIImpl[]) call("getTripleParts", id); }

    // Adding and removing statements; an array in any place adds one statement an element.
    public void addStatement(Object s, Object p, Object o) throws AllegroGraphException { addStatements(s, p, o, null); }
    public void addStatement(Object s, Object p, Object o, Object g) throws AllegroGraphException { addStatements(s, p, o, g); }
    public void addStatements(Object s, Object p, Object o) throws AllegroGraphException { addStatements(s, p, o, null); }
    public void addStatements(Object s, Object p, Object o, Object g) throws AllegroGraphException { call("addStatements", s, p, o, g); }
    public Triple newTriple(Object s, Object p, Object o) throws AllegroGraphException { return ((Triple[]) call("addStatements", s, p, o, null))[0]; }
    public Triple[] newTriples(Object s, Object p, Object o) throws AllegroGraphException { return (Triple[]) call("addStatements", s, p, o, null); }
    public void removeStatement(Object s, Object p, Object o) throws AllegroGraphException { call("removeStatements", s, p, o, null); }
    public long numberOfTriples() throws AllegroGraphException { return (Long) call("numberOfTriples"); }

    // Reading; a null part matches anything, and a missing or null graph is the default graph.
    public Cursor getStatements(Object s, Object p, Object o) throws AllegroGraphException { return getStatements(false, s, p, o, null); }
    public Cursor getStatements(Object s, Object p, Object o, Object g) throws AllegroGraphException { return getStatements(false, s, p, o, g); }
    public Cursor getStatements(boolean inferred, Object s, Object p, Object o) throws AllegroGraphException { return getStatements(inferred, s, p, o, null); }
    public Cursor getStatements(boolean inferred, Object s, Object p, Object o, Object g) throws AllegroGraphException { return (Cursor) call("getStatements", inferred, s, p, o, g); }
    public Cursor getStatements(Object s, Object p, Object o, Object oEnd, Object g, Object gEnd) throws AllegroGraphException { return (Cursor) call("getStatements", s, p, o, oEnd, g, gEnd); }
    public boolean hasStatement(Object s, Object p, Object o) throws AllegroGraphException { return getStatements(s, p, o).hasNext(); }
    public boolean hasStatement(Object s, Object p, Object o, Object g) throws AllegroGraphException { return getStatements(s, p, o, g).hasNext(); }
    public boolean hasStatement(boolean inferred, Object s, Object p, Object o) throws AllegroGraphException { return getStatements(inferred, s, p, o).hasNext(); }
    public boolean hasStatement(boolean inferred, Object s, Object p, Object o, Object g) throws AllegroGraphException { return getStatements(inferred, s, p, o, g).hasNext(); }

    // Select queries. The server sends {variable names, all rows}; the client hands them out in
    // batches of at most getSelectLimit() rows.
    public ValueObject[][] selectValues(String query) throws AllegroGraphException { return selectValues(query, null, null); }
    public ValueObject[][] selectValues(String query, String[] values, String vars) throws AllegroGraphException { return firstBatch(call("select", false, false, query, values, vars)); }
    public ValueObject[][] selectValues(boolean inferred, boolean distinct, String query) throws AllegroGraphException { return firstBatch(call("select", inferred, distinct, query, null, null)); }
    public ValueObject[] selectSingleValues(String query, String[] values, String vars) throws AllegroGraphException {
        ValueObject[][] rows = (ValueObject[][]) ((Object[]) call("select", false, false, query, values, vars))[1];
        ValueObject[] column = new ValueObject[rows.length];
        for (int i = 0; i < rows.length; i++) column[i] = rows[i][0];
        return (ValueObject[]) batch(column, null, 0, null);
    }
    /** A cursor over every triple that the rows hold, whatever the select limit. */
    public Cursor selectStatements(String query, String[] values, String vars) throws AllegroGraphException {
        java.util.List<Triple> triples = new java.util.ArrayList<Triple>();
        for (ValueObject[] row : (ValueObject[][]) ((Object[]) call("select", false, false, query, values, vars))[1])
            for (ValueObject v : row) if (v instanceof Triple) triples.add((Triple) v);
        return new Cursor(triples.toArray(new Triple[0]));
    }
    ValueObject[][] firstBatch(Object namesAndRows) {
        Object[] nr = (Object[]) namesAndRows;
        return (ValueObject[][]) batch((Object[]) nr[1], (String[]) nr[0], 0, null);
    }
    /** The next batch of all from row given on; a one-dimensional result refills reuse when the batch fits it. */
    private Object[] batch(Object[] all, String[] names, int given, Object[] reuse) {
        int n = Math.max(0, Math.min(selectLimit, all.length - given));
        Object[] a = null != reuse && reuse.length == n ? reuse : Arrays.copyOf(all, n);
        System.arraycopy(all, given, a, 0, n);
        if (null == batches) batches = new IdentityHashMap<Object, Object[]>();
        batches.put(a, new Object[] {all, names, given + n});
        return a;
    }
    public int moreValues(Object[] result) { Object[] b = batches.get(result); return ((Object[]) b[0]).length - (Integer) b[2]; }
    public ValueObject[][] selectMore(ValueObject[][] result) { Object[] b = batches.get(result); return (ValueObject[][]) batch((Object[]) b[0], (String[]) b[1], (Integer) b[2], null); }
    public ValueObject[] selectMore(ValueObject[] result) { Object[] b = batches.get(result); return (ValueObject[]) batch((Object[]) b[0], (String[]) b[1], (Integer) b[2], result); }
    public String[] valueNames(Object[] result) { return (String[]) batches.get(result)[1]; }

    // SPARQL, evaluated by the server with Sesame over a copy of the store.
    Object sparql(String kind, boolean inferred, boolean allGraphs, String query, String vars, int limit, int offset) throws AllegroGraphException {
        return call("sparql", kind, inferred, allGraphs, query, vars, limit, offset);
    }
    public ValueObject[][] twinqlSelect(String query, String vars, int limit, int offset) throws AllegroGraphException { return twinqlSelect(false, query, vars, limit, offset); }
    public ValueObject[][] twinqlSelect(boolean inferred, String query, String vars, int limit, int offset) throws AllegroGraphException { return firstBatch(sparql("select", inferred, true, query, vars, limit, offset)); }
    public boolean twinqlAsk(String query) throws AllegroGraphException { return (Boolean) sparql("ask", false, true, query, null, 0, 0); }
    public long twinqlCount(String query, String vars, int limit, int offset) throws AllegroGraphException { return (Long) sparql("count", false, true, query, vars, limit, offset); }
    public Cursor twinqlFind(String query, int limit, int offset) throws AllegroGraphException { return (Cursor) sparql("find", false, true, query, null, limit, offset); }
    public String twinqlQuery(String query, String format, int limit, int offset) throws AllegroGraphException { return (String) sparql(format, false, true, query, null, limit, offset); }

    // Loading files that the server reads.
    public long loadRDF(String path) throws AllegroGraphException { return loadRDF(path, null); }
    public long loadRDF(String path, Object graph) throws AllegroGraphException { return (Long) ((Object[]) call("load", "rdf/xml", path, graph))[0]; }
    public long loadNTriples(String path) throws AllegroGraphException { return loadNTriples(path, null); }
    public long loadNTriples(String path, Object graph) throws AllegroGraphException { return (Long) ((Object[]) call("load", "ntriples", path, graph))[0]; }
    /**
     * In this stub the third and fourth arguments are ignored, and only the graph is passed to the
     * server's load call, unlike the client library's overload, which receives those load options.
     */
    public long loadNTriples(String path, Object graph, Boolean unused, String unusedToo, Object[] graphOut) throws AllegroGraphException {
        Object[] countAndGraph = (Object[]) call("load", "ntriples", path, graph);
        if (null != graphOut) graphOut[0] = countAndGraph[1];
        return (Long) countAndGraph[0];
    }

    // Store settings and indexing.
    public void addDataMapping(String[] mapping) throws AllegroGraphException { call("addDataMapping", (Object) mapping); }
    public String[] getDataMapping() throws AllegroGraphException { return (String[]) call("getDataMapping"); }
    public String[] getIndexFlavors() throws AllegroGraphException { return (String[]) call("getIndexFlavors"); }
    public void indexAllTriples() throws AllegroGraphException { call("indexAllTriples"); }
    public long getUnindexedTripleCount() throws AllegroGraphException { return (Long) call("getUnindexedTripleCount"); }
    public long getUnindexedThreshold() throws AllegroGraphException { return (Long) call("getUnindexedThreshold"); }
    public long getUnmergedCount() throws AllegroGraphException { return (Long) call("getUnmergedCount"); }
    public long getUnmergedThreshold() throws AllegroGraphException { return (Long) call("getUnmergedThreshold"); }

    // Freetext indexing of literal objects.
    public void registerFreetextPredicate(Object predicate) throws AllegroGraphException { call("registerFreetextPredicate", predicate); }
    public String[] getFreetextPredicates() throws AllegroGraphException { return (String[]) call("getFreetextPredicates"); }
    public Cursor getFreetextStatements(String query) throws AllegroGraphException { return (Cursor) call("getFreetextStatements", query); }
    public ValueObject[] getFreetextUniqueSubjects(String query) throws AllegroGraphException { return (ValueObject[]) call("getFreetextUniqueSubjects", query); }

    public GeoExtension getGeoExtension() { return new GeoExtension(this); }
}
