/*
 * Checks that a server-side read-only setting for one store path controls how that store can be
 * opened. It creates the store from an attribute-configured AllegroGraph object, fills it, closes
 * it and disconnects. It then marks the path read-only on the server over a new connection. An
 * open with default settings must then fail with "Permission denied", while two read-only opens
 * must succeed and see the filled count. A default open while the store is already open read-only
 * must fail with a parameter mismatch. The finally block closes the store and sets the path back
 * to read-write over a fresh connection, even when a check throws.
 */
import com.franz.ag.AllegroGraph;

public class AGTest17_modes extends AGTestBase {
    public static void main(String argv[]) {
        try {
            // AGTest17 adds nothing, so this runs the same body as this class.
            new AGTest17().mainBased(argv);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int body(String args[]) throws Exception {
        getCommonArgs(args);
        ags = connect("");

        AllegroGraph ag = null;

        String path = dbDir + "modes17";

        try {

            // Attributes are set on an unopened object first; renew then returns the store object
            // that the rest of the test uses.
            ag = new AllegroGraph(path);
            ag.setAttribute(AllegroGraph.StoreAttribute.EXPECTED_UNIQUE_RESOURCES, 10000L);
            ag.setAttribute(AllegroGraph.StoreAttribute.INCLUDE_STANDARD_PARTS, true);
            ag.setAttribute(AllegroGraph.StoreAttribute.WITH_INDICES, new String[] {"spogi"});
            ag.setAttribute(AllegroGraph.StoreAttribute.READ_ONLY, false);

            ag = ags.renew(ag);
            // start counts what the included standard parts put in the new store, so the fill
            // check compares against it rather than zero.
            long start = ag.numberOfTriples();
            prb(0 <= start,
                "Included standard parts " + start);

            // Fill it up.
            AGTest05_sparql.fill(ag);
            long end = ag.numberOfTriples();
            prb(start < end,
                "Size after fill " + end);

            ag.closeTripleStore(true);
            ags.disable();

            // -- Set the store in read only mode.

            Thread.sleep(2000);
            ags = connect("");

            // allow read-only for this store exactly.
            ags.getServer().applyFn("db.agraph.servers::agj-server-options",
                                    new Object[] {"mode", "read-only", path});

            // iae stays null when the open succeeds, which makes the check fail.
            IllegalArgumentException iae = null;
            try {
                // Try to open with the defaults.
                ag = ags.open(path, null);
            } catch (IllegalArgumentException e) {
                iae = e;
            }
            // The check passes only if the exception text contains "Permission denied".
            prb(iae != null &&
                -1 < iae.toString().indexOf("Permission denied"),
                "Exception when opening read-only store in default mode " + iae);

            // Open read-only with new attributes form.
            ag = new AllegroGraph(path);
            ag.setAttribute(AllegroGraph.StoreAttribute.READ_ONLY, true);
            ag = ags.open(ag);
            long read = ag.numberOfTriples();
            prb(end == read,
                "Opened read-only. " + end + " == " + read);

            // Open read-only with new attributes form.
            AllegroGraph ag2 = new AllegroGraph(path);
            // A second read-only open of the same path while the first handle is still open must
            // also see the filled count.
            ag2.setAttribute(AllegroGraph.StoreAttribute.READ_ONLY, true);
            read = ags.open(ag2).numberOfTriples();
            prb(end == read,
                "Opened read-only. " + end + " == " + read);

            // Open in default mode while already open read-only.
            iae = null;
            // Opening with default settings while the store is open read-only must raise the
            // parameter mismatch error.
            try {
                ags.open(path, null);
            } catch (IllegalArgumentException e) {
                iae = e;
            }
            prb(iae != null &&
                -1 < iae.toString().indexOf("triple-store does not match desired parameters"),
                "Exception when opening in default mode if open read-only already " + iae);

        } finally {
            // ag may hold the read-only handle here, or the original store if a step failed before
            // reopening.
            if (ags != null && ag != null) {
                ag.closeTripleStore(true);
            }

            // Reconnects after disabling so the read-write restore always runs, leaving the path
            // usable for later runs.
            if (ags != null) {
                ags.disable();

                // Try to set it back to default mode
                Thread.sleep(2000);
                ags = connect("");
                // restore read-write for this store.
                ags.getServer().applyFn("db.agraph.servers::agj-server-options",
                                        new Object[] {"mode", "read-write", path});
                ags.disable();
            }
        }

        return fail;
    }

}
