package unnamed;

import javax.microedition.lcdui.CommandListener;

/**
 * Handles display rendering and input for event-driven screens
 */
public interface DisplayHandler {

    /**
     * Set the current viewport/screen
     * @param viewport the viewport to display
     */
    void setScreen(Viewport viewport);

    /**
     * Get the game action for a key code
     * @param keyCode the key code
     * @return game action constant
     */
    int getGameAction(int keyCode);

    /**
     * Get the name of a key
     * @param keyCode the key code
     * @return the key name
     */
    String getKeyName(int keyCode);

    /**
     * Set fullscreen mode
     * @param fullscreen true for fullscreen
     */
    void setFullScreenMode(boolean fullscreen);

    /**
     * Repaint the screen
     */
    void repaint();

    /**
     * Service any pending repaints
     */
    void serviceRepaints();

    /**
     * Check if pointer/touch events are supported
     * @return true if touch is available
     */
    boolean hasPointerEvents();

    /**
     * Set the command listener for key/command events
     * @param listener the command listener
     */
    void setCommandListener(CommandListener listener);

    /**
     * Set the screen title
     * @param title the title text
     */
    void setTitle(String title);
}
