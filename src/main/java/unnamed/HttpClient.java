package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/** Plain HTTP requests to the API servers (registration, agent list). */
public final class HttpClient {

    // the request path for a server path
    public static String buildUrl(String path) {
        if (StringUtil.isEmpty(path)) {
            return "/";
        }

        return path.startsWith("/") ? path : "/" + path;
    }

    // sends one request to host ("host[:port]" or an http URL) and returns the response body;
    // responseHeaders, if given, receives the response header fields
    public final byte[] send(String host, String path, String method, Hashtable headers, byte[] body,
            Hashtable responseHeaders) throws Exception {
        if (StringUtil.isEmpty(host)) {
            throw new Exception("No server.");
        }

        String url = (StringUtil.startsWithIgnoreCase(host, "http://") || StringUtil.startsWithIgnoreCase(host, "https://")
            ? host : "http://" + host);

        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }

        HttpConnection http = (HttpConnection) Connector.open(url + path, Connector.READ_WRITE, true);

        try {
            http.setRequestMethod(method);

            if (headers != null) {
                for (Enumeration e = headers.keys(); e.hasMoreElements();) {
                    String key = (String) e.nextElement();
                    http.setRequestProperty(key, (String) headers.get(key));
                }
            }

            if (body != null && HttpConnection.POST.equals(method)) {
                http.setRequestProperty("Content-Length", String.valueOf(body.length));
                OutputStream out = http.openOutputStream();
                out.write(body);
                out.close();
            }

            int status = http.getResponseCode();

            if (responseHeaders != null) {
                String key;

                for (int i = 0; (key = http.getHeaderFieldKey(i)) != null; i++) {
                    responseHeaders.put(key, http.getHeaderField(i));
                }
            }

            if (status != HttpConnection.HTTP_OK) {
                throw new Exception("HTTP " + status);
            }

            InputStream in = http.openInputStream();

            try {
                return StreamUtil.readAll(in);
            } finally {
                in.close();
            }
        } finally {
            http.close();
        }
    }
}
