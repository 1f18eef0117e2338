// Stand-in for the triple-store client package.
package com.franz.ag;

/** Writes a store as RDF/XML, as a file in the destination folder,. */
public class RDFManifestSerializer extends Serializer {
    public RDFManifestSerializer() { super("manifest"); }
}
