/**
 * Declares no members of its own, so everything comes from AGTest07_connect.
 */
public class AGTest07 extends AGTest07_connect {
}
