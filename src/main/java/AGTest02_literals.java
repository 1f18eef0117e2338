/*
 * Exercises literal creation and statement retrieval against two stores. fill builds literals of
 * each Java type into the shared static fields, and testAddLit stores them as triple objects, then
 * compares them. The pair built from one value must be equal, and the literal built from another
 * value must differ. body fills the first store and removes three statements, checking the count
 * drops each time. It then checks the statement count under several getStatements overloads. On
 * the second store it adds nn generated statements, times lookups, compares getTripleParts with
 * each triple and checks labels. It returns the fail count.
 */
import com.franz.ag.AllegroGraph;
import com.franz.ag.AllegroGraphException;
import com.franz.ag.Cursor;
import com.franz.ag.Literal;
import com.franz.ag.Node;
import com.franz.ag.Triple;
import com.franz.ag.impl.UPIImpl;

import java.io.IOException;

import org.openrdf.model.URI;
import org.openrdf.model.Value;

public class AGTest02_literals extends AGTestBase {

  /**
   * Shared between fill and testAddLit: each section sets lit1 and lit2 from one value and lit3
   * from another before calling testAddLit. lit4 carries a value across sections.
   */
  static Literal lit1, lit2, lit3, lit4;

  /**
   * Wraps a string in double quotes, e.g. lit("a") gives "\"a\"".
   */
  static String lit(String s) {
    return "\"" + s + "\"";
  }

  /**
   * Builds a urn in angle brackets, e.g. uri("x") gives "<urn:x>".
   */
  static String uri(String s) {
    return "<urn:" + s + ">";
  }

  /**
   * dbName holds the literal and removal tests; dbTwo holds the nn generated statements.
   */
  static String dbName = "ag2";
  static String dbTwo = "ag2b";

  public static void main(String[] args) {
    try {
      new AGTest02_literals().mainBased(args);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * stem prefixes each section number, e.g. "T2" + "010" gives "T2010".
   */
  void fill(AllegroGraph ag, String stem) throws AllegroGraphException {

    name(stem + "010");

    // Booleans skip testAddLit. Equality is checked directly, lit3 and lit4 being rebuilt from the
    // same values as lit1 and lit2.
    lit1 = (Literal) ag.addLiteral(false);
    lit2 = (Literal) ag.addLiteral(true);
    lit3 = (Literal) ag.addLiteral(false);
    lit4 = (Literal) ag.addLiteral(true);
    pr("" + lit1 + "  " + lit2);
    prb(lit3.equals(lit1), "boolean false literal");
    prb(lit4.equals(lit2), "boolean true literal");

    name(stem + "020");

    lit1 = (Literal) ag.addLiteral((byte) 17);
    lit2 = (Literal) ag.addLiteral((byte) 17);
    lit3 = (Literal) ag.addLiteral((byte) 123);
    testAddLit(ag, "byte");

    name(stem + "030");

    lit1 = (Literal) ag.addLiteral(3.145);
    lit2 = (Literal) ag.addLiteral(3.145);
    lit3 = (Literal) ag.addLiteral(2.78);
    // lit4 keeps the double 2.78 literal so the float section can check that the float 2.78f
    // literal differs from it.
    lit4 = lit3;
    testAddLit(ag, "double");


    name(stem + "040");

    lit1 = (Literal) ag.addLiteral(3.145f);
    lit2 = (Literal) ag.addLiteral(3.145f);
    lit3 = (Literal) ag.addLiteral(2.78f);
    testAddLit(ag, "float");
    prb(!lit4.equals(lit3), "float and double literal");

    name(stem + "050");

    lit1 = (Literal) ag.addLiteral(17);
    lit2 = (Literal) ag.addLiteral(17);
    lit3 = (Literal) ag.addLiteral(123);
    testAddLit(ag, "int");


    name(stem + "060");

    lit1 = (Literal) ag.addLiteral("foo");
    lit2 = (Literal) ag.addLiteral("foo");
    lit3 = (Literal) ag.addLiteral("bar");
    testAddLit(ag, "String");

    name(stem + "070");

    lit1 = (Literal) ag.addLiteral("langfoo", "en-us");
    lit2 = (Literal) ag.addLiteral("langfoo", "en-us");
    lit3 = (Literal) ag.addLiteral("langbar", "en-us");
    testAddLit(ag, "String+lang");

    name(stem + "080");

    // Section 080 builds its datatype with createURI and section 090 builds its own with addURI,
    // each from name() after a different name(...) call.
    URI t1 = ag.createURI("urn:testing" + name());
    lit1 = (Literal) ag.addLiteral("typedfoo", t1);
    // Holds this typed literal before lit1 is overwritten; it is compared again in section 090 and
    // reused as a label in section 130.
    org.openrdf.model.Literal saveLit1 = AGTest02_literals.lit1;
    lit2 = (Literal) ag.addLiteral("typedfoo", t1);
    lit3 = (Literal) ag.addLiteral("typedbar", t1);
    testAddLit(ag, "String+createdURI");

    name(stem + "090");

    Node t2 = ag.addURI("urn:testing" + name());
    lit1 = (Literal) ag.addLiteral("typedfoo", t2);
    lit2 = (Literal) ag.addLiteral("typedfoo", t2);
    lit3 = (Literal) ag.addLiteral("typedbar", t2);
    testAddLit(ag, "String+addedURI");
    // Same label, different datatype URI, so the literals are expected to differ.
    prb(!lit1.equals(saveLit1), "unequal typed literals");

    name(stem + "100");

    lit1 = (Literal) ag.addLiteral(177L);
    lit2 = (Literal) ag.addLiteral(177L);
    lit3 = (Literal) ag.addLiteral(12345L);
    testAddLit(ag, "long");

    name(stem + "110");

    lit1 = (Literal) ag.addLiteral((short) 11);
    lit2 = (Literal) ag.addLiteral((short) 11);
    lit3 = (Literal) ag.addLiteral((short) 211);
    testAddLit(ag, "short");

    // array of literals

    name(stem + "120");

    // The first and third strings match, so lits[0] and lits[2] form the equal pair and lits[1]
    // the unequal one.
    Literal[] lits = ag.addLiterals(
      new String[] { "literal2120-a", "literal2120-b", "literal2120-a" }, null, null);
    lit1 = lits[0];
    lit2 = lits[2];
    lit3 = lits[1];
    testAddLit(ag, "array");

    name(stem + "130");

    // The first label is saveLit1's and the only type entry is t1, so lits2[0] is expected to
    // equal saveLit1. Elements 1 and 2 share the label "literal2130-b" and serve as the equal
    // pair.
    Literal[] lits2 = ag.addLiterals(new String[] { saveLit1.getLabel(), "literal2130-b", "literal2130-b" }, new String[] { t1.toString() }, null);
    lit1 = lits2[1];
    lit2 = lits2[2];
    lit3 = lits2[0];
    testAddLit(ag, "array");
    prb(lit3.equals(saveLit1), "equal typed literals");

  }

  public int body(String[] a) throws AllegroGraphException, IOException {
    getCommonArgs(a);
    // nn sets how many statements are added and how many random lookups each timing loop makes.
    int nn = intArg("-nn",100, a, null);
    ags = connect(dbName);

    {
      long num = 0;

      name("AGTest2");
      name("T2000");
      AllegroGraph ag = ags.renew(dbName, dbDir);
      fill(ag, "T2");
      // num tracks the current triple count; each removal below must leave strictly fewer triples.
      num = ag.numberOfTriples();
      pr("" + num);

      name("T2200");
      // The three removal steps each take the first statement of a fresh cursor. They differ only
      // in which accessors supply the parts: getS/getPredicate/getObject, then getS/getP/getO,
      // then getSubject/getPredicate/getObject.
      Cursor tsi1 = ag.getStatements(null, null, null);
      tsi1.next();
      pr("Removing " + tsi1.getS() + " " + tsi1.getP() + " " + tsi1.getO());
      pr(
        "Removing "
          + tsi1.getSubjectLabel()
          + " "
          + tsi1.getPredicateLabel()
          + " "
          + tsi1.getObjectLabel());
        ag.removeStatement(tsi1.getS(), tsi1.getPredicate(), tsi1.getObject());
      long ngot = ag.numberOfTriples();
      prb(num > ngot, "expected<" + num + "  found " + ngot);
      num = ngot;

      name("T2201");
      Cursor tsi2 = ag.getStatements(null, null, null);
      tsi2.next();
      pr("Removing " + tsi2.getS() + " " + tsi2.getP() + " " + tsi2.getO());
      pr(
        "Removing "
          + tsi2.getSubjectLabel()
          + " "
          + tsi2.getPredicateLabel()
          + " "
          + tsi2.getObjectLabel());
        ag.removeStatement(tsi2.getS(), tsi2.getP(), tsi2.getO());
      ngot = ag.numberOfTriples();
      prb(num > ngot, "expected<" + num + "  found " + ngot);
      num = ngot;

      name("T2202");
      Cursor tsi3 = ag.getStatements(null, null, null);
      tsi3.next();
      pr("Removing " + tsi3.getS() + " " + tsi3.getP() + " " + tsi3.getO());
      pr(
        "Removing "
          + tsi3.getSubjectLabel()
          + " "
          + tsi3.getPredicateLabel()
          + " "
          + tsi3.getObjectLabel());
        ag.removeStatement(tsi3.getSubject(), tsi3.getPredicate(), tsi3.getObject());
      ngot = ag.numberOfTriples();
      prb(num > ngot, "expected<" + num + "  found " + ngot);
      num = ngot;

      name("T2210");
      // num was refreshed after the last removal. Every overload below, with a null or "" last
      // argument and with or without a leading boolean, must yield exactly that many statements.
      countCursor(ag.getStatements(null, null, null), num);

      name("T2211");
      countCursor(ag.getStatements(null, null, null, null), num);

      name("T2212");
      countCursor(ag.getStatements(null, null, null, ""), num);

      name("T2220");
      countCursor(
        ag.getStatements(false, null, null, null), num);

      name("T2221");
      countCursor(
        ag.getStatements(false, null, null, null, null), num);

      name("T2222");
      countCursor(
        ag.getStatements(false, null, null, null, ""), num);

      name("T2230");
      countCursor(
        ag.getStatements(true, null, null, null), num);

      name("T2231");
      countCursor(
        ag.getStatements(true, null, null, null, null), num);

      name("T2232");
      countCursor(
        ag.getStatements(true, null, null, null, ""), num);
      ag.closeTripleStore();
    }

    name("T2310");
    AllegroGraph ag2 = ags.renew(dbTwo, dbDir);
    
    // Integer division truncates the average, e.g. 250 ms over 100 adds prints 2.
    long now = System.currentTimeMillis();
    for (int i = 0; i < nn; i++) {
        // Subject and predicate share the index i%5, while the object is unique per i. For
        // example, i=7 gives subject2, predicate2 and "literal7".
        ag2.addStatement(
          "<http:/rdf.example/subject"+ (i%5) + ">",
          "<http:/rdf.example/predicate"+ (i%5) + ">",
          "\"literal"+ i + "\"");
    }
    long after = System.currentTimeMillis();
    pr("" + ((after-now)/nn) + " millisec. per addStatement");

    name("T2320");
    int count=0;
    ag2.setLookAhead(1);
    now = System.currentTimeMillis();
    for (int i = 0; i < nn; i++) {
    	// j lies in [0, nn) and the statement added at i=j has subject j%5 and object "literal"+j,
    	// so every lookup should find a match and count should reach nn.
    	int j = (int) (nn * Math.random());
    	Cursor iter = ag2.getStatements(
    	    "<http:/rdf.example/subject"+ (j%5) + ">",
             null,
    		"\"literal"+ j + "\"");
    	if (iter.hasNext()) {
    		count++;
    	}
    }
    after = System.currentTimeMillis();
    pr("" + ((after-now)/nn) + " millisec. per getStatements");
    prb(nn==count, "Count is " + count);

    name("T2325");
    count=0;
    ag2.setLookAhead(0);
    for (int i = 0; i < nn; i++) {
    	int j = (int) (nn * Math.random());
    	Cursor c = ag2.getStatements(
    	    "<http:/rdf.example/subject"+ (j%5) + ">",
             null,
    		"\"literal"+ j + "\"");
    	if (c.hasNext()) {
    		count++;
    		Triple t = (Triple) c.next();
    		// Parts are fetched by the triple's id and compared by index: 0 subject, 1 predicate,
    		// 2 object, 3 context.
    		UPIImpl[] parts = ag2.getTripleParts(t.queryAGId());
    		prb(parts[0].equals(t.getS()),
    			"Subject of triple is " + t.getS() + "  getParts is " + parts[0]);
    		prb(parts[1].equals(t.getP()),
            "Predicate of triple is " + t.getP() + "  getParts is " + parts[1]);
    		prb(parts[2].equals(t.getO()),
            "Object of triple is " + t.getO() + "  getParts is " + parts[2]);
    		prb(parts[3].equals(t.getC()),
    	      "Context of triple is " + t.getC() + "  getParts is " + parts[3]);
    	}
    }
    prb(nn==count, "Count is " + count);

    int cbp = 0;

    name("T2330");
    // Because the subject and predicate indexes always match, predicate0 occurs only with
    // subject0. Both queries should return the same rows, e.g. 20 each for nn=100 (i = 0, 5, …,
    // 95).
    Cursor c = ag2.getStatements(null, "<http:/rdf.example/predicate0>", null);
    cbp = testLabels(c);

    name("T2340");
    c = ag2.getStatements("<http:/rdf.example/subject0>", null, null);
    int cbs = testLabels(c);
    prb(cbs == cbp, "by subject " + cbs + "   by predicate " + cbp);

    int nbp = 0;

    name("T2350");
    // Repeats the subject/predicate comparison with the overload taking a leading true.
    c = ag2.getStatements(true, null, "<http:/rdf.example/predicate0>", null);
    nbp = testLabels(c);

    name("T2360");
    c = ag2.getStatements(true, "<http:/rdf.example/subject0>", null, null);
    int nbs = testLabels(c);
    prb(nbs == nbp, "by subject " + (nbs) + "   by predicate " + nbp);

    name("T2450");
    // The blank-node checks run only when serverLevel(1) is true.
    if (ags.serverLevel(1)) {
    

    ag2.addStatement(
    	"<http:/rdf.example/subjectbl>",
    	"<http:/rdf.example/predicatebl>",
    	ag2.createBNode());
    c = ag2.getStatements("<http:/rdf.example/subjectbl>", null, null);
    c.next();
    prb(
    	"http:/rdf.example/subjectbl".equals(c.getSubjectLabel()),
        "Triple with blank node " + c);
    prb(
      "http:/rdf.example/predicatebl".equals(c.getPredicateLabel()),
      "Triple with blank node " + c);
    // A blank node object is expected to print with a "<_:" prefix and to report "anon" as the
    // first element from getParts.
    prb(c.getObject().toString().startsWith("<_:"), "Blank node label " + c.getObject());
    String[] parts = ag2.getParts(c.getO());
    prb("anon".equals(parts[0]), "getParts type " + parts[0]);
	}

	ag2.closeTripleStore();


    done();
    pr("Final result: Pass: " + good + "   FAIL: " + fail);

    return fail;
  }

  /**
   * Drains the cursor with hasNext/next and compares the number of rows with the expected long.
   */
  void countCursor(Cursor c, long expected) throws AllegroGraphException {
    int count = 0;
    while (c.hasNext()) {
      count++;
      c.next();
    }
    prb(expected == count, "Expected " + expected + "   found " + count);
  }

  /**
   * Adds statements with three new subjects, a one-element predicate array and the objects lit1,
   * lit2 and lit3. The URIs include name(), so each section uses fresh resources. It then checks
   * that lit1 equals lit2 and that lit1 differs from lit3.
   */
  void testAddLit(AllegroGraph ag, String stem) throws AllegroGraphException {
    ag.addStatements(
      new URI[] {
        ag.addURI("urn:subja_" + name()),
        ag.addURI("urn:subjb_" + name()),
        ag.addURI("urn:subjc_" + name()) },
      new URI[] { ag.addURI("urn:pred_" + name())},
      new Value[] { lit1, lit2, lit3 }
        );
    prv("" + lit1);
    prv("" + lit2);
    prb(lit1.equals(lit2), "equal " + stem + " literals");
    prv("" + lit3);
    prb(!lit1.equals(lit3), "unequal " + stem + " literals");
  }

  /**
   * Advances with step() and checks that each row has subject0, predicate0 and an object label
   * starting with "literal". It returns the number of rows, which the callers compare across
   * queries.
   */
  int testLabels(Cursor c) throws AllegroGraphException {
	 int count = 0;
	while (c.hasNext()) {
      c.step();
      count++;
	  String ss = c.getSubjectLabel();
	  prb("http:/rdf.example/subject0".equals(ss), "Subject is " + ss);

	  String sp = c.getPredicateLabel();
	  prb("http:/rdf.example/predicate0".equals(sp), "Predicate is " + sp);

	  String so = c.getObjectLabel();
	  prb(so.startsWith("literal"),"Object is " + so);
    }
    return count;
  }

}
