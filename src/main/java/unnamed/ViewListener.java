package unnamed;

// Receives the text entered in a TextEntryBox (or a page's input element).
public interface ViewListener {
    void onTextSubmitted(String text, Object tag);
}
