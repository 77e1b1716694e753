package unnamed;

/**
 * Interface for objects that have an empty state with text
 */
public interface Labeled2 {

    /**
     * Check if empty
     * @return true if empty
     */
    boolean isEmpty();

    /**
     * Get text label
     * @return text label
     */
    String getText();
}
