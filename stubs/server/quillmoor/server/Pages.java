// Stand-in replacement for the gone Quillmoor server: browser service 29 and the pages it renders (PROTOCOL.md §4.6, §5).
package quillmoor.server;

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

/**
 * Page bytes (no compression): TLV page header (1 title, 2 url, 3 base url, 4 cache seconds i32), then elements
 * until the end, each u8 kind + TLV fields. Kinds: 1 text, 2 list item, 3 separator, 4 hidden value,
 * 5 timestamp, 6 carousel, 8 input field, 9 submit button. Base element fields: 90 action (link), 93 form action,
 * 94 form method. Input field: 1 name, 2 initial value, 3 label, 4 max length i16. Submit button: 1 name,
 * 2 label, 93 form action, 94 method. Image urls are "img:avatar/NAME", "img:tab/NAME", "img:upload/FILE".
 */
final class Pages {
    final Server srv;
    final Store st;

    Pages(Server srv) { this.srv = srv; this.st = srv.store; }

    /** Page writer. */
    static final class Page {
        final Wire.Out o = new Wire.Out();
        Page(String title, String url) { o.tlv(1, title, 2, url, 4, 0); }
        Page el(int kind, Object... kv) { o.u8(kind).tlv(kv); return this; }
        Page text(String t) { return el(1, 2, t); }
        Page heading(String t) { return el(1, 2, t, 4, (byte) 1); }
        Page sep() { return el(3, 1, 0); }
        Page link(String title, String line, String action, String image) {
            if (image == null) return el(2, 1, action, 21, title, 4, line == null ? "" : line, 22, 8, 90, action);
            return el(2, 1, action, 21, title, 4, line == null ? "" : line, 22, 8, 90, action, 32, image, 29, (short) 32, 30, (short) 32);
        }
        Page hidden(String name, String value) { return el(4, 1, name, 2, value); }
        Page input(String label, String name, String value) {
            text(label);
            return el(8, 1, name, 2, value == null ? "" : value, 3, label, 4, (short) 500);
        }
        Page submit(String label, String action) { return el(9, 1, "submit", 2, label, 93, action, 94, "POST"); }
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
                    if (name.startsWith("mobinary:")) f.put(name, "upload:" + store(s, name.substring(9), v));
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
                File f = uploadOf(url);
                byte[] data = f != null && f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
                s.reply(rid, Services.BROWSER, new Wire.Out().u8(10).str16(page).str16(url).str8(contentType(url)).var(data).bytes());
                break;
            }
            case 11: {                                          // script link call: the page's title text comes back
                String title = in.str16(), url = in.varStr();
                s.reply(rid, Services.BROWSER, new Wire.Out().u8(11).str16(title).var("OK " + url).bytes());
                break;
            }
            case 12: {                                          // upload chunk: key, uploadId, file name, total, offset, data
                in.str16();
                String id = in.str8(), name = in.str16();
                in.i32();
                int offset = in.i32();
                byte[] data = in.var();
                try (RandomAccessFile f = new RandomAccessFile(st.uploadFile(id + "-" + name), "rw")) {
                    f.seek(offset);
                    f.write(data);
                }
                s.reply(rid, Services.BROWSER, new Wire.Out().u8(12).u8(0).bytes());
                break;
            }
            case 13: s.reply(rid, Services.BROWSER, new Wire.Out().u8(13).u8(0).i32(0).i32(0).bytes()); break;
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
        String ext = data.length > 1 && data[0] == (byte) 0xff ? ".jpg" : data.length > 1 && data[0] == (byte) 0x89 ? ".png" : ".amr";
        String name = (s.user == null ? "anon" : s.user.name) + "-" + System.currentTimeMillis() + "-" + tag + ext;
        File f = st.uploadFile(name);
        Files.write(f.toPath(), data);
        return f.getName();
    }

    File uploadOf(String url) {
        int i = url.indexOf("upload/");
        return i < 0 ? null : st.uploadFile(url.substring(i + 7));
    }

    static String contentType(String url) {
        String u = url.toLowerCase();
        return u.endsWith(".amr") ? "audio/amr" : u.endsWith(".png") ? "image/png" : u.endsWith(".jpg") ? "image/jpeg"
                : u.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
    }

    /** Image bytes for an image url; width/height 0 = the kind's default size. */
    byte[] image(String url, int w, int h) throws IOException {
        File f = uploadOf(url);
        if (f != null && f.isFile()) return Files.readAllBytes(f.toPath());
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
                tabs.tlv(2, "Feed", 3, "moeventfeed:ShowMain", 4, "img:tab/feed", 6, "img:tab/feed-on");
                tabs.tlv(2, "Friends", 3, "moim:ShowAllContacts", 4, "img:tab/friends", 6, "img:tab/friends-on");
                tabs.tlv(2, "Portal", 3, "moportal:Main", 4, "img:tab/portal", 6, "img:tab/portal-on");
                return new Page("Home", url).el(6, 1, tabs.bytes()).bytes();
            }
            case "moportal:main": case "moportal:": {
                Page pg = new Page("Quillmoor", url).heading("Hello, " + me.name).text("Your PIN: " + me.pin);
                int posts = sv.visible(me.name).size(), friends = st.friendsOf(me.name).size();
                return pg.sep()
                        .link("News Feed", posts + " posts from you and your friends", "moportal:Feed", "img:tab/feed")
                        .link("People", friends + " friends", "moportal:People", "img:avatar/" + me.name)
                        .link("Post a Status", "Tell your friends what's new", "moeventfeed:PostForm", null)
                        .link("Chat Rooms", st.rooms.size() + " rooms", "moportal:Rooms", null)
                        .link("Feedback", "Write to us", "moportal:Feedback", null)
                        .link("Take a Photo", "Upload a picture from the camera", "snapshot?url=moportal:Upload", null)
                        .link("My Uploads", "Pictures and sounds you sent", "moportal:Uploads", null).bytes();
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
                return new Page("Post a Status", url).input("What's on your mind?", "text", "").submit("Post", "moeventfeed:DoPost").bytes();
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
                            pg.el(5, 1, "c" + n++, 2, c.from, 3, Wire.str(c.data), 4, 0, 5, c.time);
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
            case "moportal:feedback":
                return new Page("Feedback", url).hidden("topic", "feedback").input("Your name", "name", me.name)
                        .input("Message", "message", "").submit("Send", "moportal:FeedbackDone").bytes();
            case "moportal:feedbackdone": case "moportal:upload": {
                Page pg = new Page("Thank You", url).heading("Thank you, " + p.getOrDefault("name", me.name) + ".").text("We received:");
                for (Map.Entry<String, String> e : p.entrySet()) {
                    if (e.getValue().startsWith("upload:")) {
                        String f = e.getValue().substring(7);
                        pg.link(f, st.uploadFile(f).length() + " bytes", "viewImage?url=img:upload/" + f, "img:upload/" + f);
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
                            pg.link(f, st.uploadFile(f).length() + " bytes", (f.endsWith(".amr") || f.endsWith(".mp3") ? "playAudio?url=" : "viewImage?url=") + "upload/" + f, null);
                }
                return pg.bytes();
            }
            case "mohomepage:showsettings": {
                String[][] items = {{"Language", "$:LANG"}, {"Font size", "$:FONT_SIZE"}, {"Sound volume", "$:VOLUME"},
                        {"Clock", "$:CLOCK"}, {"Alert - Vibration", "$:VIBRATION"}, {"Alert - Audio", "$:AUDIO_ALERT"}, {"Version", "$:VER"}};
                Page pg = new Page("Settings", url);
                for (String[] i : items) pg.link(i[0], null, i[1], null);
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

    /** The elements of one post (author row, picture, counters). */
    byte[] postBody(Store.Post x) {
        Page pg = new Page("", "");
        pg.o.b.reset();
        pg.el(2, 1, "post:" + x.id, 21, x.author, 4, x.text, 5, x.likers.size() + " likes, " + x.comments.size() + " comments",
                6, time(x.time), 22, 8, 24, x.id, 90, "moeventfeed:View?id=" + x.id, 32, "img:avatar/" + x.author, 29, (short) 32, 30, (short) 32);
        if (x.image != null) pg.el(2, 1, "pic:" + x.id, 22, 8, 90, "viewImage?url=upload/" + x.image, 33, "upload/" + x.image, 29, (short) 64, 30, (short) 64);
        return pg.bytes();
    }

    /** A feed entry's page bytes: header + the post's elements. */
    byte[] postEntry(Store.Post x) {
        Page pg = new Page(x.author, "moeventfeed:View?id=" + x.id);
        pg.o.raw(postBody(x));
        return pg.bytes();
    }
}
