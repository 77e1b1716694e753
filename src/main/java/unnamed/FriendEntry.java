package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Icon + text list row (picker entries, file rows, friend rows); subclasses supply their own texts and images.
public class FriendEntry extends Element implements Comparer {
    private String title;
    private String subtitle;
    private String footer;
    private byte type;
    private Image icon;
    private boolean checked;
    public int color = -1;
    private int bgColor = -1;
    private int selectedBgColor = -1;
    private int rowHeight;
    boolean iconOnly;

    public FriendEntry(ItemScreen screen, String title, String subtitle,
            String footer, int type, Image icon, Object payload) {
        super(screen, 3);
        this.title = title;
        this.subtitle = subtitle;
        this.footer = footer;
        this.type = (byte) type;
        this.icon = icon;
        super.withPayload(payload);
    }

    public FriendEntry(ChatWindow screen) {
        this(screen, null, null, null, 1, null, null);
    }

    public final FriendEntry withPayload(Object payload) {
        super.withPayload(payload);
        return this;
    }

    public final void setBinding(Object payload) {
        super.withPayload(payload);
    }

    public final void setIcon(Image icon) {
        this.icon = icon;
    }

    public final void setColors(int bgColor, int selectedBgColor) {
        this.bgColor = bgColor;
        this.selectedBgColor = selectedBgColor;
    }

    public final boolean isChecked() {
        return checked;
    }

    public final void setChecked(boolean checked) {
        this.checked = checked;
    }

    public final void setSelected(boolean selected) {
        setChecked(selected);
    }

    public int getTextColor() {
        return color;
    }

    public Image getIcon() {
        return icon;
    }

    public Image getSecondaryImage() {
        return null;
    }

    public Image getRightImage() {
        return null;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getLine(int index) {
        return index == 0 ? title : "";
    }

    public String getFooter() {
        return footer;
    }

    public byte getType() {
        return type;
    }

    public boolean isSelectable() {
        return true;
    }

    // rows sort by their first line, ignoring case
    public int compareWith(Comparer other) {
        if (!(other instanceof FriendEntry)) {
            return 0;
        }
        return StringUtil.compareIgnoreCase(StringUtil.nullToEmpty(getLine(0)),
                StringUtil.nullToEmpty(((FriendEntry) other).getLine(0)));
    }


    private String secondLine() {
        String sub = getSubtitle();
        return StringUtil.isEmpty(sub) ? getLine(1) : sub;
    }

    private int textLines() {
        return StringUtil.isEmpty(secondLine()) ? 1 : 2;
    }

    public void layout(Font font, short x, int y, short left, int bottom,
            short width, int[] out) {
        this.x = left;
        this.y = Math.max(y, bottom);
        this.width = width;
        int lineHeight = Resources.font.getHeight();
        Image image = getIcon();
        rowHeight = Math.max(image == null ? 0 : image.getHeight(),
                textLines() * lineHeight) + 4;
        out[0] = left;
        out[1] = out[2] = this.y + rowHeight;
    }

    public int getContentHeight() {
        return rowHeight;
    }

    public void paint(Graphics g, int left, int top, int viewHeight,
            int scrollY, boolean selected) {
        int px = left + x;
        int py = top + scrollY;
        int bg = selected ? selectedBgColor : bgColor;
        if (bg >= 0) {
            g.setColor(bg);
            g.fillRect(px, py, width, rowHeight);
        } else if (selected) {
            GradientImage.drawGradient(g, px, py, width - 1, rowHeight,
                    Colors.GRADIENT_FROM, Colors.GRADIENT_TO, false);
        }
        int cx = px + 2;
        if (checked || screen instanceof PickerForm
                && ((PickerForm) screen).multiSelect) {
            Image box = Resources.load(checked ? Resources.CHECKED_ICON
                    : Resources.UNCHECKED_ICON);
            g.drawImage(box, cx, py + (rowHeight - box.getHeight()) / 2, 0);
            cx += box.getWidth() + 2;
        }
        Image image = getIcon();
        if (image != null) {
            int iy = py + (rowHeight - image.getHeight()) / 2;
            g.drawImage(image, cx, iy, 0);
            Image overlay = getSecondaryImage();
            if (overlay != null) {
                g.drawImage(overlay, cx + image.getWidth() - overlay.getWidth(),
                        iy + image.getHeight() - overlay.getHeight(), 0);
            }
            cx += image.getWidth() + 4;
        }
        int right = px + width - 2;
        Image rightImage = getRightImage();
        if (rightImage != null) {
            right -= rightImage.getWidth();
            g.drawImage(rightImage, right, py + (rowHeight - rightImage
                    .getHeight()) / 2, 0);
            right -= 2;
        }
        if (iconOnly) {
            return;
        }
        Font font = Resources.font;
        g.setFont(font);
        int textColor = getTextColor();
        if (textColor < 0) {
            textColor = selected ? Colors.selectedTextColor : Colors.textColor;
        }
        int lines = textLines();
        int ty = py + (rowHeight - lines * font.getHeight()) / 2;
        String footerText = getFooter();
        int footerWidth = StringUtil.isEmpty(footerText) ? 0 : font
                .stringWidth(footerText) + 4;
        g.setColor(textColor);
        String line = StringUtil.nullToEmpty(getLine(0));
        StringUtil.drawTruncated(line, 0, line.length(), right - cx
                - footerWidth, g, cx, ty, 0);
        if (footerWidth > 0) {
            g.setColor(Colors.SYSTEM_TEXT);
            g.drawString(footerText, right - footerWidth + 4, ty, 0);
        }
        if (lines > 1) {
            String sub = secondLine();
            g.setColor(selected ? Colors.SECOND_LINE_SELECTED
                    : Colors.SYSTEM_TEXT);
            StringUtil.drawTruncated(sub, 0, sub.length(), right - cx, g, cx,
                    ty + font.getHeight(), 0);
        }
    }

    public Element duplicate(String name) {
        FriendEntry copy = new FriendEntry(screen, title, subtitle, footer,
                type, icon, getPayload());
        copy.color = color;
        copy.bgColor = bgColor;
        copy.selectedBgColor = selectedBgColor;
        copy.checked = checked;
        return copy;
    }
}
