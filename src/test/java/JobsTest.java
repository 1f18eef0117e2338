import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.franz.ag.AllegroGraphConnection;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs each program's own body, as AGTestAll joins them, against a stand-in server started in this
 * JVM, and checks that no check of the program failed.
 */
public class JobsTest {
    /** Not the default port, so that a stand-in server already running there does not clash. */
    static final String PORT = "14567";
    /**
     * Child JVMs run with the same runtime and classpath as the tests, so they load the same stub
     * classes.
     */
    static final String JAVA = System.getProperty("java.home") + "/bin/java";
    static final String CP = System.getProperty("java.class.path");
    static String dir;

    @BeforeClass
    public static void startServer() throws Exception {
        AllegroGraphConnection conn = new AllegroGraphConnection();
        // The port must be set before startServer, because the server listens on the connection's
        // port.
        conn.setPort(Integer.parseInt(PORT));
        conn.startServer();
        // The trailing slash matters: store names are appended to this directory by plain
        // concatenation.
        dir = Files.createTempDirectory("agdb").toString() + "/";
    }

    static int run(AGTestBase program, String... more) throws Exception {
        // The four fixed arguments come first and the extra ones follow, so with "-nn", "100" the
        // array holds 6 elements.
        String[] args = new String[4 + more.length];
        args[0] = "-d";
        args[1] = dir;
        args[2] = "-p";
        args[3] = PORT;
        System.arraycopy(more, 0, args, 4, more.length);
        try {
            return program.body(args);
        } finally {
            // finish runs even when body throws.
            program.finish();
        }
    }

    /** Runs a program in a JVM of its own, checks that it exits with 0 and returns what it printed. */
    static String runMain(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe; stderr is
        // merged into this one stream.
        String out = new String(p.getInputStream().readAllBytes());
        System.out.print(out);
        assertEquals(0, p.waitFor());
        return out;
    }

    @Test
    public void statementsAndCursors() throws Exception {
        assertEquals(0, run(new AGTest01()));
        // Its own main runs the same body, as the README starts it.
        String out = runMain(JAVA, "-cp", CP, "AGTest01", "-d", dir, "-p", PORT);
        // (?s) lets .* cross line breaks, because the program prints many lines before its final
        // result.
        assertTrue(out.matches("(?s).*AGTest01: Final result: Pass: \\d+   FAIL: 0.*"));
    }
    @Test public void literalsAndRemoval() throws Exception { assertEquals(0, run(new AGTest02())); }

    @Test
    public void directServers() throws Exception {
        AGTest9.main(new String[] {"-d", dir});
        // The program's failures are counted in the static TU.fail rather than returned.
        assertEquals(0, TU.fail);
    }

    @Test public void selectQueriesAndModes() throws Exception { assertEquals(0, run(new AGTest03())); }
    @Test
    public void fiveThreadsAddAndRemove() throws Exception {
        assertEquals(0, run(new AGTest14()));
        // With -nn 100 each worker finds one triple on its subject, and each of the four fails.
        assertTrue(4 <= run(new AGTest14(), "-nn", "100", "-t14n", "5"));
    }
    @Test public void loadingFiles() throws Exception { assertEquals(0, run(new AGTest04())); }
    @Test public void sparqlAndNamespaces() throws Exception { assertEquals(0, run(new AGTest05())); }
    @Test public void twoStoresThreadsAndInterrupt() throws Exception { assertEquals(0, run(new AGTest06())); }
    /** The README's arguments for AGTest10's timing check on the stand-in. */
    @Test
    public void threadedWrites() throws Exception {
        assertEquals(0, run(new AGTest10(), "-nn", "5000", "-d10", "0"));
        // A thread adds in calls of the batch size, and the triples of one call share an object.
        AGTest10 program = new AGTest10(0, 0, 0, 5);
        program.getCommonArgs(new String[] {"-d", dir, "-p", PORT});
        AllegroGraphConnection conn = program.connect("");
        AGTest10.Test10Thread thread = new AGTest10.Test10Thread(conn.renew("t10batch", dir), 10, "A", program);
        thread.run();
        conn.disable();
        // Two distinct objects show that the thread made two add calls.
        assertEquals(2, new HashSet<>(Arrays.asList(thread.tt.builtO)).size());
    }
    @Test public void encodedRanges() throws Exception { assertEquals(0, run(new AGTest08())); }
    @Test public void triplesQueryAndIndexing() throws Exception { assertEquals(0, run(new AGTest18())); }
    @Test public void freetext() throws Exception { assertEquals(0, run(new AGTest11_freetext())); }
    @Test public void federation() throws Exception { assertEquals(0, run(new AGTest12())); }
    @Test public void serializers() throws Exception { assertEquals(0, run(new AGTest13())); }
    @Test public void geospatial() throws Exception { assertEquals(0, run(new AGTest16())); }

    @Test
    public void storeModesTwiceInARow() throws Exception {
        assertEquals(0, run(new AGTest17()));
        // The second run must also pass while the stores left by the first run still exist.
        assertEquals(0, run(new AGTest17()));
    }

    @Test public void socialNetwork() throws Exception { assertEquals(0, run(new AGTest15())); }

    @Test
    public void allSelectsAndSums() throws Exception {
        assertEquals(0, new AGTestAll().body(new String[] {"-d", dir, "-p", PORT, "-do", "8", "-do", "18"}));
    }

    /** AGTest07 scans outside addresses, so it runs only inside stubs/loopback-only, with its own server (-start). */
    @Test
    public void connectTimeouts() throws Exception {
        String out = runMain("stubs/loopback-only", JAVA, "-cp", CP, "AGTest07", "-d", dir, "-start");
        assertTrue(out.contains("AGTest07_connect: Final result: Pass: 7   FAIL: 0"));
    }
}
