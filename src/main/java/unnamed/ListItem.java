package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// A popup menu window over the page: a list of commands, sub-menus open as ListItemView.
public class ListItem {
	public Viewport viewport;
	public Object header;
	public Vector items = new Vector();
	public CommandListener listener;
	public ListItem child;
	public int left;
	public int top;
	public int width;
	public int height;
	public int selectedIndex = -1;
	public boolean visible;
	public boolean modal = true;
	private int firstVisible;

	public ListItem(Viewport viewport) {
		this.viewport = viewport;
	}

	public ListItem(Viewport viewport, String title, CommandListener listener, Vector commands, int selected) {
		this(viewport);
		this.header = StringUtil.isEmpty(title) ? null : title;
		this.listener = listener;
		visible = true;
		setItems(commands);
		if (selected >= 0 && selected < items.size()) {
			selectedIndex = selected;
		}
		left = 2;
		if (header != null) {
			fitWidth(header);
		}
	}

	public static int getPadding() {
		return 2;
	}

	static int rowHeight() {
		return Resources.font.getHeight() + 2 * getPadding();
	}

	final void setItems(Vector commands) {
		items = new Vector();
		if (commands != null) {
			for (int i = 0; i < commands.size(); i++) {
				items.addElement(commands.elementAt(i));
			}
		}
		selectedIndex = items.isEmpty() ? -1 : 0;
		for (int i = 0; i < items.size(); i++) {
			fitWidth(((Command) items.elementAt(i)).getLabel());
		}
		if (left + width + 4 > Viewport.screenWidth) {
			left = Math.max(0, Viewport.screenWidth - width - 4);
		}
	}

	// widens the window so that label fits
	public void fitWidth(Object label) {
		if (label == null) {
			return;
		}
		Font f = Resources.font;
		int w = f.stringWidth(label.toString()) + 4 * getPadding() + f.charWidth('>') + 4;
		width = Math.min(Math.max(width, Math.max(w, Viewport.screenWidth / 2)), Viewport.screenWidth - 4);
	}

	public int footerHeight() {
		return SoftKeyBar.getHeight();
	}

	private int headerHeight() {
		return header == null ? 0 : rowHeight();
	}

	private int visibleRows() {
		int max = (Viewport.screenHeight - footerHeight() - headerHeight() - 4) / rowHeight();
		return Math.max(1, Math.min(items.size(), max));
	}

	public void paint(Graphics g) {
		if (!visible) {
			return;
		}
		int rh = rowHeight();
		int rows = visibleRows();
		height = headerHeight() + rows * rh + 2;
		if (!(this instanceof ListItemView)) {
			top = Viewport.screenHeight - footerHeight() - height;
		}
		if (top + height > Viewport.screenHeight - footerHeight()) {
			top = Viewport.screenHeight - footerHeight() - height;
		}
		if (top < 0) {
			top = 0;
		}
		if (selectedIndex >= 0) {
			if (selectedIndex < firstVisible) {
				firstVisible = selectedIndex;
			} else if (selectedIndex >= firstVisible + rows) {
				firstVisible = selectedIndex - rows + 1;
			}
		}
		Font f = Resources.font;
		g.setFont(f);
		g.setColor(0xF8F8F8);
		g.fillRect(left, top, width, height);
		g.setColor(Colors.BORDER);
		g.drawRect(left, top, width - 1, height - 1);
		int y = top + 1;
		if (header != null) {
			g.setColor(Colors.EXPANDED_BG);
			g.fillRect(left + 1, y, width - 2, rh);
			g.setColor(Colors.EXPANDED_TITLE);
			g.drawString(header.toString(), left + 2 * getPadding(), y + getPadding(), Graphics.TOP | Graphics.LEFT);
			y += rh;
		}
		int selectedY = y;
		for (int i = firstVisible; i < items.size() && i < firstVisible + rows; i++) {
			Command c = (Command) items.elementAt(i);
			if (MenuCommand.isSeparator(c)) {
				g.setColor(Colors.BORDER);
				g.drawLine(left + 2, y + rh / 2, left + width - 3, y + rh / 2);
				y += rh;
				continue;
			}
			if (i == selectedIndex) {
				selectedY = y;
				GradientImage.drawGradient(g, left + 1, y, width - 2, rh, Colors.GRADIENT_FROM, Colors.GRADIENT_TO, false);
				g.setColor(Colors.focusedText);
			} else {
				g.setColor(Colors.text);
			}
			g.drawString(c.getLabel(), left + 2 * getPadding(), y + getPadding(), Graphics.TOP | Graphics.LEFT);
			if (MenuCommand.hasChildren(c)) {
				g.drawChar('>', left + width - 2 * getPadding(), y + getPadding(), Graphics.TOP | Graphics.RIGHT);
			}
			y += rh;
		}
		if (child instanceof ListItemView && child.visible) {
			((ListItemView) child).paintItem(g, selectedY);
		}
	}

	// up/down move the selection
	public boolean handleScroll(int keyCode) {
		int action = Config.gameAction(keyCode);
		int n = items.size();
		if (n == 0 || (action != Canvas.UP && action != Canvas.DOWN)) {
			return false;
		}
		int step = action == Canvas.UP ? n - 1 : 1;
		int i = selectedIndex < 0 ? 0 : selectedIndex;
		for (int k = 0; k < n; k++) {
			i = (i + step) % n;
			if (!MenuCommand.isSeparator((Command) items.elementAt(i))) {
				break;
			}
		}
		selectedIndex = i;
		return true;
	}

	// fire, right or the left soft key choose the item; the right soft key closes the window
	public boolean handleKey(int keyCode, int action, String keyName) {
		if (handleScroll(keyCode)) {
			return true;
		}
		if (keyCode == Viewport.KEY_SOFT_RIGHT) {
			int cancel = findCancel();
			if (cancel >= 0 && !(this instanceof ListItemView)) {
				selectedIndex = cancel;
				choose();
			} else {
				close();
			}
			return true;
		}
		if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9 && keyCode - Canvas.KEY_NUM1 < items.size()) {
			selectedIndex = keyCode - Canvas.KEY_NUM1;
			choose();
			return true;
		}
		if (keyCode == Viewport.KEY_SOFT_LEFT || action == Canvas.FIRE || action == Canvas.RIGHT) {
			choose();
			return true;
		}
		return modal;
	}

	// the Cancel entry (a MenuCommand of kind 4) answers the right soft key
	private int findCancel() {
		for (int i = 0; i < items.size(); i++) {
			Object c = items.elementAt(i);
			if (c instanceof MenuCommand && ((MenuCommand) c).kind == 4) {
				return i;
			}
		}
		return -1;
	}

	private void choose() {
		if (selectedIndex < 0 || selectedIndex >= items.size()) {
			return;
		}
		Command c = (Command) items.elementAt(selectedIndex);
		if (MenuCommand.isSeparator(c)) {
			return;
		}
		if (c instanceof MenuCommand && ((MenuCommand) c).hasItems()) {
			ListItemView v = new ListItemView(viewport, (MenuCommand) c, this);
			v.listener = listener;
			v.setItems(((MenuCommand) c).subCommands);
			child = v;
			return;
		}
		closeChain();
		if (listener != null) {
			listener.commandAction(c, viewport.displayable);
		}
	}

	// label of the soft key that closes this window
	public String getLabelText() {
		return Localizer.getString("Close");
	}

	public void dismiss() {
		if (child != null) {
			child.close();
		}
		close();
	}

	// a sub-menu closed: this window takes the keys again
	public void restore() {
		child = null;
		visible = true;
	}

	// closes this window and the ones it was opened from
	public boolean closeChain() {
		close();
		return true;
	}

	public void close() {
		visible = false;
		child = null;
		viewport.menuClosed(this);
	}
}
