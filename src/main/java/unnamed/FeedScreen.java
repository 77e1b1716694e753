/*
 * Shows a feed of entries as a form: a status row, an optional spinner, a post composer, a
 * separator, the entry rows and a "View More" button at the bottom. Feed data arrives as FEED_TYPE
 * Message records through read and store. Type 5 removes the listed keys and inserts new
 * CacheEntry rows ordered by sequence, types 11 and 12 replace one row, and type 3 sets the menu.
 * Posts and row commands go out as BrowserSession fetches, tracked in pendingRequests until
 * onResponse. The items vector is shared with a timer task, so changes to it unlock the form,
 * synchronize on it and lock again; up to 20 entries are saved per user on refresh and restored on
 * lock.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Event feed screen.
 */

public final class FeedScreen extends FormPage implements DataListener, StreamLoader, ViewListener, ResponseHandler, MessageHandler, Refreshable {

    /**
     * The single screen; the constructor sets it and getInstance creates it on first use.
     */
    private static FeedScreen instance;

    /**
     * Added to the menu by addExtraCommands; handleCommand turns it into a request for 20 entries.
     */
    private static final Command refreshCommand2 = new MenuCommand("Refresh", 1, 1);
    /**
     * Only created when pictures are supported; otherwise it stays null and the spinner check in
     * handleItemCommand never matches.
     */
    private FieldItem spinner;
    private PostComposer postInput;
    /**
     * Kept below the entry rows: addEntry inserts above it unless it has been removed.
     */
    private ListItem2 moreButton;
    /**
     * Compared by setFilter; a different value drops all entry rows.
     */
    private String filter;
    /**
     * Maps each BrowserSession opened by sendPost to its Contact2 command, so onResponse can find
     * which row the reply belongs to.
     */
    private Hashtable pendingRequests = new Hashtable();
    /**
     * Set by onData; onShow takes its view and that view's page layout mode from here.
     */
    private ItemImages  pageItem;
    
    /**
     * Drawn centred by paint while the form has no items.
     */
    private static final String loadingText = Localizer.getString("Loading") + "...";

    // Constructor

    private FeedScreen() {
        super(new BrowserSession());

        // getInstance ignores the object it constructs and returns this field, so the assignment
        // must happen here.
        instance = this;

        ItemImages.register("moeventfeed:ShowMain", this);

        super.setUrl("");
        
        // FEED_TYPE packets are then routed to this screen's read and store.
        MORANGE.instance.manager.packetDispatcher.register(Message.FEED_TYPE, this);

        MORANGE.instance.waitForApnSelection(this);
        super.bgColor = 16777215;

        // Decides whether the spinner and its two spacers are added and whether the composer may
        // align to the bottom.
        boolean pictureSupport = Capabilities.hasFeature();
        // set when the icon height is closer to the label font height than to the screen size
        boolean alignBottom = false;

        // status bar
        TextField textField = new TextField(this, "", -1, true, (byte) 1).setFullWidth(true);
        textField.setFlags(1024);
        textField.topPadding = 0;
        textField.padding = 0;
        addItem(textField);

        if (pictureSupport) {
            // padding
            Image image = Resources.load(Resources.textHeight <= 16 ? Resources.SMALL_SPINNER : Resources.LARGE_SPINNER);
            // The spacer is the spinner image width plus 5, so a 16-pixel image gives a 21-pixel
            // spacer.
            addItem(new Spacer(this).setWidth(image.getWidth() + 5).setFlags(1024));

            // spinner
            spinner = new FieldItem(this, image, 0);
            // handleItemCommand opens the capabilities panel when the spinner is chosen.
            spinner.withLink("sleep(0)");
            spinner.setFlags(1024);
            addItem(spinner);

            // padding
            addItem(new Spacer(this).setFlags(1024));

            // Example: label font height 14, image height 16 and text height 24 give |14-16| = 2 <
            // |24-16| = 8, so alignBottom is set and 16 is added to the composer flags.
            if (Math.abs(Resources.labelFont.getHeight() - image.getHeight()) < Math.abs(Resources.textHeight - image.getHeight())) {
                alignBottom = true;
            }
        }

        // Text is limited to 4096 characters; choosing the composer posts it through
        // notifyItemSelected.
        postInput = new PostComposer(this, null, Localizer.getString("What's on your mind?"), null,
                4096, 0, true, -1);

        postInput.setProperty("textOnEmpty", Localizer.getString("What's on your mind?"));
        postInput.setProperty("bgGradientStart", "FFFFFF");
        postInput.setProperty("bgGradientEnd", "EEEEEE");

        // 0x400 matches the 1024 flag used on the other fixed items; 16 is added only when
        // alignBottom is set.
        postInput.setFlags(0x400 | (alignBottom ? 16 : 0));
        addItem(postInput);
        if (pictureSupport) {
            addItem(new Spacer(this).setFullWidth(true).setFlags(1026));
        }

        addItem(new TextField(this, "", -1, true, (byte) 2).setFullWidth(true)).setFlags(1024);

        // separator
        SeparatorItem separator = new SeparatorItem(this, 4);

        separator.setFlags(1024);
        separator.timestamp = Long.MIN_VALUE;
        addItem(separator);

        // more button
        moreButton = new ListItem2(this);
        moreButton.setIntProperty("xMargin", 0);

        moreButton.bgColor = 16777215;
        moreButton.addAttributes(2);
        // The largest possible id.
        moreButton.id = Long.MAX_VALUE;
        // Sets the button's label and title before it is added.
        showMoreButton();
        addItem(moreButton);
        final FeedScreen screen = this;
        // Runs on the clock timer thread: unlocks the form, calls reload on each CacheEntry
        // payload while holding the items monitor, then locks again. The three static accessors
        // all return the same items vector, so the loop and the lock use one object.
        TimerTask refreshTask = new TimerTask() {
            public final void run() {
                screen.setLocked(false);

                synchronized (entries(screen)) {
                    for (int i = 0; i < entriesForLoad(screen).size(); i++) {
                        Object payload;
                        if ((payload = ((Element) entriesForSave(screen).elementAt(i)).getPayload()) instanceof CacheEntry) {
                            ((CacheEntry) payload).reload();
                        }
                    }
                }
                screen.setLocked(true);
            }
        };
        // reload every two minutes
        MORANGE.instance.clockTimer.schedule(refreshTask, 0L, 120000L);
    }

    /**
     * Synchronized so that two threads calling at once don't both construct a screen.
     */
    public static synchronized FeedScreen getInstance() {
        if (instance == null) {
            new FeedScreen();
        }
        return instance;
    }

    // Helpers

    public final void setFilter(String filter) {
        // An equal filter returns early, keeping the rows and the pending requests.
        if (StringUtil.equalsMaybeIgnoreCase(filter, this.filter, true)) {
            return;
        }
        this.filter = filter;

        // Only CacheEntry rows go; the status row, composer, separator and button stay.
        clearEntries();
        // Sessions already in flight are forgotten, so their replies are closed and ignored in
        // onResponse.
        pendingRequests.clear();
    }

    private void clearEntries() {
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                Object payload;
                if ((payload = ((Element) items.elementAt(i)).getPayload()) instanceof CacheEntry) {
                    items.removeElementAt(i);
                    // Steps back so the element that moved into slot i is checked too.
                    i--;
                }
            }
        }
    }

    private void showMoreButton() {
        // reset label
        moreButton.setLabel("sleep(0)");
        moreButton.setTitle(Localizer.getString("View More"));
        onDone();
    }

    private void showLoading() {
        // show label
        moreButton.setTitle(Localizer.getString("Loading") + "...");
        onDone();
    }

    public final void notifyItemSelected(Element item) {
        String text;

        // Only the composer posts, and only when its text is not empty.
        if (item == postInput && !StringUtil.isEmpty(text = postInput.getText())) {
            // posted once: the field is empty again
            postInput.setText(null);
            CacheEntry.post(text);
        }

    }

    public final void addImageEntry(byte[] data, Image image) {
        // Wraps the bytes so that resizeTo can limit them to 65535 before posting with the given
        // image.
        FileEntry file = new FileEntry(data);

        StreamUtil.resizeTo(file, 65535);
        CacheEntry.postImage(file.data, image);
    }

    public final void addFileEntry(FileEntry file) {
        StreamUtil.resizeTo(file, 65535);
        // A file without an icon is posted with the placeholder image.
        CacheEntry.postImage(file.data, file.icon == null ? Resources.PLACEHOLDER : file.icon);
    }

    public final byte[] loadBytes(int chunk, int reserved, Object context, int[] length) {
        return null;
    }

    public final void onStatus(String key1, String key2, byte value) {
    }

    public final void onFileRead(FileEntry file) {
    }

    public final byte onRequestResult(String key1, String key2, String key3, int chunk, int total, byte[] data, Object context) {
        return 0;
    }

    /**
     * Counts only CacheEntry rows, holding the items monitor so the count matches one state of the
     * list.
     */
    private int countEntries() {
        synchronized (items) {
            int count = 0;
            for (int i = 0; i < items.size(); i++) {
                Object payload;
                if ((payload = ((Element) items.elementAt(i)).getPayload()) instanceof CacheEntry) {
                    count++;
                }
            }
            return count;
        }
    }

    private void handleItem(Contact2 item) {
        if (item == null) {
            return;
        }
        // Checked in order: flag 6 opens a text box whose result comes back through
        // onTextSubmitted; otherwise flag 1 opens the title as a link; otherwise the title is
        // posted.
        if (item.hasFlag(6)) {
            new TextEntryBox(StringUtil.defaultIfEmpty(item.path, Localizer.getString("Please input text")), item.url,
                    item.getTimeout(), item.order, item).setListener(this);
        } else if (item.hasFlag(1)) {
            // http and https titles go through dispatchUrlCommand with the "moapp:" prefix; any
            // other title is followed as a Page link.
            if (StringUtil.startsWithIgnoreCase(item.title, "http://") || StringUtil.startsWithIgnoreCase(item.title, "https://")) {
                dispatchUrlCommand("moapp:" + item.title);
            } else {
                Page page = new Page();
                page.url = item.title;
                super.handleLink(page);
            }
        } else {
            sendPost(item, item.title);
        }

        // Runs after every branch, even while a text box is still open: a flag-16 command with no
        // details removes its row.
        if (!item.hasDetails() && item.hasFlag(16)) {
            removeItem(item.owner.element);
        }
    }

    public final boolean handleItemCommand(Element item) {
        if (item == moreButton) {
            // Asks for ten more than are shown: with 20 rows the request is for 30.
            sendRequest(countEntries() + 10);
            return true;
        }
        if (item == spinner) {
            Capabilities.showPanel(this);
            return true;
        }
        Object payload;
        Vector commands;
        // Record object 2 holds the row's Vector of Contact2 commands; a row without commands
        // falls through to the base class.
        if ((payload = item.getPayload()) instanceof CacheEntry
                && (commands = (Vector) ((CacheEntry) payload).record.getObject((byte) 2)) != null
                && !commands.isEmpty()) {

            // A single command runs at once, with no menu.
            if (commands.size() == 1) {

                handleItem((Contact2) commands.firstElement());
                return true;
            }

            Vector menu = new Vector();

            for (int i = 0; i < commands.size(); i++) {
                Contact2 command = (Contact2) commands.elementAt(i);
                // Each menu entry carries its Contact2 as payload, so handleCommand routes the
                // choice to handleItem; the index i sets the order.
                menu.addElement(new MenuCommand(0, command.label, 1, i, command));
            }
            menu.addElement(MenuCommand.CANCEL);
            showMenu("", this, menu, 0);
            return true;
        }
        return super.handleItemCommand(item);
    }

    public final void onResponse(Object source, FormPage form, byte[] response) {

        BrowserSession session = (BrowserSession) source;

        // Closed before the lookup, so sessions that are no longer tracked are still closed.
        session.close(false);
        Contact2 command;

        if ((command = (Contact2) pendingRequests.remove(session)) == null) {
            return;
        }

        // Flag 4 adds one to int 0 of the owner record (3 becomes 4); flag 8 toggles bit 2 of byte
        // 0 (5 becomes 7, then 5 again); otherwise 20 entries are requested again.
        if (command.hasFlag(4)) {
            command.owner.record.setInt((byte) 0, command.owner.record.getInt((byte) 0) + 1);
            command.owner.notifyChanged();
        } else if (command.hasFlag(8)) {
            byte old;

            // toggle bit 2 of the stored value
            if (((old = command.owner.record.getByte((byte) 0)) & 2) == 0) {
                command.owner.record.setByte((byte) 0, (byte) (old | 2));
            } else {
                command.owner.record.setByte((byte) 0, (byte) (old & ~2));
            }
            command.owner.notifyChanged();
            command.initLabel();
        } else {
            // reload
            loadDefault();
        }

        // Reached only for tracked sessions; it also clears the loading state that sendPost set.
        StatusBar.showStatus(Localizer.getString("Posted"), null, null);
        command.owner.setLoading(false);
    }

    private void sendPost(Contact2 command, String text) {
        command.owner.setLoading(true);
        // A new session per post, so several posts can be pending at once.
        BrowserSession session = new BrowserSession();
        // Stored before the fetch starts, so the reply can always find its command.
        pendingRequests.put(session, command);
        session.setPendingPage(session.page);
        session.setListener(this);
        session.fetchContent(text, null, session.page, null, true, false);
    }

    // menu handling

    public final void addExtraCommands(Vector commands) {
        addToList(commands, refreshCommand2);
    }

    public final boolean handleCommand(Command cmd, Displayable d) {
        boolean handled = false;

        if (cmd == refreshCommand2) {
            reloadFeed();
            handled = true;
        } else if (cmd instanceof MenuCommand) {
            MenuCommand menuCommand;

            if ((menuCommand = (MenuCommand) cmd).payload instanceof Contact2) {
                handleItem((Contact2) menuCommand.payload);
                handled = true;
            }
        }
        // Commands not handled here go to the base class.
        return !handled ? super.handleCommand(cmd, d) : handled;
    }

    public final void onTextSubmitted(String text, Object accessCode) {
        if (accessCode instanceof Contact2) {
            Contact2 command = (Contact2) accessCode;
            // The entered text is URL-encoded and appended to the command title, then opened as a
            // link (flag 1) or posted.
            String url = command.title + StringUtil.urlEncode(text);

            if (command.hasFlag(1)) {
               dispatchUrlCommand("moapp:" + url);
            } else {
                sendPost(command, url);
            }
        }
    }

    /**
     * Adds record object 3 (the entry key) of each row in display order, after whatever ids
     * already holds.
     */
    private void collectEntries(Vector ids) {
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                Object payload;
                if ((payload = ((Element) items.elementAt(i)).getPayload()) instanceof CacheEntry) {
                    ids.addElement(((CacheEntry) payload).record.getObject((byte) 3));
                }
            }
        }
    }

    // connection

    private void sendRequest(int count) {
        // The button reads "Loading..." until a type 5 reply calls showMoreButton.
        showLoading();
        Vector payload = new Vector();

        // The payload is the requested count followed by the keys of the rows already shown.
        payload.addElement(new Integer(count));
        collectEntries(payload);
        // With no alert target no request id is made.
        sendMessage((byte) 5, payload, null);
    }

    private void reloadFeed() {
        loadDefault();
    }

    // local persistence

    private void restoreEntries() {
        byte[] data;

        // The file name is "EL_" plus the current user; with no stored file nothing happens.
        if ((data = FileStore.read("EL_" + MORANGE.instance.currentUser)) == null) {
            return;
        }

        Vector localEntries = new Vector();
        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
            // Reads CacheEntry records until the stream is empty; any failure logs the error and
            // restores none of them.
            while (inputStream.available() > 0) {
                localEntries.addElement(new CacheEntry(inputStream));
            }
            inputStream.close();
        } catch (Exception e) {
            MORANGE.logMessage("EL.RFC: " + e);
            return;
        }
        // Same order as store: unlock, wait inside the items monitor, then lock again after
        // leaving it.
        setLocked(false);
        synchronized (items) {
            awaitUnlocked();
            for (int i = 0; i < localEntries.size(); i++) {
                CacheEntry entry = (CacheEntry) localEntries.elementAt(i);

                // Rows already shown under the same key are skipped, so restoring after a server
                // load only adds missing ones.
                if (!containsEntry((byte[]) entry.record.getObject((byte) 3))) {
                    addEntry(entry, -1);
                }
            }
        }
        setLocked(true);
    }

    // inserts an entry's element by sequence, newest first, above the "View More" button
    private void addEntry(CacheEntry entry, int index) {
        // A negative index means "place by sequence". The default slot is the button's; the first
        // row with a lower sequence takes its place instead. Example: rows 9, 7, 4 — an entry with
        // sequence 8 goes where 7 was.
        if (index < 0) {
            index = items.indexOf(moreButton);
            for (int i = 0; i < items.size(); i++) {
                Object payload;
                if ((payload = ((Element) items.elementAt(i)).getPayload()) instanceof CacheEntry
                        && ((CacheEntry) payload).sequence < entry.sequence) {
                    index = i;
                    break;
                }
            }
        }
        // If the button is gone and no lower sequence exists, the entry goes at the end.
        insertItem(entry.element, index < 0 ? items.size() : index);
    }

    public final void lock() {
        // Locking restores the rows saved for the current user.
        restoreEntries();
    }

    // Overrides
    public final void onPause() {
        browser.enqueueLoad(this);

        reloadFeed();

        // Type 3 asks for the menu; store handles the reply by setting menuItems.
        sendMessage((byte) 3, null, null);
    }

    public final boolean canClose() {
        return true;
    }

    public final void onData(ItemImages data) {
        // get view reference
        this.pageItem = data;

        // From here on the browser is the view of the received ItemImages.
        this.browser = data.view;
    }

    public final void onShow() {
        super.onShow();

        ItemImages pageItem;
        if ((pageItem = this.pageItem) != null) {
            // get view reference
            this.browser = pageItem.view;

            this.layoutMode = pageItem.view.page.layoutMode;
        }
    }

    private void loadDefault() {
        sendRequest(20);
    }

    // Message Handling
    public static void sendMessage(byte type, Vector payload, Object alertTarget) {
        // A request id is made only when an alert target is given.
        MORANGE.instance.manager.sendRequest(alertTarget == null ? null : StreamUtil.newRequestId(), Message.FEED_TYPE,
                2, new Message().fill(type, payload), alertTarget);
    }

    public final Record read(int type, InputStream inputStream) throws IOException {
        // Records of other types give null.
        if (type != Message.FEED_TYPE) {
            return null;
        }
        return new Message().readFrom(inputStream);
    }

    public final void store(String key, Record record) {
       
        // Records that fail checkRecord are dropped.
        if (!StreamUtil.checkRecord(record, this)) {
            return;
        }

        Message message = (Message) record;
        Vector data = message.payload;
        CacheEntry entry = null;
        int i;
        // Removed for every type; for types 11 and 12 it is the CacheEntry waiting for the reply.
        Object entryObject = MORANGE.instance.manager.removeProperty(key);

        switch (message.type) {
        case 3:
            // An empty payload clears the menu; otherwise a "-" entry is added one priority above
            // the last, e.g. 5 after 4.
            menuItems = data.isEmpty() ? null : data;
            if (!data.isEmpty()) {
                data.addElement(new MenuCommand(0, "-", 1, ((MenuCommand) data.lastElement()).priority + 1, null));
            }
            break;

        case 5:
            setLocked(false);

            synchronized (items) {
                super.awaitUnlocked();

                // The top sequence and the focus are taken before any change, so both can be
                // compared or restored afterwards.
                int firstId = getFirstId();
                int focusBeforeUpdate = super.selectedIndex;

                i = 0;

                // remove deleted entries;
                for (int j = 0, count = ((Integer) data.elementAt(i++)).intValue(); j < count; j++) {
                    removeMatching((byte[]) data.elementAt(i++));
                }

                while (i < data.size()) {
                    entry = (CacheEntry) data.elementAt(i++);
                    // Entries already shown under the same key are skipped.
                    if (!containsEntry((byte[]) entry.record.getObject((byte) 3))) {
                        addEntry(entry, -1);
                    }
                }

                // restore focus
                super.setFocusedIndex(focusBeforeUpdate);

                // Bit 1 of pendingFlags is set when the top sequence grew; a firstId of 0 (no rows
                // before) never sets it.
                if (firstId != 0 && getFirstId() > firstId) {
                    super.pendingFlags |= 1;
                }
            }

            setLocked(true);
            // Puts back "View More" after the "Loading..." shown by sendRequest.
            showMoreButton();

            if (!data.isEmpty()) {
                // update: a new row takes the images already loaded for its urls, the rest are asked for
                allLoaded();
                browser.enqueueLoad(this);
                return;
            }

            break;
        case 11:
        case 12:
            byte resultType;
            // A nonzero result byte cancels the waiting entry's load without changing the list.
            if ((resultType = ((Byte) data.elementAt(0)).byteValue()) != 0) {
                if ((entry = (CacheEntry) entryObject) != null) {
                    entry.cancelLoad();
                }
                return;
            } else if ((entry = (CacheEntry) entryObject) != null) {
                setLocked(false);

                synchronized (items) {
                    // Replaced only if the row is still shown, for example after a filter change
                    // or removal it is not.
                    if (items.contains(entry.element)) {

                        // update items
                        super.awaitUnlocked();
                        int index = items.indexOf(entry.element);
                        super.removeItem(entry.element);

                        CacheEntry overview = (CacheEntry) data.elementAt(1);
                        // Long 0 of the new record is set to the lowest value before it takes the
                        // old row's place.
                        overview.record.setLong((byte) 0, Long.MIN_VALUE);
                        // The explicit index keeps the row where it was instead of placing it by
                        // sequence.
                        addEntry(overview, index);

                        // update
                        browser.enqueueLoad(this);
                    }
                }
                setLocked(true);
                // the replaced row takes the images already loaded for its urls
                allLoaded();
            }
            return;

        // Types 21 and 22 both end in a request for 20 entries.
        case 21:
            loadDefault();
            return;
        case 22:
            reloadFeed();
            return;
        }
    }

    private void removeMatching(byte[] eventKey) {

        // A null or empty key matches no row.
        if (eventKey == null || eventKey.length == 0) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            Object payload;
            if ((payload = ((Element) items.elementAt(i)).getPayload()) instanceof CacheEntry
                    && StreamUtil.sameBytes(eventKey, (byte[]) (((CacheEntry) payload).record.getObject((byte) 3)))) {
                items.removeElementAt(i);
                // Steps back so the element that moved into slot i is checked too.
                --i;
            }
        }
    }

    private boolean containsEntry(byte[] eventKey) {

        // A null or empty key is never reported as shown, so such entries are always added.
        if (eventKey == null || eventKey.length == 0) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            Object payload;
            if ((payload = ((Element) items.elementAt(i)).getPayload()) instanceof CacheEntry
                    && StreamUtil.sameBytes(eventKey, (byte[]) ((CacheEntry) payload).record.getObject((byte) 3))) {

                return true;
            }
        }
        return false;
    }

    /**
     * The sequence of the first entry row, cast to int; 0 when there are none.
     */
    private int getFirstId() {
        for (int i = 0; i < items.size(); i++) {
            Object payload;
            if ((payload = ((Element) items.elementAt(i)).getPayload()) instanceof CacheEntry) {
                return (int) (((CacheEntry) payload).sequence);
            }
        }
        return 0;
    }

    public final void paint(Graphics g) {
        super.paint(g);

        // Shown only while the form has no items at all.
        if (items.isEmpty()) {
            g.setFont(Resources.labelFont);
            g.setColor(13421772);

            String text = loadingText;

            // Centred: with width 240 and a text width of 100, x is 70.
            g.drawString(text, (width - g.getFont().stringWidth(text)) / 2, (height - getTextHeight()) / 2, 0);

        }
    }

    public final boolean isScrollable() {
        return false;
    }

    private void saveEntries() {
        // With no current user nothing is saved.
        if (StringUtil.isEmpty(MORANGE.instance.currentUser)) {
            return;
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            synchronized (items) {
                // Writes the first 20 entry rows in display order.
                for (int itemCount = 20, i = 0; i < items.size() && itemCount > 0; i++) {
                    Object payload;
                    if ((payload = ((Element) items.elementAt(i)).getPayload()) instanceof CacheEntry) {
                        ((CacheEntry) payload).writeTo(outputStream);
                        itemCount--;
                    }
                }
            }
        } catch (Exception e) {
            // A failure while writing skips the file write, so the earlier file stays.
            MORANGE.logMessage("EL.STC: " + e);
            return;
        }
        try {
            byte[] data = StreamUtil.toByteArray(outputStream);

            // Stored under the same "EL_" name that restoreEntries reads; write errors are
            // ignored.
            FileStore.write("EL_" + MORANGE.instance.currentUser, data);
        } catch (Exception e) {
        }
    }

    public final void refresh() {
        // Refreshing saves the shown entries.
        saveEntries();
    }

    /**
     * This and the next two accessors return the same items vector.
     */
    public static Vector entries(FeedScreen screen) {
        return screen.items;
    }

    public static Vector entriesForLoad(FeedScreen screen) {
        return screen.items;
    }

    public static Vector entriesForSave(FeedScreen screen) {
        return screen.items;
    }
}
