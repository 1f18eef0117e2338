// Stand-in for the triple-store client package.
package com.franz.ag;

/** A node: a URI, a literal or a blank node. */
public interface ValueNode extends ValueObject {
    /** The node's UPI, or null until the node is stored. */
    UPI queryAGId();
}
