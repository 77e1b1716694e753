package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

// Static fonts, metrics and icons; icons are loaded from /icons/<name>.png on first use.
public final class Resources {
    public static final int ARROW = 0;
    public static final int CHECK = 1;
    public static final int CHECK_MARK = CHECK;
    public static final int CHECKED_ICON = 2;
    public static final int UNCHECKED_ICON = 3;
    public static final int COLLAPSE = 4;
    public static final int EXPAND = 5;
    public static final int AWAY_ICON = 6;
    public static final int BUSY_ICON = 7;
    public static final int BLOCKED_ICON = 8;
    public static final int HIDDEN_ICON = 9;
    public static final int GROUP_ICON = 10;
    public static final int ROOM_ICON = 11;
    public static final int ICON_DEFAULT = 12;
    public static final int ICON_GROUP = 13;
    public static final int ICON_UP = 14;
    public static final int ICON_FOLDER = 15;
    public static final int FILE = 16;
    public static final int FAILED = 17;
    public static final int RECEIVING = 18;
    public static final int DONE = 19;
    public static final int RECORD_ICON = 20;
    public static final int USE_ICON = 21;
    public static final int CANCEL_ICON = 22;
    public static final int PLAY_ICON = 23;
    public static final int STOP_ICON = 24;
    public static final int STATUS_ICON = 25;
    public static final int ADD_FRIEND = 26;
    public static final int FIND_PEOPLE = 27;
    public static final int SMALL_SPINNER = 28;
    public static final int LARGE_SPINNER = 29;
    public static final int missingImage = 30;
    public static final int placeholderId = 31;
    public static final int fallbackIcon = 32;
    private static final int ONLINE = 33;
    private static final int DEFAULT_ICON = 34;
    private static final int SHADOW_ID = 35;

    private static final String[] names = new String[] { "arrow", "check",
            "checked", "unchecked", "collapse", "expand", "away", "busy",
            "blocked", "hidden", "group", "room", "contact", "contacts", "up",
            "folder", "file", "failed", "receiving", "done", "record", "use",
            "cancel", "play", "stop", "status", "addfriend", "findpeople",
            "spinner_small", "spinner_large", "missing", "loading", "account",
            "online", "default", "shadow" };

    private static final Hashtable cache = new Hashtable();

    // the one "no image" picture: nothing is drawn and it measures as empty
    public static final Image BLANK = Image.createRGBImage(new int[] { 0 }, 1, 1, true);
    public static final Image emptyImage = BLANK;
    public static final Image placeholderImage = BLANK;
    public static final Image PLACEHOLDER = BLANK;
    public static final Image blankImage = BLANK;
    public static final Image SPACER = blank(16);
    public static final Image SPACER_ALT = blank(24);
    public static final Image SHADOW = load(SHADOW_ID);
    public static final Image ONLINE_ICON = load(ONLINE);
    public static final Image defaultIcon = load(DEFAULT_ICON);
    public static final Image defaultImage = defaultIcon;

    public static int fontSizeIndex = 1;
    public static Font font;
    public static Font labelFont;
    public static Font loadingFont;
    public static int lineHeight;
    public static int barHeight;
    public static int textOffset;
    public static int textY;
    public static int ICON_SIZE;
    public static int textHeight;

    static {
        reloadFonts();
    }

    private static Image blank(int size) {
        return Image.createRGBImage(new int[size * size], size, size, true);
    }

    public static void reloadFonts() {
        int[] sizes = new int[] { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };
        int size = sizes[Math.max(0, Math.min(fontSizeIndex, sizes.length - 1))];
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        loadingFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, size);
        lineHeight = font.getHeight();
        textOffset = 2;
        textY = 2;
        barHeight = lineHeight + 2 * textY;
        ICON_SIZE = Math.max(20, lineHeight + 2);
        textHeight = lineHeight;
    }

    public static synchronized Image load(int id) {
        Integer key = new Integer(id);
        Image image = (Image) cache.get(key);
        if (image == null) {
            try {
                image = Image.createImage("/icons/" + names[id] + ".png");
            } catch (Exception e) {
                image = BLANK;
            }
            cache.put(key, image);
        }
        return image;
    }

    public static Image getSmall(int id) {
        return toSmall(load(id));
    }

    // scales an icon down to the height of the label font
    public static Image toSmall(Image image) {
        int target = labelFont.getHeight();
        if (image == null || image.getHeight() <= target) {
            return image;
        }
        int w = image.getWidth(), h = image.getHeight();
        int tw = Math.max(1, w * target / h);
        int[] src = new int[w * h];
        image.getRGB(src, 0, w, 0, 0, w, h);
        int[] dst = new int[tw * target];
        for (int y = 0; y < target; y++) {
            for (int x = 0; x < tw; x++) {
                dst[y * tw + x] = src[(y * h / target) * w + x * w / tw];
            }
        }
        return Image.createRGBImage(dst, tw, target, true);
    }
}
