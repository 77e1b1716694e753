/*
 * Keeps one shared, lock-guarded Vector of ChatEntry objects and acts as the entry point for chat
 * actions. The constructor registers the object with ServiceRegistry and with ItemScreen for the
 * "mochat" and "mochatroom" URL schemes. Outgoing actions branch on the target's type: a ChatEntry
 * becomes a FriendManager packet carrying its id, a type byte and the payload, while a RoomInfo is
 * handed to ChatDispatcher. Opening a chat goes through the ChatEntryHost registered as
 * "ChatInterface", and the created UI object is stored in session slot 1, which onClosed clears
 * again. The friend picker builds rows from the same list and reports the chosen keys to a
 * Handler.
 */
package unnamed;

import java.util.Vector;

public final class ChatInterface implements ChatModule, ChatSink {

    /**
     * Filled lazily by ensureInstance; getInstance is the synchronized way to reach it.
     */
    public static ChatInterface instance;

    /**
     * Every read and write below locks on this vector. register and openChat rely on
     * contains/indexOf, so an entry equal to a stored one is never added twice.
     */
    private Vector chats;

    /**
     * Single-byte payloads that are sent unchanged. typingCode goes out when the typing state is
     * 1, and typingStoppedCode goes out for any other state.
     */
    private static final byte[] typingCode = {1};
    private static final byte[] typingStoppedCode = {2};
    private static final byte[] pingCode = {1};

    /**
     * Registration happens here, so constructing the object is enough to make it reachable through
     * ServiceRegistry and through both URL schemes.
     */
    public ChatInterface() {
        this.chats = new Vector();
        ServiceRegistry.register(this);
        ItemScreen.registerUrlHandler("mochat", this);
        ItemScreen.registerUrlHandler("mochatroom", this);
    }

    public static void ensureInstance() {
        if (instance != null) {
            return;
        }
        instance = new ChatInterface();
    }

    public static synchronized ChatInterface getInstance() {
        if (instance == null) {
            ensureInstance();
        }
        return instance;
    }

    public final String getName() {
        return "CommunityInterface";
    }

    /**
     * Linear scan under the list lock that returns the first entry with this id, or null.
     */
    public final ChatEntry findById(int id) {
        synchronized (chats) {
            for (int i = 0; i < chats.size(); i++) {
                ChatEntry entry;
                if ((entry = (ChatEntry) chats.elementAt(i)).getId() == id) {
                    return entry;
                }
            }
            return null;
        }
    }

    /**
     * Compares string field 4 of each contact with pin using StringUtil.isSameText. An empty pin
     * returns null without scanning.
     */
    public final ChatEntry findByPin(String pin) {
        if (StringUtil.isEmpty(pin)) {
            return null;
        }
        synchronized (chats) {
            for (int i = 0; i < chats.size(); i++) {
                ChatEntry entry = (ChatEntry) chats.elementAt(i);
                if (StringUtil.isSameText(entry.contact.getStr((byte) 4), pin)) {
                    return entry;
                }
            }
            return null;
        }
    }

    public final void openCommunity(Object obj) {
        if (obj instanceof ChatEntry) {
            FileConnectionSupport.getConnection().pick(((ChatEntry) obj).getOrOpenChat().itemScreen, null, 0);
        }
    }

    public final ChatEntry findByName(String name) {
        if (StringUtil.isEmpty(name)) {
            return null;
        }
        synchronized (chats) {
            for (int i = 0; i < chats.size(); i++) {
                ChatEntry entry;
                if (StringUtil.isSameText((entry = (ChatEntry) chats.elementAt(i)).getName(), name)) {
                    return entry;
                }
            }
            return null;
        }
    }

    /**
     * For a ChatEntry, clears the UI object that openChat stored in session slot 1. If slot 2
     * holds an object, it is first detached through the WebInterface bridge (when one is
     * registered) and then cleared. A RoomInfo instead makes ChatDispatcher leave the room. Other
     * objects are ignored.
     */
    public final void onClosed(Object obj) {
        if (obj instanceof ChatEntry) {
            ChatEntry entry;
            (entry = (ChatEntry) obj).session.set((byte) 1, null);
            if (entry.session.getObject((byte) 2) != null) {
                WebBridge bridge;
                if ((bridge = (WebBridge) ServiceRegistry.get("WebInterface")) != null) {
                    bridge.detach(entry.session.getObject((byte) 2));
                }
                entry.session.set((byte) 2, null);
            }
        } else if (obj instanceof RoomInfo) {
            ChatDispatcher.getInstance().leaveRoom((RoomInfo) obj);
        }
    }

    /**
     * A ChatEntry is sent as packet kind 1 with values [Integer id, Byte type, data]. A RoomInfo
     * goes to ChatDispatcher.sendRoomData, which does not receive messageId. Any other object
     * sends nothing.
     */
    public static void send(Object obj, byte type, byte[] data, String messageId) {
        if (obj instanceof ChatEntry) {
            Vector values;
            (values = new Vector()).addElement(new Integer(((ChatEntry) obj).getId()));
            values.addElement(new Byte(type));
            values.addElement(data);
            // getInstance is called before the static sendPacket; its return value is not used.
            FriendManager.getInstance();
            FriendManager.sendPacket((byte) 1, values, messageId, 2,null);
        } else if (obj instanceof RoomInfo) {
            ChatDispatcher.getInstance().sendRoomData(obj, type, data);
        }
    }

    /**
     * The members are copied first and the content is then inserted at index 0, so the packet
     * values read [content, member1, member2, ...]. They are sent as packet kind 109.
     */
    public static void sendGroupMessage(Vector members, String content, String messageId) {
        Vector values = new Vector();
        StreamUtil.copyAll(members, values);
        values.insertElementAt(content, 0);
        FriendManager.getInstance();
        FriendManager.sendPacket((byte) 109, values, messageId, 2,null);
    }

    public final void sendText(Object obj, String text, String messageId) {
        // Text goes out as type 0 with a UTF-8 payload, and raw bytes go out as type 2.
        send(obj, (byte) 0, StringUtil.encodeUtf8(text), messageId);
    }

    public final void sendBytes(Object obj, byte[] data, String messageId) {
        send(obj, (byte) 2, data, messageId);
    }

    /**
     * Only a ChatEntry receives typing notices (type 4, no message id). A RoomInfo or any other
     * object is silently ignored, and the same holds for pings (type 5).
     */
    public final void sendTyping(Object obj, byte state) {
        if (obj instanceof ChatEntry) {
            send(obj, (byte) 4, (state == 1) ? typingCode : typingStoppedCode, null);
            return;
        }
    }

    public final void sendPing(Object obj, String messageId) {
        if (obj instanceof ChatEntry) {
            send(obj, (byte) 5, pingCode, messageId);
            return;
        }
    }

    public final void clearHistory(Object obj) {
        if (obj instanceof ChatEntry) {
            ChatSession.getInstance();
            ChatSession.clearHistory((ChatEntry) obj);
        }
    }

    /**
     * For a ChatEntry, the bridge resolves the slot-2 object against a homepage URL, and the
     * result is stored back in slot 2 so that onClosed can later detach it. For example, id 42
     * gives "mochat:ViewFriendHomepage?userId=42". For a RoomInfo, the room's peers are shown
     * instead.
     */
    public final void openHomepage(Object obj) {
        if (obj instanceof ChatEntry) {
            ChatEntry entry = (ChatEntry) obj;
            WebBridge bridge;
            if ((bridge = (WebBridge) ServiceRegistry.get("WebInterface")) != null) {
                entry.session.set((byte) 2, bridge.resolve(entry.session.getObject((byte) 2), "mochat:ViewFriendHomepage?userId=" + entry.getId()));
            }
        }

        if (obj instanceof RoomInfo) {
            ChatDispatcher.getInstance();
            ChatDispatcher.showPeers((RoomInfo) obj);
            return;
        }
    }

    /**
     * Only RoomInfo targets are handled. When the handler registered for the URL is the
     * WebInterface service itself, the link is resolved into the room's attachment. Otherwise the
     * URL is dispatched as an ItemScreen command.
     */
    public final void handleLink(Object obj, String url) {
        if (obj instanceof RoomInfo) {
            if (ItemScreen.getUrlHandler(url) == ServiceRegistry.get("WebInterface")) {
                RoomInfo info = (RoomInfo) obj;
                WebBridge bridge;
                if ((bridge = (WebBridge) ServiceRegistry.get("WebInterface")) != null) {
                    info.attachment = bridge.resolve(info.attachment, url);
                }
            } else {
                ItemScreen.dispatchUrlCommand(url);
            }
        }
    }

    /**
     * The entry is stored only once, but addAccountFriend runs on every call, including when the
     * entry was already in the list.
     */
    public final void register(ChatEntry entry) {
        synchronized (chats) {
            if (!chats.contains(entry)) {
                chats.addElement(entry);
            }
        }
        FriendListScreen.getInstance().addAccountFriend(entry);
    }

    /**
     * The entry is removed from the list before it is released.
     */
    public final void closeChat(ChatEntry entry) {
        unregister(entry);
        entry.release();
    }

    public final void unregister(ChatEntry entry) {
        synchronized (chats) {
            chats.removeElement(entry);
        }
    }

    /**
     * Does nothing without an entry or without a registered "ChatInterface" host. If an equal
     * entry is already stored, that stored instance is used from here on, so an entry freshly
     * built from a URL reuses the existing chat state.
     */
    public final void openChat(ChatEntry entry, boolean show, boolean inScreen) {
        if (entry == null) {
            return;
        }

        ChatEntryHost host;
        if ((host = (ChatEntryHost) ServiceRegistry.get("ChatInterface")) == null) {
            return;
        }

        synchronized (chats) {
            int index;
            if ((index = chats.indexOf(entry)) < 0) {
                chats.addElement(entry);
            } else {
                entry = (ChatEntry) chats.elementAt(index);
            }
            // The avatar request is made while the list lock is still held.
            if (entry.getAvatar() == null) {
                FriendManager.getInstance().requestAvatar(entry);
            }
        }

        ChatItem chatItem;

        // With no chat item yet, the host creates one from session string 0, the display name and
        // the online state. The result is kept in session slot 1 and is shown only when show is
        // true.
        if ((chatItem = entry.getChatItem()) == null) {
            Object created = host.createEntry(entry.session.getString((byte) 0), entry.getDisplayName(), entry.isOnline(), entry);
            entry.session.set((byte) 1, created);
            if (show) {
                host.showEntry(created);
            }
            return;
        }

        if (show) {
            host.showEntry(chatItem);
        }
    }

    /**
     * Returns false for foreign schemes and for an empty "mochat:" body. Any other "mochat:"
     * command returns true, even when neither branch below matches it. "mochatroom:" bodies are
     * passed to ChatDispatcher along with its result.
     */
    public final boolean handleCommand(String url) {
        if (StringUtil.startsWithIgnoreCase(url, "mochatroom:")) {
            return ChatDispatcher.getInstance().handleCommand(url.substring("mochatroom:".length()));
        }
        if (!StringUtil.startsWithIgnoreCase(url, "mochat:")) {
            return false;
        }

        String command;
        if (StringUtil.isEmpty(command = url.substring("mochat:".length()))) {
            return false;
        }

        // Requires at least one character after the first ten ("StartChat?"). For example,
        // "StartChat?abc&inScreen=1" builds a ChatEntry from "abc&inScreen=1" and passes true as
        // inScreen, because "inScreen=1" appears anywhere in the command.
        if (StringUtil.startsWithIgnoreCase(command, "StartChat") && command.length() > "StartChat?".length()) {
            openChat(new ChatEntry(command.substring("StartChat?".length())), true, StringUtil.indexOfIgnoreCase(command, "inScreen=1", 0) >= 0);
        }
        if (StringUtil.startsWithIgnoreCase(command, "ShowAddFriend")) {
            AddFriendScreen.getInstance().show();
        }
        return true;
    }

    // Maps the entry's status to a bit and tests it against the filter mask; 16 and 32 test the flag.
    private static boolean matchesFilter(ChatEntry entry, int mask) {
        // A zero mask accepts every entry.
        if (mask == 0) return true;
        int statusBit;
        // Session int 1 values 1, 0, 2 and 3 map to bits 1, 2, 4 and 8. For example, a value of 2
        // gives bit 4 and passes mask 6. Any other value maps to 0 and can pass only through the
        // flag bits 16 and 32.
        switch (entry.session.getInt((byte) 1)) {
            case 1:
                statusBit = 1;
                break;
            case 0:
                statusBit = 2;
                break;
            case 2:
                statusBit = 4;
                break;
            case 3:
                statusBit = 8;
                break;
            default:
                statusBit = 0;
                break;
        }
        if ((statusBit & mask) != 0) return true;
        if ((mask & 16) != 0 && entry.session.getFlag((byte) 1))
            return true;
        if ((mask & 32) != 0 && !entry.session.getFlag((byte) 1))
            return true;
        return false;
    }

    /**
     * Compares session int 0 with the Integer at position 1 of each element in the selection,
     * holding the selection's lock during the scan.
     */
    private static boolean isMember(ChatEntry entry, SelectionSet selection) {
        synchronized (selection) {
            for (int i = 0; i < selection.size(); i++) {
                if (entry.session.getInt((byte) 0) == ((Integer) selection.get(i)[1]).intValue()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Rows are built under the list lock: one FriendEntry per entry that passes filterMask,
     * carrying the entry's color and bound to the entry. Rows whose entry is in preselected start
     * out selected.
     */
    public final void showFriendPicker(boolean multiSelect, int filterMask, SelectionSet preselected, final Handler targetHandler, final int targetIndex) {
        Vector rows = new Vector();
        synchronized (chats) {
            for (int i = 0; i < chats.size(); i++) {
                ChatEntry entry;
                if (matchesFilter(entry = (ChatEntry) chats.elementAt(i), filterMask)) {
                    FriendEntry friendEntry;
                    (friendEntry = new FriendEntry(null, entry.getDisplayName(), "", "", 1, entry.getAvatar(), null)).color = entry.getColor();
                    friendEntry.setBinding(entry);
                    if (isMember(entry, preselected)) {
                        friendEntry.setSelected(true);
                    }
                    rows.addElement(friendEntry);
                }
            }
        }
        ResultCallback callback = new ResultCallback() {

            private final boolean selectMultiple;

            private final Handler handler;

            private final int index;

            {
                this.selectMultiple = multiSelect;
                this.handler = targetHandler;
                this.index = targetIndex;
            }

            // An empty result is ignored. In multi-select mode only checked rows are kept, and in
            // single-select mode every returned row is kept. The handler is reset first, then
            // given the target index and the selection's string form in values[0], and only then
            // run.
            public final void onResult(Vector chosen) {
                if (chosen.isEmpty())
                    return;

                SelectionSet selection = new SelectionSet();
                for (int i = 0; i < chosen.size(); i++) {
                    FriendEntry friendEntry = (FriendEntry) chosen.elementAt(i);
                    if (!selectMultiple || friendEntry.isChecked())
                        selection.add(((ChatEntry) friendEntry.getPayload()).getKey());
                }

                handler.reset();
                handler.state.index = index;
                handler.state.values[0] = selection.toString();
                handler.run();
            }
        };

        new PickerForm(callback, Localizer.getString(multiSelect ? "Select Friends" : "Select a Friend"), rows, false, multiSelect, -1, false, false).show();
    }

    /**
     * Builds a new SelectionSet with every entry's key, taken under the list lock.
     */
    public final SelectionSet getChatList() {
        SelectionSet selection;
        selection = new SelectionSet();
        synchronized (chats) {
            for (int i = 0; i < chats.size(); i++) {
                selection.add(((ChatEntry) chats.elementAt(i)).getKey());
            }
        }
        return selection;
    }
}
