package unnamed;

// Static colour table of the page items, bars and popups.
public final class Colors {
    public static int BACKGROUND = -1;
    public static int BORDER = 0xE0E0E0;
    public static int DEFAULT_BG = 0xFFFFFF;
    public static int EXPANDED_BG = 0xF2F2F2;
    public static int EXPANDED_TITLE = 0x1C4E80;
    public static int TITLE = 0x000000;
    public static int TITLE_SELECTED = 0xFFFFFF;
    public static int FIRST_LINE = 0x404040;
    public static int FIRST_LINE_SELECTED = 0xFFFFFF;
    public static int SECOND_LINE_SELECTED = 0xE0E0E0;
    public static int RIGHT_SIDE_SELECTED = 0xFFFFFF;
    public static int GRADIENT_FROM = 0x3F8FD8;
    public static int GRADIENT_TO = 0x1C5FA8;
    public static int TOP_LINE = 0x7FB8EC;
    public static int ALERT_TEXT = 0xCC0000;
    public static int SYSTEM_TEXT = 0x808080;
    public static int HEADER_TITLE = 0xFF8A00;
    public static int countColor = 0xFF6600;
    public static int text = 0x000000;
    public static int textColor = 0x000000;
    public static int selectedTextColor = 0xFFFFFF;
    public static int focusedText = 0xFFFFFF;
    public static int focusFill = 0x3F8FD8;
    public static int focusBorder = 0x1C5FA8;
    public static int focusShade = 0x2F6FB8;
    public static int boxShade = 0xEEEEEE;
    public static int highlightTop = 0x3F8FD8;
    public static int highlightBottom = 0x1C5FA8;
    public static int searchLabel = 0x404040;
    public static int searchText = 0x000000;
    public static int caret = 0x000000;
    // popup shadow shades, darkest first; its length is the shadow width
    public static int[] shadowShades = new int[] { 0x808080, 0xA0A0A0, 0xC0C0C0 };
}
