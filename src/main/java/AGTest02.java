/**
 * Adds no members; every test and behavior comes from AGTest02_literals.
 */
public class AGTest02 extends AGTest02_literals
{

}
