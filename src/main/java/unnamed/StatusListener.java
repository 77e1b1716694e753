/*
 * Callbacks that receive a status string and resume, pause and stop events.
 */
package unnamed;

public interface StatusListener {
    void showStatus(String username);
    void onResume();
    void onPause();
    void onStop();
}
