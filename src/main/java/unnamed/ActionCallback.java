package unnamed;

import java.util.Hashtable;

/**
 * Result of a page action (quickinput text, camera snapshot, recorded audio, contact upload):
 * submits it to the action's url as the binary form field "mobinary:<tag>" (tag = "text" or the media's MIME type).
 */
public final class ActionCallback implements ViewListener, ContactReceiver
{
    public BrowserSession session;
    public String url;
    public FormPage page;

    public ActionCallback(BrowserSession session, String url, FormPage page)
    {
        this.session = session;
        this.url = url;
        this.page = page;
    }

    public ActionCallback(BrowserSession session, String url)
    {
        this(session, url, session.page);
    }

    /** quickinput: the text goes to the action's url parameter, else back to the page's own url. */
    public final void onTextSubmitted(String text, Object tag)
    {
        String target = null;
        int q = url == null ? -1 : url.indexOf('?');
        if (q >= 0)
        {
            Hashtable params = new Hashtable();
            StringUtil.parseKeyValues(url.substring(q + 1), params, "\t");
            target = (String) params.get("url");
        }
        onData(StringUtil.defaultIfEmpty(target, page.getUrl()), "text", StringUtil.encodeUtf8(text));
    }

    /** snapshot / recordAudio / uploadContacts: the captured bytes and their MIME type. */
    public final void onRecorded(byte[] data, String mimeType)
    {
        onData(url, mimeType, data);
    }

    private void onData(String target, String tag, byte[] data)
    {
        if (data == null || StringUtil.isEmpty(target))
        {
            return;
        }
        page.submitUrl = page.resolveUrl(target);
        page.submitMethodName = "POST";
        page.binaryTag = tag;
        page.binaryPayload = data;
        session.fetchPage(page);
    }
}
