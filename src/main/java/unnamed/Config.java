package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Base page: title bar, soft keys, options menu, and the alert/wait/progress box shown over it.
public class Config {
	public static final Viewport instance = new Viewport();
	public static DisplayCanvas current;
	public static int width;
	public static int height;
	public static short screenWidth;
	public static short screenHeight;
	public static short maxWidth;
	public static short maxHeight;

	public AlertHandle alert;
	public AlertHandle alertHandle;
	public ListView activeDialog;
	public boolean cancelled;
	public boolean hidden;
	public int displayWidth;
	public int displayHeight;
	public int displayState;
	public Font font = Resources.font;
	public byte[] imageData;
	public Config parent;
	public Object shownMessage;
	public Object previousScreen;
	public String title;
	public CommandListener commandListener;

	private String status;
	// a message the user must close that a wait box covers: shown again when the wait box goes
	private AlertHandle coveredMessage;

	public Config() {
		displayWidth = width;
		displayHeight = height;
	}

	// Inserts cmd into v ordered by priority (lcdui priority, lower first), once.
	public static void addToList(Vector v, Command cmd) {
		if (v == null || cmd == null || v.contains(cmd)) {
			return;
		}
		int p = cmd.getPriority();
		int i = 0;
		while (i < v.size() && ((Command) v.elementAt(i)).getPriority() <= p) {
			i++;
		}
		v.insertElementAt(cmd, i);
	}

	// Status indicators (clock, connection) changed: repaint the title bar.
	public static void refreshIndicators() {
		instance.requestRepaint();
	}

	// Fonts or sizes changed: lay out every page again.
	public static void refreshLayout() {
		Resources.reloadFonts();
		ItemScreen.invalidate();
		if (instance.activeScreen != null) {
			instance.activeScreen.font = Resources.font;
			instance.activeScreen.redraw();
		}
	}

	// ---- showing the page

	public void show() {
		showPage((byte) 1);
	}

	public void show(byte mode) {
		showPage(mode);
	}

	// mode 1 remembers the page shown before as the one Back returns to, 2 (a page session closing) returns to it.
	public void showPage(byte mode) {
		instance.show(this, mode);
	}

	public final boolean isDisplayed() {
		return instance.activeScreen == this && current != null && current.isShown();
	}

	public boolean isShowing() {
		return alert != null;
	}

	public boolean isInteractive() {
		return instance.activeScreen == this;
	}

	public void onShow() {
	}

	public void onHide() {
	}

	public void onBack() {
		if (previousScreen instanceof Config) {
			instance.show((Config) previousScreen, 0);
		}
	}

	public void dispose() {
		status = null;
		clearAlert();
		if (instance.activeScreen == this) {
			instance.closeMenu();
		}
	}

	public void restoreScreen() {
		clearAlert();
		redraw();
	}

	public void refresh() {
		if (instance.activeScreen == this) {
			instance.requestRepaint();
		}
	}

	public void redraw() {
		displayWidth = width;
		displayHeight = height;
		refresh();
	}

	public void setTitle(String title) {
		this.title = title;
		refresh();
	}

	public void setCommandListener(CommandListener listener) {
		commandListener = listener;
	}

	// ---- soft keys and the options menu

	public Vector getMenuItems() {
		return new Vector();
	}

	// right soft key (back): label or null for the default
	public String getRightSoftKeyLabel() {
		return null;
	}

	public boolean rightSoftKeyPressed() {
		return false;
	}

	// left soft key: label replacing the options menu, or null
	public String getLeftSoftKeyLabel() {
		return null;
	}

	public boolean leftSoftKeyPressed() {
		return false;
	}

	final String leftLabel() {
		String s = getLeftSoftKeyLabel();
		if (s != null) {
			return s;
		}
		return getMenuItems().isEmpty() ? null : Localizer.getString("Options");
	}

	final String rightLabel() {
		String s = getRightSoftKeyLabel();
		if (s != null) {
			return s;
		}
		return previousScreen instanceof Config ? Localizer.getString("Back") : null;
	}

	final void onLeftSoftKey() {
		if (leftSoftKeyPressed()) {
			return;
		}
		Vector items = getMenuItems();
		if (!items.isEmpty()) {
			showMenu(null, commandListener, items, 0);
		}
	}

	final void onRightSoftKey() {
		if (!rightSoftKeyPressed()) {
			onBack();
		}
	}

	public void showMenu(String title, CommandListener listener, Vector items, int selected) {
		instance.openMenu(new ListItem(instance, title, listener == null ? commandListener : listener, items, selected));
	}

	// the menu opened over this page was closed
	void menuClosed() {
	}

	public final void showConfirm(String text, int type, Command cmd, CommandListener listener) {
		Vector v = new Vector();
		v.addElement(new MenuCommand(2, "Yes", 1, 0, cmd));
		v.addElement(new MenuCommand(3, "No", 1, 1, cmd));
		showAlert(text, listener, v, type);
	}

	// ---- keys and pointer

	public boolean handleKeyCode(int keyCode) {
		return handleKey(keyCode);
	}

	public boolean handleKey(int keyCode) {
		return false;
	}

	public final int toGameAction(int keyCode) {
		try {
			return current == null ? 0 : current.getGameAction(keyCode);
		} catch (Exception e) {
			return 0;
		}
	}

	public void setPointer(int x, int y) {
	}

	public void dragTo(int x, int y) {
	}

	public void clearPointer(int x, int y) {
	}

	// ---- painting

	public int getHeaderHeight() {
		return SoftKeyBar.getHeight();
	}

	public int getFooterHeight() {
		return SoftKeyBar.getHeight();
	}

	public int getBackgroundColor() {
		return Colors.BACKGROUND < 0 ? 0xFFFFFF : Colors.BACKGROUND;
	}

	public final void paintBackground(Graphics g) {
		g.setColor(getBackgroundColor());
		g.fillRect(0, 0, width, height);
	}

	public void paint(Graphics g) {
		displayWidth = width;
		displayHeight = height;
		paintBackground(g);
		int top = getHeaderHeight();
		g.setClip(0, top, width, height - top - getFooterHeight());
		g.setFont(font);
		paintScreen(g);
		g.setClip(0, 0, width, height);
		paintTitle(g);
		paintSoftKeys(g);
	}

	public void paintScreen(Graphics g) {
	}

	public void paintTitle(Graphics g) {
		int h = getHeaderHeight();
		if (h <= 0) {
			return;
		}
		GradientImage.drawGradient(g, 0, 0, width, h, Colors.GRADIENT_FROM, Colors.GRADIENT_TO, false);
		Font f = Resources.font;
		g.setFont(f);
		g.setColor(0xFFFFFF);
		String t = StringUtil.nullToEmpty(status != null ? status : title);
		StringUtil.drawTruncated(t, 0, t.length(), width - 4 - f.stringWidth(StringUtil.nullToEmpty(Main.MORANGE.instance.clockText)), g, 2, (h - f.getHeight()) / 2, 0);
		String clock = Main.MORANGE.instance.clockText;
		if (clock != null) {
			g.drawString(clock, width - 2, (h - f.getHeight()) / 2, Graphics.TOP | Graphics.RIGHT);
		}
	}

	public void paintSoftKeys(Graphics g) {
		int h = getFooterHeight();
		if (h <= 0) {
			return;
		}
		int y = height - h;
		g.setColor(0x202020);
		g.fillRect(0, y, width, h);
		Font f = Resources.font;
		g.setFont(f);
		g.setColor(0xFFFFFF);
		String l;
		String r;
		if (instance.isMenuOpen()) {
			l = Localizer.getString("Select");
			r = Localizer.getString("Cancel");
		} else if (alert != null) {
			l = alert.getEntries().isEmpty() ? null : Localizer.getString("Select");
			r = alert.closable ? Localizer.getString(alert.getEntries().isEmpty() ? "OK" : "Cancel") : null;
		} else {
			l = leftLabel();
			r = rightLabel();
		}
		int ty = y + (h - f.getHeight()) / 2;
		if (l != null) {
			g.drawString(Localizer.getString(l), 2, ty, Graphics.TOP | Graphics.LEFT);
		}
		if (r != null) {
			g.drawString(Localizer.getString(r), width - 2, ty, Graphics.TOP | Graphics.RIGHT);
		}
	}

	// the alert box (and the open menu) over the page
	public void paintOverlay(Graphics g) {
		AlertHandle a = alert;
		if (a != null) {
			a.paint(g);
		}
	}

	// ---- alerts, messages, progress

	public AlertHandle showAlert(String text, CommandListener listener, Vector commands, int type) {
		AlertHandle a = new AlertHandle(this, text, listener == null && commands != null ? commandListener : listener, commands);
		a.flagged = type == 1;
		return setAlert(a);
	}

	// a message the user closes; type 0 also goes away by itself after a few seconds
	public void showMessage(String text, int type) {
		AlertHandle a = new AlertHandle(this, text, null, null);
		a.flagged = type != 0;
		shownMessage = text;
		setAlert(a);
		if (type == 0) {
			instance.dismissLater(a, 3000);
		}
	}

	public final void show(String text, int type) {
		showMessage(text, type);
	}

	public final void showError(String text, int type) {
		AlertHandle a = new AlertHandle(this, text, null, null);
		a.flagged = true;
		shownMessage = text;
		setAlert(a);
		if (type == 0) {
			instance.dismissLater(a, 3000);
		}
	}

	public final void showError(String text) {
		showError(text, 1);
	}

	public void showStatus(String text) {
		status = text;
		refresh();
	}

	public final void clearStatus() {
		status = null;
		refresh();
	}

	// a wait box with Cancel: cancelled becomes true when the user cancels it
	public final void showWait(String text) {
		cancelled = false;
		Vector v = new Vector();
		v.addElement(MenuCommand.CANCEL);
		AlertHandle a = new AlertHandle(this, text, null, v);
		a.progress = -1;
		a.showProgress = true;
		a.cancelOnly = true;
		AlertHandle old = alert;
		setAlert(a);
		if (old != null && old.flagged && !old.cancelOnly && old.getEntries().isEmpty()) {
			coveredMessage = old;
		}
	}

	public final void setWaitMessage(String text) {
		AlertHandle a = alert;
		if (a != null && a.cancelOnly) {
			a.setMessage(text);
		} else {
			showWait(text);
		}
	}

	public final void hideWait() {
		AlertHandle a = alert;
		if (a != null && a.cancelOnly) {
			AlertHandle m = coveredMessage;
			clearAlert();
			if (m != null) {
				setAlert(m);
			}
		}
	}

	public final void showProgress(String text) {
		showProgress(text, null, null);
	}

	public final void showProgress(String text, AlertListener listener, Object tag) {
		showWait(text);
		alert.tag = tag;
		alert.alertListener = listener;
	}

	// timeoutSeconds > 0 closes the box after that time
	public final void showProgress(String text, int timeoutSeconds, AlertListener listener, Object tag) {
		showProgress(text, listener, tag);
		if (timeoutSeconds > 0) {
			instance.dismissLater(alert, timeoutSeconds * 1000L);
		}
	}

	public final void showLoading(Object text, ServerSession session) {
		showLoading(text, session, null);
	}

	// a cancellable loading box for a download of page (the payload of activeDialog)
	public final void showLoading(Object text, ServerSession session, Page page) {
		showWait(String.valueOf(text));
		activeDialog = new ListView(page, alert);
	}

	public final void dismissDialog() {
		activeDialog = null;
		clearAlert();
	}

	public final void dismiss() {
		clearAlert();
	}

	public final void clearAlert() {
		AlertHandle a = alert;
		alert = null;
		alertHandle = null;
		coveredMessage = null;
		activeDialog = null;
		shownMessage = null;
		if (a != null) {
			a.closed();
		}
		refresh();
	}

	AlertHandle setAlert(AlertHandle a) {
		AlertHandle old = alert;
		alert = a;
		alertHandle = a;
		activeDialog = new ListView(null, a);
		if (old != null) {
			old.closed();
		}
		refresh();
		return a;
	}

	// ---- search box support (pages with a filterable list)

	public boolean isFilterable() {
		return false;
	}

	public void applyFilter(String text) {
	}

	public int getMatchCount() {
		return 0;
	}

	static int gameAction(int keyCode) {
		try {
			return current == null ? 0 : current.getGameAction(keyCode);
		} catch (Exception e) {
			return 0;
		}
	}

	static boolean isFire(int keyCode) {
		return keyCode != Canvas.KEY_NUM5 && gameAction(keyCode) == Canvas.FIRE;
	}
}
