// Stand-in for the triple-store client package.
package com.franz.ag;

import org.openrdf.model.URI;

/** A literal of an encoded type, made by AllegroGraph.createEncodedLiteral; stored on demand. */
public class EncodedLiteral extends Literal {
    private final transient AllegroGraph store;

    EncodedLiteral(String label, URI datatype, AllegroGraph store) { super(label, datatype); this.store = store; }
    public void add() throws AllegroGraphException { upi = ((Literal) store.call("addPart", this)).upi; }
    public UPI getAGId() throws AllegroGraphException { if (null == upi) add(); return upi; }
}
