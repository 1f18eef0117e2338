// Stand-in for the triple-store client package.
package com.franz.ag;

import com.franz.ag.impl.UPIImpl;

import org.openrdf.model.BNode;

/** A blank node, equal to any blank node of the same id. */
public class BlankNode implements BNode, ValueNode {
    private final String id;
    UPIImpl upi;

    public BlankNode(String id) { this.id = id; }
    public UPI queryAGId() { return upi; }
    public String getID() { return id; }
    public String stringValue() { return id; }
    public String toString() { return "<_:" + id + ">"; }
    public boolean equals(Object o) { return o instanceof BNode && id.equals(((BNode) o).getID()); }
    public int hashCode() { return id.hashCode(); }
}
