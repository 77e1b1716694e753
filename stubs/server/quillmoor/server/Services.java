// Stand-in replacement for the gone Quillmoor server: the services (all but the browser).
package quillmoor.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Service ids: 18 system, 5 IM gateway, 29 browser (Pages), 30 feed, 31 community (friends, chat, file
 * transfer), 32 rooms, 42 SMS report. Records are u8 sub-type + body; community and feed bodies are the values in
 * order (Integer i32, Short i16, Byte u8, String/ChatEntry str16, byte[] bin32, menus as u8 n x (str8 label,
 * str16 action, u8 0)).
 */
final class Services {
    static final int SYSTEM = 18, IM = 5, BROWSER = 29, FEED = 30, COMMUNITY = 31, ROOMS = 32, SMS = 42;
    static final int DELIVERED = 1, READ = 2;

    final Server srv;
    final Store st;
    final Map<Integer, Set<Server.Session>> roomMembers = new HashMap<>();
    final Map<String, Object[]> transfers = new HashMap<>();   // transferId -> {from, to, fileName, File, accepted}

    Services(Server srv) { this.srv = srv; this.st = srv.store; }

    void dispatch(Server.Session s, String rid, int service, byte[] rec) throws IOException {
        Wire.In in = new Wire.In(rec);
        if (s.user == null && service != BROWSER) return;
        switch (service) {
            case SYSTEM: system(s, in); break;
            case IM: im(s, rid, in); break;
            case BROWSER: srv.pages.handle(s, rid, in); break;
            case FEED: feed(s, rid, in); break;
            case COMMUNITY: community(s, rid, in); break;
            case ROOMS: rooms(s, rid, in); break;
            case SMS: sms(s, in); break;
            default:
                for (Store.Room r : st.rooms) if (r.id == service) { rooms(s, rid, in); return; }
                System.out.println("ignored service " + service);
        }
    }

    void onLogin(Server.Session s) {
        if (srv.sessionsOf(s.user.name).size() == 1) presenceChanged(s.user);
        synchronized (st) {
            boolean changed = false;
            for (Store.Chat c : st.chats)
                if (!c.delivered && c.to.equals(s.user.name)) { deliver(c); changed = true; }
            if (changed) st.save();
        }
    }

    void onLogout(Server.Session s) {
        synchronized (roomMembers) {
            for (Map.Entry<Integer, Set<Server.Session>> e : roomMembers.entrySet())
                if (e.getValue().remove(s)) roomSend(e.getKey(), s, 19, new Wire.Out().i32(e.getKey()).var(s.user.name).bytes());
        }
        if (!srv.online(s.user.name)) presenceChanged(s.user);
    }

    private void system(Server.Session s, Wire.In in) throws IOException {
        int sub = in.u8();
        if (sub == 11) s.userAgent = in.str16();
        else if (sub == 7) System.out.println("client text from " + s.name() + ": " + in.str16());
    }

    static Wire.Out menu(Wire.Out o, String... labelAction) {
        o.u8(labelAction.length / 2);
        for (int i = 0; i < labelAction.length; i += 2) o.str8(labelAction[i]).str16(labelAction[i + 1]).u8(0);
        return o;
    }

    // ================================================================ community (31): friends by PIN, chat

    int status(Store.User u) { return srv.online(u.name) ? u.presence : 0; }

    static final String[] STATUS = {"Offline", "Online", "Away", "Busy"};

    /** ChatEntry: TAB-separated key=value list. flags 1 pictures, 2 files, 4 ping, 8 delivery receipts. */
    String entry(Store.User u, String extra) {
        int status = status(u);
        return "userId=" + u.id + "\tnickname=" + u.name + "\tpin=" + u.pin + "\tstatus=" + status
                + "\tstatusText=" + STATUS[status] + "\tflags=15" + (extra == null ? "" : "\t" + extra);
    }

    void push(String user, int service, byte[] rec) {
        for (Server.Session x : srv.sessionsOf(user)) x.reply(null, service, rec);
    }

    byte[] list(List<String> entries) {
        Wire.Out o = new Wire.Out().u8(102).i16(entries.size());
        for (String e : entries) o.str16(e);
        return o.bytes();
    }

    /** Tells every online friend (and the user's own other sessions) the user's current status. */
    void presenceChanged(Store.User u) {
        for (Store.User f : st.friendsOf(u.name)) push(f.name, COMMUNITY, list(Collections.singletonList(entry(u, null))));
    }

    private void community(Server.Session s, String rid, Wire.In in) throws IOException {
        Store.User me = s.user;
        int sub = in.u8();
        switch (sub) {
            case 1: {                                   // chat: i32 friendId, u8 action, bin32 data
                Store.User to = st.user(in.i32());
                int action = in.u8();
                byte[] data = in.avail() > 0 ? in.bin32() : new byte[0];
                if (to == null || !st.friends(me.name, to.name)) return;
                if (action == 0 || action == 2) {
                    Store.Chat c = new Store.Chat();
                    c.from = me.name; c.to = to.name; c.msgId = rid == null ? "" : rid; c.action = action;
                    c.data = data; c.time = System.currentTimeMillis();
                    synchronized (st) { st.chats.add(c); if (srv.online(to.name)) deliver(c); st.save(); }
                } else {                                // 4 typing, 5 buzz, 6 read mark: forwarded only
                    for (Server.Session x : srv.sessionsOf(to.name))
                        x.reply(rid, COMMUNITY, new Wire.Out().u8(1).i32(me.id).u8(action).bin32(data).bytes());
                }
                break;
            }
            case 8: {                                   // delete friend (102 only adds: each side's list drops it at its next load)
                Store.User f = st.user(in.i32());
                if (f == null) return;
                synchronized (st) { st.friends.remove(Store.pair(me.name, f.name)); st.save(); }
                break;
            }
            case 28: {                                  // avatar: i32 userId (0 = me), i16 size, i16 0
                int id = in.i32();
                int size = in.avail() >= 2 ? in.u16() : 32;
                Store.User u = id == 0 ? me : st.user(id);
                if (u == null) return;
                size = size <= 0 ? 32 : size;
                s.reply(rid, COMMUNITY, new Wire.Out().u8(28).i32(u.id).bin32(Wire.picture(u.name, size, size, 0)).bytes());
                break;
            }
            case 101: {                                 // friend list -> 102 (friends, then requests to me)
                List<String> l = new ArrayList<>();
                for (Store.User f : st.friendsOf(me.name)) l.add(entry(f, null));
                synchronized (st) {
                    for (String r : st.requests) {
                        String[] p = r.split("\t");
                        Store.User from = st.user(p[0]);
                        if (p[1].equals(me.name) && from != null) l.add(entry(from, "request=1"));
                    }
                }
                s.reply(rid, COMMUNITY, list(l));
                List<Map.Entry<String, Object[]>> offers;               // files waiting for me, now that my friends are known
                synchronized (transfers) { offers = new ArrayList<>(transfers.entrySet()); }
                for (Map.Entry<String, Object[]> t : offers)
                    if (me.name.equals(t.getValue()[1])) s.reply(null, COMMUNITY, offer(t.getKey(), t.getValue()));
                break;
            }
            case 104: s.reply(rid, COMMUNITY, new Wire.Out().u8(106).str16(entry(me, null)).bytes()); break;
            case 105: {
                Object[] r = addByPin(me, in.str16());
                Wire.Out o = new Wire.Out().u8(105).u8((Integer) r[0]).str16((String) r[1]);
                if (r[2] != null) o.str16((String) r[2]);
                s.reply(rid, COMMUNITY, o.bytes());
                break;
            }
            case 107: case 108: {                       // accept / decline request from userId
                Store.User from = st.user(in.i32());
                if (from == null) return;
                synchronized (st) {
                    if (!st.requests.remove(from.name + "\t" + me.name)) return;
                    if (sub == 107) st.friends.add(Store.pair(from.name, me.name));
                    st.save();
                }
                if (sub == 108) break;                  // the client drops the row itself
                push(me.name, COMMUNITY, list(Collections.singletonList(entry(from, null))));
                push(from.name, COMMUNITY, list(Collections.singletonList(entry(me, null))));
                break;
            }
            case 109: {                                 // broadcast: str16 text, u16 n, n x i32
                byte[] text = Wire.utf8(in.str16());
                for (int n = in.avail() >= 2 ? in.u16() : 0; n > 0; n--) {
                    Store.User to = st.user(in.i32());
                    if (to == null || !st.friends(me.name, to.name)) continue;
                    Store.Chat c = new Store.Chat();
                    c.from = me.name; c.to = to.name; c.msgId = ""; c.data = text; c.time = System.currentTimeMillis();
                    synchronized (st) { st.chats.add(c); if (srv.online(to.name)) deliver(c); }
                }
                st.save();
                break;
            }
            case 110: {                                 // status blob: last byte '1' online '2' away '3' busy '4' invisible
                byte[] blob = in.bin32();
                if (blob.length == 0) return;
                int c = blob[blob.length - 1] - '0';
                me.presence = c == 4 ? 0 : c >= 1 && c <= 3 ? c : 1;
                st.save();
                presenceChanged(me);
                break;
            }
            case 111:
                s.reply(rid, COMMUNITY, menu(new Wire.Out().u8(111), "Add Friend", "mochat:ShowAddFriend",
                        "Find People", "moapp:mochat:SearchForFriends", "Chat Rooms", "moportal:Rooms").bytes());
                break;
            case 112: break;                            // client reset: nothing kept per client
            case 2: case 3: case 4: transfer(s, rid, sub, in); break;
            default: System.out.println("community: ignored sub " + sub);
        }
    }

    /** Returns {cmd, ChatEntry, message}: 0 now friends, 1 request sent, 2 no such PIN, 3 already friends, 4 own PIN. */
    Object[] addByPin(Store.User me, String pin) {
        Store.User f = st.byPin(pin);
        if (f == null) return new Object[] {2, "pin=" + pin + "\tnickname=" + pin, null};
        if (f == me) return new Object[] {4, entry(f, null), "This is your own PIN."};
        if (st.friends(me.name, f.name)) return new Object[] {3, entry(f, null), null};
        synchronized (st) {
            if (st.requests.remove(f.name + "\t" + me.name)) {      // they asked first: now friends
                st.friends.add(Store.pair(me.name, f.name));
                st.save();
                push(me.name, COMMUNITY, list(Collections.singletonList(entry(f, null))));
                push(f.name, COMMUNITY, list(Collections.singletonList(entry(me, null))));
                return new Object[] {0, entry(f, null), "You are now friends with " + f.name + "."};
            }
            st.requests.add(me.name + "\t" + f.name);
            st.save();
        }
        byte[] req = Wire.utf8(entry(me, "request=1"));
        for (Server.Session x : srv.sessionsOf(f.name))
            x.reply(null, COMMUNITY, new Wire.Out().u8(1).i32(me.id).u8(3).bin32(req).bytes());
        return new Object[] {1, entry(f, null), null};
    }

    /** Hands a stored chat message to its receiver's sessions and tells the sender it was delivered. */
    private void deliver(Store.Chat c) {
        Store.User from = st.user(c.from), to = st.user(c.to);
        if (from == null || to == null) return;
        for (Server.Session x : srv.sessionsOf(to.name))
            x.reply(c.msgId.isEmpty() ? null : c.msgId, COMMUNITY, new Wire.Out().u8(1).i32(from.id).u8(c.action).bin32(c.data).bytes());
        c.delivered = true;
        if (!c.msgId.isEmpty())
            for (Server.Session x : srv.sessionsOf(from.name))
                x.reply(c.msgId, COMMUNITY, new Wire.Out().u8(1).i32(to.id).u8(6).bin32(new byte[] {DELIVERED}).bytes());
    }

    /**
     * File transfer on the community service. C->S 3 offer: i32 friendId, str16 transferId, str16 fileName,
     * bin32 bytes (the server keeps them) -> receiver gets S->C 3: i32 fromId, str16 transferId, str16 fileName,
     * i32 size, bin32 icon (empty), u8 resumable (1: accepted before and not finished). Unfinished offers are made again after
     * each friend list (101).
     * C->S 2: str16 transferId, u8 1 accept / 2 reject (relayed to the sender as S->C 2 with the same body).
     * C->S 4: i32 sessionId, str16 transferId, i32 position, i32 chunkSize -> S->C 4: str16 transferId,
     * u8 status (1 more, 3 last chunk, 2 cancelled, 5 error), bin32 chunk; same requestId.
     */
    private byte[] offer(String id, Object[] t) {
        Store.User from = st.user((String) t[0]);
        return new Wire.Out().u8(3).i32(from == null ? 0 : from.id).str16(id).str16((String) t[2]).i32((int) ((java.io.File) t[3]).length())
                .bin32(new byte[0]).u8(Boolean.TRUE.equals(t[4]) ? 1 : 0).bytes();
    }

    private void transfer(Server.Session s, String rid, int sub, Wire.In in) throws IOException {
        if (sub == 3) {
            Store.User to = st.user(in.i32());
            String id = in.str16(), name = in.str16();
            byte[] data = in.bin32();
            if (to == null || !st.friends(s.name(), to.name)) return;
            java.io.File f = st.uploadFile("transfer-" + id + "-" + name);
            java.nio.file.Files.write(f.toPath(), data);
            Object[] t = {s.name(), to.name, name, f, Boolean.FALSE};
            synchronized (transfers) { transfers.put(id, t); }
            push(to.name, COMMUNITY, offer(id, t));
        } else if (sub == 2) {
            String id = in.str16();
            int code = in.u8();
            Object[] t;
            synchronized (transfers) { t = code == 2 ? transfers.remove(id) : transfers.get(id); }
            if (t == null) return;
            if (code == 1) t[4] = Boolean.TRUE;
            push((String) t[0], COMMUNITY, new Wire.Out().u8(2).str16(id).u8(code).bytes());
        } else {
            in.i32();
            String id = in.str16();
            int pos = in.i32(), len = Math.min(Math.max(in.i32(), 0), 20000);
            Object[] t;
            synchronized (transfers) { t = transfers.get(id); }
            Wire.Out o = new Wire.Out().u8(4).str16(id);
            if (t == null || !s.name().equals(t[1])) o.u8(2).bin32(new byte[0]);
            else {
                byte[] all = java.nio.file.Files.readAllBytes(((java.io.File) t[3]).toPath());
                int from = Math.min(pos, all.length), to = Math.min(all.length, from + len);
                o.u8(to >= all.length ? 3 : 1).bin32(Arrays.copyOfRange(all, from, to));
                if (to >= all.length) synchronized (transfers) { transfers.remove(id); }
            }
            s.reply(rid, COMMUNITY, o.bytes());
        }
    }

    // ================================================================ rooms (32)

    /** S->C room record: u8 sub, str16-length-prefixed body. */
    private static byte[] roomRec(int sub, byte[] body) { return new Wire.Out().u8(sub).bin16(body).bytes(); }

    private void roomSend(int roomId, Server.Session except, int sub, byte[] body) {
        List<Server.Session> l;
        synchronized (roomMembers) { l = new ArrayList<>(roomMembers.getOrDefault(roomId, Collections.emptySet())); }
        for (Server.Session x : l) if (x != except) x.reply(null, ROOMS, roomRec(sub, body));
    }

    /**
     * C->S: u8 sub, u8 0, body. Participants on the wire (ContactInfo): var id, var name. The join's welcome (45)
     * and the participant list (11) answer under the request's id; 12 goes to every other member (its string is
     * the sender's name as the client knows it; the server names the sender itself).
     */
    private void rooms(Server.Session s, String rid, Wire.In in) throws IOException {
        int sub = in.u8();
        in.u8();
        if (sub == 1) return;                                   // hello: nothing to set up
        int roomId = in.i32();
        Store.Room room = null;
        for (Store.Room r : st.rooms) if (r.id == roomId) room = r;
        Set<Server.Session> members;
        synchronized (roomMembers) { members = roomMembers.computeIfAbsent(roomId, k -> new LinkedHashSet<>()); }
        switch (sub) {
            case 9: {
                String pw = in.avail() > 0 ? in.varStr() : "";
                int result = room == null ? 2 : room.password != null && !room.password.equals(pw) ? 1 : 0;
                s.reply(null, ROOMS, roomRec(9, new Wire.Out().u8(result).i32(roomId).bytes()));
                if (result != 0) return;
                synchronized (roomMembers) { members.add(s); }
                roomSend(roomId, s, 18, new Wire.Out().i32(roomId).var(s.name()).var(s.name()).bytes());
                s.reply(rid, ROOMS, roomRec(45, new Wire.Out().bin32(Wire.utf8("Welcome to " + room.name + ".")).bytes()));
                break;
            }
            case 10:
                synchronized (roomMembers) { if (!members.remove(s)) return; }
                roomSend(roomId, s, 19, new Wire.Out().i32(roomId).var(s.name()).bytes());
                break;
            case 11: {
                Set<String> names = new LinkedHashSet<>();
                synchronized (roomMembers) { for (Server.Session x : members) names.add(x.name()); }
                Wire.Out o = new Wire.Out().u8(0).i16(names.size());
                for (String n : names) o.var(n).var(n);
                s.reply(rid, ROOMS, roomRec(11, o.i16(0).bytes()));
                break;
            }
            case 12: {
                in.varStr();
                int kind = in.u8(), flags = in.u8();
                byte[] data = in.bin32();
                synchronized (roomMembers) { if (!members.contains(s)) return; }
                byte[] body = new Wire.Out().i32(roomId).var(s.name()).var(s.name()).u8(kind).u8(flags).bin32(data).bytes();
                List<Server.Session> l;
                synchronized (roomMembers) { l = new ArrayList<>(members); }
                for (Server.Session x : l) if (x != s) x.reply(null, ROOMS, roomRec(17, body));
                break;
            }
            case 47: {
                String[] cmds = {"Participants", "mochatroom:ShowParticipants?roomId=" + roomId, "Send Picture", "mochatroom:SendPicture"};
                Wire.Out o = new Wire.Out().i32(roomId).u8(cmds.length / 2);
                for (int i = 0; i < cmds.length; i += 2) o.var(cmds[i]).bin32(Wire.utf8(cmds[i + 1]));
                s.reply(null, ROOMS, roomRec(47, o.bytes()));
                break;
            }
            default: System.out.println("rooms: ignored sub " + sub);
        }
    }

    // ================================================================ event feed (30)

    List<Store.Post> visible(String user) {
        List<Store.Post> l = new ArrayList<>();
        synchronized (st) { for (Store.Post p : st.posts) if (p.author.equals(user) || st.friends(p.author, user)) l.add(p); }
        l.sort((a, b) -> a.time != b.time ? Long.compare(b.time, a.time) : b.id - a.id);
        return l;
    }

    static byte[] key(Store.Post p) { return Wire.utf8("post:" + p.id); }

    /**
     * CacheEntry, the client's TLV list (CacheEntry.java): 1 event key, 2 commands (u8 n x Contact2 TLV: 1 label,
     * 2 url, 3 flags (1 open, 4 counter +1, 8 like toggle, 6 text prompt), 4 prompt text, 5 prompt title,
     * 6 max length i16, 7 order / text constraints i32), 3 content (one page element), 4 sequence i32,
     * 5 comment count i32, 6 options u8 (1 can like, 2 liked by me), 7 time i64.
     */
    byte[] cacheEntry(Store.Post p, String viewer) {
        boolean liked = p.likers.contains(viewer);
        Wire.Out cmds = new Wire.Out().u8(3);
        cmds.tlv(1, liked ? "Unlike" : "Like", 2, "moeventfeed:Like?id=" + p.id, 3, 8, 7, 0);
        cmds.tlv(1, "Comment", 2, "moeventfeed:Comment?id=" + p.id + "\ttext=", 3, 6, 4, "", 5, "Write a comment", 6, (short) 500, 7, 0);
        cmds.tlv(1, "View", 2, "moapp:moeventfeed:View?id=" + p.id, 3, 1, 7, 2);
        return new Wire.Out().tlv(1, key(p), 2, cmds.bytes(), 3, srv.pages.postElement(p), 4, p.id, 5, p.comments.size(),
                6, (byte) (1 | (liked ? 2 : 0)), 7, p.time).bytes();
    }

    private void feed(Server.Session s, String rid, Wire.In in) throws IOException {
        int sub = in.u8();
        String me = s.name();
        switch (sub) {
            case 3:
                s.reply(rid, FEED, menu(new Wire.Out().u8(3), "Post a Status", "moapp:moeventfeed:PostForm",
                        "My Posts", "moapp:moeventfeed:Mine").bytes());
                break;
            case 5: {
                int count = in.i32();
                List<String> known = new ArrayList<>();
                while (in.avail() >= 4) known.add(Wire.str(in.bin32()));
                List<Store.Post> all = visible(me);
                List<Store.Post> want = all.subList(0, Math.min(Math.max(count, 0), all.size()));
                List<String> deleted = new ArrayList<>();
                List<byte[]> entries = new ArrayList<>();
                synchronized (st) {
                    for (String k : known) {
                        Store.Post p = null;
                        for (Store.Post x : all) if (k.equals("post:" + x.id)) p = x;
                        Integer v = p == null ? null : s.feedSent.get(p.id);
                        if (p == null || v == null || v != p.version()) deleted.add(k);
                    }
                    for (Store.Post p : want) {
                        if (known.contains("post:" + p.id) && !deleted.contains("post:" + p.id)) continue;
                        entries.add(cacheEntry(p, me));
                        s.feedSent.put(p.id, p.version());
                    }
                }
                Wire.Out o = new Wire.Out().u8(5).i32(deleted.size());
                for (String k : deleted) o.bin32(Wire.utf8(k));
                for (byte[] e : entries) o.raw(e);
                s.reply(rid, FEED, o.bytes());
                break;
            }
            case 1:                                                 // post: str16 text
                post(me, in.str16(), null);
                break;
            case 2:                                                 // post a picture: bin32 image
                post(me, "", in.bin32());
                break;
            case 11: case 12: {                                     // refresh one entry: bin32 eventKey
                String k = Wire.str(in.bin32());
                Store.Post p = null;
                for (Store.Post x : visible(me)) if (k.equals("post:" + x.id)) p = x;
                Wire.Out o = new Wire.Out().u8(sub).u8(p == null ? 1 : 0);
                if (p != null) { o.raw(cacheEntry(p, me)); s.feedSent.put(p.id, p.version()); }
                s.reply(rid, FEED, o.bytes());
                break;
            }
            default: System.out.println("feed: ignored sub " + sub);
        }
    }

    /** Stores a new status update and tells the author and online friends to reload their feed (S->C 21). */
    Store.Post post(String author, String text, byte[] picture) throws IOException {
        Store.Post p = new Store.Post();
        synchronized (st) {
            p.id = st.nextPostId(); p.author = author; p.text = text == null ? "" : text; p.time = System.currentTimeMillis();
            if (picture != null && picture.length > 0) {
                p.image = "post" + p.id + (picture.length > 1 && picture[0] == (byte) 0xff ? ".jpg" : ".png");
                java.nio.file.Files.write(st.uploadFile(p.image).toPath(), picture);
            }
            st.posts.add(p);
            st.save();
        }
        feedChanged(author);
        return p;
    }

    void feedChanged(String author) {
        byte[] reload = new byte[] {21};
        push(author, FEED, reload);
        for (Store.User f : st.friendsOf(author)) push(f.name, FEED, reload);
    }

    // ================================================================ IM gateway stand-in (5)

    static final int[] IM_TYPES = {1, 2, 3, 10};
    static final String[] IM_NAMES = {"Windows Live", "Google Talk", "Yahoo!", "Facebook"};

    static String imName(int type) {
        for (int i = 0; i < IM_TYPES.length; i++) if (IM_TYPES[i] == type) return IM_NAMES[i];
        return "IM " + type;
    }

    /** IM entry: u8 type, var uid, u8 n, n x (u8 id, var value); fields 2 nickname, 3 status, 28 caps. */
    static Wire.Out imEntry(Wire.Out o, int type, String uid, String nick, int status) {
        o.u8(type).var(uid);
        if (nick == null) return o.u8(0);
        return o.u8(3).u8(2).var(nick).u8(3).var(new byte[] {(byte) status}).u8(28).var(new Wire.Out().i32(0x02).bytes());
    }

    static Object[] readImEntry(Wire.In in) throws IOException {
        int type = in.u8();
        String uid = in.varStr();
        for (int n = in.u8(); n > 0; n--) { in.u8(); in.var(); }
        return new Object[] {type, uid};
    }

    Store.Im account(String owner, int type, String uid) {
        synchronized (st) { for (Store.Im a : st.ims) if (a.owner.equals(owner) && a.type == type && a.uid.equalsIgnoreCase(uid)) return a; }
        return null;
    }

    byte[] accountList(Server.Session s) {
        Wire.Out o = new Wire.Out().u8(6);
        synchronized (st) {
            for (Store.Im a : st.ims)
                if (a.owner.equals(s.name())) imEntry(o, a.type, a.uid, a.nick, s.imOnline.contains(a.type + ":" + a.uid) ? 1 : 0);
        }
        return o.bytes();
    }

    void accountsChanged(String owner) { for (Server.Session x : srv.sessionsOf(owner)) x.reply(null, IM, accountList(x)); }

    private void im(Server.Session s, String rid, Wire.In in) throws IOException {
        int sub = in.u8();
        switch (sub) {
            case 6: s.reply(rid, IM, accountList(s)); break;
            case 34: {
                Wire.Out o = new Wire.Out().u8(34).u8(IM_TYPES.length);
                for (int t : IM_TYPES) o.u8(t);
                s.reply(rid, IM, o.bytes());
                break;
            }
            case 18: {
                int type = in.u8();
                s.reply(rid, IM, new Wire.Out().u8(18).u8(type).str8(imName(type)).bin16(Wire.picture("im" + type, 16, 16, 1)).bytes());
                break;
            }
            case 4: {                                                // sign in
                Object[] e = readImEntry(in);
                Store.Im a = account(s.name(), (Integer) e[0], (String) e[1]);
                if (a != null) s.imOnline.add(a.type + ":" + a.uid);
                s.reply(rid, IM, imEntry(new Wire.Out().u8(4), (Integer) e[0], (String) e[1], null, 0).u8(a == null ? 2 : 0).bytes());
                break;
            }
            case 3: {                                                // contact list: the stand-in has no outside buddies
                Object[] e = readImEntry(in);
                s.reply(rid, IM, imEntry(new Wire.Out().u8(3), (Integer) e[0], (String) e[1], null, 0).bytes());
                break;
            }
            case 5: { Object[] e = readImEntry(in); s.imOnline.remove(e[0] + ":" + e[1]); break; }
            case 11: {
                Object[] e = readImEntry(in);
                Store.Im a = account(s.name(), (Integer) e[0], (String) e[1]);
                if (a != null) { synchronized (st) { st.ims.remove(a); st.save(); } }
                s.imOnline.remove(e[0] + ":" + e[1]);
                accountsChanged(s.name());
                break;
            }
            case 23: readImEntry(in); break;                        // presence on an outside network: accepted
            case 1: {                                                // text: relayed when the buddy is a signed-in Quillmoor user
                Object[] from = readImEntry(in), to = readImEntry(in);
                String text = in.str16();
                for (Server.Session x : srv.sessions.values())
                    if (x.user != null && x.imOnline.contains(to[0] + ":" + to[1]))
                        x.reply(null, IM, imEntry(imEntry(new Wire.Out().u8(1), (Integer) to[0], (String) to[1], null, 0),
                                (Integer) from[0], (String) from[1], null, 0).str16(text).bytes());
                break;
            }
            default: System.out.println("im: ignored sub " + sub);
        }
    }

    // ================================================================ SMS report (42)

    private void sms(Server.Session s, Wire.In in) throws IOException {
        int sub = in.u8();
        String phone = in.str8(), text = "";
        int result = 0;
        long time;
        if (sub == 3) { text = in.str16(); result = in.u8(); time = in.i64(); }
        else if (sub == 1) { result = in.u8(); text = in.str16(); time = in.i64(); }
        else time = in.i64();
        StringBuilder b = new StringBuilder();
        Store.line(b, "sms", s.name(), time, phone, result, text);
        synchronized (st) { st.sms.add(b.substring(0, b.length() - 1)); st.save(); }
    }
}
