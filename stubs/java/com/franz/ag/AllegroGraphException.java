// Stand-in for the triple-store client package.
package com.franz.ag;

/** An error reported by the stand-in server or by the client. */
public class AllegroGraphException extends Exception {
    public AllegroGraphException(String message) { super(message); }
}
