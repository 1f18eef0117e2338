/**
 * Inherits all behavior from AGTest15_sna, adding no members of its own.
 */
public class AGTest15 extends AGTest15_sna {
}
