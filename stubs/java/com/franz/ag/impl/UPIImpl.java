// Stand-in for the triple-store client package.
package com.franz.ag.impl;

import com.franz.ag.UPI;

/** A UPI that holds a server-wide node id; two are equal when their ids are. */
public class UPIImpl implements UPI {
    public final long id;
    public UPIImpl(long id) { this.id = id; }
    public boolean equals(Object o) { return o instanceof UPIImpl && ((UPIImpl) o).id == id; }
    public int hashCode() { return Long.hashCode(id); }
    public String toString() { return "UPI<" + id + ">"; }
}
