// Stand-in for the triple-store client package.
package com.franz.ag;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.openrdf.model.vocabulary.OWL;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;

/** Prefixes and the namespace URIs that they stand for; a later registration of a prefix wins. */
public class NamespaceRegistry implements Serializable {
    public static final NamespaceRegistry RDFandOwl = new NamespaceRegistry();
    static {
        RDFandOwl.register("rdf", RDF.NAMESPACE);
        RDFandOwl.register("rdfs", RDFS.NAMESPACE);
        RDFandOwl.register("owl", OWL.NAMESPACE);
    }
    final Map<String, String> map = new LinkedHashMap<String, String>();

    public NamespaceRegistry() {}
    public NamespaceRegistry(NamespaceRegistry from) { map.putAll(from.map); }
    public void register(String prefix, String uri) { map.put(prefix, uri); }
}
