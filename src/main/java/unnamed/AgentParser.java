package unnamed;

import Main.MORANGE;

import javax.microedition.io.HttpConnection;

/** Asks the API server for its agent list and for page URLs. */
public final class AgentParser {

    // the first configured API server (JAD SvrA, setting SAPICENTER) as host[:port]
    public static String apiHost() {
        String[] servers = ServerSession.apiServers;

        for (int i = 0; servers != null && i < servers.length; i++) {
            String entry = servers[i].trim();

            if (!StringUtil.isEmpty(entry) && !"null".equals(entry)) {
                return entry.indexOf("://") >= 0 ? ServerSession.stripScheme(entry) : entry;
            }
        }

        return null;
    }

    // GET <path> (the AGENTS property: a path on the API server, or a full http URL): a comma-separated host list
    public static String parse(String path) throws Exception {
        String host = apiHost();

        if (StringUtil.startsWithIgnoreCase(path, "http")) {
            int slash = path.indexOf('/', path.indexOf("://") + 3);
            host = slash < 0 ? path : path.substring(0, slash);
            path = slash < 0 ? "/" : path.substring(slash);
        }

        byte[] body = new HttpClient().send(host, HttpClient.buildUrl(path), HttpConnection.GET, null, null, null);

        return StringUtil.decodeUtf8(body).trim();
    }

    // GET /page?name=<page> from the API server: the absolute URL of that portal page
    public static String fetch(String page) throws Exception {
        byte[] body = new HttpClient().send(MORANGE.instance.manager.getHost(),
            HttpClient.buildUrl("/page?name=" + StringUtil.urlEncode(page)), HttpConnection.GET, null, null, null);

        return StringUtil.decodeUtf8(body).trim();
    }
}
