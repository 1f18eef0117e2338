// The tests live in AGTest12_federation.
public class AGTest12 extends AGTest12_federation {
}
