package unnamed;

/** Link / navigation target: action lines (url), target title and window mode. */
public final class Page
{
    public String url;
    public String target;
    public int windowMode;

    public Page()
    {
        url = null;
        target = null;
        windowMode = 0;
    }
}
