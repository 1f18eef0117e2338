/*
 * Tests geospatial encoding and search on a fresh store. It registers a 50-mile striping subtype,
 * encodes a point into a UPI, and checks that decoding returns the same subtype object. It encodes
 * point arrays in two input layouts, stores the point as a triple object, lists the store, and
 * writes it to an N-Triples file. It then registers a 10-mile subtype, stores one point, and
 * expects exactly one triple both by direct lookup and by a 12-mile radius search near that point.
 * A subtype must be added to the extension before it is used to encode.
 */
import com.franz.ag.AllegroGraph;
import com.franz.ag.Cursor;
import com.franz.ag.GeoExtension;
import com.franz.ag.GeospatialSubtype;
import com.franz.ag.NTriplesSerializer;
import com.franz.ag.Triple;
import com.franz.ag.UPI;

public class AGTest16_geo extends AGTestBase {

    public static void main(String argv[]) {
        try {
            new AGTest16_geo().mainBased(argv);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int body(String argv[])
        throws Exception {
        getCommonArgs(argv);
        ags = connect("");

        String name = "geospatial";

        AllegroGraph ag = ags.renew(name, dbDir);
        ag.registerNamespace("ex", "http://example.org/places/");
        ag.registerNamespace("geo", "http://franz.com/ns/allegrograph/3.0/geospatial/");

        name("T16010");
        GeoExtension ge = ag.getGeoExtension();
        name("T16020");

        GeospatialSubtype location = ge.registerLatitudeStripingInMiles(50.0);
        ge.addSubtype(location);

        name("T16030");
        UPI upi = ge.encodeUPI(location, -122.31307, 37.86385);
        // decodeUPI yields the subtype followed by the two coordinates; the subtype is compared by
        // identity with the registered object.
        Object[] result = ge.decodeUPI(upi);
        prv("" + result[0] + "  " + result[1] + "  " + result[2]);
        prb(location == result[0], "subtype == ");

        name("T16040");
        // Two parallel arrays, one per coordinate, describe two points.
        UPI[] upis = ge.encodeUPIs(location,
                                   new double[] {-122.1, -122.123},
                                   new double[] {37.1, 45.2});
        result = ge.decodeUPIs(upis);
        prv("" + result[0] + "  " + result[1] + "  " + result[2]);

        name("T16045");
        // The same kind of call takes one array of four values instead of two arrays.
        upis = ge.encodeUPIs(location,
                             new double[] {-122.1, 37.1,
                                           122.123, 45.2});
        result = ge.decodeUPIs(upis);
        prv("" + result[0] + "  " + result[1] + "  " + result[2]);

        name("T16050");
        ag.addStatement("!ex:Berkeley", "!geo:location", upi);

        name("T16060");
        Cursor c = ag.getStatements(null, null, null);
        // step advances the cursor and returns false after the last triple.
        while (c.step()) {
            prv("" + c.getTriple());
            prv("" + c.getObject());
        }

        name("T16070");
        NTriplesSerializer ntp = new NTriplesSerializer();
        ntp.setDestination("geospatial-serialized.nt");
        // "supersede" lets the run replace a file left by an earlier run; the path is relative to
        // the working directory.
        ntp.setIfExists("supersede");
        ntp.run(ag);

        name("T16210");
        // Re-registers the ex prefix to a different URI, so !ex:pointA below expands under the new
        // one.
        ag.registerNamespace("ex", "http://example.org/");
        
        GeospatialSubtype location2 = ge.registerLatitudeStripingInMiles(10.0);
        ge.addSubtype(location2);
        
        UPI upi2 = ge.encodeUPI(location2, -128.25, 37.5);
        ag.addStatement("!ex:pointA", "!ex:location", upi2);
        
        name("T16220");
        // step(10) returns up to ten triples as an array; exactly one is expected.
        Triple[] trips = ag.getStatements("!ex:pointA", "!ex:location", null).step(10);
        prb(1==trips.length, "Found " + trips.length + " triples");
        // The search centre lies 0.01 degree of latitude (about 0.7 miles) from the stored point,
        // well inside the 12-mile radius, so the point must be found.
        name("T16225");
        trips = ge.getStatementsInHMiles(location2, "!ex:location",
                                         -128.25, 37.49, 12.0, false, false).step(10);
        prb(1==trips.length, "Found " + trips.length + " triples");

        ag.closeTripleStore();

        done();
        
        ags.disable();

        return fail;
    }
}
