// Stand-in for the triple-store server: the operations on a store that a session has open. Parsing,
// writing and SPARQL are Sesame's.
package com.franz.ag;

import com.franz.ag.impl.UPIImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.impl.StatementImpl;
import org.openrdf.model.vocabulary.OWL;
import org.openrdf.query.BindingSet;
import org.openrdf.query.BooleanQuery;
import org.openrdf.query.GraphQuery;
import org.openrdf.query.Query;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.QueryResults;
import org.openrdf.query.TupleQuery;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.sail.SailRepository;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.Rio;
import org.openrdf.rio.helpers.StatementCollector;
import org.openrdf.rio.rdfxml.RDFXMLWriter;
import org.openrdf.sail.memory.MemoryStore;

/** A store as one session has it open. */
public class OpenStore {
    /** The datatype of a point of a geospatial subtype, followed by the subtype's id. */
    private static final String POINT = "urn:geospatial-subtype:";
    private static final double EARTH_MILES = 3958.8;
    private final Session session;
    private final StubServer server;
    final Store store;

    OpenStore(Session session, Store store) { this.session = session; this.server = session.server; this.store = store; }

    private long id(Object part) { return session.id(part); }
    private long graph(Object g) { return null == g || "".equals(g) ? server.defaultGraph : id(g); }
    private Value node(long id) { return server.node(id); }
    private UPIImpl upi(long id) { return (UPIImpl) ((ValueNode) node(id)).queryAGId(); }
    private Triple triple(long[] t) { return new Triple(t[0], (ValueNode) node(t[1]), (ValueNode) node(t[2]), (ValueNode) node(t[3]), (ValueNode) node(t[4])); }
    private Cursor cursor(List<long[]> triples) {
        Triple[] rows = new Triple[triples.size()];
        for (int i = 0; i < rows.length; i++) rows[i] = triple(triples.get(i));
        return new Cursor(rows);
    }
    /** The triples, with the owl:sameAs closure when inferred, that match {s, p, o, g} (-1 matches anything). */
    private List<long[]> find(boolean inferred, long... pattern) {
        List<long[]> all = store.triples();
        if (inferred) all = infer(all);
        all.removeIf(t -> !Store.matches(t, pattern));
        return all;
    }
    /** The triples and those that owl:sameAs (symmetric and transitive) implies. */
    private List<long[]> infer(List<long[]> triples) {
        long sameAs = server.intern(OWL.SAMEAS);
        Map<Long, Set<Long>> same = new HashMap<Long, Set<Long>>();
        for (long[] t : triples) if (sameAs == t[2]) {
            Set<Long> joined = new TreeSet<Long>(same.getOrDefault(t[1], Set.of(t[1])));
            joined.addAll(same.getOrDefault(t[3], Set.of(t[3])));
            for (Long n : joined) same.put(n, joined);
        }
        if (same.isEmpty()) return triples;
        Set<List<Long>> seen = new HashSet<List<Long>>();
        List<long[]> all = new ArrayList<long[]>();
        for (long[] t : triples)
            for (long s : same.getOrDefault(t[1], Set.of(t[1])))
                for (long p : same.getOrDefault(t[2], Set.of(t[2])))
                    for (long o : same.getOrDefault(t[3], Set.of(t[3])))
                        if (seen.add(Arrays.asList(s, p, o, t[4]))) all.add(new long[] {t[0], s, p, o, t[4], t[5]});
        return all;
    }
    private static int length(Object x) { return x instanceof Object[] ? ((Object[]) x).length : 1; }
    /** Element i of an array, its last element past its end, or a single value. */
    private static Object at(Object x, int i) { return x instanceof Object[] ? ((Object[]) x)[Math.min(i, ((Object[]) x).length - 1)] : x; }

    public void registerNamespace(String prefix, String uri) { session.namespaces.put(prefix, uri); }
    public void registerNamespaces(NamespaceRegistry ns) { session.namespaces.putAll(ns.map); }

    // Nodes
    public ValueNode addPart(Object part) { return (ValueNode) node(id(part)); }
    public Literal[] addLiterals(String[] labels, String[] datatypes, String[] languages) {
        Literal[] literals = new Literal[labels.length];
        for (int i = 0; i < labels.length; i++) {
            String type = (String) at(datatypes, i), language = (String) at(languages, i);
            literals[i] = (Literal) node(server.intern(null != type ? new Literal(labels[i], new Node(type))
                : null != language ? new Literal(labels[i], language) : new Literal(labels[i])));
        }
        return literals;
    }
    /** {kind, label, datatype or language or null}, kind "node", "literal" or "anon". */
    public String[] getParts(UPI upi) {
        Value v = node(id(upi));
        if (v instanceof URI) return new String[] {"node", v.stringValue(), null};
        if (!(v instanceof Literal)) return new String[] {"anon", v.stringValue(), null};
        Literal l = (Literal) v;
        return new String[] {"literal", l.getLabel(), null != l.getDatatype() ? l.getDatatype().stringValue() : l.getLanguage()};
    }
    public UPIImpl[] getTripleParts(long tripleId) throws AllegroGraphException {
        for (long[] t : store.triples()) if (tripleId == t[0]) return new UPIImpl[] {upi(t[1]), upi(t[2]), upi(t[3]), upi(t[4])};
        throw new AllegroGraphException("No triple " + tripleId);
    }

    // Statements
    public Triple[] addStatements(Object s, Object p, Object o, Object g) {
        Triple[] added = new Triple[Math.max(Math.max(length(s), length(p)), Math.max(length(o), length(g)))];
        for (int i = 0; i < added.length; i++) added[i] = triple(store.add(id(at(s, i)), id(at(p, i)), id(at(o, i)), graph(at(g, i))));
        return added;
    }
    public void removeStatements(Object s, Object p, Object o, Object g) { store.remove(new long[] {id(s), id(p), id(o), graph(g)}); }
    public long numberOfTriples() { return store.size(); }
    public Cursor getStatements(boolean inferred, Object s, Object p, Object o, Object g) { return cursor(find(inferred, id(s), id(p), id(o), graph(g))); }
    /** Objects from o to oEnd inclusive, compared as values of their type; "min" and "max" leave an end open. */
    public Cursor getStatements(Object s, Object p, Object o, Object oEnd, Object g, Object gEnd) {
        if (null == oEnd) return getStatements(false, s, p, o, g);
        Literal low = bound(o), high = bound(oEnd);
        URI type = (null != low ? low : high).getDatatype();
        List<long[]> found = find(false, id(s), id(p), -1, graph(g));
        found.removeIf(t -> !(node(t[3]) instanceof Literal) || !type.equals(((Literal) node(t[3])).getDatatype())
            || (null != low && 0 < compare(low, (Literal) node(t[3]))) || (null != high && 0 < compare((Literal) node(t[3]), high)));
        return cursor(found);
    }
    private Literal bound(Object end) { return "min".equals(end) || "max".equals(end) ? null : (Literal) node(id(end)); }
    private static int compare(Literal a, Literal b) {
        try { return Double.compare(a.doubleValue(), b.doubleValue()); }
        catch (NumberFormatException notNumbers) { return a.getLabel().compareTo(b.getLabel()); }
    }
    /** The matches in the default graph, or only those that indexAllTriples has indexed. */
    public long count(Object s, Object p, boolean indexedOnly) {
        return find(false, id(s), id(p), -1, server.defaultGraph).stream().filter(t -> !indexedOnly || 1 == t[5]).count();
    }
    public void indexAllTriples() { store.indexAll(); }
    public long getUnindexedTripleCount() { return store.triples().stream().filter(t -> 0 == t[5]).count(); }
    /** The stand-in has no thresholds and merges nothing. */
    public long getUnindexedThreshold() { return 0; }
    public long getUnmergedCount() { return 0; }
    public long getUnmergedThreshold() { return 0; }
    public String[] getIndexFlavors() { return (String[]) store.attributes.getOrDefault(AllegroGraph.StoreAttribute.WITH_INDICES, new String[0]); }
    public void addDataMapping(String[] mapping) { synchronized (store) { store.dataMapping.addAll(Arrays.asList(mapping)); } }
    public String[] getDataMapping() { synchronized (store) { return store.dataMapping.toArray(new String[0]); } }

    /** Parentheses, and atoms: ?var, 'word', &lt;uri&gt;, "text" with its suffix, prefix:local, each with an optional "!". */
    static List<String> tokens(String text) {
        List<String> tokens = new ArrayList<String>();
        int i = 0, n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            int j = i + 1;
            if (Character.isWhitespace(c)) { i++; continue; }
            if ('(' != c && ')' != c) {
                j = '!' == c ? i + 1 : i;
                if ('<' == text.charAt(j)) j = text.indexOf('>', j) + 1;
                else {
                    if ('"' == text.charAt(j)) do j = text.indexOf('"', j + 1); while ('\\' == text.charAt(j - 1));
                    while (j < n && !Character.isWhitespace(text.charAt(j)) && '(' != text.charAt(j) && ')' != text.charAt(j))
                        j = '<' == text.charAt(j) ? text.indexOf('>', j) + 1 : j + 1;
                }
            }
            tokens.add(text.substring(i, j));
            i = j;
        }
        return tokens;
    }

    /**
     * Runs "(?v1 ?v2 ...) (q- s p o [g [t]]) ...": clauses join on shared variables, and the fifth
     * place binds the triple. vars names the variables that values bind, a row of values at a time.
     * Returns {variable names, rows}.
     */
    public Object[] select(boolean inferred, boolean distinct, String query, String[] values, String vars) {
        List<String> tokens = tokens(query);
        int at = 1;
        List<String> names = new ArrayList<String>();
        while (!")".equals(tokens.get(at))) names.add(tokens.get(at++));
        List<List<String>> clauses = new ArrayList<List<String>>();
        for (at++; at < tokens.size(); at++) {
            List<String> clause = new ArrayList<String>();
            for (at += 2; !")".equals(tokens.get(at)); at++) clause.add(tokens.get(at));
            clauses.add(clause);
        }
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        String[] bound = null == vars || vars.trim().isEmpty() ? new String[0] : vars.trim().split("\\s+");
        if (0 == bound.length || null == values || 0 == values.length) rows.add(new HashMap<String, Object>());
        for (int i = 0; 0 < bound.length && null != values && i + bound.length <= values.length; i += bound.length) {
            Map<String, Object> row = new HashMap<String, Object>();
            for (int j = 0; j < bound.length; j++) row.put(bound[j], id(values[i + j]));
            rows.add(row);
        }
        List<long[]> all = inferred ? infer(store.triples()) : store.triples();
        for (List<String> clause : clauses) {
            List<Map<String, Object>> joined = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> row : rows) {
                long[] pattern = {-1, -1, -1, -1};
                for (int i = 0; i < 4 && i < clause.size(); i++) {
                    Object v = clause.get(i).startsWith("?") ? row.get(clause.get(i)) : (Object) id(clause.get(i));
                    if (v instanceof Long) pattern[i] = (Long) v;
                }
                for (long[] t : all) {
                    if (!Store.matches(t, pattern)) continue;
                    Map<String, Object> next = new HashMap<String, Object>(row);
                    boolean fits = true;
                    for (int i = 0; i < clause.size() && i < 5 && fits; i++) {
                        if (!clause.get(i).startsWith("?")) continue;
                        Object value = 4 == i ? t : (Object) t[i + 1], old = next.putIfAbsent(clause.get(i), value);
                        fits = null == old || old.equals(value);
                    }
                    if (fits) joined.add(next);
                }
            }
            rows = joined;
        }
        Set<List<Object>> seen = new HashSet<List<Object>>();
        List<ValueObject[]> result = new ArrayList<ValueObject[]>();
        for (Map<String, Object> row : rows) {
            List<Object> key = new ArrayList<Object>();
            for (String name : names) key.add(row.get(name));
            if (distinct && !seen.add(key)) continue;
            ValueObject[] r = new ValueObject[names.size()];
            for (int i = 0; i < r.length; i++)
                r[i] = key.get(i) instanceof long[] ? triple((long[]) key.get(i)) : null == key.get(i) ? null : (ValueObject) node((Long) key.get(i));
            result.add(r);
        }
        return new Object[] {names.toArray(new String[0]), result.toArray(new ValueObject[0][])};
    }

    private static <T> List<T> window(List<T> all, int limit, int offset) {
        int from = Math.min(offset, all.size());
        return all.subList(from, 0 < limit ? Math.min(all.size(), from + limit) : all.size());
    }
    private static RDFFormat format(String name) {
        return "ntriples".equals(name) ? RDFFormat.NTRIPLES : "n3".equals(name) ? RDFFormat.N3 : RDFFormat.RDFXML;
    }
    /** The triples as statements, graph left out, where RDF can hold them. */
    private List<Statement> statements(List<long[]> triples) {
        List<Statement> statements = new ArrayList<Statement>();
        for (long[] t : triples)
            if (node(t[1]) instanceof Resource && node(t[2]) instanceof URI) statements.add(new StatementImpl((Resource) node(t[1]), (URI) node(t[2]), node(t[3])));
        return statements;
    }

    /**
     * Evaluates SPARQL with Sesame over a memory copy of the store (all graphs, or the default graph
     * only), with the owl:sameAs closure when inferred. kind: "select" gives {names, rows}, "count"
     * the row count, "ask" a Boolean, "find" a cursor over a CONSTRUCT, or a format such as
     * "rdf/xml" the CONSTRUCT as text.
     */
    public Object sparql(String kind, boolean inferred, boolean allGraphs, String query, String vars, int limit, int offset) throws Exception {
        List<long[]> triples = store.triples();
        if (!allGraphs) triples.removeIf(t -> server.defaultGraph != t[4]);
        if (inferred) triples = infer(triples);
        SailRepository repository = new SailRepository(new MemoryStore());
        repository.initialize();
        RepositoryConnection rc = repository.getConnection();
        try {
            for (long[] t : triples) {
                Value s = node(t[1]), p = node(t[2]), g = node(t[4]);
                if (s instanceof Resource && p instanceof URI && g instanceof Resource)
                    rc.add((Resource) s, (URI) p, node(t[3]), server.defaultGraph == t[4] ? new Resource[0] : new Resource[] {(Resource) g});
            }
            Query q = rc.prepareQuery(QueryLanguage.SPARQL, query);
            if (q instanceof BooleanQuery) return ((BooleanQuery) q).evaluate();
            if (q instanceof GraphQuery) {
                List<Statement> found = window(QueryResults.asList(((GraphQuery) q).evaluate()), limit, offset);
                if (!"find".equals(kind)) {
                    StringWriter text = new StringWriter();
                    Rio.write(found, text, format(kind));
                    return text.toString();
                }
                Triple[] rows = new Triple[found.size()];
                for (int i = 0; i < rows.length; i++) {
                    Statement st = found.get(i);
                    rows[i] = triple(new long[] {-1, server.intern(st.getSubject()), server.intern(st.getPredicate()), server.intern(st.getObject()), server.defaultGraph});
                }
                return new Cursor(rows);
            }
            TupleQueryResult result = ((TupleQuery) q).evaluate();
            String[] names = null == vars || vars.trim().isEmpty() ? result.getBindingNames().toArray(new String[0]) : vars.trim().split("\\s+");
            List<ValueObject[]> rows = new ArrayList<ValueObject[]>();
            while (result.hasNext()) {
                BindingSet b = result.next();
                ValueObject[] row = new ValueObject[names.length];
                for (int i = 0; i < names.length; i++) row[i] = null == b.getValue(names[i]) ? null : (ValueObject) node(server.intern(b.getValue(names[i])));
                rows.add(row);
            }
            rows = window(rows, limit, offset);
            if ("count".equals(kind)) return (long) rows.size();
            return new Object[] {names, rows.toArray(new ValueObject[0][])};
        } finally {
            rc.close();
            repository.shutDown();
        }
    }

    /** Parses a file of the server's ("rdf/xml" or "ntriples") into a graph; {count, graph UPI}. */
    public Object[] load(String format, String path, Object graph) throws Exception {
        long g = graph(graph);
        RDFParser parser = Rio.createParser(format(format));
        StatementCollector collected = new StatementCollector();
        parser.setRDFHandler(collected);
        try (InputStream in = new FileInputStream(path)) { parser.parse(in, new File(path).toURI().toString()); }
        for (Statement st : collected.getStatements())
            store.add(server.intern(st.getSubject()), server.intern(st.getPredicate()), server.intern(st.getObject()), g);
        return new Object[] {(long) collected.getStatements().size(), upi(g)};
    }

    /** Writes the store ("ntriples", "rdf/xml", "n3", or "manifest": RDF/XML in the destination folder); the text, or null once written. */
    public String serialize(String format, boolean xmlBase, String destination) throws Exception {
        StringWriter text = new StringWriter();
        final String base = new File(store.path).toURI().toString();
        RDFWriter writer = !xmlBase ? Rio.createWriter(format(format), text) : new RDFXMLWriter(text) {
            protected void writeEndOfStartTag() throws IOException {
                if (!headerWritten) writeAttribute("xml:base", base);
                super.writeEndOfStartTag();
            }
        };
        Rio.write(statements(store.triples()), writer);
        if (null == destination) return text.toString();
        File file = "manifest".equals(format) ? new File(destination, new File(store.path).getName() + ".rdf") : new File(destination);
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        return null;
    }

    // Freetext: whole words of literal objects of the registered predicates, ignoring case.
    public void registerFreetextPredicate(Object predicate) { synchronized (store) { store.freetextPredicates.add(id(predicate)); } }
    public String[] getFreetextPredicates() {
        List<String> uris = new ArrayList<String>();
        synchronized (store) { for (long p : store.freetextPredicates) uris.add(node(p).stringValue()); }
        return uris.toArray(new String[0]);
    }
    /** The triples whose words match 'word', (and ...) or (or ...). */
    private List<long[]> freetext(String query) {
        List<String> tokens = tokens(query);
        List<long[]> found = store.triples();
        Set<Long> predicates;
        synchronized (store) { predicates = new HashSet<Long>(store.freetextPredicates); }
        found.removeIf(t -> !predicates.contains(t[2]) || !(node(t[3]) instanceof Literal)
            || !matches(tokens, new int[1], new HashSet<String>(Arrays.asList(((Literal) node(t[3])).getLabel().toLowerCase().split("\\W+")))));
        return found;
    }
    private static boolean matches(List<String> tokens, int[] at, Set<String> words) {
        String token = tokens.get(at[0]++);
        if (!"(".equals(token)) return words.contains(token.replace("'", "").toLowerCase());
        boolean and = "and".equals(tokens.get(at[0]++)), result = and;
        while (!")".equals(tokens.get(at[0]))) {
            boolean m = matches(tokens, at, words);
            result = and ? result && m : result || m;
        }
        at[0]++;
        return result;
    }
    public Cursor getFreetextStatements(String query) { return cursor(freetext(query)); }
    public ValueObject[] getFreetextUniqueSubjects(String query) {
        Set<Long> subjects = new LinkedHashSet<Long>();
        for (long[] t : freetext(query)) subjects.add(t[1]);
        List<ValueObject> nodes = new ArrayList<ValueObject>();
        for (long s : subjects) nodes.add((ValueObject) node(s));
        return nodes.toArray(new ValueObject[0]);
    }

    // Geospatial points: a point is a literal "x y" whose datatype names its subtype.
    public int newGeoSubtype() { return (int) server.counter.incrementAndGet(); }
    public UPI encodePoint(int subtype, double x, double y) { return upi(server.intern(new Literal(x + " " + y, new Node(POINT + subtype)))); }
    /** {subtype id, x, y}, or null when the node is no point. */
    private Object[] point(Value v) {
        if (!(v instanceof Literal) || null == ((Literal) v).getDatatype() || !((Literal) v).getDatatype().stringValue().startsWith(POINT)) return null;
        String[] xy = ((Literal) v).getLabel().split(" ");
        return new Object[] {Integer.valueOf(((Literal) v).getDatatype().stringValue().substring(POINT.length())), Double.valueOf(xy[0]), Double.valueOf(xy[1])};
    }
    public Object[] decodePoint(UPI upi) { return point(node(id(upi))); }
    /** The triples with the predicate whose object is a point of the subtype within radius miles (great-circle distance). */
    public Cursor getStatementsInMiles(int subtype, Object predicate, double x, double y, double radius) {
        List<long[]> found = find(false, -1, id(predicate), -1, -1);
        found.removeIf(t -> {
            Object[] p = point(node(t[3]));
            if (null == p || subtype != (Integer) p[0]) return true;
            double lat1 = Math.toRadians(y), lat2 = Math.toRadians((Double) p[2]);
            double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(Math.toRadians((Double) p[1] - x) / 2), 2);
            return 2 * EARTH_MILES * Math.asin(Math.sqrt(h)) > radius;
        });
        return cursor(found);
    }
}
