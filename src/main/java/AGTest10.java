import com.franz.ag.AllegroGraph;
import com.franz.ag.AllegroGraphConnection;
import com.franz.ag.AllegroGraphException;

import java.io.IOException;
import java.util.Arrays;

/**
* Multi-threaded write tests over varying numbers of connections
* and triple store instances.
*/
public class AGTest10 extends AGTestBase {
	int connections = 0;
	int instances = 0;
	int delay = -1;
	int batch = 1;
	boolean profile = false;

	static final String dbName = "t10";

	public AGTest10() {}

	AGTest10(int connections, int instances, int delay) {
		this.delay = delay;
		this.instances = instances;
		this.connections = connections;
	}

	AGTest10(int connections, int instances, int delay, int batch) {
		this.delay = delay;
		this.batch = batch;
		this.instances = instances;
		this.connections = connections;
	}

	AGTest10(AGTest10 tt) {
		this.delay = tt.delay;
		this.batch = tt.batch;
		this.instances = tt.instances;
		this.connections = tt.connections;
		if (this.instances == 1 && this.connections == 1 && this.delay == -1) {
			this.delay = 1;		// one msec delay when everything is shared
		}
	}

	public static void main(String[] args) {
		AGTest10 tt = new AGTest10();					// simple
		try {
			tt.mainBased(args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	* the common arguments are loaded into this
	 */
	public int body(String[] argv) throws Exception {
		getCommonArgs(argv);

		// arg for base type, then get args for this type.
		int t10 = 2;
		t10 = this.intArg(         "-t10", t10, argv, null);
		int c10 = this.intArg(     "-c10",   0, argv, null);
		int i10 = this.intArg(     "-i10",   0, argv, null);
		int d10 = this.intArg(     "-d10",  -1, argv, null);
		int b10 = this.intArg(     "-b10",   1, argv, null);
		this.profile = this.ifArg( "-pro10", false, argv, null);

		switch (this.depth) {
			case 0: // minimal friction
				setupOne(argv, 100, 2, 0, 0, 0, 1);
				break;

			case 1:	// just the one
				setupOne(argv, this.nn, t10, c10, i10, d10, b10);
				break;

			case 2:	// a connection and instance per thread, then one shared by all
				setupOne(argv, this.nn, t10, 0, 0, d10, b10);
				setupOne(argv, this.nn, t10, 1, 1, d10, b10);
				break;

			case 3:	// two and then three threads
				setupOne(argv, this.nn, 2, c10, i10, d10, b10);
				setupOne(argv, this.nn, 3, c10, i10, d10, b10);
				break;

			case 4:	// 2, 3, 4 threads
				setupOne(argv, this.nn, 2, c10, i10, d10, b10);
				setupOne(argv, this.nn, 3, c10, i10, d10, b10);
				setupOne(argv, this.nn, 4, c10, i10, d10, b10);
				break;

			case 66: // three mixes of shared and per-thread connections and instances
				setupOne(argv, this.nn, t10, 0, 0, d10, b10);
				setupOne(argv, this.nn, t10, 0, 1, d10, b10);
				setupOne(argv, this.nn, t10, 1, 0, d10, b10);
				break;

			default:  // from two up to depth threads
				// More than 9 threads makes buildThreads throw.
				for (int tt = 2; tt <= this.depth; tt++) {
					setupOne(argv, this.nn, tt, c10, i10, d10, b10);
				}
				break;
		}
		return this.fail;
	}	// body

	static int iteration = 0;

	static final String subj = "http://franz.com/AGTest10/subject";
	static final String pred = "http://franz.com/AGTest10/predicate";
	static final String obj =  "http://franz.com/AGTest10/object";

	/**
	* This is called as part of the test loop with different values
	* for things like number of threads, how many connections,
	* how many instances from the connections, how long to delay between
	* triples, how many triples to add for each call to add().
	 */
	int setupOne(String[] argv, int n, int threads, int c, int i, int d, int b) throws Exception {
		// A fresh instance per run; its pass and fail counts are added to this one's below.
		AGTest10 tt = new AGTest10(c, i, d, b);

		// Static, so store names and test names differ for each run in the process.
		iteration++;
		tt.name("T10020-" + iteration);
		tt.pr("port=" + this.port + "  dbDir=" + this.dbDir + "  dbName=" + dbName);
		tt.pr("  n=" + n + "  threads=" + threads + "  connections=" + c + "  instances=" + i + "  delay=" + d);
		tt.getCommonArgs(argv);					// verbosity and stuff like that
		tt.profile = this.profile;

		try {
			tt.doOne(n, threads);
		} finally {
			tt.finish();
		}
		this.good += tt.good;
		this.fail += tt.fail;
		return this.fail;
	}	// setupOne

	/**
	* doOne checks that part of the API that supports managing multi-threaded
	* writes to one repository.  It does this by
	* trying connections and instances and threads, varying the settings on each.
	 */
	public int doOne(int n, int threads) throws Exception {

		// Start fresh.
		this.ags = this.connect("");
		this.ags.serverTrace(false);

		// Do a sample build of 100 to find out how long it takes.
		this.name("T10100-" + iteration);
		AllegroGraph cal = this.ags.renew(dbName + "cal", this.dbDir);
		int delay0 = this.delay;
		// Delay is zeroed so the calibration times only the adds; it is restored below.
		this.delay = 0;
		long t0 = System.currentTimeMillis();
		this.buildOne(cal, 100, "X");
		long b100 = System.currentTimeMillis() - t0;
		// Per-triple estimate in ms, raised to 1 so the wait bound in buildThreads never
		// collapses; a 40 ms build of 100 gives 0, then 1.
		long ms100 = b100 / 100;
		if (ms100 == 0) {
			ms100 = 1;
		}
		this.delay = delay0;

		// The calibration store is closed before the threads open their own handles.
		this.pr("a " + cal + " is closed? " + cal.closeTripleStore(true));	// other program needs exclusive access
		cal = null;

		// Create the store the threads will fill and make sure it is usable.
		Thread.sleep(1000);
		// The run number in the name gives each run a store of its own.
		cal = this.ags.renew(dbName + iteration, this.dbDir);
		long count = cal.numberOfTriples();
		cal.syncTripleStore();

		this.pr("b " + cal + " is closed? " + cal.closeTripleStore(true));	// other program needs exclusive access
		cal = null;

		Thread.sleep(1000);
		int size = 0;

		this.name("T10200-" + iteration);
		if (this.profile) {
			this.testForm(this.ags, "(prof:start-profiler)");
		}

		t0 = System.currentTimeMillis();
		String rc = this.buildThreads(dbName + iteration, this.dbDir, n, threads, (int) ms100);
		t0 = System.currentTimeMillis() - t0;

		// generous limit on the threaded build time
		long bl = 2 * threads * b100 * n / 100;
		this.prb(t0 < bl, "b100=" + b100 + "  bl=" + bl + "  build=" + t0);

		if (this.profile) {
			String fn = "calls" + iteration + ".log";
			this.testForm(this.ags, "(progn (prof:stop-profiler)"
				+ " (dribble \"" + fn + "\") "
				+ " (prof:show-flat-profile) (prof:show-call-graph) (dribble))");
			this.prv("dribbled to " + fn);
		}

		this.prb("done".equals(rc), "buildTwo -> " + rc);

		// test
		this.name("T10220-" + iteration);
		cal = this.ags.open(dbName + iteration, this.dbDir);
		size = (int) cal.numberOfTriples();

		// Every thread adds n triples to the same store.
		this.prb(size == n * threads, "size=" + size + "  expected " + n * threads);
		AGTestBase.Labels ll = this.getAllLabels(cal, size, null);

		String[] LABELS_S = ll.subs;
		String[] LABELS_P = ll.preds;
		String[] LABELS_O = ll.obs;

		// straight verification of contents
		count =  this.compare(LABELS_S, this.builtS, true);
		this.prb(0 == count, "Subjects match");
		count =  this.compare(LABELS_P, this.builtP, false);
		this.prb(0 == count, "Predicates match");
		count =  this.compare(LABELS_O, this.builtO, false);
		this.prb(0 == count, "Objects match");

		int[] calls = this.pullNumbers(LABELS_S, subj);
		int[] builds = this.pullNumbers(LABELS_O, obj);

		// at least one of each, not more than n
		Object[] runs = this.pullThreads(calls, LABELS_P, pred);
		// Each thread's average run must lie in 1..n-1; an average of n means all its n triples
		// formed one uninterrupted run.
		this.prb(this.rangeCheck((float[]) runs[0], 1, n - 1),
			"Calls: " + runs[1]);

		// at least one of each, not more than n
		runs = this.pullThreads(builds,  LABELS_P, pred);
		this.prb(this.rangeCheck((float[]) runs[0], 1, n - 1),
			"Build: " + runs[1]);

		this.pr("c " + cal + " is closed? " + cal.closeTripleStore(true));	// other program needs exclusive access
		cal = null;

		this.ags.disable();
		return this.fail;
	} // doOne

	/**
	* Check that the float averages lie inside the range;
	* a negative entry ends the check.
	 */
	static boolean rangeCheck(float[] qq, float bot, float top) {
		for (int i = 0; i < qq.length; i++) {
			// Negative entries are the -1 fillers pullThreads leaves in unused slots.
			if (qq[i] < 0) {
				return true;	// blank is ok
			}
			if (qq[i] < bot) {
				return false;
			}
			// A top of zero or less turns off the upper bound.
			if (top > 0 && qq[i] > top) {
				return false;
			}
		}
		return true;
	}

	/**
	* Strip the prefix from each label and return the label indices
	* ordered by their number.
	 */
	static int[] pullNumbers(String[] data, String prefix) {
		int[] qq = new int[data.length];
		int xx = prefix.length();

		for (int i = 0; i < data.length; i++) {
			qq[i] = new Integer(data[i].substring(xx)).intValue();
		}
		// For each value in ascending order, the first unclaimed index holding it is taken and
		// marked -1, so equal numbers map to distinct indices. Labels ending 7, 3, 5 give {1, 2,
		// 0}.
		int[] ss = qq.clone();
		Arrays.sort(ss);
		for (int i = 0; i < ss.length; i++) {
			int spot = ss[i];
			for (int j = 0; j < qq.length; j++) {
				if (spot == qq[j]) {
					qq[j] = -1;
					ss[i] = j;
					break;
				}
			}
		}
		return ss;
	}

	/**
	* parse calls which are labeled like A0.
	 */
	static Object[] pullThreads(int[] data, String[] data1, String prefix) {
		StringBuffer srpt = new StringBuffer(data1.length);
		int xx = prefix.length();

		String prev = null;
		int runs = 0;
		int arrays = 10;
		String[] labels = new String[arrays];	// 10 labels
		int n = data.length;

		int[]       counts     = new int[arrays];
		int[]       sums       = new int[arrays];
		int[]       mins       = new int[arrays];
		int[]       maxs       = new int[arrays];
		Object[]   nums       = new Object[arrays];
		float[]    avgs       = new float[arrays];

		for (int i = 0; i < arrays; i++) {
			labels[i] = "";
			mins[i] = n;
			maxs[i] = 0;
			sums[i] = 0;
			counts[i] = 0;
			avgs[i] = -1;
			int[] ll = new int[n];
			for (int j = 0; j < ll.length; j++) {
				ll[j] = -1;
			}
			nums[i] = ll;
		}

		// collect the lengths of the runs of each thread label
		for (int i = 0; i <= n; i++) {

			String label = "";	// the last one, flush the last entry
			int num = 0;

			String S = "";
			if (i < n) {
				String ax = data1[data[i]];
				S = ax.substring(xx, xx + 1);
			}

			if (prev == null) {
				prev = S;
				runs = 1;
			} else if (!prev.equals(S)) {
				// Label slots fill in order of first appearance; at most ten distinct labels are
				// tallied and any later one is skipped.
				for (int qq = 0; qq < arrays; qq++) {
					if ("".equals(labels[qq])) {
						labels[qq] = prev;
					}
					if (prev.equals(labels[qq])) {
						if (runs < mins[qq]) {
							mins[qq] = runs;
						}
						if (runs > maxs[qq]) {
							maxs[qq] = runs;
						}

						counts[qq]++;
						sums[qq] = sums[qq] + runs;

						((int[]) nums[qq])[(counts[qq] - 1)] = runs;
						break;
					}
				}
				runs = 1;
				prev = S;
			} else {
				runs++;
			}
		}

		// Smallest power of ten, at least 10, that is not below n; for n = 250 it is 1000.
		int maxDigits = 10;
		while (maxDigits < n) {
			maxDigits = maxDigits * 10;
		}

		for (int qq = 0; qq < arrays; qq++) {
			if ("".equals(labels[qq])) {
				break;		// not a label
			}
			// labels[qq] is a thread label like B
			int[] ll0 = (int[]) nums[qq];	// this is the call sequence number for one thread
			int[] ll1 = new int[n];
			for (int j = 0; j < ll1.length; j++) {
				ll1[j] = 0;
			}
			for (int j = 0; j < ll0.length; j++) {
				if (ll0[j] > 0) {
					ll1[ll0[j]]++;
				}
			}
			//  maxDigits calls to create clumps in the right order
			for (int j = 0; j < ll1.length; j++) {
				if (ll1[j] > 0) {
					// Packs a histogram entry into one int: length j seen c times becomes j +
					// maxDigits*(c-1), so lengths seen once stay below maxDigits. With maxDigits
					// 100, length 3 seen 4 times gives 303.
					ll1[j] = j + maxDigits * (ll1[j] - 1);
				}
			}
			// After sorting, run lengths seen more than once sit at the top, so the walk below
			// emits them first, largest packed value first.
			Arrays.sort(ll1);

			StringBuffer sb = new StringBuffer();
			int first = 0;
			int last = 0;
			int hits = 0;

			// walk down from the largest entry, stopping at the first zero
			for (int j = ll1.length - 1; j > -1 && ll1[j] != 0; j--) {
				int jj = ll1[j];
				jj = jj / maxDigits;
				// Lengths seen only once are folded into one hits/min-max entry; last tracks the
				// smallest such length and first the largest.
				if (0 == jj) {	// part of a run
					jj = ll1[j] % maxDigits;
					if (hits == 0) {	// first seen
						last = jj;
						first = last;
					} else {	// find the lesser value!
						if (jj < last) {
							last = jj;
						}
						if (jj > first) {
							first = jj;
						}
					}
					hits++;
				} else { // a run length seen more than once
					if (0 < sb.length()) {
						sb.append(" ");
					}
					// Printed as count/length, undoing the packing above.
					sb.append(1 + ll1[j] / maxDigits);	// how often this run length occurred
					sb.append("/");
					sb.append(ll1[j] % maxDigits);	// the run length
				}
			}
			if (hits > 0) {
				if (0 < sb.length()) {
					sb.append(" ");
				}
				if (last == first) {
					sb.append(hits);
					sb.append("/");
					sb.append(last);
				} else {
					sb.append(hits);
					sb.append("/");
					sb.append(last);
					sb.append("-");
					sb.append(first);
				}
			}
			srpt.append("\n     ");
			srpt.append(labels[qq]);
			srpt.append(":");
			srpt.append(counts[qq]);
			srpt.append("*");
			// Only filled slots reach here, so counts[qq] is at least 1; unfilled slots keep the
			// -1 average that rangeCheck treats as the end.
			avgs[qq] = 1.0F * sums[qq] / counts[qq];
			srpt.append(sums[qq] * 1.0 / counts[qq]);
			srpt.append("(" + sb + ") ");
		}
		return new Object[] {avgs, srpt.toString()};
	} // pullThreads

	static private int cx = 0;	// client index

	/**
	 * Static and synchronized so all threads of all runs draw distinct subject numbers; the
	 * counter is never reset.
	 */
	static synchronized int clientIndex() {
		return ++cx;
	}

	/**
	* Labels of the triples built so far.
	 */
	String[] builtS, builtP, builtO;


	String[] addTriple(AllegroGraph ag, String threadLabel) throws AllegroGraphException {
		int xx = clientIndex();
		String s = subj + xx;
		String p = pred + threadLabel;
		// The object number is the store size before this add, so concurrent writers can record
		// the same number.
		String o = obj + ag.numberOfTriples();
		ag.addStatement("<" + s + ">", "<" + p + ">", "<" + o + ">");
		this.doDelay();
		return new String[] {s, p, o};
	}

	void doDelay() {
		// A positive delay sleeps that many ms, a negative one a random 0 to -delay-1 ms; zero
		// never sleeps.
		int ddelay = this.delay > 0 ? this.delay : (int) (-this.delay * Math.random());
		if (ddelay > 0) {
			try {
				Thread.sleep(ddelay);
			} catch (InterruptedException e) {}
		}
	}

	/**
	* Adds count triples in one call and returns their subject,
	* predicate and object labels as an array of arrays.
	 */
	String[][] addTriples(AllegroGraph ag, String threadLabel, int count) throws AllegroGraphException {
		String[][] strs = new String[count][3];

		String[] ss = new String[count];
		String[] pp = new String[count];
		String[] oo = new String[count];
		long sizeBefore = ag.numberOfTriples();

		for (int i = 0; i < count; i++) {
			int xx = clientIndex();
			String s = subj + xx;
			String p = pred + threadLabel;
			// Every triple of one call gets the same object number, sizeBefore + count; 40 existing
			// triples and a batch of 5 give object 45 for all five.
			String o = obj + (sizeBefore + count);
			ss[i] = "<" + s + ">";
			pp[i] = "<" + p + ">";
			oo[i] = "<" + o + ">";

			strs[i][0] = s;
			strs[i][1] = p;
			strs[i][2] = o;
		}

		ag.addStatements(ss, pp, oo);
		this.doDelay();

		return strs;
	}

	/**
	* Add n triples to the AG side
	 */
	void buildOne(AllegroGraph ag, int n, String threadLabel) throws AllegroGraphException {
		int repmod = 1000;	// how often to report
		int rep = repmod;

		this.builtS = new String[n];
		this.builtP = new String[n];
		this.builtO = new String[n];

		// for the built up arrays
		for (int i = 0; i < n;) {
			// A negative batch picks a random size below -batch; zero becomes 1, and the last
			// batch is cut to what remains, e.g. 2 when i=8, n=10 and bb=5.
			int bb = this.batch;
			if (bb < 0) {
				bb = (int) (-bb * Math.random());
			}
			if (bb == 0) {
				bb = 1;
			}
			if (i + bb > n) {
				bb = n - i;
			}

			String[][] ll = this.addTriples(ag, threadLabel, bb);
			for (int j = 0; j < ll.length; j++) {
				this.builtS[i] = ll[j][0];
				this.builtP[i] = ll[j][1];
				this.builtO[i] = ll[j][2];
				i++;
			}

			rep -= bb;
			if (rep <= 0) {
				this.prv("after " + i + " of " + n);
				rep = repmod;
			}
		}
	} // buildOne

	static class Test10Thread extends Thread {
		AGTest10 tt;
		AllegroGraph ag;
		int n;
		String label = "";
		Object rc = null;

		Test10Thread(AllegroGraph ag, int n, String label, AGTest10 tt) {
			this.ag = ag;
			this.n = n;
			this.label = label;
			// Each thread works on its own copy, so its built arrays and counters are not shared.
			this.tt = new AGTest10(tt);
		}

		public void run() {
			try {
				this.tt.prv("Starting thread " + this.label);
				this.tt.buildOne(this.ag, this.n, this.label);
				this.tt.prv("  Ending thread " + this.label);
				// Any exception other than AllegroGraphException leaves rc null, which counts as
				// not done.
				this.rc = "done";
			} catch (AllegroGraphException e) {
				this.rc = e;
			}
		}
	} // Test10Thread

	/**
	* This creates the requested number of threads, sets them all off,
 	* waits for them and collects up their results.
 	*/
	String buildThreads(String name, String dir, int n, int i, int ms) throws AllegroGraphException, IOException {

		// Thread labels are single letters from AZ, and pullThreads reads one character after the
		// prefix.
		if (i > 9) {
			throw new IllegalArgumentException("Max 9 threads");
		}

		AllegroGraph[] ag =      new AllegroGraph[i];
		Test10Thread[] tt =      new Test10Thread[i];
		AllegroGraphConnection[] cc = new AllegroGraphConnection[i];

		String AZ = "ABCDEFGHIJK";

		String rc = "";
		boolean ok = true;

		for (int ii = 0; ii < i; ii++) {
			// Only 0 and 1 are handled here and below; any other value leaves the slot null.
			switch (this.connections) {
				case 0:		// make a new connection per thread
					cc[ii] = this.connect("");
					break;
				case 1:		// make just one for them all
					if (ii == 0) {
						cc[ii] = this.connect("");
					} else {
						cc[ii] =  cc[0];
					}
					break;
				default:
					break;
			}
			switch (this.instances) {
				case 0:		// new instance for each thread
					ag[ii] = cc[ii].open(name, dir);
					break;
				case 1:		// one for everyone
					if (ii == 0) {
						ag[ii] = cc[ii].open(name, dir);
					} else {
						ag[ii] = ag[0];
					}
					break;
				default:
					break;
			}
		}

		for (int ii = 0; ii < i; ii++) {
			tt[ii] = new Test10Thread(ag[ii], n, AZ.substring(ii, ii + 1), this);
			tt[ii].tt.verbose =  null == this.verbose ? null : AZ.substring(ii, ii + 1);
		}
		for (int ii = 0; ii < i; ii++) {
			tt[ii].start();
		}

		// Wait up to 20 times the estimated build time.
		int delay = 1 + ms;		// at least one msec per triple
		delay += this.delay < 0 ? -this.delay : this.delay;

		// The loop counter advances 100 per pass even when a pass sleeps 1000 ms. i=2, n=100,
		// delay=2 gives destiny 8000.
		long destiny = 20 * i * n * delay;
		for (int ii = 0; ii < destiny; ii += 100) {
			int done = 0;
			for (int ll = 0; ll < i; ll++) {
				if ("done".equals("" + tt[ll].rc)) {
					done++;
				}
			}

			// don't want a long wait after they're done!
			delay = 100;
			// Polls once a second until some thread finishes, then every 100 ms.
			if (done == 0) {
				delay = 1000;
			}
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {}
			if (done == i) {
				// Ends the wait once every thread reports done.
				ii = (int) destiny;
			}
		}

		for (int ll = 0; ll < i; ll++) {
			try {
				// A thread still running after the short join shows its current rc and fails the
				// run.
				tt[ll].join(100);
			} catch (InterruptedException e) {}
			String rx = "" + tt[ll].rc;
			this.prv("Job" + ll + " " + rx);
			if (!"done".equals(rx)) {
				ok = false;
			}
			rc += rx;
		}

		// Calibration labels are dropped; thread results are appended in thread order.
		this.builtS = new String[0];
		this.builtP = new String[0];
		this.builtO = new String[0];
		for (int ii = 0; ii < i; ii++) {
			// A shared connection is disabled only once.
			switch (this.connections) {	// disabling closes repo
				case 0:
					this.pr("Disabling " + ii + " " + cc[ii]);
					cc[ii].disable();	// disable closes connection and tripleStore
					break;
				case 1:		// disable only once
					if (ii == 0) {
						this.pr("Disabling " + ii + " " + cc[ii]);
						cc[ii].disable();	// disable closes connection and tripleStore
					}
					break;
				default:
					break;
			}

			this.builtS = this.combine(this.builtS, tt[ii].tt.builtS);
			this.builtP = this.combine(this.builtP, tt[ii].tt.builtP);
			this.builtO = this.combine(this.builtO, tt[ii].tt.builtO);
		}

		if (ok) {
			rc = "done";
		}
		return rc;
	} // buildThreads

	String[] combine(String[] s1, String[] s2) {
		int ss1 = s1.length;
		String[] ll = new String[ss1 + s2.length];
		for (int i = 0; i < s1.length; i++) {
			ll[i] = s1[i];
		}
		for (int i = 0; i < s2.length; i++) {
			ll[ss1 + i] = s2[i];
		}
		return ll;
	}

}   // AGTest10
