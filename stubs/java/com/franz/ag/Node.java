// Stand-in for the triple-store client package.
package com.franz.ag;

import com.franz.ag.impl.UPIImpl;

import org.openrdf.model.URI;

/** A URI node. Relative URIs are allowed, so it implements URI itself. */
public class Node implements URI, ValueNode {
    private final String uri;
    UPIImpl upi;

    public Node(String uri) { this.uri = uri; }
    public UPI queryAGId() { return upi; }
    public String stringValue() { return uri; }
    public String toString() { return uri; }
    public String getNamespace() { return uri.substring(0, split()); }
    public String getLocalName() { return uri.substring(split()); }
    private int split() { return 1 + Math.max(uri.lastIndexOf('#'), Math.max(uri.lastIndexOf('/'), uri.lastIndexOf(':'))); }
    public boolean equals(Object o) { return o instanceof URI && uri.equals(o.toString()); }
    public int hashCode() { return uri.hashCode(); }
}
