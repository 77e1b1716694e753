/*
 * Callback taking five strings; Task.onResult implementations report through it.
 */
package unnamed;

public interface CompletionListener
{
	public void onComplete(final String success, final String searchText, final String oldResult, 
			final String newResult, final String selectText);
}
