/**
 * Inherits all behavior from AGTest13_serializers, adding no members of its own.
 */
public class AGTest13 extends AGTest13_serializers {
}
