/*
 * A single callback that receives an integer event code and its data.
 */
package unnamed;

public interface EventHandler {
    void handleEvent(int eventCode, Object eventData);
}
