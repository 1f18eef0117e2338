// Stand-in for the triple-store client package.
package com.franz.ag;

/** Writes a store as N3. */
public class RDFN3Serializer extends Serializer {
    public RDFN3Serializer() { super("n3"); }
}
