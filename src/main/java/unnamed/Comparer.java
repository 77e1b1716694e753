/*
 * Declares one comparison of this object against another Comparer, returning an int.
 */
package unnamed;

public interface Comparer {

   public abstract int compareWith(Comparer other);
}
