/*
 * A plain link record holding a key, title, URL, target Handler and an int type, all filled by the
 * constructor.
 */
package unnamed;

public final class PageLink
{
    public String key;
    public String title;
    public String url;
    public Handler target;
    public int type;

    public PageLink(String key, String title, String url, Handler target, int type)
    {
        this.key = key;
        this.title = title;
        this.url = url;
        this.type = type;
        this.target = target;
    }
}
