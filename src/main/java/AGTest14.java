/**
 * Inherits all behavior from AGTest14_many_threads, adding no members of its own.
 */
public class AGTest14 extends AGTest14_many_threads {
}
