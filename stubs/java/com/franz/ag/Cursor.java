// Stand-in for the triple-store client package.
package com.franz.ag;

import java.io.Serializable;
import java.util.Arrays;
import java.util.NoSuchElementException;

/** Steps through a result that the server sent whole. */
public class Cursor implements Serializable {
    private final Triple[] rows;
    private int pos = -1;

    Cursor(Triple[] rows) { this.rows = rows; }
    public boolean hasNext() { return pos + 1 < rows.length; }
    public Triple next() { if (!step()) throw new NoSuchElementException(); return rows[pos]; }
    public boolean step() { if (pos < rows.length) pos++; return pos < rows.length; }
    public Triple[] step(int n) {
        int from = pos + 1, to = Math.min(rows.length, from + n);
        pos = to - 1;
        return Arrays.copyOfRange(rows, from, to);
    }
    public boolean atTriple() { return 0 <= pos && pos < rows.length; }
    public Triple getTriple() { return atTriple() ? rows[pos] : null; }
    public long get_id() { return getTriple().queryAGId(); }
    public UPI getS() { return getTriple().getS(); }
    public UPI getP() { return getTriple().getP(); }
    public UPI getO() { return getTriple().getO(); }
    public UPI getC() { return getTriple().getC(); }
    public ValueNode getSubject() { return getTriple().getSubject(); }
    public ValueNode getPredicate() { return getTriple().getPredicate(); }
    public ValueNode getObject() { return getTriple().getObject(); }
    public ValueNode getContext() { return getTriple().getContext(); }
    public String getSubjectLabel() { return getTriple().getSubjectLabel(); }
    public String getPredicateLabel() { return getTriple().getPredicateLabel(); }
    public String getObjectLabel() { return getTriple().getObjectLabel(); }
    public String getContextLabel() { return getTriple().getContextLabel(); }
    public String queryObject() { return getTriple().queryObject(); }
    public String queryContext() { return getTriple().queryContext(); }
    public String toString() { return "Cursor at " + pos + " of " + rows.length + (atTriple() ? " " + getTriple() : ""); }
}
