/**
 * Inherits all behavior from AGTest17_modes, adding no members of its own.
 */
public class AGTest17 extends AGTest17_modes {
}
