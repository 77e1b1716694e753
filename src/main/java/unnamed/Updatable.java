/*
 * Declares a pause call and a readiness query.
 */
package unnamed;

public interface Updatable {

   public abstract void pause();

   public abstract boolean isReady();
}
