package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A page of items laid out top to bottom, scrolled, with one focused item; also reads a page header (TLV).
public class ItemScreen extends Config implements CommandListener, Selectable {
	public static final Command backCommand = new MenuCommand(4, "Back", Command.BACK, 10000, null);
	public static final Viewport painter = Config.instance;
	private static final Hashtable urlHandlers = new Hashtable();
	private static int layoutGeneration;

	public Vector items = new Vector();
	public Vector commands;
	public Vector menuItems;
	public Vector handlers = new Vector();
	public Vector backStack = new Vector();
	public String url;
	public String baseUrl;
	public String pushPort;
	public String referer;
	public String targetTitle;
	public String backReferer;
	public String emptyMessage;
	public byte[] postData;
	public long cacheSeconds;
	public int bgColor = -1;
	public int defaultColor = -1;
	public int fallbackColor = -1;
	public int flags;
	public int pendingFlags;
	public int layoutMode;
	public int headerHeight;
	public int topY;
	public int offset;
	public int lastFocusIndex;
	public int lastScrollY;
	public int scrollPosition;
	public int restoreFocusIndex = -1;
	public int restoreScrollY = -1;
	public int selectedIndex = -1;
	public int keyPressCount;
	public int scrollPos;
	public boolean keepHistory = true;
	public boolean keepFocus;
	public boolean cyclic;
	public boolean alwaysVisible;
	public boolean standalone;
	public boolean parsing;
	public boolean closed;
	public Command closeCommand;
	public Command cancelCommand = MenuCommand.CANCEL;
	public Command defaultCommand;
	public Command okCommand = new MenuCommand(0, "OK", Command.OK, 1, null);
	public ListItem popup;
	public Handler pageHandler;
	public BrowserSession session;
	public Config config;
	public Object model;

	private final ScrollFling fling = new ScrollFling();
	private int contentHeight;
	private int generation = -1;
	private boolean updating;
	private boolean repaintEnabled = true;
	private boolean loading;
	private Image headerIcon;

	public ItemScreen() {
		this("", null, false);
	}

	public ItemScreen(String title, Vector commands, boolean standalone) {
		this.title = title;
		this.commands = commands;
		this.standalone = standalone;
		setCommandListener(this);
	}

	// ---- url handlers

	public static void registerUrlHandler(String prefix, ChatSink handler) {
		urlHandlers.put(prefix.toLowerCase(), handler);
	}

	// the handler registered for the scheme (text before the first ':') of url
	public static ChatSink getUrlHandler(String url) {
		if (url == null) {
			return null;
		}
		int i = url.indexOf(':');
		if (i <= 0) {
			return null;
		}
		return (ChatSink) urlHandlers.get(url.substring(0, i).toLowerCase());
	}

	public static boolean dispatchUrlCommand(String url) {
		ChatSink h = getUrlHandler(url);
		if (h == null) {
			return false;
		}
		return h.handleCommand(url);
	}

	public void openUrl(String url) {
		if (!StringUtil.isEmpty(url) && !dispatchUrlCommand(url)) {
			WebBridge bridge = (WebBridge) ServiceRegistry.get("WebInterface");
			if (bridge != null) {
				bridge.openUrl(null, resolveUrl(url), true, true);
			}
		}
	}

	public String resolveUrl(String link) {
		if (StringUtil.isEmpty(link) || link.indexOf(':') > 0) {
			return link;
		}
		String base = StringUtil.isEmpty(baseUrl) ? url : baseUrl;
		if (StringUtil.isEmpty(base)) {
			return link;
		}
		if (link.startsWith("#")) {
			int h = base.indexOf('#');
			return (h < 0 ? base : base.substring(0, h)) + link;
		}
		int scheme = base.indexOf("://");
		if (link.startsWith("/")) {
			int slash = scheme < 0 ? -1 : base.indexOf('/', scheme + 3);
			return (slash < 0 ? base : base.substring(0, slash)) + link;
		}
		int q = base.indexOf('?');
		String path = q < 0 ? base : base.substring(0, q);
		int slash = path.lastIndexOf('/');
		if (slash <= scheme + 2) {
			return path + "/" + link;
		}
		return path.substring(0, slash + 1) + link;
	}

	// ---- page header fields (1 title, 2 url, 3 base url, 4 cache seconds, 5 flags, 6 push port,
	// 7 text colour, 8 background colour, 9 menu, 10 referer, 11 post data)
	public void readField(byte id, byte[] data) throws IOException {
		switch (id) {
		case 1:
			title = StringUtil.decodeUtf8(data);
			return;
		case 2:
			url = StringUtil.decodeUtf8(data);
			return;
		case 3:
			baseUrl = StringUtil.decodeUtf8(data);
			return;
		case 4:
			cacheSeconds = StreamUtil.toInt(data);
			return;
		case 5:
			flags = StreamUtil.toInt(data);
			return;
		case 6:
			pushPort = StringUtil.decodeUtf8(data);
			return;
		case 7:
			defaultColor = StreamUtil.toInt(data);
			return;
		case 8:
			bgColor = StreamUtil.toInt(data);
			return;
		case 9:
			menuItems = new Vector();
			MenuCommand.readCommands(this, new java.io.ByteArrayInputStream(data), menuItems, 0);
			return;
		case 10:
			referer = StringUtil.decodeUtf8(data);
			return;
		case 11:
			postData = data;
			return;
		default:
			return;
		}
	}

	public boolean isCacheable() {
		return (flags & 1) != 0;
	}

	public boolean shouldRetain() {
		return (flags & 2) != 0;
	}

	public boolean isProtected() {
		return (flags & 4) != 0;
	}

	public boolean isTextMode() {
		return (flags & 8) != 0;
	}

	public boolean isFullscreen() {
		return (flags & 16) != 0;
	}

	public void applyState(byte state) {
		pendingFlags = state;
		onDone();
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLabel() {
		return title;
	}

	public void setName(String name) {
		this.title = name;
	}

	public void setPageTitle(String title) {
		this.targetTitle = title;
		setTitle(title);
	}

	public void setPushPort(String port) {
		pushPort = port;
	}

	public void setParent(Config parent) {
		this.parent = parent;
		previousScreen = parent;
	}

	public void setConfig(Config config) {
		this.config = config;
		setParent(config);
	}

	public void setModel(Object model) {
		this.model = model;
	}

	public void setTitle(String title, ServerSession session) {
		setTitle(title);
	}

	public void setTitleAndIcon(String title, Image icon) {
		headerIcon = icon;
		setTitle(title);
	}

	public boolean isLoading() {
		return loading;
	}

	public boolean isLoadingPending() {
		return loading && items.isEmpty();
	}

	public boolean isLoaded() {
		return !loading && !parsing && !items.isEmpty();
	}

	public boolean isBusy() {
		return loading || parsing || updating;
	}

	public boolean hasContent() {
		return !items.isEmpty();
	}

	public boolean isConnected() {
		return MORANGE.isConnected();
	}

	public boolean canRefresh() {
		return !isBusy();
	}

	public boolean isActive() {
		return instance.activeScreen == this;
	}

	public boolean isVisible() {
		return isActive() && current != null && current.isShown();
	}

	public boolean isEmptyOrNoDisplay() {
		return items.isEmpty() || !isVisible();
	}

	public boolean allowsSelection() {
		return true;
	}

	// ---- items

	public Element addItem(Element e) {
		items.addElement(e);
		onDone();
		return e;
	}

	public void insertItem(Element e, int index) {
		synchronized (items) {
			items.insertElementAt(e, Math.max(0, Math.min(index, items.size())));
		}
		onDone();
	}

	public void removeItem(Element e) {
		synchronized (items) {
			int i = items.indexOf(e);
			if (i < 0) {
				return;
			}
			items.removeElementAt(i);
			if (selectedIndex == i) {
				selectedIndex = -1;
			} else if (selectedIndex > i) {
				selectedIndex--;
			}
		}
		onDone();
	}

	// focuses e and scrolls it into view (the chat's input field below a new message)
	public void focusItem(Element e) {
		synchronized (items) {
			setFocusedIndex(items.indexOf(e));
		}
		if (generation != layoutGeneration) {
			layoutItems();
		}
		scrollToFocused();
	}

	public void clear() {
		synchronized (items) {
			items.removeAllElements();
			handlers.removeAllElements();
			pageHandler = null;
			selectedIndex = -1;
			offset = 0;
			lastScrollY = 0;
			lastFocusIndex = -1;
		}
		onDone();
	}

	public TextItem addText(String text, int flags) {
		return (TextItem) addItem(new TextItem(this, text, flags));
	}

	public void addTextItem(String text) {
		addText(text, 3);
	}

	public SeparatorItem addSeparator() {
		return (SeparatorItem) addItem(new SeparatorItem(this, 0));
	}

	// a group header row: title, text colour, icon (Image) and the number shown at its right (-1 none)
	public void addHeader(String title, int attributes, Object color, int count) {
		ListItem2 row = new ListItem2(this, title, null, null, count < 0 ? null : String.valueOf(count), 1,
				null, null);
		row.addAttributes(attributes);
		if (color instanceof Integer) {
			row.setTitleColor(((Integer) color).intValue());
		}
		addItem(row);
	}

	public static boolean allItemsReady(Vector v) {
		synchronized (v) {
			for (int i = 0; i < v.size(); i++) {
				Object o = v.elementAt(i);
				if (o instanceof ListItem2 && !((ListItem2) o).isComplete()) {
					return false;
				}
			}
		}
		return true;
	}

	public Carousel getCarousel() {
		synchronized (items) {
			if (!items.isEmpty() && items.firstElement() instanceof Carousel) {
				return (Carousel) items.firstElement();
			}
		}
		return null;
	}

	// ---- updates and layout

	// setLocked(false) starts a batch of changes, setLocked(true) ends it and lays the page out
	public void setLocked(boolean done) {
		synchronized (items) {
			updating = !done;
			items.notifyAll();
		}
		if (done) {
			onDone();
		}
	}

	// no batch start: the first commit calls it unpaired (ChatListScreen.commandAction before each command, after
	// setLocked(true) at the end of deleteSelected), so it must not lock the list (Refresh List saw it busy)
	public void beginUpdate() {
	}

	public void endUpdate() {
		setLocked(true);
	}

	public void setRepaintEnabled(boolean enabled) {
		repaintEnabled = enabled;
		if (enabled) {
			onDone();
		}
	}

	// waits (holding the items lock) until no other thread lays the page out
	public void awaitUnlocked() {
		synchronized (items) {
			long end = System.currentTimeMillis() + 2000;
			while (layingOut && layoutThread != Thread.currentThread() && System.currentTimeMillis() < end) {
				try {
					items.wait(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	private boolean layingOut;
	private Thread layoutThread;

	// content changed: lay out again and repaint
	public void onDone() {
		generation = -1;
		if (!updating && repaintEnabled) {
			requestRepaint();
		}
	}

	public void updateView(boolean relayout, boolean keepScroll) {
		if (!keepScroll) {
			offset = 0;
			lastScrollY = 0;
		}
		onDone();
	}

	public void requestRepaint() {
		if (isActive()) {
			instance.requestRepaint();
		}
	}

	public void refresh() {
		onDone();
	}

	public void redraw() {
		generation = -1;
		super.redraw();
	}

	public void reset() {
		clear();
		url = null;
		backStack.removeAllElements();
		restoreFocusIndex = -1;
		restoreScrollY = -1;
	}

	// every page lays out again before its next paint
	public static void invalidate() {
		layoutGeneration++;
		instance.requestRepaint();
	}

	public static short getAvailableWidth() {
		return (short) (width - 4);
	}

	public static short getAvailableHeight() {
		return (short) (height - getTopOffset() - SoftKeyBar.getHeight());
	}

	public static short getOverlayWidth() {
		return (short) (width * 4 / 5);
	}

	public short getCloseWidth() {
		return (short) (getAvailableWidth() - Resources.font.stringWidth("X") - 8);
	}

	public static int getTopOffset() {
		return SoftKeyBar.getHeight();
	}

	public int getBlockHeight() {
		return getFooterHeight() + getHeaderHeight();
	}

	public int getLineHeight() {
		return font.getHeight() + 4;
	}

	public int getTextHeight() {
		return font.getHeight();
	}

	public int getMarginX() {
		return 2;
	}

	public void layoutItems() {
		synchronized (items) {
			layingOut = true;
			layoutThread = Thread.currentThread();
			try {
				font = Resources.font;
				int[] pos = new int[3];
				short x = 0;
				int y = 0;
				int bottom = 0;
				short w = getAvailableWidth();
				for (int i = 0; i < items.size(); i++) {
					Element e = (Element) items.elementAt(i);
					if (!e.isVisible()) {
						continue;
					}
					e.y = Integer.MIN_VALUE;
					e.top = Integer.MIN_VALUE;
					e.layout(font, x, y, (short) 0, bottom, w, pos);
					if (!e.isVisible()) {
						// hidden while laid out (a row whose $: key does not resolve): it takes no space
						continue;
					}
					int start = e.y != Integer.MIN_VALUE ? e.y : (e.top != Integer.MIN_VALUE ? e.top : y);
					e.y = start;
					e.top = start;
					e.position = start;
					e.laidOut = true;
					x = (short) pos[0];
					y = pos[1];
					bottom = Math.max(pos[2], start + e.getHeight());
				}
				contentHeight = bottom;
				generation = layoutGeneration;
				if (restoreFocusIndex >= 0) {
					setFocusedIndex(restoreFocusIndex);
					restoreFocusIndex = -1;
				}
				if (restoreScrollY >= 0) {
					scrollTo(restoreScrollY);
					restoreScrollY = -1;
				}
				if (selectedIndex < 0 && offset == 0 && !keepFocus) {
					focusFirstVisible();
				}
			} finally {
				layingOut = false;
				layoutThread = null;
				items.notifyAll();
			}
		}
	}

	// ---- painting

	public int getBackgroundColor() {
		return bgColor >= 0 ? bgColor : super.getBackgroundColor();
	}

	public boolean isTitleVisible() {
		return true;
	}

	public void paintScreen(Graphics g) {
		if (generation != layoutGeneration) {
			layoutItems();
		}
		int top = getTopOffset();
		int h = getViewHeight();
		headerHeight = top;
		topY = top;
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				Element e = (Element) items.elementAt(i);
				if (!e.isVisible()) {
					continue;
				}
				int sy = e.position - offset;
				if (sy + e.getHeight() < 0) {
					continue;
				}
				if (sy > h) {
					break;
				}
				g.setFont(e.getFont());
				e.paint(g, 2, top, h, sy, i == selectedIndex);
			}
		}
		if (contentHeight > h) {
			int barH = Math.max(8, h * h / contentHeight);
			int barY = top + (h - barH) * offset / Math.max(1, contentHeight - h);
			g.setColor(Colors.BORDER);
			g.fillRect(width - 2, top, 2, h);
			g.setColor(Colors.focusFill);
			g.fillRect(width - 2, barY, 2, barH);
		}
		paintTabStrip(g);
		if (headerIcon != null) {
			g.setClip(0, 0, width, height);
		}
	}

	// the height the items show in: below the title, above the soft keys and a page's tab strip
	public int getViewHeight() {
		return getAvailableHeight() - getTabStripHeight();
	}

	// a strip of tabs above the soft keys (FormPage: the home tabs)
	public boolean hasTabStrip() {
		return false;
	}

	public int getTabStripHeight() {
		return 0;
	}

	public void paintTabStrip(Graphics g) {
	}

	public void paintTitle(Graphics g) {
		super.paintTitle(g);
		if (headerIcon != null) {
			g.drawImage(headerIcon, width - 2, 0, Graphics.TOP | Graphics.RIGHT);
		}
	}

	// ---- focus and scrolling

	public Element getFocusedItem() {
		synchronized (items) {
			if (selectedIndex >= 0 && selectedIndex < items.size()) {
				return (Element) items.elementAt(selectedIndex);
			}
		}
		return null;
	}

	public void setFocusedIndex(int index) {
		Element old = getFocusedItem();
		selectedIndex = index >= 0 && index < items.size() ? index : -1;
		lastFocusIndex = selectedIndex;
		Element e = getFocusedItem();
		if (old != e) {
			if (old != null) {
				notifyItemDeselected(old);
			}
			if (e != null) {
				notifyItemSelected(e);
			}
		}
		requestRepaint();
	}

	private void focusFirstVisible() {
		int h = getViewHeight();
		for (int i = 0; i < items.size(); i++) {
			Element e = (Element) items.elementAt(i);
			if (e.position >= h) {
				return;
			}
			if (e.isVisible() && isFocusable(e)) {
				selectedIndex = i;
				lastFocusIndex = i;
				return;
			}
		}
	}

	// list rows take the focus whatever their attributes (ListItem2.isSelectable reads attribute 8); so do
	// items marked with flag 512 (the Add Friend PIN, text with style bit 4) though they have no link
	static boolean isFocusable(Element e) {
		return e instanceof ListItem2 || e.isSelectable() || (e.flags & 512) != 0;
	}

	public void clearSelection() {
		setFocusedIndex(-1);
	}

	public void notifyItemSelected(Element e) {
	}

	public void notifyItemDeselected(Element e) {
	}

	public void scrollTo(int y) {
		int max = Math.max(0, contentHeight - getViewHeight());
		offset = Math.max(0, Math.min(y, max));
		lastScrollY = offset;
		scrollPosition = offset;
		requestRepaint();
	}

	public void scrollToEnd() {
		if (generation != layoutGeneration) {
			layoutItems();
		}
		scrollTo(contentHeight);
	}

	public boolean isAtEnd() {
		return offset + getViewHeight() >= contentHeight;
	}

	public void scrollToFocused() {
		Element e = getFocusedItem();
		if (e == null) {
			return;
		}
		int h = getViewHeight();
		if (e.position < offset) {
			scrollTo(e.position);
		} else if (e.position + e.getHeight() > offset + h) {
			scrollTo(e.position + Math.min(e.getHeight(), h) - h);
		}
	}

	public void setRestoreFocusIndex(int focusIndex) {
		restoreFocusIndex = focusIndex;
		onDone();
	}

	public void setScrollY(int y) {
		restoreScrollY = y;
		onDone();
	}

	public void saveScrollPosition() {
		restoreFocusIndex = selectedIndex;
		restoreScrollY = offset;
	}

	public boolean isItemVisible(Element e) {
		return e != null && e.position + e.getHeight() > offset && e.position < offset + getViewHeight();
	}

	public boolean handleFragment(String link) {
		int h = link == null ? -1 : link.indexOf('#');
		if (h < 0) {
			return false;
		}
		String name = link.substring(h + 1);
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				Element e = (Element) items.elementAt(i);
				if (name.equals(e.getName())) {
					if (generation != layoutGeneration) {
						layoutItems();
					}
					scrollTo(e.position);
					if (isFocusable(e)) {
						setFocusedIndex(i);
					}
					return true;
				}
			}
		}
		return false;
	}

	public boolean isScrollable() {
		return true;
	}

	public boolean isCyclic() {
		return cyclic;
	}

	// moves the focus to the next selectable item in dir, or scrolls when none is near
	private boolean moveFocus(int dir) {
		if (generation != layoutGeneration) {
			layoutItems();
		}
		int h = getViewHeight();
		int step = Math.max(Resources.lineHeight, h / 3);
		synchronized (items) {
			int n = items.size();
			for (int i = selectedIndex + dir; i >= 0 && i < n; i += dir) {
				Element e = (Element) items.elementAt(i);
				if (!e.isVisible() || !isFocusable(e)) {
					continue;
				}
				boolean near = dir > 0 ? e.position < offset + h + step : e.position + e.getHeight() > offset - step;
				if (near || !isScrollable()) {
					setFocusedIndex(i);
					scrollToFocused();
					return true;
				}
				break;
			}
		}
		int before = offset;
		scrollTo(offset + dir * step);
		if (!isItemVisible(getFocusedItem())) {
			setFocusedIndex(-1);
		}
		if (offset != before) {
			return true;
		}
		if (isCyclic() && !items.isEmpty()) {
			int focused = selectedIndex;
			setFocusedIndex(-1);
			scrollTo(dir > 0 ? 0 : contentHeight);
			// wrapping that changes neither the focus nor the offset would come back here for ever
			return (focused >= 0 || offset != before) && moveFocus(dir);
		}
		return false;
	}

	public boolean handleKeyCode(int keyCode) {
		int action = toGameAction(keyCode);
		boolean used = false;
		if (action == Canvas.UP) {
			used = moveFocus(-1);
		} else if (action == Canvas.DOWN) {
			used = moveFocus(1);
		} else if (action == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
			Element e = getFocusedItem();
			if (e != null) {
				invokeItemAction(e);
				used = true;
			}
		} else {
			used = handleKey(keyCode);
		}
		if (used) {
			keyPressCount++;
		}
		return used;
	}

	public void invokeItemAction(Element e) {
		e.activate();
	}

	// ---- pointer

	public void setPointer(int x, int y) {
		onPointerPress(x, y);
	}

	public void dragTo(int x, int y) {
		onPointerDrag(x, y);
	}

	public void clearPointer(int x, int y) {
		onPointerRelease(x, y);
	}

	public void onPointerPress(int x, int y) {
		fling.setTarget(this);
		fling.startDrag(x, y);
	}

	public void onPointerDrag(int x, int y) {
		fling.moveDrag(x, y);
	}

	public void onPointerRelease(int x, int y) {
		fling.endDrag(x, y);
	}

	// type 3 = tap (focus and activate the item there), 1 = long press (focus and open the menu)
	public void handlePointer(int x, int y, int type) {
		int py = y - getTopOffset() + offset;
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				Element e = (Element) items.elementAt(i);
				if (!e.isVisible() || !isFocusable(e) || py < e.position || py >= e.position + e.getHeight()) {
					continue;
				}
				setFocusedIndex(i);
				if (type == 3) {
					invokeItemAction(e);
				} else if (type == 1) {
					onLeftSoftKey();
				}
				instance.requestRepaint();
				return;
			}
		}
	}

	// ---- item actions

	// the focused item was chosen: local commands first, then its link
	public boolean handleItemCommand(Element e) {
		if (dispatchItemLink(e)) {
			return true;
		}
		return openItemLink(e);
	}

	// an item's link handled by a registered url handler (not http)
	public boolean dispatchItemLink(Element e) {
		String link = e.getLinkTarget();
		if (StringUtil.isEmpty(link) || getUrlHandler(link) == null || StringUtil.startsWithIgnoreCase(link, "http")) {
			return false;
		}
		return dispatchUrlCommand(link);
	}

	// an item with a page link: open it
	public boolean openItemLink(Element e) {
		String link = e.getLinkTarget();
		if (StringUtil.isEmpty(link)) {
			return false;
		}
		openUrl(link);
		return true;
	}

	// ---- commands and menus

	public void addExtraCommands(Vector v) {
	}

	public Vector getMenuCommands() {
		Vector v = new Vector();
		if (commands != null) {
			for (int i = 0; i < commands.size(); i++) {
				addToList(v, (Command) commands.elementAt(i));
			}
		}
		addExtraCommands(v);
		if (menuItems != null) {
			for (int i = 0; i < menuItems.size(); i++) {
				addToList(v, (Command) menuItems.elementAt(i));
			}
		}
		return v;
	}

	public Vector getMenuItems() {
		return getMenuCommands();
	}

	public String getLeftSoftLabel() {
		return popup != null ? popup.getLabelText() : null;
	}

	public boolean handleBack() {
		if (popup != null) {
			popup.dismiss();
			return true;
		}
		return false;
	}

	public String getRightSoftKeyLabel() {
		return getLeftSoftLabel();
	}

	public boolean rightSoftKeyPressed() {
		return handleBack();
	}

	public String getSendLabel() {
		return null;
	}

	public boolean performSend() {
		return false;
	}

	public String getLeftSoftKeyLabel() {
		return getSendLabel();
	}

	public boolean leftSoftKeyPressed() {
		return performSend();
	}

	// the page finished loading: the left soft key (Stop while loading) is painted again

	public void showMenu(String title, CommandListener listener, Vector items, int selected) {
		ListItem m = new ListItem(instance, title, listener == null ? commandListener : listener, items, selected);
		popup = m;
		instance.openMenu(m);
	}

	void menuClosed() {
		popup = null;
	}

	public void dismissMenu() {
		popup = null;
		instance.closeMenu();
	}

	public void showDialog(String text, CommandListener listener, Vector commands, int type) {
		showAlert(text, listener == null ? this : listener, commands, type);
	}

	// Yes/No for this page: a Yes answer comes back to handleCommand as a MenuCommand of kind 2 with data tag
	public void showConfirm(String text, int type, Object tag) {
		Vector v = new Vector();
		v.addElement(new MenuCommand(2, "Yes", 1, 0, tag));
		v.addElement(new MenuCommand(3, "No", 1, 1, tag));
		showAlert(text, this, v, type);
	}

	public void showStatus(String text, int type) {
		showMessage(text, type == 1 ? 0 : type);
	}

	public void showStatusMessage(String text, int type) {
		emptyMessage = text;
		showStatus(text);
	}

	public void dispatchCommand(Command c) {
		commandAction(c, instance.displayable);
	}

	public void commandAction(Command c, Displayable d) {
		if (handleCommand(c, d)) {
			return;
		}
		if (c instanceof MenuCommand && ((MenuCommand) c).kind == 2 && ((MenuCommand) c).payload instanceof Element) {
			handleItemCommand((Element) ((MenuCommand) c).payload);
		} else if (c == backCommand || c.getCommandType() == Command.BACK) {
			onBack();
		}
	}

	public boolean handleCommand(Command c, Displayable d) {
		return false;
	}

	// back to the parent page, else to the page shown before (Config's Back: subclasses call this from onBack)
	public void backToParent() {
		if (parent != null) {
			instance.show(parent, 0);
		} else {
			super.onBack();
		}
	}

	public boolean canClose() {
		return false;
	}
}
