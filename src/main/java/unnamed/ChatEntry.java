package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

// A friend of the community service (or the user himself), built from the TAB-separated key=value string.
public final class ChatEntry {
    // slots of the one record that data/session/state/profile/contact name:
    // ints 0 userId, 1 status (0 offline, 1 online, 2 away, 3 busy), 2 capability flags;
    // strings 0 userId, 1 display name, 2 status text, 3 last message id, 4 PIN, 5 nickname;
    // flags 0 hidden, 1 accepted friend; objects 0 avatar, 1 chat item, 2 web attachment
    public final EntryData data;
    public final EntryData session;
    public final EntryData state;
    public final EntryData profile;
    public final EntryData contact;

    private Image smallIcon;

    private ChatEntry() {
        data = new EntryData();
        session = data;
        state = data;
        profile = data;
        contact = data;
    }

    public ChatEntry(int id, String name) {
        this();
        setId(id);
        data.setText((byte) 1, name);
        data.setAttr((byte) 1, true);
    }

    public ChatEntry(String keyValues) {
        this();
        Hashtable values = new Hashtable();
        StringUtil.parseKeyValues(keyValues, values, "\t", true);
        setId(parseInt((String) values.get("USERID"), 0));
        data.setText((byte) 5, (String) values.get("NICKNAME"));
        data.setText((byte) 1, (String) values.get("NICKNAME"));
        data.setText((byte) 4, (String) values.get("PIN"));
        data.setText((byte) 2, (String) values.get("STATUSTEXT"));
        if (values.containsKey("STATUS")) {
            data.setInt((byte) 1, parseInt((String) values.get("STATUS"), 0));
        }
        if (values.containsKey("FLAGS")) {
            data.setInt((byte) 2, parseInt((String) values.get("FLAGS"), 0));
        }
        // request=1: someone asked to become a friend and is not one yet
        data.setAttr((byte) 1, !"1".equals(values.get("REQUEST")));
    }

    private static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    private void setId(int id) {
        data.setInt((byte) 0, id);
        data.setText((byte) 0, String.valueOf(id));
    }

    public final int getId() {
        return data.getInt((byte) 0);
    }

    public final String getJid() {
        return data.getString((byte) 0);
    }

    public final String getName() {
        return data.getStr((byte) 5);
    }

    public final String getDisplayName() {
        return StringUtil.defaultIfEmpty(data.getStr((byte) 1), StringUtil.defaultIfEmpty(data.getStr((byte) 5), data.getStr((byte) 4)));
    }

    public final String getLabel() {
        return StringUtil.nullToEmpty(getDisplayName());
    }

    public final String getSubtitle() {
        return data.getStr((byte) 2);
    }

    public final void setLastMessageId(String messageId) {
        data.setText((byte) 3, messageId);
    }

    public final SelectionSet getKey() {
        SelectionSet key = new SelectionSet();
        key.put("userId", String.valueOf(getId()));
        key.put("nickname", getLabel());
        return key;
    }

    public final int getColor() {
        return isOnline() ? 0 : 0x808080;
    }

    public final boolean isOnline() {
        return data.getInt((byte) 1) != 0;
    }

    public final boolean hasCapability(int flag) {
        return (data.getInt((byte) 2) & flag) != 0;
    }

    public final ChatItem getChatItem() {
        Object item = data.getObject((byte) 1);
        return item instanceof ChatItem ? (ChatItem) item : null;
    }

    public final ChatItem getOrOpenChat() {
        ChatItem item = getChatItem();
        if (item == null) {
            ChatInterface.getInstance().openChat(this, false, false);
            item = getChatItem();
        }
        return item;
    }

    // the avatar; null until the server sent one (FriendManager asks for it with 28)
    public final Image getAvatar() {
        return (Image) data.getObject((byte) 0);
    }

    public final Image getSmallIcon() {
        Image avatar = getAvatar();
        if (avatar == null) {
            return null;
        }
        if (smallIcon == null) {
            smallIcon = StreamUtil.scaleImage(avatar, Resources.ICON_SIZE);
        }
        return smallIcon;
    }

    public final Image getHeaderImage() {
        if (data.getFlag((byte) 0)) {
            return Resources.load(Resources.HIDDEN_ICON);
        }
        switch (data.getInt((byte) 1)) {
            case 1:
                return Resources.ONLINE_ICON;
            case 2:
                return Resources.load(Resources.AWAY_ICON);
            case 3:
                return Resources.load(Resources.BUSY_ICON);
            default:
                return null;
        }
    }

    public final void mergeFrom(ChatEntry other) {
        if (other == null || other == this) {
            return;
        }
        Object item = data.getObject((byte) 1);
        Object attachment = data.getObject((byte) 2);
        Image avatar = getAvatar();
        data.mergeFrom(other.data);
        data.set((byte) 1, item);
        data.set((byte) 2, attachment);
        if (other.getAvatar() == null) {
            data.set((byte) 0, avatar);
        }
        smallIcon = null;
    }

    // the platform bridge (BlackBerry) keeps its own contact list; plain J2ME has none
    public final void notifyPlatform() {
        ChatItem item = getChatItem();
        if (item != null) {
            item.onAvatarChanged();
        }
    }

    public final void refreshMembers() {
        FriendManager.getInstance().requestAvatar(this);
    }

    // the chat is on screen: the friend's last message is read (action 6 with the read code, under its message id)
    public final void onShow() {
        ChatItem item = getChatItem();
        if (item != null && item.active) {
            item.setActive(false);
        }
        String messageId = data.getStr((byte) 3);
        if (!StringUtil.isEmpty(messageId)) {
            data.setText((byte) 3, null);
            ChatInterface.send(this, (byte) 6, MessagePacket.readCodes, messageId);
        }
    }

    public final void release() {
        ChatItem item = getChatItem();
        data.set((byte) 1, null);
        if (item != null) {
            item.release();
        }
    }

    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        return other instanceof ChatEntry && ((ChatEntry) other).getId() == getId();
    }

    public final int hashCode() {
        return getId();
    }
}
