// Stand-in for the triple-store client package.
package com.franz.ag;

import com.franz.ag.impl.UPIImpl;

import org.openrdf.model.URI;
import org.openrdf.model.impl.LiteralImpl;

/** A literal; equal to another when label, datatype and language are. */
public class Literal extends LiteralImpl implements ValueNode {
    UPIImpl upi;

    public Literal(String label) { super(label); }
    public Literal(String label, String language) { super(label, language); }
    public Literal(String label, URI datatype) { super(label, datatype); }
    public UPI queryAGId() { return upi; }
}
