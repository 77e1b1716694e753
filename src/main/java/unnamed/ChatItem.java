package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Image;

// One conversation: its ChatWindow, the contact row it belongs to, and what the user sends in it.
public final class ChatItem {
    public ChatWindow itemScreen;
    // the chat has messages the user has not seen
    public boolean active;
    private ContactEntry session;
    private ContactEntry selfEntry;
    private String lastText;
    // the friend's status text last shown in the chat
    public String detail;

    public ChatItem(ContactEntry session) {
        this.session = session;
        session.setContact(this);
        Object binding = session.getBinding();
        if (binding instanceof ChatEntry) {
            ((ChatEntry) binding).session.set((byte) 1, this);
            detail = ((ChatEntry) binding).getSubtitle();
        } else if (binding instanceof RoomInfo) {
            ((RoomInfo) binding).tag = this;
        }
        itemScreen = new ChatWindow(this);
        if (binding instanceof ChatEntry) {
            itemScreen.myName = FriendManager.getInstance().self.getDisplayName();
        }
    }

    public final ContactEntry getSession() {
        return session;
    }

    private ChatEntry getEntry() {
        Object binding = session.getBinding();
        return binding instanceof ChatEntry ? (ChatEntry) binding : null;
    }

    // the row that stands for the user himself in this chat: the IM account, or "me" of the community
    public final ContactEntry getSelfEntry() {
        ChatAccount account = session.getAccount();
        if (account != null && session.getBinding() == null) {
            return account.header;
        }
        if (selfEntry == null) {
            selfEntry = new ContactEntry();
            selfEntry.setBinding(FriendManager.getInstance().self);
        }
        return selfEntry;
    }

    public final Image getOwnAvatar() {
        if (getEntry() != null || session.getBinding() instanceof RoomInfo) {
            return FriendManager.getInstance().avatar;
        }
        return getSelfEntry().getAvatar();
    }

    public final String getLastText() {
        return lastText;
    }

    public final void createMessage(String text, int color, String messageId) {
        itemScreen.addMessageFull("", text, color, getOwnAvatar(), getSelfEntry(), messageId, 0L, (byte) -1);
    }

    public final void sendText(String text, String messageId) {
        ChatEntry entry = getEntry();
        if (entry != null) {
            ChatInterface.getInstance().sendText(entry, text, messageId);
        } else if (session.getBinding() instanceof RoomInfo) {
            ChatInterface.send(session.getBinding(), (byte) 0, StringUtil.encodeUtf8(text), messageId);
        } else {
            sendMessageText(text);
        }
    }

    public final void sendMessageText(String text) {
        ChatEntry entry = getEntry();
        if (entry != null) {
            ChatInterface.getInstance().sendText(entry, text, null);
            return;
        }
        ChatAccount account = session.getAccount();
        if (account == null) {
            return;
        }
        Vector values = new Vector();
        values.addElement(account.header);
        values.addElement(session);
        values.addElement(text);
        AccountsScreen.getInstance().sendRequest((byte) 1, values, null, 2, null);
    }

    public final void sendPicture(byte[] data, Image image) {
        String messageId = StreamUtil.newRequestId();
        TransferMessage message = itemScreen.addMessageFull("", "", 0, getOwnAvatar(), getSelfEntry(), messageId, 0L, (byte) -1);
        message.extra = image;
        itemScreen.addItem(new FieldItem(itemScreen, image, 0));
        ChatEntry entry = getEntry();
        if (entry != null) {
            ChatInterface.getInstance().sendBytes(entry, data, messageId);
        } else {
            ChatInterface.send(session.getBinding(), (byte) 2, data, messageId);
        }
    }

    public final void sendFileBytes(byte[] data, String fileName) {
        ChatEntry entry = getEntry();
        if (entry == null || data == null) {
            itemScreen.showStatus(Localizer.getString("Sending failed."), 1);
            return;
        }
        ChatSession.getInstance().offer(entry, fileName, data);
        itemScreen.addMessageFull("", Localizer.getString("File") + ": " + fileName + " (" + StreamUtil.formatSize(data.length) + " " + Localizer.getString("KB") + ")", 0, getOwnAvatar(), getSelfEntry(), null, 0L, (byte) -1);
    }

    public final void sendTypedCommand(byte state) {
        ChatEntry entry = getEntry();
        if (entry != null) {
            ChatInterface.getInstance().sendTyping(entry, state);
        }
    }

    public final void ping() {
        ChatEntry entry = getEntry();
        if (entry == null) {
            return;
        }
        ChatInterface.getInstance().sendPing(entry, null);
        itemScreen.addMessage(ChatWindow.SYSTEM_SENDER, Localizer.getString("Ping") + ": " + session.getDisplayLabel(), null, null);
    }

    public final void setActive(boolean active) {
        this.active = active;
        if (!active) {
            StatusBar.dismissFor(this);
        }
        FriendListScreen.getInstance().refreshFriend(session);
    }

    public final void setOnline(boolean online) {
        if (online) {
            itemScreen.onAvailable();
        } else {
            itemScreen.onUnavailable();
        }
    }

    public final void setStatus(String messageId, byte status) {
        itemScreen.updateStatus(messageId, status);
    }

    // a message from the other side
    // pictureData: the received picture's bytes, kept (code CI_...) for its "Save Image"
    public final void receive(Object sender, String text, Image picture, byte[] pictureData) {
        itemScreen.setTyping(false);
        TransferMessage message = itemScreen.addMessage(sender == null ? session.getDisplayLabel() : sender, text, session.getAvatar(), session);
        if (picture != null) {
            message.extra = picture;
            FieldItem item = new FieldItem(itemScreen, picture, 0);
            if (pictureData != null) {
                message.url = "CI_" + StreamUtil.timestampName() + "." + IdGenerator.next();
                FileStore.write(message.url, pictureData);
                item.setCode(message.url);
            }
            itemScreen.addItem(item);
        }
        if (!StringUtil.isEmpty(text)) {
            lastText = text;
        }
        notifyUser(StringUtil.isEmpty(text) ? Localizer.getString("Picture") : text);
    }

    public final void notifyUser(String text) {
        if (!itemScreen.isVisible()) {
            active = true;
            StatusBar.showStatus(session.getDisplayLabel() + ": " + text, session.getIcon(), this);
            MORANGE.instance.alert(1000, MORANGE.bringToForeground, MORANGE.vibrationEnabled, MORANGE.flashBacklightEnabled, MORANGE.audioAlertEnabled ? AccountsScreen.alertSoundPath : null);
        }
        FriendListScreen.getInstance().refreshFriend(session);
    }

    // a file transfer runs in this chat: keep it open in the list
    public final void setBusy(boolean busy) {
        active = busy;
        FriendListScreen.getInstance().refreshFriend(session);
    }

    // a file offer arrived: tell the user
    public final void onFileOffer(String from, String title, boolean alert) {
        if (alert) {
            notifyUser(title);
        }
    }

    public final void showMessage(TransferMessage message) {
        itemScreen.showMessage(message);
    }

    // the contact's picture changed
    public final void onAvatarChanged() {
        itemScreen.refresh();
    }

    // the status bar notice was chosen: open the chat
    public final void show() {
        active = false;
        itemScreen.show();
    }

    public final void release() {
        StatusBar.dismissFor(this);
        session.setContact(null);
        Object binding = session.getBinding();
        if (binding instanceof ChatEntry) {
            ChatInterface.getInstance().onClosed(binding);
        } else if (binding instanceof RoomInfo) {
            ((RoomInfo) binding).tag = null;
            ChatInterface.getInstance().onClosed(binding);
        }
        FriendListScreen.getInstance().refreshFriend(session);
    }
}
