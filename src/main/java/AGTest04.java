/**
 * Runs AGTest04_load's tests, inherited unchanged, under the name AGTest04.
 */
public class AGTest04 extends AGTest04_load {}
