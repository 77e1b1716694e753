package unnamed;

import java.util.Hashtable;

/** A page fetched directly over HTTP (local mode) for a browser session. */
public final class LocalRequest
{
    public boolean binary;
    public BrowserSession session;
    public String requestId;
    public FormPage page;
    public String url;
    public String method;
    public Hashtable headers;
    public byte[] body;
    public Object tag;
    public boolean cancelled;

    public LocalRequest(boolean binary, BrowserSession session, String requestId, FormPage page, String url,
            String method, Hashtable headers, byte[] body, Object tag)
    {
        this.binary = binary;
        this.session = session;
        this.requestId = requestId;
        this.page = page;
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.body = body;
        this.tag = tag;
        this.cancelled = false;
    }
}
