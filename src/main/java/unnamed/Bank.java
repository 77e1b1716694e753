package unnamed;

import Main.MORANGE;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Client of the browser service (BSI): sends ResourceRecord requests over the login session
 * (or, for a session-less BrowserSession, as one HTTP POST to its RMA address) and hands each answer to the
 * listener registered under its request id, with the tag given when it was sent.
 */
public final class Bank implements StatusListener, StreamLoader, ResponseListener
{
    // image-quality codes sent in browser requests: 1 low, 0 normal (server default), 2 high
    public static byte[] qualityCodes = { 1, 0, 2 };
    public static int qualityIndex = 1;

    private static final Object NONE = new Object();
    private static Bank instance;

    private final Hashtable listeners = new Hashtable();
    private final Hashtable tags = new Hashtable();
    private final TaskQueue answers = new TaskQueue();
    private String user;

    public static synchronized Bank getInstance()
    {
        if (instance == null)
        {
            instance = new Bank();
        }
        return instance;
    }

    /** Starts the browser service component: answers of service BSI come here, and the WebInterface module exists. */
    public static StatusListener load()
    {
        Bank bank = getInstance();
        MORANGE.instance.manager.packetDispatcher.register(ResourceRecord.typeCode, bank);
        if (WebBridge.instance == null)
        {
            new WebBridge();
        }
        return bank;
    }

    public final void register(String requestId, Object listener)
    {
        if (StringUtil.isEmpty(requestId) || listener == null)
        {
            return;
        }
        synchronized (listeners)
        {
            listeners.put(requestId, listener);
        }
    }

    public final void unregister(Object listener)
    {
        synchronized (listeners)
        {
            Enumeration keys = listeners.keys();
            while (keys.hasMoreElements())
            {
                Object key = keys.nextElement();
                if (listeners.get(key) == listener)
                {
                    listeners.remove(key);
                    tags.remove(key);
                }
            }
        }
    }

    public final void cancel(String requestId)
    {
        if (StringUtil.isEmpty(requestId))
        {
            return;
        }
        synchronized (listeners)
        {
            listeners.remove(requestId);
            tags.remove(requestId);
        }
    }

    private void keepTag(String requestId, Object tag)
    {
        if (StringUtil.isEmpty(requestId))
        {
            return;
        }
        synchronized (listeners)
        {
            tags.put(requestId, tag == null ? NONE : tag);
        }
    }

    private static ResourceRecord build(byte type, Vector values)
    {
        ResourceRecord record = new ResourceRecord();
        record.type = type;
        record.values = values;
        return record;
    }

    /**
     * Sends a browser request over the login session. background = it may wait in the session's queue while
     * offline; otherwise it fails at once when there is no connection.
     */
    public final void send(String url, byte type, Vector values, String requestId, int queueMode, Object tag, boolean background)
    {
        keepTag(requestId, tag);
        if (!background && !MORANGE.isConnected())
        {
            MORANGE.logMessage("BK offline: " + url);
            fail(requestId);
            return;
        }
        MORANGE.instance.manager.sendRequest(requestId, ResourceRecord.typeCode, queueMode, build(type, values), null);
    }

    /** Session-less variant: one framed envelope POSTed to http://<sessionId>/, the answer frames come back in the response. */
    public static void sendToSession(final String sessionId, final String url, final byte type, final Vector values,
            final String requestId, final Object tag)
    {
        final Bank bank = getInstance();
        bank.keepTag(requestId, tag);
        new Thread()
        {
            public final void run()
            {
                if (!bank.post(sessionId, requestId, build(type, values)))
                {
                    bank.fail(requestId);
                }
            }
        }.start();
    }

    private boolean post(String sessionId, String requestId, ResourceRecord record)
    {
        HttpConnection http = null;
        InputStream in = null;
        try
        {
            Packet packet = new Packet();
            packet.writeField((byte) 0, StringUtil.nullToEmpty(requestId));
            packet.writeField((byte) 0, ResourceRecord.typeCode);
            packet.record = record;
            byte[] body = packet.toBytes();

            String address = StringUtil.startsWithIgnoreCase(sessionId, "http") ? sessionId : "http://" + sessionId + "/";
            http = (HttpConnection) Connector.open(address);
            http.setRequestMethod(HttpConnection.POST);
            http.setRequestProperty("Content-Type", "application/octet-stream");
            http.setRequestProperty("Content-Length", String.valueOf(4 + body.length));
            OutputStream out = http.openOutputStream();
            StreamUtil.writeInt(out, body.length);
            out.write(body);
            out.close();
            if (http.getResponseCode() != HttpConnection.HTTP_OK)
            {
                return false;
            }
            in = http.openInputStream();
            ContentReader reader = new ContentReader(in, (int) http.getLength());
            boolean answered = false;
            while (reader.isReady())
            {
                reader.prepare();
                Packet answer = new Packet(reader);
                if (answer.type != ConnectionConstants.PACKET_SERVICE)
                {
                    continue;
                }
                answer.readEnvelope();
                Record rec = read(answer.getInt((byte) 0), answer.stream);
                if (rec != null)
                {
                    store(answer.getStr((byte) 0), rec);
                    answered = true;
                }
            }
            return answered || StringUtil.isEmpty(requestId);
        }
        catch (Exception e)
        {
            MORANGE.logMessage("BK: " + sessionId + " " + e);
            return false;
        }
        finally
        {
            try
            {
                if (in != null)
                {
                    in.close();
                }
                if (http != null)
                {
                    http.close();
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /** No answer will come: a page load ends empty, a waiting request is released. */
    private void fail(String requestId)
    {
        if (StringUtil.isEmpty(requestId))
        {
            return;
        }
        Object listener;
        Object tag;
        synchronized (listeners)
        {
            listener = listeners.remove(requestId);
            tag = tags.remove(requestId);
        }
        if (listener instanceof BrowserSession && tag instanceof FormPage)
        {
            try
            {
                ((BrowserSession) listener).onUrlLoaded(requestId, null, (FormPage) tag);
            }
            catch (Exception e)
            {
                MORANGE.logMessage("BK fail: " + e);
            }
        }
        else if (tag instanceof DialogRequest)
        {
            DialogRequest request = (DialogRequest) tag;
            synchronized (request.lock)
            {
                request.status = new Byte((byte) -1);
                request.lock.notifyAll();
            }
        }
    }

    public final Record read(int serviceType, InputStream in) throws java.io.IOException
    {
        if (serviceType != ResourceRecord.typeCode)
        {
            return null;
        }
        return new ResourceRecord().read(in);
    }

    /** Answers are handed over on the bank's own thread, so a slow consumer does not hold up the connection. */
    public final void store(String requestId, Record record)
    {
        answers.enqueue(this, new Object[] { requestId, record }, true);
    }

    public final void onResult(TaskQueue queue, Object data)
    {
        Object[] answer = (Object[]) data;
        try
        {
            deliver((String) answer[0], (ResourceRecord) answer[1]);
        }
        catch (Exception e)
        {
            MORANGE.logMessage("BK deliver: " + e);
        }
    }

    private void deliver(String requestId, ResourceRecord record) throws java.io.IOException
    {
        Vector values = record.readValues;
        if (record.type == 50 || record.type == 52)
        {
            MessageRouter.getInstance().route(record);
            return;
        }
        Object listener = null;
        Object tag = null;
        if (!StringUtil.isEmpty(requestId))
        {
            synchronized (listeners)
            {
                listener = listeners.remove(requestId);
                tag = tags.remove(requestId);
            }
        }
        if (tag == NONE)
        {
            tag = null;
        }
        BrowserSession session = listener instanceof BrowserSession ? (BrowserSession) listener : null;
        switch (record.type)
        {
            case 1:
            case 2:
                if (session != null)
                {
                    session.onUrlLoaded(requestId, values.isEmpty() ? null : (byte[]) values.elementAt(0), (FormPage) tag);
                }
                break;
            case 5:
                if (session != null)
                {
                    session.onImageLoaded(values, (ImageViewScreen) tag);
                }
                break;
            case 9:
                if (session != null)
                {
                    session.onRequestCompleted(requestId, values, (FormPage) tag);
                }
                else if (listener instanceof PageImage)
                {
                    ((PageImage) listener).onImageLoaded(values);
                }
                break;
            case 10:
                if (session != null)
                {
                    session.handleDownload(values, (Config) tag);
                }
                break;
            case 11:
                if (tag instanceof PageLink)
                {
                    BrowserSession.onFormResult(values, (PageLink) tag);
                }
                break;
            case 12:
            case 13:
                if (tag instanceof DialogRequest)
                {
                    BrowserSession.onDialogResult(values, (DialogRequest) tag);
                }
                break;
            case 14:
                if (tag instanceof DialogRequest)
                {
                    BrowserSession.onPromptResult(values, (DialogRequest) tag);
                }
                break;
        }
    }

    /** Another user logged in: answers to the previous user's requests are not wanted. */
    public final void showStatus(String username)
    {
        if (!StringUtil.isSameText(username, user))
        {
            synchronized (listeners)
            {
                listeners.clear();
                tags.clear();
            }
            user = username;
        }
    }

    public final void onResume()
    {
    }

    public final void onPause()
    {
    }

    public final void onStop()
    {
    }
}
