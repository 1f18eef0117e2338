import static org.junit.Assert.assertEquals;

import com.franz.ag.AllegroGraphConnection;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs each program's own body, as AGTestAll joins them, against a stand-in server started in this
 * JVM, and checks that no check of the program failed.
 */
public class JobsTest {
    /** Not the default port, so that a stand-in server already running there does not clash. */
    static final String PORT = "14567";
    static String dir;

    @BeforeClass
    public static void startServer() throws Exception {
        AllegroGraphConnection conn = new AllegroGraphConnection();
        conn.setPort(Integer.parseInt(PORT));
        conn.startServer();
        dir = Files.createTempDirectory("agdb").toString() + "/";
    }

    static int run(AGTestBase program, String... more) throws Exception {
        String[] args = new String[4 + more.length];
        args[0] = "-d";
        args[1] = dir;
        args[2] = "-p";
        args[3] = PORT;
        System.arraycopy(more, 0, args, 4, more.length);
        try {
            return program.body(args);
        } finally {
            program.finish();
        }
    }

    @Test public void statementsAndCursors() throws Exception { assertEquals(0, run(new AGTest01())); }
    @Test public void literalsAndRemoval() throws Exception { assertEquals(0, run(new AGTest02())); }

    @Test
    public void directServers() throws Exception {
        AGTest9.main(new String[] {"-d", dir});
        assertEquals(0, TU.fail);
    }
}
