/*
 * Provides static test helpers for code that has no test instance, such as the direct-connect
 * runner: argument parsing, pass and fail counting, named checkpoints and connection setup. All
 * state lives in static fields shared by every caller in the JVM, so counts add up across runs in
 * the same process. doTest picks which tests run through a system property keyed by doTag.
 */
import com.franz.ag.AllegroGraphConnection;
import com.franz.ag.AllegroGraphException;
import com.franz.ag.Triple;

import java.io.IOException;
import java.util.ArrayList;

/** API
 */
public class TU {
    /**
     * These parsers follow the same rules as the instance versions: flags match without regard to
     * case, the value is the next element, and an exception comes only for a missing named
     * requirement.
     */
    static String getArg(String flag, String defaultValue, String[] args, String requiredName) {
        for (int i = 0; i < args.length; i++) if (flag.equalsIgnoreCase(args[i])) return args[i + 1];
        if (null == requiredName || 0 == requiredName.length()) return defaultValue;
        throw new IllegalArgumentException(requiredName + "(command line argument " + flag + ") is required.");
    }
    static boolean ifArg(String flag, boolean defaultValue, String[] args, String requiredName) {
        for (int i = 0; i < args.length; i++) if (flag.equalsIgnoreCase(args[i])) return true;
        if (null == requiredName || 0 == requiredName.length()) return defaultValue;
        throw new IllegalArgumentException(requiredName + "(command line argument " + flag + ") is required.");
    }
    static int intArg(String flag, int defaultValue, String[] args, String requiredName) {
        for (int i = 0; i < args.length; i++) if (flag.equalsIgnoreCase(args[i])) return new Integer(args[i + 1]);
        if (null == requiredName || 0 == requiredName.length()) return defaultValue;
        throw new IllegalArgumentException(requiredName + "(command line argument " + flag + ") is required.");
    }
    /**
     * These counters are shared by all callers, and nothing here resets good or fail.
     */
    static int debug = 0;
    static int fail = 0;
    static int good = 0;
    static boolean verbose = false;
    private static String name = "";
    static void name(String a) { if (names.contains(a)) pr("********** Duplicate name " + a + "*****"); else names.add(a); name=a; pr("Begin");}
    static void done() {name="done";}
    static String name() {return name;}
    static ArrayList<Object> names = new ArrayList<Object>();
    static void newNames() {names = new ArrayList<Object>();}
    /**
     * Unlike the instance pr, this adds no elapsed time.
     */
    static void pr(String a) {System.out.println(name + " " + a);}
    static void pr(String[] a) { for (int i = 0; i < a.length; i++) pr(a[i]); }
    static void prd(String a) {if (debug > 0) pr(a);}
    static void prv(String a) {if (verbose || debug > 0) pr(a);}
    static void prg(Triple t) throws AllegroGraphException {
	prd("Triple " + t);
	prd("   triple subject:   " + t.getSubjectLabel());
	prd("   triple predicate: " + t.getPredicateLabel());
	prd("   triple object:    " + t.getObjectLabel());
    }
    static void prb(boolean a, String b) throws AllegroGraphException {prbx(a, false, b);}
    static void prx(boolean a, String b) throws AllegroGraphException {prbx(a, true, b);}
    /**
     * Failures are counted and then printed or thrown, but no summary note is kept.
     */
    static void prbx(boolean a, boolean doEx, String b) throws AllegroGraphException {
	if (a) {good++; prv("Pass: " + b);}
	else {fail++; if (doEx) throw new AllegroGraphException("FAIL: " + b); else pr("FAIL: " + b);}
    }
    static void prq(Triple t, boolean unset) throws AllegroGraphException {
	prd("Triple " + t);
        if (unset) {
            prb(null == t.querySubject(), "   triple subject:   " + t.querySubject());
            prb(null == t.queryPredicate(), "   triple predicate: " + t.queryPredicate());
            prb(null == t.queryObject(), "   triple object:    " + t.queryObject());
        } else {
            prb(null != t.querySubject(), "   triple subject:   " + t.querySubject());
            prb(null != t.queryPredicate(), "   triple predicate: " + t.queryPredicate());
            prb(null != t.queryObject(), "   triple object:    " + t.queryObject());
        }
    }

    /**
     * Selects the system property that doTest reads, so it must be set before doTest is called.
     */
    static String doTag = "";
    static int port, jport;
    static String host, dbDir;
    static int pollCount;
    static int exitWait, exitDisable;
    static int nn;
    static boolean start;
    /**
     * Reads com.franz.ag.<doTag>; when the property is absent it defaults to -1 and every test
     * runs, otherwise only the test with that number does. Example: with doTag test9 and the
     * property set to 2, doTest(0) is false and doTest(2) is true. A non-numeric value throws
     * NumberFormatException.
     */
    static boolean doTest(int a) {
        String sVal = System.getProperty("com.franz.ag." + doTag, "-1");
        int iVal = (new Integer(sVal)).intValue();
        if (iVal < 0) return true; // returning true means that a test is to be run
        else if (iVal == a) return true;
        else return false;
    }
    /**
     * Works like the instance connect but sends no verbose server print; getCommonArgs or direct
     * field setup must supply port and host first.
     */
    static AllegroGraphConnection connect(String dbName) throws IOException, AllegroGraphException {
	pr("port=" + port + "  dbDir=" + dbDir + "  dbName=" + dbName);
	AllegroGraphConnection ags = new AllegroGraphConnection();
	ags.setPort(port);
	ags.setHost(host);
	setDebug(ags);
	if (start) ags.startServer();
	ags.enable();
	return ags;
    }
    static void setDebug(AllegroGraphConnection ags) { ags.setDebug(0 < debug ? (debug - 1) : debug); }
    /**
     * Reads no -nn or -i option, so nn keeps its previous value, which is 0 unless set elsewhere.
     */
    static void getCommonArgs(String[] args) {
	port = intArg("-p", 4567, args, null);
	host = getArg("-h", "localhost", args, null);
	dbDir = getArg("-d", "", args, "Database folder");
	pollCount = intArg("-c", 2, args, null);
	exitDisable = intArg("-x", 2, args, null);
        debug = ifArg("-z", false, args, null) ? 1 : 0;
	start = ifArg("-start", false, args, null);
        verbose = ifArg("-v", false, args, null);
    }
    /**
     * An exitDisable of 1 picks disable(false) and 2 picks disable(true), while other values call
     * disable(); stopServer runs only when start is set.
     */
    static void finish(AllegroGraphConnection ags) throws AllegroGraphException, IOException {
        if (null != ags && ags.isEnabled()) {
            switch (exitDisable) {
            case 1: ags.disable(false); break;
            case 2: ags.disable(true); break;
            default: ags.disable(); break; }
            if (start) ags.stopServer();
        }
    }
}
