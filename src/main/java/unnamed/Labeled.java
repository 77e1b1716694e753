/*
 * Declares one method that returns an object's text label.
 */
package unnamed;

public interface Labeled {

   public abstract String getLabel();
}
