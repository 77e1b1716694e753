package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A row of a ChatListScreen (account, contact, room participant): typed attribute slots, check/selection state, icon and two text lines.
public class ListEntry extends Element implements Selectable, Comparer {
    public EntryData data = new EntryData();
    public boolean selected;
    private boolean checked;
    private boolean matched = true;
    private boolean enabled = true;
    private int height;

    public ListEntry(ItemScreen screen) {
        super(screen, 3);
    }

    public final Object getAttr(byte id) {
        return data.getObject(id);
    }

    public final void setAttr(byte id, Object value) {
        data.set(id, value);
    }

    public final void setAttr(byte id, String value) {
        data.setText(id, value);
    }

    public final void setAttr(byte id, byte value) {
        data.setByte(id, value);
    }

    public final void setAttr(byte id, int value) {
        data.setInt(id, value);
    }

    public final void setAttr(byte id, boolean value) {
        data.setAttr(id, value);
    }

    public final byte getByte(byte id) {
        return data.getByte(id);
    }

    public final void setByte(byte id, byte value) {
        data.setByte(id, value);
    }

    public final int getInt(byte id) {
        return data.getInt(id);
    }

    public final String getStr(byte id) {
        return data.getStr(id);
    }

    public final String getString(byte id) {
        return data.getString(id);
    }

    public final boolean getFlag(byte id) {
        return data.getFlag(id);
    }

    public void copyFrom(ListEntry other) {
        data.copyFrom(other.data);
    }

    public final void update(ContactEntry other) {
        data.mergeFrom(other.data);
    }

    // IM entry: type, uid and no tagged fields
    public void writeTo(OutputStream out, int fieldCount) throws IOException {
        out.write(getByte((byte) 0));
        StreamUtil.writeBytes(out, StringUtil.encodeUtf8(getString((byte) 0)));
        out.write(fieldCount);
    }

    public void readField(byte id, byte[] value) throws IOException {
        data.setText(id, StringUtil.decodeUtf8(value));
    }

    public int compareWith(Comparer other) {
        if (!(other instanceof ListEntry)) {
            return 0;
        }
        return StringUtil.compareIgnoreCase(getText(0), ((ListEntry) other).getText(0));
    }

    // a chat room row (its binding is a RoomInfo)
    public final boolean isGroup() {
        return getAttr((byte) 0) instanceof RoomInfo;
    }

    public boolean isSameAs(ListEntry other) {
        return this == other;
    }

    public boolean isSelectable() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isChecked() {
        return checked;
    }

    public final void setSelected(boolean checked) {
        this.checked = checked;
    }

    public void setFlags(boolean matched, boolean checked) {
        this.matched = matched;
        if (checked) {
            this.checked = true;
        }
    }

    public boolean matchesFilter(PendingRequest filter) {
        return PendingRequest.matches(filter, getText(0), false) || PendingRequest.matches(filter, getText(1), false);
    }

    public void onShow() {
        if (screen != null) {
            screen.refresh();
        }
    }

    public Image getAvatar() {
        return getIcon();
    }

    public Image getImage() {
        return null;
    }

    public Image getIcon() {
        return getImage();
    }

    public Image getHeaderImage() {
        return null;
    }

    public String getLabel(int col) {
        return "";
    }

    public String getText(int line) {
        return getLabel(line);
    }

    public int getBackgroundColor() {
        return -1;
    }

    public int getForegroundColor() {
        return 0;
    }

    public final void layout(Font font, short left, int top, short parentLeftOffset, int parentTopOffset, short parentWidth, int[] out) {
        this.left = left;
        this.top = top;
        this.width = parentWidth;
        int lines = StringUtil.isEmpty(getText(1)) ? 1 : 2;
        height = Math.max(Resources.ICON_SIZE, lines * Resources.font.getHeight()) + 4;
        out[1] = out[2] = top + height;
        out[0] = parentLeftOffset;
    }

    public final int getContentHeight() {
        return matched ? height : 0;
    }

    public final void paint(Graphics g, int x1, int y1, int windowWidth, int offsetY, boolean focused) {
        if (!matched) {
            return;
        }
        int x = x1 + left;
        int y = y1 + offsetY;
        int bg = focused ? Colors.BACKGROUND : getBackgroundColor();
        if (bg >= 0) {
            g.setColor(bg);
            g.fillRect(x, y, width, height);
        }
        int textX = x + 2;
        if (checked) {
            Image check = Resources.load(Resources.CHECKED_ICON);
            if (check != null) {
                g.drawImage(check, textX, y + (height - check.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                textX += check.getWidth() + 2;
            }
        }
        Image icon = getIcon();
        if (icon != null) {
            g.drawImage(icon, textX, y + (height - icon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            textX += icon.getWidth() + 4;
        }
        int right = x + width - 2;
        Image status = getHeaderImage();
        if (status != null) {
            right -= status.getWidth();
            g.drawImage(status, right, y + (height - status.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            right -= 2;
        }
        Font font = Resources.font;
        g.setFont(font);
        g.setColor(enabled ? getForegroundColor() : 0x999999);
        String line0 = StringUtil.nullToEmpty(getText(0));
        String line1 = getText(1);
        int textY = y + 2;
        if (StringUtil.isEmpty(line1)) {
            textY = y + (height - font.getHeight()) / 2;
        }
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.clipRect(textX, y, Math.max(0, right - textX), height);
        g.drawString(line0, textX, textY, Graphics.TOP | Graphics.LEFT);
        if (!StringUtil.isEmpty(line1)) {
            g.setColor(0x808080);
            g.drawString(line1, textX, textY + font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public Element duplicate(String name) {
        ListEntry copy = new ListEntry(screen);
        copy.copyFrom(this);
        return copy;
    }
}
