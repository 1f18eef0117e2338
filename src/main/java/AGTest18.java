/**
 * Carries no code; the whole test comes from AGTest18_triples_query.
 */
public class AGTest18 extends AGTest18_triples_query {
}
