package unnamed;

import Main.MORANGE;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/** Fetches pages directly over HTTP (local mode), one at a time, and hands them to their browser session. */
public final class LocalLoader implements Runnable
{
    private static final Vector queue = new Vector();
    private static LocalRequest current;
    private static Thread worker;

    public static boolean isActive()
    {
        synchronized (queue)
        {
            return current != null || !queue.isEmpty();
        }
    }

    public static void submit(LocalRequest request)
    {
        synchronized (queue)
        {
            queue.addElement(request);
            if (worker == null)
            {
                worker = new Thread(new LocalLoader());
                worker.start();
            }
            queue.notifyAll();
        }
    }

    public static void cancel(String requestId)
    {
        synchronized (queue)
        {
            for (int i = queue.size() - 1; i >= 0; i--)
            {
                if (StringUtil.isSameText(((LocalRequest) queue.elementAt(i)).requestId, requestId))
                {
                    queue.removeElementAt(i);
                }
            }
            if (current != null && StringUtil.isSameText(current.requestId, requestId))
            {
                current.cancelled = true;
            }
        }
    }

    public final void run()
    {
        while (true)
        {
            LocalRequest request;
            synchronized (queue)
            {
                while (queue.isEmpty())
                {
                    try
                    {
                        queue.wait();
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
                request = (LocalRequest) queue.elementAt(0);
                queue.removeElementAt(0);
                current = request;
            }

            byte[] data = fetch(request);

            synchronized (queue)
            {
                current = null;
            }
            if (!request.cancelled)
            {
                try
                {
                    request.session.onUrlLoaded(request.requestId, data, request.page);
                }
                catch (Exception e)
                {
                    MORANGE.logMessage("LL: " + e);
                }
            }
        }
    }

    private static byte[] fetch(LocalRequest request)
    {
        HttpConnection http = null;
        InputStream in = null;
        try
        {
            http = (HttpConnection) Connector.open(request.url);
            boolean post = "POST".equals(request.method) || request.body != null;
            http.setRequestMethod(post ? HttpConnection.POST : HttpConnection.GET);
            if (request.headers != null)
            {
                Enumeration keys = request.headers.keys();
                while (keys.hasMoreElements())
                {
                    String key = (String) keys.nextElement();
                    http.setRequestProperty(key, (String) request.headers.get(key));
                }
            }
            if (post)
            {
                byte[] body = request.body == null ? new byte[0] : request.body;
                http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                http.setRequestProperty("Content-Length", String.valueOf(body.length));
                OutputStream out = http.openOutputStream();
                out.write(body);
                out.close();
            }
            if (http.getResponseCode() != HttpConnection.HTTP_OK)
            {
                return null;
            }
            in = http.openInputStream();
            return StreamUtil.readAll(in);
        }
        catch (Exception e)
        {
            MORANGE.logMessage("LL: " + request.url + " " + e);
            return null;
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
}
