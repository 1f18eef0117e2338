/*
 * Loads the sample wine data into store ag4 from an RDF/XML file and from an N-Triples file; the
 * -rdf and -ntr options override the file paths. Each load count is checked against the number of
 * triples a query finds in the target context. It then times a type query run in the server's Lisp
 * evaluator against the same query from Java, and finishes with loads that use a data mapping and
 * an explicit graph. Most phases renew the store first and close it afterwards with a one-second
 * pause.
 */
import com.franz.ag.AllegroGraph;
import com.franz.ag.AllegroGraphConnection;
import com.franz.ag.AllegroGraphException;
import com.franz.ag.Cursor;
import com.franz.ag.UPI;
import com.franz.ag.ValueObject;

import java.io.IOException;

public class AGTest04_load extends AGTestBase {
	public static void main(String[] args) {
		try {
			new AGTest04_load().mainBased(args);     
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	AllegroGraph ag;

	/**
	 * Quoting helpers, e.g. uri("x") gives "<urn:x>" and lit("x") gives "\"x\"".
	 */
	static String lit (String s) {return "\"" + s + "\"";}
	static String uri (String s) {return "<urn:" + s + ">";}

	static String dbName = "ag4";
	static String rdfPath = "agraph/sample-inputs/wilburwine.rdf";
	static String ntriplesPath = "agraph/sample-inputs/wilburwine.ntriples";

	@Override
	public int body(String[] args) 
	throws AllegroGraphException, IOException   {
		getCommonArgs(args);
		rdfPath = TU.getArg("-rdf", rdfPath, args, null);
		ntriplesPath = TU.getArg("-ntr", ntriplesPath, args, null);
		name("AGTest4");
		pr("port="+port+"  dbDir="+dbDir+"  dbName="+dbName);
		pr("     rdf from "+rdfPath); pr("ntriples from "+ntriplesPath);
		ags = new AllegroGraphConnection();
		ags.setPort(port);  ags.setPort2(jport);  ags.setHost(host);
		setDebug(ags);
		if (start) ags.startServer();        
		ags.enable();

		name("T4000");

		ag = ags.renew(dbName, dbDir);
		name("T4010");
		long loaded = ag.loadRDF(rdfPath);
		prb(loaded > 0, "First pass loads "+loaded);
		// Loads the same file a second time, now into <urn:newcontext>; both counts must match,
		// and so must a cursor walk over that context.
		long loaded2 = ag.loadRDF(rdfPath, "<urn:newcontext>");
		prb(loaded2 == loaded, "Second pass loads "+loaded2);
		Cursor r = ag.getStatements(null, null, null, "<urn:newcontext>");
		int results = 0;
		while (r.step()) results += 1;
		prb(loaded2 == results, "Found "+results+" triples in new context");
		ag.closeTripleStore(true);
		try {Thread.sleep(1000);} catch (InterruptedException e) {}

		// Testing loadNTriples
		ag = ags.renew(dbName, dbDir);
		name("T4110");
		long loaded3 = ag.loadNTriples(ntriplesPath);
		prb(loaded3 > 0, "First pass loads "+loaded3);
		ag.closeTripleStore(true);
		try {Thread.sleep(1000);} catch (InterruptedException e) {}
		// Nine runs, covering every pairing of the string, node and UPI forms for the load context
		// and the query context.
		testNTriples("T0422", "<urn:newcontext>", loaded3, "upi", "string");
		testNTriples("T0423", "<urn:newcontext>", loaded3, "upi", "node");
		testNTriples("T0424", "<urn:newcontext>", loaded3, "upi", "upi");
		testNTriples("T0425", "<urn:newcontext>", loaded3, "node", "string");
		testNTriples("T0426", "<urn:newcontext>", loaded3, "node", "node");
		testNTriples("T0427", "<urn:newcontext>", loaded3, "node", "upi");
		testNTriples("T0428", "<urn:newcontext>", loaded3, "string", "string");
		testNTriples("T0429", "<urn:newcontext>", loaded3, "string", "node");
		testNTriples("T0430", "<urn:newcontext>", loaded3, "string", "upi");

		ag.closeTripleStore();
		ag = ags.renew(dbName, dbDir);
		// Number of rows found by the Lisp query; stays -1 when the evaluator is not available.
		long gotl = -1L;
		// Wall-clock milliseconds of the whole Lisp call, measured on the client side.
		long gotz = 0L;
		if (testEv(ags)) {
			name("T04410");
			ag.loadNTriples(ntriplesPath);
			ag.indexAllTriples();
			ag.evalInServer("(enable-!-reader)");
			long num = System.currentTimeMillis();
			// The Lisp form returns the server-measured delta and the number of rows found.
			Object[] o = ag.evalInServer("(let (s v) (apply-rdfs++-reasoner)(setf s (db.agraph.dlink::get-millisecond-origin t)) (time (setf v (select (?a ?b)(q ?a !rdf:type ?b))))(values (db.agraph.dlink::get-millisecond-delta s) (length v)))");
			gotz = System.currentTimeMillis() - num;
			long gotr = o == null ? 0 : longValue (o[0]);
			// A null result gives 0, and so does a result with fewer than two values.
			gotl = o == null ? 0 : 2 > o.length ? 0 : longValue (o[1]);
			pr("Query in Lisp " + gotz + "/" + gotr + "  " + gotl + " results");
		}

		name("T04420");
		long num = System.currentTimeMillis();
		ValueObject[][] s1 = ag.selectValues(true, false, "(?a ?b)(q ?a !rdf:type ?b)");
		long r411 = System.currentTimeMillis() - num;
		// Adds the moreValues figure to the rows returned to get the full result count.
		long r412 = s1.length + ag.moreValues(s1);
		pr("Query in Java "+r411+"  "+r412 +" results");

		ValueObject[][] s11 = ag.selectValues(true, false, "(?a ?b)(q ?a !rdf:type ?b)");
		long r421 = s11.length + ag.moreValues(s11);
		ValueObject[][] s12 = ag.selectValues(true, false, "(?a ?b)(q ?a !rdf:type ?b)");
		long r422 = s12.length + ag.moreValues(s12);

		// Compares against the Lisp count only if it ran and all three Java runs agree.
		if (gotl > -1L && r412 == r421 && r421 == r422) {
			prb(gotl == r412, "Same number of results "+gotl+"=="+r412);
		}
		if (gotl > -1L) {
			// Example: 120 ms in Lisp against 100 ms in Java gives 1.2, which passes the check.
			double ratio = (double) gotz / r411;
			prb(0.7 < ratio && ratio < 1.5, "Lisp/Java time ratio close to 1.0="+ratio);
		}

		name("T04510");
		// A one-element array that loadNTriples fills with a place value; when that value is a
		// UPI, getParts lets its three parts be printed.
		Object[] placeOut = new Object[1];
		// Maps urn:MyPred to the long type before loading.
		ag.addDataMapping(new String[]{"urn:MyPred", "long", "predicate"});
		ag.loadNTriples(ntriplesPath, "Source", new Boolean(false), null, placeOut);
		prv("Place "+placeOut[0]);
		if (placeOut[0] instanceof UPI) {
			String[] out = ag.getParts((UPI)placeOut[0]);
			prv("Place "+out[0]+" "+out[1]+" "+out[2]);
		}
		name("T04520");
		ag.loadNTriples(ntriplesPath, "<urn:MyGraph>", new Boolean(false), "default", placeOut);		

		done();

		finish();
		pr("Final result: Pass: "+good+"   FAIL: "+ fail);
		return fail;
	}

	/**
	 * Renews the store, loads the file into the context given in loadContextKind form, then counts
	 * that context's triples, given in queryContextKind form, twice: once one at a time and once in
	 * batches.
	 */
	void testNTriples(String testId, String context, long expected, String loadContextKind, String queryContextKind) throws AllegroGraphException {
		// A fresh store for each pairing, so the counts cover only this load.
		AllegroGraph ag = ags.renew(dbName, dbDir);

		name(testId+"1");
		Object loadContext = null;
		// A string kind passes the context text as is, node passes its addPart node, and upi
		// passes that node's id. Any other kind leaves null.
		if ("string".equals(loadContextKind)) loadContext = context;
		else if ("node".equals(loadContextKind)) loadContext = ag.addPart(context);
		else if ("upi".equals(loadContextKind)) loadContext = ag.addPart(context).queryAGId();
		long loaded3 = ag.loadNTriples(ntriplesPath, loadContext);
		prb(loaded3 == expected, "Second pass loads "+loaded3);
		// Falls back to the load context when the query kind matches none of the three.
		Object queryContext = loadContext;
		if ("string".equals(queryContextKind)) queryContext = context;
		else if ("node".equals(queryContextKind)) queryContext = ag.addPart(context);
		else if ("upi".equals(queryContextKind)) queryContext = ag.addPart(context).queryAGId();
		Cursor r = ag.getStatements(null, null, null, queryContext);
		int results = 0;
		while (r.step()) results += 1;
		prb(loaded3 == results, "Found "+results+" triples in new context");
		name(testId+"2");
		r = ag.getStatements(null, null, null, queryContext);
		results = 0;
		while (r.hasNext()) {
			// Counts by batch lengths, asking 17 at a time; 40 triples in full batches would
			// arrive as 17, 17 and 6.
			results += r.step(17).length;
		}
		prb(loaded3 == results, "Found "+results+" triples in new context");
		ag.closeTripleStore(true);
		try {Thread.sleep(1000);} catch (InterruptedException e) {}
	}

}
