package unnamed;

public interface StatusListener {
    void showStatus(String s);
    void onResume();
    void onPause();
    void onStop();
}
