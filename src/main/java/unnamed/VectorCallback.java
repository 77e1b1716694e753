package unnamed;

import java.util.Vector;

/**
 * Callback for vector results
 */
public interface VectorCallback {
    /**
     * Called when vector data is available
     * @param data the vector data
     */
    void onVector(Vector data);
}
