// Stand-in for the triple-store client package.
package com.franz.ag;

/** Writes a store as RDF/XML, with xml:base only when asked. */
public class RDFSerializer extends Serializer {
    public RDFSerializer() { super("rdf/xml"); }
    public void setXMLBase(boolean on) { xmlBase = on; }
}
