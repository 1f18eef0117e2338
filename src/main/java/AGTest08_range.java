/*
 * Loads unsigned-long, date-time and double-float encoded literals into a freshly renewed
 * AllegroGraph store, then checks them through counts, lookups and range queries. A running
 * `expected` total must match the store's triple count, both before and after the store is closed
 * and reopened. Range tests use literal bounds, UPI bounds and the open "min"/"max" bounds, and
 * the date-time test compares UPIs and labels read back from the store. Each check goes through
 * prb, and the returned value is the accumulated fail count.
 */
import com.franz.ag.AllegroGraph;
import com.franz.ag.AllegroGraphException;
import com.franz.ag.Cursor;
import com.franz.ag.EncodedLiteral;
import com.franz.ag.UPI;

import java.io.IOException;

import org.openrdf.model.Value;

public class AGTest08_range extends AGTestBase {

    public static void main(String[] args) {
	try {
	    new AGTest08_range().mainBased(args);
	} catch(Exception e) {
	    e.printStackTrace();
	}
    }

    // The store name we plan to use.
    static String  dbName = "agrange";

    public int body(String[] args) throws AllegroGraphException, IOException {
	getCommonArgs(args);
	ags = connect("");

	Cursor c;
	int count = 100;
	// The exact-count checks below assume that the store returned here holds no triples except
	// those added in this method.
	AllegroGraph ag = ags.renew(dbName,  dbDir);

	// Must grow with every add before T08010: 100 + 100 + 6 gives 206.
	int expected = 0;
	pr("Begin predicate triples");
	for (int i = 0; i < count; i++) {
	    String s = "<http://www.franz.com/example#subjectA" + i + ">";
	    String p = "<http://www.franz.com/example#value>";
	    long valueL = i;
	    EncodedLiteral lo = ag.createEncodedLiteral(valueL, "unsigned-long");
	    ag.addStatement(s, p, lo);
	}
	expected += count;
	pr("After predicate triples " + ag.numberOfTriples());

	pr("Begin datatype triples");
	for (int i = 0; i < count; i++) {
	    String s = "<http://www.franz.com/example#subjectB" + i + ">";
	    String p = "<http://www.franz.com/example#predB>";
	    long valueL = i;
	    EncodedLiteral lo = ag.createEncodedLiteral(valueL, "unsigned-long");
	    ag.addStatement(s, p, lo);
	}
	pr("After datatype triples " + ag.numberOfTriples());
	expected += count;

	// The cursor is discarded, so this only exercises a single-subject lookup.
	ag.getStatements("<http://www.franz.com/example#subjectB17>", null, null);

	// Add some triples using addStatements

	String s = "<http://www.franz.com/example#subjectC>";
	String p = "<http://www.franz.com/example#predC>";
	// The Value[] and Object[] arrays exercise two addStatements overloads, each adding three
	// triples with the same subject and predicate.
	Value[] olist = new Value[3];
	olist[0] = ag.createEncodedLiteral(301L, "unsigned-long");
	olist[1] = ag.createEncodedLiteral(302L, "unsigned-long");
	olist[2] = ag.createEncodedLiteral(303L, "unsigned-long");
	ag.addStatements(s, p, olist);

	Object[] olist2 = new Object[3];
	olist2[0] = ag.createEncodedLiteral(304L, "unsigned-long");
	olist2[1] = ag.createEncodedLiteral(305L, "unsigned-long");
	olist2[2] = ag.createEncodedLiteral(306L, "unsigned-long");
	ag.addStatements(s, p, olist2);
	expected += 6;

	name("T08010");
	long actual = ag.numberOfTriples();
	prb(expected == actual, "Expected " + expected + "   found " + actual);

	// The server expression returns 17 while the store is registered as open and 11 otherwise. So
	// T08050 expects 17, and T08070 expects 11 after closeTripleStore.
	if (testEv(ags)) {
	    name("T08050");
	    String storefn = dbDir + dbName;
	    String expr = "(if (db.agraph:find-triple-store (truename \"" + storefn + "/\")) 17 11)";
	    Object[] objs = ags.evalInServer(expr);
	    prb(objs != null && objs.length > 0 && 17 == longValue(objs[0]),
		"did find open store " + (objs == null ? objs : objs[0]) + "  " + storefn);
	    
	    name("T08060");
	    prb(ag.closeTripleStore(true), "triple store is closed");
	
	    name("T08070");
	    objs = ags.evalInServer(expr);
	    prb(objs != null && objs.length > 0 && 11 == longValue(objs[0]),
		"did not find store after close " + (objs == null ? objs : objs[0]));
	}

	// Reopening lets the full cursor count confirm that all expected triples are still present.
	ag = ags.open(dbName,  dbDir);

	c = ag.getStatements(null,  null,  null);
	// Prints at most ten statements; the hasNext guard stops early if fewer exist.
	for (int i = 0; i < 10; i++) {
	    if (c.hasNext()) {
		pr("" + c.next());
	    }
	}

	c = ag.getStatements(null,  null,  null);
	int tc = 0;
	while (c.hasNext()) {
	    tc++;
	    c.next();
	}
	prb(expected == tc, "Expected " + expected + "   counted " + tc);

	// Only the six addStatements triples use subjectC.
	c = ag.getStatements("<http://www.franz.com/example#subjectC>", null,  null);
	tc = 0;
	while (c.hasNext()) {
	    tc++;
	    c.next();
	}
	prb(6 == tc, "Expected 6    counted " + tc);

	name("T8210");
	EncodedLiteral lo1 = ag.createEncodedLiteral(40L, "unsigned-long");
	EncodedLiteral hi1 = ag.createEncodedLiteral(50L, "unsigned-long");

	boolean found = ag.hasStatement(null,  null, lo1, null);
	prb(found, "hasStatement(null null low null)");

	found = ag.hasStatement(null,  null, lo1);
	prb(found, "hasStatement(null null low)");

	found = ag.hasStatement(false, null, null, lo1, null);
	prb(found, "hasStatement(false null null low null)");

	found = ag.hasStatement(false, null, null, lo1);
	prb(found, "hasStatement(false null null low)");

	// The inclusive 40..50 object range matches values 40 through 50 under both the value and
	// predB predicates, 11 each, giving 22. The 301..306 literals fall outside it.
	c = ag.getStatements(null, null, lo1, hi1, null, null);
	tc = 0;
	while (c.hasNext()) {
	    tc++;
	    prv("" + c.next());
	}
	prb(tc == 22, "Found " + tc);

	name("T8220");

	// An EncodedLiteral has no id until add() is called, so queryAGId is expected to change from
	// null to non-null.
	prb(null == lo1.queryAGId(),
	    "EncodedLiteral created with id " + lo1.queryAGId());

	lo1.add();

	prb(null != lo1.queryAGId(),
	    "EncodedLiteral updated with id " + lo1.queryAGId());

	name("T8230");
	// Repeats the 40..50 range with UPI bounds instead of literals, so the count must again be 22.
	c = ag.getStatements(null,  null,  lo1.queryAGId(), hi1.getAGId(), null, null);
	tc = 0;
	while (c.hasNext()) {
	    tc++;
	    c.next();
	}
	prb(tc == 22, "Found " + tc);

	name("T8310");
	ag.registerNamespace("ex", "http://franz.comm/example#");
	ag.addStatement("!ex:person1",  "!ex:age", ag.createEncodedLiteral(28L, "unsigned-long"));
	ag.addStatement("!ex:person2",  "!ex:age", ag.createEncodedLiteral(30L, "unsigned-long"));
	ag.addStatement("!ex:person3",  "!ex:age", ag.createEncodedLiteral(32L, "unsigned-long"));
	ag.addStatement("!ex:person4",  "!ex:age", ag.createEncodedLiteral(40L, "unsigned-long"));
	ag.addStatement("!ex:person5",  "!ex:age", ag.createEncodedLiteral(42L, "unsigned-long"));

	// The ages 30, 32 and 40 fall in 30..40, but the check only asks for at least one match.
	EncodedLiteral lo2 = ag.createEncodedLiteral(30L, "unsigned-long");
	EncodedLiteral hi2 = ag.createEncodedLiteral(40L, "unsigned-long");

	pr("Retrieving triples with range 30 <= ex:age <= 40");
	c = ag.getStatements(null,  "!ex:age", lo2, hi2, null, null);
	prb(c.hasNext(), "Range was there.");

	name("T08330");
	// "max" leaves the top open. From 40 upward this gives 60 values in each 0..99 set, the six
	// 301..306 literals and ages 40 and 42, so 128 triples, well over 22.
	c = ag.getStatements(null,  null,  lo1.queryAGId(), "max", null, null);
	tc = 0;
	while (c.hasNext()) {
	    tc++;
	    c.next();
	}
	prb(tc > 22, "Found " + tc);

	name("T08340");
	// "min" leaves the bottom open. Up to 50 this gives 51 values per set plus ages 28, 30, 32 and
	// 40, so 106 triples.
	c = ag.getStatements(null,  null,  "min",  hi1.getAGId(), null, null);
	tc = 0;
	while (c.hasNext()) {
	    tc++;
	    c.next();
	}
	prb(tc > 22, "Found " + tc);

	name("T08350");
	c = ag.getStatements(null,  null,  lo1, "max", null, null);
	tc = 0;
	while (c.hasNext()) {
	    tc++;
	    c.next();
	}
	prb(tc > 22, "Found " + tc);

	name("T08360");
	c = ag.getStatements(null,  null,  "min",  hi1, null, null);
	tc = 0;
	while (c.hasNext()) {
	    tc++;
	    c.next();
	}
	prb(tc > 22, "Found " + tc);

	name("T08410");
	String label = "1932-01-01T00:00:01-08:00";
	EncodedLiteral lo3 = ag.createEncodedLiteral(label, "date-time");
	ag.addStatement("<urn:time-test>",  "<urn:time-pred>", lo3);

	String predString = "<urn:time-pred>";
	c = ag.getStatements(null,  predString,  null);
	prb(c.hasNext(), "Found date-time triple");
	c.next();
	
	UPI upi = c.getO();	
	// The label read back from the store must equal the original string, including its -08:00
	// offset, for T08410 to pass.
	String label2 = c.queryObject();
	prv("date-time UPI:" + upi);
	prv("date-time label:" + label2);
	prv("date-time object:" + c.getObject());
	prv("date-time label:" + c.getObjectLabel());

	// Re-encoding the returned label and adding it should yield the same UPI as the stored object.
	EncodedLiteral lo4 = ag.createEncodedLiteral(label2, "date-time");
	lo4.add();
	UPI upi2 = lo4.getAGId();

	// check consistency 
	prv("date-time UPI from label" + lo4.getAGId());

	prb(upi.equals(upi2), "date-time UPIs equal");
	prb(label.equals(label2), "date-time strings equal");

	name("T08510");
	// The double-float triple is only printed; its value is never compared.
	lo3 = ag.createEncodedLiteral(3.1415926, "double-float");
	ag.addStatement("<urn:float-test>",  "<urn:float-pred>", lo3);

	predString = "<urn:float-pred>";
	c = ag.getStatements(null,  predString,  null);
	prb(c.hasNext(), "Found double-float triple");
	c.next();
	prv("double-float object:" + c.getObject());

	pr("Final result: Pass: " + good + "   FAIL: " + fail);

	return fail;
    }
}
