/*
 * Checks that a federated store answers queries over the triples of its two component stores as
 * one store. The test closes any leftover federated store, rebuilds two plain stores with one
 * triple each, and federates them. It then queries the federation and expects one result from each
 * component, in either order. It also checks that only the federation reports component stores and
 * that a subject found in both components yields two results. When server evaluation is available,
 * it checks how much text a server-side error brings back to the client.
 */
import com.franz.ag.AllegroGraph;
import com.franz.ag.AllegroGraphException;
import com.franz.ag.Cursor;
import com.franz.ag.Triple;

import java.io.IOException;

public class AGTest12_federation extends AGTestBase {
    static String dbA = "ag12a";
    static String dbB = "ag12b";
    static String dbC = "ag12c";
    static String dbD = "ag12d";
    static String dbF = "ag12f";

    public static void main(String argv[]) {
        try {
            new AGTest12_federation().mainBased(argv);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int body(String argv[])
        throws AllegroGraphException, IOException {

        AllegroGraph dba;
        AllegroGraph dbb;

        getCommonArgs(argv);
        ags = connect("");

        name("T12010");
        // Close the federated store if it is already open.
        AllegroGraph dbFed = null;
        // A failed lookup is treated like a missing store: dbFed stays null and nothing is closed.
        try {dbFed = ags.findStore(dbF); } catch (AllegroGraphException e) {}
        if (dbFed != null) dbFed.closeTripleStore();

        name("T12030");
        // Populate dbA and dbB
        dba = ags.renew(dbA, dbDir);
        // The exact result counts checked below rely on these two stores holding only the triples
        // added in this method.
        dbb = ags.renew(dbB, dbDir);
        name("T12060");
        // Both triples are put in graph urn:the-graph, so the graph-restricted query in T12110
        // should match one triple from each component.
        dba.addStatement("!<urn:foo:subjecta>",
                              "!<urn:foo:pred>",
                              "!<urn:foo:objecta>",
                              "!<urn:the-graph>");
        dbb.addStatement("!<urn:foo:subjectb>",
                              "!<urn:foo:pred>",
                              "!<urn:foo:objectb>",
                              "!<urn:the-graph>");

        // Create the federated db from dbA and dbB
        AllegroGraph dbfed = ags.federate(dbF,
                                              new AllegroGraph[] {dba, dbb},
                                              true);

        // Any exception in the query block becomes a failed check rather than ending the run, so
        // the later tests still execute.
        try {
            // Do some sample queries with dbFed
            name("T12110");
            Cursor c = dbfed.getStatements(null,
                                            "!<urn:foo:pred>",
                                            null,
                                            "!<urn:the-graph>");

            // next is called whatever the check says; if there is no result, the resulting
            // exception lands in the catch below.
            prb(c.hasNext(), "has first result");
            c.next();
            prv("First result " + c.getTriple());
            String one = c.getSubjectLabel();

            name("T12120");
            prb(c.hasNext(), "has second result");
            c.next();
            prv("Second result " + c.getTriple());
            String two = c.getSubjectLabel();

            prb(!c.hasNext(), "cursor empty after 2");

            // Depending on order inside the server, one could be subjecta or subjectb.
            name("T12140");
            // Sorts the two labels so the checks do not depend on result order; for example one =
            // "urn:foo:subjectb" and two = "urn:foo:subjecta" compare greater than zero and are
            // swapped. A null first label skips the swap and fails the first check.
            if (null != one &&
                one.compareTo(two) > 0) {
                String temp = one;
                one = two;
                two = temp;
            }
            prb("urn:foo:subjecta".equals(one), "subjecta " + one);
            prb("urn:foo:subjectb".equals(two), "subjectb " + two);
        } catch (Exception e) {
            prb(false,"" + e);
        }
        
        // getStores is expected to give the component array for the federation (two entries here)
        // and null for each plain store.
        name("T12210");
        // Test get stores:
        prb(2 == dbfed.getStores().length, "two component stores");
        prb(null == dba.getStores(), "dbA is not federated");
        prb(null == dbb.getStores(), "dbB is not federated");

        // Combine triples from both dbA and dbB
        name("T12310");
        // These three-argument adds put the same subject in both components with different
        // objects, so a subject-only query on the federation must merge one triple from each.
        dba.addStatement("!<urn:foo:subjectc>",
                         "!<urn:foo:pred>",
                         "!<urn:foo:objecta>");
      
        dbb.addStatement("!<urn:foo:subjectc>",
                         "!<urn:foo:pred>",
                         "!<urn:foo:objectb>");
      
        Cursor c = dbfed.getStatements("!<urn:foo:subjectc>",
                                        null,
                                        null,
                                        null);
        prb(c.hasNext(), "has first result");
        name("T12320");
        c.next();
        // Prints the graph of each result both from the cursor and from its Triple, so the two
        // views can be compared in the log.
        showGraph(c);
        prv("" + c.getTriple());
        prb(c.hasNext(), "has second result");
        name("T12330");
        c.next();
        showGraph(c);
        prv("" + c.getTriple());
        prb(!c.hasNext(), "empty after second result");
        
        // Server-side evaluation tests run only when testEv allows them.
        if (testEv(ags)) {
            // test to see if exceptions can return long data
            name("T12500");
            // whenla is the string "long" only when the server's error-log variable is null, and
            // that chooses which length the exception text must have below.
            Object  whenla = testForm(ags, "(when (null db.agraph.servers::*agj-error-log*) \"long\")");
            String wrong = "";
            try {
            	// (car 1) is an error in Lisp because 1 is not a list, so this call is expected to
            	// throw.
            	dba.evalInServer("(car 1)");
            } catch (Exception e) {
                wrong = e.toString();
            }
            // If no exception is thrown, wrong stays empty, this check fails and the length checks
            // are skipped.
            prb(0<wrong.length(), "Exception returned data");
            if (0<wrong.length()) {
                // 500 characters is the dividing line: more is expected when the server gives a
                // long error text, less otherwise.
                if ("long".equals(whenla)) {
                    prb(500<wrong.length(), "Exception returned long string:" + wrong.length() + wrong);
                } else {
                    prb(500>wrong.length(), "Exception returned short string: " + wrong.length() + wrong);
                }
            }
        }
        
        done();
        pr("Final result: Pass: " + good + "   FAIL: " + fail);
        return fail;
    }


    /**
     * Shows a result's graph two ways, through the cursor and through the Triple it returns,
     * printing the UPI, the local label, the class and the value of each.
     */
    void showGraph(Cursor cur)
        throws AllegroGraphException
    {
        prv("Cursor -               UPI " + cur.getC());
        prv("Cursor -       Local label " + cur.queryContext());
        prv("Cursor - Class of instance " + cur.getContext().getClass());
        prv("Cursor -          Instance " + cur.getContext());

        Triple t = cur.getTriple();

        prv("Triple -               UPI " + t.getC());
        prv("Triple -        Local label " + t.queryContext());
        prv("Triple -  Class of instance " + t.getContext().getClass());
        prv("Triple -           Instance " + t.getContext());
    }
}
