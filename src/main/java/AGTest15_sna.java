import com.franz.ag.AllegroGraph;
import com.franz.ag.AllegroGraphException;
import com.franz.ag.ValueObject;

import java.io.IOException;

/**
 * Social-network test: builds the small foaf:knows network of AGTest05_sparql.fill and asks, with
 * select queries, whom a person knows and whom their friends know.
 */
public class AGTest15_sna extends AGTestBase {
    /**
     * The store is recreated on each run under this name, so the exact counts below hold only for
     * it.
     */
    static String dbName = "ag15";

    public static void main(String[] args) {
        try {
            new AGTest15_sna().mainBased(args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int body(String[] args) throws AllegroGraphException, IOException {
        getCommonArgs(args);
        ags = connect(dbName);

        name("T15010");
        AllegroGraph ag = ags.renew(dbName, dbDir);
        // john knows karen and karen knows alex; fill also registers the ex and foaf prefixes.
        AGTest05_sparql.fill(ag);

        name("T15020");
        ValueObject[][] friends = ag.selectValues("(?y) (q- !ex:john !foaf:knows ?y)");
        prb(1 == friends.length, "john knows " + friends.length);
        // The length test guards the index, so with no rows the message shows null instead of
        // throwing.
        prb(1 == friends.length && "http://example.com/karen".equals(friends[0][0].toString()), "john's friend " + (0 < friends.length ? friends[0][0] : null));

        name("T15030");
        // Friends of friends: a two-clause join on ?y.
        ValueObject[][] fof = ag.selectValues("(?z) (q- !ex:john !foaf:knows ?y) (q- ?y !foaf:knows ?z)");
        prb(1 == fof.length, "friends of john's friends " + fof.length);
        prb(1 == fof.length && "http://example.com/alex".equals(fof[0][0].toString()), "friend of a friend " + (0 < fof.length ? fof[0][0] : null));

        name("T15040");
        // alex knows nobody, so alex has no friends of friends.
        ValueObject[][] none = ag.selectValues("(?z) (q- !ex:alex !foaf:knows ?y) (q- ?y !foaf:knows ?z)");
        prb(0 == none.length, "friends of alex's friends " + none.length);

        ag.closeTripleStore();
        done();
        pr("Final result: Pass: " + good + "   FAIL: " + fail);
        // The number of failed checks is the result, so a caller such as JobsTest treats 0 as a
        // pass.
        return fail;
    }
}
