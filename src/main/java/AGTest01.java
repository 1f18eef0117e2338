/*
 * Exercises an AllegroGraph triple store through a sequence of named checks that body runs in
 * order. It renews the store so it starts empty, adds triples several ways, reads them back
 * through cursors, and adds parts when the server level allows. It then closes the store, disables
 * and re-enables the connection, and reopens the store. The expected totals (2, 5, 8, 12, 13)
 * build on each earlier block, so the blocks only pass in this order.
 */
import com.franz.ag.AllegroGraph;
import com.franz.ag.AllegroGraphException;
import com.franz.ag.Cursor;
import com.franz.ag.Literal;
import com.franz.ag.Node;
import com.franz.ag.Triple;
import com.franz.ag.UPI;
import com.franz.ag.ValueNode;

import java.io.IOException;

public class AGTest01 extends AGTestBase
{

  /**
   * Wraps the text in double quotes to form a literal term, so lit("obj1") gives obj1 surrounded
   * by quote marks.
   */
  static String lit(String x) {return '"' + x + '"'; }
  /**
   * Builds a urn-scheme URI term in angle brackets, e.g. uri("sub1") gives <urn:sub1>; T1860 later
   * matches such terms through createURI("urn:sub7").
   */
  static String uri(String x) {return "<urn:" + x + ">"; }

  public static void main(String[] args)
    { try { (new AGTest01()).mainBased(args); }
      catch (Exception e) { e.printStackTrace(); }
    }

  static String dbName = "ag1";

  /**
   * Scale factor read from -n1 (default 500); T1870 makes ten times this many calls.
   */
  int nn;

  @Override
  public int body(String args[]) throws AllegroGraphException, IOException
    {
      getCommonArgs(args);
      // Seconds to pause after the first pass/fail summary; the default 0 skips the pause.
      exitWait = intArg("-w", 0, args, null);
      nn = intArg("-n1", 500, args, null);

      ags = connect(dbName);
      name("T1010"); 
      // renew gives an empty store, which the next line checks, so every count below starts from
      // zero.
      AllegroGraph ag1 = ags.renew(dbName, dbDir);
      prb(0 == ag1.numberOfTriples(), "Initial numberOfTriples()");
      done();

      if (true)
	{
	  name("T1020"); 
	  ag1.addStatement(uri("sub1"), uri("pred1"), lit("obj1"));
	  ag1.addStatement(uri("sub2"), uri("pred2"), lit("obj2"));
	  
	  prb(2 == ag1.numberOfTriples(), "Initial numberOfTriples()");
	  done();
	}

      if (true)
	{
	  name("T1030"); 
	  String s[] = {uri("sub3"), uri("sub4"), lit("sub5")};
	  String p[] = {uri("pred3"), uri("pred4"), lit("pred5")};
	  String o[] = {uri("obj3"), uri("obj4"), lit("obj5")};
	  ag1.addStatements(s, p, o);
	  // Three parallel arrays of three elements each add three triples, taking the total from 2 to
	  // 5.
	  prb(5 == ag1.numberOfTriples(), "a - Initial numberOfTriples()");
	}

      if (true)
	{
	  name("T1040"); 
	  String s[] = {uri("sub6")};
	  String p[] = {uri("pred3"), uri("pred4"), uri("pred5")};
	  String o[] = {lit("obj3"), lit("obj4")};
	  // The arrays have lengths 1, 3 and 2, yet the check expects exactly three more triples (5 to
	  // 8).
	  ag1.addStatements(s, p, o);
	  prb(8 == ag1.numberOfTriples(), "b - Initial numberOfTriples()");
	  done();
	}

      if (true)
	{
	  name("T1050"); 
	  String s = uri("sub7");
	  String p = uri("pred7");
	  String o = lit("obj7");
	  // Adds the ninth triple without a count check; T1060's expected total of 12 depends on it.
	  ag1.newTriple(s, p, o);
	  done();
	}

      if (true)
	{
	  name("T1060"); 
	  String s[] = {uri("sub7")};
	  String p[] = {uri("pred6")};
	  String o[] = {lit("obj3"), lit("obj4"), lit("obj5")};
	  // One subject and one predicate with three objects yield three triples (sub7 pred6
	  // obj3..obj5), taking the total from 9 to 12; T1070 through T1090 and T1860 read these back.
	  Triple[] t = ag1.newTriples(s, p, o);
	  prb(3 == t.length, "length is " + t.length);
	  prb(12 == ag1.numberOfTriples(), "Initial numberOfTriples()");
	  done();
	}

      if (true)
	{
	  name("T1065"); 
	  String s = uri("sub8");
	  String p = uri("pred3");
	  String o = lit("obj3");
	  // The single-string form adds one triple, 12 to 13.
	  ag1.addStatements(s, p, o);
	  prb(13 == ag1.numberOfTriples(), "b - Initial numberOfTriples()");
	  done();
	}

      if (true)
	{
	  name("T1070");
	  // A null object acts as a wildcard, so the cursor covers exactly the three T1060 triples and
	  // the fourth step must return false.
	  Cursor j = ag1.getStatements(uri("sub7"), uri("pred6"), null);
	  prb(j.hasNext(), "a - atTriple=" + j.atTriple() + "   nextP=" + j.hasNext());
	  prd("b - toString: " + j);
	  prb(j.step(), "c - getTriple: " + j.getTriple());
	  prb(j.step(), "d - getTriple: " + j.getTriple());
	  prb(j.step(), "e - getTriple: " + j.getTriple());
	  prd("f - toString: " + j);
	  prb(!j.step(), "g - next of empty " + j);
	  done();
	}

      if (true)
	{
	  name("T1072");
	  // Same query through the six-argument form with the extra arguments null; the checks expect
	  // the same three triples as T1070.
	  Cursor j = ag1.getStatements(uri("sub7"), uri("pred6"), null, null, null, null);
	  prb(j.hasNext(), "a - atTriple=" + j.atTriple() + "   nextP=" + j.hasNext());
	  prd("b - toString: " + j);
	  prb(j.step(), "c - getTriple: " + j.getTriple());
	  prb(j.step(), "d - getTriple: " + j.getTriple());
	  prb(j.step(), "e - getTriple: " + j.getTriple());
	  prd("f - toString: " + j);
	  prb(!j.step(), "g - next of empty " + j);
	  done();
	}

      if (true)
	{
	  name("T1080");
	  Triple[] t = ag1.getStatements(uri("sub7"), uri("pred6"), null).step(3);
	  prb(3 == t.length, "a - next(3) returns " + t.length);
	  for (int i = 0; i < t.length; i++)
	    prd("b" + i + " - " + t[i]);
	  done();
	}

      if (true)
	{
	  name("T1090");
	  // Only three triples match, so asking for four must return a shorter array of length three.
	  Triple[] t = ag1.getStatements(uri("sub7"), uri("pred6"), null).step(4);
	  prb(3 == t.length, "next(4) returns " + t.length);
	  for (int i = 0; i < t.length; i++)
	    prd(i + " - " + t[i]);
	  done();
	}

      if (true)
	{
	  name("T1100");
	  // Retrieve all statements matching wildcard subject & wildcard predicate & obj4.
	  Cursor j = ag1.getStatements(null, null, lit("obj4"));
	  prb(j.hasNext(), "a - get(nil nil obj4) = " + j);
	  
	  // Advance to the first matching triple and check its components.
	  if (j.step())
	    {
	      prb(null != j.getS(), "b - S=" + j.getS());
	      prb(null != j.getP(), "b - P=" + j.getP());
	      prb(null != j.getO(), "b - O=" + j.getO());
	      // The triple id is required to be non-negative.
	      prb(-1 < j.get_id(), "b - id=" + j.get_id());
	      prb(null != j.getSubject(), "b - subject=" + j.getSubject());
	      prb(null != j.getPredicate(), "b - predicate=" + j.getPredicate());
	      prb(null != j.getObject(), "b - object=" + j.getObject());
	      prb(null != j.getTriple(), "b - triple=" + j.getTriple());
	    }
	  else
	    prb(false, "f - NO NEXT: " + j);
	  done();
	}

      if (true)
	{
	  name("T1110");
	  long t1 = ag1.numberOfTriples();
	  prd("Before 10  numberOfTriples() = " + t1);
	  for (int i = 100; i < 110; i++)
	    ag1.addStatement(uri("sub"+i), uri("pred"+i), lit("obj"+i));
	  prb(t1 + 10 == ag1.numberOfTriples(), "After 10  numberOfTriples() = " + ag1.numberOfTriples());
	  done();
	}

      if (true)
	{
	  name("T1120");
	  String s[] = new String[100];
	  String p[] = new String[100];
	  String o[] = new String[100];
	  for (int i = 0; i < 100; i++)
	    { s[i] = uri("suba"+i);
	      p[i] = uri("preda"+i);
	      o[i] = lit("obja"+i);
	    }
	  long t1 = ag1.numberOfTriples();
	  prd("Before 100  numberOfTriples() = " + t1);
	  ag1.addStatements(s, p, o);
	  prb(t1 + 100 == ag1.numberOfTriples(), "After 100  numberOfTriples() = " + ag1.numberOfTriples());
	  done();
	}

      if (true)
	{
	  name("T1130"); 
	  // Dump everything and save one triple to prove.
	  Cursor j = ag1.getStatements(null, null, null);
	  int i = 0;
	  Triple save = null;
	  // The pre-increment numbers triples from 1, so the 77th is saved; at least 123 triples exist
	  // by now (13 + 10 + 100).
	  while (j.step())
	    { prd("all " + ++i + " " + j);
	      if (77 == i)
		save = j.getTriple();
	    }
	  prd("Get call returns actual values for components.");
	  // The saved triple is printed after the cursor has moved past it, showing its values were
	  // kept.
	  prg(save);
	  done();
	}

      if (true)
	{
	  name("T1210");
	  // T1220 to T1250 run only when the server reports level 2; otherwise they are skipped.
	  if (ags.serverLevel(2))
	    {
	      name("T1220");
	      ValueNode part = ag1.addPart("<http://vendor.example/part1220>");
	      UPI key = part.queryAGId();
	      prb(null != key, "new part has UPI");
	      // getParts returns the kind then the label; a URI's label comes back without angle
	      // brackets.
	      String x[] = ag1.getParts(key);
	      prb("node".equals(x[0]), "new part is a " + x[0]);
	      prb("http://vendor.example/part1220".equals(x[1]), "new part label " + x[1]);
	      prb((part instanceof Node), "new part is Node");

	      name("T1230");
	      ValueNode part2 = ag1.addPart("\"literal1230\"");
	      UPI key2 = part2.queryAGId();
	      prb(null != key2, "new part has UPI");
	      String y[] = ag1.getParts(key2);
	      prb("literal".equals(y[0]), "new part is a " + y[0]);
	      // A literal's label comes back without its quote marks.
	      prb("literal1230".equals(y[1]), "new part label " + y[1]);
	      prb((part2 instanceof Literal), "new part is Literal");

	      name("T1240");
	      ag1.registerNamespace("pref", "http://vendor.example/testing#");
	      // The !pref: form only resolves because of the namespace registered just above.
	      ValueNode part3 = ag1.addPart("!pref:rdf1240");
	      UPI key3 = part3.queryAGId();
	      prb(null != key3, "new part has UPI");
	      String z[] = ag1.getParts(key3);
	      prb("node".equals(z[0]), "new part is a " + z[0]);

	      name("T1250");
	      // A name starting with _: makes a blank node, which getParts reports as "anon".
	      ValueNode part4 = ag1.addPart("_:blank1250");
	      UPI key4 = part4.queryAGId();
	      prb(null != key4, "new part has UPI");
	      String w[] = ag1.getParts(key4);
	      prb("anon".equals(w[0]), "new part is a " + w[0]);
	    }
	}

      pr("Pass: " + good + "   FAIL: " + fail);
      if (0 < exitWait)
	{ try { Thread.sleep(1000 * exitWait); }
	  catch (InterruptedException e) { }
	}

      // Close the store and disable the connection, then re-enable and reopen it.
      long trips = ag1.numberOfTriples();
      // Saved count lets T1850 confirm the reopened store kept every triple.
      ag1.closeTripleStore();
      ags.disable(true);

      pr("Disconnected");

      // Five-second gap between disabling and re-enabling the connection.
      try { Thread.sleep(5000); }
      catch (InterruptedException e) { }

      pr("Reconnect to port=" + port + "  dbDir=" + dbDir + "  dbName=" + dbName);
      ags.enable();

      if (true)
	{
	  // Restore a stopped store
	  name("T1850"); 
	  // Unlike renew, open keeps the stored triples.
	  ag1 = ags.open(dbName, dbDir);
	  prb(trips == ag1.numberOfTriples(), "numberOfTriples() at TS_OPEN");
	  done();
	}

      if (true)
	{
	  name("T1860");
	  // createURI takes the URI without angle brackets and matches the triple stored as
	  // uri("sub7"); the literal obj4 matches one of T1060's triples.
	  Cursor j = ag1.getStatements(ag1.createURI("urn:sub7"),
				       ag1.createURI("urn:pred6"),
				       ag1.createLiteral("obj4"));
	  pr("" + j);
	  prb(null != j, "getStatements(exists)==null");
	  prb(j.hasNext(), "getStatements(exists)");
	  done();
	}

      if (true)
	{
	  name("T1870"); 
	  // Tracing is off so it stays out of the timing.
	  ags.serverTrace(false);
	  long n = 10 * nn;
	  long t1 = System.currentTimeMillis();
	  for (int i = 0; i < n; i++)
	    { String[] x = new String[0];
	      // Empty arrays carry no data, so the loop measures the cost of each call alone.
	      ag1.addLiteralIds(x, x, x);
	    }
	  long t2 = System.currentTimeMillis() - t1;
	  // Log the timing result.
	  String msg = "" + n + " calls in " + t2 + " millisec.";
	  sumNote( msg);
	  pr(msg);
	  // The rate works out as n * 1000 / t2; e.g. 5000 calls in 2000 ms gives 2500 calls per
	  // second.
	  msg = "     " + (int)(1. / (t2 * 0.001 * (1. / n))) + " calls per second.";
	  sumNote( msg);
	  pr(msg);
	  done();
	}

      if (true)
	{
	  name("T1880"); 
	  long chunk = ags.getChunkSize();
	  prb(0 < chunk, "Chunk size is " + chunk);
	  // Moves the chunk size 17 above its current value and reads it back to confirm the change.
	  ags.setChunkSize(chunk + 17);
	  prb(ags.getChunkSize() == chunk + 17, "Chunk size set");
	  done();
	}

      pr("Final result: Pass: " + good + "   FAIL: " + fail);
      // The failure count is the result, so 0 means every check passed.
      return fail;
    }
}
