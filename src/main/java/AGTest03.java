/**
 * Adds no members; all behavior comes from AGTest03_select.
 */
public class AGTest03 extends AGTest03_select {

}
