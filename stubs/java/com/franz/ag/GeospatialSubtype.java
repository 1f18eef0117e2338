// Stand-in for the triple-store client package.
package com.franz.ag;

/** A kind of point: latitude stripes of a width in miles, known to the server by its id. */
public class GeospatialSubtype {
    final int id;
    private final double stripeMiles;

    GeospatialSubtype(int id, double stripeMiles) { this.id = id; this.stripeMiles = stripeMiles; }
    public String toString() { return "GeospatialSubtype " + id + " (" + stripeMiles + " mile stripes)"; }
}
