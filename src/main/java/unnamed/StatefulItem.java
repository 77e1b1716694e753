package unnamed;

// An item driven to a navigation state by its container (the carousel tab).
public interface StatefulItem {
    void setState(byte state);
}
