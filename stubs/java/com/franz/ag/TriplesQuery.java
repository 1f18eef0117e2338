// Stand-in for the triple-store client package.
package com.franz.ag;

/** A pattern over a store's default graph, counted exactly or among indexed triples only. */
public class TriplesQuery {
    private AllegroGraph store;
    private Object subject, predicate;

    public void setTripleStore(AllegroGraph store) { this.store = store; }
    public void setSubject(Object subject) { this.subject = subject; }
    public void setPredicate(Object predicate) { this.predicate = predicate; }
    public long count() throws AllegroGraphException { return (Long) store.call("count", subject, predicate, false); }
    /** Counts the matches among indexed triples; rough or not, the stand-in counts them exactly. */
    public long estimate(boolean rough) throws AllegroGraphException { return (Long) store.call("count", subject, predicate, true); }
}
