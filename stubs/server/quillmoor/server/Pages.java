// Stand-in replacement for the gone Quillmoor server: browser service 29 and the pages it renders.
package quillmoor.server;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Page bytes (no compression): TLV page header (1 title, 2 url, 3 base url, 4 cache seconds i32, 6 push port), then
 * elements until the end, each u8 kind + TLV fields. Kinds: 1 text, 2 list item, 3 separator, 4 hidden value,
 * 5 timestamp (a date field), 6 carousel, 7 script, 8 input field, 9 submit button. Base element fields: 90 action
 * (link), 93 form action, 94 form method, 96 flags (2: the line ends after the item). Input field: 1 name,
 * 2 initial value, 3 label, 4 max length i16. Submit button: 1 name, 2 label, 93 form action, 94 method.
 * Image urls are "img:avatar/NAME", "img:tab/NAME", "img:upload/FILE".
 */
final class Pages {
    final Server srv;
    final Store st;
    static final String HELP_NUMBER = "5550100";

    /** The board page's messages ("user: text"), kept while the server runs. */
    final List<String> board = new java.util.ArrayList<>();

    Pages(Server srv) { this.srv = srv; this.st = srv.store; }

    /** Page writer. */
    static final class Page {
        final Wire.Out o = new Wire.Out();
        Page(String title, String url) { o.tlv(1, title, 2, url, 4, 0); }
        /** A page that takes pushes (browser 50/52) for the push port key. */
        Page(String title, String url, String pushPort) { o.tlv(1, title, 2, url, 4, 0, 6, pushPort); }
        Page el(int kind, Object... kv) { o.u8(kind).tlv(kv); return this; }
        /** A paragraph: base flag 2 ends the line after it. */
        Page text(String t) { return el(1, 2, t, 96, 2); }
        Page heading(String t) { return el(1, 2, t, 4, (byte) 1, 96, 2); }
        Page sep() { return el(3, 1, 0); }
        Page link(String title, String line, String action, String image) {
            if (image == null) return el(2, 1, action, 21, title, 4, line == null ? "" : line, 22, 8, 90, action);
            return el(2, 1, action, 21, title, 4, line == null ? "" : line, 22, 8, 90, action, 32, image, 29, (short) 32, 30, (short) 32);
        }
        Page hidden(String name, String value) { return el(4, 1, name, 2, value); }
        /** A text field (kind 8, the client's PostComposer): 1 name, 2 text, 3 label shown above it, 4 max length. */
        Page input(String label, String name, String value) {
            return el(8, 1, name, 2, value == null ? "" : value, 3, label, 4, (short) 500);
        }
        /** A date field (kind 5, the client's TimestampItem): 1 name, 2 label, 4 format 1 (date), 5 time; sent as millis. */
        Page date(String label, String name, long time) { return el(5, 1, name, 2, label, 4, 1, 5, time); }
        Page submit(String label, String action) { return el(9, 1, "submit", 2, label, 93, action, 94, "POST"); }
        Page script(String lines) { return el(7, 1, lines); }
        byte[] bytes() { return o.bytes(); }
    }

    // ---------------------------------------------------------------- service 29

    void handle(Server.Session s, String rid, Wire.In in) throws IOException {
        int sub = in.u8();
        switch (sub) {
            case 1: {                                           // load: str16 url, TLV items
                String url = in.str16();
                Map<String, String> f = new LinkedHashMap<>();
                for (int n = in.u8(); n > 0 && in.avail() > 0; n--) {
                    int id = in.u8();
                    byte[] v = in.bin16();
                    if (id == 11 && v.length > 0) f.putAll(form(v, "application/x-www-form-urlencoded"));
                }
                if (url.endsWith("moportal:Slow")) {                // a page that takes three seconds (Stop)
                    new Thread(() -> {
                        try { Thread.sleep(3000); } catch (InterruptedException e) { return; }
                        s.reply(rid, Services.BROWSER, new Wire.Out().u8(1).raw(render(s, url, f)).bytes());
                    }).start();
                    break;
                }
                s.reply(rid, Services.BROWSER, new Wire.Out().u8(1).raw(render(s, url, f)).bytes());
                break;
            }
            case 2: {                                           // submit: str16 action, var method, TLV, name/value pairs
                String action = in.str16();
                in.varStr();
                for (int n = in.u8(); n > 0 && in.avail() > 0; n--) { in.u8(); in.bin16(); }
                Map<String, String> f = new LinkedHashMap<>();
                while (in.avail() >= 2) {
                    String name = in.str16();
                    byte[] v = in.avail() >= 2 ? in.bin16() : new byte[0];
                    if (name.isEmpty()) continue;                                   // items without a name
                    if (name.equals("mobinary:text")) f.put("text", Wire.str(v));     // quickinput text
                    else if (name.equals("mobinary:application/mocontacts")) f.put("contacts", saveContacts(s, v));
                    else if (name.startsWith("mobinary:")) f.put(name, "upload:" + store(s, name.substring(9), v));
                    else f.put(name, Wire.str(v));
                }
                s.reply(rid, Services.BROWSER, new Wire.Out().u8(2).raw(render(s, action, f)).bytes());
                break;
            }
            case 5: {                                           // full-size image
                int max = in.u16(); in.u8();
                String page = in.str16(), url = in.str16();
                s.reply(rid, Services.BROWSER, new Wire.Out().u8(5).str16(page).str16(url).var(image(url, max > 0 ? max : 240, 0)).bytes());
                break;
            }
            case 9: {                                           // page images
                int w = in.u16(); in.u8();
                String page = in.str16();
                in.u8();
                int n = in.u16();
                String[] urls = new String[n];
                for (int i = 0; i < n; i++) urls[i] = in.str16();
                Wire.Out o = new Wire.Out().u8(9).str16(page).i16(n);
                for (int i = 0; i < n; i++) {
                    byte[] c = in.avail() > 0 ? in.raw(in.u8()) : new byte[0];
                    int cw = c.length >= 4 ? ((c[0] & 0xff) << 8) | (c[1] & 0xff) : 0;
                    int ch = c.length >= 4 ? ((c[2] & 0xff) << 8) | (c[3] & 0xff) : 0;
                    byte[] img = image(urls[i], cw > 0 ? Math.min(cw, Math.max(w, 16)) : 0, ch);
                    o.str16(urls[i]).var(new Wire.Out().i32(0).raw(img).bytes());
                }
                s.reply(rid, Services.BROWSER, o.bytes());
                break;
            }
            case 10: {                                          // download a blob
                String page = in.str16(), url = in.str16();
                if (url.equalsIgnoreCase("moportal:PhoneBook") && s.user != null) {
                    s.reply(rid, Services.BROWSER, new Wire.Out().u8(10).str16(page).str16(url).str8("application/mocontacts").var(phoneBook(s.user.name)).bytes());
                    break;
                }
                File f = uploadOf(url);
                byte[] data = f != null && f.isFile() ? Files.readAllBytes(f.toPath()) : url.startsWith("snd:") ? Wire.tone(880, 2000) : new byte[0];
                s.reply(rid, Services.BROWSER, new Wire.Out().u8(10).str16(page).str16(url).str8(contentType(url)).var(data).bytes());
                break;
            }
            case 11: {                                          // script link call: the page's title and the call's answer
                String title = in.str16(), url = in.varStr();
                String answer;
                synchronized (board) { answer = url.equalsIgnoreCase("moportal:BoardCount") ? board.size() + " messages on the board" : "OK " + url; }
                s.reply(rid, Services.BROWSER, new Wire.Out().u8(11).str16(title).var(answer).bytes());
                break;
            }
            case 12: {                                          // upload chunk: key, uploadId, file name, total, offset, data
                in.str16();
                String id = in.str8(), name = in.str16();
                in.i32();
                int offset = in.i32();
                byte[] data = in.var();
                File partial = chunked(s, id);
                try (RandomAccessFile f = new RandomAccessFile(partial != null ? partial : st.uploadFile(s.user.name + "-" + id + "-" + name), "rw")) {
                    f.seek(offset);
                    f.write(data);
                }
                s.reply(rid, Services.BROWSER, new Wire.Out().u8(12).u8(0).bytes());
                break;
            }
            case 13: {                                          // upload state: key, uploadId -> 0, bytes held, 0
                in.str16();
                File partial = chunked(s, in.str8());
                s.reply(rid, Services.BROWSER, new Wire.Out().u8(13).u8(0).i32(partial == null ? 0 : (int) partial.length()).i32(0).bytes());
                break;
            }
            case 14: {                                          // chunked download of an upload
                String key = in.str16();
                int off = in.i32(), len = in.i32();
                File f = uploadOf(key);
                byte[] all = f != null && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
                Wire.Out o = new Wire.Out().u8(14);
                if (all == null) o.u8(1).i32(404).i32(0).var(new byte[0]);
                else {
                    int a = Math.min(Math.max(off, 0), all.length), b = Math.min(all.length, a + Math.max(len, 0));
                    o.u8(0).i32(0).i32(all.length).var(Arrays.copyOfRange(all, a, b));
                }
                s.reply(rid, Services.BROWSER, o.bytes());
                break;
            }
            default: break;                                     // 3 cancel, 50 push ack: nothing to answer
        }
    }

    private String store(Server.Session s, String tag, byte[] data) throws IOException {
        String ext = data.length > 1 && data[0] == (byte) 0xff ? ".jpg" : data.length > 1 && data[0] == (byte) 0x89 ? ".png"
                : data.length > 4 && data[0] == 'R' && data[1] == 'I' ? ".wav" : ".amr";
        String name = (s.user == null ? "anon" : s.user.name) + "-" + System.currentTimeMillis() + "-" + tag + ext;
        File f = st.uploadFile(name);
        Files.write(f.toPath(), data);
        return f.getName();
    }

    /** Contact fields on the wire (application/mocontacts): 1 email, 2 name, 3 mobile, 4 home, 5 work. */
    private static final int[] CONTACT_FIELDS = {2, 1, 3, 4, 5};

    /** Keeps the uploaded phone contacts (i32 n, n x TLV contact); returns "received/new". */
    private String saveContacts(Server.Session s, byte[] data) throws IOException {
        Wire.In in = new Wire.In(data);
        List<String[]> add = new java.util.ArrayList<>();
        for (int n = in.i32(); n > 0; n--) {
            String[] c = {"", "", "", "", ""};
            for (int k = in.u8(); k > 0; k--) {
                int id = in.u8();
                String v = in.str16();
                for (int i = 0; i < 5; i++) if (CONTACT_FIELDS[i] == id) c[i] = v;
            }
            add.add(c);
        }
        return add.size() + "/" + (s.user == null ? 0 : st.addContacts(s.user.name, add));
    }

    /** The user's kept phone book as application/mocontacts, every contact with all five fields. */
    private byte[] phoneBook(String owner) {
        List<String[]> all = st.contactsOf(owner);
        Wire.Out o = new Wire.Out().i32(all.size());
        for (String[] c : all) o.tlv(2, c[1], 1, c[2], 3, c[3], 4, c[4], 5, c[5]);
        return o.bytes();
    }

    /** The file a chunked upload (browser 12) of this user is kept in, null before its first chunk. */
    File chunked(Server.Session s, String id) {
        String[] files = st.uploads.list();
        for (int i = 0; files != null && i < files.length; i++)
            if (files[i].startsWith(s.user.name + "-" + id + "-")) return st.uploadFile(files[i]);
        return null;
    }

    /** The page action that shows an uploaded file: sounds play, pictures open full screen. */
    static String open(String f) {
        return (f.endsWith(".amr") || f.endsWith(".mp3") || f.endsWith(".wav") ? "playAudio?url=" : "viewImage?url=") + "upload/" + f;
    }

    /** The friends of me among the users a friend picker chose ([{"userId":"2",...}]). */
    private List<Store.User> pickedFriends(Store.User me, String picked) {
        List<Store.User> r = new java.util.ArrayList<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"userId\":\"?(\\d+)").matcher(picked);
        while (m.find()) {
            Store.User f = st.user(Integer.parseInt(m.group(1)));
            if (f != null && st.friends(me.name, f.name)) r.add(f);
        }
        return r;
    }

    /** A string value of a flat JSON object, "" when null or missing. */
    static String json(String object, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"" + key + "\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(object);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : "";
    }

    File uploadOf(String url) {
        int i = url.indexOf("upload/");
        return i < 0 ? null : st.uploadFile(url.substring(i + 7));
    }

    static String contentType(String url) {
        String u = url.toLowerCase();
        return u.endsWith(".amr") ? "audio/amr" : u.endsWith(".wav") || u.startsWith("snd:") ? "audio/x-wav" : u.endsWith(".png") ? "image/png" : u.endsWith(".jpg") ? "image/jpeg"
                : u.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
    }

    /** Image bytes for an image url; width/height 0 = the kind's default size (an uploaded picture's own size). */
    byte[] image(String url, int w, int h) throws IOException {
        File f = uploadOf(url);
        if (f != null && f.isFile()) {
            // an uploaded picture wider or taller than asked is scaled down to fit, keeping its proportions
            BufferedImage p = ImageIO.read(f);
            double k = p == null || w <= 0 ? 1 : Math.min((double) w / p.getWidth(), h > 0 ? (double) h / p.getHeight() : 1);
            if (k >= 1) return Files.readAllBytes(f.toPath());
            int sw = Math.max(1, (int) (p.getWidth() * k)), sh = Math.max(1, (int) (p.getHeight() * k));
            BufferedImage s = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = s.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(p, 0, 0, sw, sh, null);
            g.dispose();
            return Wire.png(sw, sh, s.getRGB(0, 0, sw, sh, null, 0, sw));
        }
        int i = url.indexOf("img:");
        String spec = i < 0 ? url : url.substring(i + 4);
        boolean tab = spec.startsWith("tab/"), avatar = spec.startsWith("avatar/");
        int d = tab ? 24 : avatar ? 32 : 64;
        w = w > 0 ? w : d;
        h = h > 0 ? h : w;
        String seed = spec.substring(spec.indexOf('/') + 1);
        return Wire.picture(seed, w, h, tab ? 1 : avatar ? 0 : 2);
    }

    /** Form fields of an urlencoded body. */
    static Map<String, String> form(byte[] body, String type) {
        Map<String, String> f = new LinkedHashMap<>();
        if (body == null || type == null || !type.contains("urlencoded")) return f;
        for (String kv : new String(body, StandardCharsets.UTF_8).split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) f.put(kv.substring(0, i), decode(kv.substring(i + 1)));
        }
        return f;
    }

    static String decode(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    static String encode(String s) {
        try { return java.net.URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    static String time(long t) { return new SimpleDateFormat("d MMM HH:mm").format(new Date(t)); }

    // ---------------------------------------------------------------- pages

    /** Renders the page for url; fields are the submitted form fields (or the query of the url). */
    byte[] render(Server.Session s, String url, Map<String, String> fields) {
        String u = url == null ? "" : url.trim();
        if (u.startsWith("moapp:")) u = u.substring(6);
        if (u.matches("(?i)https?://.*")) {
            String path = u.replaceFirst("(?i)^https?://[^/]*", "");
            u = path.isEmpty() || path.equals("/") ? "moportal:Main" : path.startsWith("/mirror") ? "moportal:Mirror" : "moportal:" + path.substring(1);
        }
        int q = u.indexOf('?');
        String cmd = (q < 0 ? u : u.substring(0, q)).toLowerCase();
        Map<String, String> p = new LinkedHashMap<>();
        if (q >= 0)
            for (String kv : u.substring(q + 1).split("[\t&]")) {
                int i = kv.indexOf('=');
                if (i > 0) p.put(kv.substring(0, i), decode(kv.substring(i + 1)));
            }
        if (fields != null) p.putAll(fields);
        try {
            return page(s, url, cmd, p);
        } catch (RuntimeException | IOException e) {
            System.out.println("page " + url + ": " + e);
            return new Page("Error", url).text("The page could not be made: " + e.getMessage()).link("Home", null, "moportal:Main", null).bytes();
        }
    }

    private byte[] page(Server.Session s, String url, String cmd, Map<String, String> p) throws IOException {
        Store.User me = s.user;
        if (cmd.equals("moportal:mirror"))
            return new Page("Quillmoor", url).heading("Quillmoor server").text("The server is reachable. Please try to connect again.").bytes();
        if (me == null)
            return new Page("Quillmoor", url).heading("Quillmoor").text("Please log in to see this page.").bytes();
        Services sv = srv.services;
        switch (cmd) {
            case "mohomepage:showhometabs": case "mohomepage:home": {
                Wire.Out tabs = new Wire.Out().u8(3);
                // ItemImages: 4 icon, 5 icon of the selected tab, 6 icon of a tab with news
                tabs.tlv(2, "Feed", 3, "moeventfeed:ShowMain", 4, "img:tab/feed", 5, "img:tab/feed-on", 6, "img:tab/feed-new");
                tabs.tlv(2, "Friends", 3, "moim:ShowAllContacts", 4, "img:tab/friends", 5, "img:tab/friends-on", 6, "img:tab/friends-new");
                tabs.tlv(2, "Portal", 3, "moportal:Main", 4, "img:tab/portal", 5, "img:tab/portal-on", 6, "img:tab/portal-new");
                return new Page("Home", url).el(6, 1, tabs.bytes()).bytes();
            }
            case "moportal:main": case "moportal:": {
                // a home tab: its links open in a new browser session (moapp:), where Back and Home Screen work
                Page pg = new Page("Quillmoor", url).heading("Hello, " + me.name).text("Your PIN: " + me.pin);
                int posts = sv.visible(me.name).size(), friends = st.friendsOf(me.name).size();
                return pg.sep()
                        .link("News Feed", posts + " posts from you and your friends", "moapp:moportal:Feed", "img:tab/feed")
                        .link("People", friends + " friends", "moapp:moportal:People", "img:avatar/" + me.name)
                        .link("Post a Status", "Tell your friends what's new", "moapp:moeventfeed:PostForm", null)
                        .link("Chat Rooms", st.rooms.size() + " rooms", "moapp:moportal:Rooms", null)
                        .link("Feedback", "Write to us", "moapp:moportal:Feedback", null)
                        .link("Plan a Meeting", "A title and a date", "moapp:moportal:Meeting", null)
                        .link("Board", "Messages for everyone", "moapp:moportal:Board", null)
                        .link("Slow Page", "Takes three seconds to come", "moapp:moportal:Slow", null)
                        .link("Phone Book & SMS", "Back up contacts, invite friends", "moapp:moportal:Phone", null)
                        .link("Photos & Sounds", "Take a photo, record, listen, view", "moapp:moportal:Media", null)
                        .link("My Uploads", "Pictures and sounds you sent", "moapp:moportal:Uploads", null)
                        .link("Refresh", "Load the home tabs again", "mohomepage:Refresh?force=1", null).bytes();
            }
            case "moportal:feed": case "moeventfeed:mine": {
                boolean mine = cmd.endsWith("mine");
                Page pg = new Page(mine ? "My Posts" : "News Feed", url).link("Post a Status", null, "moeventfeed:PostForm", null).sep();
                for (Store.Post x : sv.visible(me.name))
                    if (!mine || x.author.equals(me.name))
                        pg.link(x.author, x.text, "moeventfeed:View?id=" + x.id, "img:avatar/" + x.author);
                return pg.bytes();
            }
            case "moeventfeed:view": {
                Store.Post x = visiblePost(me, p.get("id"));
                if (x == null) return new Page("Post", url).text("This post is not available.").bytes();
                Page pg = new Page("Post", url);
                pg.o.raw(postBody(x));
                pg.link(x.likers.contains(me.name) ? "Unlike" : "Like", x.likers.size() + " likes", "moeventfeed:Like?id=" + x.id, null).sep();
                for (Store.Comment c : x.comments) pg.link(c.author, c.text, "mochat:ViewFriendHomepage?userId=" + st.user(c.author).id, null);
                pg.hidden("id", String.valueOf(x.id)).input("Comment", "text", "").submit("Send", "moeventfeed:Comment");
                return pg.bytes();
            }
            case "moeventfeed:like": {
                Store.Post x = visiblePost(me, p.get("id"));
                if (x == null) return new Page("Like", url).text("This post is not available.").bytes();
                boolean now;
                synchronized (st) { now = x.likers.add(me.name) || !x.likers.remove(me.name); st.save(); }
                sv.push(me.name, Services.FEED, new byte[] {21});  // the liker's feed reloads; others see it on their next reload
                return new Page("Like", url).text(now ? "You like this post." : "You no longer like this post.")
                        .link("Back to the post", null, "moeventfeed:View?id=" + x.id, null).bytes();
            }
            case "moeventfeed:comment": {
                Store.Post x = visiblePost(me, p.get("id"));
                String text = p.getOrDefault("text", "").trim();
                if (x == null || text.isEmpty()) return new Page("Comment", url).text("Nothing was posted.").bytes();
                Store.Comment c = new Store.Comment();
                c.author = me.name; c.text = text; c.time = System.currentTimeMillis();
                synchronized (st) { x.comments.add(c); st.save(); }
                sv.feedChanged(x.author);
                return new Page("Comment", url).text("Your comment was posted.").link("Back to the post", null, "moeventfeed:View?id=" + x.id, null).bytes();
            }
            case "moeventfeed:postform":
                return new Page("Post a Status", url).input("What's on your mind?", "text", "").submit("Post", "moeventfeed:DoPost")
                        .link("Quick Post", "Write it in one go", "quickinput?initialText=\tmaxSize=140\tsmileys=1\turl=moeventfeed:DoPost", null).bytes();
            case "moeventfeed:dopost": {
                String text = p.getOrDefault("text", "").trim();
                if (text.isEmpty()) return new Page("Post a Status", url).text("Please write something first.").link("Try again", null, "moeventfeed:PostForm", null).bytes();
                Store.Post x = sv.post(me.name, text, null);
                return new Page("Posted", url).text("Posted: " + x.text).link("View the post", null, "moeventfeed:View?id=" + x.id, null).bytes();
            }
            case "moportal:people": case "mochat:searchforfriends": {
                String query = p.getOrDefault("q", "").trim().toLowerCase();
                Page pg = new Page("Find People", url).input("Name or PIN", "q", query).submit("Search", "mochat:SearchForFriends").sep();
                int n = 0;
                synchronized (st) {
                    for (Store.User x : st.users.values())
                        if (x != me && (query.isEmpty() || x.name.contains(query) || x.pin.equalsIgnoreCase(query))) {
                            pg.link(x.name, (st.friends(me.name, x.name) ? "Friend, " : "") + Services.STATUS[sv.status(x)],
                                    "mochat:ViewFriendHomepage?userId=" + x.id, "img:avatar/" + x.name);
                            n++;
                        }
                }
                return (n == 0 ? pg.text("Nobody found.") : pg).bytes();
            }
            case "mochat:viewfriendhomepage": case "mochatroom:viewpeerdetails": {
                Store.User x = p.containsKey("username") ? st.user(p.get("username")) : st.user(parse(p.get("userId")));
                if (x == null) return new Page("Profile", url).text("No such user.").bytes();
                boolean friend = st.friends(me.name, x.name);
                Page pg = new Page(x.name, url).link(x.name, "PIN " + x.pin + ", " + Services.STATUS[sv.status(x)], "mochat:ViewFriendHomepage?userId=" + x.id, "img:avatar/" + x.name);
                if (friend) pg.link("Chat", null, "mochat:StartChat?userId=" + x.id + "\tnickname=" + x.name, null)
                        .link("Chat History", null, "moapp:mochat:ShowHistory?friendId=" + x.id, null);
                else if (x != me) pg.link("Add as Friend", null, "moportal:AddFriend?pin=" + x.pin, null);
                pg.sep();
                for (Store.Post y : sv.visible(me.name)) if (y.author.equals(x.name)) pg.link(time(y.time), y.text, "moeventfeed:View?id=" + y.id, null);
                return pg.bytes();
            }
            case "moportal:addfriend": {
                Object[] r = sv.addByPin(me, p.getOrDefault("pin", ""));
                String[] texts = {(String) r[2], "A friend request was sent.", "That is not a valid PIN.", "This friend is already in your list.", (String) r[2]};
                return new Page("Add Friend", url).text(texts[(Integer) r[0]]).link("Back", null, "moportal:People", null).bytes();
            }
            case "mochat:showhistory": {
                Store.User x = st.user(parse(p.get("friendId")));
                Page pg = new Page("Chat History", url);
                if (x == null) return pg.text("No such friend.").bytes();
                int n = 0;
                synchronized (st) {
                    for (Store.Chat c : st.chats)
                        if (c.action == 0 && (c.from.equals(me.name) && c.to.equals(x.name) || c.from.equals(x.name) && c.to.equals(me.name))) {
                            pg.el(2, 21, c.from, 4, Wire.str(c.data), 6, time(c.time));
                            n++;
                        }
                }
                return (n == 0 ? pg.text("No messages yet.") : pg).bytes();
            }
            case "moportal:rooms": {
                Page pg = new Page("Chat Rooms", url);
                for (Store.Room r : st.rooms) {
                    int n;
                    synchronized (sv.roomMembers) { n = sv.roomMembers.getOrDefault(r.id, java.util.Collections.emptySet()).size(); }
                    pg.link(r.name, n + " people" + (r.password != null ? ", password" : ""), "mochatroom:Join?ROOMID=" + r.id + "\tROOMNAME="
                            + r.name + "\tPASSWORD=\tSERVICETYPE=" + Services.ROOMS, null);
                }
                return pg.bytes();
            }
            case "moportal:board": {
                Page pg = new Page("Board", url, "board").heading("Board");
                synchronized (board) { for (String m : board) pg.text(m); }
                // page script: a call (browser sub 11) whose answer the page shows in a message box
                pg.el(7, 1, "call?key=count\turl=moportal:BoardCount\n@linkcount\nshowMsgBox?msg=$0\tautoDismiss=1");
                return pg.input("Message", "text", "").submit("Post", "moportal:BoardPost")
                        .link("Ring Everyone", "A message box on their board", "moportal:BoardRing", null)
                        .el(2, 1, "clear", 21, "Clear the Board", 22, 8, 90, "moportal:BoardClear", 31, "Clear all messages?").bytes();
            }
            case "moportal:boardclear":
                synchronized (board) { board.clear(); }
                return page(s, "moportal:Board", "moportal:board", new LinkedHashMap<>());
            case "moportal:slow":
                return new Page("Slow Page", url).text("This page took three seconds.").bytes();
            case "moportal:boardpost": case "moportal:boardring": {
                String text = p.getOrDefault("text", "").trim();
                byte[] push;
                if (cmd.endsWith("ring")) {           // 50: a script for the open board pages
                    push = new Wire.Out().u8(50).str8("board").str16("showMsgBox?msg=" + me.name + " rings the board").str16("Board").str16("").u8(0).bytes();
                } else if (!text.isEmpty()) {         // 52: the open board pages reload, the note goes to the status bar
                    synchronized (board) { board.add(me.name + ": " + text); }
                    push = new Wire.Out().u8(52).str8("board").str16("Board").str16("").str16("").u8(1).str16(me.name + ": " + text).bytes();
                } else push = null;
                if (push != null) for (Store.User u : st.users.values()) if (u != me) sv.push(u.name, Services.BROWSER, push);
                return page(s, "moportal:Board", "moportal:board", new LinkedHashMap<>());
            }
            case "moportal:meeting":
                return new Page("Plan a Meeting", url).hidden("kind", "meeting").input("What", "title", "")
                        .date("When", "date", System.currentTimeMillis()).submit("Save", "moportal:MeetingDone").bytes();
            case "moportal:meetingdone": {
                String title = p.getOrDefault("title", "").trim();
                if (title.isEmpty()) return new byte[0];           // the form needs a title: no page, the client keeps the form
                long when = Long.parseLong(p.getOrDefault("date", "0"));
                return new Page("Meeting Saved", url).heading(title).text("On " + new SimpleDateFormat("EEE d MMM yyyy").format(new Date(when)))
                        .text("Kind: " + p.getOrDefault("kind", "")).link("Plan Another", null, "moportal:Meeting", null).bytes();
            }
            case "moportal:feedback":
                return new Page("Feedback", url).hidden("topic", "feedback").input("Your name", "name", me.name)
                        .input("Message", "message", "").submit("Send", "moportal:FeedbackDone").bytes();
            case "moportal:media":
                return new Page("Photos & Sounds", url)
                        .link("Take a Photo", "Upload a picture from the camera", "snapshot?url=moportal:Upload", null)
                        .link("Record a Sound", "Upload a recording, 30 seconds at most", "recordAudio?url=moportal:Upload", null)
                        .link("Listen", "A chime from the server", "playAudio?url=snd:chime", null)
                        .link("View a Picture", "Full screen, to save on the phone", "viewImage?url=img:photo/lake.png", null)
                        .link("Upload a File", "From the phone, in parts", "uploadFile?url=moportal:Uploads", null)
                        .link("My Uploads", "Pictures and sounds you sent", "moportal:Uploads", null).bytes();
            case "moportal:feedbackdone": case "moportal:upload": {
                Page pg = new Page("Thank You", url).heading("Thank you, " + p.getOrDefault("name", me.name) + ".").text("We received:");
                for (Map.Entry<String, String> e : p.entrySet()) {
                    if (e.getValue().startsWith("upload:")) {
                        String f = e.getValue().substring(7);
                        pg.link(f, st.uploadFile(f).length() + " bytes", open(f), f.endsWith(".wav") || f.endsWith(".amr") ? null : "img:upload/" + f);
                    } else pg.text(e.getKey() + ": " + e.getValue());
                }
                return pg.link("Home", null, "moportal:Main", null).bytes();
            }
            case "moportal:uploads": {
                Page pg = new Page("My Uploads", url);
                String[] files = st.uploads.list();
                if (files != null) {
                    Arrays.sort(files);
                    for (String f : files)
                        if (f.startsWith(me.name + "-"))
                            pg.link(f, st.uploadFile(f).length() + " bytes", open(f), null);
                }
                return pg.bytes();
            }
            case "moportal:phone": {
                List<String[]> kept = st.contactsOf(me.name);
                String invite = "Join me on Quillmoor! My PIN is " + me.pin;
                Page pg = new Page("Phone Book & SMS", url).heading("Phone book")
                        .link("Back Up Phone Book", "Send your phone's contacts to Quillmoor", "uploadContacts?url=moportal:ContactsSaved\timport=1", null)
                        .link("Restore Phone Book", kept.size() + " contacts kept on Quillmoor", "downloadContacts?url=moportal:PhoneBook\turlAfter=moportal:Phone", null)
                        .heading("Invite friends")
                        .link("Invite from Phone Book", "Pick contacts, edit and send", "sendSMS?sms=" + invite + "\tsignature=- " + me.name
                                + "\turlAfter=moportal:Invited?sent=[SENT]&unsent=[UNSENT]", null);
                for (String[] c : kept)
                    if (!c[3].isEmpty())
                        pg.link("Invite " + c[1], c[3], "sendSMS?to=" + c[3] + "\tsms=" + invite + "\tnoEdit=1\turlOnSuccess=moportal:Invited?sent="
                                + encode(c[3]) + "\turlOnFailure=moportal:Invited?unsent=" + encode(c[3]), null);
                pg.heading("Friends and contacts")
                        .link("Greet Friends", "Pick friends to say hello to", "moportal:Greet", null)
                        .link("Invite a Phone Contact", "Pick one contact with a mobile number", "moportal:InviteContact", null)
                        .link("Invite Phone Contacts", "Pick several contacts", "moportal:InviteContacts", null)
                        .link("Add a Friend to Phone Book", "Pick a friend", "moportal:AddFriendToPhone", null);
                return pg.heading("Quillmoor help")
                        .link("Call Help", HELP_NUMBER, "tel:" + HELP_NUMBER, null)
                        .link("Text Help", "Write an SMS", "sms:" + HELP_NUMBER + ";Hello Quillmoor;- " + me.name + ";1", null)
                        .link("Quick Hello", "Sends at once", "autosms:" + HELP_NUMBER + ";Hello from " + me.name + ";1", null)
                        .link("Website", "www.quillmoor.example", "native:http://www.quillmoor.example/", null)
                        .link("Help Pages", "In the phone's browser", "platformRequest://http://www.quillmoor.example/help", null)
                        .link("Portal in a New Window", null, "openUrl?url=moportal:Main", null)
                        .link("Rooms Overlay", null, "openOverlay?url=moportal:Rooms", null).bytes();
            }
            case "moportal:greet": {
                if (!p.containsKey("friends"))
                    return new Page("Greet Friends", url).text("Choose the friends to greet.")
                            .script("pickFriends?multi=1\tstate=1\n@state1\nmoportal:Greet?friends=$0").bytes();
                List<String> names = new java.util.ArrayList<>();
                for (Store.User f : pickedFriends(me, p.get("friends"))) names.add(f.name);
                if (names.isEmpty()) return new Page("Greet Friends", url).text("No friend was chosen.").link("Back", null, "moportal:Phone", null).bytes();
                Store.Post x = sv.post(me.name, "Hello, " + String.join(", ", names) + "!", null);
                return new Page("Greet Friends", url).text("Posted: " + x.text).link("View the post", null, "moeventfeed:View?id=" + x.id, null).bytes();
            }
            case "moportal:invitecontact": case "moportal:invitecontacts": {
                boolean many = cmd.endsWith("s");
                if (!p.containsKey("contacts"))
                    return new Page("Invite", url).text("Choose " + (many ? "the contacts" : "a contact") + " to invite.")
                            .script((many ? "pickContacts?params=2\n@params2\n" : "pickContact?mask=4\tparams=1\n@params1\n") + url + "?contacts=$0").bytes();
                Page pg = new Page("Invite", url);
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{[^{}]*\\}").matcher(p.get("contacts"));
                while (m.find()) {
                    String name = json(m.group(), "name"), mobile = json(m.group(), "mobile");
                    if (mobile.isEmpty()) pg.text(name + " has no mobile number.");
                    else pg.link("Invite " + name, mobile, "sendSMS?to=" + mobile + "\tsms=Join me on Quillmoor! My PIN is " + me.pin
                            + "\tnoEdit=1\turlOnSuccess=moportal:Invited?sent=" + encode(mobile) + "\turlOnFailure=moportal:Invited?unsent=" + encode(mobile), null);
                }
                return pg.bytes();
            }
            case "moportal:addfriendtophone": {
                if (!p.containsKey("friends"))
                    return new Page("Phone Book", url).text("Choose the friend to add to your phone book.")
                            .script("pickFriends?state=2\n@state2\nmoportal:AddFriendToPhone?friends=$0").bytes();
                Page pg = new Page("Phone Book", url);
                StringBuilder script = new StringBuilder();
                for (Store.User f : pickedFriends(me, p.get("friends"))) {
                    script.append("addContact?name=").append(f.name).append("\temail=").append(f.name).append("@quillmoor.example\n");
                    pg.text(f.name + " is added to your phone book.");
                }
                return pg.script(script.toString()).link("Back", null, "moportal:Phone", null).bytes();
            }
            case "moportal:contactssaved": {
                String[] n = p.getOrDefault("contacts", "0/0").split("/");
                Page pg = new Page("Phone Book Saved", url).text(n[0] + " contacts received, " + n[1] + " new.");
                for (String[] c : st.contactsOf(me.name)) pg.text(c[1]);
                return pg.link("Back", null, "moportal:Phone", null).bytes();
            }
            case "moportal:invited": {
                String sent = p.getOrDefault("sent", ""), unsent = p.getOrDefault("unsent", "");
                Page pg = new Page("Invitations", url);
                if (!sent.isEmpty()) pg.text("Invitation sent to " + sent + ".");
                if (!unsent.isEmpty()) pg.text("Could not send to " + unsent + ".");
                return pg.link("Back", null, "moportal:Phone", null).bytes();
            }
            case "mohomepage:showsettings": {                   // the phone's own settings page, then rows whose value the phone fills in ($: right text)
                Page pg = new Page("Settings", url).link("General Settings", null, "mohomepage:ShowSettings", null);
                for (String[] i : new String[][] {{"Phone model", "$:PHONE_MODEL"}, {"Version", "$:VER"}})
                    pg.el(2, 1, i[1], 21, i[0], 6, i[1], 22, 0x100);
                return pg.bytes();
            }
            case "moim:editaccount": case "moim:doeditaccount": case "moim:deleteaccount": case "moim:doaddaccount":
                return imPage(s, url, cmd, p);
            case "moim:showhistory":
                return new Page("History", url).text("History of outside IM networks is not kept.").bytes();
            default:
                if (cmd.startsWith("moim:addaccount")) return imPage(s, url, "moim:addaccount", p);
                return new Page("Not Found", url).text("Page not found: " + url).link("Home", null, "moportal:Main", null).bytes();
        }
    }

    /** The IM gateway stand-in's account forms: accounts are kept in the data file and listed by IM sub 6. */
    private byte[] imPage(Server.Session s, String url, String cmd, Map<String, String> p) {
        String me = s.user.name;
        int type = parse(p.containsKey("accountType") ? p.get("accountType") : p.getOrDefault("type", url.replaceAll("(?i).*AddAccount(\\d+).*", "$1")));
        String uid = p.getOrDefault("accountId", "").trim();
        Services sv = srv.services;
        switch (cmd) {
            case "moim:addaccount":
                return new Page("Add " + Services.imName(type), url).hidden("type", String.valueOf(type))
                        .input("Account (e-mail)", "accountId", "").input("Password", "password", "")
                        .submit("Add", "moim:DoAddAccount").bytes();
            case "moim:editaccount": {
                Store.Im a = sv.account(me, type, uid);
                if (a == null) return new Page("Account", url).text("No such account.").bytes();
                return new Page("Edit " + Services.imName(type), url).hidden("accountType", String.valueOf(type)).hidden("accountId", uid)
                        .input("Display name", "nick", a.nick).input("Password", "password", a.password)
                        .submit("Save", "moim:DoEditAccount").link("Delete Account", null, "moim:DeleteAccount?accountType=" + type + "\taccountId=" + uid, null).bytes();
            }
            case "moim:doaddaccount": case "moim:doeditaccount": {
                if (uid.isEmpty() || type <= 0) return new Page("Account", url).text("Please enter the account.").bytes();
                synchronized (st) {
                    Store.Im a = sv.account(me, type, uid);
                    if (a == null) {
                        a = new Store.Im();
                        a.owner = me; a.type = type; a.uid = uid; a.nick = uid.replaceAll("@.*", "");
                        st.ims.add(a);
                    }
                    a.password = p.getOrDefault("password", a.password == null ? "" : a.password);
                    if (p.containsKey("nick")) a.nick = p.get("nick");
                    st.save();
                }
                sv.accountsChanged(me);
                return new Page("Account", url).text(Services.imName(type) + " account " + uid + " saved.").bytes();
            }
            default: {
                Store.Im a = sv.account(me, type, uid);
                if (a != null) synchronized (st) { st.ims.remove(a); st.save(); }
                sv.accountsChanged(me);
                return new Page("Account", url).text(a == null ? "No such account." : "Account " + uid + " deleted.").bytes();
            }
        }
    }

    private Store.Post visiblePost(Store.User me, String id) {
        for (Store.Post x : srv.services.visible(me.name)) if (String.valueOf(x.id).equals(id)) return x;
        return null;
    }

    static int parse(String s) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return -1; }
    }

    /** The elements of one post (author row, picture). */
    byte[] postBody(Store.Post x) {
        Page pg = new Page("", "");
        pg.o.b.reset();
        pg.o.raw(postElement(x));
        if (x.image != null) pg.el(2, 1, "pic:" + x.id, 22, 8, 90, "viewImage?url=upload/" + x.image, 33, "upload/" + x.image, 29, (short) 64, 30, (short) 64);
        return pg.bytes();
    }

    /** One post as one page element (a feed entry's content): author, text, counters, time, avatar, picture. */
    byte[] postElement(Store.Post x) {
        Page pg = new Page("", "");
        pg.o.b.reset();
        Object[] f = {1, "post:" + x.id, 21, x.author, 4, x.text, 5, x.likers.size() + " likes, " + x.comments.size() + " comments",
                6, time(x.time), 22, 8, 24, x.id, 32, "img:avatar/" + x.author, 29, (short) 32, 30, (short) 32};
        if (x.image != null) {
            f = Arrays.copyOf(f, f.length + 6);
            System.arraycopy(new Object[] {42, "upload/" + x.image, 44, (short) 48, 45, (short) 48}, 0, f, f.length - 6, 6);
        }
        return pg.el(2, f).bytes();
    }
}
