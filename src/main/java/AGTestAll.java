/**
 * Runs numbered test classes in one process, sharing their counters and failure notes, and exits
 * with the total failure count. The options -do N and -donot N pick slots in doTest. Each enabled
 * slot k is loaded by reflection as AGTestk or, for k below 10, as AGTest0k, and runs only if it
 * is an AGTestBase. Every test gets the full argument list, and each result is reported when the
 * test finishes and again in a closing summary.
 */
public class AGTestAll extends AGTestBase {
    public static void main(String[] args) { System.exit(new AGTestAll().body(args)); }
    public int body(String[] av0) {
        getCommonArgs(av0);
        String[] args = av0;
        boolean foundOneDo = false;
        for ( int i = 0; i < args.length; i++)
            if ("-do".equalsIgnoreCase(args[i])) {
                // The first -do or -donot sets every slot to the opposite value, which makes the
                // selection an allow list or a deny list; later flags of either kind only toggle
                // single slots.
                if (!foundOneDo) {
                    setAll(false);
                    prv("Disabled all the tests.");
                }
                // The index must lie in 0..99 to fit the 100-slot array.
                int j = new Integer(args[i + 1]);
                doTest[j] = true;
                prv("   enabling test " + j);
                i++;
                foundOneDo = true;
            } else if ("-donot".equalsIgnoreCase(args[i])) {
                if (!foundOneDo) {
                    prv("Enabled all the tests.");
                    setAll(true);
                }
                int j = new Integer(args[i + 1]);
                doTest[j] = false;
                prv("  disabling test " + j);
                i++;
                foundOneDo = true;
            }
        String[] name2 = new String[doTest.length];
        int[] failI = new int[doTest.length];
        // Result codes: -3 means disabled, -2 means the class is missing or not an AGTestBase, -1
        // means did not run, and 0 or more is a failure count.
        final int undoneFail = -3;
        final int notLocatedFail = -2;
        final int didNotRun = -1;
        int sumFail = 0;
        for (int k = 0; k < doTest.length; k++) {
            failI[k] = undoneFail;
            if (!doTest[k]) continue;
            Class c = null;
            Object o = null;
            failI[k] = notLocatedFail;
            String n = "AGTest" + k;
            name2[k] = n;
            try { c = Class.forName(n); } catch (ClassNotFoundException x) {c = null;}
            if (null == c && k < 10) {
                n = "AGTest0" + k;
                name2[k] = n;
                try { c = Class.forName(n); } catch (ClassNotFoundException x) { c = null;}
            }
            if (null != c)	try { o = c.getConstructor().newInstance(); } catch (Exception x) { o = null;}
            if (null == o || !(o instanceof AGTestBase)) continue;
            int cFail = didNotRun;
            AGTestBase ab = (AGTestBase)o;
            // Linking the runner makes the test's sumNote calls collect in this object.
            ab.testAll = this;
            try {
                pr("Begin " + n + " depth=" + depth + " ...");
                cFail = ab.body(args);
            } catch (Exception x) {
                ab.fail++;
                // An exception that comes before any other result counts as did not run; otherwise
                // the incremented failure count stands.
                if (0 == ab.good && 1 == ab.fail) cFail = didNotRun;
                else cFail = ab.fail;
                x.printStackTrace();
            }
            try {
                ab.finish();
            } catch (Exception x) { ab.fail++; x.printStackTrace();}
            this.good += ab.good;
            this.fail += ab.fail;
            failI[k] = cFail;
            testReport(n, cFail);
            // Example: if one test returns 2 and another throws before any check, sumFail is 2 + 1
            // = 3.
            if (cFail < 0)
                sumFail++;
            else
                sumFail += cFail < 0 ? 1 : cFail;
        }
        pr("-----------------------------"); report(); pr("Summary:");
        // Disabled and unlocated slots are left out of the summary.
        for (int k = 0; k < failI.length; k++)
            if (notLocatedFail < failI[k])
                testReport(name2[k], failI[k]);
        pr("Total failures: " + sumFail);
        return sumFail;
    }
    void testReport(String aName, int aF) {
        if (aF < 0) pr(aName + " did not run.");
        else if (aF == 0) pr(aName + " succeeded.");
        else pr(aName + " recorded " + aF + " failures.");
    }
}
