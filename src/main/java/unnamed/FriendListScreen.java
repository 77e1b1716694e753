package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

// The friends list: community friends (ChatEntry), chat rooms and the buddies of the IM accounts, each a ContactEntry row.
public final class FriendListScreen extends ChatListScreen {
    private static FriendListScreen instance;
    private static final Command acceptCommand = new MenuCommand("Accept", 1, 1);
    private static final Command declineCommand = new MenuCommand("Decline", 1, 2);
    public static final Command deleteFriendCommand = new MenuCommand("Delete Friend", 1, 300);
    // the friend row a request menu or a delete confirmation is about
    private ContactEntry pendingRow;

    public boolean showOffline = true;
    private ItemImages tab;
    // rows changed since the list was last shown
    private boolean dirty;

    public static synchronized FriendListScreen getInstance() {
        if (instance == null) {
            new FriendListScreen();
        }
        return instance;
    }

    private FriendListScreen() {
        super(Localizer.getString("Friends"), -1);
        instance = this;
        newAction = null;
        deleteAction = null;
        // the Friends tab page shows these rows
        FriendsForm.getInstance();
    }

    public static void showFriendInfo(ContactEntry entry) {
        Object binding = entry.getBinding();
        if (binding instanceof ChatEntry || binding instanceof RoomInfo) {
            ChatInterface.getInstance().openHomepage(binding);
            return;
        }
        StringBuffer text = new StringBuffer(entry.getLabel());
        if (!StringUtil.isEmpty(entry.getStr((byte) 0))) {
            text.append("\n").append(entry.getStr((byte) 0));
        }
        String status = ContactEntry.getStatusText(entry.getByte((byte) 1), entry.isHidden());
        if (!StringUtil.isEmpty(status)) {
            text.append("\n").append(status);
        }
        Config.instance.activeScreen.showMessage(text.toString(), 1);
    }

    public final void onItemOpen(ListEntry item) {
        if (!(item instanceof ContactEntry)) {
            return;
        }
        ContactEntry entry = (ContactEntry) item;
        Object binding = entry.getBinding();
        if (binding instanceof ChatEntry) {
            if (!((ChatEntry) binding).data.getFlag((byte) 1)) {
                // a friend request: accept or decline it
                pendingRow = entry;
                Vector v = new Vector();
                v.addElement(acceptCommand);
                v.addElement(declineCommand);
                Config.instance.activeScreen.showMenu(entry.getLabel(), this, v, 0);
                return;
            }
            ChatInterface.getInstance().openChat((ChatEntry) binding, true, false);
            return;
        }
        if (binding instanceof RoomInfo) {
            ChatDispatcher.openRoom((RoomInfo) binding);
            return;
        }
        ChatItem chat = entry.getContact();
        if (chat == null) {
            chat = new ChatItem(entry);
        }
        chat.show();
    }

    public final boolean handleCommand(Command c, Displayable d) {
        ContactEntry row = pendingRow;
        if (row == null || !(row.getBinding() instanceof ChatEntry)) {
            return super.handleCommand(c, d);
        }
        ChatEntry friend = (ChatEntry) row.getBinding();
        if (c == acceptCommand) {
            FriendManager.getInstance().respondToRequest(friend, (byte) 1);
            friend.data.setAttr((byte) 1, true);
            refreshFriend(row);
        } else if (c == declineCommand) {
            FriendManager.getInstance().respondToRequest(friend, (byte) 2);
            removeFriend(row);
        } else if (c instanceof MenuCommand && ((MenuCommand) c).kind == 2 && ((MenuCommand) c).payload == deleteFriendCommand) {
            FriendManager.getInstance().deleteContact(friend);
            removeFriend(row);
        } else {
            return super.handleCommand(c, d);
        }
        pendingRow = null;
        return true;
    }

    // Delete Friend on the Friends tab: asks first
    public final void confirmDelete(ContactEntry row) {
        pendingRow = row;
        Config.instance.activeScreen.showConfirm(Localizer.getString("Confirm to delete?"), 1, deleteFriendCommand, this);
    }

    private void removeFriend(ContactEntry row) {
        ChatInterface.getInstance().closeChat((ChatEntry) row.getBinding());
        removeItem(row);
        FriendsForm.getInstance().refreshIfVisible();
    }

    // the rows the Friends tab shows
    public final Vector getModel() {
        return matchedItems;
    }

    public final void setContacts(ItemImages images) {
        tab = images;
        showAllContacts();
    }

    public final void configureCommands(Vector commands, CommandListener listener, boolean standalone) {
        super.configure(commands, listener, standalone);
    }

    public final boolean isBroadcastEnabled() {
        int online = 0;
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                if (((ContactEntry) items.elementAt(i)).isOnline() && ++online > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    public final ContactEntry findBound(Object binding) {
        if (binding == null) {
            return null;
        }
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                ContactEntry row = (ContactEntry) items.elementAt(i);
                if (binding.equals(row.getBinding())) {
                    return row;
                }
            }
        }
        return null;
    }

    public final void addAccountFriend(ChatEntry entry) {
        ContactEntry row = findBound(entry);
        if (row == null) {
            row = new ContactEntry();
            row.setBinding(entry);
        }
        refreshFriend(row);
    }

    public final boolean isDirty() {
        return dirty;
    }

    public final void onShow() {
        dirty = false;
        super.onShow();
    }

    public final void refreshFriend(ContactEntry row) {
        dirty = true;
        setLocked(false);
        synchronized (items) {
            items.removeElement(row);
            addSorted(row);
        }
        setLocked(true);
        refreshState();
        FriendsForm.getInstance().refreshIfVisible();
    }

    // a chat was closed: drop rows that are neither friends nor buddies
    public final void onChatItemHidden(ChatItem chat) {
        if (chat == null) {
            return;
        }
        ContactEntry row = chat.getSession();
        if (row.getBinding() == null || row.getBinding() instanceof ChatEntry && ChatInterface.getInstance().findById(((ChatEntry) row.getBinding()).getId()) != null) {
            refreshFriend(row);
        } else if (!chat.itemScreen.isVisible() && row.getContact() == null) {
            removeItem(row);
        }
    }

    public final void showAllContacts() {
        Vector rows = new Vector();
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                rows.addElement(items.elementAt(i));
            }
        }
        replaceItems(rows, true);
        refreshState();
        FriendsForm.getInstance().refreshIfVisible();
    }

    public final void reset() {
        clear();
        menuItems = null;
    }

    // the connection is gone: nobody is known to be online
    public final void setOffline() {
        synchronized (items) {
            for (int i = items.size() - 1; i >= 0; i--) {
                ContactEntry row = (ContactEntry) items.elementAt(i);
                Object binding = row.getBinding();
                if (binding instanceof ChatEntry) {
                    ((ChatEntry) binding).data.setInt((byte) 1, 0);
                } else if (binding == null && row.getContact() == null) {
                    items.removeElementAt(i);
                } else {
                    row.setAttr((byte) 1, (byte) 0);
                }
            }
        }
        showAllContacts();
    }

    public final void setStatusFromCommand(Command c) {
        byte status;
        Byte mode;
        if (c == StatusScreen.onlineCommand) {
            status = 1;
            mode = ChatAccount.presenceNormal;
        } else if (c == StatusScreen.awayCommand) {
            status = 2;
            mode = ChatAccount.presenceAway;
        } else if (c == StatusScreen.busyCommand) {
            status = 3;
            mode = ChatAccount.presenceBusy;
        } else if (c == StatusScreen.invisibleCommand) {
            status = 0;
            mode = ChatAccount.presenceHidden;
        } else {
            return;
        }
        FriendManager manager = FriendManager.getInstance();
        manager.sendStatus(status);
        manager.self.data.setInt((byte) 1, status);
        Vector accounts = AccountsScreen.getInstance().items;
        synchronized (accounts) {
            for (int i = 0; i < accounts.size(); i++) {
                Object o = accounts.elementAt(i);
                if (o instanceof ChatAccount && !(o instanceof ActionItem)) {
                    ChatAccount account = (ChatAccount) o;
                    if (account.isOnline() && account.hasFlag(1 << 1)) {
                        account.setMode(mode);
                    }
                }
            }
        }
    }

    public final void removeFriendsOf(ChatAccount account) {
        setLocked(false);
        synchronized (items) {
            for (int i = items.size() - 1; i >= 0; i--) {
                ContactEntry row = (ContactEntry) items.elementAt(i);
                if (row.getBinding() == null && row.getAccount() == account) {
                    ChatItem chat = row.getContact();
                    if (chat != null) {
                        chat.setOnline(false);
                    } else {
                        items.removeElementAt(i);
                        matchedItems.removeElement(row);
                    }
                }
            }
        }
        setLocked(true);
        refreshState();
    }

    private static ChatAccount accountOf(Object o) {
        AccountsScreen accounts = AccountsScreen.getInstance();
        if (o instanceof ChatAccount) {
            return (ChatAccount) accounts.findItem((ChatAccount) o);
        }
        ContactEntry e = (ContactEntry) o;
        return accounts.findAccount(e.getByte((byte) 0), e.getStr((byte) 0));
    }

    // the row of an IM buddy; with create, a new buddy gets a row
    private ContactEntry buddy(ChatAccount account, ContactEntry e, boolean create) {
        e.setAccount(account);
        ContactEntry row = (ContactEntry) findItem(e);
        if (row != null) {
            row.update(e);
            refreshFriend(row);
            return row;
        }
        if (!create) {
            return null;
        }
        refreshFriend(e);
        return e;
    }

    // IM message: entry(account), entry(buddy), text
    public final void onMessageReceived(ProtocolPacket packet) {
        Vector v = packet.values;
        ChatAccount account = accountOf(v.elementAt(0));
        if (account == null) {
            return;
        }
        ContactEntry row = buddy(account, (ContactEntry) v.elementAt(1), true);
        ChatItem chat = row.getContact();
        if (chat == null) {
            chat = new ChatItem(row);
        }
        chat.receive(null, (String) v.elementAt(2), null, null);
    }

    // 3 contact list (first entry = account), 2 and 7 add or update, 26 remove
    public final void onBuddiesChanged(ProtocolPacket packet) {
        Vector v = packet.values;
        if (v.isEmpty()) {
            return;
        }
        ChatAccount account = accountOf(v.elementAt(0));
        if (account == null) {
            return;
        }
        for (int i = 1; i < v.size(); i++) {
            ContactEntry e = (ContactEntry) v.elementAt(i);
            if (packet.type == 26) {
                ContactEntry row = buddy(account, e, false);
                if (row != null && row.getContact() == null) {
                    removeItem(row);
                }
            } else {
                buddy(account, e, true);
            }
        }
        showAllContacts();
    }

    // 19, 27: account, n x (buddy, picture)
    public final void onBuddyPictures(ProtocolPacket packet) {
        Vector v = packet.values;
        ChatAccount account = accountOf(v.elementAt(0));
        if (account == null) {
            return;
        }
        for (int i = 1; i + 1 < v.size(); i += 2) {
            ContactEntry row = buddy(account, (ContactEntry) v.elementAt(i), true);
            Object image = v.elementAt(i + 1);
            if (image instanceof javax.microedition.lcdui.Image) {
                row.setAvatar((javax.microedition.lcdui.Image) image);
            }
        }
        showAllContacts();
    }

    // 21: account, u8, buddies
    public final void onFriendMoved(ProtocolPacket packet) {
        Vector v = packet.values;
        ChatAccount account = accountOf(v.elementAt(0));
        if (account == null) {
            return;
        }
        for (int i = 2; i < v.size(); i++) {
            buddy(account, (ContactEntry) v.elementAt(i), true);
        }
        showAllContacts();
    }

    // 28: account, buddies with a new state
    public final void onFriendsUpdated(ProtocolPacket packet) {
        Vector v = packet.values;
        ChatAccount account = accountOf(v.elementAt(0));
        if (account == null) {
            return;
        }
        for (int i = 1; i < v.size(); i++) {
            ContactEntry row = buddy(account, (ContactEntry) v.elementAt(i), true);
            ChatItem chat = row.getContact();
            if (chat != null) {
                chat.setOnline(row.isOnline());
                chat.onAvatarChanged();
            }
        }
        showAllContacts();
    }

    // 35: account, buddy whose picture or state changed
    public final void onFriendImageUpdated(ProtocolPacket packet) {
        Vector v = packet.values;
        ChatAccount account = accountOf(v.elementAt(0));
        if (account == null || v.size() < 2) {
            return;
        }
        ContactEntry row = buddy(account, (ContactEntry) v.elementAt(1), false);
        if (row != null && row.getContact() != null) {
            row.getContact().onAvatarChanged();
        }
    }
}
