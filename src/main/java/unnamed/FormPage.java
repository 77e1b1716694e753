package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FormPage extends ItemScreen {
    public static final Command refreshCommand = new MenuCommand("Refresh", Command.SCREEN, 1);
    public static final Command exitCommand = new MenuCommand("Exit", Command.SCREEN, 1000);
    public static final Command stopCommand = new MenuCommand("Stop", Command.SCREEN, 1);
    public static final Command homeCommand = new MenuCommand("Home Screen", Command.SCREEN, FormPage.backCommand.getPriority() - 101);
    public static final Command separatorCommand = new MenuCommand("-", Command.SCREEN, FormPage.backCommand.getPriority() - 100);
    public BrowserSession browser;
    public BrowserSession navigator;
    private Object lock;
    private boolean exitPending;
    private Hashtable mappedNames;
    public String submitMethod;
    public FieldItem pendingItem;
    public String binaryTag;
    public byte[] binaryPayload;
    public String filterPrefix;
    public String submitUrl;
    public String submitMethodName;
    public Element activeElement;
    private static final String loadingText;

    public FormPage(final BrowserSession browser) {
        super("", null, false);
        this.lock = new Object();
        this.exitPending = false;
        this.mappedNames = new Hashtable();
        this.browser = browser;
    }

    public final String getLabel() {
        return StringUtil.defaultIfEmpty(super.getLabel(), " ");
    }

    public void addExtraCommands(final Vector vector) {
        if (this.standalone) {
            return;
        }
        addToList(vector, this.browser.hasPendingLoad() ? FormPage.stopCommand : FormPage.refreshCommand);
        addToList(vector, FormPage.separatorCommand);
        addToList(vector, FormPage.homeCommand);
    }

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

    public final String unlock() {
        return StringUtil.defaultIfEmpty(super.pushPort, this.getUrl());
    }

    public final void requestExit() {
        this.exitPending = true;
    }

    public void onShow() {
        super.onShow();
        if (this.items.isEmpty() && !this.browser.hasPendingLoad() && this.exitPending) {
            this.browser.requestReload();
        }
        if (this.getFirstContainer() != null) {
            this.getFirstContainer().applyAction((byte) 0);
        }
    }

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

    private void readPage(final InputStream inputStream) throws IOException {
        StreamUtil.readFields(inputStream, this);
        this.setPushPort(super.pushPort);
    }

    public final synchronized void loadStream(final InputStream inputStream, final boolean load) throws IOException {
        ByteStreamReader frame = null;
        this.clear();
        this.readPage(inputStream);
        if (!load) {
            return;
        }
        super.parsing = true;
        final boolean inScroll = this.isTextMode();
        boolean inGroup = false;
        Vector sink = null;
        while (inputStream.available() > 0 && super.parsing) {
            final Element element;
            if ((element = Element.read(this, inputStream)) == null) {
                continue;
            }
            if (element instanceof Carousel) {
                this.addItem(element);
                break;
            }
            if (element instanceof TextItem) {
                final TextItem text;
                if ((text = (TextItem) element).normalColor < 0) {
                    if (super.defaultColor >= 0 && !StringUtil.isEmpty(element.getText())) {
                        text.normalColor = super.defaultColor;
                    }
                    else if (super.fallbackColor >= 0) {
                        text.normalColor = super.fallbackColor;
                    }
                }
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
                if ((children = ((FieldItem) element).getChildren()) != null) {
                    for (int i = 0; i < children.size(); ++i) {
                        this.addItem((FieldItem) children.elementAt(i));
                    }
                }
            }
            else {
                this.addItem(element);
            }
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
        if (frame != null) {
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(frame.data);
            this.pageHandler = new Handler(this, byteArrayInputStream);
            byteArrayInputStream.close();
        }
    }

    public final synchronized void loadPage(byte[] array, final boolean b) throws IOException {
        if (array == null || array.length == 0) {
            return;
        }
        final long currentTimeMillis = System.currentTimeMillis();
        System.gc();
        final InputStream inputStream = StreamUtil.decodeStream(new ByteArrayInputStream(array));
        this.setLocked(false);
        System.gc();
        this.loadStream(inputStream, b);
        inputStream.close();
        if (this.browser.listener == null) {
            array = null;
        }
        synchronized (this.items) {
            for (int i = 0; i < this.items.size(); ++i) {
                final Element element;
                if ((element = (Element) this.items.elementAt(i)) instanceof TextItem) {
                    final TextItem textItem = (TextItem) element;
                    textItem.flags |= 32;
                }
            }
        }
        if (StringUtil.nullToEmpty(this.getUrl()).indexOf(35) >= 0) {
            super.handleFragment(this.getUrl());
        }
        MORANGE.logMessage(new StringBuffer().append(System.currentTimeMillis() - currentTimeMillis).append("ms. ").append(this.items.size()).append(" items: ").append(this.getUrl()).toString());
        this.browser.notifyData(this, array);
        this.updateView(true, false);
        super.requestRepaint();
        if (b) {
            this.exitPending = false;
        }
        this.lock();
    }

    private void lock() {
        final Handler pageHandler;
        if ((pageHandler = this.pageHandler) != null) {
            new Thread(pageHandler).start();
        }
    }

    public final void refreshView(final boolean b, final boolean b2) {
        this.browser.fetchContent(this.getUrl(), super.postData, this, super.referer, b, b2);
    }

    public boolean handleCommand(final Command command, final Displayable displayable) {
        boolean b = false;
        if (command == FormPage.refreshCommand) {
            // reloads when the page can come: local mode, connected, or a session of its own
            if (this.browser.localMode || MORANGE.isConnected() || this.browser.hasSessionId()) {
                this.refreshView(true, true);
            }
            b = true;
        }
        else if (command == FormPage.exitCommand) {
            MORANGE.instance.destroyApp(true);
            b = true;
        }
        else if (command == FormPage.stopCommand) {
            this.browser.cancelPendingLoad();
            b = true;
        }
        else if (command == FormPage.homeCommand) {
            ItemScreen.dispatchUrlCommand("mohomepage:GoHome");
            b = true;
        }
        else {
            if (!(command instanceof MenuCommand)) {
                return b;
            }
            final MenuCommand menuCommand;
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
                    return b;
                }
                ((Element) menuCommand.payload).activate();
            }
            b = true;
        }
        return b;
    }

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
        if (this.activeElement != null && !StringUtil.isEmpty(this.submitUrl) && !StringUtil.isEmpty(this.submitMethodName)) {
            MORANGE.logMessage(new StringBuffer().append(this.submitUrl).append(" ").append(this.submitMethodName).toString());
            this.browser.fetchPage(this);
            return true;
        }
        return super.openItemLink(element);
    }

    public final boolean handleLink(final Page link) {
        this.browser.cancelPendingLoad();
        return this.browser.processLines(this, link, true);
    }

    // a link of the page runs its action lines in this page's browser session
    public void openUrl(final String url) {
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

    public void clear() {
        super.clear();
        this.mappedNames.clear();
        if (super.isCacheable()) {
            CacheStore.delete(this.getUrl());
        }
    }

    public static Image loadImage(final String s, final byte[] array, final boolean b) {
        try {
            Image image = ImageCache.get(s);
            if (image != null) {
                return image;
            }
            byte[] data = array;
            if (array == null) {
                data = CacheStore.loadData(s);
            }
            if (data == null) {
                return null;
            }
            image = ImageDecoder.decode(data, 4, data.length - 4);
            if (image != Resources.emptyImage && b) {
                ImageCache.put(s, image);
            }
            return image;
        }
        catch (OutOfMemoryError outOfMemoryError) {
            MORANGE.logMessage(new StringBuffer().append("DI: ").append(outOfMemoryError).toString());
            return null;
        }
    }

    public final void applyImages(final Vector vector) {
        if (vector.isEmpty()) {
            return;
        }
        this.setLocked(false);
        for (int i = 0; i < vector.size() - 1; i += 2) {
            final String s = (String) vector.elementAt(i);
            final Object o = vector.elementAt(i + 1);
            if (o instanceof Image) {
                applyImage(this, this.items, s, (Image) o);
            }
            else {
                if (!(o instanceof byte[])) {
                    continue;
                }
                applyImage(this, this.items, s, loadImage(s, (byte[]) o, true));
            }
        }
        this.setLocked(true);
        this.browser.notifyRefresh();
    }

    private static void applyImage(final FormPage formPage, final Vector vector, final String s, final Image image) {
        formPage.mappedNames.put(s, s);
        if (vector == null) {
            return;
        }
        synchronized (vector) {
            formPage.awaitUnlocked();
            for (int i = 0; i < vector.size(); ++i) {
                final Object element;
                if ((element = vector.elementAt(i)) instanceof ListItem2) {
                    final ListItem2 listItem2;
                    if (StringUtil.isSameText(s, formPage.resolveUrl((listItem2 = (ListItem2) element).imageUrl))) {
                        listItem2.setImage(image);
                    }
                    if (StringUtil.isSameText(s, formPage.resolveUrl(listItem2.secondaryImageUrl))) {
                        listItem2.secondaryImage = image;
                    }
                    if (StringUtil.isSameText(s, formPage.resolveUrl(listItem2.rightImageUrl))) {
                        listItem2.setRightImage(image);
                    }
                    final Vector children;
                    if ((children = listItem2.children) != null) {
                        listItem2.markLayoutDirty();
                        applyImage(formPage, children, s, image);
                    }
                }
                else if (element instanceof FieldItem) {
                    final FieldItem fieldItem;
                    if (s.equals(formPage.resolveUrl((fieldItem = (FieldItem) element).imageUrl))) {
                        fieldItem.setImage(image);
                    }
                    if (s.equals(formPage.resolveUrl(fieldItem.secondaryImageUrl))) {
                        fieldItem.secondaryImage = image;
                    }
                }
                else if (element instanceof Carousel) {
                    Carousel carousel;
                    for (int j = 0; j < (carousel = (Carousel) element).items.size(); ++j) {
                        final ItemImages itemImages;
                        if (s.equals(formPage.resolveUrl((itemImages = (ItemImages) carousel.items.elementAt(j)).iconPath))) {
                            itemImages.images[0] = image;
                        }
                        if (s.equals(formPage.resolveUrl(itemImages.altText))) {
                            itemImages.images[1] = image;
                        }
                        if (s.equals(formPage.resolveUrl(itemImages.text))) {
                            itemImages.images[2] = image;
                        }
                    }
                }
            }
        }
    }

    private String getSchemeHostUrl(final String s) {
        return (s == null || this.mappedNames.containsKey(s)) ? null : s;
    }

    private static void collectMissing(final String s, final Image image, final FormPage formPage, final Vector enqueue, final int width, final int n) {
        final String schemeHostUrl;
        if ((image == null || image == Resources.emptyImage) && !StringUtil.isEmpty(s) && !StringUtil.isEmpty(schemeHostUrl = formPage.getSchemeHostUrl(formPage.resolveUrl(s)))) {
            enqueue.addElement(new Field(schemeHostUrl, width, n));
        }
    }

    private static void collectLoadList(final FormPage formPage, final Vector vector, final Vector vector2, final Vector vector3) {
        if (vector == null) {
            return;
        }
        synchronized (vector) {
            final Vector vector4 = new Vector();
            for (int i = 0; i < vector.size(); ++i) {
                final Element element;
                if ((element = (Element) vector.elementAt(i)) instanceof ListItem2 && !((ListItem2) element).dirty) {
                    final ListItem2 listItem2;
                    collectMissing((listItem2 = (ListItem2) element).imageUrl, listItem2.getImage(), formPage, vector4, listItem2.imageWidth, listItem2.imageHeight);
                    collectMissing(listItem2.secondaryImageUrl, listItem2.getSecondaryImage(), formPage, vector4, 0, 0);
                    collectMissing(listItem2.rightImageUrl, listItem2.rightImage, formPage, vector4, listItem2.getRightImageWidthValue(), listItem2.rightImageHeight);
                }
                else if (element instanceof FieldItem && !((FieldItem) element).inactive) {
                    final FieldItem fieldItem;
                    collectMissing((fieldItem = (FieldItem) element).imageUrl, fieldItem.image, formPage, vector4, fieldItem.imageWidth, fieldItem.imageHeight);
                    collectMissing(fieldItem.secondaryImageUrl, fieldItem.secondaryImage, formPage, vector4, 0, 0);
                }
                else if (element instanceof Carousel) {
                    Carousel carousel;
                    for (int j = 0; j < (carousel = (Carousel) element).items.size(); ++j) {
                        final ItemImages itemImages;
                        collectMissing((itemImages = (ItemImages) carousel.items.elementAt(j)).iconPath, itemImages.images[0], formPage, vector4, 0, 0);
                        collectMissing(itemImages.altText, itemImages.images[1], formPage, vector4, 0, 0);
                        collectMissing(itemImages.text, itemImages.images[2], formPage, vector4, 0, 0);
                    }
                }
                for (int k = 0; k < vector4.size(); ++k) {
                    final Field field;
                    if ((field = (Field) vector4.elementAt(k)) != null && !StringUtil.isEmpty(field.name) && !Field.containsName(vector2, field.name) && !vector3.contains(field.name)) {
                        vector2.addElement(field);
                    }
                }
                vector4.removeAllElements();
                if (element instanceof ListItem2) {
                    collectLoadList(formPage, ((ListItem2) element).children, vector2, vector3);
                }
            }
        }
    }

    public final void collectLoads(final Vector vector, final Vector vector2) {
        collectLoadList(this, this.items, vector, vector2);
    }

    public final boolean allLoaded() {
        final Vector vector = new Vector();
        final Vector vector2 = new Vector();
        this.collectRefs(this.items, vector, vector2);
        final Cache cache;
        if ((cache = Cache.forKey(this.unlock())) != null) {
            cache.fill(vector2, vector);
        }
        this.applyImages(vector);
        this.onDone();
        final boolean empty = vector2.isEmpty();
        vector.removeAllElements();
        vector2.removeAllElements();
        return empty;
    }

    private static void collectImageLoads(final Vector vector, final Vector vector2, final Vector vector3) {
        for (int i = 0; i < vector.size(); ++i) {
            final String s;
            if (!vector2.contains(s = (String) vector.elementAt(i))) {
                final Image loadImage;
                final Vector vector4;
                final Object o;
                if ((loadImage = loadImage(s, null, true)) == null) {
                    if (vector3.contains(s)) {
                        continue;
                    }
                    vector4 = vector3;
                    o = s;
                }
                else {
                    vector2.addElement(s);
                    vector4 = vector2;
                    o = loadImage;
                }
                vector4.addElement(o);
            }
        }
    }

    private void addImageRef(final Vector vector, final String s, final Image image) {
        if ((image == null || image == Resources.emptyImage) && !StringUtil.isEmpty(s)) {
            vector.addElement(this.resolveUrl(s));
        }
    }

    private void collectRefs(final Vector vector, final Vector vector2, final Vector vector3) {
        if (vector == null) {
            return;
        }
        synchronized (vector) {
            final Vector vector4 = new Vector();
            for (int i = 0; i < vector.size(); ++i) {
                final Element element;
                if ((element = (Element) vector.elementAt(i)) instanceof ListItem2) {
                    final ListItem2 listItem2;
                    this.addImageRef(vector4, (listItem2 = (ListItem2) element).imageUrl, listItem2.getImage());
                    this.addImageRef(vector4, listItem2.secondaryImageUrl, listItem2.getSecondaryImage());
                    this.addImageRef(vector4, listItem2.rightImageUrl, listItem2.rightImage);
                }
                else if (element instanceof FieldItem) {
                    final FieldItem fieldItem;
                    this.addImageRef(vector4, (fieldItem = (FieldItem) element).imageUrl, fieldItem.image);
                    this.addImageRef(vector4, fieldItem.secondaryImageUrl, fieldItem.secondaryImage);
                }
                else if (element instanceof Carousel) {
                    Carousel carousel;
                    for (int j = 0; j < (carousel = (Carousel) element).items.size(); ++j) {
                        final ItemImages itemImages;
                        this.addImageRef(vector4, (itemImages = (ItemImages) carousel.items.elementAt(j)).iconPath, itemImages.images[0]);
                        this.addImageRef(vector4, itemImages.altText, itemImages.images[1]);
                        this.addImageRef(vector4, itemImages.text, itemImages.images[2]);
                    }
                }
                collectImageLoads(vector4, vector2, vector3);
                if (element instanceof ListItem2) {
                    this.collectRefs(((ListItem2) element).children, vector2, vector3);
                }
            }
            vector4.removeAllElements();
        }
    }

    private boolean isSubmittable(final Element element) {
        return StringUtil.nullToEmpty(element.getFilterKey()).indexOf(this.filterPrefix) >= 0 && (element == this.activeElement || !(element instanceof Labeled2));
    }

    public final void appendQuery(final StringBuffer sb) {
        this.appendFields(this.items, sb);
    }

    private void appendFields(final Vector vector, final StringBuffer sb) {
        synchronized (vector) {
            for (int i = 0; i < vector.size(); ++i) {
                final Element element;
                if (this.isSubmittable(element = (Element) vector.elementAt(i))) {
                    StringUtil.appendUrlEncoded(element.getName(), "UTF-8", sb);
                    sb.append("=");
                    StringUtil.appendUrlEncoded(element.getValueString(), "UTF-8", sb);
                    sb.append("&");
                }
            }
            sb.deleteCharAt(sb.length() - 1);
        }
    }

    private void writeFields(final Vector vector, final OutputStream outputStream) throws IOException {
        synchronized (vector) {
            for (int i = 0; i < vector.size(); ++i) {
                if (this.isSubmittable((Element) vector.elementAt(i))) {
                    ((Element) vector.elementAt(i)).writeTo(outputStream);
                }
            }
        }
    }

    public final void writeSubmit(final OutputStream outputStream) throws IOException {
        final String resolveUrl = this.resolveUrl(this.submitUrl);
        MORANGE.logMessage(new StringBuffer().append("Submit: ").append(resolveUrl).toString());
        StreamUtil.writeBlock(outputStream, StringUtil.encodeUtf8(resolveUrl));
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
        StreamUtil.writeBlock(outputStream, StreamUtil.encodeShort((short) (getAvailableWidth() * 4 / 5)));
        outputStream.write(81);
        StreamUtil.writeBlock(outputStream, new byte[] { Bank.qualityCodes[Bank.qualityIndex] });
        outputStream.write(85);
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

    public final void onPointerPress(final int n, final int n2) {
        final Carousel dialog;
        if (!((dialog = this.browser.dialog) != null && dialog.handleTap(n, n2, true))) {
            super.onPointerPress(n, n2);
        }
    }

    public final void onPointerDrag(final int n, final int n2) {
        super.onPointerDrag(n, n2);
    }

    public final void onPointerRelease(final int n, final int n2) {
        final Carousel dialog;
        if (!((dialog = this.browser.dialog) != null && dialog.handleTap(n, n2, false))) {
            super.onPointerRelease(n, n2);
        }
    }

    public final boolean handleKeyCode(final int n) {
        final int keyAction = toGameAction(n);
        if (this.browser.dialog != null) {
            if (keyAction == 2 || keyAction == 5) {
                final int keyPressCount = super.keyPressCount;
                super.handleKeyCode(n);
                if (super.keyPressCount == keyPressCount) {
                    this.browser.dialog.handleKeyAction(keyAction);
                }
                return true;
            }
            if (this.browser.dialog.handleKeyAction(keyAction)) {
                return true;
            }
        }
        return super.handleKeyCode(n);
    }

    public void paint(final Graphics graphics) {
        super.paint(graphics);
        if (this.items.isEmpty() && this.browser.hasPendingLoad() && this.browser.isHidden()) {
            graphics.setFont(Resources.loadingFont);
            graphics.setColor(2236962);
            final String s = (!this.browser.localMode && !this.browser.hasSessionId() && MORANGE.instance.manager.loginState == 0) ? "" : FormPage.loadingText;
            graphics.drawString(s, (super.screenWidth - graphics.getFont().stringWidth(s)) / 2, (super.screenHeight - this.getBlockHeight()) / 2 + (this.browser.isHidden() ? Metrics.getLineHeight() : 0) + 2, 0);
        }
    }

    public final boolean hasTabStrip() {
        return this.browser.dialog != null;
    }

    public final int getTabStripHeight() {
        final Carousel dialog;
        return ((dialog = this.browser.dialog) != null) ? dialog.getItemHeight() : 0;
    }

    public final void paintTabStrip(final Graphics graphics) {
        final Carousel dialog;
        if ((dialog = this.browser.dialog) != null) {
            dialog.paintCarousel(graphics);
        }
    }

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
        return false;
    }

    public void configure(final Vector vector, final CommandListener commandListener, final boolean b) {
        this.standalone = b;
        if (vector != null) {
            this.commands = vector;
        }
        if (commandListener != null) {
            this.setCommandListener(commandListener);
        }
    }

    public final void setPushPort(final String s) {
        final String pushPort = super.pushPort;
        super.setPushPort(s);
        if (!StringUtil.isEmpty(pushPort)) {
            MessageRouter.getInstance().handlers.remove(pushPort);
        }
        if (!StringUtil.isEmpty(s)) {
            MessageRouter.getInstance().handlers.put(s, new PageImage(s, this, this.resolveUrl(super.baseUrl)));
        }
    }

    public final void openLink(final String pageTitle) {
        if (this.navigator == null) {
            this.navigator = new BrowserSession();
        }
        this.navigator.setPendingPage(this.navigator.page);
        this.navigator.page.setUrl(pageTitle);
        this.navigator.page.setConfig((Config) this);
        this.navigator.navigateBy((byte) 0);
        this.onDone();
    }

    public final void closeLink() {
        this.navigator = null;
        this.onDone();
    }

    public boolean canClose() {
        return false;
    }

    static {
        loadingText = Localizer.getString("Loading");
    }
}
