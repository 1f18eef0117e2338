// Stand-in for the triple-store client package.
package com.franz.ag;

import java.io.Serializable;

/** The server-wide id of a stored node. */
public interface UPI extends Serializable {
}
