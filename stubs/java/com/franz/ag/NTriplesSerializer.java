// Stand-in for the triple-store client package.
package com.franz.ag;

/** Writes a store as N-Triples. */
public class NTriplesSerializer extends Serializer {
    public NTriplesSerializer() { super("ntriples"); }
}
