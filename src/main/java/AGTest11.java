/**
 * Declares a public class with no members, extending only Object.
 */
public class AGTest11 {
}
