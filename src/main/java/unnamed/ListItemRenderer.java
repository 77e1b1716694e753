/*
 * Adapts a ContactEntry to the FriendEntry row interface, showing its label and nickname as two
 * lines, its status icon as the secondary image, and an avatar taken from its binding or account.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ListItemRenderer extends FriendEntry {
    public ContactEntry item;
    public ListItemRenderer(ChatWindow chatScreen, ContactEntry contact) {
        super(chatScreen);
        item = contact;
        super.setColors(16758032, 16742656);
    }
    public final int getTextColor() {
        return 16777215;
    }
    public final Image getIcon() {
        Object binding;
        // A ChatEntry binding's avatar takes precedence over the account avatar; with neither, no
        // icon is shown.
        if ((binding = item.getBinding()) instanceof ChatEntry) {
            return ((ChatEntry) binding).getAvatar();
        } else if (item.getAccount() != null) {
            return item.getAccount().getAvatar();
        } else {
            return null;
        }
    }
    public final Image getSecondaryImage() {
        return item.getStatusIcon();
    }
    public final Image getRightImage() {
        return null;
    }
    public final String getSubtitle() {
        return "";
    }
    public final String getLine(int index) {
        if (index == 0) {
            return item.getLabel();
        } else if (index == 1) {
            return item.getNickname();
        }
        return "";
    }
    public final String getFooter() {
        return "";
    }
    public final byte getType() {
        return 1;
    }
    public final boolean isSelectable() {
        return false;
    }
}
