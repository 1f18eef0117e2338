import com.franz.ag.AllegroGraph;
import com.franz.ag.AllegroGraphConnection;
import com.franz.ag.AllegroGraphException;
import com.franz.ag.Cursor;

import java.io.IOException;

/**
 * <p> Test operation with several stores interleaved in single session.
 *
 * <p> Open two threads each accessing a store in a single server session.
 * Do several simple queries concurrently.
 */
public class AGTest06_two_threads extends AGTestBase implements Runnable {

    /** The first object created, the root of a tree, or null. */
    AGTest06_two_threads root;

    /** The job to run in the thread. */
	int toDo;

    /** The RAG to be queried, or null. */
	AllegroGraph rag;

    /** The rnn parameter for the read. */
	int rnn;

    /** The result of the simple query, or null. */
    Labels allLabels;

    /** The result or exception of the sleep job, or null. */
    Object tr;

    /** Simple constructor but sets instance variables. */
	AGTest06_two_threads(AGTest06_two_threads root, int toDo, AllegroGraph rag,
						 int rnn) {
		// root gives a job access to the driver, which the sleep job needs for its connection
		// through root.ags.
		this.root = root;
		this.rag = rag;
		this.rnn = rnn;
		this.toDo = toDo;
	}

    /** Mandatory null constructor. */
    public AGTest06_two_threads() {}

    /** Entry point used by threads that does a query. */
    public void run() {
		// An AllegroGraphException from the label read is printed and leaves allLabels null, which
		// the driver then reports as a job that did not complete.
		try {
			switch (toDo) {

			/* Get all the labels of the first store. */
			case 0:
				// The driver passes the store's own statement count as rnn: n1 - 1 for the first
				// store and n1 + 1 for the second.
				allLabels = getAllLabels(rag, rnn, null);
				break;

			/* Get all the labels of the second store. */
			case 1:
				allLabels = getAllLabels(rag, rnn, null);
				break;

			/* Sleep in the server until interrupted. */
			case 2:
				try {
					// Any exception from the server call is kept in tr rather than thrown, so
					// after join the driver can check that the call ended with an interruption
					// error.
					tr = testOpt(root.ags, "sleep", new Integer(100));
				}
				catch (Exception e) {
					tr = e;
				}
				break;
			}
		}
		catch (AllegroGraphException err) {
			err.printStackTrace();
		}
	}

    /***************
     * Constants
     */

    static final String dbName = "ag1";

    /**
     * Wraps the text in double quotes, so lit("a") gives "\"a\"".
     */
    static String lit(String x) {
		return "\"" + x + "\"";
    }
    /**
     * Builds a urn node, so uri("x") gives "<urn:x>".
     */
    static String uri(String x) {
		return "<urn:" + x + ">";
    }


    /*******************
     * Command line
     */
    public static void main(String[] args) {
		try {
			new AGTest06_two_threads().mainBased(args);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
    }

    /** Driver routine. */
    public int body(String[] args) throws Exception {
        getCommonArgs(args);
		// -lh defaults to 0 and -two to 2, and 2 runs each case over one connection and then again
		// over two.
		int lh = intArg("-lh", 0, args, "");
		int dtwo = intArg("-two", 2, args, "");
		// lh2 is a second look-ahead value, nn / 20 but at least 20: nn = 1000 gives 50, and nn =
		// 100 gives 5, which is raised to 20.
		int lh2 = nn/20;
		if (lh2 < 20) lh2 = 20;
		// Higher depth runs more combinations. Any unlisted depth runs three sizes with two
		// look-aheads, 3 runs two sizes with two look-aheads, 2 runs one size with two
		// look-aheads, 1 runs one case, and 0 runs one fixed size of 100.
		switch (depth) {
        default:
			one(args, nn, lh, dtwo);
			one(args, 10*nn, lh, dtwo);
			one(args, 100*nn, lh, dtwo);
			one(args, nn, lh2, dtwo);
			one(args, 10*nn, lh2, dtwo);
			one(args, 100*nn, lh2, dtwo);
			break;
		case 3:
			one(args, nn, lh, dtwo);
			one(args, 10*nn, lh, dtwo);
			one(args, nn, lh2, dtwo);
			one(args, 10*nn, lh2, dtwo);
			break;
		case 2:
			one(args, nn, lh, dtwo);
			one(args, nn, lh2, dtwo);
			break;
		case 1:
			// At depth 1 the -two default drops to 0, so only the single-connection case runs
			// unless -two is given.
			int dtwo0 = intArg("-two", 0, args, "");
			one(args, nn, lh, dtwo0);
			break;
		case 0:
			one(args, 100, lh, dtwo);
			break;
		}
        return fail;
    }

    /** Run a single set of test. */
	void one(String[] args, int n, int lh, int dtwo)
		throws AllegroGraphException, IOException {
		// With 2 the single-connection case runs first and the two-connection case second, 1 and 0
		// each run one case, and any other value runs nothing.
		switch (dtwo) {
		case 2:
			one(args, n, lh, false);
			one(args, n, lh, true);
			break;
		case 1:
			one(args, n, lh, true);
			break;
		case 0:
			one(args, n, lh, false);
			break;
		}
	}

    /** Run a single set of tests.
     *
     * <p> Determine arguments appropriate for the current test
     * situation and return results. */
	public int one(String[] args, int n, int lh, boolean two)
        throws AllegroGraphException, IOException {
		pr("port=" + port + "  dbDir=" + dbDir +
		   "  dbName=" + dbName + "  n=" + n + "  lh=" + lh +
		   "  two=" + two);
		// A fresh instance per run gives each run its own connection fields and counters, and its
		// good and fail totals are then added to this instance's totals.
		AGTest06_two_threads it = new AGTest06_two_threads();
		it.doTwoStores(args, n, lh, two);
		good += it.good;
		fail += it.fail;
		return fail;
	}

    /**
     * Driver for the two stores test.
     *
     * <p> Create and fill two stores, compare their labels read in sequence,
     *     interleaved and in two threads, then interrupt a sleeping server call.
     */
	int doTwoStores(String[] args, int n, int lh, boolean two)
        throws AllegroGraphException, IOException {
        getCommonArgs(args);
		AllegroGraphConnection bg2 = null;
		int n1 = n;	AllegroGraph ag1;
		AllegroGraph ag2;
		ags = new AllegroGraphConnection();
		ags.setPort(port);

		setDebug(ags);

        // startServer is called only when start is set; otherwise an already running server on the
        // port is expected.
        if (start) ags.startServer();

        ags.enable();

        ags.serverTrace(false);

		try {
            ags.serverTrace(0 < debug);
			name("T6210");
			// The two stores differ in size by two: agm1 holds n1 - 1 numbered statements and agm2
			// holds n1 + 1, so they share the same first n1 - 1 labels.
			ag1 = newDB("agm1", dbDir, n1 - 1, ags);
			prb(ag1 != null, "Create agm1");

			name("T6220");
			ag2 = newDB("agm2", dbDir, n1 + 1, ags);
			prb(ag2 != null, "Create agm2");

			// Both stores are closed and then reopened, so the reads below run against freshly
			// opened stores with the chosen look-ahead.
			ag1.closeTripleStore(true);
			ag2.closeTripleStore(true);

			name("T6230");
			ag1 = ags.open("agm1", dbDir);
			ag1.setLookAhead(lh);
			// With two set, agm2 is opened through a second connection on the same port, so the
			// two stores are read over separate connections; otherwise both share ags.
			if (two) {
				bg2 = new AllegroGraphConnection();
				bg2.setPort(port);
				setDebug(bg2);
				bg2.enable();
				ag2 = bg2.open("agm2", dbDir);
			}
			else {
				ag2 = ags.open("agm2", dbDir);
			}
			ag2.setLookAhead(lh);

            testLabelsSequential(ag1, ag2, n1, null);

			name("T6240");
			testLabelsInterleaved(ag1, ag2, n1, null);

			name("T6250");
			// Each job carries its own store and expected count, and the two threads run their
			// label reads at the same time.
			AGTest06_two_threads p0 =
				new AGTest06_two_threads(this, 0, ag1, n1 - 1);
			Thread t0 = new Thread(p0);
			t0.start();

			name("T6260");
			AGTest06_two_threads p1 =
				new AGTest06_two_threads(this, 1, ag2, n1 + 1);
			Thread t1 = new Thread(p1);
			t1.start();

			name("T6270");
			// Both joins must finish before allLabels is read, because the fields are written by
			// the worker threads; an interrupt of the waiting thread is ignored.
			try {t0.join();}
			catch (InterruptedException e) {}
			try {t1.join();}
			catch (InterruptedException e) {}

            name("T6280");
			Labels all0 = p0.allLabels;
			Labels all1 = p1.allLabels;
            prb(null != all0, "job1 completed");
            prb(null != all1, "job2 completed");
            if (null != all0 && null != all1) {
				// Parts 0 to 2 of the two label sets are compared in turn, and only a compare
				// result of 2 counts as a pass, the same result the sequential test expects.
				for (int i = 0; i < 3; i++) {
					int cr = compare(all0.part(i), all1.part(i));
					prb(2 == cr, "Results of thread test " + i +
						"  cr=" + cr);
				}
			}

			name("T6310");
			// The sleep job has no store and reads no labels: it makes its server call over
			// root.ags, this driver's connection.
			AGTest06_two_threads p2 =
				new AGTest06_two_threads(this, 2, null, 0);
			Thread t2 = new Thread(p2);
			t2.start();
			// The two-second pause gives the sleep call time to reach the server before
			// ags.interrupt is sent, and the check then expects interrupt to return 1.
			try {Thread.sleep(2000);}
			catch (InterruptedException e) {}
			int ib = ags.interrupt();
			prb(1 == ib, "interrupt: " + ib);
			try {t2.join();}
			catch (InterruptedException e) {}
			prv("int res " + p2.tr);
			// Only an exception whose text contains the interruption message passes, while a
			// normal return means the sleep was not cut short and counts as a failure.
			if (p2.tr instanceof Throwable) {
				int cut = p2.tr.toString().indexOf("simple-error -- Interrupted");
				prb(0 < cut, "error " + p2.tr); 
			}
			else {
				prb(false, "result" + p2.tr);
			}

			ag1.closeTripleStore(true);
			ag2.closeTripleStore(true);
			try {Thread.sleep(1000);}
			catch (InterruptedException e) {}
			return fail;
        }
        finally {
            // finish is called for both connections whether the test returns or throws, and bg2 is
            // still null when two is false.
            finish(bg2);
            finish(ags);
        }
    }

    /**
     * Driver for the two graphs test.
     *
     * <p> Open one connection and one store, fill with pairs in each of two parts,
     *      compare results for the two parts.
     */
	int doTwoGraphs(String[] args, int n, int lh, boolean two)
        throws AllegroGraphException, IOException {
        getCommonArgs(args);
		AllegroGraphConnection bg2 = null;
		int n1 = n;
		// The connection is made for agm3, and both handles below open that one store, so the two
		// data sets live in two named graphs instead of two stores.
		ags = connect("agm3");
		AllegroGraph ag1;
		AllegroGraph ag2;

        ags.serverTrace(false);

		String gr1 = "<http://vendor.example/graph1>";
		String gr2 = "<http://vendor.example/graph2>";

		try {
            ags.serverTrace(0 < debug);
            name("T6510");
            // renew is called first, then gr1 receives n1 - 1 statements and gr2 receives n1 + 1
            // through a second handle on the same store.
            ag1 = ags.renew("agm3",dbDir);
            fillDB(ag1, n1 - 1, gr1);
            prb(ag1 != null, "Create agm3, first graph");

            name("T6520");
            ag2 = ags.open("agm3", dbDir);
            fillDB(ag2, n1 + 1, gr2);
            prb(ag2 != null, "Create agm3, second raph");

            ag1.closeTripleStore();
            ag2.closeTripleStore();

            name("T6530");
            ag1 = ags.open("agm3", dbDir);
            ag1.setLookAhead(lh);
            // As in the two-store test, two moves the second handle onto its own connection on the
            // same port.
            if (two) {
                bg2 = new AllegroGraphConnection();
                bg2.setPort(port);
                setDebug(bg2);
                bg2.enable();
                ag2 = bg2.open("agm3", dbDir);
            }
            else {
                ag2 = ags.open("agm3", dbDir);
            }
            ag2.setLookAhead(lh);

            testLabelsSequential(ag1, ag2, n1, new Object[] {gr1, gr2});

            name("T65540");
            testLabelsInterleaved(ag1, ag2, n1, new Object[] {gr1, gr2});

            name("T6550");
            AGTest06_two_threads p0 =
                new AGTest06_two_threads(this, 0, ag1, n1 - 1);
            Thread t0 = new Thread(p0);
            t0.start();

            name("T6560");
            AGTest06_two_threads p1 =
                new AGTest06_two_threads(this, 1, ag2, n1 + 1);
            Thread t1 = new Thread(p1);
            t1.start();

            name("T6570");
            try {t0.join();}
            catch (InterruptedException e) {}
            try {t1.join();}
            catch (InterruptedException e) {}

            name("T6580");
            Labels all0 = p0.allLabels;
            Labels all1 = p1.allLabels;
            prb(null != all0, "job1 completed");
            prb(null != all1, "job2 completed");
            if (null != all0 && null != all1) {
                for (int i = 0; i < 3; i++) {
                    int cr = compare(all0.part(i), all1.part(i));
                    prb(2 == cr, "Results of thread test " + i +
                        "  cr=" + cr);
                }
            }
            return fail;
        }
        finally {
            finish(bg2);
            finish(ags);
        }
    }

	/** Create a new database. */
	AllegroGraph newDB(String name, String dir, int n,
					   AllegroGraphConnection ag)
		throws AllegroGraphException {
		// renew is called before fillDB adds n statements with a null graph, and the same handle
		// is returned for later use.
		AllegroGraph a = ag.renew(name, dir);
		fillDB(a, n, null);
		return a;
	}

	/**
	 * Picks the number in the node name: mod 0 keeps n, a positive mod takes n % mod (n = 7, mod =
	 * 3 gives 1, so names repeat), and a negative mod takes n / mod (n = 7, mod = -2 gives -3).
	 */
	private static String nodeOfDB(String base, int mod, int n) {
		int n0 = n;
		if (0 == mod) n = n0;
		else if (0 < mod) n = n0 % mod;
		else if (mod < 0) n = n0 / mod;
		return "<http://vendor.example/agtest/" + base + n + ">";
	}

	public static String subjOfDB(Object base, int n) {
		if (null == base) {
			return nodeOfDB("subject", 0, n);
		}
		else if (base instanceof String) {
			return (String) base;
		}
		else if (base instanceof Integer) {
			return nodeOfDB("subject", ((Integer) base).intValue(), n);
		}
		return nodeOfDB("subject", 0, n);
	}

	/**
	 * Follows the same rules as subjOfDB, with "predicate" in place of "subject".
	 */
	public static String predOfDB(Object base, int n) {
		if (null == base) {
			return nodeOfDB("predicate", 0, n);
		}
		else if (base instanceof String) {
			return (String) base;
		}
		else if (base instanceof Integer) {
			return nodeOfDB("predicate", ((Integer) base).intValue(), n);
		}
		return nodeOfDB("predicate", 0, n);
	}

	/**
	 * objOfDB(7) gives "\"literal 7\"".
	 */
	private static String objOfDB(int n) {
		return "\"literal " + n + "\"";
	}

	/** Fill database in the standard manner. */
	public static AllegroGraph fillDB(AllegroGraph ag, int n, String graph)
		throws AllegroGraphException {
		// Uses the default subject and predicate forms, so statement i gets subject i, predicate i
		// and object literal i.
		return fillDB(ag, n, null, null, graph);
	}

	/** Fill database in the standard manner. */
	public static AllegroGraph fillDB(AllegroGraph ag, int n, Object subjBase,
									  Object predBase, String graph)
		throws AllegroGraphException {
		// Larger batches for very large stores.
		int batch;
		// Stores above 50000 statements are written 100 at a time, and smaller ones 10 at a time.
		if (n > 50000) batch = 100;
		else batch = 10;

		if (0 == batch) {
			for (int i = 0; i < n; i++) {
				String s = subjOfDB(subjBase, i);
				String p = predOfDB(predBase, i);
				String o = objOfDB(i);
				ag.addStatement(s, p, o, graph);
			}
		}
		else {
			String[] ns = new String[batch];
			String[] np = new String[batch];
			String[] no = new String[batch];

			// end is n divided by batch, rounded up: n = 25 with batch = 10 gives 3 rounds,
			// covering indices 0 to 29.
			int end = (n + batch - 1) / batch;
			for (int j = 0; j < end; j++) {
				for (int i1 = 0; i1 < batch; i1++) {
					int i = i1 + batch * j;
					if (i < n) {
						ns[i1] = subjOfDB(subjBase, i);
						np[i1] = predOfDB(predBase, i);
						no[i1] = objOfDB(i);
					}
					else {
						// Slots past n are set to null so that the last round cannot carry values
						// left from the round before.
						ns[i1] = null;
						np[i1] = null;
						no[i1] = null;
					}
				}
				// Only the last slot needs checking, because slots fill in index order. A full
				// round is sent in one addStatements call, while a partial round, such as indices
				// 20 to 24 when n = 25, is added one statement at a time.
				boolean all = (null != ns[batch - 1]);
				if (all) {
					ag.addStatements(ns, np, no, graph);
				}
				else {
					for (int i1 = 0; i1 < batch; i1++) {
						if (null != ns[i1]) {
							ag.addStatement(ns[i1], np[i1], no[i1], graph);
						}
					}
				}
			}
		}
		return ag;
	}

    /**
     * Simple query test for the RAG.
     *
     *  <p> Read all labels of each store in turn and compare them.
     */
	void testLabelsSequential(AllegroGraph ag1, AllegroGraph ag2, int n1,
							  Object[] gs)
		throws AllegroGraphException {
		// query
		Labels lab1 = null;
		// With no graph names, each store is read in full, and its expected count is passed along:
		// n1 - 1 for the first store and n1 + 1 for the second.
		if (null == gs) {
			lab1 = getAllLabels(ag1, n1 - 1, null);
		}
		String[] s0s=lab1.subs, p0s=lab1.preds, o0s=lab1.obs;
		long bc0 = lab1.count;

		Labels lab2 = null;
		if (null == gs) {
			lab2 = getAllLabels(ag2, n1 + 1, null);
		}
		String[] s1s=lab2.subs, p1s=lab2.preds, o1s=lab2.obs;
		long bc1 = lab2.count;

		name("T6710");
		// The counts must match what fillDB wrote: n1 - 1 for the first store and n1 + 1 for the
		// second.
		prb(bc0 == n1 - 1, "length 1 correct " + bc0);
		prb(bc1 == n1 + 1, "length 2 correct " + bc1);

		// compare

		int cr;

		// The two arrays differ in length by two, yet compare must return 2 for each pair for the
		// test to pass.
		cr = compare(s0s, s1s);
		prb(2 == cr, "Subject arrays equal " + cr);

		name("T6720");
		cr = compare(p0s, p1s);
		prb(2 == cr, "Predicate arrays equal " + cr);

		name("T6730");
		cr = compare(o0s, o1s);
		prb(2 == cr, "Object arrays equal " + cr);
	}

    /**
     * Simple query test for the RAG.
     *
     *  <p> Step through the statements of both stores interleaved
     *      and compare the labels.
     */
	void testLabelsInterleaved(AllegroGraph ag1, AllegroGraph ag2, int n1,
							   Object[] gs)
		throws AllegroGraphException {
		// query
		Object subj = null;
		Cursor c0 = null;
		Cursor c1 = null;
		int i = 0;

		String[] s0s;
		String[] p0s;
		String[] o0s;

		String[] s1s;
		String[] p1s;
		String[] o1s;

		// The arrays are sized to the statement counts, so the first store's arrays are two
		// entries shorter than the second's.
		s0s = new String[n1 - 1];
		p0s = new String[n1 - 1];
		o0s = new String[n1 - 1];

		s1s = new String[n1 + 1];
		p1s = new String[n1 + 1];
		o1s = new String[n1 + 1];

		// With gs null, subject, predicate and object are all null, so each cursor covers every
		// statement of its store.
		if (null == gs) {
			c0 = ag1.getStatements(subj, null, null);
			c1 = ag2.getStatements(subj, null, null);
		}

		// The loop goes on while either cursor has more. A cursor's labels are stored only when
		// its step reports a statement, so the shorter store's arrays are not written once it runs
		// out.
		while (c0.hasNext() || c1.hasNext()) {
			if (c0.step()) {
				s0s[i] = c0.getSubjectLabel();
				p0s[i] = c0.getPredicateLabel();
				o0s[i] = c0.getObjectLabel();
			}
			if (c1.step()) {
				s1s[i] = c1.getSubjectLabel();
				p1s[i] = c1.getPredicateLabel();
				o1s[i] = c1.getObjectLabel();
			}
			// i advances once per round for both cursors, so entries at the same index come from
			// the same step of each cursor.
			i++;
		}

		int cr;
		cr = compare(s0s, s1s);
		name("T6810");
		prb(2 == cr, "Subject arrays equal " + cr);

		cr = compare(p0s, p1s);
		name("T6820");
		prb(2 == cr, "Predicate arrays equal " + cr);

		cr = compare(o0s, o1s);
		name("T6830");
		prb(2 == cr, "Object arrays equal " + cr);
	}
}
