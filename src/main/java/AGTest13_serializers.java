/*
 * Exercises the store serializers on a one-triple store. It creates two stores with one triple
 * each and serializes dbA. N-Triples, RDF/XML and N3 output must come back as a String. The
 * RDF/XML output must contain xml:base only when that option is switched on. The manifest
 * serializer writes to the store directory and must return null. Each serializer is a fresh object
 * configured through setters before run is called.
 */
import com.franz.ag.AllegroGraph;
import com.franz.ag.AllegroGraphException;
import com.franz.ag.NTriplesSerializer;
import com.franz.ag.RDFManifestSerializer;
import com.franz.ag.RDFN3Serializer;
import com.franz.ag.RDFSerializer;

import java.io.IOException;

public class AGTest13_serializers extends AGTestBase {
    static String dbA = "ag13a";
    static String dbB = "ag13b";
    static String dbC = "ag13c";
    static String dbD = "ag13d";

    public static void main(String argv[]) {
        try {
            new AGTest13_serializers().mainBased(argv);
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

        name("T13010");
        // Populate dbA and dbB
        dba = ags.renew(dbA, dbDir);
        name("T13020");
        dbb = ags.renew(dbB, dbDir);

        name("T13030");
        dba.addStatement("!<urn:foo:subjecta>",
                              "!<urn:foo:pred>",
                              "!<urn:foo:objecta>");
        dbb.addStatement("!<urn:foo:subjectb>",
                              "!<urn:foo:pred>",
                              "!<urn:foo:objectb>");

        name("T13040");
        // No destination is set here, and the check expects run to hand the serialized text back
        // as a String.
        Object res = new NTriplesSerializer().run(dba);
        prb(res instanceof String, "Serialization: " + res);

        name("T13050");
        res = new RDFSerializer().run(dba);
        prb(res instanceof String, "Serialization: " + res);
        // indexOf returns -1 when the text is absent, so this passes only if the default RDF/XML
        // output has no xml:base anywhere.
        prb(-1==((String) res).indexOf("xml:base"),
            "Without xml:base.");

        name("T13053");
        RDFSerializer s = new RDFSerializer();
        // With the option switched on, any occurrence of xml:base (index above -1) counts as
        // found.
        s.setXMLBase(true);
        res = s.run(dba);
        prb(res instanceof String, "Serialization: " + res);
        prb(-1<((String) res).indexOf("xml:base"),
            "Found xml:base.");

        name("T13060");
        res = new RDFN3Serializer().run(dba);
        prb(res instanceof String, "Serialization: " + res);

        name("T13070");
        RDFManifestSerializer mfs = new RDFManifestSerializer();
        // Unlike the other serializers, this one is given the store directory as its destination,
        // and the check expects run to return null rather than the text.
        mfs.setDestination(dbDir);
        res = mfs.run(dba);
        prb(res == null, "Serialization: " + res);

        done();
        pr("Final result: Pass: " + good + "   FAIL: " + fail);
        return fail;
    }
}
