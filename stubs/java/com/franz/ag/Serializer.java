// Stand-in for the triple-store client package.
package com.franz.ag;

/** Writes a whole store in one format: run returns the text, or writes the destination and returns null. */
abstract class Serializer {
    private final String format;
    private String destination;
    boolean xmlBase;

    Serializer(String format) { this.format = format; }
    public void setDestination(String destination) { this.destination = destination; }
    /** What to do with an existing destination: the stand-in always supersedes it, so this changes nothing. */
    public void setIfExists(String ifExists) {}
    public Object run(AllegroGraph store) throws AllegroGraphException { return store.call("serialize", format, xmlBase, destination); }
}
