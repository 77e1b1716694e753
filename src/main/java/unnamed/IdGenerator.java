package unnamed;

// Sequence numbers that make generated names unique within a run.
public final class IdGenerator {

	private static int counter;

	private IdGenerator() {
	}

	public static synchronized int next() {
		return ++counter;
	}
}
