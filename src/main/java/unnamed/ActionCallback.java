package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Result of a page action (quickinput text, camera snapshot, recorded audio, contact upload):
 * submits it to the action's url as the binary form field "mobinary:<tag>" (tag = "text" or the media's MIME type).
 * uploadFile: uploads the picked file in chunks (browser records 12), resumed from what the server holds (13).
 */
public final class ActionCallback implements ViewListener, ContactReceiver, DataCallback, Runnable
{
    public BrowserSession session;
    public String url;
    public FormPage page;
    private FileEntry file;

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

    /** uploadFile: the picked file (path, size, time). */
    public final void onUploadFilePicked(FileEntry entry)
    {
        file = entry;
        new Thread(this).start();
    }

    /** Asks how much of this file's upload the server already holds, then uploads the rest. */
    public final void run()
    {
        String path = file.getFullPath();
        Config.instance.activeScreen.showWait(Localizer.getString("Uploading"));
        Vector values = new Vector();
        values.addElement(url);
        values.addElement(FileEntry.uploadId(url, path, file.size, file.timestamp));
        DialogRequest state = request((byte) 13, values);
        if (state.status == null)
        {
            Config.instance.activeScreen.hideWait();
            return;
        }
        FileConnectionSupport.getConnection().startUpload(this, path, state.code == null ? 0 : state.code.intValue(), url);
    }

    /** Sends the request and waits for its answer, or until the user cancels the wait. */
    private DialogRequest request(byte type, Vector values)
    {
        DialogRequest request = new DialogRequest(url, values);
        request.type = type;
        synchronized (request.lock)
        {
            session.requestDialog(request);
            while (request.status == null && !Config.instance.activeScreen.cancelled)
            {
                try
                {
                    request.lock.wait(500);
                }
                catch (InterruptedException e)
                {
                }
            }
        }
        return request;
    }

    /** One chunk of the upload: 0 when the server took it. */
    public final byte sendChunk(String key, String uploadId, String name, int size, int offset, byte[] data, Object lock)
    {
        Vector values = new Vector();
        values.addElement(key);
        values.addElement(uploadId);
        values.addElement(name);
        values.addElement(new Integer(size));
        values.addElement(new Integer(offset));
        values.addElement(data);
        Byte status = request((byte) 12, values).status;
        return status == null ? (byte) 3 : status.byteValue();
    }

    /** The upload ended: when it is complete, the action's url shows the server's answer. */
    public final void onTransferDone(String fileUrl, String name, byte code)
    {
        if (code == 0)
        {
            session.loadUrl(null, page.resolveUrl(url), 0, page.getUrl());
        }
    }

    public final void onFilePicked(FileEntry entry)
    {
    }

    public final byte[] nextChunk(int offset, int size, Object lock, int[] total)
    {
        return null;
    }
}
