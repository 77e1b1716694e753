/*
 * Declares a single query reporting whether an implementer is currently hidden.
 */
package unnamed;

public interface Hideable {
	public abstract boolean isHidden ();
}
