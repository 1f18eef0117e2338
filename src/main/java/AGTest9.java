/*
 * Runs AGTest01 against locally started servers, once on port 6331 and once on 7331 with a log
 * file, and records the results in TU's static counters. TU.doTest picks which of the two blocks
 * run by reading the com.franz.ag.test9 system property. The -d option is required and names the
 * database folder passed to the nested test.
 */
import com.franz.ag.AllegroGraphConnection;
import com.franz.ag.AllegroGraphException;

import java.io.IOException;

/** Direct connect tests.
 */
public class AGTest9 {
    //////////////////////////
    /// main
    //////////////////////////
    public static void main(String[] args) throws IOException, AllegroGraphException {
        TU.doTag = "test9";
        String dbDir = "";
        // When the debug property is set and non-empty it must be an integer; the -z and -zz
        // options below override it.
        String aDebug = System.getProperty("com.franz.ag.debug", "");
        int debug;
        if (null == aDebug || "".equals(aDebug))
            debug = 0;
        else
            debug = Integer.parseInt(aDebug);
        // Both -d and -zz consume the following argument, so either one given as the last argument
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < args.length; i++)
            if (args[i].equals("-d"))
                dbDir = args[++i];
            else if (args[i].equals("-z"))
                debug = 1;
            else if (args[i].equals("-zz"))
                debug = Integer.parseInt(args[++i]);
        if (dbDir.equals(""))
            throw new IllegalArgumentException("-d required");
        TU.debug = debug;
        String debugOption = "";
        // Any positive debug level reaches the nested test only as the -z flag.
        if (debug > 0) 
            debugOption = "-z";

        /// Direct:
        if (TU.doTest(0)) {
            AllegroGraphConnection c1 = new AllegroGraphConnection();
            TU.name("T9000");
            TU.newNames();
            TU.setDebug(c1);
            c1.setPort(6331);
            c1.setDebug(debug);
            c1.startServer();
            try {
                TU.prb(true, "Started direct server.");
                // The nested body's return value must be 0 for this check to pass.
                TU.prb(0 == new AGTest01().body(new String[] {"-d", dbDir, "-p", "6331", "-moded", debugOption}),
                       "Done with direct AGExample.");
            } finally {
                // stopServer must return 0 for this check to pass; it runs even when the nested
                // test threw.
                TU.prb(0 == c1.stopServer(), "Stopped direct server.");
            }
        }
        if (TU.doTest(2)) {
            TU.name("T9020");
            TU.newNames();
            TU.debug = debug;
            AllegroGraphConnection c1 = new AllegroGraphConnection();
            c1.setPort(7331);
            c1.setDebug(debug);
            c1.startServer("direct.log");
            try {
                TU.prb(true, "Started direct server with log.");
                TU.prb(0 == new AGTest01().body(new String[] {"-d", dbDir, "-p", "7331", "-moded", debugOption}),
                       "Done with direct AGTest1 with log.");
            } finally {
                TU.prb(0 == c1.stopServer(), "Stopped direct server with log.");
            }
        }
    }
}
