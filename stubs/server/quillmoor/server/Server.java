// Stand-in replacement for the gone Quillmoor server: transports, framing, login, sessions.
package quillmoor.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Usage: {@code java quillmoor.server.Server PORT DATAFILE}. Listens on 127.0.0.1:PORT for both transports:
 * a connection starting with "POST " or "GET " is HTTP (polling transport, /register5, /agents, plain page
 * fetches), anything else is the socket transport. Frame = u32 BE length N + N bytes packet; packet = i32 type,
 * i32 payload length, u8 flags, i32 reserved, payload.
 */
public final class Server {
    static final int HEARTBEAT = 1, ENVELOPE = 2, LOGIN = 3, LOGIN_REPLY = 4, LOGOUT = 5, USER_AGENT = 29;
    static final String ZERO_COOKIE = "00000000000000000000000000000000";
    static final long HTTP_IDLE_MS = 30 * 60 * 1000L, SOCKET_IDLE_MS = 2 * 600000L + 60000L;

    final int port;
    final Store store;
    final Services services;
    final Pages pages;
    final Map<String, Session> sessions = new ConcurrentHashMap<>();

    /** One logged-in client (or an anonymous page fetcher: user == null). */
    static final class Session {
        final Server srv;
        Store.User user;
        String cookie, userAgent;
        boolean http, closed;
        Socket socket;
        OutputStream out;
        volatile long seen = System.currentTimeMillis();
        final List<byte[]> queue = new ArrayList<>();
        final Map<Integer, Integer> feedSent = new HashMap<>();   // post id -> version this client holds
        final Set<String> imOnline = new HashSet<>();              // "type:uid" of signed-in gateway accounts

        Session(Server srv) { this.srv = srv; }

        String name() { return user == null ? null : user.name; }

        /** Sends a packet: written at once on a socket, queued for the next poll over HTTP. */
        void send(byte[] packet) {
            if (closed) return;
            if (http || out == null) { synchronized (queue) { queue.add(packet); } return; }
            try {
                synchronized (this) { out.write(frame(packet)); out.flush(); }
            } catch (IOException e) {
                srv.close(this);
            }
        }

        void reply(String requestId, int service, byte[] record) { send(envelope(requestId, service, record)); }

        byte[] drain() {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            synchronized (queue) { for (byte[] p : queue) b.write(frame(p), 0, p.length + 4); queue.clear(); }
            return b.toByteArray();
        }
    }

    Server(int port, File data) throws IOException {
        this.port = port;
        this.store = new Store(data);
        this.services = new Services(this);
        this.pages = new Pages(this);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java quillmoor.server.Server PORT DATAFILE");
            System.exit(2);
        }
        Server s = new Server(Integer.parseInt(args[0]), new File(args[1]));
        s.store.save();
        s.run();
    }

    void run() throws IOException {
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("Quillmoor server replacement on 127.0.0.1:" + ss.getLocalPort() + ", data " + store.file);
        Thread reaper = new Thread(() -> {
            while (true) {
                try { Thread.sleep(60000); } catch (InterruptedException e) { return; }
                long now = System.currentTimeMillis();
                for (Session s : sessions.values()) if (s.http && now - s.seen > HTTP_IDLE_MS) close(s);
            }
        }, "reaper");
        reaper.setDaemon(true);
        reaper.start();
        while (true) {
            Socket c = ss.accept();
            Thread t = new Thread(() -> connection(c), "conn");
            t.setDaemon(true);
            t.start();
        }
    }

    // ---------------------------------------------------------------- packets

    static byte[] packet(int type, byte[] payload) {
        if (payload == null) payload = new byte[0];
        return new Wire.Out().i32(type).i32(payload.length).u8(0).i32(0).raw(payload).bytes();
    }

    static byte[] frame(byte[] packet) { return new Wire.Out().i32(packet.length).raw(packet).bytes(); }

    /** Service envelope (packet type 2): str16 requestId, i32 service, record bytes. */
    static byte[] envelope(String requestId, int service, byte[] record) {
        return packet(ENVELOPE, new Wire.Out().str16(requestId).i32(service).raw(record).bytes());
    }

    /** Reads one frame; returns {type, payload} as an Object[], or null for a too-short frame. */
    static Object[] readFrame(InputStream in) throws IOException {
        byte[] h = readFully(in, 4);
        int n = ((h[0] & 0xff) << 24) | ((h[1] & 0xff) << 16) | ((h[2] & 0xff) << 8) | (h[3] & 0xff);
        if (n < 0 || n > 5000000) throw new IOException("invalid frame length " + n);
        byte[] p = readFully(in, n);
        return n < 13 ? null : parse(p);
    }

    static Object[] parse(byte[] p) {
        int type = ((p[0] & 0xff) << 24) | ((p[1] & 0xff) << 16) | ((p[2] & 0xff) << 8) | (p[3] & 0xff);
        return new Object[] {type, Arrays.copyOfRange(p, 13, p.length)};
    }

    static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        for (int o = 0; o < n; ) {
            int r = in.read(b, o, n - o);
            if (r < 0) throw new EOFException();
            o += r;
        }
        return b;
    }

    // ---------------------------------------------------------------- connections

    private void connection(Socket c) {
        try {
            c.setSoTimeout((int) SOCKET_IDLE_MS);
            BufferedInputStream in = new BufferedInputStream(c.getInputStream());
            in.mark(8);
            byte[] head = new byte[5];
            int n = 0;
            while (n < 4) { int r = in.read(head, n, 5 - n); if (r < 0) break; n += r; }
            in.reset();
            String h = new String(head, 0, n, StandardCharsets.ISO_8859_1);
            if (h.startsWith("POST") || h.startsWith("GET ")) http(c, in);
            else socketSession(c, in);
        } catch (IOException e) {
            // the peer went away
        } finally {
            try { c.close(); } catch (IOException e) { /* closed */ }
        }
    }

    private void socketSession(Socket c, InputStream in) throws IOException {
        OutputStream out = c.getOutputStream();
        Object[] first = readFrame(in);
        if (first == null || (Integer) first[0] != LOGIN) return;
        Session s = new Session(this);
        s.socket = c;
        s.out = out;
        byte[] reply = login((byte[]) first[1], s);
        synchronized (s) { out.write(frame(reply)); out.flush(); }
        if (s.user == null) { c.shutdownOutput(); return; }
        services.onLogin(s);
        try {
            while (!s.closed) {
                Object[] p = readFrame(in);
                if (p != null) handle(s, (Integer) p[0], (byte[]) p[1]);
            }
        } finally {
            close(s);
        }
    }

    /** Checks the 128-byte login block; on success registers the session. Returns the reply packet. */
    byte[] login(byte[] b, Session s) {
        int code, pending = 0;
        String msg = "";
        String name = cstr(b, 24, 128).toLowerCase();
        int mode = b.length >= 20 ? ((b[16] & 0xff) << 24) | ((b[17] & 0xff) << 16) | ((b[18] & 0xff) << 8) | (b[19] & 0xff) : 0;
        Store.User u = store.user(name);
        if (u == null && name.indexOf('@') > 0) u = store.user(name.substring(0, name.indexOf('@')));
        int max = Integer.parseInt(store.settings.getOrDefault("maxclients", "0"));
        // failures carry no server message: the client shows its own text for each code
        if ("1".equals(store.settings.get("maintenance"))) code = 2;
        else if (b.length < 128 || u == null || !passwordOk(u.password, Arrays.copyOf(b, 16), mode)) code = 1;
        else if (u.disabled) { code = 4; pending = 2; }
        else if (max > 0 && sessions.size() >= max) code = 3;
        else {
            code = 0;
            s.user = u;
            s.cookie = Store.random("0123456789abcdef", 32);
            sessions.put(s.cookie, s);
            msg = "Welcome, " + u.name;
        }
        System.out.println("login " + name + " via " + (s.http ? "http" : "socket") + ": code " + code);
        String cookie = s.cookie == null ? ZERO_COOKIE : s.cookie;
        return packet(LOGIN_REPLY, new Wire.Out().i32(code).i32(0).i32(pending).i32(0).i32(0).i32(0)
                .raw(Wire.utf8(cookie)).raw(Wire.utf8(msg)).bytes());
    }

    static String cstr(byte[] b, int from, int to) {
        int e = from;
        while (e < Math.min(to, b.length) && b[e] != 0) e++;
        return from >= e ? "" : new String(b, from, e - from, StandardCharsets.UTF_8);
    }

    /** authMode 1: MD5 of the UTF-8 password; authMode 2: the UTF-8 bytes of its first 16 characters, cut or zero-padded to 16. */
    static boolean passwordOk(String password, byte[] sent, int mode) {
        if (mode == 1) return Arrays.equals(md5(password), sent);
        if (mode == 2) {
            String p = password.length() > 16 ? password.substring(0, 16) : password;
            return Arrays.equals(Arrays.copyOf(Wire.utf8(p), 16), sent);
        }
        return false;
    }

    static byte[] md5(String s) {
        try { return MessageDigest.getInstance("MD5").digest(Wire.utf8(s)); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** One packet from a logged-in client. */
    void handle(Session s, int type, byte[] payload) {
        s.seen = System.currentTimeMillis();
        try {
            switch (type) {
                case HEARTBEAT: break;                       // keeps the session alive, no answer
                case LOGOUT: System.out.println("logout " + s.name()); close(s); break;
                case USER_AGENT: s.userAgent = new Wire.In(payload).str16(); break;
                case ENVELOPE: {
                    Wire.In in = new Wire.In(payload);
                    String requestId = in.str16();
                    int service = in.i32();
                    services.dispatch(s, requestId.isEmpty() ? null : requestId, service, in.rest());
                    break;
                }
                default: System.out.println("ignored packet type " + type);
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("bad packet type " + type + " from " + s.name() + ": " + e);
        }
    }

    void close(Session s) {
        synchronized (s) {
            if (s.closed) return;
            s.closed = true;
        }
        if (s.cookie != null) sessions.remove(s.cookie);
        if (s.socket != null) try { s.socket.close(); } catch (IOException e) { /* closed */ }
        if (s.user != null) services.onLogout(s);
    }

    List<Session> sessionsOf(String name) {
        List<Session> r = new ArrayList<>();
        for (Session s : sessions.values()) if (s.user != null && s.user.name.equals(name)) r.add(s);
        return r;
    }

    boolean online(String name) { return !sessionsOf(name).isEmpty(); }

    // ---------------------------------------------------------------- HTTP

    private void http(Socket c, InputStream in) throws IOException {
        String[] req = line(in).split(" ");
        Map<String, String> hdr = new HashMap<>();
        for (String l; !(l = line(in)).isEmpty(); ) {
            int i = l.indexOf(':');
            if (i > 0) hdr.put(l.substring(0, i).trim().toLowerCase(), l.substring(i + 1).trim());
        }
        byte[] body;
        if ("chunked".equalsIgnoreCase(hdr.get("transfer-encoding"))) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int n; (n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) b.write(readFully(in, n));
            line(in);
            body = b.toByteArray();
        } else body = readFully(in, Integer.parseInt(hdr.getOrDefault("content-length", "0")));
        String method = req[0], target = req.length > 1 ? req[1] : "/";
        String path = target.replaceFirst("^[a-zA-Z]+://[^/]*", "");
        if (path.isEmpty()) path = "/";
        Map<String, String> extra = new LinkedHashMap<>();
        String type = "application/octet-stream";
        byte[] out;
        if (path.startsWith("/register5")) {
            out = register(body);
            type = "text/plain; charset=UTF-8";
        } else if (path.startsWith("/agents")) {
            out = Wire.utf8("127.0.0.1:" + port);
            type = "text/plain";
        } else if (path.startsWith("/page?name=")) {
            // AgentParser.fetch (MORANGE.openPage): the absolute URL of a portal page, answered through the browser service
            out = Wire.utf8("http://127.0.0.1:" + port + "/" + Pages.decode(path.substring("/page?name=".length())));
            type = "text/plain";
        } else if (path.equals("/") && method.equals("POST")) {
            out = poll(hdr.getOrDefault("mrgkie", ZERO_COOKIE), body, extra);
        } else {
            // plain page fetch ("local mode", mirror pages): the same page bytes, no login
            Session anon = new Session(this);
            anon.http = true;
            out = pages.render(anon, "http://127.0.0.1:" + port + target, Pages.form(body, hdr.get("content-type")));
        }
        StringBuilder h = new StringBuilder("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: "
                + out.length + "\r\nConnection: close\r\n");
        for (Map.Entry<String, String> e : extra.entrySet()) h.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        OutputStream o = c.getOutputStream();
        o.write(h.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        o.write(out);
        o.flush();
        c.shutdownOutput();
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int ch; (ch = in.read()) != '\n'; ) {
            if (ch < 0) { if (b.length() == 0) throw new EOFException(); break; }
            if (ch != '\r') b.append((char) ch);
        }
        return b.toString();
    }

    /** The HTTP polling transport: login, or the packets of one poll; answers the frames queued for the session. */
    private byte[] poll(String cookie, byte[] body, Map<String, String> hdr) throws IOException {
        List<Object[]> packets = new ArrayList<>();
        InputStream in = new java.io.ByteArrayInputStream(body);
        while (in.available() >= 4) { Object[] p = readFrame(in); if (p != null) packets.add(p); }
        if (!packets.isEmpty() && (Integer) packets.get(0)[0] == LOGIN) {
            Session s = new Session(this);
            s.http = true;
            byte[] reply = login((byte[]) packets.get(0)[1], s);
            hdr.put("Set-mrgkie", s.cookie == null ? ZERO_COOKIE : s.cookie);
            if (s.user != null) services.onLogin(s);
            return frame(reply);
        }
        Session s = sessions.get(cookie);
        if (s == null) {
            // unknown or expired cookie: browser requests are answered anonymously, the different cookie ends the session
            Session anon = new Session(this);
            anon.http = true;
            for (Object[] p : packets) if ((Integer) p[0] == ENVELOPE) handle(anon, ENVELOPE, (byte[]) p[1]);
            hdr.put("Set-mrgkie", ZERO_COOKIE);
            return anon.drain();
        }
        for (Object[] p : packets) handle(s, (Integer) p[0], (byte[]) p[1]);
        hdr.put("Set-mrgkie", s.closed ? ZERO_COOKIE : s.cookie);
        return s.drain();
    }

    /** POST /register5 (a=gen&l=..&p=m.&d=..): makes a user with a generated name and password. */
    private byte[] register(byte[] body) {
        Map<String, String> f = new HashMap<>();
        for (String kv : new String(body, StandardCharsets.UTF_8).split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) try {
                f.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            } catch (Exception e) { /* skip */ }
        }
        if (!"gen".equals(f.get("a"))) return Wire.utf8("r=1\r\n");
        String prefix = f.getOrDefault("p", "m.").replaceAll("[^A-Za-z0-9._-]", "");
        Store.User u = store.register(prefix.isEmpty() ? "m." : prefix);
        System.out.println("registered " + u.name);
        return Wire.utf8("r=0\r\ne=" + u.name + "\r\np=" + u.password + "\r\n");
    }
}
