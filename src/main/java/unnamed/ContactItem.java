package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The chat partner at the top of a ChatWindow: picture, name, status; choosing it shows the profile.
public final class ContactItem extends Element {
    private final ContactEntry contact;
    private int height;

    public ContactItem(ChatWindow window, ContactEntry contact) {
        super(window, 3);
        this.contact = contact;
    }

    public final void layout(Font font, short left, int top, short parentLeftOffset, int parentTopOffset, short parentWidth, int[] out) {
        this.left = left;
        this.top = top;
        this.width = parentWidth;
        Image avatar = contact.getAvatar();
        height = Math.max(avatar == null ? 0 : avatar.getHeight(), Resources.font.getHeight() * 2) + 6;
        out[1] = out[2] = top + height;
        out[0] = parentLeftOffset;
    }

    public final int getContentHeight() {
        return height;
    }

    public final void paint(Graphics g, int x1, int y1, int windowWidth, int offsetY, boolean focused) {
        int x = x1 + left;
        int y = y1 + offsetY;
        g.setColor(focused ? Colors.BACKGROUND : 0xEEEEEE);
        g.fillRect(x, y, width, height);
        int textX = x + 3;
        Image avatar = contact.getAvatar();
        if (avatar != null) {
            g.drawImage(avatar, textX, y + 3, Graphics.TOP | Graphics.LEFT);
            textX += avatar.getWidth() + 4;
        }
        Font font = Resources.font;
        g.setFont(font);
        g.setColor(0);
        int textY = y + 3;
        Image status = contact.getStatusIcon();
        if (status != null) {
            g.drawImage(status, textX, textY, Graphics.TOP | Graphics.LEFT);
            g.drawString(contact.getDisplayLabel(), textX + status.getWidth() + 2, textY, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString(contact.getDisplayLabel(), textX, textY, Graphics.TOP | Graphics.LEFT);
        }
        String second = contact.getText(1);
        if (!StringUtil.isEmpty(second)) {
            g.setColor(0x808080);
            g.drawString(second, textX, textY + font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    public final Element duplicate(String name) {
        return new ContactItem((ChatWindow) screen, contact);
    }
}
