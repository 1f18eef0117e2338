// Stand-in for the triple-store client package.
package com.franz.ag;

import org.openrdf.model.Value;

/** A triple with its id and its four nodes: subject, predicate, object and graph. */
public class Triple implements ValueObject {
    private final long id;
    private final ValueNode s, p, o, c;

    Triple(long id, ValueNode s, ValueNode p, ValueNode o, ValueNode c) { this.id = id; this.s = s; this.p = p; this.o = o; this.c = c; }
    static String label(ValueNode n) { return ((Value) n).stringValue(); }
    public long queryAGId() { return id; }
    public UPI getS() { return s.queryAGId(); }
    public UPI getP() { return p.queryAGId(); }
    public UPI getO() { return o.queryAGId(); }
    public UPI getC() { return c.queryAGId(); }
    public ValueNode getSubject() { return s; }
    public ValueNode getPredicate() { return p; }
    public ValueNode getObject() { return o; }
    public ValueNode getContext() { return c; }
    public String getSubjectLabel() { return label(s); }
    public String getPredicateLabel() { return label(p); }
    public String getObjectLabel() { return label(o); }
    public String getContextLabel() { return label(c); }
    public String querySubject() { return label(s); }
    public String queryPredicate() { return label(p); }
    public String queryObject() { return label(o); }
    public String queryContext() { return label(c); }
    public String toString() { return "Triple " + id + ": " + s + " " + p + " " + o + " " + c; }
}
