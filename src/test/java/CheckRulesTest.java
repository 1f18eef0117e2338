/*
 * Server-free unit tests of AGTestBase.compare, AGTest10.pullNumbers, AGTest10.rangeCheck and
 * getCommonArgs argument checking.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The rules by which the programs judge what they read back. */
public class CheckRulesTest {
    @Test
    public void compareCountsNewLabelsAndRefusesLostOnes() {
        // Labels c and d are new, so compare returns 2.
        assertEquals(2, AGTestBase.compare(new String[] {"a", "b"}, new String[] {"b", "c", "a", "d"}));
        // A null label in the first array is expected to give -1.
        assertEquals(-1, AGTestBase.compare(new String[] {"a", null}, new String[] {"a"}));
        // With false as the third argument, matching repeats count 0.
        assertEquals(0, AGTestBase.compare(new String[] {"a", "a"}, new String[] {"a", "a"}, false));
        // A lost label or an unequal number of repeats must throw IllegalStateException.
        for (String[][] bad : new String[][][] {{{"a", "b"}, {"a"}}, {{"a", "a"}, {"a"}}, {{"a"}, {"a", "a"}}}) {
            try {
                AGTestBase.compare(bad[0], bad[1]);
                fail("compare accepted " + String.join(",", bad[0]) + " against " + String.join(",", bad[1]));
            } catch (IllegalStateException expected) { }
        }
    }

    @Test
    public void threadedBuildOrderAndRuns() {
        // Sorted by the number after "s", the entries 3, 5 and 7 sit at indexes 1, 2 and 0.
        assertArrayEquals(new int[] {1, 2, 0}, AGTest10.pullNumbers(new String[] {"s7", "s3", "s5"}, "s"));
        assertTrue(AGTest10.rangeCheck(new float[] {1, 4, -1, 99}, 1, 4));
        assertFalse(AGTest10.rangeCheck(new float[] {1, 5}, 1, 4));
        // 0.5 is below the lower bound of 1.
        assertFalse(AGTest10.rangeCheck(new float[] {0.5f}, 1, 4));
    }

    @Test(expected = IllegalArgumentException.class)
    public void requiredArgumentMissing() {
        new AGTestBase().getCommonArgs(new String[] {"-p", "4567"});
    }
}
