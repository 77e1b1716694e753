/*
 * Single-method callback that is handed one message string.
 */
package unnamed;

public interface MessageListener2
{
	void onMessage(final String message);
}
