// Stand-in replacement for the gone Quillmoor server: its users, friends, posts and logs in one plain text file.
package quillmoor.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The data file. One record per line, fields separated by TAB; in text fields TAB, newline, CR and backslash
 * are written as \t \n \r \\. Empty lines and lines starting with '#' are ignored. A run seeds it (see
 * stubs/server/seed.txt); the server rewrites it after every change. Record types:
 * <pre>
 * user     ID  NAME  PASSWORD  PIN  PRESENCE  STATE    PRESENCE 0 invisible, 1 online, 2 away, 3 busy (what the
 *                                                      user chose; online-ness comes from the live sessions);
 *                                                      STATE active | disabled (a disabled user gets login code 4)
 * friend   NAME1  NAME2                                the two users are friends
 * request  FROM  TO                                    pending friend request
 * post     ID  AUTHOR  TIME_MS  LIKERS  IMAGE  TEXT    feed post; LIKERS comma list or -, IMAGE upload file or -
 * comment  POST_ID  AUTHOR  TIME_MS  TEXT              comment on a post
 * room     ID  NAME  PASSWORD                          chat room, PASSWORD - = open
 * im       OWNER  TYPE  UID  PASSWORD  NICK            IM gateway account (TYPE 1 MSN, 2 GTalk, 3 Yahoo, 10 Facebook)
 * sms      USER  TIME_MS  PHONE  RESULT  TEXT          SMS send report (service 42; RESULT 0 sent, 1 failed)
 * contact  OWNER  NAME  EMAIL  MOBILE  HOME  WORK     the user's phone book kept on the server (uploaded
 *                                                      with uploadContacts, given back by downloadContacts)
 * chat     FROM  TO  TIME_MS  MSG_ID  ACTION  DELIVERED  BASE64_DATA
 *                                                      1-to-1 chat log (text 0 / picture 2); DELIVERED 0 = waits
 *                                                      for TO to connect
 * set      KEY  VALUE                                  maintenance 1 (logins get code 2), maxclients N (code 3)
 * </pre>
 * Uploaded files (browser uploads, feed pictures, file transfers) live in the folder DATAFILE.uploads next to it.
 */
final class Store {
    static final class User { int id; String name, password, pin; int presence = 1; boolean disabled; }
    static final class Comment { String author, text; long time; }
    static final class Post {
        int id; String author, text, image; long time;
        final Set<String> likers = new LinkedHashSet<>();
        final List<Comment> comments = new ArrayList<>();
        int version() { return likers.hashCode() * 31 + comments.size(); }
    }
    static final class Room { int id; String name, password; }
    static final class Im { String owner, uid, password, nick; int type; }
    static final class Chat { String from, to, msgId; long time; int action; boolean delivered; byte[] data; }

    final File file, uploads;
    final Map<String, User> users = new LinkedHashMap<>();
    final Set<String> friends = new TreeSet<>();   // "a\tb" with a < b
    final Set<String> requests = new TreeSet<>();  // "from\tto"
    final List<Post> posts = new ArrayList<>();
    final List<Room> rooms = new ArrayList<>();
    final List<Im> ims = new ArrayList<>();
    final List<String> sms = new ArrayList<>();     // stored lines
    final List<String[]> contacts = new ArrayList<>(); // {owner, name, email, mobile, home, work}
    final List<Chat> chats = new ArrayList<>();
    final Map<String, String> settings = new LinkedHashMap<>();
    static final SecureRandom RND = new SecureRandom();

    Store(File file) throws IOException {
        this.file = file;
        this.uploads = new File(file.getPath() + ".uploads");
        if (file.exists()) load();
    }

    static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : (s == null ? "" : s).toCharArray())
            b.append(c == '\t' ? "\\t" : c == '\n' ? "\\n" : c == '\r' ? "\\r" : c == '\\' ? "\\\\" : String.valueOf(c));
        return b.toString();
    }

    static String unesc(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                b.append(n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n);
            } else b.append(c);
        }
        return b.toString();
    }

    private synchronized void load() throws IOException {
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            for (int i = 0; i < f.length; i++) f[i] = unesc(f[i]);
            try {
                switch (f[0]) {
                    case "user": {
                        User u = new User();
                        u.id = Integer.parseInt(f[1]); u.name = f[2].toLowerCase(); u.password = f[3]; u.pin = f[4];
                        u.presence = Integer.parseInt(f[5]); u.disabled = f.length > 6 && f[6].equals("disabled");
                        users.put(u.name, u);
                        break;
                    }
                    case "friend": friends.add(pair(f[1], f[2])); break;
                    case "request": requests.add(f[1].toLowerCase() + "\t" + f[2].toLowerCase()); break;
                    case "post": {
                        Post p = new Post();
                        p.id = Integer.parseInt(f[1]); p.author = f[2].toLowerCase(); p.time = Long.parseLong(f[3]);
                        if (!f[4].equals("-")) p.likers.addAll(Arrays.asList(f[4].split(",")));
                        p.image = f[5].equals("-") ? null : f[5]; p.text = f[6];
                        posts.add(p);
                        break;
                    }
                    case "comment": {
                        Comment c = new Comment();
                        c.author = f[2].toLowerCase(); c.time = Long.parseLong(f[3]); c.text = f[4];
                        Post p = post(Integer.parseInt(f[1]));
                        if (p != null) p.comments.add(c);
                        break;
                    }
                    case "room": {
                        Room r = new Room();
                        r.id = Integer.parseInt(f[1]); r.name = f[2]; r.password = f[3].equals("-") ? null : f[3];
                        rooms.add(r);
                        break;
                    }
                    case "im": {
                        Im a = new Im();
                        a.owner = f[1].toLowerCase(); a.type = Integer.parseInt(f[2]); a.uid = f[3]; a.password = f[4]; a.nick = f[5];
                        ims.add(a);
                        break;
                    }
                    case "sms": sms.add(line); break;
                    case "contact": contacts.add(new String[] {f[1].toLowerCase(), f[2], f[3], f[4], f[5], f[6]}); break;
                    case "chat": {
                        Chat c = new Chat();
                        c.from = f[1]; c.to = f[2]; c.time = Long.parseLong(f[3]); c.msgId = f[4];
                        c.action = Integer.parseInt(f[5]); c.delivered = f[6].equals("1");
                        c.data = java.util.Base64.getDecoder().decode(f[7]);
                        chats.add(c);
                        break;
                    }
                    case "set": settings.put(f[1], f[2]); break;
                    default: System.err.println("data file: unknown record " + f[0]);
                }
            } catch (RuntimeException e) {
                System.err.println("data file: bad line: " + line + " (" + e + ")");
            }
        }
    }

    synchronized void save() {
        StringBuilder b = new StringBuilder("# Quillmoor server replacement data file (format: see Store.java)\n");
        for (Map.Entry<String, String> e : settings.entrySet()) line(b, "set", e.getKey(), e.getValue());
        for (User u : users.values())
            line(b, "user", u.id, u.name, u.password, u.pin, u.presence, u.disabled ? "disabled" : "active");
        for (String p : friends) line(b, "friend", p.split("\t")[0], p.split("\t")[1]);
        for (String r : requests) line(b, "request", r.split("\t")[0], r.split("\t")[1]);
        for (Post p : posts) {
            line(b, "post", p.id, p.author, p.time, p.likers.isEmpty() ? "-" : String.join(",", p.likers),
                    p.image == null ? "-" : p.image, p.text);
            for (Comment c : p.comments) line(b, "comment", p.id, c.author, c.time, c.text);
        }
        for (Room r : rooms) line(b, "room", r.id, r.name, r.password == null ? "-" : r.password);
        for (Im a : ims) line(b, "im", a.owner, a.type, a.uid, a.password, a.nick);
        for (String s : sms) b.append(s).append('\n');
        for (String[] c : contacts) line(b, "contact", c[0], c[1], c[2], c[3], c[4], c[5]);
        int from = Math.max(0, chats.size() - 500);
        for (Chat c : chats.subList(from, chats.size()))
            line(b, "chat", c.from, c.to, c.time, c.msgId, c.action, c.delivered ? 1 : 0,
                    java.util.Base64.getEncoder().encodeToString(c.data));
        try {
            File tmp = new File(file.getPath() + ".tmp");
            Files.write(tmp.toPath(), b.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            System.err.println("data file: cannot save: " + e);
        }
    }

    static void line(StringBuilder b, Object... f) {
        for (int i = 0; i < f.length; i++) b.append(i == 0 ? "" : "\t").append(esc(String.valueOf(f[i])));
        b.append('\n');
    }

    static String pair(String a, String b) {
        a = a.toLowerCase(); b = b.toLowerCase();
        return a.compareTo(b) < 0 ? a + "\t" + b : b + "\t" + a;
    }

    synchronized User user(String name) { return name == null ? null : users.get(name.toLowerCase()); }

    synchronized User user(int id) {
        for (User u : users.values()) if (u.id == id) return u;
        return null;
    }

    synchronized User byPin(String pin) {
        for (User u : users.values()) if (u.pin.equalsIgnoreCase(pin.trim())) return u;
        return null;
    }

    synchronized boolean friends(String a, String b) { return friends.contains(pair(a, b)); }

    synchronized List<User> friendsOf(String name) {
        List<User> r = new ArrayList<>();
        for (User u : users.values()) if (!u.name.equals(name) && friends(name, u.name)) r.add(u);
        return r;
    }

    synchronized Post post(int id) {
        for (Post p : posts) if (p.id == id) return p;
        return null;
    }

    synchronized int nextPostId() { int m = 0; for (Post p : posts) m = Math.max(m, p.id); return m + 1; }

    static String random(String alphabet, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(alphabet.charAt(RND.nextInt(alphabet.length())));
        return b.toString();
    }

    /** Creates a user with a generated name (prefix + digits), password and PIN, and saves. */
    synchronized User register(String prefix) {
        User u = new User();
        do u.name = (prefix + random("0123456789", 6)).toLowerCase(); while (users.containsKey(u.name));
        do u.pin = random("0123456789ABCDEF", 8); while (byPin(u.pin) != null);
        u.password = random("abcdefghijkmnpqrstuvwxyz23456789", 8);
        int m = 0;
        for (User x : users.values()) m = Math.max(m, x.id);
        u.id = m + 1;
        users.put(u.name, u);
        save();
        return u;
    }

    /** The phone book the user keeps on the server. */
    synchronized List<String[]> contactsOf(String owner) {
        List<String[]> r = new ArrayList<>();
        for (String[] c : contacts) if (c[0].equals(owner)) r.add(c);
        return r;
    }

    /** Adds the contacts ({name, email, mobile, home, work}) the owner does not keep yet; returns how many were new. */
    synchronized int addContacts(String owner, List<String[]> add) {
        int n = 0;
        for (String[] a : add) {
            String[] c = {owner, a[0], a[1], a[2], a[3], a[4]};
            boolean known = false;
            for (String[] x : contactsOf(owner)) known |= Arrays.equals(x, c);
            if (!known) { contacts.add(c); n++; }
        }
        save();
        return n;
    }

    File uploadFile(String name) {
        uploads.mkdirs();
        return new File(uploads, name.replaceAll("[^A-Za-z0-9._-]", "_"));
    }
}
