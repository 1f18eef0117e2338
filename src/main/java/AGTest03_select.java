/*
 * Runs the select tests against an AllegroGraph store. It parses the options, connects, renews
 * store ag3 and fills it through AGTest02_literals.fill, then closes and reopens the store to
 * compare triple counts. Reopened read-only, the store is queried with selectValues, with
 * selectStatements cursors and with paged selects driven by setSelectLimit and selectMore, and its
 * attributes are printed. Last, it reopens the store read-write and adds two integer-typed
 * statements. The v3 and d3 fields hold the Test3 verbosity and debug levels, which replace the
 * inherited ones once the connection is enabled.
 */
import com.franz.ag.AllegroGraph;
import com.franz.ag.AllegroGraphConnection;
import com.franz.ag.AllegroGraphException;
import com.franz.ag.Cursor;
import com.franz.ag.Triple;
import com.franz.ag.ValueObject;

import java.io.IOException;

import org.openrdf.model.URI;

public class AGTest03_select extends AGTestBase {

    public static void main(String[] args) {
        try {
            new AGTest03_select().mainBased(args);     
        } catch (Exception e) {
            e.printStackTrace();
        }
    }    
    /**
     * Store name used by renew and access, and joined to dbDir to form the path of the store
     * objects opened later.
     */
    static String dbName = "ag3";
    /**
     * Copies the inherited levels when the object is built; body overwrites v3 and d3 before it
     * uses them.
     */
    String v3 = verbose;
    int d3 = debug;
    // Rewrites the Test3-specific options so that the common argument parser only sees its own.
    void removeTest3Options(String[] args) {
    	// The first common parse has already read -v and -z, so they become -ignore. -v2 and -z2
    	// become -v and -z for the second parse, and -v3 and -z3 only set v3 and d3. Example: "-v3
    	// -z2" sets v3 to "T3" and leaves "-ignore -z".
    	for (int i=0; i<args.length; i++) {
    		if (args[i].equals("-start")) {
    			args[i] = "-ignore";
    		} else if (args[i].equals("-v")) {
    			args[i] = "-ignore";
    		} else if (args[i].equals("-v2")) {
    			args[i] = "-v";
    		} else if (args[i].equals("-v3")) {
    			args[i] = "-ignore";
    			v3 = "T3";
    		} else if (args[i].equals("-z")) {
    			args[i] = "-ignore";
    		} else if (args[i].equals("-z2")) {
    			args[i] = "-z";
    		} else if (args[i].equals("-z3")) {
    			args[i] = "-ignore";
    			d3 = 1;
    		}
    	}
    }
    @Override
    public int body(String[] args) throws AllegroGraphException,IOException,Exception {
        // Order matters: getCommonArgs reads the raw args first; v3/d3 then take those values so
        // that -v3/-z3 can override them. It reads them again after the rewrite, so the common
        // levels and -start come only from what the rewrite leaves.
        getCommonArgs(args); v3 = verbose; d3=debug; removeTest3Options(args); getCommonArgs(args);
        
        name("AGTest3");
        // Stops the run when dbDir still holds "*", that is when no -d value was given.
        if (dbDir.equals("*")) {pr("Database folder argument (-d) is requires."); System.exit(1);} 
        pr ("port="+port+"  dbDir="+dbDir+"  dbName="+dbName);
        ags = new AllegroGraphConnection();
        ags.setPort(port);  ags.setHost(host);
        setDebug(ags);
        if (start) ags.startServer();        
        ags.enable();
        // The connection setup above ran with the common levels; from here on the Test3 levels
        // apply.
        verbose = v3; debug = d3;
        
        name("AGTest3 before fill");
        AllegroGraph agraph = ags.renew(dbName, dbDir);
        ags.serverTrace(false);
        
        AGTest02_literals t = new AGTest02_literals();
        try {
        	// The later queries name subjects such as <urn:subja_T2/3130>, which carry this
        	// suffix.
        	t.fill(agraph, "T2/3");
        } catch (Exception e) {
            pr("during fill "+e);
            e.printStackTrace();
            // This return comes before the try block, so only the filler's finish runs here, not
            // this test's own finish.
            t.finish();
        	fail++;
        	return fail;
        }
        // Counted before closing so the reopened store can be compared against it.
        long ntriples = agraph.numberOfTriples(); 
        boolean r = agraph.closeTripleStore(); prb (r, "Closed store "+agraph);
        name("AGTest3 after fill");
        try {
        ags.serverTrace(false);
        AllegroGraph agraph2 = ags.access(dbName, dbDir);
        pr("opened db "+agraph2);
        long ntriples2 = agraph2.numberOfTriples();
        prb(ntriples == ntriples2, "len="+ntriples+"  lenb="+ntriples2);
        r = agraph2.closeTripleStore(true);
        // When the close reports false, the connection is disabled, left for two seconds and
        // enabled again before the next open.
        if (!r) {
		  	prb(true, "Calling disable().");
			ags.disable();
			Thread.sleep(2000);
			ags.enable();
        }
        
        name("T3005");
        
        // The attribute is set on an unopened store object; open returns the handle that is
        // actually used, so the variable is reassigned.
        AllegroGraph agraphRO = new AllegroGraph(dbDir+dbName);
        agraphRO.setAttribute(AllegroGraph.StoreAttribute.READ_ONLY, new Boolean(true));
        agraphRO = ags.open(agraphRO); 
        
        // selectValues(String qArgs, String[] qExtras, String limits)
        name("T3010");
        ags.serverTrace(false);
        // The one extra value goes with "?a" as the third argument, so ?a is bound to that
        // subject.
        ValueObject[][] s = agraphRO.selectValues("(?x ?y) (q- ?a ?x ?y)", new String[]{"<urn:subja_T2/3130>"}, "?a");
        testArray(s);
        
        name("T3020");
        ags.serverTrace(false);
        s = agraphRO.selectValues("(?x ?y) (q- !<urn:subjb_T2/3130> ?x ?g ?y)", new String[]{}, "");
        testArray(s);
        
        name("T3030");
        s = agraphRO.selectValues("(?x ?y ?z) (q- !<urn:subjc_T2/3130> ?x ?y ?g ?z) ", new String[]{}, "");
        testArray(s);

        // The T3030 row count is the expected length for both cursor tests that follow.
        int slen = s.length;
        name("T3033");
        agraphRO.setSelectLimit(1000);
        Cursor cc = agraphRO.selectStatements("(?x ?y ?z) (q- !<urn:subja_T2/3130> ?x ?y ?g ?z) ", new String[]{}, "");
        int cnum = 0;
        // Each next call counts as one row.
        while (cc.hasNext()) {
        	Object tr = cc.next();
        	prb(true, "Triple "+tr);
        	cnum++;
        }
        prb(slen == cnum, "Cursor length "+cnum+" expect: "+slen);
        name("T3035");
        cc = agraphRO.selectStatements("(?z) (q- !<urn:subjb_T2/3130> ?x ?y ?g ?z) ", new String[]{}, "");
        cnum = 0; 
        while (cc.hasNext()) {
        	Object tr = cc.next();
        	prb(true, "Triple "+tr);
        	cnum++;
        }
        prb(slen == cnum, "Cursor length "+cnum+" expect: "+slen);
      
        
        name("T3040");
        s = agraphRO.selectValues("(?x ?y ?z) (q- ?x !<urn:subj_T2/3130> ?y ?g ?z) ", new String[]{}, "");
        // The URI sits in the second position of the pattern, and the check expects no rows at
        // all.
        prb(0 == s.length, "Result count: "+s.length);
        
        name("T3100");
        agraphRO.setSelectLimit(1000);
        int selectLimit = agraphRO.getSelectLimit();
        pr("selectLimit is "+selectLimit);
        
        String q = "(?x) (q- ?x ?g ?y)";
        // Selects ?x once per triple, so the check below passes only if every triple comes back
        // within the limit of 1000. The result is saved in total for later tests.
        s = agraphRO.selectValues(q, null, null);
        pr("Result length "+s.length);
        long threshold = agraphRO.numberOfTriples();
        int selected = s.length;
        int total = selected;
        boolean all = selected == threshold;
        prb(all, "Number selected: "+selected+"  Number of triples: "+threshold);
        testArray(s);
        
        selected = s.length;
        // The limit becomes a third of the rows. Example: 301 rows give a limit of 100, pages of
        // 100, 100 and 100, and selected ends at 1, the length the fourth page must have.
        threshold = selected/3;
        
        agraphRO.setSelectLimit((int) threshold);
        selectLimit = agraphRO.getSelectLimit();
        pr("selectLimit is "+selectLimit);
        
        s = agraphRO.selectValues(q, null, null);
        pr("First set "+s.length+"  "+agraphRO.moreValues(s));
        // selected counts down by each page's length, so after three pages it holds what the
        // fourth page should return.
        selected = selected - s.length;
         
        testArray(s);
        
        ValueObject[][] s2 = agraphRO.selectMore(s);
        pr("Second set "+(s==s2)+"  "+s2.length+"  "+agraphRO.moreValues(s2)); selected = selected - s2.length;
        testArray(s2);
        
        ValueObject[][] s3 = agraphRO.selectMore(s2);
        pr("Third set "+(s3==s2)+"  "+s3.length+"  "+agraphRO.moreValues(s3)); selected = selected - s3.length;
        testArray(s3);
        
        ValueObject[][] s4 = agraphRO.selectMore(s3);
        pr("Fourth set "+(s3==s4)+"  "+s4.length+"  "+agraphRO.moreValues(s4));
        prb(selected == s4.length, "Expect "+selected+" get "+s4.length);
           
        name("T3105");
        agraphRO.setSelectLimit(1000);
        selectLimit = agraphRO.getSelectLimit();
        prb(1000 == selectLimit, "selectLimit is "+selectLimit);
        
        q = "(?x) (q- ?x ?g ?y)";
        // Returns a one-dimensional array, one value per row, and should match the two-dimensional
        // total from T3100.
        ValueObject[] s5 = agraphRO.selectSingleValues(q, null, null);
        pr("Result length "+s5.length);
        threshold = agraphRO.numberOfTriples();
        selected = s5.length;
        all = selected == threshold;
        prb(all, "Number selected: "+selected+"  Number of triples: "+threshold);
        prb (total == selected, "Number selectd is "+selected+"  expected "+total);
        
        testArray(s3);
        
        selected = s5.length;
        threshold = total/3;
        
        agraphRO.setSelectLimit((int) threshold);
        selectLimit = agraphRO.getSelectLimit();
        pr("selectLimit is "+selectLimit);
        
        s5 = agraphRO.selectSingleValues(q, null, null);
        // With limit total/3, the first page must be exactly the limit long.
        prb(selectLimit == s5.length, "First set "+s5.length+"  "+agraphRO.moreValues(s5));
        selected = selected - s5.length;
        
        ValueObject[] s6 = agraphRO.selectMore(s5);
        // For single-value pages the checks expect selectMore to return the same array object it
        // was given.
        prb(s5 == s6, "Second set "+s6.length+"  "+agraphRO.moreValues(s6));
        selected = selected - s6.length;
         
        ValueObject[] s7 = agraphRO.selectMore(s6);
        prb(s7 == s6, "Third set "+s7.length+"  "+agraphRO.moreValues(s7));
        selected = selected - s7.length;
          
        ValueObject[] s8 = agraphRO.selectMore(s7);
        // The identity check applies only while rows remain; the length check always runs.
        if (selected > 0) prb(s7 == s8, "Fourth set "+s8.length+"  "+agraphRO.moreValues(s8));
        prb(selected == s8.length, "Expect "+selected+" get "+s8.length);
        
        name("T3130");
        // The limit is a quarter of the rows, yet the check expects the cursor to yield all total
        // rows.
        agraphRO.setSelectLimit(total/4);
        cc = agraphRO.selectStatements("(?z) (q- ?s ?x ?y ?g ?z) ", new String[]{}, "");
        cnum = 0;
        while (cc.hasNext()) {
        	Object tr = cc.next();
        	prb(true, "Triple "+tr);
        	cnum++;
        }
        prb(total == cnum, "Cursor length "+cnum+" expect:"+total);
        
        // Each block below prints one store attribute under its own test name.
        if (true) {
        	name("T03210");
        	String[] ss = agraphRO.getDataMapping();
        	pr("DataMapping: "+ss.length);
        	for (int i=0; i<ss.length; i++) pr("DataMapping["+i+"]: "+ss[i]);
        }
        if (true) {
        	name("T03220");
        	pr("FreetextPredicates: "+agraphRO.getFreetextPredicates());
        	String[] ss = agraphRO.getIndexFlavors();
        	pr("IndexFlavors: "+ss.length);
        	for (int i=0; i<ss.length; i++) pr("IndexFlavors["+i+"]: "+ss[i]);
        }
        if (true) {
        	name("T03230");
        	pr("LookAhead: "+agraphRO.getLookAhead());
        }
        if (true) {
        	name("T03240");
        	String[] ss = agraphRO.getNamespaces();
        	pr("Namespaces: "+ss.length);
        	for (int i=0; i<ss.length; i++) pr("Namespaces["+i+"]: "+ss[i]);
        }
        if (true) {
        	name("T03250");
        	pr("SelectLimit: "+agraphRO.getSelectLimit());
        }
        if (true) {
        	name("T03260");
        	pr("UnindexedThreshold: "+agraphRO.getUnindexedThreshold());
        }
        if (true) {
        	name("T03270");
        	pr("UnindexedTripleCount: "+agraphRO.getUnindexedTripleCount());
        }
        if (true) {
        	name("T03280");
        	pr("UnmergedCount: "+agraphRO.getUnmergedCount());
        }
        if (true) {
        	name("T03290");
        	pr("UnmergedThreshold: "+agraphRO.getUnmergedThreshold());
        }
        
        name("T03401");
        r = agraphRO.closeTripleStore(true);
        if (!r) {
		  	prb(true, "Calling disable().");
			ags.disable();
			Thread.sleep(2000);
			ags.enable();
        }
        
        name("T03405");
        // Opens the same store again, this time with READ_ONLY false so statements can be added.
        AllegroGraph agraph2rw = new AllegroGraph(dbDir+dbName);
        
        agraph2rw.setAttribute(AllegroGraph.StoreAttribute.READ_ONLY, new Boolean(false));
        agraph2rw = ags.open(agraph2rw); 
        
        name("T03410");
        // The prefixes let "!ns:..." and "!xsd:integer" resolve; the datatype part is cast to URI
        // to build the typed literal.
        agraph2rw.registerNamespace("xsd", "http://www.w3.org/2001/XMLSchema#");
        agraph2rw.registerNamespace("ns", "http://vendor.example/testag#");
        agraph2rw.addStatement("!ns:y", "!ns:p", agraph2rw.createLiteral("42", (URI)agraph2rw.addPart("!xsd:integer")));
        
        name("T03420");
        agraph2rw.addStatement("!ns:c", "!ns:p", agraph2rw.createLiteral("42", (URI)agraph2rw.addPart("!xsd:integer")));

    } finally {
       // Runs whether the tests finish or throw after the fill.
       finish();
    }
       pr("Final result: Pass: "+good+"   FAIL: "+ fail);
        return fail;
    }
     
    /**
     * Checks that the result is non-empty and that its first row has at least one column, then
     * prints every cell; Triple cells also print their subject. An empty array fails the first
     * check and returns.
     */
    void testArray(Object[][] s)  throws AllegroGraphException {
           prb(0 < s.length, "Result count: "+s.length);
           if (0 == s.length) return;
           prb(0 < s[0].length, "Result width: "+s[0].length);
           for (int i=0; i<s.length; i++) {
        	    Object[] s2 = s[i];
        	    for (int j=0; j<s2.length; j++) {
        	    	prb (true, "Result set "+i+"   result "+j+" "+s[i][j]); 
        	    	if (s[i][j] instanceof Triple) {
        	    		Triple t = (Triple) s[i][j];
        	    		prb(true, "   subject="+t.getS()+"  "+s[i][j]);
        	    	}
        	    }
           }
    }
}
