/*
 * Checks how connection timeouts and polling behave, then checks a server restart. It first scans
 * made-up addresses on port 2345 until one makes enable fail with a socket timeout. It then uses
 * that address to measure the give-up time and checks that halved, doubled and polled timeouts
 * take at least as long as set. Finally, on a live connection that allows server evaluation, it
 * restarts the server, reconnects with polling, and checks that package state set by one
 * evaluation is seen by the next.
 */
import com.franz.ag.AllegroGraphConnection;
import com.franz.ag.AllegroGraphException;

import java.io.IOException;

/**
 * <p> Test server connection with non-existent address.
 *
 * <p> Also restart the server and connect again.
 */
public class AGTest07_connect extends AGTestBase {

    /*******************
     * Command line
     */
    public static void main(String[] args) {
        try {
            new AGTest07_connect().mainBased(args);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The script driver. */
    public int body(String[] args)
        throws AllegroGraphException, IOException {
		getCommonArgs(args);
		
		name("T07010");
		AllegroGraphConnection ag = new AllegroGraphConnection();

		// Find a host address that produces a timeout.

		boolean found = false;
		// One try with a 5000 ms timeout keeps each probe of the scan bounded.
		ag.setPort(2345);
		ag.setPolling(1, 1000);
		ag.setTimeout(5000);
		out:
		for (int i1 = 1; i1 < 255; i1 += 1) {
			for (int i2 = 1; i2 < 255; i2 += 1) {
				// Each address repeats its two numbers, e.g. i1 = 1 and i2 = 2 give 1.2.1.2. The
				// scan stops at the first address whose failure message names
				// SocketTimeoutException, and other failure messages are printed.
				String host = "" + i1 + "." + i2 + "." + i1 + "." + i2;
				ag.setHost(host);
				try {
					ag.enable();
				}
				catch (IOException e) {
					String e1 = e.getMessage();
					if (-1 < e1.indexOf("SocketTimeoutException")) {
						found = true;
						break out;
					}
					else {
						pr("Message:" + e1);
					}
				}
			}
		}
		prb(found, "host address that produces a timeout " + ag.getHost());

		if (found) {
			long timeToGiveUp;
			timeToGiveUp = -1;
			long t = 0;
				
			name("T07020");
			// The give-up time is set only when enable throws; otherwise timeToGiveUp stays -1 and
			// the later timing checks are skipped.
			t = System.currentTimeMillis();
			try {
				ag.enable();
			}
			catch (IOException e) {
				timeToGiveUp = System.currentTimeMillis() - t;
			}
			prb(timeToGiveUp > -1, "determine default timeout " + timeToGiveUp);
			if (timeToGiveUp > -1) {
			
				name("T07030");
				// Half the measured time is set and read back, e.g. 2400 ms from 4800, and the
				// next failed enable must then take at least that long.
				int smallerTimeout = (int) (timeToGiveUp / 2);
				ag.setTimeout(smallerTimeout);
				long explicitTimeout = ag.getTimeout();
				prb(explicitTimeout == smallerTimeout, 
					"Set to " + smallerTimeout + " == " + explicitTimeout);
				
				t = System.currentTimeMillis();
				try {
					ag.enable();
				}
				catch (IOException e) {
				}
				long elapsed1 = System.currentTimeMillis() - t;
				prb(elapsed1 > explicitTimeout - 1,
					"explicit timeout " + explicitTimeout +
					"  actual interval " + elapsed1);

				name("T07040");
				// Double the measured time is checked the same way, e.g. 9600 ms from 4800.
				int bigTimeout = (int) (timeToGiveUp * 2);
				ag.setTimeout(bigTimeout);
				long explicitTimeout2 = ag.getTimeout();
				prb(explicitTimeout2 == bigTimeout, 
					"Set to " + bigTimeout + " == " + explicitTimeout2);
				
				t = System.currentTimeMillis();
				try {
					ag.enable();
				}
				catch (IOException e) {
				}
				long elapsed2 = System.currentTimeMillis() - t;
				prb(elapsed2 > explicitTimeout2 - 1,
					"explicit timeout " + explicitTimeout2 +
					"  actual interval " + elapsed2);

				name("T07050");
				// Three tries of 500 ms with 100 ms between them need 3 * 500 + 2 * 100 = 1700 ms,
				// so the elapsed time must exceed that sum.
				int tryms = 500;
				int delayms = 100;
				int tries = 3;
				ag.setTimeout(tryms);
				ag.setPolling(tries, delayms);
				t = System.currentTimeMillis();
				try {
					ag.enable();
				}
				catch (IOException e) {
				}
				long elapsed3 = System.currentTimeMillis() - t;
				prb(elapsed3 > 1700,
					"Expected delay " + (tries * tryms + (tries - 1) * delayms) +
					"   actual " + elapsed3);
			}
		}

		// connect with an empty name gives the live connection, and the restart steps run only
		// when testEv accepts it.
		ags = connect("");

		if (testEv(ags)) {
			name("T07060");
			// The server is asked to restart with the given delays. Disabling and then sleeping
			// 2.5 seconds lets the old server go down before reconnecting.
			ags.evalInServer(
				"(db.agraph.servers::restart-ag-server :start-delay 5 :stop-delay 1)");
			ags.disable();
			try {Thread.sleep(2500);} catch (InterruptedException e) {}
			// Ten tries a second apart give enable time to find the new server, and a wait over
			// 3000 ms shows that the restart delay was waited out.
			ags.setPolling(10, 1000);
			long t = System.currentTimeMillis();
			boolean eab = ags.enable();
			prb(eab, "enabled a new connection");
			long restartTime = System.currentTimeMillis() - t;
			prb(restartTime > 3000, "restart time " + restartTime);
			Object[] r = null;
			name("T7101");
			// The package is made only when it is absent, so reruns reuse it, and the third
			// evaluation must name t7101 to show that the switch held across calls.
			ags.evalInServer("(or (find-package :t7101) (make-package :t7101))");
			ags.evalInServer("(in-package :t7101)");
			r = ags.evalInServer("(package-name *package*)");
			prd("" + r[0]);
			prb(r[0].equals("t7101"), "changed package name");
		}

        pr("Final result: Pass: " + good + "   FAIL: " + fail);
        return fail;
    }
}
