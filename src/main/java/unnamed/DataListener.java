/*
 * Single-method callback that is handed one ItemImages value.
 */
package unnamed;

public interface DataListener
{
	void onData(final ItemImages data);
}
