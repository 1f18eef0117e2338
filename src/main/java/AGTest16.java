/**
 * Inherits all behavior from AGTest16_geo, adding no members of its own.
 */
public class AGTest16 extends AGTest16_geo {
}
