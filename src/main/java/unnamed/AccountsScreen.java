/*
 * Keeps the singleton list of the current user's chat accounts in step with the server and turns
 * list actions into protocol requests. Every outgoing request goes through sendRequest as a typed
 * ProtocolPacket. Replies come in through read and store, which switch on the packet type and
 * either update an account's status here or pass the packet to FriendListScreen. setAllSelected
 * switches a status-change mode that changes which rows are enabled and what opening a row does.
 * onStop takes active accounts offline and remembers them so that onResume can enable them again.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Screen showing all chat accounts of the current user.
 */
public final class AccountsScreen extends ChatListScreen
                                  implements StatusListener, StreamLoader
{
    public static AccountsScreen   instance;
    
    private MORANGE mainApp;

    /**
     * These two action rows are added after each store load in onPause. Opening statusItem starts
     * the add-account flow, and opening newChatItem opens the status picker.
     */
    public static final ActionItem statusItem    = new ActionItem();
    public static final ActionItem newChatItem   = new ActionItem();
    
    private boolean           changingStatus  = false;
    public static String     alertSoundPath  = "/chat/alert.amr";
    public static String     autoLoginKey    = "CHAT_AUTO_LOGIN";
    public static int        refreshDelay;
    static {
        Settings.getWithDefault(autoLoginKey, "0").equals("1");
        refreshDelay = 1500;
    }


    /**
     * Holds the accounts that onStop took offline, which onResume enables again; removeAccount
     * also drops an account from here.
     */
    private Vector         selectedAccounts;
    

    private AccountsScreen()
    {
        super(Localizer.getString("Accounts"), -1);
        // This is set here because getInstance discards the new object. Since it is assigned
        // before the rest of the setup, any getInstance call made during that setup returns this
        // object instead of building another.
        instance = this;
        selectedAccounts = new Vector();
        mainApp = MORANGE.instance;
        
        // The filter value holds the messenger type chosen in showChat, or null for all types.
        // onLayoutChanged reads it to choose which add-account page to open.
        filter = new PendingRequest();
        showCount = false;
        newAction = null;
        deleteAction = null;
        searchAction = null;
        
        FriendListScreen.getInstance();
        ChatSetup.init();
        
        // Registers under the same message type that sendRequest uses for outgoing packets.
        mainApp.manager.packetDispatcher.register(ProtocolPacket.messageType, this);
        
        Messenger.loadDefaults();
    }
    
    
    /**
     * Builds the screen lazily; the method is synchronized so that two threads cannot both see
     * null and construct it twice.
     */
    public static synchronized AccountsScreen getInstance()
    {
        if (instance == null) {
            new AccountsScreen();
        }
        return instance;
    }

    public final ListEntry loadItem(int index)
    {
        return new ChatAccount(index);
    }
    
    public final void addExtraCommands(Vector commands)
    {
    }
    
    /**
     * Passes header string field 0 as accountId and header byte field 0 as accountType, both
     * URL-encoded. findAccount matches accounts on the same two fields.
     */
    public static void openEditAccount(ChatAccount a)
    {
        // The chat id and type
        String url = "moapp:moim:EditAccount" +
            "?accountId=" + StringUtil.urlEncode(a.header.getString((byte) 0)) +
            "&accountType=" + StringUtil.urlEncode(String.valueOf(
                a.header.getByte((byte) 0)));
        ItemScreen.dispatchUrlCommand(url);
    }

    public final boolean handleCommand(Command c,
                                       Displayable d)
    {
        boolean consumed = false;
        
        // New and delete are consumed, and so blocked, only while not connected. The four status
        // commands set the status on FriendListScreen, close the screen through onDone and still
        // report that they were not consumed.
        if ((c == newAction)
            || (c == deleteAction))
        {
            consumed = !isConnected();
        }
        else if ((c == StatusScreen.onlineCommand)
                || (c == StatusScreen.awayCommand)
                || (c == StatusScreen.busyCommand)
                || (c == StatusScreen.invisibleCommand))
        {
            FriendListScreen.getInstance().setStatusFromCommand(c);
            onDone();
        }
        return consumed;
    }

    /**
     * A null messengerType shows every account under the title Accounts. Otherwise the list is
     * filtered to that type; the default icon is used when the type has none, and the title Chat
     * when its name is empty.
     */
    public final void showChat(Byte messengerType)
    {
        getFilter().setValue(messengerType);
        refreshItems();
        
        Image image = (messengerType == null)
                ? null : ChatAccount.getMessengerIcon(messengerType.byteValue());
        if (image == null) {
            image = Resources.defaultIcon;
        }
        String title = (messengerType == null)
            ? Localizer.getString("Accounts")
            : StringUtil.defaultIfEmpty(ChatAccount.getMessengerName(
                                            messengerType.byteValue()),
                                        Localizer.getString("Chat"));
        setTitleAndIcon(title, image);
    }


    private void setAllSelected(boolean selected)
    {
        synchronized (items)
        {
            for (int i = 0; i < items.size(); i++)
            {
                ListEntry entry = (ListEntry) items.elementAt(i);
                if (entry instanceof ActionItem == false) {
                    ChatAccount a = (ChatAccount) entry;
                    // In status mode a row stays enabled only if it is online and has flag bit 1
                    // (value 2) set, so flags 3 qualifies and flags 1 does not. Leaving the mode
                    // enables every account row again.
                    a.setEnabled(!selected || (a.isOnline() && a.hasFlag(1 << 1)));
                }
            }
        }
        changingStatus = selected;
        // Disable the add item while changing the status
        statusItem.setEnabled(!selected);
        setTitle(Localizer.getString(selected ? "Change My Status" : "Accounts"));
    }

    public final void resetView()
    {
        setAllSelected(false);
        super.onHide();
    }

    public final void onHide()
    {
        setAllSelected(false);
        super.onHide();
    }

    public final void enterStatusMode()
    {
        setAllSelected(true);
        super.onHide();
    }

    public final void onBack()
    {
        backToParent();
    }

    public final void backToParent()
    {
        setAllSelected(false);
        super.backToParent();
    }

    /**
     * Removes the account from the list and, if asked, from the server.
     */
    public final void removeItemAt(ListEntry item,
                                   boolean notifyServers)
    {
        
        if ((item == null) || (item instanceof ChatAccount == false)) {
            return;
        }
        ChatAccount a = (ChatAccount) item;
        removeRow(a);
        removeItem(a);
        // A type 11 request is sent only when notifyServers is set. refreshAccounts passes false,
        // since it removes accounts the server no longer lists.
        if (notifyServers)
        {
            Vector accounts = new Vector();
            accounts.addElement(item);
            sendRequest((byte) 11,
                        accounts, null, 2, null);
        }

        FriendListScreen.getInstance().showAllContacts();
    }

    public final void onItemOpen(ListEntry item)
    {
        if ((item instanceof ChatAccount) == false) {
            return;
        }
        
        if (item == statusItem)
        {
            onLayoutChanged();
            return;
        }

        if (item == newChatItem)
        {
            StatusScreen.showPicker(FriendManager.getInstance().self.profile.getAttribute((byte) 1),
                 this);
            return;
        }

        // In status mode the status screen opens preset with the account's header byte field 1,
        // the same field that enableAccount sets.
        if (changingStatus)
        {
            ChatAccount account = (ChatAccount) item;
            StatusScreen.showForAccount(account.header.
                             getByte((byte) 1), account);
            return;
        }

        ChatAccount a = (ChatAccount) item;
        new StatusScreen(a).show();
    }

    /**
     * Tells whether the list holds an account, or, with countedOnly,
     * an active one.
     * @param countedOnly
     */
    public final boolean hasAccountOnline(boolean countedOnly)
    {
        // Stops at the first account row that counts: any account row, or only an active one when
        // countedOnly is set. An empty list, or one holding only action rows, gives false.
        synchronized (items)
        {
            for (int i = 0; i < items.size(); i++)
            {
                Object o = items.elementAt(i);
                if (o instanceof ActionItem == false)
                {
                    ChatAccount a = (ChatAccount) o;
                    if (countedOnly && (a.isActive() == false))
                    {
                        continue;
                    }
                    return true;
                }
            }
            return false;
        }
    }

    public final void onLayoutChanged()
    {
        Object filterValue = filter.value;
        // With no messenger filter the user first picks a messenger. An empty pick does nothing;
        // otherwise the first picked entry's type goes into the URL.
        if (filterValue == null)
        {
            ResultCallback callback = new
            	ResultCallback()
            {
                public final void onResult(Vector result)
                {
                    if (result.isEmpty()) {
                        return;
                    }
                    Messenger messenger = (Messenger) ((FriendEntry) result.
                        elementAt(0)).getPayload();
                    String url = "moapp:moim:AddAccount" +
                        (new Byte(messenger.type)).toString() +
                        "?iconWidth=" + ChatAccount.getIconSize();
                    ItemScreen.dispatchUrlCommand(url);
                }
            };
            Messenger.showPicker(callback);
            return;
        }
        // A Byte filter value is appended, so filter 3 gives moapp:moim:AddAccount3?iconWidth=
        // followed by the icon size. Any other filter value appends nothing.
        String url = "moapp:moim:AddAccount" + (filterValue instanceof Byte ?
                        ((Byte) filterValue).toString() : "") +
            "?iconWidth=" + ChatAccount.getIconSize();
        ItemScreen.dispatchUrlCommand(url);
    }

    public final void sendRequest(byte type,
                                  Vector accounts,
                                  String requestId,
                                  int unitType,
                                  Object tag)
    {
        // requestId and tag pass straight to the manager. accounts is null for the list and
        // messenger requests, types 6 and 34.
        mainApp.manager.sendRequest(requestId,
                      ProtocolPacket.messageType, unitType,
                      new ProtocolPacket().build(type, accounts), tag);
    }

    /**
     * Remove the given account.
     */
    public final void removeAccount(ChatAccount a)
    {
        if ((a == null) || (a instanceof ActionItem)) {
            return;
        }

        Vector accounts = new Vector();
        accounts.addElement(a);
        // After sending type 5, the account is marked locally with status 0 and error code 3
        // without waiting for a reply, and its friends are dropped.
        sendRequest((byte) 5,
                    accounts, null, 0, null);
        a.status = 0;
        a.errorCode = 3;
        FriendListScreen.getInstance().removeFriendsOf(a);
        // Remove it from selected accounts
        selectedAccounts.removeElement(a);
    }

    /**
     * Enable the given account.
     */
    public final void enableAccount(ChatAccount a)
    {
        if (isConnected() == false || (a instanceof ActionItem)) {
            return;
        }

        Vector accounts = new Vector();
        accounts.addElement(a);
        // Header byte field 1 becomes 0 when flag bit 7 (value 128) is set, and 1 otherwise.
        a.header.setByte((byte) 1,
                    a.hasFlag( 1 << 7) ? (byte) 0 : (byte) 1);
        // This request carries a fresh request id and the account as its tag. The type 4 reply in
        // store finds the account again and sets status 2 on success or 3 on any error code.
        sendRequest((byte) 4, accounts,
                    StreamUtil.newRequestId(),
                    2, a);
        a.status = 1;
        a.errorCode = 3;
    }

    /**
     * Reloads the list for the current user.
     * @param username
     */
    public final void showStatus(String username)
    {
        FriendListScreen.getInstance().reset();
        clear();
        setListModel(new ListModel("ChatAccount", mainApp.currentUser));
    }

    public final void onPause()
    {
        // The action rows are added after the store load so that they appear alongside the stored
        // accounts.
        super.loadFromStore();
        
        addSorted(statusItem);
        addSorted(newChatItem);

        FriendListScreen.getInstance().showAllContacts();
    }

    public final void addSorted(ListEntry item)
    {
        super.addSorted(item);
    }
    
    public final ChatAccount findAccount(byte type,
                                         String uid)
    {
        // A type of -1 or an empty uid matches nothing. Otherwise type must equal header byte
        // field 0, and uid must match header string field 0 through isSameText.
        if ((type == -1) || StringUtil.isEmpty(uid)) {
            return null;
        }
        synchronized (items)
        {
            for (int i = 0; i < items.size(); i++)
            {
                ChatAccount account = ((ChatAccount) items.elementAt(i));
                if ((account.header.getByte((byte) 0) == type) &&
                    StringUtil.isSameText(
                        account.header.getString((byte) 0), uid))
                {
                    return account;
                }
            }
            return null;
        }
    }

    /***************************** Synchronization ****************************/

    /**
     * Replaces the list with the accounts sent by the server.
     */
    private void refreshAccounts(ProtocolPacket response)
    {
        if (closed)
        {
            return;
        }
        beginUpdate();
        // Repaint stays off during the rebuild. Both the normal path and the exception path close
        // the list model and turn repaint back on.
        try
        {
            // Server provides a full list
            setRepaintEnabled(false);
            Vector accounts = response.values;
            ChatAccount received;
            listModel.open();
            synchronized (items) {
                layoutItems();
                // First pass: each local account row missing from the server's list is removed
                // locally without notifying the server.
                for (int i = 0; i < items.size(); i++)
                {
                    ChatAccount entry = (ChatAccount) items.elementAt(i);
                    if (entry instanceof ActionItem) continue;
                    if (findMatching(accounts, entry.header) == null)
                    {
                        // Server shows this is no longer present
                        removeItemAt(entry, false);
                        // Steps back because the removal shifts the next element into this index;
                        // without it that element would be skipped.
                        i--;
                    }
                }
            }
            // Second pass: unknown accounts are saved as new items, and known ones take the
            // server's header and have their row added again.
            for (int i = 0; i < accounts.size(); i++)
            {
                ContactEntry entry = (ContactEntry) accounts.elementAt(i);
                received = new ChatAccount(entry);
                ChatAccount persisted = (ChatAccount) findItem(received);
                if (persisted == null)
                {
                    persisted = received;
                    saveItem(received);
                }
                else
                {
                    persisted.header.update(received.header);
                    super.addRow(persisted, false);
                }

                // An inactive account with flag bit 6 (value 64) set is enabled at once, which
                // sends a type 4 request.
                if (persisted.hasFlag(64) &&
                    (persisted.isActive() == false))
                {
                    enableAccount(persisted);
                }
            }
            listModel.close();
            setRepaintEnabled(true);
            
        }
        catch (Exception e)
        {
            mainApp.log.info("CA.PR: " + e);
            listModel.close();
            setRepaintEnabled(true);
        }
        FriendListScreen.getInstance().showAllContacts();
    }

    public final void requestAccounts()
    {
        // Asks for the full account list; store passes the type 6 reply to refreshAccounts.
        sendRequest((byte) 6,
                    null, null, 0, null);
    }

    public final void enableAll(Vector accounts)
    {
        // Locks the given vector, as Vector's own methods do, so other threads cannot change it
        // between size and elementAt.
        synchronized (accounts)
        {
            for (int i = 0; i < accounts.size(); i++)
            {
                enableAccount((ChatAccount) accounts.elementAt(i));
            }
        }
    }

    public final void removeAll(Vector accounts)
    {
        synchronized (accounts)
        {
            for (int i = 0; i < accounts.size(); i++)
            {
                removeAccount((ChatAccount) accounts.elementAt(i));
            }
        }
    }

    public final void onResume()
    {
        // First reloads the list, then re-enables the accounts onStop took offline, then asks for
        // type 34, whose reply loads each listed messenger type.
        requestAccounts();
        enableAll(selectedAccounts);
        sendRequest((byte) 34,
                    null, null, 2, null);
    }

    public final void onStop()
    {
        synchronized (items)
        {
            for (int i = 0; i < items.size(); i++)
            {
                ChatAccount account = (ChatAccount) items.elementAt(i);
                if (account.isActive() == false) {
                    continue;
                }
                removeAccount(account);
                // This is added after removeAccount, which removes the account from
                // selectedAccounts. In the reverse order the account would be missing from the
                // list that onResume enables.
                selectedAccounts.addElement(account);
            }
        }
    }

    public final boolean isCommandEnabled()
    {
        return false;
    }

    public final boolean isFilterable()
    {
        return false;
    }

    public final boolean isTitleVisible()
    {
        return false;
    }

    public final Record read(int serviceType,
                             InputStream in)
    throws IOException
    {
        return new ProtocolPacket().read(in);
    }

    public final void store(String requestId,
                            Record message)
    {
        if (StreamUtil.checkRecord(message,
                                                    this)
            == false)
        {
            return;
        }
        try
        {
            ProtocolPacket response = (ProtocolPacket) message;
            
            // The request is finished before dispatching, so it counts as finished even if the
            // handling below throws.
            mainApp.manager.finishRequest(requestId);
            
            ContactEntry received;
            Vector values; // payload available
            ChatAccount account; // original data
            Byte errorCode;
            switch (response.type)
            {
            case 1:
                FriendListScreen.getInstance().onMessageReceived(response);
                break;

            case 2:
            case 3:
            case 7:
            case 26:
                FriendListScreen.getInstance().onBuddiesChanged(response);
                break;

            case 4:
                // The reply's values are the account entry followed by a Byte error code; an
                // account not in the list is ignored.
                values = response.values;
                received = (ContactEntry) values.elementAt(0);
                account = (ChatAccount) findItem(
                    new ChatAccount(received));
                if (account == null) {
                    return;
                }
                account.header.update(received);
                errorCode = (Byte) values.elementAt(1);
                account.errorCode = errorCode.byteValue();
                switch (errorCode.byteValue()) {
                // Error code 0 gives status 2 and sends a type 3 request for the account; any
                // other code gives status 3.
                case 0:
                    account.status = 2;
                    
                    Vector accounts = new Vector();
                    accounts.addElement(account);
                    sendRequest((byte) 3,
                                accounts,
                                null,
                                0,
                                null);
                    break;
                default:
                    account.status = 3;
                }
                refreshState();
                break;

            case 6:
                refreshAccounts(response);
                break;

            case 10:
                // The first value is the account. It is ignored unless it is found in the list and
                // active; otherwise it gets status 4 and error code 3, and its friends are
                // removed.
                values = response.values;
                account = (ChatAccount) values.elementAt(0);
                ((Byte) values.elementAt(1)).byteValue();
                account = (ChatAccount) findItem(account);
                if (account == null || account.isActive() == false) {
                    return;
                }
                account.status = 4;
                account.errorCode = 3;
                FriendListScreen.getInstance().removeFriendsOf(account);
                FriendListScreen.getInstance().refreshState();
                refreshState();
                break;

            case 18:
                Messenger.saveFromVector(response.values);
                FriendsForm.getInstance().refreshIfVisible();
                break;

            case 19:
            case 27:
                FriendListScreen.getInstance().onBuddyPictures(response);
                break;

            case 21:
                FriendListScreen.getInstance().onFriendMoved(response);
                break;

            case 28:
                FriendListScreen.getInstance().onFriendsUpdated(response);
                break;
                
            case 34:
                Vector data = response.values;
                for (int i = 0; i < data.size(); i++) {
                    Byte b = (Byte) data.elementAt(i);
                    Messenger.getOrLoad(b.byteValue());
                }
                FriendsForm.getInstance().refreshIfVisible();
                return;

            case 35:
                FriendListScreen.getInstance().onFriendImageUpdated(response);
                break;

            default:
                return;
            }
        }
        catch (Exception e)
        {
            // Any exception, such as a cast failure from unexpected values, is logged and the
            // message is dropped.
            MORANGE.logMessage("PC: " + e);
        }
    }
    
}
