/*
 * Declares a single accessor returning an implementer's timestamp as a long.
 */
package unnamed;

public interface Timestamped {
	public abstract long getTimestamp ();
}
