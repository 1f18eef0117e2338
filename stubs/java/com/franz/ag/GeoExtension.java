// Stand-in for the triple-store client package.
package com.franz.ag;

import java.util.HashMap;
import java.util.Map;

/** Points of a store: x is the longitude, y the latitude, in degrees. */
public class GeoExtension {
    private final AllegroGraph store;
    private final Map<Integer, GeospatialSubtype> subtypes = new HashMap<Integer, GeospatialSubtype>();

    GeoExtension(AllegroGraph store) { this.store = store; }
    public GeospatialSubtype registerLatitudeStripingInMiles(double miles) throws AllegroGraphException { return new GeospatialSubtype((Integer) store.call("newGeoSubtype"), miles); }
    public void addSubtype(GeospatialSubtype subtype) { subtypes.put(subtype.id, subtype); }
    public UPI encodeUPI(GeospatialSubtype subtype, double x, double y) throws AllegroGraphException { return (UPI) store.call("encodePoint", subtype.id, x, y); }
    public UPI[] encodeUPIs(GeospatialSubtype subtype, double[] xs, double[] ys) throws AllegroGraphException {
        UPI[] upis = new UPI[xs.length];
        for (int i = 0; i < upis.length; i++) upis[i] = encodeUPI(subtype, xs[i], ys[i]);
        return upis;
    }
    /** The points given as pairs: x0, y0, x1, y1, ... */
    public UPI[] encodeUPIs(GeospatialSubtype subtype, double[] xys) throws AllegroGraphException {
        UPI[] upis = new UPI[xys.length / 2];
        for (int i = 0; i < upis.length; i++) upis[i] = encodeUPI(subtype, xys[2 * i], xys[2 * i + 1]);
        return upis;
    }
    /** {subtype, x, y} of a point. */
    public Object[] decodeUPI(UPI upi) throws AllegroGraphException {
        Object[] point = (Object[]) store.call("decodePoint", upi);
        point[0] = subtypes.get(point[0]);
        return point;
    }
    /** {subtypes[], xs[], ys[]} of the points. */
    public Object[] decodeUPIs(UPI[] upis) throws AllegroGraphException {
        GeospatialSubtype[] kinds = new GeospatialSubtype[upis.length];
        double[] xs = new double[upis.length], ys = new double[upis.length];
        for (int i = 0; i < upis.length; i++) {
            Object[] point = decodeUPI(upis[i]);
            kinds[i] = (GeospatialSubtype) point[0];
            xs[i] = (Double) point[1];
            ys[i] = (Double) point[2];
        }
        return new Object[] {kinds, xs, ys};
    }
    /** The triples with predicate pred whose object is a point of the subtype within radius miles of (x, y). */
    public Cursor getStatementsInHMiles(GeospatialSubtype subtype, Object pred, double x, double y, double radius, boolean unused, boolean unusedToo) throws AllegroGraphException {
        return (Cursor) store.call("getStatementsInMiles", subtype.id, pred, x, y, radius);
    }
}
