/*
 * Builds a small RDF store and runs SPARQL queries against it, both through the store's twinql
 * methods and through a reusable SPARQLQuery object, checking each result with prb. fill loads
 * friend, name, book and family triples. body then opens a connection, renews the store, calls
 * fill, and runs the numbered steps in order. Later steps depend on earlier ones: the SELECT limit
 * tests count the 100 titles added in T05410, and the namespace tests rebind the "other" prefix
 * that fill registered. body returns the fail count that is printed at the end.
 */
import com.franz.ag.AllegroGraph;
import com.franz.ag.AllegroGraphConnection;
import com.franz.ag.AllegroGraphException;
import com.franz.ag.Cursor;
import com.franz.ag.NamespaceRegistry;
import com.franz.ag.SPARQLQuery;
import com.franz.ag.ValueObject;

import java.io.IOException;

import org.openrdf.model.Literal;

// Sparql Queries
// twinql Queries

public class AGTest05_sparql extends AGTestBase {

	/**
	 * Exceptions that escape mainBased are printed, not rethrown.
	 */
	public static void main(String[] args) {
		try { new AGTest05_sparql().mainBased(args); } 
		catch (Exception ex) { ex.printStackTrace(); }
	}
	
Literal lit1;
Literal lit2;
Literal lit3;
Literal lit4;
AllegroGraph ts;
/**
 * Name of the main store; T05520 opens a second store named dbName plus "b", that is "ag5b".
 */
String dbName = "ag5";

/**
 * Adds the fixed triples the query steps count on: two foaf:knows links that end at named people,
 * two priced books, and a family graph for the CONSTRUCT query.
 */
public static void fill(AllegroGraph ts) throws AllegroGraphException {
	// sets default namespaces for tester's convenience.
	NamespaceRegistry ns = new NamespaceRegistry(NamespaceRegistry.RDFandOwl);
	String ex = "http://example.com/";
	String foaf = "http://xmlns.com/foaf/0.1/";
	String xsd = "http://www.w3.org/2001/XMLSchema#";
	ns.register("ex", ex);
	ns.register("foaf", foaf);
	ns.register("xsd", xsd);
	// The "other" prefix is rebound twice in T05510, so its expansion there depends on this first
	// mapping.
	ns.register("other", "http://franz.com/global#");
	ts.addStatement(ts.createURI(ex,"john"),ts.createURI(foaf,"knows"),ts.createURI(ex,"karen"));
	ts.addStatement(ts.createURI(ex,"karen"),ts.createURI(foaf,"knows"),ts.createURI(ex,"alex"));
	ts.addStatement(ts.createURI(ex,"karen"),ts.createURI(foaf,"name"),ts.createLiteral("Karen"));
	ts.addStatement(ts.createURI(ex,"alex"),ts.createURI(foaf,"name"),ts.createLiteral("Alex"));
	// ex:john foaf:knows ex:karen . ex:karen foaf:knows ex:alex .
	// ex:alex foaf:name "Alex" . ex:karen foaf:name "Karen" .
	ts.registerNamespaces(ns);
	// Runs after registerNamespaces, so the ex and xsd prefixes in these "!" strings are
	// registered on this store; the one subject is paired with each predicate and object by index.
	ts.addStatements(
		"!ex:book1",
		new String[] {
			"!ex:title",
			"!ex:price",
		},
		new String[] {
			"!\"Cheap Book\"", 
			"!\"30\"^^xsd:integer",
		});
	// Parallel arrays: entry i of each forms one triple. Bill's mother Doris has brother
	// billsuncle, and Bill's father Fred has brother billsotheruncle, which gives the two uncles
	// that T05120 expects.
	ts.addStatements(
	     new String[] {"!ex:book2",
	     				  "!ex:book2",
	  		             "!ex:bill",
		   				   "!ex:doris",
		   				   "!ex:fred",
		   				   "!ex:bill"},
	      new String[] {"!ex:title",
	      				   "!ex:price",
		   				   "!ex:mother",
		   				   "!ex:brother",
		   				   "!ex:brother",
		   				   "!ex:father"},
	      new String[] {"\"Expensive Book\"",
	    	 				   "!\"90\"^^xsd:integer",
		   				   "!ex:doris",
		   				   "!ex:billsuncle",
		   				   "!ex:billsotheruncle",
		   				   "!ex:fred"
	                    });
}

/**
 * Connects to the server, fills a fresh store and runs each query check in sequence; any exception
 * counts as one failure, and the fail count is returned after finish.
 */
@Override
public int body(String[] args) throws 
  							AllegroGraphException, 
  							IOException {
	getCommonArgs(args);
		name("AGTest5");
	pr("port=" + port + "  jport="+ jport + "  dbDir=" + dbDir + "  dbName=" + dbName);
	ags = new AllegroGraphConnection();
	ags.setPort(port);
	ags.setPort2(jport);
	ags.setHost(host);
	setDebug(ags);
	// The server is started from here only when the start flag is set; otherwise one is expected
	// to be listening on port/jport.
	if (start)ags.startServer();
	// Host and ports are set before enable, and enable comes before any store is opened through
	// renew.
	ags.enable();
	try {
		// AGTest05
		name("T05000");
		AllegroGraph ts = ags.renew(dbName,dbDir);
		fill(ts);
			// A single query object is reused from T05015 to T05065; the text set by setQuery
			// persists, so T05016 and T05017 rerun the SELECT from T05015 with only the dataset
			// behaviour changed.
			SPARQLQuery q = new SPARQLQuery();
		// twinql queries
                name("T05010");
			if (debug > 0) ags.serverTrace(debug > 0);
			String where =
				" WHERE {"+
				" ?x <http://xmlns.com/foaf/0.1/knows> ?y . "+
				" ?y <http://xmlns.com/foaf/0.1/name>  ?name . }";
			// Rows by variables: john knows karen (name Karen) and karen knows alex (name Alex)
			// give 2 rows of 1 value each.
			ValueObject[][] rs = ts.twinqlSelect("SELECT ?name " + where, "name", 0, 0);
			prb(2 == rs.length,"Number of result sets " + rs.length);
			prb(1 == rs[0].length,"Number of results in set " + rs[0].length);
			prd("twinql result array: " + rs + " " + rs.length );
			for (int i = 0; i < rs.length; i++) 
			   for (int j = 0; j < rs[i].length; j++) 
					pr ("twinql: " + rs[i][j]);
                name("T05015");
			q.setQuery("SELECT ?name " + where);
			rs = q.select(ts);
			prb(2 == rs.length,"Number of result sets " + rs.length);
			prb(1 == rs[0].length,"Number of results in set " + rs[0].length);
			prd("twinql result array: " + rs + " " + rs.length );
			for (int i = 0; i < rs.length; i++) 
			   for (int j = 0; j < rs[i].length; j++) 
					pr ("twinql: " + rs[i][j]);
            // Tracing is switched on only around the two dataset-behaviour runs.
            ts.serverTrace(true);
                name("T05016");
			q.setDefaultDatasetBehaviorAll();
			rs = q.select(ts);
			prb(2 == rs.length,"Number of result sets " + rs.length);
                name("T05017");
			q.setDefaultDatasetBehaviorDefault();
			rs = q.select(ts);
			prb(2 == rs.length,"Number of result sets " + rs.length);
            ts.serverTrace(false);
                name("T05020");
			prb(ts.twinqlAsk("ASK"+where), "expect result true");
                name("T05025");
			q.setQuery("ASK"+where);
			q.ask(ts);
			prb(q.getBooleanResult(), "expect result true");
                name("T05030");
			String selectX = "SELECT ?name " + where;
			// Passing "name", "" or null as the variable list is expected to give the same count
			// of 2.
			long count = ts.twinqlCount(selectX, "name", 0, 0);
			prb(2 == count,"Expected 2, got " + count);
			count = ts.twinqlCount(selectX, "", 0, 0);
			prb(2 == count,"Expected 2, got " + count);
			count = ts.twinqlCount(selectX, null, 0, 0);
			prb(2 == count,"Expected 2, got " + count);
                name("T05035");
			q.setQuery(selectX);
			// This form stores the count on the query object, where getResultCount reads it;
			// q.count(String) in T05045 returns it directly.
			q.count(ts);
			count = q.getResultCount();
			prb(2 == count,"Expected 2, got " + count);
                name("T05040");
                // No statement from fill uses these predicates, so count, select, and ask must all
                // come back empty or false.
                String where2 = 
			" WHERE {"+
			" ?x <http://xmlns.com/foaf/0.1/knowsx> ?y . "+
			" ?y <http://xmlns.com/foaf/0.1/namey>  ?name . }";
			count = ts.twinqlCount("SELECT ?name" + where2, null, 0, 0);
			prb(0 == count,"Expected 0, got " + count);
		        name("T05045");
			count = q.count("SELECT ?name" + where2);
			prb(0 == count,"Expected 0, got " + count);
		name("T05050");
			rs = ts.twinqlSelect("SELECT ?name" + where2, null, 0, 0);
			prb(0 == rs.length,"Number of result sets " + rs.length);
		name("T05055");
			rs = q.select("SELECT ?name" + where2);
			prb(0 == rs.length,"Number of result sets " + rs.length);
		name("T05060");
			prb(!ts.twinqlAsk("ASK"+where2), "expect result false");
		name("T05065");
			prb(!q.ask("ASK"+where2), "expect result false");
		name("T05080");
			String q5 = "PREFIX foaf: <http://xmlns.com/foaf/0.1/>  PREFIX ex: <http://example.com/>  DESCRIBE ex:karen ?friend { ex:karen foaf:knows ?friend . }";
			String q6 = "PREFIX ex: <http://example.com/> "+
				"CONSTRUCT { ?x ex:uncle ?uncle } "+
				"WHERE { "+
				"{ ?x ex:mother [ ex:brother ?uncle ] } UNION "+
				"{ ?x ex:father [ ex:brother ?uncle ] } }"
				;
			name("T05120");
			// The CONSTRUCT yields one ex:uncle triple for each path through mother or father, so
			// 2 triples for Bill.
			Cursor cursor = ts.twinqlFind(q6, 0, 0);
			int resultCount = 0;
			while (cursor.step()) {
				pr("twinql result : " + cursor.getTriple());
				resultCount++;
			}
			prb(2==resultCount,q6);
			name("T05140");
			// The same CONSTRUCT is printed serialized as RDF/XML.
			pr(ts.twinqlQuery(q6, "rdf/xml", 0, 0));
		name("T05200");
			String[] namespaces = ts.getNamespaces();
			prb(0<namespaces.length,"number of namespaces 0<" + namespaces.length);
			for (int i = 0; i < namespaces.length; i++) 
				pr(namespaces[i]);
            name("T05310");
			String query =
				" PREFIX ex: <http://example.com/> "+
				" SELECT ?title ?price WHERE { "+
				"\t\t  ?x ex:title ?title . "+
				"\t\t  OPTIONAL { "+
				"\t\t    ?x ex:price ?price . "+
				"\t\t    FILTER ( ?price < 40 )  "+
				" } "+
				"\t}";
			// Only book1's price 30 passes the FILTER; book2 still appears with price unbound, so
			// there are 2 rows of 2 values.
			rs = ts.twinqlSelect(query, "title price", 0, 0);
			prb(2 == rs.length,"Number of result sets " + rs.length);
			prb(2 == rs[0].length,"Number of result in set " + rs[0].length);
			for (int i = 0; i < rs.length; i++) 
			   for (int j = 0; j < rs[i].length; j++) 
					pr ("twinql: " + rs[i][j]);
            name("T05320");
			rs = ts.twinqlSelect(query, "", 0, 0);
			prb(2 == rs.length,"Number of result sets " + rs.length);
			prb(2 == rs[0].length,"Number of results in set " + rs[0].length);
			pr (" " + rs);
			// With an empty variable list, valueNames gives the names in SELECT order, title then
			// price.
			String[] names = ts.valueNames(rs);
			prb(2 == names.length,"Var names " + names.length);
			prb("title".equals(names[0]),"First var name " + names[0]);
			prb("price".equals(names[1]),"Second var name " + names[1]);
            name("T05330");
			rs = ts.twinqlSelect(query, null, 0, 0);
			prb(2 == rs.length,"Number of result sets " + rs.length);
			prb(2 == rs[0].length,"Number of result in set " + rs[0].length);
		name("T05410");
			// Titles for book500 through book5099, so the store now has 100 + 2 = 102 titled
			// subjects.
			for (int i = 0; i<100; i++)
				ts.addStatement("!ex:book50"+i, "!ex:title", "!\"Cheap Book 50"+i+"\"");
			// A limit of 1000 is above 102, so all rows come back at once.
			ts.setSelectLimit(1000);
			rs = ts.twinqlSelect(query, "title", 0, 0);
			prb(102 == rs.length,"Number of result sets " + rs.length);
			prb(1 == rs[0].length,"Number of result in set " + rs[0].length);
		name("T05420");
			// With a limit of 60, 60 rows are returned, moreValues reports 102 - 60 = 42 left, and
			// selectMore fetches those 42.
			ts.setSelectLimit(60);
			rs = ts.twinqlSelect(query, "title", 0, 0);
			prb(60 == rs.length,"Number of result sets " + rs.length);
			int more = ts.moreValues(rs);
			prb(42 == more,"More values " + more);
			rs = ts.selectMore(rs);
			prb(42 == rs.length,"Number of additional result sets " + rs.length);
		name("T05430");
			ts.addStatement("!ex:alex", "!owl:sameAs", "!ex:alexander");
			String query2 = "SELECT ?name WHERE { ?x <http://xmlns.com/foaf/0.1/knows> ?y .  ?y <http://xmlns.com/foaf/0.1/name>  ?name . }";
			// With the first argument true, the sameAs link to alex is expected to add rows beyond
			// the 2 from fill; with false, T05440 expects exactly 2.
			rs = ts.twinqlSelect(true, query2, "name", 0, 0);
			prb(2 < rs.length,"Number of result sets " + rs.length);
			prb(1 == rs[0].length,"Number of results in set " + rs[0].length);
			prd("twinql result array: " + rs + " " + rs.length );
			for (int i = 0; i < rs.length; i++) 
			   for (int j = 0; j < rs[i].length; j++) 
					pr ("twinql: " + rs[i][j]);
		name("T05440");
			rs = ts.twinqlSelect(false, query2, "name", 0, 0);
			prb(2 == rs.length,"Number of result sets " + rs.length);
		name("T05510");
			// "!other:" still expands through the mapping from fill, global#. local2# is also
			// accepted, because the last registration of this step leaves that mapping in place.
			ts.addStatement("<http://franz.com/testsub>", "!other:predicate", "\"testlit1\"");
			pr(""+ts.getStatements(null, null, "\"testlit1\"").next());
			prb(ts.hasStatement("<http://franz.com/testsub>", "<http://franz.com/global#predicate>", null)
				|| ts.hasStatement("<http://franz.com/testsub>", "<http://franz.com/local2#predicate>", null), "has global#predicate");
			// Rebinding "other" changes where later "!other:" strings expand, so testlit2 lands
			// under local#.
			ts.registerNamespace("other", "http://franz.com/local#");
			ts.addStatement("<http://franz.com/testsub>", "!other:predicate", "\"testlit2\"");
			pr(""+ts.getStatements(null, null, "\"testlit2\"").next());
			prb(ts.hasStatement("<http://franz.com/testsub>", "<http://franz.com/local#predicate>", null), "has local#predicate");
			ts.registerNamespace("other", "http://franz.com/local2#");
		name("T05515");
			// Namespaces held by the connection, in contrast to the store-level list printed in
			// T05200.
			String[] namespaces2 = ags.getNamespaces();
			for (int i = 0; i < namespaces2.length; i++) pr(namespaces2[i]);
		name("T05520");
			// A second store on the same connection; its namespaces and the expansion of "!other:"
			// are printed, not asserted.
			AllegroGraph ts2 = ags.renew(dbName+"b",dbDir); 
			String[] namespaces3 = ts2.getNamespaces();
			for (int i = 0; i < namespaces3.length; i++) pr(namespaces3[i]);
			ts2.addStatement("<http://franz.com/testsub>", "!other:predicate", "\"testlit3\"");
		name("T05523");
			// Every triple in the second store is printed before it is closed.
			Cursor qq = ts2.getStatements(null, null, null);
			while(qq.hasNext()){
				qq.next();
				pr(""+qq.getTriple());
			}
			pr(""+ts2.getStatements(null, null, "\"testlit3\"").next());
			ts2.closeTripleStore();
		name("T05610");
			// A fresh query object repeats the SELECT and ASK of T05015 and T05025 on the main
			// store, just before that store is closed.
			SPARQLQuery q2 = new SPARQLQuery();
			String query3 = " WHERE { ?x <http://xmlns.com/foaf/0.1/knows> ?y .  ?y <http://xmlns.com/foaf/0.1/name>  ?name . }";
			q2.setQuery("SELECT ?name " + query3);
			rs = q2.select(ts);
			prb(2 == rs.length,"Number of result sets " + rs.length);
			prb(1 == rs[0].length,"Number of results in set " + rs[0].length);
			prd("twinql result array: " + rs + " " + rs.length );
			for (int i = 0; i < rs.length; i++) 
			   for (int j = 0; j < rs[i].length; j++) 
					pr ("twinql: " + rs[i][j]);
		name("T05611");
			q2.setQuery("ASK"+query3);
			prb(q2.ask(ts), "expect result true");
			ts.closeTripleStore();
		done();
	} catch (Exception e) { e.printStackTrace(); prb(false,"Exception " + e);
	} finally {
		// finish runs even after an exception, before the pass and fail totals are printed.
		finish();
		pr("Final result: Pass: " + good + "   FAIL: " + fail);
	}
	return fail;
}
}
