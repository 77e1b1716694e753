package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

// The "ChatInterface" module: creates the chat windows of contacts and shows in them what FriendManager receives.
public final class ChatSetup implements ChatEntryHost, ChatSink {
    private static ChatSetup instance;

    public static void init() {
        if (instance != null) {
            return;
        }
        instance = new ChatSetup();
        ServiceRegistry.register(instance);
    }

    public final String getName() {
        return "ChatInterface";
    }

    public final String getLabel() {
        return getName();
    }

    public final boolean handleCommand(String url) {
        return false;
    }

    private static ChatItem itemOf(Object chat) {
        return chat instanceof ChatItem ? (ChatItem) chat : null;
    }

    public final Object createEntry(String userId, String displayName, boolean online, Object binding) {
        ContactEntry row = FriendListScreen.getInstance().findBound(binding);
        if (row == null) {
            row = new ContactEntry();
            row.setBinding(binding);
            row.setAttr((byte) 0, userId);
            row.setAttr((byte) 1, displayName);
            row.setAttr((byte) 1, online ? (byte) 1 : (byte) 0);
        }
        ChatItem item = row.getContact();
        if (item == null) {
            item = new ChatItem(row);
        }
        FriendListScreen.getInstance().refreshFriend(row);
        return item;
    }

    public final void setChatTitle(Object chat, String title, String subtitle) {
        ChatItem item = itemOf(chat);
        if (item != null) {
            item.itemScreen.setTitle(StringUtil.isEmpty(subtitle) ? title : title + " - " + subtitle);
        }
    }

    // a text message arrived in the chat
    public final void receiveText(Object chat, String text) {
        ChatItem item = itemOf(chat);
        if (item != null) {
            item.receive(null, text, null, null);
        }
    }

    // a picture arrived in the chat
    public final void receivePicture(Object chat, Image image, byte[] data, boolean incoming) {
        ChatItem item = itemOf(chat);
        if (item == null) {
            return;
        }
        if (incoming) {
            item.receive(null, "", image, data);
        } else {
            item.itemScreen.addItem(new FieldItem(item.itemScreen, image, 0));
        }
    }

    public final void setOnline(Object chat, boolean online) {
        ChatItem item = itemOf(chat);
        if (item != null) {
            item.setOnline(online);
        }
    }

    public final void showEntry(Object chat) {
        ChatItem item = itemOf(chat);
        if (item != null) {
            item.show();
        }
    }

    public final Object findEntry(String userId, Object binding) {
        ContactEntry row = FriendListScreen.getInstance().findBound(binding);
        return row == null ? null : row.getContact();
    }

    public final void setStatus(Object chat, String messageId, int status) {
        ChatItem item = itemOf(chat);
        if (item != null) {
            item.setStatus(messageId, (byte) status);
        }
    }

    // room action commands shown in the chat menu
    public final void setCommands(Object chat, Vector commands) {
        ChatItem item = itemOf(chat);
        if (item != null) {
            item.itemScreen.setItems(commands);
        }
    }

    // the friend's status text: shown in the chat when it changes
    public final void setDetail(Object chat, String text) {
        ChatItem item = itemOf(chat);
        if (item != null && !StringUtil.isEmpty(text) && !text.equals(item.detail)) {
            item.detail = text;
            item.itemScreen.addMessage(ChatWindow.SYSTEM_SENDER, text, null, null);
        }
    }

    public final void setHighlighted(Object chat, boolean highlighted) {
        ChatItem item = itemOf(chat);
        if (item != null) {
            item.setActive(highlighted);
        }
    }

    // typing indicator: 1 starts, 2 stops
    public final void setTyping(Object chat, byte state) {
        ChatItem item = itemOf(chat);
        if (item != null) {
            item.itemScreen.setTyping(state == 1);
        }
    }

    // the friend pinged (buzzed) the user
    public final void onPing(Object chat) {
        ChatItem item = itemOf(chat);
        if (item == null) {
            return;
        }
        String text = Localizer.getString("Ping") + "!";
        item.itemScreen.addMessage(ChatWindow.SYSTEM_SENDER, text, null, null);
        item.notifyUser(text);
    }
}
