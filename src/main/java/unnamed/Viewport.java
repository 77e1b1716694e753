package unnamed;

import Main.MORANGE;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

// The screen manager (Config.instance): the page shown on the canvas, its menus, and the input events.
public final class Viewport {
	public static final int KEY_SOFT_LEFT = -6;
	public static final int KEY_SOFT_RIGHT = -7;

	// event codes posted to the event queue: type in the top byte
	static final int EVENT_KEY = 0x01000000;
	static final int EVENT_REPEAT = 0x02000000;
	static final int EVENT_PRESS = 0x03000000;
	static final int EVENT_DRAG = 0x04000000;
	static final int EVENT_RELEASE = 0x05000000;

	public static int screenWidth;
	public static int screenHeight;
	public static short viewWidth;
	public static short viewHeight;
	public static int scrollOffset;

	public Config activeScreen;
	public Config progressPage;
	public Object fallbackScreen;
	public Displayable displayable;
	public Displayable mainScreen;
	public Displayable canvasScreen;
	public int offsetX;

	private DisplayCanvas canvas;
	private EventQueueThread queue;
	private ListItem menu;
	private SearchBox search;
	private Config home;
	private final Timer timer = new Timer();

	// called by the canvas once it exists
	final void attach(DisplayCanvas c) {
		canvas = c;
		displayable = c;
		mainScreen = c;
		canvasScreen = c;
		Config.current = c;
		if (queue == null) {
			queue = new EventQueueThread(this);
		}
		sizeChanged(c.getWidth(), c.getHeight());
	}

	final void sizeChanged(int w, int h) {
		if (w <= 0 || h <= 0) {
			return;
		}
		boolean changed = w != Config.width || h != Config.height;
		Config.width = w;
		Config.height = h;
		Config.screenWidth = (short) w;
		Config.screenHeight = (short) h;
		Config.maxWidth = (short) w;
		Config.maxHeight = (short) h;
		screenWidth = w;
		screenHeight = h;
		viewWidth = (short) w;
		viewHeight = (short) h;
		if (changed) {
			ItemScreen.invalidate();
			if (activeScreen != null) {
				activeScreen.redraw();
			}
		}
	}

	final EventQueueThread getQueue() {
		return queue;
	}

	// ---- pages

	public final void show(Config page, int mode) {
		if (page == null) {
			return;
		}
		closeMenu();
		Config old = activeScreen;
		if (mode == 1 && old != null && old != page) {
			page.previousScreen = old;
		} else if (page instanceof FormPage && old instanceof FormPage && ((FormPage) page).browser == ((FormPage) old).browser) {
			// another page of the same page session (going back, loaded again) keeps the Back of the page it replaces
			page.previousScreen = old.previousScreen;
		}
		activeScreen = page;
		progressPage = page;
		fallbackScreen = page;
		if (old != page) {
			search = null;
			if (old != null) {
				old.onHide();
				old.clearStatus();
				// a message the user has not closed yet stays on screen over the next page
				AlertHandle m = old.alert;
				if (m != null && m.flagged && !m.cancelOnly && m.getEntries().isEmpty() && page.alert == null) {
					old.clearAlert();
					page.showMessage(m.label, 1);
				}
			}
			page.redraw();
			page.onShow();
		}
		if (canvas != null && MORANGE.instance != null && MORANGE.instance.display != null
				&& MORANGE.instance.display.getCurrent() != canvas) {
			MORANGE.instance.display.setCurrent(canvas);
		}
		requestRepaint();
	}

	// the home page (the main menu's content page)
	public static void setContent(FormPage page) {
		Viewport v = Config.instance;
		Config old = v.home;
		v.home = page;
		if (old != null && v.activeScreen == old) {
			v.show(page, 0);
		}
	}

	public final Config getHome() {
		return home;
	}

	public final boolean isReady() {
		return canvas != null && activeScreen != null;
	}

	public final boolean isActive() {
		return canvas != null && canvas.isShown();
	}

	public final boolean isTouchEnabled() {
		return canvas != null && canvas.hasPointerEvents();
	}

	// logged out: forget the pages of the session
	public final void reset() {
		closeMenu();
		search = null;
		home = null;
		if (activeScreen != null) {
			activeScreen.clearAlert();
		}
	}

	// ---- menus

	final void openMenu(ListItem m) {
		menu = m;
		requestRepaint();
	}

	public final boolean isMenuOpen() {
		return menu != null && menu.visible;
	}

	public final void closeMenu() {
		if (menu != null) {
			menu.visible = false;
			menuClosed(menu);
		}
	}

	final void menuClosed(ListItem m) {
		if (menu == m) {
			menu = null;
			if (activeScreen != null) {
				activeScreen.menuClosed();
			}
		}
		requestRepaint();
	}

	public final boolean isSearchVisible() {
		return search != null;
	}

	// ---- painting

	public final void requestRepaint() {
		if (canvas != null) {
			canvas.repaint();
		}
	}

	public final void refresh() {
		requestRepaint();
	}

	// repaint now (used while scrolling)
	public final void flush() {
		if (canvas != null) {
			canvas.repaint();
			canvas.serviceRepaints();
		}
	}

	final void dismissLater(final AlertHandle a, long ms) {
		timer.schedule(new TimerTask() {
			public void run() {
				Config p = activeScreen;
				if (p != null && p.alert == a) {
					p.clearAlert();
				}
			}
		}, ms);
	}

	final synchronized void paint(Graphics g) {
		Config p = activeScreen;
		if (p == null) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, Config.width, Config.height);
			return;
		}
		g.setClip(0, 0, Config.width, Config.height);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, Config.width, Config.height);
		p.paint(g);
		g.setClip(0, 0, Config.width, Config.height);
		StatusBar.paintStatus(g);
		SearchBox s = search;
		if (s != null) {
			g.setClip(0, 0, Config.width, Config.height);
			s.paint(g);
		}
		g.setClip(0, 0, Config.width, Config.height);
		p.paintOverlay(g);
		ListItem m = menu;
		if (m != null && m.visible) {
			g.setClip(0, 0, Config.width, Config.height);
			m.paint(g);
		}
		g.setClip(0, 0, Config.width, Config.height);
		p.paintSoftKeys(g);
	}

	// ---- input (on the event queue thread)

	final void post(int event) {
		if (queue != null) {
			queue.post(event);
		}
	}

	static int pointerEvent(int type, int x, int y) {
		return type | ((x & 0xFFF) << 12) | (y & 0xFFF);
	}

	public final synchronized void processEvent(int event) {
		int type = event & 0xFF000000;
		Config p = activeScreen;
		if (p == null) {
			return;
		}
		if (type == EVENT_KEY || type == EVENT_REPEAT) {
			keyPressed((short) (event & 0xFFFF), type == EVENT_REPEAT);
		} else {
			int x = (event >> 12) & 0xFFF;
			int y = event & 0xFFF;
			if (type == EVENT_PRESS) {
				if (isMenuOpen() || p.alert != null) {
					return;
				}
				if (StatusBar.INSTANCE.handleClick(x, y)) {
					return;
				}
				if (search != null && search.handlePointerPress(x, y)) {
					return;
				}
				if (y >= Config.height - p.getFooterHeight()) {
					softKeyByPointer(p, x);
					return;
				}
				p.setPointer(x, y);
			} else if (type == EVENT_DRAG) {
				if (!isMenuOpen() && p.alert == null) {
					p.dragTo(x, y);
				}
			} else if (type == EVENT_RELEASE) {
				if (!isMenuOpen() && p.alert == null) {
					p.clearPointer(x, y);
				}
			}
		}
		requestRepaint();
	}

	private void softKeyByPointer(Config p, int x) {
		keyPressed(x < Config.width / 2 ? KEY_SOFT_LEFT : KEY_SOFT_RIGHT, false);
	}

	private void keyPressed(int keyCode, boolean repeated) {
		Config p = activeScreen;
		if (isMenuOpen()) {
			ListItem m = menu;
			while (m.child != null && m.child.visible) {
				m = m.child;
			}
			String name = null;
			try {
				name = canvas.getKeyName(keyCode);
			} catch (Exception e) {
			}
			m.handleKey(keyCode, Config.gameAction(keyCode), name);
			requestRepaint();
			return;
		}
		if (p.alert != null) {
			if (!repeated) {
				p.alert.handleKey(keyCode);
			}
			return;
		}
		if (repeated) {
			p.handleKeyCode(keyCode);
			return;
		}
		if (keyCode == KEY_SOFT_LEFT) {
			p.onLeftSoftKey();
			return;
		}
		if (keyCode == KEY_SOFT_RIGHT) {
			if (search != null) {
				search = null;
				if (p.isFilterable()) {
					p.applyFilter("");
				}
				requestRepaint();
				return;
			}
			p.onRightSoftKey();
			return;
		}
		if (StatusBar.INSTANCE.handleKey(keyCode)) {
			return;
		}
		if (p.isFilterable()) {
			if (search == null && keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
				search = new SearchBox(null, true);
			}
			if (search != null && search.handleKey(keyCode, Config.gameAction(keyCode))) {
				requestRepaint();
				return;
			}
		}
		p.handleKeyCode(keyCode);
		requestRepaint();
	}
}
