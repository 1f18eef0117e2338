/**
 * Runs AGTest05_sparql's tests, inherited unchanged, under the name AGTest05.
 */
public class AGTest05 extends AGTest05_sparql {}
