/*
 * Supplies the shared plumbing for the test classes: command-line parsing, pass and fail counting
 * under named checkpoints, timed console output, and opening and closing a server connection. A
 * subclass overrides body, which calls getCommonArgs first and then connect, and records checks
 * with prb or prx. mainBased runs body, always closes the connection through finish, prints the
 * totals and exits with the body's result. Label capture and array comparison helpers support
 * tests that compare store contents.
 */
import com.franz.ag.AllegroGraph;
import com.franz.ag.AllegroGraphConnection;
import com.franz.ag.AllegroGraphException;
import com.franz.ag.Cursor;
import com.franz.ag.Triple;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

public class AGTestBase extends AllegroGraphConnection {
    /**
     * Opened by body and closed by mainBased or finish(); if body fails before assigning it, there
     * is nothing to close.
     */
    AllegroGraphConnection ags; ///< Set in body method.
    //
    // Required methods: new() and mainBased().
    //
    public AGTestBase() {setAll(true);}
    /**
     * If body throws, finish still runs, but report and System.exit are skipped and the exception
     * propagates.
     */
    public void mainBased(String[] args) throws Exception {
        int e;
        try {
            e = body(args);
        } finally {
            finish(ags);
        }
        report();
        System.exit(e);
    }
    public static void main(String[] args) { try {new AGTestBase().mainBased(args);} catch (Exception e) {e.printStackTrace();} }
    void report() {pr("" + getClass().getName() + ": Final result: Pass: " + good + "   FAIL: " + fail);}
    /**
     * Throws whenever fail is not negative, so every runnable test overrides this method.
     */
    public int body(String[] args) throws Exception {getCommonArgs(args); ags = connect(""); if (0 <= fail) throw new IllegalStateException("No body."); return fail;}
    ///////////////////////////
    /// Basic methods
    ///////////////////////////
    String getArg(String flag, String defaultValue, String[] args, String requiredName) {
        // Flags match without regard to case and return the next element, so a flag given last
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < args.length; i++) if (flag.equalsIgnoreCase(args[i])) return args[i + 1];
        // A null or empty requiredName makes the flag optional with defaultValue; any other
        // requiredName names a required argument.
        if (null == requiredName || 0 == requiredName.length()) return defaultValue;
        throw new IllegalArgumentException(requiredName + "(command line argument " + flag + ") is required.");
    }
    boolean ifArg(String flag, boolean defaultValue, String[] args, String requiredName) {
        // The flag's presence alone gives true, and no value is consumed.
        for (int i = 0; i < args.length; i++) if (flag.equalsIgnoreCase(args[i])) return true;
        if (null == requiredName || 0 == requiredName.length()) return defaultValue;
        throw new IllegalArgumentException(requiredName + "(command line argument " + flag + ") is required.");
    }
    int intArg(String flag, int defaultValue, String[] args, String requiredName) {
        // A non-numeric value throws NumberFormatException.
        for (int i = 0; i < args.length; i++) if (flag.equalsIgnoreCase(args[i])) return new Integer(args[i + 1]);
        if (null == requiredName || 0 == requiredName.length()) return defaultValue;
        throw new IllegalArgumentException(requiredName + "(command line argument " + flag + ") is required.");
    }
    int debug = 0;
    int fail = 0;
    int good = 0;
    int depth = 2;
    /**
     * A null value keeps prv quiet, while an empty string turns it on without a prefix.
     */
    String verbose = null;
    private String name = "";
    /**
     * The name becomes the prefix of every pr line and of failure notes; a duplicate is only
     * reported, and newNames resets the list.
     */
    void name(String a) { if (names.contains(a)) pr("********** Duplicate name " + a + "*****"); else names.add(a); name=a; pr("Begin");}
    void done() {name="done";}
    String name() {return name;}
    ArrayList<Object> names = new ArrayList<Object>();
    void newNames() {names = new ArrayList<Object>();}
    /**
     * Time of the previous pr call in milliseconds, or -1 before the first call.
     */
    long time = -1;
    void pr(String a) {
        String t = "";
        if (time > 0) {
            long tt = System.currentTimeMillis() - time;
            // Elapsed time is appended only when positive: a line printed 15 ms after the previous
            // one ends with four spaces and 15.
            if (tt > 0) t = "    " + tt;
        }
        time = System.currentTimeMillis();
        System.out.println(name + " " + a + t);
    }
    void pr(String[] a) { for (int i = 0; i < a.length; i++) pr(a[i]); }
    void prd(String a) {if (debug > 0) pr(a);}
    void prv(String a) {if (null != verbose || debug > 0) pr(("".equals(verbose) || null == verbose ? "" : (verbose + " ")) + a);}
    void prg(Triple t) throws AllegroGraphException {
	prd("Triple " + t);
	prd("   triple subject:   " + t.getSubjectLabel());
	prd("   triple predicate: " + t.getPredicateLabel());
	prd("   triple object:    " + t.getObjectLabel());
    }
    void prb(boolean a, String b) throws AllegroGraphException {prbx(a, false, b);}
    void prx(boolean a, String b) throws AllegroGraphException {prbx(a, true, b);}
    /**
     * A failure always counts and adds a summary note; doEx then decides between throwing, which
     * aborts the caller, and printing.
     */
    void prbx(boolean a, boolean doEx, String b) throws AllegroGraphException {
	if (a) {good++; prv("Pass: " + b);}
	else {fail++; sumNote("Fail at " + name); if (doEx) throw new AllegroGraphException("FAIL: " + b); else pr("FAIL: " + b);}
    }
    /**
     * Each of the three field checks counts on its own, so one call adds three passes or failures.
     */
    void prq(Triple t, boolean unset) throws AllegroGraphException {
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
     * Uses port, host and start from getCommonArgs, so that call must come first; the server is
     * started only with -start.
     */
    AllegroGraphConnection connect(String dbName) throws IOException, AllegroGraphException {
	pr("port=" + port + "  dbDir=" + dbDir + "  dbName=" + dbName);
	AllegroGraphConnection ags = new AllegroGraphConnection();
	ags.setPort(port);
	ags.setHost(host);
	setDebug(ags);
	if (start) ags.startServer();
	ags.enable();
        if (null != verbose) serverOption(ags, "print", "Start " + this.getClass().getName());
	return ags;
    }
    /**
     * The connection gets one debug level less than the test: 2 becomes 1, while 0 and 1 both
     * become 0.
     */
    void setDebug(AllegroGraphConnection ags) { ags.setDebug(0 < debug ? (debug - 1) : debug); }
    boolean[] doTest = new boolean[100];
    int port, jport;
    String host, dbDir;
    int pollCount;
    int exitWait, exitDisable;
    int nn;
    boolean start;
    void setAll(boolean a) {for (int i = 0; i < doTest.length; i++) doTest[i] = a;}
    /**
     * The -d option is the only required one; without it this throws IllegalArgumentException.
     */
    void getCommonArgs(String[] args) {
	port = intArg("-p", 4567, args, null);
	host = getArg("-h", "localhost", args, null);
	dbDir = getArg("-d", "", args, "Database folder");
	pollCount = intArg("-c", 2, args, null);
	exitDisable = intArg("-x", 2, args, null);
        debug = ifArg("-z", false, args, null) ? 1 : 0;
	start = ifArg("-start", false, args, null);
        verbose = ifArg("-v", false, args, null) ? "" : null;
        nn = intArg("-nn", 500, args, null);
        depth = intArg("-i", 2, args, null);
    }
    void finish() throws AllegroGraphException, IOException { finish(ags);}
    /**
     * An exitDisable of 1 chooses disable(false) and 2 chooses disable(true), while any other
     * value calls disable(); the server is stopped only when this process started it.
     */
    void finish(AllegroGraphConnection ags) throws AllegroGraphException, IOException {
        if (null != ags && ags.isEnabled()) {
            switch (exitDisable) {
            case 1: ags.disable(false); break;
            case 2: ags.disable(true); break;
            default: ags.disable(); break; }
            if (start) ags.stopServer();
        }
    }
    /**
     * The caller's nn sets the array sizes, so only the first count entries are filled and the
     * rest stay null.
     */
    static class Labels { String[] subs, preds, obs, graphs; long count;
        Labels(String[] subs, String[] preds, String[] obs, String[] graphs, long count) {this.subs=subs;this.preds=preds;this.obs=obs; this.graphs = graphs; this.count = count;}
        String[] part(int i) { switch (i) { case 0: return subs; case 1: return preds; case 2: return obs; case 3: return graphs; default: throw new IllegalArgumentException("Bad part index " + i);}}
    }
    /**
     * Reads every statement of the graph into parallel label arrays. A graph with more than nn
     * statements throws ArrayIndexOutOfBoundsException, and progress is printed every 1000 rows
     * when verbose output is on.
     */
    Labels getAllLabels(AllegroGraph ag, int nn, Object graph) throws AllegroGraphException {
        long count = 0;
        int k = 1000;
        String[] subs = new String[nn];
        String[] preds = new String[nn];
        String[] obs = new String[nn];
        String[] graphs = new String[nn];
	Cursor cc = ag.getStatements((Object) null, null, null, graph);
        while (cc.step()) {
            subs[(int)count] = cc.getSubjectLabel();
            preds[(int)count] = cc.getPredicateLabel();
            obs[(int)count] = cc.getObjectLabel();
            graphs[(int)count] = cc.getContextLabel();
            count++;
            k--;
            if (0 == k) { k = 1000; prv("" + ag + " nn=" + nn + " count=" + count);
            }
        }
        return new Labels(subs, preds, obs, graphs, count);
    }
    static int compare(String[] a1, String[] a2) { return compare(a1, a2, true);}
    /**
     * Returns how many a2 entries are absent from a1, or -k at the first null in either array.
     * Entries seen in a1 are marked "1" and flip to "=" when matched, so a second match of the
     * same entry takes the duplicate branch, and any a1 entry left unmatched throws. Example: a1
     * {x, y} with a2 {y, x, z} gives 1, while a2 {x} alone throws.
     */
    static int compare(String[] a1, String[] a2, boolean dupEx) {
        int a1L = 0, a2L = 0, mA = 0, new2 = 0;
        Hashtable cm = new Hashtable(a1.length);
        for (int k = 0; k < a1.length; k++) {
            if (null == a1[k]) return -k;
            if (null == cm.get(a1[k])) { cm.put(a1[k], "1"); a1L++; }
            else if (dupEx) throw new IllegalStateException("Duplicate in a1 " + a1[k]);
        }
        for (int k = 0; k < a2.length; k++) {
            if (null == a2[k]) return -k;
            Object b = cm.get(a2[k]);
            if ("1".equals(b)) {
                cm.put(a2[k], "=");
                a2L++;
                mA++;
            } else if (b == null) {
                new2++;
                a2L++;
            } else if (dupEx) {
                throw new IllegalStateException("Duplicate in a2 " + a2[k]);
            }
        }
        if (0 < 1 && (a1L != mA)) throw new IllegalStateException("Matched/a1/a2/eql/new2" + a1L + "  " + a2L + "  " + mA + "  " + new2);
        return new2;
    }
    static int[] arrayOf(int N, int V) { int[] a = new int[N]; for (int i = 0; i < N; i++) a[i] = V; return a;}
    public ArrayList<Object> clientSummary = null;
    AGTestAll testAll = null;
    /**
     * Notes go to the AGTestAll runner when one is linked; otherwise they go into clientSummary,
     * which is created on first use.
     */
    void sumNote(String a) {
        if (null != testAll) testAll.sumNote(a);
        else {
            if (null == clientSummary) clientSummary = new ArrayList<Object>();
            clientSummary.add(a);
        }
    }
    // AG Server tests
    public static long longValue(Object o) {
        // A null value gives 0 and the boxed integer types are widened; any other type, such as
        // Double, throws.
        if (null == o) return 0;
        else if (o instanceof Long) return ((Long)o).longValue();
        else if (o instanceof Integer) return ((Integer)o).intValue();
        else if (o instanceof Short) return ((Short)o).shortValue();
        else if (o instanceof Byte) return ((Byte)o).byteValue();
        else throw new IllegalArgumentException("Cannot get a long value from " + o);
    }
    protected Object testOpt(AllegroGraphConnection ags, String opName, Object opArg) throws AllegroGraphException {return serverOption(ags, opName, opArg);}
    protected Object testForm(AllegroGraphConnection ags, String form) throws AllegroGraphException {return serverOption(ags, "other", form);}
    /**
     * Any exception, including a server error, yields false, and so does any answer other than
     * "yes".
     */
    protected boolean testEv(AllegroGraphConnection ags) {
        try {return "yes".equals(testForm(ags, "(when (eq :all db.agraph.servers::*agj-toggle-var*) (string :yes))"));}
        catch (Exception e) {return false;}
    }
}
