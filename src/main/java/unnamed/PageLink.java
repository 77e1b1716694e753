package unnamed;

public final class PageLink
{
    public String key;
    public String title;
    public String url;
    public Handler target;
    public int type;

    public PageLink(String k, String t, String u, Handler r, int ttype)
    {
        key = k;
        title = t;
        url = u;
        title = t;
        type = ttype;
        target = r;
    }
}
