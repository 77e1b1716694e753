package unnamed;

import Main.MORANGE;

import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatWindow extends ItemScreen implements ViewListener, ResultCallback, MessageHandler, DataCallback {
    public static final Object SYSTEM_SENDER;

    public static final String SEPARATOR;

    // left menu
    private static Command writeCommand;
    private static Command pingCommand;
    private static Command smileysCommand; // !!! sub menu
    private static Command commonPhrasesCommand; // !!! sub menu
    private static Command pictureCommand; // !!! sub menu
    private static Command fileCommand; // !!! sub menu
    private static MenuCommand sendMenu;

    // right menu
    private static Command historyCommand; // !!! sub menu
    private Command profileCommand; // !!! sub menu
    private static MenuCommand viewMenu;
    private static Command dashCommand;
    private static Command separatorCommand;
    private static Command jumpToBottomCommand;
    private static Command clearChatCommand;
    private static Command endChatCommand;

    // others
    private MenuCommand yesCommand;
    private MenuCommand noCommand;
    private static Command endChatConfirmCommand;
    private static Command goBackCommand;

    private Vector pendingCommands;

    private ChatItem chatSession; // signals if in chat
    public boolean autoScroll;
    private boolean historyLoaded;

    private static Command cameraSettingsCommand;

    public String myName;

    public boolean closing;
    public String typingText;
    private int typingTextWidth;

    private Element topSpacer;
    private Element inputField;
    private Element bottomSpacer;

    public TransferMessage lastFileMessage;
    private static final MenuCommand saveImageCommand;
    private static final MenuCommand openUrlCommand;

    private static final MenuCommand broadcastCommand;
    private static final MenuCommand copyCommand;
    private static final MenuCommand replyCommand;
    private static final MenuCommand cancelCommand2;

    private byte pickMode;

    private TextEntryBox composer;

    private static final int typingTimeout;

    private long typingStart;

    private static final TypingTicker typingTimer;
    private static final Font typingFont;

    public ChatWindow(final ChatItem chatSession) {
        this.yesCommand = new MenuCommand(0, "Yes", 1, 1, null);
        this.noCommand = new MenuCommand(0, "No", 1, 2, null);
        this.pendingCommands = new Vector();
        this.autoScroll = true;
        this.historyLoaded = false;
        this.closing = false;
        this.typingText = null;
        this.typingTextWidth = 0;
        this.pickMode = 0;
        this.typingStart = 0L;
        super.keepFocus = true;
        super.cyclic = false;
        final String text = chatSession.getSession().getDisplayLabel();
        this.typingText = StringUtil.replaceAll(Localizer.getString("%NAME% is typing..."), "%NAME%", text);
        this.typingTextWidth = ChatWindow.typingFont.stringWidth(this.typingText);
        this.chatSession = chatSession;
        super.addItem(new ContactItem(this, chatSession.getSession())).setFlags(1024);
        this.topSpacer = super.addItem(new SeparatorItem(this, 5));
        super.addItem(new TextItem(this, " "));
        if (MORANGE.platformBridge == null) {
            this.inputField = new PostComposer(this, null, null, null, 30000, 0, true, -1);
            ((PostComposer) this.inputField).setProperty("bgGradientStart", "FFFFFF");
            ((PostComposer) this.inputField).setProperty("bgGradientEnd", "EEEEEE");
            ((PostComposer) this.inputField).setProperty("textOnEmpty", Localizer.getString("Write"));
        } else {
            this.inputField = new FieldItem(this, (Image) null);
            ((FieldItem) this.inputField).fixedWidth = true;
            this.inputField.setCode("sleep(0)");
        }
        super.addItem(this.inputField);
        this.bottomSpacer = super.addItem(new SeparatorItem(this, 5));
        if (chatSession.getSession().isGroup()) {
            this.profileCommand = new MenuCommand("User(s)", 1, 2);
        } else if (chatSession.getSession().getBinding() != null) {
            this.profileCommand = new MenuCommand("Profile", 1, 2);
        } else {
            this.profileCommand = new MenuCommand("Profile", 1, 2);
        }
        this.updateInputVisibility();
    }

    private boolean canExit() {
        Element instance;
        if ((instance = this.getFocusedItem()) != null && this.isItemVisible((Element) instance) && (instance != this.inputField || !this.isItemVisible((Element) this.inputField))) {
            return false;
        }
        return true;
    }

    public final synchronized void setItems(final Vector vector) {
        if (vector == null) {
            return;
        }
        final Vector pendingCommands = this.pendingCommands;
        synchronized (pendingCommands) {
            this.pendingCommands.removeAllElements();
            if (!vector.isEmpty()) {
                this.pendingCommands.addElement(ChatWindow.dashCommand);
            }
            for (int i = 0; i < vector.size(); ++i) {
                final MenuCommand menuCommand2;
                final MenuCommand menuCommand = menuCommand2 = (MenuCommand) vector.elementAt(i);
                menuCommand2.priority = ChatWindow.dashCommand.getPriority() + i;
                this.pendingCommands.addElement(menuCommand);
            }
        }
    }

    private void updateInputVisibility() {
        if (FriendListScreen.getInstance().findItem((ListEntry) this.chatSession.getSession()) != null || this.chatSession.getSession().isOnline()) {
            this.showInput();
            return;
        }
        this.hideInput();
    }

    private boolean hasActiveTransfer() {
        if (this.historyLoaded || this.hasPendingTransfer(false)) {
            return true;
        }
        return false;
    }

    private void leaveChat() {
        FriendListScreen.getInstance().onChatItemHidden(this.chatSession);
        this.chatSession.release();
    }

    private static void setBubbleImage(final ListItem2 listItem2, final Image image) {
        Vector vector;
        synchronized ((vector = listItem2.children)) {
            for (int i = 0; i < vector.size(); ++i) {
                final Element element;
                if ((element = (Element) vector.elementAt(i)) instanceof FieldItem) {
                    ((FieldItem) element).setImage(image);
                    listItem2.markLayoutDirty();
                    break;
                }
            }
        }
    }

    private static String senderOf(final Element element) {
        Object o;
        if ((o = element.getData()) instanceof TransferMessage) {
            return ((TransferMessage) o).sender;
        }
        return null;
    }

    public final void updateStatus(final String s, final byte b) {
        this.setLocked(false);
        synchronized (this.items) {
            this.awaitUnlocked();
            if (b == MessagePacket.deliveredCodes[0]) {
                for (int i = this.items.size() - 1; i >= 0; --i) {
                    if (StringUtil.isSameText(s, senderOf((Element) this.items.elementAt(i)))) {
                        for (int j = i; j >= 0; --j) {
                            Element element;
                            if ((element = (Element) this.items.elementAt(j)) instanceof ListItem2 && !StringUtil.isEmpty(senderOf(element)) && element.getData() instanceof TransferMessage) {
                                final TransferMessage transferMessage = (TransferMessage) element.getData();
                                transferMessage.status = 2;
                                setBubbleImage((ListItem2) element, transferMessage.getImage());
                            }
                        }
                        break;
                    }
                }
            } else if (b == MessagePacket.readCodes[0]) {
                for (int k = this.items.size() - 1; k >= 0; --k) {
                    final Element element2;
                    if (StringUtil.isSameText(s, senderOf((Element) (element2 = (Element) this.items.elementAt(k)))) && element2 instanceof ListItem2 && element2.getData() instanceof TransferMessage) {
                        final TransferMessage transferMessage2 = (TransferMessage) element2.getData();
                        transferMessage2.status = 1;
                        setBubbleImage((ListItem2) element2, transferMessage2.getImage());
                    }
                }
            }
        }
        this.setLocked(true);
        if (FriendListScreen.getInstance().isDirty()) {
            FriendListScreen.getInstance().onDone();
        }
    }

    private void leaveOrGoBack() {
        this.backToParent();
        if (this.closing || (!this.hasActiveTransfer() && !this.chatSession.getSession().isGroup())) {
            this.leaveChat();
        }
    }

    public final void onBack() {
        if (!this.isVisible()) {
            return;
        }
        if (this.chatSession.getSession().isGroup()) {
            final Vector vector;
            (vector = new Vector()).addElement(ChatWindow.endChatConfirmCommand);
            vector.addElement(ChatWindow.goBackCommand);
            vector.addElement(cancelCommand);
            this.showMenu("", null, vector, 0);
            return;
        }
        this.leaveOrGoBack();
    }

    private void markSent() {
        if (this.historyLoaded) {
            return;
        }
        this.historyLoaded = true;
    }

    private boolean updateTransfer(final ListItem2 listItem2, final TransferMessage transferMessage) {
        if (transferMessage == null) {
            return false;
        }
        if (transferMessage.kind == 1) {
            if (transferMessage.status == 100) {
                return true;
            }
            transferMessage.status = 100;
            if (listItem2 != null) {
                setBubbleImage(listItem2, transferMessage.getImage());
            }
        }
        return false;
    }

    public final void onShow() {
        if (this.composer != null) {
            this.chatSession.sendTypedCommand((byte) 2);
            this.composer = null;
        }
        this.chatSession.setActive(false);
        synchronized (this.items) {
            for (int i = this.items.size() - 1; i >= 0; --i) {
                final Element element;
                if (((element = (Element) this.items.elementAt(i)).getData() instanceof TransferMessage) && this.updateTransfer((ListItem2) element, (TransferMessage) element.getData())) {
                    break;
                }
            }
        }
        this.updateTransfer((ListItem2) null, this.lastFileMessage);
        super.focusItem(this.inputField);
        super.onShow();
    }

    public final void onUnavailable() {
        this.hideInput();
    }

    public final void onAvailable() {
        this.showInput();
    }

    private void hideInput() {
        this.autoScroll = false;
        invalidate();
    }

    private void showInput() {
        this.autoScroll = true;
        invalidate();
    }

    public final Element addItem(final Element element) {
        if (this.topSpacer == null) {
            return super.addItem(element);
        }
        synchronized (this.items) {
            this.setLocked(false);
            final Element focusedItem = this.getFocusedItem();
            super.insertItem(element, this.items.indexOf(this.topSpacer));
            if (focusedItem == this.inputField) {
                this.focusItem(this.inputField);
            }
            this.setLocked(true);
        }
        return element;
    }

    private static TransferMessage createMessage(final ChatWindow chatWindow, String text, String text2, int color, final Image image, final ContactEntry contactEntry, final boolean b, String timestampName, long n, final byte b2) {
        if (StringUtil.isEmpty(timestampName) && b && chatWindow.chatSession.getSession().getBinding() instanceof ChatEntry && ((ChatEntry) chatWindow.chatSession.getSession().getBinding()).hasCapability(8)) {
            timestampName = StreamUtil.timestampName();
        }
        chatWindow.setLocked(false);
        final Vector items = ((ItemScreen) chatWindow).items;
        String substring = text2;
        if (text2 != null && substring.length() > 1 && substring.endsWith("\u0000")) {
            substring = substring.substring(0, text2.length() - 1);
        }
        final ListItem2 listItem2;
        (listItem2 = new ListItem2(chatWindow)).addAttributes(512);
        listItem2.setIntProperty("xMargin", 0);
        listItem2.addAttributes(264);
        listItem2.setImage(image);
        if (n <= 0L) {
            n = System.currentTimeMillis();
        }
        final TransferMessage instance2 = new TransferMessage(contactEntry, text2, timestampName, b ? (byte) 2 : (StringUtil.isEmpty(text) ? ((byte) 0) : ((byte) 1)), n);
        final TransferMessage transferMessage = instance2;
        if (b2 >= 0) {
            transferMessage.status = b2;
        } else if (transferMessage.kind == 1) {
            transferMessage.status = (chatWindow.isVisible() ? (byte) 100 : (byte) 101);
        } else if (instance2.kind == 2) {
            transferMessage.status = 0;
        }
        final Vector vector = new Vector();
        final TextItem timeItem = new TextItem(chatWindow, DateUtil.formatTime(n), 8, 9419492, -1);
        if ((listItem2.flags & 0x8) != 0x0) {
            timeItem.setFlag(8);
        }
        vector.addElement(timeItem);
        if (!StringUtil.isEmpty(text)) {
            vector.addElement(new TextItem(chatWindow, text, 18));
        }
        final FieldItem fieldItem;
        (fieldItem = new FieldItem(chatWindow, instance2.getImage(), 0)).autoWidth = true;
        vector.addElement(fieldItem);
        Smiley.layoutText(chatWindow, vector, substring, 0, substring.length(), 0, color, -1, null, true, instance2);
        listItem2.setChildren(vector);
        listItem2.setCode("url");
        listItem2.setMessage(instance2);
        if (instance2.kind != 0) {
            chatWindow.lastFileMessage = instance2;
        }
        chatWindow.addItem((Element) listItem2);
        synchronized (items) {
            chatWindow.awaitUnlocked();
            int i = 0;
            // drop the oldest entries beyond the limit, skipping file transfers
            while (i < items.size() && items.size() > 303) {
                Element element2 = (Element) items.elementAt(i);
                for (; i < items.size() && (element2 = (Element) items.elementAt(i)) instanceof ListItem2 && ((ListItem2) element2).getData() instanceof IncomingFileTransfer; ++i) {}
                if (i < items.size()) {
                    final Object o;
                    if ((o = element2.getData()) instanceof TransferMessage) {
                        ((TransferMessage) o).release();
                    }
                    items.removeElementAt(i);
                }
            }
        }
        chatWindow.setLocked(true);
        invalidate();
        return instance2;
    }

    private void showItemMenu(final ListItem2 listItem2) {
        String text = null;
        Object o;
        if ((o = listItem2.getData()) instanceof TransferMessage) {
            text = ((TransferMessage) o).text;
        }
        if (StringUtil.isEmpty(text)) {
            return;
        }
        final String text2 = text;
        final Vector vector = new Vector();
        if (FriendListScreen.getInstance().isBroadcastEnabled()) {
            vector.addElement(broadcastCommand);
        }
        vector.addElement(copyCommand);
        if (StringUtil.startsWithIgnoreCase(text2, "http://") || StringUtil.startsWithIgnoreCase(text2, "https://")) {
            vector.addElement(openUrlCommand);
        }
        if (MORANGE.platformBridge == null) {
            vector.addElement(replyCommand);
        }
        vector.addElement(ChatWindow.cancelCommand2);
        this.showMenu("", new CommandListener() {
            public final void commandAction(final Command command, final Displayable displayable) {
                if (command == getBroadcastCommand()) {
                    BroadcastForm.getInstance().buildForm(text2);
                }
                if (command == ChatWindow.getReplyCommand()) {
                    ChatWindow.this.openWriteDialog();
                    return;
                }
                if (command == ChatWindow.getCopyCommand()) {
                    TextEntryBox.clipboard = text2;
                    if (MORANGE.platformBridge != null) {
                        return;
                    }
                } else if (command == ChatWindow.getOpenUrlCommand()) {
                    MORANGE.platformRequestUrl(text2);
                }
            }
        }, vector, 0);
    }

    private void startSave(final String s) {
        final byte[] file;
        if ((file = FileStore.read(s)) == null) {
            return;
        }
        final DataCallback dataCallback = new DataCallback() {
            public final byte readValue(final String s, final String s2, final String s3, final int n, final int n2, final byte[] array, final Object o) {
                return 0;
            }

            public final void onAdded(final FileEntry fileEntry) {
            }

            public final void onRemoved(final FileEntry fileEntry) {
            }

            public final byte[] renderPixels(final int n, final int n2, final Object o, final int[] array) {
                return null;
            }

            public final void writeValue(final String s, final String s2, final byte b) {
            }
        };
        (new Thread() {
            public final void run() {
                final String string = new StringBuffer().append(StreamUtil.timestampName()).append(ImageDecoder.isPng(file, 0) ? ".png" : ".jpg").toString();
                final Object[] result = new Object[2];
                FileConnectionSupport.getConnection().resolveName(string, result);
                if (result[0] == null || result[1] == null) {
                    synchronized (result) {
                        FileConnectionSupport.getConnection().requestSave(dataCallback, string, file.length, result);
                        try {
                            result.wait();
                        } catch (Exception ex) {
                        }
                    }
                }
                final Connection connection = (Connection) result[0];
                final String s = (String) result[1];
                if (!(connection instanceof StreamConnection)) {
                    MORANGE.logMessage("VC.SI1: " + s + " " + connection);
                    try {
                        if (connection != null) {
                            connection.close();
                        }
                    } catch (Exception ex) {
                    }
                    ChatWindow.this.showStatus(Localizer.getString("Saving failed."), 1);
                    return;
                }
                DataOutputStream openOutputStream = null;
                try {
                    openOutputStream = ((StreamConnection) connection).openDataOutputStream();
                } catch (Exception ex3) {
                    MORANGE.logMessage("VC.SI2: " + s + " " + connection + " " + ex3);
                    try {
                        if (openOutputStream != null) {
                            openOutputStream.close();
                        }
                    } catch (Exception ex4) {
                    }
                    try {
                        if (connection != null) {
                            connection.close();
                        }
                    } catch (Exception ex5) {
                    }
                    ChatWindow.this.showStatus(Localizer.getString("Saving failed."), 1);
                    return;
                }
                boolean written = true;
                try {
                    openOutputStream.write(file);
                } catch (Exception ex6) {
                    written = false;
                    MORANGE.logMessage("VC.SI3: " + s + " " + connection + " " + ex6);
                    ChatWindow.this.showStatus(Localizer.getString("Saving failed."), 1);
                }
                try {
                    if (openOutputStream != null) {
                        openOutputStream.close();
                    }
                } catch (Exception ex7) {
                }
                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (Exception ex8) {
                }
                if (written) {
                    ChatWindow.this.showStatus(StringUtil.replaceAll(Localizer.getString("Saved at: %s"), "%s", s), 1);
                }
            }
        }).start();
    }

    private void showLinkMenu(final FieldItem fieldItem) {
        String code;
        if (StringUtil.isEmpty(code = fieldItem.getCode())) {
            return;
        }
        if (!code.startsWith("CI_")) {
            return;
        }
        final String code2 = code;
        CommandListener commandListener;
        commandListener = new CommandListener() {
            public final void commandAction(final Command command, final Displayable displayable) {
                if (command == getSaveImageCommand()) {
                    ChatWindow.startSave(ChatWindow.this, code2);
                }
            }
        };
        final Vector vector;
        (vector = new Vector()).addElement(ChatWindow.saveImageCommand);
        vector.addElement(ChatWindow.cancelCommand2);
        this.showMenu(new StringBuffer().append(Localizer.getString("Select an action")).append(":").toString(), commandListener, vector, 0);
    }

    public final void invokeItemAction(final Element element) {
        if (element == this.inputField) {
            if (MORANGE.platformBridge == null) {
                this.openWriteDialog();
                return;
            }
        } else {
            if (element.getData() instanceof ActionItem) {
                ((ActionItem) element.getData()).activate();
                return;
            }
            // a file transfer row: its actions (Accept/Reject, Resume/Stop, Open/Dismiss)
            if (element.getData() instanceof Updatable) {
                ((Updatable) element.getData()).pause();
                return;
            }
            if (element instanceof ContactItem) {
                FriendListScreen.getInstance();
                FriendListScreen.showFriendInfo(this.chatSession.getSession());
                return;
            }
            if (element instanceof ListItem2) {
                this.showItemMenu((ListItem2) element);
                return;
            }
            if (element instanceof FieldItem) {
                this.showLinkMenu((FieldItem) element);
                return;
            }
            element.activate();
        }
    }

    public final void showMessage(final TransferMessage transferMessage) {
        int n = -1;
        if (transferMessage.isHighlighted()) {
            n = Colors.ALERT_TEXT;
        }
        TransferMessage transferMessage2 = null;
        if (transferMessage.kind == 2) {
            transferMessage2 = this.addMessageFull("", transferMessage.text, n, this.chatSession.getOwnAvatar(), this.chatSession.getSelfEntry(), transferMessage.sender, transferMessage.time, transferMessage.status);
        } else if (transferMessage.kind == 1) {
            transferMessage2 = this.addMessageFull(this.chatSession.getSession().getDisplayLabel(), transferMessage.text, n, this.chatSession.getSession().getAvatar(), this.chatSession.getSession(), null, transferMessage.time, transferMessage.status);
        } else if (transferMessage.kind == 0) {
            transferMessage2 = this.addMessageFull(ChatWindow.SYSTEM_SENDER, transferMessage.text, -1, null, null, null, transferMessage.time, transferMessage.status);
        }
        transferMessage2.extra = transferMessage.extra;
        transferMessage2.url = transferMessage.url;
        String url;
        byte[] file;
        if (!StringUtil.isEmpty(url = transferMessage.url) && (file = FileStore.read(url)) != null) {
            final Image decode = ImageDecoder.decode(file);
            final FieldItem fieldItem;
            (fieldItem = new FieldItem(this, decode, 0, null, this.getAvailableWidth() * 3 / 4)).setCode(url);
            this.addItem(fieldItem);
        }
    }

    public final TransferMessage addMessage(final Object o, final String s, final Image image, final ContactEntry contactEntry) {
        return this.addMessageFull(o, s, 0, image, contactEntry, null, 0L, (byte) (-1));
    }

    public final TransferMessage addMessageFull(final Object o, final String s, int n, final Image bubbleImage, final ContactEntry contactEntry, final String sender, final long receiveTime, final byte status) {
        if (s != null && s.endsWith("\u0000")) {
            n = Colors.SYSTEM_TEXT;
        }
        boolean b = false;
        String s2 = "";
        int n4 = n;
        if (o != null) {
            if (o == ChatWindow.SYSTEM_SENDER) {
                if (n < 0 || n == 0) {
                    n4 = 34816;
                }
                s2 = "";
            } else if (o == "") {
                if (n < 0 || n == 0) {
                    n4 = 0;
                }
                s2 = (!StringUtil.isEmpty(this.myName) ? this.myName : Localizer.getString("Me"));
                b = true;
            } else {
                if (o instanceof String) {
                    if (n < 0 || n == 0) {
                        n4 = 3368703;
                    }
                    s2 = (String) o;
                } else {
                    if (n < 0 || n == 0) {
                        n4 = 3368703;
                    }
                    s2 = ChatWindow.SEPARATOR;
                }
            }
        }
        final TransferMessage message = createMessage(this, s2, s, n4, bubbleImage, contactEntry, b, sender, receiveTime, status);
        final String string = new StringBuffer().append(s2).append(s).toString();
        final TextEntryBox composer;
        if ((composer = this.composer) != null) {
            composer.setTickerText(string);
        }
        if (o != null && o != ChatWindow.SYSTEM_SENDER) {
            this.markSent();
        }
        return message;
    }

    public final void refresh() {
        this.setLocked(false);
        synchronized (this.items) {
            for (int i = 0; i < this.items.size(); ++i) {
                final Element element;
                final Object data;
                ContactEntry contact;
                if ((element = (Element) this.items.elementAt(i)) instanceof ListItem2 && (data = element.getData()) instanceof TransferMessage && (contact = ((TransferMessage) data).contact) != null) {
                    ((ListItem2) element).setImage(contact.getAvatar());
                }
            }
        }
        this.setLocked(true);
    }

    private static boolean isTransferItem(final Element element) {
        if (element instanceof ListItem2 && element.getData() instanceof IncomingFileTransfer) {
            return true;
        }
        return false;
    }

    private boolean hasPendingTransfer(final boolean b) {
        synchronized (this.items) {
            for (int i = this.items.size() - 1; i >= 0; --i) {
                final Element elementAt;
                if (isTransferItem(elementAt = (Element) this.items.elementAt(i)) && (!b || ((IncomingFileTransfer) elementAt.getData()).isReady())) {
                    return true;
                }
            }
            return false;
        }
    }

    private void refreshProfile() {
        Object o;
        if ((o = this.chatSession.getSession().getBinding()) instanceof ChatEntry) {
            ((ChatEntry) o).refreshMembers();
        }
    }

    private void clearChat() {
        this.setLocked(false);
        synchronized (this.items) {
            for (int i = 0; i < this.items.size(); ++i) {
                final Element element;
                final Object data;
                if ((data = (element = (Element) this.items.elementAt(i)).getData()) instanceof TransferMessage) {
                    ((TransferMessage) data).release();
                } else if (!(element instanceof FieldItem) || element == this.inputField) {
                    continue;
                }
                this.items.removeElementAt(i);
                --i;
            }
        }
        this.lastFileMessage = null;
        this.scrollTo(0);
        this.setLocked(true);
        this.refreshProfile();
    }

    private void endChat() {
        this.refreshProfile();
        synchronized (this.items) {
            for (int i = this.items.size() - 1; i >= 0; --i) {
                final Element elementAt;
                if (isTransferItem(elementAt = (Element) this.items.elementAt(i))) {
                    ((IncomingFileTransfer) elementAt.getData()).cancel();
                }
            }
        }
        this.leaveChat();
        super.onBack();
        this.chatSession = null;
    }

    public final boolean handleCommand(final Command command, final Displayable displayable) {
        boolean b = false;
        this.dismissMenu();
        if (command == ChatWindow.writeCommand) {
            this.openWriteDialog();
            return true;
        }
        if (command == ChatWindow.clearChatCommand) {
            this.yesCommand.payload = ChatWindow.clearChatCommand;
            final Vector vector;
            (vector = new Vector()).addElement(this.yesCommand);
            vector.addElement(this.noCommand);
            this.showMenu(new StringBuffer().append(Localizer.getString("Clear Chat")).append("?").toString(), null, vector, 0);
            return b;
        }
        if (command == ChatWindow.endChatCommand) {
            if (this.hasPendingTransfer(true)) {
                this.yesCommand.payload = ChatWindow.endChatCommand;
                final Vector vector2;
                (vector2 = new Vector()).addElement(this.yesCommand);
                vector2.addElement(this.noCommand);
                this.showMenu(new StringBuffer().append(Localizer.getString("You have unfinished file transfer.")).append("\n").append(Localizer.getString("Confirm to exit?")).toString(), null, vector2, 0);
            } else if (this.chatSession.getSession().getBinding() instanceof ChatEntry) {
                this.yesCommand.payload = ChatWindow.endChatCommand;
                final Vector vector3;
                (vector3 = new Vector()).addElement(this.yesCommand);
                vector3.addElement(this.noCommand);
                this.showMenu(new StringBuffer().append(Localizer.getString("End Chat")).append("?").toString(), null, vector3, 0);
            } else {
                this.endChat();
            }
            return true;
        } else if (command == ChatWindow.smileysCommand) {
            Smiley.showPicker(this);
            return true;
        } else if (command == ChatWindow.commonPhrasesCommand) {
            ChatPhrase.showPhrases(this);
            return true;
        } else if (command == ChatWindow.pictureCommand) {
            this.pickMode = 1;
            Capabilities.startCapture(this);
            return true;
        } else if (command == ChatWindow.fileCommand) {
            this.pickMode = 2;
            final ChatEntry community;
            if ((community = this.getCommunity()) != null && community.isOnline()) {
                ((ChatInterface) ServiceRegistry.get("CommunityInterface")).openCommunity(community);
            } else {
                FileConnectionSupport.getConnection().pick(this, null, 0);
            }
            return true;
        } else if (command == ChatWindow.pingCommand) {
            this.chatSession.ping();
            return true;
        } else if (command == ChatWindow.jumpToBottomCommand) {
            this.scrollToEnd();
            return true;
        } else if (command == ChatWindow.historyCommand) {
            ChatItem chatSession;
            if ((chatSession = this.chatSession) != null) {
                ContactEntry session;
                if ((session = chatSession.getSession()) != null && session.getBinding() instanceof ChatEntry) {
                    dispatchUrlCommand(new StringBuffer().append("moapp:mochat:ShowHistory?friendId=").append(((ChatEntry) session.getBinding()).getId()).toString());
                } else if (session != null && session.getBinding() == null) {
                    dispatchUrlCommand(new StringBuffer().append("moapp:moim:ShowHistory?myAccountType=").append(StringUtil.urlEncode(String.valueOf(chatSession.getSession().getAccount().header.getByte((byte) 0)))).append("&myAccountId=").append(StringUtil.urlEncode(chatSession.getSession().getAccount().header.getString((byte) 0))).append("&friendAccountId=").append(StringUtil.urlEncode(chatSession.getSession().getString((byte) 0))).toString());
                }
            }
            return true;
        } else if (command == this.profileCommand) {
            ChatItem chatSession2;
            if ((chatSession2 = this.chatSession) != null && chatSession2.getSession() != null) {
                FriendListScreen.getInstance();
                FriendListScreen.showFriendInfo(chatSession2.getSession());
            }
            return true;
        } else if (command == this.yesCommand) {
            if (this.yesCommand.payload == ChatWindow.endChatCommand) {
                this.endChat();
                return b;
            }
            if (this.yesCommand.payload == ChatWindow.clearChatCommand) {
                this.clearChat();
                return b;
            }
            return b;
        } else if (command == ChatWindow.goBackCommand) {
            this.leaveOrGoBack();
            return b;
        } else if (command == ChatWindow.endChatConfirmCommand) {
            this.endChat();
            return b;
        } else {
            final MenuCommand menuCommand;
            if (!(command instanceof MenuCommand) || this.chatSession == null || this.chatSession.getSession() == null || !this.chatSession.getSession().isGroup() || !((menuCommand = (MenuCommand) command).payload instanceof String)) {
                return b;
            }
            final String s;
            if (StringUtil.startsWithIgnoreCase(s = (String) menuCommand.payload, "mochatroom:SendPicture")) {
                this.pickMode = 1;
                Capabilities.startCapture(this);
            }
            ((ChatModule) ServiceRegistry.get("CommunityInterface")).handleLink(this.chatSession.getSession().getBinding(), s);
            return true;
        }
    }

    public final void openWriteDialog() {
        if (this.chatSession != null && this.chatSession.getSession() != null && this.chatSession.getSession().getAccount() != null && !this.chatSession.getSession().getAccount().isOnline()) {
            this.showStatus(Localizer.getString("You are offline."), 1);
            return;
        }
        (this.composer = new TextEntryBox(new StringBuffer().append(Localizer.getString("Write to")).append(" ").append(this.chatSession.getSession().getLabel()).toString(), null, 500).setExtrasEnabled(true)).setListener(this);
        this.chatSession.sendTypedCommand((byte) 1);
    }

    public final void addExtraCommands(final Vector vector) {
        ChatWindow.sendMenu.clear();
        ChatWindow.viewMenu.clear();
        if (Capabilities.isCameraAvailable() && !this.chatSession.getSession().isGroup() && this.chatSession.getSession().hasCapability(4)) {
            ChatWindow.sendMenu.add(ChatWindow.pictureCommand);
        }
        if (FileConnectionSupport.isSupported() && !this.chatSession.getSession().isGroup() && this.chatSession.getSession().hasCapability(8)) {
            ChatWindow.sendMenu.add(ChatWindow.fileCommand);
        }
        if (!this.chatSession.getSession().isGroup() && this.chatSession.getSession().hasCapability(256)) {
            this.addToList(vector, ChatWindow.pingCommand);
        }
        if (!this.chatSession.getSession().isGroup() && this.chatSession.getSession().hasCapability(4096)) {
            ChatWindow.viewMenu.add(ChatWindow.historyCommand);
        }
        this.addToList(vector, defaultCommand);
        this.addToList(vector, ChatWindow.clearChatCommand);
        if (!this.isAtEnd()) {
            this.addToList(vector, ChatWindow.jumpToBottomCommand);
        }
        if (this.hasActiveTransfer() || this.chatSession.getSession().isGroup()) {
            this.addToList(vector, ChatWindow.endChatCommand);
        }
        if (MORANGE.platformBridge == null) {
            this.addToList(vector, ChatWindow.writeCommand);
            ChatWindow.sendMenu.add(ChatWindow.smileysCommand);
        }
        if (ChatPhrase.hasPhrases()) {
            ChatWindow.sendMenu.add(ChatWindow.commonPhrasesCommand);
        }
        this.addToList(vector, ChatWindow.separatorCommand);
        if (this.chatSession.getSession().getBinding() == null || this.pendingCommands.isEmpty()) {
            ChatWindow.viewMenu.add(this.profileCommand);
        }
        final Vector pendingCommands2 = this.pendingCommands;
        synchronized (pendingCommands2) {
            for (int i = 0; i < this.pendingCommands.size(); ++i) {
                this.addToList(vector, (Command) this.pendingCommands.elementAt(i));
            }
        }
        if (ChatWindow.sendMenu.hasItems()) {
            this.addToList(vector, ChatWindow.sendMenu);
        }
        if (ChatWindow.viewMenu.hasItems()) {
            this.addToList(vector, ChatWindow.viewMenu);
        }
    }

    public final void onPictureCaptured(final byte[] array, final Image image) {
        if (array == null || image == null) {
            return;
        }
        final FileEntry fileEntry;
        StreamUtil.resizeTo(fileEntry = new FileEntry(array), (this.chatSession.getSession().getBinding() == null) ? -1 : 65535);
        final byte[] data;
        if ((data = fileEntry.data).length > 1600000) {
            final Vector vector;
            (vector = new Vector()).addElement(ChatWindow.cameraSettingsCommand);
            vector.addElement(MenuCommand.CANCEL);
            this.showMenu(Localizer.getString("Picture is too big. Please change camera setting."), null, vector, 0);
            return;
        }
        final ChatItem chatSession = this.chatSession;
        new StringBuffer().append(StreamUtil.timestampName()).append(".").append(IdGenerator.next()).toString();
        chatSession.sendPicture(data, image);
    }

    public final void onAdded(final FileEntry fileEntry) {
        final ChatItem chatSession;
        if ((chatSession = this.chatSession) == null) {
            return;
        }
        if (this.pickMode == 1) {
            StreamUtil.resizeTo(fileEntry, (this.chatSession.getSession().getBinding() == null) ? -1 : 65535);
            final Image decode = ImageDecoder.decode(fileEntry.data);
            if (fileEntry.data != null && fileEntry.icon != null) {
                if (fileEntry.data.length > 1600000) {
                    this.showStatus(Localizer.getString("Picture is too big."), 1);
                    return;
                }
                chatSession.sendPicture(fileEntry.data, decode);
            }
            return;
        }
        if (this.pickMode == 2) {
            chatSession.sendFileBytes(fileEntry.data, fileEntry.fileName);
        }
    }

    public final byte[] renderPixels(final int n, final int n2, final Object o, final int[] array) {
        return null;
    }

    private ChatEntry getCommunity() {
        ChatItem chatSession;
        if ((chatSession = this.chatSession) == null) {
            return null;
        }
        ContactEntry session;
        if ((session = chatSession.getSession()) == null) {
            return null;
        }
        Object o;
        if (!((o = session.getBinding()) instanceof ChatEntry)) {
            return null;
        }
        return (ChatEntry) o;
    }

    public final void onRemoved(final FileEntry fileEntry) {
    }

    public final void writeValue(final String s, final String s2, final byte b) {
    }

    public final byte readValue(final String s, final String s2, final String s3, final int n, final int n2, final byte[] array, final Object o) {
        return 0;
    }

    public final boolean handleKeyCode(final int n) {
        final int keyAction;
        if ((keyAction = this.toGameAction(n)) == 8 && this.canExit() && MORANGE.platformBridge == null) {
            this.openWriteDialog();
            return true;
        }
        return super.handleKeyCode(n);
    }

    public final void onTextSubmitted(final String s, final Object o) {
        if (this.composer != null) {
            this.composer = null;
            this.chatSession.sendTypedCommand((byte) 2);
        }
        if (StringUtil.isEmpty(s)) {
            return;
        }
        this.markSent();
        final TransferMessage message = this.addMessage("", s, this.chatSession.getOwnAvatar(), this.chatSession.getSelfEntry());
        this.chatSession.sendText(s, message.sender);
    }

    public final void onResult(final Vector vector) {
        if (vector.isEmpty()) {
            return;
        }
        this.onTextSubmitted(((Smiley) vector.elementAt(0)).code, (Object) null);
    }

    public final boolean isSelectable() {
        return true;
    }

    public final void paint(final Graphics graphics) {
        final ChatItem chatSession;
        ContactEntry session;
        Object o;
        if ((chatSession = this.chatSession) != null && (session = chatSession.getSession()) != null && (o = session.getBinding()) instanceof ChatEntry) {
            ((ChatEntry) o).onShow();
        }
        super.paint(graphics);
        if (this.isVisible() && this.isTypingVisible()) {
            int x = 0;
            int y = screenHeight - this.getMenuHeight() - ListItem.getPadding() - ChatWindow.typingFont.getHeight() - this.inputField.getHeight() - 1;
            if (!super.isAtEnd()) {
                y = screenHeight - ChatWindow.typingFont.getHeight() - ListItem.getPadding();
                graphics.setColor(this.getBackgroundColor());
                graphics.fillRect(0, y, screenWidth, ChatWindow.typingFont.getHeight());
            }
            graphics.setColor(11184810);
            graphics.setFont(ChatWindow.typingFont);
            if (Element.rightToLeft) {
                x = screenWidth - this.typingTextWidth;
            }
            graphics.drawString(this.typingText, x, y, 0);
        }
    }

    public final boolean isTypingVisible() {
        if (System.currentTimeMillis() - this.typingStart < ChatWindow.typingTimeout) {
            return true;
        }
        return false;
    }

    public final void setTyping(final boolean b) {
        this.typingStart = (b ? System.currentTimeMillis() : 0L);
        if (b) {
            ChatWindow.typingTimer.register(this);
            return;
        }
        ChatWindow.typingTimer.unregister(this);
    }

    public final int getMenuHeight() {
        if (MORANGE.platformBridge != null) {
            return MORANGE.platformBridge.getSoftkeyHeight();
        }
        return 0;
    }

    public final void layoutItems() {
        super.layoutItems();
        if (this.inputField instanceof PostComposer) {
            final boolean b = (this.inputField.layoutX == Short.MIN_VALUE);
            if (this.bottomSpacer.position + this.bottomSpacer.getHeight() < ItemScreen.getAvailableHeight()) {
                this.inputField.setPosition((short) 0, (short) (screenHeight - this.inputField.getHeight() - ListItem.getPadding() - 2));
            } else {
                this.inputField.setPosition(Short.MIN_VALUE, Short.MIN_VALUE);
            }
            final boolean b2 = (this.inputField.layoutX == Short.MIN_VALUE);
            if (b2 != b) {
                this.onDone();
            }
        }
    }

    public final boolean isScrollable() {
        return false;
    }

    public final int getBackgroundColor() {
        return 16777215;
    }

    public final boolean isCyclic() {
        return false;
    }

    // shown over another chat: Back goes where that chat's Back went; shown from a page this chat opened
    // (the friend's profile): Back still goes where it went before
    public final void show() {
        final Config activeScreen = Config.instance.activeScreen;
        final Object back = super.previousScreen;
        super.show();
        if (activeScreen instanceof ChatWindow && activeScreen != this) {
            super.previousScreen = activeScreen.previousScreen;
        } else if (activeScreen != null && activeScreen.previousScreen == this) {
            super.previousScreen = back;
        }
    }

    static {
        SYSTEM_SENDER = new Object();
        SEPARATOR = (Element.rightToLeft ? " < " : " > ");
        ChatWindow.writeCommand = new MenuCommand("Write", 1, 0);
        ChatWindow.pingCommand = new MenuCommand("Ping", 1, 1);
        ChatWindow.sendMenu = new MenuCommand(0, "Send", 1, 2, null);
        ChatWindow.smileysCommand = new MenuCommand("Smileys", 1, 1);
        ChatWindow.commonPhrasesCommand = new MenuCommand("Common Phrases", 1, 2);
        ChatWindow.pictureCommand = new MenuCommand("Picture", 1, 3);
        ChatWindow.fileCommand = new MenuCommand("File", 1, 4);
        ChatWindow.viewMenu = new MenuCommand(0, "View", 1, 3, null);
        ChatWindow.historyCommand = new MenuCommand("History", 1, 1);
        ChatWindow.dashCommand = new MenuCommand("-", 1, 500);
        ChatWindow.separatorCommand = new MenuCommand("-", 1, ChatWindow.backCommand.getPriority() - 4);
        ChatWindow.jumpToBottomCommand = new MenuCommand("Jump to Bottom", 1, ChatWindow.backCommand.getPriority() - 3);
        ChatWindow.clearChatCommand = new MenuCommand("Clear Chat", 1, ChatWindow.backCommand.getPriority() - 2);
        ChatWindow.endChatCommand = new MenuCommand("End Chat", 1, ChatWindow.backCommand.getPriority() - 1);
        ChatWindow.endChatConfirmCommand = new MenuCommand("End Chat", 1, 1);
        ChatWindow.goBackCommand = new MenuCommand("Go Back", 1, 2);
        ChatWindow.cameraSettingsCommand = new MenuCommand(0, "Camera Settings", 1, 0, null);
        openUrlCommand = new MenuCommand(0, "Open URL", 1, -1, null);
        saveImageCommand = new MenuCommand(0, "Save Image", 1, 0, null);
        broadcastCommand = new MenuCommand(0, "Broadcast", 1, 0, null);
        copyCommand = new MenuCommand(0, "Copy", 1, 1, null);
        replyCommand = new MenuCommand("Write", 1, 2);
        cancelCommand2 = new MenuCommand(0, "Cancel", 1, 3, null);
        typingTimeout = Integer.parseInt(MORANGE.instance.getPropertyOrDefault("TypingTimeout", "8000"));
        typingTimer = new TypingTicker();
        typingTimer.start();
        typingFont = Font.getFont(0, 2, 8);
    }

    public static MenuCommand getBroadcastCommand() {
        return ChatWindow.broadcastCommand;
    }

    public static MenuCommand getReplyCommand() {
        return ChatWindow.replyCommand;
    }

    public static MenuCommand getCopyCommand() {
        return ChatWindow.copyCommand;
    }

    public static MenuCommand getOpenUrlCommand() {
        return ChatWindow.openUrlCommand;
    }

    public static MenuCommand getSaveImageCommand() {
        return ChatWindow.saveImageCommand;
    }

    public static void startSave(final ChatWindow chatWindow, final String s) {
        chatWindow.startSave(s);
    }
}
