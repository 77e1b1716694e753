package unnamed;

/** A module that handles URL commands of its scheme and is registered by name. */
public interface ChatSink {
    boolean handleCommand(String url);

    String getName();
}
