package unnamed;

/** The community chat module ("CommunityInterface"): a chat's community page and its room actions. */
public interface ChatModule extends ChatSink {
    void openHomepage(Object chat);

    void handleLink(Object chat, String url);
}
