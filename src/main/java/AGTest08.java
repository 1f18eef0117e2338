/**
 * Declares no members of its own, so everything comes from AGTest08_range.
 */
public class AGTest08 extends AGTest08_range {
}
