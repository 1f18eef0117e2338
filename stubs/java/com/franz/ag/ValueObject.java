// Stand-in for the triple-store client package.
package com.franz.ag;

import java.io.Serializable;

/** What a select row holds: a node or a triple. */
public interface ValueObject extends Serializable {
}
