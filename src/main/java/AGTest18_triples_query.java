/*
 * Loads one store with three copies of a generated corpus, one in the default graph and one in
 * each of two named graphs, and checks TriplesQuery results against counts derived from nn. A
 * single query object is reused: its subject and predicate are set and cleared between checks, so
 * each check sees the pattern left by the steps before it. Estimates are checked both before and
 * after indexAllTriples, and body returns the failure count.
 */
import com.franz.ag.AllegroGraph;
import com.franz.ag.TriplesQuery;

/** Simple triple tests.
 */
public class AGTest18_triples_query extends AGTestBase {
    static final String dbName = "ag18";
    ///////////////////////////
    /// main
    ///////////////////////////
    public static void main (String[] args) { try {new AGTest18().mainBased(args);} catch (Exception e) {e.printStackTrace();} }
    ///
    /// Test Triples Query
    ///
    public int body(String[] args) throws Exception {
        getCommonArgs(args);
        ags = connect(dbName);
        AllegroGraph db1 = ags.renew(dbName, dbDir);
        AGTest06.fillDB(db1, nn, 10, 100, ""); // null/default corpus
        AGTest06.fillDB(db1, nn, 10, 100, "<urn:graph1>");
        AGTest06.fillDB(db1, nn, 10, 100, "<urn:graph2>");

        String sMatch = AGTest06.subjOfDB(10, 17); // some existing subject label
        // With the default nn of 500 this expects 50 subject matches here and 5 predicate matches
        // below.
        int sN = nn / 10; // how many
        int sA = sN * 3;
        String pMatch = AGTest06.predOfDB(100, 17); // some existing pred label
        int pN = nn / 100; // how many
        int pA = pN * 3;
        TriplesQuery tquery = new TriplesQuery();
        tquery.setTripleStore(db1);

        name("T18110");
        tquery.setSubject(sMatch);
        long sR = tquery.count(); // shorthand for querying db1
        prb(sR == sN, "Subject=" + sMatch + "  expected " + sN + "  found " + sR);

        name("T18120");
        long sE = tquery.estimate(false); // shorthand for querying db1
        prb(sE == 0, "Subject=" + sMatch + "  expected " + 0 + "  estimate " + sE);
        name("T18130");
        sE = tquery.estimate(true); // shorthand for querying db1
        prb(sE == 0, "Subject=" + sMatch + "  expected " + 0 + "  rough estimate " + sE);

        name("T18210");
        // Clearing the subject leaves the predicate as the only constraint for T18210.
        tquery.setSubject(null);
        tquery.setPredicate(pMatch);
        long pR = tquery.count(); // shorthand for querying db1
        prb(pR == pN, "Predicate=" + pMatch + "  expected " + pN + "  found " + pR);

        // The estimate checks depend on this position: before indexing they expect 0, and
        // afterwards a value in 1..sN.
        db1.indexAllTriples();

        name("T18410");
        tquery.setSubject(sMatch);
        tquery.setPredicate(null);
        sE = tquery.estimate(false); // shorthand for querying db1
        prb(0 < sE && sE <= sN, "Subject=" + sMatch + "  expected<= " + sN + "  estimate " + sE);

        return fail;
    }
}
