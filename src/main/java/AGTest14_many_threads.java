/*
 * Stress-tests concurrent changes to one store from five threads and then checks the final triple
 * count. After an initial fill, one Other thread and four Worker threads add and remove triples.
 * Depending on the style argument, they share one store object, hold separate handles on one
 * connection, or each use their own connection. Every add and remove is tallied in the
 * synchronized counter all, so the reopened store's triple count must equal it at the end. The
 * main thread polls the workers' ender fields once a second. When one worker ends with a failure,
 * it asks the rest to stop, and any thread not ending DONE counts as a failure.
 */
import com.franz.ag.AllegroGraph;
import com.franz.ag.AllegroGraphConnection;
import com.franz.ag.AllegroGraphException;
import com.franz.ag.ValueObject;

import java.io.IOException;

public class AGTest14_many_threads extends AGTestBase {
    public static void main(String argv[]) {
        try {
            new AGTest14_many_threads().mainBased(argv);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Number of loop passes per thread, from -t14n (default 300).
     */
    int iteration = 0;
    String style = "";
    /**
     * Delay in milliseconds before each step: positive means a fixed sleep, negative means a
     * random sleep below -tick, and zero means no sleep.
     */
    int tick = 10;
    String dbName = "agt14";

    void doTick() {
        int didTick = tick;
        // Example: tick = -10 gives 10 * Math.random(), a value in [0, 10), which becomes 0 to 9
        // after the cast; 0 skips the sleep.
        if (didTick < 0) didTick = (int) (-tick * Math.random());
        if (didTick > 0) {
            try {
                Thread.sleep(didTick);
            } catch (InterruptedException ie) {};
        }
    }

    /**
     * Expected triple count of the store, including the initial fill; step is synchronized because
     * all five threads and addTriples update it.
     */
    int all = 0;
    synchronized void step(int by) {
        all += by;
    }

    @Override
    public int body(String argv[])
        throws AllegroGraphException, IOException {

        getCommonArgs(argv);
        int doThreadCt = 5;

        iteration = intArg("-t14n", 300, argv, null);
        style = getArg("-t14s", "diff", argv, null);
        tick = intArg("-t14t", 10, argv, null);
        pr("nn=" + nn + "  iter=" + iteration + "  style=" + style + "  tick=" + tick);

        AllegroGraphConnection agc0 = connect("");
        Thread[] threads = new Thread[doThreadCt];
        Object[] ends = new Object[doThreadCt];
        AllegroGraphConnection[] agcs = new AllegroGraphConnection[doThreadCt];
        for (int i=0; i<agcs.length; i++) agcs[i] = null;

        try {
            AllegroGraph ag = agc0.renew(dbName, dbDir);

            // Adds triples in batches of 100, so nn is rounded up: nn = 250 runs i = 0, 100, 200
            // and adds 300 triples.
            for (int i=0; i<nn; i=i+100) {
                addTriples(ag, "", 100);
            }
            ag.indexAllTriples();
            // Style chooses the sharing: "store" shares the one store object, "conn" opens a
            // separate handle per thread on agc0, and "diff" gives each thread its own connection
            // and handle. Any other value throws, and the catch below prints it.
            if ("store".equalsIgnoreCase(style)) {
                // Slot 0 is always the Other thread; Workers named 1 to 4 query subjects
                // <subject1> to <subject4>. Those subjects come from addTriples and need at least
                // two triples each, which only happens when the fill spans two or more batches (nn
                // above 100).
                threads[0] = new Other(this, agc0, ag, "0");
                threads[1] = new Worker(this, agc0, ag, "1");
                threads[2] = new Worker(this, agc0, ag, "2");
                threads[3] = new Worker(this, agc0, ag, "3");
                threads[4] = new Worker(this, agc0, ag, "4");
            } else if ("conn".equalsIgnoreCase(style)) {
                threads[0] = new Other(this, agc0, agc0.open(dbName, dbDir), "0");
                threads[1] = new Worker(this, agc0, agc0.open(dbName, dbDir), "1");
                threads[2] = new Worker(this, agc0, agc0.open(dbName, dbDir), "2");
                threads[3] = new Worker(this, agc0, agc0.open(dbName, dbDir), "3");
                threads[4] = new Worker(this, agc0, agc0.open(dbName, dbDir), "4");
            } else if ("diff".equalsIgnoreCase(style)) {
                AllegroGraphConnection agct = connect("");
                agcs[0] = agct;
                threads[0] = new Other(this, agct, agct.open(dbName, dbDir), "0");
                agct = connect("");
                agcs[1] = agct;
                threads[1] = new Worker(this, agct, agct.open(dbName, dbDir), "1");
                agct = connect("");
                agcs[2] = agct;
                threads[2] = new Worker(this, agct, agct.open(dbName, dbDir), "2");
                agct = connect("");
                agcs[3] = agct;
                threads[3] = new Worker(this, agct, agct.open(dbName, dbDir), "3");
                agct = connect("");
                agcs[4] = agct;
                threads[4] = new Worker(this, agct, agct.open(dbName, dbDir), "4");
            } else {
                throw new IllegalStateException("unknown style: " + style);
            }
            for (int i=0; i<threads.length; i++) threads[i].start();
            
            // A thread leaves the scan once it has a final ender; remaining counts those still to
            // be recorded.
            int remaining = threads.length;
            boolean timeToPush = false;
            while (0<remaining) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {};
                for (int i=0; i<threads.length; i++) {
                    AbstractWorker wi = (AbstractWorker)threads[i];
                    if (null == wi) continue;
                    // DONE and ENDED are final results, so the value is recorded and the slot is
                    // cleared.
                    if ("DONE".equals(wi.ender) || "ENDED".equals(wi.ender)) {
                        /* it has ended on its own */
                        ends[i] = wi.ender;
                        threads[i] = null; /* so it will not continue to be checked. */
                        remaining--;
                    } else if (null == wi.ender) {
                        // After any failure, each still-running thread is asked to stop; null is
                        // rechecked under the lock so a result the thread has just written is not
                        // overwritten.
                        if (timeToPush) synchronized (wi) { if (null == wi.ender) wi.ender = "END"; }
                    } else {
                        if ("END".equals(wi.ender)) {
                            /* This worker has agreed to end now
                               when it hits the next step. */
                        } else {
                            // Any other value is a failure message or exception, which is recorded
                            // and also triggers the stop request for the other threads.
                            ends[i] = wi.ender;
                            threads[i] = null; /* so it will not continue to be checked. */
                            remaining--;
                            timeToPush = true;
                        }
                    }
                }
            }
        } catch (Exception ouch) {
            ouch.printStackTrace();
        } finally {
           if (null != agc0) agc0.disable();
           // agcs is filled only in diff style, and only up to a connect that failed.
           for (int i=0; i<agcs.length; i++) if (null != agcs[i]) agcs[i].disable();
        }

        // Reopens the store through a fresh connection after all worker connections are disabled,
        // and compares its count with the tally of all changes.
        AllegroGraph agb1 = connect("").open(dbName, dbDir);
        long count = agb1.numberOfTriples();
        prb(count==all, "Triples=" + count + "   count=" + all);

        // Only DONE counts as success, so a thread stopped by the END request (ENDED) is also a
        // failure, and one failing thread can lead to several.
        int doneCt = 0;
        for (int i=0; i<ends.length; i++) {
            if ("DONE".equals(ends[i])) doneCt++;
            else {
                fail++;
                pr("Thread " + i + " fails with " + ends[i]);
            }
        }
        
        return fail;
    }

    /**
     * ender moves from null (running) to "END" (asked to stop), then to "ENDED" (stopped on
     * request) or "DONE", or else it holds a failure message or exception.
     */
    static abstract class AbstractWorker extends Thread {
        /**
         * Written both by this thread and by the monitoring loop in body; the loop's END request
         * and the thread's final result are written under the thread's lock, so neither is lost.
         */
        Object ender = null;
        AGTest14_many_threads parent;
        AllegroGraphConnection agc;
        AllegroGraph dbb;
        String work;

        abstract void body() throws AllegroGraphException;

        public void run() {
            note("Starting");
            try {
                body();
                // A failure that body recorded stays; an END request that came after its last step
                // is answered by the finished run.
                synchronized (this) { if (null == ender || "END".equals(ender)) ender = "DONE"; }
            } catch (AllegroGraphException aghe) {
                synchronized (this) { ender = aghe; }
            }
            note("Ending with " + ender);

        }

        void doTick() {
            parent.doTick();
        }

        /**
         * Called at the top of each loop pass: an END request is acknowledged as ENDED and the
         * loop returns before making further changes.
         */
        boolean endTest() {
            if ("END".equals(ender)) {
                ender = "ENDED";
                return true;
            }
            return false;
        }

        /**
         * Prints progress every 100 passes, that is at 0, 100, 200 and so on.
         */
        void stepNote(int iter) {
            if ((iter%100) == 0)  note("at " + iter + " of " + parent.iteration);
        }
        void note(String ss) {
           parent.pr("Thread " + this.work + " " + ss);
        }
    }

    static class Worker extends AbstractWorker {
        
        Worker(AGTest14_many_threads parent0,
               AllegroGraphConnection agc0,
               AllegroGraph dbb0,
               String work0) {
            agc = agc0;
            dbb = dbb0;
            work = work0;
            parent = parent0;
        } 
        public void body()
            throws AllegroGraphException {

            ValueObject[][] found;
            for (int i=0; i<parent.iteration; i++) {
                doTick();
                if (endTest()) return;
                stepNote(i);

                // Fetches every predicate and object pair of this worker's own subject; the second
                // pair is copied below.
                found = this.dbb.selectValues("(?p ?o) (q- !<subject" + work + "> ?p ?o)");
                // A null result or fewer than two pairs ends the thread with a failure message
                // instead of an exception.
                if (null == found) {
                    ender = "Null result at i=" + i;
                    return;
                } else if (found.length < 2) {
                    ender = "Short result at i=" + i + " length=" + found.length;
                    return;
                }
                // Each pass adds two new subjects and, from pass 5 on, removes the "a" subject
                // added five passes earlier; for i < 5, del names a subject that was never added,
                // for example <added1at-3a> at i = 2.
                String sa = "<added" + work + "at" + i + "a>";
                String sb = "<added" + work + "at" + i + "b>";
                String del = "<added" + work + "at" + (i-5) + "a>";
                // One predicate and object given for two subjects adds two triples, hence step(2).
                this.dbb.addStatements(new Object[] {sa, sb}, found[1][0], found[1][1]);

                parent.step(2);
                // now delete triples as well, going back 5 iterations
                found = dbb.selectValues("(?p ?o) (q- !" + del + "?p ?o)");
                // Each added "a" subject has exactly one triple, so a single match is removed and
                // counted as -1; after five passes each iteration nets +1.
                if (found.length == 1) {
                    dbb.removeStatement(del, found[0][0], found[0][1]);
                    parent.step(-1);
                }
            }
            ender="DONE";
        }
    }

    static class Other extends AbstractWorker {
        
        Other(AGTest14_many_threads parent0,
               AllegroGraphConnection agc0,
               AllegroGraph dbb0,
               String work0) {
            agc = agc0;
            dbb = dbb0;
            work = work0;
            parent = parent0;
        } 
        public void body()
            throws AllegroGraphException {

            // Cycles through five adds and one remove: i = 0..4 add s0-0..s0-4, i = 5 removes s0-4
            // and resets, i = 6..10 add s0-6..s0-10 and i = 11 removes s0-10, a net gain of four
            // triples every six passes.
            int pending = 0;
            for (int i=0; i<parent.iteration; i++) {
                doTick();
                if (endTest()) return;
                stepNote(i);

                if (pending < 5) {
                    dbb.addStatement("<s" + work + "-" + i + ">", "<other>", "<other>");
                    parent.step(1);
                    pending++;
                } else {
                    dbb.removeStatement("<s" + work + "-" + (i-1) + ">", "<other>", "<other>");
                    parent.step(-1);
                    pending = 0;
                }

            }
        }
    }
            

    /**
     * Adds count triples <subject0> to <subject(count-1)> with predicate pr plus tail. Objects are
     * numbered from the store's current size, so each batch stays distinct: after 100 triples, the
     * next batch uses ob100 to ob199. step(count) assumes every triple was added.
     */
    void addTriples( AllegroGraph ag, String tail, int count)
        throws AllegroGraphException {
        String[] debug_subjects = new String[count];
        String[] debug_predicates = new String[count];
        String[] debug_objects = new String[count];
        long nn = ag.numberOfTriples();
        for (int i=0; i<count; i++) {
            String debug_subject_prefix = "subject";
            String debug_predicate_prefix = "pr";
            String debug_object_prefix = "ob";

            String subject = debug_subject_prefix + i;
            String pred = debug_predicate_prefix + tail;
            String obj = debug_object_prefix + (nn + i);
            debug_subjects[i] = "<" + subject + ">";
            debug_predicates[i] = "<" + pred + ">";
            debug_objects[i] = "<" + obj + ">";
        }
        ag.addStatements(debug_subjects, debug_predicates, debug_objects);
        step(count);
    }
}
