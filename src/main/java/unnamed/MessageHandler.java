package unnamed;

// Marker of the pages that take typed messages from their input element (ChatWindow, FeedScreen).
public interface MessageHandler {
}
