package unnamed;

/** Frees memory after large reads. */
public final class SystemHelper {
	public static void cleanup() {
		System.gc();
		Thread.yield();
	}
}
