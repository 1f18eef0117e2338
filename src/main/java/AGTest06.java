/**
 * Adds nothing and inherits all behaviour from AGTest06_two_threads.
 */
public class AGTest06 extends AGTest06_two_threads {

}
