package unnamed;

import Main.MORANGE;

import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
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
    private boolean hasMessages;

    private static Command cameraSettingsCommand;

    public String myName;

    public boolean closing;
    public String typingText;
    private int typingTextWidth;

    private Element topSpacer;
    private Element inputField;
    private Element bottomSpacer;

    public TransferMessage lastMessage;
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
        this.hasMessages = false;
        this.closing = false;
        this.typingText = null;
        this.typingTextWidth = 0;
        this.pickMode = 0;
        this.typingStart = 0L;
        super.keepFocus = true;
        super.cyclic = false;
        this.typingText = StringUtil.replaceAll(Localizer.getString("%NAME% is typing..."), "%NAME%", chatSession.getSession().getDisplayLabel());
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
        Element focused;
        if ((focused = this.getFocusedItem()) != null && this.isItemVisible(focused) && (focused != this.inputField || !this.isItemVisible(this.inputField))) {
            return false;
        }
        return true;
    }

    public final synchronized void setItems(final Vector commands) {
        if (commands == null) {
            return;
        }
        synchronized (this.pendingCommands) {
            this.pendingCommands.removeAllElements();
            if (!commands.isEmpty()) {
                this.pendingCommands.addElement(ChatWindow.dashCommand);
            }
            for (int i = 0; i < commands.size(); ++i) {
                final MenuCommand menuCommand = (MenuCommand) commands.elementAt(i);
                menuCommand.priority = ChatWindow.dashCommand.getPriority() + i;
                this.pendingCommands.addElement(menuCommand);
            }
        }
    }

    private void updateInputVisibility() {
        if (FriendListScreen.getInstance().findItem(this.chatSession.getSession()) != null || this.chatSession.getSession().isOnline()) {
            this.showInput();
            return;
        }
        this.hideInput();
    }

    private boolean hasMessagesOrTransfers() {
        if (this.hasMessages || this.hasPendingTransfer(false)) {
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

    private static String messageIdOf(final Element element) {
        Object data;
        if ((data = element.getData()) instanceof TransferMessage) {
            return ((TransferMessage) data).messageId;
        }
        return null;
    }

    public final void updateStatus(final String messageId, final byte status) {
        this.setLocked(false);
        synchronized (this.items) {
            this.awaitUnlocked();
            if (status == MessagePacket.deliveredCodes[0]) {
                for (int i = this.items.size() - 1; i >= 0; --i) {
                    if (StringUtil.isSameText(messageId, messageIdOf((Element) this.items.elementAt(i)))) {
                        for (int j = i; j >= 0; --j) {
                            Element element;
                            if ((element = (Element) this.items.elementAt(j)) instanceof ListItem2 && !StringUtil.isEmpty(messageIdOf(element)) && element.getData() instanceof TransferMessage) {
                                final TransferMessage transferMessage = (TransferMessage) element.getData();
                                transferMessage.status = 2;
                                setBubbleImage((ListItem2) element, transferMessage.getImage());
                            }
                        }
                        break;
                    }
                }
            } else if (status == MessagePacket.readCodes[0]) {
                for (int k = this.items.size() - 1; k >= 0; --k) {
                    final Element element;
                    if (StringUtil.isSameText(messageId, messageIdOf(element = (Element) this.items.elementAt(k))) && element instanceof ListItem2 && element.getData() instanceof TransferMessage) {
                        final TransferMessage transferMessage = (TransferMessage) element.getData();
                        transferMessage.status = 1;
                        setBubbleImage((ListItem2) element, transferMessage.getImage());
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
        if (this.closing || (!this.hasMessagesOrTransfers() && !this.chatSession.getSession().isGroup())) {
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

    private void markHasMessages() {
        if (this.hasMessages) {
            return;
        }
        this.hasMessages = true;
    }

    private boolean markSeen(final ListItem2 listItem2, final TransferMessage transferMessage) {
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
                if (((element = (Element) this.items.elementAt(i)).getData() instanceof TransferMessage) && this.markSeen((ListItem2) element, (TransferMessage) element.getData())) {
                    break;
                }
            }
        }
        this.markSeen(null, this.lastMessage);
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

    private static TransferMessage createMessage(final ChatWindow chatWindow, String senderLabel, String text, int color, final Image image, final ContactEntry contact, final boolean mine, String messageId, long time, final byte status) {
        if (StringUtil.isEmpty(messageId) && mine && chatWindow.chatSession.getSession().getBinding() instanceof ChatEntry && ((ChatEntry) chatWindow.chatSession.getSession().getBinding()).hasCapability(8)) {
            messageId = StreamUtil.timestampName();
        }
        chatWindow.setLocked(false);
        final Vector items = chatWindow.items;
        String body = text;
        if (text != null && body.length() > 1 && body.endsWith("\u0000")) {
            body = body.substring(0, text.length() - 1);
        }
        final ListItem2 bubble;
        (bubble = new ListItem2(chatWindow)).addAttributes(512);
        bubble.setIntProperty("xMargin", 0);
        bubble.addAttributes(264);
        bubble.setImage(image);
        if (time <= 0L) {
            time = System.currentTimeMillis();
        }
        final TransferMessage message = new TransferMessage(contact, text, messageId, mine ? (byte) 2 : (StringUtil.isEmpty(senderLabel) ? ((byte) 0) : ((byte) 1)), time);
        if (status >= 0) {
            message.status = status;
        } else if (message.kind == 1) {
            message.status = (chatWindow.isVisible() ? (byte) 100 : (byte) 101);
        } else if (message.kind == 2) {
            message.status = 0;
        }
        final Vector children = new Vector();
        final TextItem timeItem = new TextItem(chatWindow, DateUtil.formatTime(time), 8, 9419492, -1);
        if ((bubble.flags & 0x8) != 0x0) {
            timeItem.setFlag(8);
        }
        children.addElement(timeItem);
        if (!StringUtil.isEmpty(senderLabel)) {
            children.addElement(new TextItem(chatWindow, senderLabel, 18));
        }
        final FieldItem fieldItem;
        (fieldItem = new FieldItem(chatWindow, message.getImage(), 0)).autoWidth = true;
        children.addElement(fieldItem);
        Smiley.layoutText(chatWindow, children, body, 0, body.length(), 0, color, -1, null, true, message);
        bubble.setChildren(children);
        bubble.setCode("url");
        bubble.setMessage(message);
        if (message.kind != 0) {
            chatWindow.lastMessage = message;
        }
        chatWindow.addItem(bubble);
        synchronized (items) {
            chatWindow.awaitUnlocked();
            int i = 0;
            // drop the oldest entries beyond the limit, skipping file transfers
            while (i < items.size() && items.size() > 303) {
                Element element = (Element) items.elementAt(i);
                for (; i < items.size() && (element = (Element) items.elementAt(i)) instanceof ListItem2 && ((ListItem2) element).getData() instanceof IncomingFileTransfer; ++i) {}
                if (i < items.size()) {
                    final Object data;
                    if ((data = element.getData()) instanceof TransferMessage) {
                        ((TransferMessage) data).release();
                    }
                    items.removeElementAt(i);
                }
            }
        }
        chatWindow.setLocked(true);
        invalidate();
        return message;
    }

    private void showItemMenu(final ListItem2 listItem2) {
        String text = null;
        Object data;
        if ((data = listItem2.getData()) instanceof TransferMessage) {
            text = ((TransferMessage) data).text;
        }
        if (StringUtil.isEmpty(text)) {
            return;
        }
        final String selectedText = text;
        final Vector vector = new Vector();
        if (FriendListScreen.getInstance().isBroadcastEnabled()) {
            vector.addElement(broadcastCommand);
        }
        vector.addElement(copyCommand);
        if (StringUtil.startsWithIgnoreCase(selectedText, "http://") || StringUtil.startsWithIgnoreCase(selectedText, "https://")) {
            vector.addElement(openUrlCommand);
        }
        if (MORANGE.platformBridge == null) {
            vector.addElement(replyCommand);
        }
        vector.addElement(ChatWindow.cancelCommand2);
        this.showMenu("", new CommandListener() {
            public final void commandAction(final Command command, final Displayable displayable) {
                if (command == getBroadcastCommand()) {
                    BroadcastForm.getInstance().buildForm(selectedText);
                }
                if (command == ChatWindow.getReplyCommand()) {
                    ChatWindow.this.openWriteDialog();
                    return;
                }
                if (command == ChatWindow.getCopyCommand()) {
                    TextEntryBox.clipboard = selectedText;
                    if (MORANGE.platformBridge != null) {
                        return;
                    }
                } else if (command == ChatWindow.getOpenUrlCommand()) {
                    MORANGE.platformRequestUrl(selectedText);
                }
            }
        }, vector, 0);
    }

    private void startSave(final String code) {
        final byte[] file;
        if ((file = FileStore.read(code)) == null) {
            return;
        }
        final DataCallback dataCallback = new DataCallback() {
            public final byte sendChunk(final String id, final String key, final String format, final int index, final int length, final byte[] data, final Object context) {
                return 0;
            }

            public final void onFilePicked(final FileEntry entry) {
            }

            public final void onUploadFilePicked(final FileEntry entry) {
            }

            public final byte[] nextChunk(final int width, final int height, final Object source, final int[] palette) {
                return null;
            }

            public final void onTransferDone(final String id, final String tag, final byte sub) {
            }
        };
        (new Thread() {
            public final void run() {
                final String fileName = new StringBuffer().append(StreamUtil.timestampName()).append(ImageDecoder.isPng(file, 0) ? ".png" : ".jpg").toString();
                final Object[] result = new Object[2];
                FileConnectionSupport.getConnection().resolveName(fileName, result);
                if (result[0] == null || result[1] == null) {
                    synchronized (result) {
                        FileConnectionSupport.getConnection().requestSave(dataCallback, fileName, file.length, result);
                        try {
                            result.wait();
                        } catch (Exception ignored) {
                        }
                    }
                }
                final Connection connection = (Connection) result[0];
                final String path = (String) result[1];
                if (!(connection instanceof StreamConnection)) {
                    MORANGE.logMessage("VC.SI1: " + path + " " + connection);
                    try {
                        if (connection != null) {
                            connection.close();
                        }
                    } catch (Exception ignored) {
                    }
                    ChatWindow.this.showStatus(Localizer.getString("Saving failed."), 1);
                    return;
                }
                DataOutputStream out = null;
                try {
                    out = ((StreamConnection) connection).openDataOutputStream();
                } catch (Exception e) {
                    MORANGE.logMessage("VC.SI2: " + path + " " + connection + " " + e);
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (Exception ignored) {
                    }
                    try {
                        if (connection != null) {
                            connection.close();
                        }
                    } catch (Exception ignored) {
                    }
                    ChatWindow.this.showStatus(Localizer.getString("Saving failed."), 1);
                    return;
                }
                boolean written = true;
                try {
                    out.write(file);
                } catch (Exception e) {
                    written = false;
                    MORANGE.logMessage("VC.SI3: " + path + " " + connection + " " + e);
                    ChatWindow.this.showStatus(Localizer.getString("Saving failed."), 1);
                }
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (Exception ignored) {
                }
                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (Exception ignored) {
                }
                if (written) {
                    ChatWindow.this.showStatus(StringUtil.replaceAll(Localizer.getString("Saved at: %s"), "%s", path), 1);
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
        final String imageCode = code;
        CommandListener commandListener;
        commandListener = new CommandListener() {
            public final void commandAction(final Command command, final Displayable displayable) {
                if (command == getSaveImageCommand()) {
                    ChatWindow.startSave(ChatWindow.this, imageCode);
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
        int color = -1;
        if (transferMessage.isHighlighted()) {
            color = Colors.ALERT_TEXT;
        }
        TransferMessage shown = null;
        if (transferMessage.kind == 2) {
            shown = this.addMessageFull("", transferMessage.text, color, this.chatSession.getOwnAvatar(), this.chatSession.getSelfEntry(), transferMessage.messageId, transferMessage.time, transferMessage.status);
        } else if (transferMessage.kind == 1) {
            shown = this.addMessageFull(this.chatSession.getSession().getDisplayLabel(), transferMessage.text, color, this.chatSession.getSession().getAvatar(), this.chatSession.getSession(), null, transferMessage.time, transferMessage.status);
        } else if (transferMessage.kind == 0) {
            shown = this.addMessageFull(ChatWindow.SYSTEM_SENDER, transferMessage.text, -1, null, null, null, transferMessage.time, transferMessage.status);
        }
        shown.extra = transferMessage.extra;
        shown.url = transferMessage.url;
        String url;
        byte[] file;
        if (!StringUtil.isEmpty(url = transferMessage.url) && (file = FileStore.read(url)) != null) {
            final Image image = ImageDecoder.decode(file);
            final FieldItem fieldItem;
            (fieldItem = new FieldItem(this, image, 0, null, this.getAvailableWidth() * 3 / 4)).setCode(url);
            this.addItem(fieldItem);
        }
    }

    public final TransferMessage addMessage(final Object from, final String text, final Image image, final ContactEntry contact) {
        return this.addMessageFull(from, text, 0, image, contact, null, 0L, (byte) (-1));
    }

    public final TransferMessage addMessageFull(final Object from, final String text, int color, final Image bubbleImage, final ContactEntry contact, final String messageId, final long receiveTime, final byte status) {
        if (text != null && text.endsWith("\u0000")) {
            color = Colors.SYSTEM_TEXT;
        }
        boolean mine = false;
        String senderLabel = "";
        int textColor = color;
        if (from != null) {
            if (from == ChatWindow.SYSTEM_SENDER) {
                if (color < 0 || color == 0) {
                    textColor = 34816;
                }
                senderLabel = "";
            } else if (from == "") {
                if (color < 0 || color == 0) {
                    textColor = 0;
                }
                senderLabel = (!StringUtil.isEmpty(this.myName) ? this.myName : Localizer.getString("Me"));
                mine = true;
            } else {
                if (from instanceof String) {
                    if (color < 0 || color == 0) {
                        textColor = 3368703;
                    }
                    senderLabel = (String) from;
                } else {
                    if (color < 0 || color == 0) {
                        textColor = 3368703;
                    }
                    senderLabel = ChatWindow.SEPARATOR;
                }
            }
        }
        final TransferMessage message = createMessage(this, senderLabel, text, textColor, bubbleImage, contact, mine, messageId, receiveTime, status);
        final String tickerText = new StringBuffer().append(senderLabel).append(text).toString();
        final TextEntryBox composer;
        if ((composer = this.composer) != null) {
            composer.setTickerText(tickerText);
        }
        if (from != null && from != ChatWindow.SYSTEM_SENDER) {
            this.markHasMessages();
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

    private boolean hasPendingTransfer(final boolean readyOnly) {
        synchronized (this.items) {
            for (int i = this.items.size() - 1; i >= 0; --i) {
                final Element element;
                if (isTransferItem(element = (Element) this.items.elementAt(i)) && (!readyOnly || ((IncomingFileTransfer) element.getData()).isReady())) {
                    return true;
                }
            }
            return false;
        }
    }

    private void refreshProfile() {
        Object binding;
        if ((binding = this.chatSession.getSession().getBinding()) instanceof ChatEntry) {
            ((ChatEntry) binding).refreshMembers();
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
        this.lastMessage = null;
        this.scrollTo(0);
        this.setLocked(true);
        this.refreshProfile();
    }

    private void endChat() {
        this.refreshProfile();
        synchronized (this.items) {
            for (int i = this.items.size() - 1; i >= 0; --i) {
                final Element element;
                if (isTransferItem(element = (Element) this.items.elementAt(i))) {
                    ((IncomingFileTransfer) element.getData()).cancel();
                }
            }
        }
        this.leaveChat();
        super.onBack();
        this.chatSession = null;
    }

    public final boolean handleCommand(final Command command, final Displayable displayable) {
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
            return false;
        }
        if (command == ChatWindow.endChatCommand) {
            if (this.hasPendingTransfer(true)) {
                this.yesCommand.payload = ChatWindow.endChatCommand;
                final Vector vector;
                (vector = new Vector()).addElement(this.yesCommand);
                vector.addElement(this.noCommand);
                this.showMenu(new StringBuffer().append(Localizer.getString("You have unfinished file transfer.")).append("\n").append(Localizer.getString("Confirm to exit?")).toString(), null, vector, 0);
            } else if (this.chatSession.getSession().getBinding() instanceof ChatEntry) {
                this.yesCommand.payload = ChatWindow.endChatCommand;
                final Vector vector;
                (vector = new Vector()).addElement(this.yesCommand);
                vector.addElement(this.noCommand);
                this.showMenu(new StringBuffer().append(Localizer.getString("End Chat")).append("?").toString(), null, vector, 0);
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
            ChatItem chatSession;
            if ((chatSession = this.chatSession) != null && chatSession.getSession() != null) {
                FriendListScreen.getInstance();
                FriendListScreen.showFriendInfo(chatSession.getSession());
            }
            return true;
        } else if (command == this.yesCommand) {
            if (this.yesCommand.payload == ChatWindow.endChatCommand) {
                this.endChat();
                return false;
            }
            if (this.yesCommand.payload == ChatWindow.clearChatCommand) {
                this.clearChat();
                return false;
            }
            return false;
        } else if (command == ChatWindow.goBackCommand) {
            this.leaveOrGoBack();
            return false;
        } else if (command == ChatWindow.endChatConfirmCommand) {
            this.endChat();
            return false;
        } else {
            final MenuCommand menuCommand;
            if (!(command instanceof MenuCommand) || this.chatSession == null || this.chatSession.getSession() == null || !this.chatSession.getSession().isGroup() || !((menuCommand = (MenuCommand) command).payload instanceof String)) {
                return false;
            }
            final String link;
            if (StringUtil.startsWithIgnoreCase(link = (String) menuCommand.payload, "mochatroom:SendPicture")) {
                this.pickMode = 1;
                Capabilities.startCapture(this);
            }
            ((ChatModule) ServiceRegistry.get("CommunityInterface")).handleLink(this.chatSession.getSession().getBinding(), link);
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
        if (this.hasMessagesOrTransfers() || this.chatSession.getSession().isGroup()) {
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
        synchronized (this.pendingCommands) {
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

    public final void onPictureCaptured(final byte[] picture, final Image image) {
        if (picture == null || image == null) {
            return;
        }
        final FileEntry fileEntry;
        StreamUtil.resizeTo(fileEntry = new FileEntry(picture), (this.chatSession.getSession().getBinding() == null) ? -1 : 65535);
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

    public final void onFilePicked(final FileEntry fileEntry) {
        final ChatItem chatSession;
        if ((chatSession = this.chatSession) == null) {
            return;
        }
        if (this.pickMode == 1) {
            StreamUtil.resizeTo(fileEntry, (this.chatSession.getSession().getBinding() == null) ? -1 : 65535);
            final Image image = ImageDecoder.decode(fileEntry.data);
            if (fileEntry.data != null && fileEntry.icon != null) {
                if (fileEntry.data.length > 1600000) {
                    this.showStatus(Localizer.getString("Picture is too big."), 1);
                    return;
                }
                chatSession.sendPicture(fileEntry.data, image);
            }
            return;
        }
        if (this.pickMode == 2) {
            chatSession.sendFileBytes(fileEntry.data, fileEntry.fileName);
        }
    }

    public final byte[] nextChunk(final int width, final int height, final Object source, final int[] palette) {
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
        Object binding;
        if (!((binding = session.getBinding()) instanceof ChatEntry)) {
            return null;
        }
        return (ChatEntry) binding;
    }

    public final void onUploadFilePicked(final FileEntry fileEntry) {
    }

    public final void onTransferDone(final String id, final String tag, final byte sub) {
    }

    public final byte sendChunk(final String id, final String key, final String format, final int index, final int length, final byte[] data, final Object context) {
        return 0;
    }

    public final boolean handleKeyCode(final int keyCode) {
        final int keyAction;
        if ((keyAction = this.toGameAction(keyCode)) == Canvas.FIRE && this.canExit() && MORANGE.platformBridge == null) {
            this.openWriteDialog();
            return true;
        }
        return super.handleKeyCode(keyCode);
    }

    public final void onTextSubmitted(final String text, final Object tag) {
        if (this.composer != null) {
            this.composer = null;
            this.chatSession.sendTypedCommand((byte) 2);
        }
        if (StringUtil.isEmpty(text)) {
            return;
        }
        this.markHasMessages();
        final TransferMessage message = this.addMessage("", text, this.chatSession.getOwnAvatar(), this.chatSession.getSelfEntry());
        this.chatSession.sendText(text, message.messageId);
    }

    public final void onResult(final Vector vector) {
        if (vector.isEmpty()) {
            return;
        }
        this.onTextSubmitted(((Smiley) vector.elementAt(0)).code, null);
    }

    public final boolean isSelectable() {
        return true;
    }

    public final void paint(final Graphics graphics) {
        final ChatItem chatSession;
        ContactEntry session;
        Object binding;
        if ((chatSession = this.chatSession) != null && (session = chatSession.getSession()) != null && (binding = session.getBinding()) instanceof ChatEntry) {
            ((ChatEntry) binding).onShow();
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

    public final void setTyping(final boolean typing) {
        this.typingStart = (typing ? System.currentTimeMillis() : 0L);
        if (typing) {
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
            final boolean wasHidden = (this.inputField.layoutX == Short.MIN_VALUE);
            if (this.bottomSpacer.position + this.bottomSpacer.getHeight() < ItemScreen.getAvailableHeight()) {
                this.inputField.setPosition((short) 0, (short) (screenHeight - this.inputField.getHeight() - ListItem.getPadding() - 2));
            } else {
                this.inputField.setPosition(Short.MIN_VALUE, Short.MIN_VALUE);
            }
            final boolean hidden = (this.inputField.layoutX == Short.MIN_VALUE);
            if (hidden != wasHidden) {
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
        typingFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL);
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

    public static void startSave(final ChatWindow chatWindow, final String code) {
        chatWindow.startSave(code);
    }
}
