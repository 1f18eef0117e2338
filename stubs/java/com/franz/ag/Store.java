// Stand-in for the triple-store server: the data of one store.
package com.franz.ag;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A store's triples, each {id, subject, predicate, object, graph, indexed} as node ids. */
class Store {
    final String path;
    final Map<AllegroGraph.StoreAttribute, Object> attributes;
    /** For a federated store, its parts; its reads are their union as it is at read time. */
    final Store[] parts;
    private final List<long[]> triples = new ArrayList<long[]>();
    private long nextId;
    final Set<Long> freetextPredicates = new LinkedHashSet<Long>();
    final List<String> dataMapping = new ArrayList<String>();
    /** How many handles have it open, and in which mode. */
    int open;
    boolean readOnly;

    Store(String path, Map<AllegroGraph.StoreAttribute, Object> attributes, Store[] parts) {
        this.path = path;
        this.attributes = attributes;
        this.parts = parts;
    }

    synchronized List<long[]> triples() {
        if (null == parts) return new ArrayList<long[]>(triples);
        List<long[]> all = new ArrayList<long[]>();
        for (Store part : parts) all.addAll(part.triples());
        return all;
    }
    synchronized long[] add(long s, long p, long o, long g) {
        long[] t = {nextId++, s, p, o, g, 0};
        triples.add(t);
        return t;
    }
    synchronized void remove(long[] pattern) { triples.removeIf(t -> matches(t, pattern)); }
    synchronized int size() { return null == parts ? triples.size() : triples().size(); }
    synchronized void indexAll() { for (long[] t : triples) t[5] = 1; }

    /** Whether the triple matches the pattern {subject, predicate, object, graph}; -1 matches anything. */
    static boolean matches(long[] t, long[] pattern) {
        for (int i = 0; i < 4; i++) if (0 <= pattern[i] && pattern[i] != t[i + 1]) return false;
        return true;
    }
}
