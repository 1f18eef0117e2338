// Stand-in for the triple-store client package.
package com.franz.ag;

/** A SPARQL query and the store of its last call. */
public class SPARQLQuery {
    private String query;
    private AllegroGraph store;
    private boolean allGraphs = true, booleanResult;
    private long resultCount;

    public void setQuery(String query) { this.query = query; }
    /** The query's default graph is every graph of the store. */
    public void setDefaultDatasetBehaviorAll() { allGraphs = true; }
    /** The query's default graph is the store's default graph. */
    public void setDefaultDatasetBehaviorDefault() { allGraphs = false; }
    public boolean getBooleanResult() { return booleanResult; }
    public long getResultCount() { return resultCount; }

    public ValueObject[][] select(AllegroGraph store) throws AllegroGraphException { this.store = store; return select(query); }
    public ValueObject[][] select(String query) throws AllegroGraphException { this.query = query; return store.firstBatch(store.sparql("select", false, allGraphs, query, null, 0, 0)); }
    public boolean ask(AllegroGraph store) throws AllegroGraphException { this.store = store; return ask(query); }
    public boolean ask(String query) throws AllegroGraphException { this.query = query; return booleanResult = (Boolean) store.sparql("ask", false, allGraphs, query, null, 0, 0); }
    public long count(AllegroGraph store) throws AllegroGraphException { this.store = store; return count(query); }
    public long count(String query) throws AllegroGraphException { this.query = query; return resultCount = (Long) store.sparql("count", false, allGraphs, query, null, 0, 0); }
}
