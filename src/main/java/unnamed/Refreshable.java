/*
 * Declares one method for objects that can refresh themselves.
 */
package unnamed;

public interface Refreshable
{

	public abstract void refresh();

}
