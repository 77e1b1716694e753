/*
 * Single-method callback that is passed one integer progress value.
 */
package unnamed;

public interface ProgressListener
{
	public void onProgress(final int progress);
}
