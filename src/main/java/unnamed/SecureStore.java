package unnamed;

import java.util.Vector;

// Pages whose images go to their own disk cache: pairs (page url, cache key), read back by ResourceRecord (sub 9).
public final class SecureStore {

	public static final Vector pendingStrings = ResourceRecord.pendingPairs;

	private SecureStore() {
	}
}
