package unnamed;

import java.util.Vector;

public final class ChatInterface implements ChatModule, ChatSink {

    public static ChatInterface instance;

    private Vector chats;

    private static final byte[] flagOn = {1};
    private static final byte[] flagOff = {2};
    private static final byte[] flagToggle = {1};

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

    public final ChatEntry findById(int id) {
        synchronized (chats) {
            for (int i = 0; i < chats.size(); i++) {
                ChatEntry entry;
                if ((entry = (ChatEntry) (ChatEntry) chats.elementAt(i)).getId() == id) {
                    return entry;
                }
            }
            return null;
        }
    }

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
                if (StringUtil.isSameText((entry = (ChatEntry) (ChatEntry) chats.elementAt(i)).getName(), name)) {
                    return entry;
                }
            }
            return null;
        }
    }

    public final void onClosed(Object obj) {
        if (obj instanceof ChatEntry) {
            ChatEntry entry;
            (entry = (ChatEntry) (ChatEntry) obj).session.set((byte) 1, null);
            if (entry.session.getObject((byte) 2) != null) {
                WebBridge bridge;
                if ((bridge = (WebBridge) (WebBridge) ServiceRegistry.get("WebInterface")) != null) {
                    bridge.detach(entry.session.getObject((byte) 2));
                }
                entry.session.set((byte) 2, null);
            }
        } else if (obj instanceof RoomInfo) {
            ChatDispatcher.getInstance().handleRoom((RoomInfo) (RoomInfo) obj);
        }
    }

    public static void send(Object obj, byte type, byte[] data, String nolog_dummy) {
        if (obj instanceof ChatEntry) {
            Vector vector;
            (vector = new Vector()).addElement(new Integer(((ChatEntry) (ChatEntry) obj).getId()));
            vector.addElement(new Byte(type));
            vector.addElement(data);
            FriendManager.getInstance();
            FriendManager.sendPacket((byte) 1, vector, nolog_dummy, 2,null);
        } else if (obj instanceof RoomInfo) {
            ChatDispatcher.getInstance().sendRoomData(obj, type, data);
        }
    }

    public static void sendGroupMessage(Vector members, String content, String nolog) {
        Vector vector = new Vector();
        StreamUtil.copyAll(members, vector);
        vector.insertElementAt(content, 0);
        FriendManager.getInstance();
        FriendManager.sendPacket((byte) 109, vector, nolog, 2,null);
    }

    public final void sendText(Object obj, String text, String nolog) {
        send(obj, (byte) 0, StringUtil.encodeUtf8(text), nolog);
    }

    public final void sendBytes(Object obj, byte[] data, String nolog_dummy) {
        send(obj, (byte) 2, data, nolog_dummy);
    }

    public final void sendFlag(Object obj, byte flag) {
        if (obj instanceof ChatEntry) {
            send(obj, (byte) 4, (flag == 1) ? flagOn : flagOff, null);
            return;
        }
    }

    public final void sendNotice(Object obj, String nolog) {
        if (obj instanceof ChatEntry) {
            send(obj, (byte) 5, flagToggle, nolog);
            return;
        }
    }

    public final void clearHistory(Object obj) {
        if (obj instanceof ChatEntry) {
            ChatSession.getInstance();
            ChatSession.clearHistory((ChatEntry) (ChatEntry) obj);
        }
    }

    public final void openHomepage(Object obj) {
        if (obj instanceof ChatEntry) {
            ChatEntry entry = (ChatEntry) obj;
            WebBridge bridge;
            if ((bridge = (WebBridge) (WebBridge) ServiceRegistry.get("WebInterface")) != null) {
                entry.session.set((byte) 2, (Object) bridge.resolve(entry.session.getObject((byte) 2), "mochat:ViewFriendHomepage?userId=" + entry.getId()));
            }
        }

        if (obj instanceof RoomInfo) {
            ChatDispatcher.getInstance();
            ChatDispatcher.showPeers((RoomInfo) (RoomInfo) obj);
            return;
        }
    }

    public final void handleLink(Object obj, String url) {
        if (obj instanceof RoomInfo) {
            if (ItemScreen.getUrlHandler(url) == ServiceRegistry.get("WebInterface")) {
                RoomInfo info = (RoomInfo) (RoomInfo) obj;
                WebBridge bridge;
                if ((bridge = (WebBridge) (WebBridge) ServiceRegistry.get("WebInterface")) != null) {
                    info.attachment = bridge.resolve(info.attachment, url);
                }
            } else {
                ItemScreen.dispatchUrlCommand(url);
            }
        }
    }

    public final void register(ChatEntry chatentry) {
        synchronized (chats) {
            if (!chats.contains(chatentry)) {
                chats.addElement(chatentry);
            }
        }
        FriendListScreen.getInstance().addAccountFriend(chatentry);
    }

    public final void closeChat(ChatEntry chatentry) {
        unregister(chatentry);
        chatentry.release();
    }

    public final void unregister(ChatEntry chatentry) {
        synchronized (chats) {
            chats.removeElement(chatentry);
        }
    }

    public final void openChat(ChatEntry entry, boolean show, boolean inScreen) {
        if (entry == null) {
            return;
        }

        ChatEntryHost chatentryhost;
        if ((chatentryhost = (ChatEntryHost) (ChatEntryHost) ServiceRegistry.get("ChatInterface")) == null) {
            return;
        }

        synchronized (chats) {
            int n;
            if ((n = chats.indexOf(entry)) < 0) {
                chats.addElement(entry);
            } else {
                entry = (ChatEntry) (ChatEntry) chats.elementAt(n);
            }
            if (entry.getAvatar() == null) {
                FriendManager.getInstance().requestAvatar(entry);
            }
        }

        ChatItem chatitem;

        if ((chatitem = entry.getChatItem()) == null) {
            Object created = chatentryhost.createEntry(entry.session.getString((byte) 0), entry.getDisplayName(), entry.isOnline(), entry);
            entry.session.set((byte) 1, created);
            if (show) {
                chatentryhost.showEntry(created);
            }
            return;
        }

        if (show) {
            chatentryhost.showEntry((Object) chatitem);
        }
    }

    public final boolean handleCommand(String str) {
        if (StringUtil.startsWithIgnoreCase(str, "mochatroom:")) {
            return ChatDispatcher.getInstance().handleCommand(str.substring("mochatroom:".length()));
        }
        if (!StringUtil.startsWithIgnoreCase(str, "mochat:")) {
            return false;
        }

        String str1;
        if (StringUtil.isEmpty(str1 = str.substring("mochat:".length()))) {
            return false;
        }

        if (StringUtil.startsWithIgnoreCase(str1, "StartChat") && str1.length() > "StartChat?".length()) {
            openChat(new ChatEntry(str1.substring("StartChat?".length())), true, StringUtil.indexOfIgnoreCase(str1, "inScreen=1", 0) >= 0);
        }
        if (StringUtil.startsWithIgnoreCase(str1, "ShowAddFriend")) {
            AddFriendScreen.getInstance().show();
        }
        return true;
    }

    // Maps the entry's status to a bit and tests it against the filter mask; 16 and 32 test the flag.
    private static boolean matchesFilter(ChatEntry chatentry, int n) {
        if (n == 0) return true;
        int n2;
        switch (chatentry.session.getInt((byte) 1)) {
            case 1:
                n2 = 1;
                break;
            case 0:
                n2 = 2;
                break;
            case 2:
                n2 = 4;
                break;
            case 3:
                n2 = 8;
                break;
            default:
                n2 = 0;
                break;
        }
        if ((n2 & n) != 0) return true;
        if ((n & 16) != 0 && chatentry.session.getFlag((byte) 1))
            return true;
        if ((n & 32) != 0 && !chatentry.session.getFlag((byte) 1))
            return true;
        return false;
    }

    private static boolean isMember(ChatEntry chatentry, SelectionSet selectionset) {
        synchronized (selectionset) {
            for (int i = 0; i < selectionset.size(); i++) {
                if (chatentry.session.getInt((byte) 0) == ((Integer) (Integer) selectionset.get(i)[1]).intValue()) {
                    return true;
                }
            }
            return false;
        }
    }

    public final void showFriendPicker(boolean multiSelect, int filterMask, SelectionSet preselected, final Handler targetHandler, final int targetIndex) {
        Vector vector = new Vector();
        synchronized (chats) {
            for (int i = 0; i < chats.size(); i++) {
                ChatEntry chatentry;
                if (matchesFilter(chatentry = (ChatEntry) (ChatEntry) chats.elementAt(i), filterMask)) {
                    FriendEntry friendEntry;
                    (friendEntry = new FriendEntry((ItemScreen) null, chatentry.getDisplayName(), "", "", 1, chatentry.getAvatar(), (Object) null)).color = chatentry.getColor();
                    friendEntry.setBinding((Object) chatentry);
                    if (isMember(chatentry, preselected)) {
                        friendEntry.setSelected(true);
                    }
                    vector.addElement(friendEntry);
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

            public final void onResult(Vector vector) {
                if (vector.isEmpty())
                    return;

                SelectionSet selection = new SelectionSet();
                for (int i = 0; i < vector.size(); i++) {
                    FriendEntry friendEntry = (FriendEntry) (FriendEntry) vector.elementAt(i);
                    if (!selectMultiple || friendEntry.isChecked())
                        selection.add(((ChatEntry) (ChatEntry) friendEntry.getPayload()).getKey());
                }

                handler.reset();
                handler.state.index = index;
                handler.state.values[0] = selection.toString();
                handler.run();
            }
        };

        PickerForm form;
        (form = new PickerForm(callback, Localizer.getString(multiSelect ? "Select Friends" : "Select a Friend"), vector, false, multiSelect, -1, false, false)).show();
    }

    public final SelectionSet getChatList() {
        SelectionSet selectionset;
        selectionset = new SelectionSet();
        synchronized (chats) {
            for (int i = 0; i < chats.size(); i++) {
                selectionset.add(((ChatEntry) (ChatEntry) chats.elementAt(i)).getKey());
            }
        }
        return selectionset;
    }
}
