import com.franz.ag.AllegroGraph;
import com.franz.ag.AllegroGraphException;
import com.franz.ag.Cursor;
import com.franz.ag.Literal;
import com.franz.ag.ValueObject;

import java.io.IOException;

/**
* exercise the freetext APIs.  There are three primary calls:
* 1) getFreetextPredicates returns the list of indexed predicates.
* 2) getFreetextStatements return a cursor over the statements
*    that match the expression in the query argument.
* 3) getFreetextUniqueSubjects returns the unique subjects
*    of the statements that match the query expression.
 */
public class AGTest11_freetext extends AGTestBase {
	/**
	 * Used both for the connection and for the store name.
	 */
	static String dbName = "ag11";

	public AGTest11_freetext() {}

	public static void main(String[] args) {
		AGTest11_freetext tt = new AGTest11_freetext();	// simple
		try {
			tt.mainBased(args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int body(String[] argv) throws AllegroGraphException, IOException {
		this.getCommonArgs(argv);

		ags = this.connect(dbName);
		this.name("T11050");
		AllegroGraph ag = ags.renew(dbName, dbDir);

		// register some predicates for freetext
		String comment = "http://www.w3.org/2000/01/rdf-schema#comment";
		String label = "http://www.w3.org/2000/01/rdf-schema#label";
		ag.registerFreetextPredicate("<" + comment + ">");
		// One predicate is registered by bracketed URI string, the other by the value addURI
		// returns.
		ag.registerFreetextPredicate(ag.addURI(label));	// testing both APIs

		// add three statements
		ag.addStatement("\"Jans\"", "!rdfs:comment", "\"Born in Emmen in the Netherlands\"");
		ag.addStatement("\"Gary\"", "!rdfs:comment", "\"Born in Springfield in the USA\"");
		ag.addStatement("\"Henk\"", "!rdfs:label", "\"Born in Emmermeer in the Netherlands\"");

		// getFreetextUniqueSubjects returns the subjects that match the query.
		this.name("T11100");
		// Only the Jans comment holds both words; the Henk label names Emmermeer, so one subject
		// is expected.
		ValueObject[] fpp = ag.getFreetextUniqueSubjects("(and 'emmen' 'born')");
		this.prb(1 == fpp.length, "Nuber of results " + fpp.length);
		String lit = ((Literal) fpp[0]).getLabel();
		this.prb("Jans".endsWith(lit), "Label is " + lit);

		// getFreetextPredicates returns the list of indexed predicates.
		this.name("T11200");
		String[] preds = ag.getFreetextPredicates();
		this.prb(2 == preds.length, "Number of defs: " + preds.length);
		// The predicate order is not fixed, so both orders pass; if the first is neither URI, no
		// result is recorded.
		if (comment.equals(preds[0])) {
			if (label.equals(preds[1])) {
				this.prb(true, "predicates are there");
			} else {
				this.prb(false, "predicates are " + preds[0] + "  " + preds[1]);
			}
		} else if (label.equals(preds[0])) {
			if (comment.equals(preds[1])) {
				this.prb(true, "predicates are there");
			} else {
				this.prb(false, "predicates are " + preds[0] + "  " + preds[1]);
			}
		}

		// Statements with freetext
		this.name("T11300");
		// Same query as T11100; only at least one match is checked, not an exact count.
		Cursor actual = ag.getFreetextStatements("(and 'emmen' 'born')");
		int ccnt = 0;
		while (actual.step()) {
			ccnt++;
		}
		this.prb((0 < ccnt), "freetext statements " + ccnt);

		ag.closeTripleStore();
		this.done();
		this.pr("Final result: Pass: " + this.good + "   FAIL: " + this.fail);
		return this.fail;
	}
}
