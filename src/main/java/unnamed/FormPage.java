/*
 * Shows one server-rendered page of a browser session as a list of items, and builds the request
 * that submits it. loadPage decodes a byte block, loadStream reads it into elements, images are
 * applied as they arrive, and the view is refreshed. Image URLs come from list items, field items
 * and carousels, including the children of grouped list items. The URLs are collected for loading,
 * and the results come back as URL and image pairs. A submit first records its target in
 * handleItemCommand, and writeSubmit then writes the URL, method, tagged screen fields and a body.
 * writeSubmit clears that state once it is written.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FormPage extends ItemScreen {
    public static final Command refreshCommand = new MenuCommand("Refresh", Command.SCREEN, 1);
    public static final Command exitCommand = new MenuCommand("Exit", Command.SCREEN, 1000);
    public static final Command stopCommand = new MenuCommand("Stop", Command.SCREEN, 1);
    /**
     * Home's priority is one below the separator's and both sit below Back's, so the three keep a
     * fixed order in the menu.
     */
    public static final Command homeCommand = new MenuCommand("Home Screen", Command.SCREEN, FormPage.backCommand.getPriority() - 101);
    public static final Command separatorCommand = new MenuCommand("-", Command.SCREEN, FormPage.backCommand.getPriority() - 100);
    /**
     * Session that loads, refreshes and navigates this page, and owns the optional tab strip
     * (dialog) shown above it.
     */
    public BrowserSession browser;
    /**
     * Second session created only by openLink and dropped by closeLink.
     */
    public BrowserSession navigator;
    /**
     * Guards onBack so that back navigations through this page run one at a time.
     */
    private Object lock;
    /**
     * Set by requestReloadOnShow and cleared only by loadPage with load true; onShow reloads an
     * empty page while it is set.
     */
    private boolean reloadOnShow;
    /**
     * Resolved image URLs already applied, used as a set (each key maps to itself) so that the
     * load lists skip them; clear() empties it.
     */
    private Hashtable appliedImageUrls;
    /**
     * The submitting element's method as reported, possibly null, unlike submitMethodName which
     * falls back to GET.
     */
    public String submitMethod;
    /**
     * When set, writeSubmit writes this item as the whole request body instead of the form fields,
     * then drops it.
     */
    public FieldItem pendingItem;
    /**
     * Tag and payload of a binary body; both must be set for writeSubmit to send them, and both
     * are cleared after one use.
     */
    public String binaryTag;
    public byte[] binaryPayload;
    /**
     * Submitted fields must contain this text in their filter key; the empty string matches every
     * key.
     */
    public String filterPrefix;
    public String submitUrl;
    public String submitMethodName;
    /**
     * The pressed submit element; it is the only Labeled2 element sent, and writeSubmit clears it.
     */
    public Element activeElement;
    private static final String loadingText;

    /**
     * Starts with an empty title and no reload pending; the session is required by nearly every
     * other method here.
     */
    public FormPage(final BrowserSession browser) {
        super("", null, false);
        this.lock = new Object();
        this.reloadOnShow = false;
        this.appliedImageUrls = new Hashtable();
        this.browser = browser;
    }

    /**
     * A single space stands in for an empty label, so the title line is never blank.
     */
    public final String getLabel() {
        return StringUtil.defaultIfEmpty(super.getLabel(), " ");
    }

    /**
     * A standalone page adds no extra commands; otherwise Stop replaces Refresh while a load is
     * pending.
     */
    public void addExtraCommands(final Vector v) {
        if (this.standalone) {
            return;
        }
        addToList(v, this.browser.hasPendingLoad() ? FormPage.stopCommand : FormPage.refreshCommand);
        addToList(v, FormPage.separatorCommand);
        addToList(v, FormPage.homeCommand);
    }

    /**
     * A separator exists only for a page with a close command; otherwise null is returned.
     */
    public final String getSeparator() {
        return (super.closeCommand != null) ? " " : null;
    }

    public final boolean hasSubmitter() {
        return super.closeCommand != null;
    }

    public void onBack() {
        synchronized (this.lock) {
            this.browser.goBack(false);
        }
    }

    /**
     * Pages that listen on a push port are cached under that port; other pages are cached under
     * their URL.
     */
    public final String getCacheKey() {
        return StringUtil.defaultIfEmpty(super.pushPort, this.getUrl());
    }

    public final void requestReloadOnShow() {
        this.reloadOnShow = true;
    }

    /**
     * Reloads only a page that is still empty, has no load in flight and was asked to reload, so
     * showing a loaded page never refetches it.
     */
    public void onShow() {
        super.onShow();
        if (this.items.isEmpty() && !this.browser.hasPendingLoad() && this.reloadOnShow) {
            this.browser.requestReload();
        }
        // A leading carousel is given action 0 each time the page is shown.
        if (this.getFirstContainer() != null) {
            this.getFirstContainer().applyAction((byte) 0);
        }
    }

    /**
     * Returns a carousel only when it is the very first item; a carousel later in the list is
     * ignored.
     */
    public final Carousel getFirstContainer() {
        synchronized (this.items) {
            if (this.items.isEmpty()) {
                return null;
            }
            final Element first;
            if (!((first = (Element) this.items.firstElement()) instanceof Carousel)) {
                return null;
            }
            return (Carousel) first;
        }
    }

    /**
     * After the header fields are read, the push port is set again through setPushPort so the page
     * is registered with the message router.
     */
    private void readPage(final InputStream inputStream) throws IOException {
        StreamUtil.readFields(inputStream, this);
        this.setPushPort(super.pushPort);
    }

    /**
     * Clears the page, reads the header and, if load is true, reads elements until the stream is
     * empty or parsing is cleared. Text items get a colour and are either added directly or laid
     * out through Smiley.layoutText. A read-only ListItem2 opens a group whose children collect
     * the following elements. A carousel ends reading, and the last ByteStreamReader read supplies
     * the bytes for the page handler.
     */
    public final synchronized void loadStream(final InputStream inputStream, final boolean load) throws IOException {
        ByteStreamReader frame = null;
        this.clear();
        this.readPage(inputStream);
        // With load false only the header is read, and the page stays empty.
        if (!load) {
            return;
        }
        super.parsing = true;
        final boolean inScroll = this.isTextMode();
        boolean inGroup = false;
        Vector sink = null;
        while (inputStream.available() > 0 && super.parsing) {
            final Element element;
            // Elements that read as null are skipped, and reading goes on with the next one.
            if ((element = Element.read(this, inputStream)) == null) {
                continue;
            }
            // A carousel is added and then reading stops, so any bytes after it are left unread.
            if (element instanceof Carousel) {
                this.addItem(element);
                break;
            }
            if (element instanceof TextItem) {
                final TextItem text;
                // A text with no colour of its own takes the default colour if it has text, else
                // the fallback colour; negative values mean unset.
                if ((text = (TextItem) element).normalColor < 0) {
                    if (super.defaultColor >= 0 && !StringUtil.isEmpty(element.getText())) {
                        text.normalColor = super.defaultColor;
                    }
                    else if (super.fallbackColor >= 0) {
                        text.normalColor = super.fallbackColor;
                    }
                }
                // && binds tighter than ||, so empty text is always added as is. Other text is
                // added as is only outside text mode, when not centred, and with no group or a
                // non-selectable one. All other text goes through Smiley.layoutText.
                if (!inScroll && !text.centered && (sink == null || !inGroup) || StringUtil.isEmpty(text.text)) {
                    if (sink == null) {
                        this.addItem(text);
                    }
                    else {
                        sink.addElement(text);
                        text.attach();
                    }
                }
                else {
                    Smiley.layoutText(this, (sink == null) ? this.items : sink, text.text, -1, -1, text.flags, text.normalColor, text.backgroundColor, text.getText(), false, text);
                }
            }
            else if (element instanceof ListItem2) {
                final ListItem2 cell;
                if ((cell = (ListItem2) element).isReadOnly()) {
                    // a group header: following elements are collected as its children
                    inGroup = cell.isSelectable();
                    sink = new Vector();
                    cell.setChildren(sink);
                    this.addItem(cell);
                }
                else if (sink != null) {
                    inGroup = false;
                    sink = null;
                }
                else {
                    this.addItem(cell);
                }
            }
            else if (sink != null) {
                sink.addElement(element);
                element.attach();
            }
            else if (element instanceof FieldItem) {
                this.addItem(element);
                final Vector children;
                // A field item's own children are added right after it, as page items at the same
                // level.
                if ((children = ((FieldItem) element).getChildren()) != null) {
                    for (int i = 0; i < children.size(); ++i) {
                        this.addItem((FieldItem) children.elementAt(i));
                    }
                }
            }
            else {
                this.addItem(element);
            }
            // Note elements are added, hidden, and also kept as handlers.
            if (element instanceof NoteElement) {
                ((NoteElement) element).setVisible(false);
                this.handlers.addElement(element);
            }
            else {
                if (!(element instanceof ByteStreamReader)) {
                    continue;
                }
                frame = (ByteStreamReader) element;
            }
        }
        // The handler is built from the frame's bytes here but is started only by loadPage, on its
        // own thread.
        if (frame != null) {
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(frame.data);
            this.pageHandler = new Handler(this, byteArrayInputStream);
            byteArrayInputStream.close();
        }
    }

    /**
     * Ignores null or empty data. Otherwise it decodes and loads the page, marks the top-level
     * text items, and handles a URL fragment. It then reports the data, redraws, and starts any
     * page handler. The method and loadStream both lock this page, so no two loads overlap.
     */
    public final synchronized void loadPage(byte[] data, final boolean load) throws IOException {
        if (data == null || data.length == 0) {
            return;
        }
        final long start = System.currentTimeMillis();
        // Garbage is collected before and after decoding to free memory for the large page that
        // follows.
        System.gc();
        final InputStream inputStream = StreamUtil.decodeStream(new ByteArrayInputStream(data));
        this.setLocked(false);
        System.gc();
        this.loadStream(inputStream, load);
        inputStream.close();
        // Without a listener the session is passed null instead of the page bytes.
        if (this.browser.listener == null) {
            data = null;
        }
        // Flag 32 is set only on top-level text items; text inside groups or produced by
        // layoutText into a group is not marked.
        synchronized (this.items) {
            for (int i = 0; i < this.items.size(); ++i) {
                final Element element;
                if ((element = (Element) this.items.elementAt(i)) instanceof TextItem) {
                    element.flags |= 32;
                }
            }
        }
        // A URL such as page#part is passed whole to handleFragment once the items exist.
        if (StringUtil.nullToEmpty(this.getUrl()).indexOf('#') >= 0) {
            super.handleFragment(this.getUrl());
        }
        MORANGE.logMessage(new StringBuffer().append(System.currentTimeMillis() - start).append("ms. ").append(this.items.size()).append(" items: ").append(this.getUrl()).toString());
        this.browser.notifyData(this, data);
        this.updateView(true, false);
        super.requestRepaint();
        // A page read with load false keeps its reload request, so a later onShow can still fetch
        // it.
        if (load) {
            this.reloadOnShow = false;
        }
        this.startPageHandler();
    }

    private void startPageHandler() {
        final Handler pageHandler;
        if ((pageHandler = this.pageHandler) != null) {
            new Thread(pageHandler).start();
        }
    }

    /**
     * Refetches with the page's own post data and referer; reload and notifyManager are handed to
     * the session unchanged.
     */
    public final void refreshView(final boolean reload, final boolean notifyManager) {
        this.browser.fetchContent(this.getUrl(), super.postData, this, super.referer, reload, notifyManager);
    }

    public boolean handleCommand(final Command command, final Displayable displayable) {
        boolean handled = false;
        // Refresh counts as handled even when none of its conditions hold and nothing is fetched.
        if (command == FormPage.refreshCommand) {
            // reloads when the page can come: local mode, connected, or a session of its own
            if (this.browser.localMode || MORANGE.isConnected() || this.browser.hasSessionId()) {
                this.refreshView(true, true);
            }
            handled = true;
        }
        else if (command == FormPage.exitCommand) {
            MORANGE.instance.destroyApp(true);
            handled = true;
        }
        else if (command == FormPage.stopCommand) {
            this.browser.cancelPendingLoad();
            handled = true;
        }
        else if (command == FormPage.homeCommand) {
            ItemScreen.dispatchUrlCommand("mohomepage:GoHome");
            handled = true;
        }
        else {
            // Only MenuCommand payloads are dispatched here; any other command is left unhandled
            // (false).
            if (!(command instanceof MenuCommand)) {
                return handled;
            }
            final MenuCommand menuCommand;
            // Kind 2 routes action, list and text elements to handleItemCommand; other element
            // payloads are activated, and a non-element payload is unhandled.
            if ((menuCommand = (MenuCommand) command).kind == 2 && menuCommand.payload instanceof ActionElement) {
                this.handleItemCommand((ActionElement) menuCommand.payload);
            }
            else if (menuCommand.kind == 2 && menuCommand.payload instanceof ListItem2) {
                this.handleItemCommand((ListItem2) menuCommand.payload);
            }
            else if (menuCommand.kind == 2 && menuCommand.payload instanceof TextItem) {
                this.handleItemCommand((TextItem) menuCommand.payload);
            }
            else {
                if (!(menuCommand.payload instanceof Element)) {
                    return handled;
                }
                ((Element) menuCommand.payload).activate();
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Tries a direct item link first. A Labeled2 element reporting isEmpty becomes the submit
     * target. Its text is the URL, falling back to the page URL, and its method name falls back to
     * GET. With a target, URL and method name set, the session fetches this page, which sends the
     * submit; otherwise the element is opened as a link.
     */
    public boolean handleItemCommand(final Element element) {
        if (super.dispatchItemLink(element)) {
            return true;
        }
        if (element instanceof Labeled2 && ((Labeled2) element).isEmpty()) {
            this.submitUrl = StringUtil.defaultIfEmpty(element.getText(), this.getUrl());
            this.submitMethod = element.getSubmitMethod();
            this.submitMethodName = StringUtil.defaultIfEmpty(element.getSubmitMethod(), "GET");
            this.filterPrefix = StringUtil.nullToEmpty(element.getFilterKey());
            this.activeElement = element;
        }
        // Submit state set by an earlier element stays until writeSubmit clears it, so this check
        // can fire for elements that are not Labeled2.
        if (this.activeElement != null && !StringUtil.isEmpty(this.submitUrl) && !StringUtil.isEmpty(this.submitMethodName)) {
            MORANGE.logMessage(new StringBuffer().append(this.submitUrl).append(" ").append(this.submitMethodName).toString());
            this.browser.fetchPage(this);
            return true;
        }
        return super.openItemLink(element);
    }

    /**
     * Any load in flight is cancelled before the link's lines run, so the older response cannot
     * overwrite the new page.
     */
    public final boolean handleLink(final Page link) {
        this.browser.cancelPendingLoad();
        return this.browser.processLines(this, link, true);
    }

    // a link of the page runs its action lines in this page's browser session
    public void openUrl(final String url) {
        // Without a session the inherited opening of URLs is used.
        if (this.browser == null) {
            super.openUrl(url);
            return;
        }
        final Page link = new Page();
        link.url = url;
        // a new page of the session: Back returns to this one
        link.windowMode = 1;
        this.handleLink(link);
    }

    /**
     * Clearing also forgets applied image URLs, so the next load lists request them again, and
     * removes the cached copy of a cacheable page.
     */
    public void clear() {
        super.clear();
        this.appliedImageUrls.clear();
        if (super.isCacheable()) {
            CacheStore.delete(this.getUrl());
        }
    }

    /**
     * Looks in the image cache, then in the given bytes, then in the cache store. The first four
     * bytes of the data are skipped when decoding. Only real images are cached, and only when
     * cache is true. Running out of memory is logged and gives null.
     */
    public static Image loadImage(final String url, final byte[] bytes, final boolean cache) {
        try {
            Image image = ImageCache.get(url);
            if (image != null) {
                return image;
            }
            byte[] data = bytes;
            if (bytes == null) {
                data = CacheStore.loadData(url);
            }
            if (data == null) {
                return null;
            }
            image = ImageDecoder.decode(data, 4, data.length - 4);
            if (image != Resources.emptyImage && cache) {
                ImageCache.put(url, image);
            }
            return image;
        }
        catch (OutOfMemoryError outOfMemoryError) {
            MORANGE.logMessage(new StringBuffer().append("DI: ").append(outOfMemoryError).toString());
            return null;
        }
    }

    /**
     * The vector holds pairs: a URL followed by an Image or raw bytes. With five entries the loop
     * stops at index 2, so a trailing unpaired URL is ignored. Values of any other type are
     * skipped.
     */
    public final void applyImages(final Vector loaded) {
        if (loaded.isEmpty()) {
            return;
        }
        this.setLocked(false);
        for (int i = 0; i < loaded.size() - 1; i += 2) {
            final String url = (String) loaded.elementAt(i);
            final Object value = loaded.elementAt(i + 1);
            if (value instanceof Image) {
                applyImage(this, this.items, url, (Image) value);
            }
            else {
                if (!(value instanceof byte[])) {
                    continue;
                }
                applyImage(this, this.items, url, loadImage(url, (byte[]) value, true));
            }
        }
        // The page is locked again after all pairs are applied, and the session is then told to
        // refresh.
        this.setLocked(true);
        this.browser.notifyRefresh();
    }

    /**
     * Sets the image on every slot whose resolved URL matches, searching the items, the children
     * of list items and the entries of carousels. The URL is recorded as applied even when there
     * are no items.
     */
    private static void applyImage(final FormPage page, final Vector items, final String url, final Image image) {
        page.appliedImageUrls.put(url, url);
        if (items == null) {
            return;
        }
        synchronized (items) {
            page.awaitUnlocked();
            for (int i = 0; i < items.size(); ++i) {
                final Object element;
                if ((element = items.elementAt(i)) instanceof ListItem2) {
                    final ListItem2 listItem2;
                    // List items compare with isSameText while field items and carousels use
                    // equals, so the two kinds may match differently.
                    if (StringUtil.isSameText(url, page.resolveUrl((listItem2 = (ListItem2) element).imageUrl))) {
                        listItem2.setImage(image);
                    }
                    if (StringUtil.isSameText(url, page.resolveUrl(listItem2.secondaryImageUrl))) {
                        listItem2.secondaryImage = image;
                    }
                    if (StringUtil.isSameText(url, page.resolveUrl(listItem2.rightImageUrl))) {
                        listItem2.setRightImage(image);
                    }
                    // A list item with children is marked for new layout whether or not any of its
                    // images matched.
                    final Vector children;
                    if ((children = listItem2.children) != null) {
                        listItem2.markLayoutDirty();
                        applyImage(page, children, url, image);
                    }
                }
                else if (element instanceof FieldItem) {
                    final FieldItem fieldItem;
                    if (url.equals(page.resolveUrl((fieldItem = (FieldItem) element).imageUrl))) {
                        fieldItem.setImage(image);
                    }
                    if (url.equals(page.resolveUrl(fieldItem.secondaryImageUrl))) {
                        fieldItem.secondaryImage = image;
                    }
                }
                else if (element instanceof Carousel) {
                    Carousel carousel;
                    // Carousel slots 0, 1 and 2 hold the normal, selected and flagged icons,
                    // matching the three paths.
                    for (int j = 0; j < (carousel = (Carousel) element).items.size(); ++j) {
                        final ItemImages itemImages;
                        if (url.equals(page.resolveUrl((itemImages = (ItemImages) carousel.items.elementAt(j)).iconPath))) {
                            itemImages.images[0] = image;
                        }
                        if (url.equals(page.resolveUrl(itemImages.selectedIconPath))) {
                            itemImages.images[1] = image;
                        }
                        if (url.equals(page.resolveUrl(itemImages.flaggedIconPath))) {
                            itemImages.images[2] = image;
                        }
                    }
                }
            }
        }
    }

    /**
     * Null is returned both for null input and for a URL already applied.
     */
    private String getUnappliedUrl(final String url) {
        return (url == null || this.appliedImageUrls.containsKey(url)) ? null : url;
    }

    /**
     * Adds a load request with the wanted size only for an image that is absent or still the empty
     * placeholder, has a URL, and was not applied yet.
     */
    private static void collectMissing(final String url, final Image image, final FormPage page, final Vector missing, final int width, final int height) {
        final String unapplied;
        if ((image == null || image == Resources.emptyImage) && !StringUtil.isEmpty(url) && !StringUtil.isEmpty(unapplied = page.getUnappliedUrl(page.resolveUrl(url)))) {
            missing.addElement(new Field(unapplied, width, height));
        }
    }

    /**
     * Walks the items depth-first and adds each missing image once. A request is skipped when
     * loads already holds a request with that name, or when the name is in requested.
     */
    private static void collectLoadList(final FormPage page, final Vector items, final Vector loads, final Vector requested) {
        if (items == null) {
            return;
        }
        synchronized (items) {
            final Vector missing = new Vector();
            for (int i = 0; i < items.size(); ++i) {
                final Element element;
                // Dirty list items and inactive field items add no requests of their own, but the
                // children of a dirty list item are still walked.
                if ((element = (Element) items.elementAt(i)) instanceof ListItem2 && !((ListItem2) element).dirty) {
                    final ListItem2 listItem2;
                    collectMissing((listItem2 = (ListItem2) element).imageUrl, listItem2.getImage(), page, missing, listItem2.imageWidth, listItem2.imageHeight);
                    collectMissing(listItem2.secondaryImageUrl, listItem2.getSecondaryImage(), page, missing, 0, 0);
                    collectMissing(listItem2.rightImageUrl, listItem2.rightImage, page, missing, listItem2.getRightImageWidthValue(), listItem2.rightImageHeight);
                }
                else if (element instanceof FieldItem && !((FieldItem) element).inactive) {
                    final FieldItem fieldItem;
                    collectMissing((fieldItem = (FieldItem) element).imageUrl, fieldItem.image, page, missing, fieldItem.imageWidth, fieldItem.imageHeight);
                    collectMissing(fieldItem.secondaryImageUrl, fieldItem.secondaryImage, page, missing, 0, 0);
                }
                else if (element instanceof Carousel) {
                    Carousel carousel;
                    for (int j = 0; j < (carousel = (Carousel) element).items.size(); ++j) {
                        final ItemImages itemImages;
                        collectMissing((itemImages = (ItemImages) carousel.items.elementAt(j)).iconPath, itemImages.images[0], page, missing, 0, 0);
                        collectMissing(itemImages.selectedIconPath, itemImages.images[1], page, missing, 0, 0);
                        collectMissing(itemImages.flaggedIconPath, itemImages.images[2], page, missing, 0, 0);
                    }
                }
                for (int k = 0; k < missing.size(); ++k) {
                    final Field field;
                    if ((field = (Field) missing.elementAt(k)) != null && !StringUtil.isEmpty(field.name) && !Field.containsName(loads, field.name) && !requested.contains(field.name)) {
                        loads.addElement(field);
                    }
                }
                missing.removeAllElements();
                // Children are walked after the parent's own requests, so a parent's images come
                // first in loads.
                if (element instanceof ListItem2) {
                    collectLoadList(page, ((ListItem2) element).children, loads, requested);
                }
            }
        }
    }

    public final void collectLoads(final Vector loads, final Vector requested) {
        collectLoadList(this, this.items, loads, requested);
    }

    /**
     * Gathers URL and image pairs for images found locally, plus the URLs still missing. The cache
     * stored under the page's cache key may then move entries from missing to loaded. All found
     * images are applied, and true is returned when nothing was left missing.
     */
    public final boolean allLoaded() {
        final Vector loaded = new Vector();
        final Vector missing = new Vector();
        this.collectRefs(this.items, loaded, missing);
        final Cache cache;
        if ((cache = Cache.forKey(this.getCacheKey())) != null) {
            cache.fill(missing, loaded);
        }
        this.applyImages(loaded);
        this.onDone();
        final boolean empty = missing.isEmpty();
        loaded.removeAllElements();
        missing.removeAllElements();
        return empty;
    }

    /**
     * A URL already in loaded is skipped. A URL found by loadImage is added to loaded followed by
     * its image, which gives the pairs applyImages reads. A URL not found is added to missing
     * once.
     */
    private static void collectImageLoads(final Vector urls, final Vector loaded, final Vector missing) {
        for (int i = 0; i < urls.size(); ++i) {
            final String url;
            if (!loaded.contains(url = (String) urls.elementAt(i))) {
                final Image image;
                final Vector target;
                final Object value;
                if ((image = loadImage(url, null, true)) == null) {
                    if (missing.contains(url)) {
                        continue;
                    }
                    target = missing;
                    value = url;
                }
                else {
                    loaded.addElement(url);
                    target = loaded;
                    value = image;
                }
                target.addElement(value);
            }
        }
    }

    /**
     * URLs are stored resolved, so they compare equal with the keys used when images are applied.
     */
    private void addImageRef(final Vector urls, final String url, final Image image) {
        if ((image == null || image == Resources.emptyImage) && !StringUtil.isEmpty(url)) {
            urls.addElement(this.resolveUrl(url));
        }
    }

    /**
     * The urls vector is not emptied between elements, so earlier URLs are checked again; the
     * contains checks in collectImageLoads stop duplicates.
     */
    private void collectRefs(final Vector items, final Vector loaded, final Vector missing) {
        if (items == null) {
            return;
        }
        synchronized (items) {
            final Vector urls = new Vector();
            for (int i = 0; i < items.size(); ++i) {
                final Element element;
                if ((element = (Element) items.elementAt(i)) instanceof ListItem2) {
                    final ListItem2 listItem2;
                    this.addImageRef(urls, (listItem2 = (ListItem2) element).imageUrl, listItem2.getImage());
                    this.addImageRef(urls, listItem2.secondaryImageUrl, listItem2.getSecondaryImage());
                    this.addImageRef(urls, listItem2.rightImageUrl, listItem2.rightImage);
                }
                else if (element instanceof FieldItem) {
                    final FieldItem fieldItem;
                    this.addImageRef(urls, (fieldItem = (FieldItem) element).imageUrl, fieldItem.image);
                    this.addImageRef(urls, fieldItem.secondaryImageUrl, fieldItem.secondaryImage);
                }
                else if (element instanceof Carousel) {
                    Carousel carousel;
                    for (int j = 0; j < (carousel = (Carousel) element).items.size(); ++j) {
                        final ItemImages itemImages;
                        this.addImageRef(urls, (itemImages = (ItemImages) carousel.items.elementAt(j)).iconPath, itemImages.images[0]);
                        this.addImageRef(urls, itemImages.selectedIconPath, itemImages.images[1]);
                        this.addImageRef(urls, itemImages.flaggedIconPath, itemImages.images[2]);
                    }
                }
                collectImageLoads(urls, loaded, missing);
                if (element instanceof ListItem2) {
                    this.collectRefs(((ListItem2) element).children, loaded, missing);
                }
            }
            urls.removeAllElements();
        }
    }

    /**
     * Example: with filterPrefix "ab", an element whose key is "xabc" qualifies, while one whose
     * key is "ac" does not. A Labeled2 element qualifies only if it is the active element.
     */
    private boolean isSubmittable(final Element element) {
        return StringUtil.nullToEmpty(element.getFilterKey()).indexOf(this.filterPrefix) >= 0 && (element == this.activeElement || !(element instanceof Labeled2));
    }

    public final void appendQuery(final StringBuffer sb) {
        this.appendFields(this.items, sb);
    }

    /**
     * Writes name=value pairs, URL-encoded as UTF-8 and joined by &, for the top-level items only;
     * children of list items are not sent.
     */
    private void appendFields(final Vector items, final StringBuffer sb) {
        synchronized (items) {
            for (int i = 0; i < items.size(); ++i) {
                final Element element;
                if (this.isSubmittable(element = (Element) items.elementAt(i))) {
                    StringUtil.appendUrlEncoded(element.getName(), "UTF-8", sb);
                    sb.append("=");
                    StringUtil.appendUrlEncoded(element.getValueString(), "UTF-8", sb);
                    sb.append("&");
                }
            }
            // The trailing & after the last pair is removed.
            sb.deleteCharAt(sb.length() - 1);
        }
    }

    private void writeFields(final Vector items, final OutputStream outputStream) throws IOException {
        synchronized (items) {
            for (int i = 0; i < items.size(); ++i) {
                if (this.isSubmittable((Element) items.elementAt(i))) {
                    ((Element) items.elementAt(i)).writeTo(outputStream);
                }
            }
        }
    }

    /**
     * Writes the resolved target URL and method name, then the field count and the tagged fields,
     * then the body. The body is a pending item, a binary payload or the submittable fields, tried
     * in that order. Submit state is cleared as it is written, so each submit is sent once.
     */
    public final void writeSubmit(final OutputStream outputStream) throws IOException {
        final String url = this.resolveUrl(this.submitUrl);
        MORANGE.logMessage(new StringBuffer().append("Submit: ").append(url).toString());
        StreamUtil.writeBlock(outputStream, StringUtil.encodeUtf8(url));
        StreamUtil.writeBytes(outputStream, StringUtil.encodeUtf8(this.submitMethodName));
        this.submitMethod = null;
        this.submitMethodName = null;
        this.submitUrl = null;
        // number of tagged fields that follow
        outputStream.write((StringUtil.isEmpty(this.referer) ? 0 : 1) + (MORANGE.instance.enabled ? 1 : 0) + 7);
        if (!StringUtil.isEmpty(this.referer)) {
            outputStream.write(9);
            StreamUtil.writeBlock(outputStream, StringUtil.encodeUtf8(this.referer));
        }
        outputStream.write(4);
        StreamUtil.writeBlock(outputStream, StringUtil.encodeUtf8(this.getUrl()));
        outputStream.write(80);
        // Tag 80 carries four fifths of the available width; a width of 240 gives 192.
        StreamUtil.writeBlock(outputStream, StreamUtil.encodeShort((short) (getAvailableWidth() * 4 / 5)));
        outputStream.write(81);
        StreamUtil.writeBlock(outputStream, new byte[] { Bank.qualityCodes[Bank.qualityIndex] });
        outputStream.write(85);
        // Tag 85 carries the close width when a close command exists, otherwise the full available
        // width.
        StreamUtil.writeBlock(outputStream, StreamUtil.encodeShort((short) ((super.closeCommand != null) ? getCloseWidth() : getAvailableWidth())));
        if (MORANGE.instance.enabled) {
            outputStream.write(86);
            StreamUtil.writeBlock(outputStream, StringUtil.encodeUtf8(MORANGE.instance.userAgent));
        }
        outputStream.write(87);
        StreamUtil.writeBlock(outputStream, StreamUtil.encodeShort((short) getAvailableHeight()));
        outputStream.write(88);
        StreamUtil.writeBlock(outputStream, StreamUtil.encodeShort((short) Config.screenWidth));
        outputStream.write(89);
        StreamUtil.writeBlock(outputStream, StreamUtil.encodeShort((short) Config.screenHeight));
        if (this.pendingItem != null) {
            this.pendingItem.writeTo(outputStream);
            this.pendingItem = null;
        }
        else if (this.binaryPayload != null && !StringUtil.isEmpty(this.binaryTag)) {
            StreamUtil.writeBlock(outputStream, StringUtil.encodeUtf8(new StringBuffer().append("mobinary:").append(this.binaryTag).toString()));
            StreamUtil.writeBlock(outputStream, this.binaryPayload);
            this.binaryPayload = null;
            this.binaryTag = null;
        }
        else {
            this.writeFields(this.items, outputStream);
        }
        this.activeElement = null;
    }

    /**
     * The tab strip gets the press first, and the page sees it only if the strip does not take it.
     */
    public final void onPointerPress(final int x, final int y) {
        final Carousel tabs;
        if (!((tabs = this.browser.dialog) != null && tabs.handleTap(x, y, true))) {
            super.onPointerPress(x, y);
        }
    }

    public final void onPointerDrag(final int x, final int y) {
        super.onPointerDrag(x, y);
    }

    public final void onPointerRelease(final int x, final int y) {
        final Carousel tabs;
        if (!((tabs = this.browser.dialog) != null && tabs.handleTap(x, y, false))) {
            super.onPointerRelease(x, y);
        }
    }

    /**
     * With a tab strip, LEFT and RIGHT go to the page first. If the page's key press count does
     * not change, the strip gets the key, and either way the key is consumed. Other keys go to the
     * strip before the page.
     */
    public final boolean handleKeyCode(final int keyCode) {
        final int keyAction = toGameAction(keyCode);
        if (this.browser.dialog != null) {
            if (keyAction == Canvas.LEFT || keyAction == Canvas.RIGHT) {
                final int pressesBefore = super.keyPressCount;
                super.handleKeyCode(keyCode);
                if (super.keyPressCount == pressesBefore) {
                    this.browser.dialog.handleKeyAction(keyAction);
                }
                return true;
            }
            if (this.browser.dialog.handleKeyAction(keyAction)) {
                return true;
            }
        }
        return super.handleKeyCode(keyCode);
    }

    /**
     * Draws the loading text over an empty page while a load is pending and the session is hidden.
     * The text is blank before a remote login has started.
     */
    public void paint(final Graphics graphics) {
        super.paint(graphics);
        if (this.items.isEmpty() && this.browser.hasPendingLoad() && this.browser.isHidden()) {
            graphics.setFont(Resources.loadingFont);
            // 2236962 is the RGB value 0x222222, a dark grey.
            graphics.setColor(2236962);
            final String text = (!this.browser.localMode && !this.browser.hasSessionId() && MORANGE.instance.manager.loginState == 0) ? "" : FormPage.loadingText;
            // Centred across the width, and vertically about the block height, one line height
            // lower while hidden plus two pixels.
            graphics.drawString(text, (super.screenWidth - graphics.getFont().stringWidth(text)) / 2, (super.screenHeight - this.getBlockHeight()) / 2 + (this.browser.isHidden() ? Metrics.getLineHeight() : 0) + 2, 0);
        }
    }

    public final boolean hasTabStrip() {
        return this.browser.dialog != null;
    }

    /**
     * With no tab strip the strip takes no height.
     */
    public final int getTabStripHeight() {
        final Carousel tabs;
        return ((tabs = this.browser.dialog) != null) ? tabs.getItemHeight() : 0;
    }

    public final void paintTabStrip(final Graphics graphics) {
        final Carousel tabs;
        if ((tabs = this.browser.dialog) != null) {
            tabs.paintCarousel(graphics);
        }
    }

    /**
     * Mirrors handleBack: the label shown is the action the back key will take.
     */
    public String getLeftSoftLabel() {
        if (this.standalone) {
            if (this.browser.hasSessionId() && this.browser.hasHistory()) {
                return "Back";
            }
            if (MORANGE.instance.enableHide) {
                return "Hide";
            }
            return " ";
        }
        if (super.popup != null) {
            return super.popup.getLabelText();
        }
        if (super.closeCommand != null) {
            return "Close";
        }
        return null;
    }

    public boolean handleBack() {
        // On a standalone page back always counts as handled, even when neither going back nor
        // hiding is possible.
        if (this.standalone) {
            if (this.browser.hasSessionId() && this.browser.hasHistory()) {
                this.onBack();
            }
            else if (MORANGE.instance.enableHide) {
                MORANGE.instance.pauseApp();
            }
            return true;
        }
        if (super.popup != null) {
            super.popup.dismiss();
            return true;
        }
        // A close command alone is not handled here; false leaves it to the caller.
        return false;
    }

    /**
     * Null commands or listener keep the current ones, while the standalone flag is always
     * replaced.
     */
    public void configure(final Vector commands, final CommandListener commandListener, final boolean standalone) {
        this.standalone = standalone;
        if (commands != null) {
            this.commands = commands;
        }
        if (commandListener != null) {
            this.setCommandListener(commandListener);
        }
    }

    /**
     * Moves this page's router entry from the old port to the new one, bound to the page and its
     * resolved base URL. An empty port only removes the old entry.
     */
    public final void setPushPort(final String port) {
        final String oldPort = super.pushPort;
        super.setPushPort(port);
        if (!StringUtil.isEmpty(oldPort)) {
            MessageRouter.getInstance().handlers.remove(oldPort);
        }
        if (!StringUtil.isEmpty(port)) {
            MessageRouter.getInstance().handlers.put(port, new PageImage(port, this, this.resolveUrl(super.baseUrl)));
        }
    }

    /**
     * Creates the second session on first use and points its page at url, with this page as
     * config. It navigates that session with 0 and then calls onDone.
     */
    public final void openLink(final String url) {
        if (this.navigator == null) {
            this.navigator = new BrowserSession();
        }
        this.navigator.setPendingPage(this.navigator.page);
        this.navigator.page.setUrl(url);
        this.navigator.page.setConfig(this);
        this.navigator.navigateBy((byte) 0);
        this.onDone();
    }

    public final void closeLink() {
        this.navigator = null;
        this.onDone();
    }

    /**
     * Always false, so this page never reports that it can close.
     */
    public boolean canClose() {
        return false;
    }

    static {
        // The loading text is looked up once, when the class is loaded.
        loadingText = Localizer.getString("Loading");
    }
}
