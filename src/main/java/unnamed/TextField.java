package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Top (edge 1) or bottom (edge 2) border of a rounded box drawn around the items between the two.
public final class TextField extends Element {
    private static final int ARC = 8;
    private String caption;
    private int color;
    private boolean rounded;
    private byte edge;
    private boolean fullWidth;
    private boolean readOnly;
    private boolean focusable;
    private int maxLength = -1;
    public int topPadding = 4;
    public int padding = 4;
    private int edgeHeight;

    public TextField(ItemScreen screen, String caption, int color,
            boolean rounded, byte edge) {
        super(screen, 3);
        this.caption = caption;
        this.color = color;
        this.rounded = rounded;
        this.edge = edge;
    }

    public final TextField setFullWidth(boolean fullWidth) {
        this.fullWidth = fullWidth;
        return this;
    }

    public final TextField setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        return this;
    }

    public final TextField setEditable(boolean editable) {
        return setReadOnly(!editable);
    }

    public final TextField setFocusable(boolean focusable) {
        this.focusable = focusable;
        return this;
    }

    public final TextField setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        return this;
    }

    public final boolean isSelectable() {
        return focusable && !readOnly && isVisible();
    }

    private String getCaption() {
        if (StringUtil.isEmpty(caption)) {
            return null;
        }
        return maxLength >= 0 ? StringUtil.truncate(caption, maxLength) : caption;
    }

    public final void layout(Font font, short x, int y, short left,
            int bottom, short width, int[] out) {
        this.x = fullWidth ? 0 : left;
        this.y = Math.max(y, bottom);
        this.top = this.y;
        this.width = (short) (fullWidth ? width + 2 * left : width);
        String text = getCaption();
        edgeHeight = edge == 1 ? topPadding + (text == null ? 0 : font.getHeight())
                : padding;
        out[0] = left;
        out[1] = out[2] = this.y + edgeHeight;
    }

    public final int getContentHeight() {
        return edgeHeight;
    }

    public final void paint(Graphics g, int left, int top, int viewHeight,
            int scrollY, boolean selected) {
        int px = left + x;
        int py = top + scrollY;
        int w = width - 1;
        int arc = rounded ? ARC : 0;
        int clipX = g.getClipX(), clipY = g.getClipY();
        int clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.clipRect(px, py, width, edgeHeight);
        int boxTop = edge == 1 ? py + edgeHeight - 1 : py - ARC * 2;
        int boxBottom = edge == 1 ? py + edgeHeight + ARC * 2 : py;
        if (color >= 0) {
            g.setColor(color);
            g.fillRoundRect(px, boxTop, w, boxBottom - boxTop, arc, arc);
        }
        g.setColor(selected ? Colors.focusBorder : Colors.BORDER);
        g.drawRoundRect(px, boxTop, w, boxBottom - boxTop, arc, arc);
        g.setClip(clipX, clipY, clipW, clipH);
        String text = getCaption();
        if (edge == 1 && text != null) {
            g.setColor(Colors.SYSTEM_TEXT);
            StringUtil.drawTruncated(text, 0, text.length(), w - 2 * ARC, g,
                    px + ARC, py + topPadding, 0);
        }
    }

    public final Element duplicate(String name) {
        TextField copy = new TextField(screen, caption, color, rounded, edge);
        copy.fullWidth = fullWidth;
        copy.readOnly = readOnly;
        copy.focusable = focusable;
        copy.maxLength = maxLength;
        copy.topPadding = topPadding;
        copy.padding = padding;
        return copy;
    }
}
