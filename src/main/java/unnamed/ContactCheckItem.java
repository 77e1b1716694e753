package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A check box row of BroadcastForm: one contact, or (contact null) "All".
public final class ContactCheckItem extends Element {
    public ContactEntry contact;
    private boolean checked;
    private int height;

    public ContactCheckItem(ItemScreen screen, ContactEntry contact) {
        super(screen, 3);
        this.contact = contact;
    }

    public final boolean isChecked() {
        return checked;
    }

    public final void setChecked(boolean checked) {
        this.checked = checked;
    }

    public final boolean isSelectable() {
        return true;
    }

    public final void activate() {
        checked = !checked;
        screen.notifyItemDeselected(this);
        screen.refresh();
    }

    private String getLabelText() {
        return contact == null ? Localizer.getString("All") : contact.getDisplayLabel();
    }

    public final void layout(Font font, short left, int top, short parentLeftOffset, int parentTopOffset, short parentWidth, int[] out) {
        this.left = left;
        this.top = top;
        this.width = parentWidth;
        height = Math.max(Resources.font.getHeight(), Resources.ICON_SIZE) + 4;
        out[1] = out[2] = top + height;
        out[0] = parentLeftOffset;
    }

    public final int getContentHeight() {
        return height;
    }

    public final void paint(Graphics g, int x1, int y1, int windowWidth, int offsetY, boolean focused) {
        int x = x1 + left;
        int y = y1 + offsetY;
        if (focused) {
            g.setColor(Colors.BACKGROUND);
            g.fillRect(x, y, width, height);
        }
        Image box = Resources.load(checked ? Resources.CHECKED_ICON : Resources.UNCHECKED_ICON);
        int textX = x + 2;
        if (box != null) {
            g.drawImage(box, textX, y + (height - box.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            textX += box.getWidth() + 4;
        }
        Image icon = contact == null ? null : contact.getSmallIcon();
        if (icon != null) {
            g.drawImage(icon, textX, y + (height - icon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            textX += icon.getWidth() + 4;
        }
        g.setFont(Resources.font);
        g.setColor(0);
        g.drawString(getLabelText(), textX, y + (height - Resources.font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }

    public final Element duplicate(String name) {
        ContactCheckItem copy = new ContactCheckItem(screen, contact);
        copy.checked = checked;
        return copy;
    }
}
