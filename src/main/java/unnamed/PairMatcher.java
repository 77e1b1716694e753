package unnamed;

public interface PairMatcher {
	boolean matches(String key, String value);
}
