package unnamed;

// Start/stop component of the chat: shows the friends list and reports presence when the connection comes and goes.
public final class ContactManager implements StatusListener {
    private static ContactManager instance;

    public static synchronized ContactManager getInstance() {
        if (instance == null) {
            instance = new ContactManager();
        }
        return instance;
    }

    private ContactManager() {
        FriendListScreen.getInstance();
    }

    public final void onResume() {
        FriendListScreen.getInstance().showAllContacts();
    }

    public final void onPause() {
    }

    public final void onStop() {
        FriendListScreen.getInstance().setOffline();
    }

    public final void showStatus(String text) {
        FriendListScreen.getInstance().showStatus(text);
    }
}
