package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// An alert/progress box over a page: message, optional progress bar and a list of commands.
public final class AlertHandle {
	public String label;
	public CommandListener listener;
	public CommandListener commandListener;
	public AlertListener alertListener;
	public Object tag;
	public int defaultIndex;
	public int progress = -1;
	public boolean showProgress;
	public boolean autoDismiss = true;
	public boolean flagged;
	public boolean closable = true;
	public boolean cancelOnly;

	private final Config page;
	private final Vector entries;
	private Vector lines;
	private int tick;

	public AlertHandle(Config page, String label, CommandListener listener, Vector entries) {
		this.page = page;
		this.label = StringUtil.nullToEmpty(label);
		this.listener = listener;
		this.commandListener = listener;
		this.entries = entries == null ? new Vector() : entries;
	}

	public final Vector getEntries() {
		return entries;
	}

	public final void setMessage(String text) {
		label = StringUtil.nullToEmpty(text);
		lines = null;
		page.refresh();
	}

	final void closed() {
		lines = null;
	}

	// keys while the box is shown; returns true when used
	final boolean handleKey(int keyCode) {
		int action = Config.gameAction(keyCode);
		int n = entries.size();
		if (keyCode == Viewport.KEY_SOFT_RIGHT) {
			Command cancel = findCancel();
			if (cancel != null) {
				choose(cancel);
			} else if (closable) {
				page.clearAlert();
			}
			return true;
		}
		if (n > 0 && action == Canvas.UP) {
			defaultIndex = (defaultIndex + n - 1) % n;
		} else if (n > 0 && action == Canvas.DOWN) {
			defaultIndex = (defaultIndex + 1) % n;
		} else if (keyCode == Viewport.KEY_SOFT_LEFT || action == Canvas.FIRE) {
			if (n > 0) {
				choose((Command) entries.elementAt(Math.max(0, Math.min(defaultIndex, n - 1))));
			} else if (closable) {
				page.clearAlert();
			}
		} else if (keyCode >= Canvas.KEY_NUM1 && keyCode < Canvas.KEY_NUM1 + n) {
			choose((Command) entries.elementAt(keyCode - Canvas.KEY_NUM1));
		}
		page.refresh();
		return true;
	}

	private Command findCancel() {
		for (int i = 0; i < entries.size(); i++) {
			Command c = (Command) entries.elementAt(i);
			if ((c instanceof MenuCommand && (((MenuCommand) c).kind == 4 || ((MenuCommand) c).kind == 3))
					|| c.getCommandType() == Command.CANCEL || c.getCommandType() == Command.BACK) {
				return c;
			}
		}
		return null;
	}

	final void choose(Command c) {
		boolean cancel = c == MenuCommand.CANCEL || (c instanceof MenuCommand && ((MenuCommand) c).kind == 4);
		if (autoDismiss || (cancel && cancelOnly)) {
			if (page.alert == this) {
				page.clearAlert();
			}
		}
		if (cancel && cancelOnly) {
			page.cancelled = true;
			if (alertListener != null) {
				alertListener.onCancel(tag);
			}
		}
		CommandListener l = listener != null ? listener : commandListener;
		if (l != null) {
			l.commandAction(c, Config.instance.displayable);
		}
	}

	final void paint(Graphics g) {
		Font f = Resources.font;
		int lh = f.getHeight() + 2;
		int w = Config.width - 16;
		if (lines == null) {
			Vector v = new Vector();
			Element.textWrapper.wrap(label, v, f, w - 8, w - 8, -1, -1, -1);
			if (!v.isEmpty() && v.firstElement() == TextRenderer.lineBreak) {
				v.removeElementAt(0);
			}
			lines = v;
		}
		Vector ls = lines;
		int n = entries.size();
		int h = 8 + ls.size() * lh + (showProgress ? lh : 0) + n * lh;
		int max = Config.height - 2 * SoftKeyBar.getHeight();
		if (h > max) {
			h = max;
		}
		int x = 8;
		int y = Config.height - SoftKeyBar.getHeight() - h - 4;
		g.setClip(0, 0, Config.width, Config.height);
		g.setColor(flagged ? 0xFFF0F0 : 0xF8F8F8);
		g.fillRect(x, y, w, h);
		g.setColor(flagged ? Colors.ALERT_TEXT : Colors.BORDER);
		g.drawRect(x, y, w - 1, h - 1);
		g.setClip(x, y, w, h);
		g.setFont(f);
		int ty = y + 4;
		for (int i = 0; i < ls.size(); i++) {
			((TextRenderer) ls.elementAt(i)).draw(g, label, x + 4, ty, flagged ? Colors.ALERT_TEXT : Colors.text, -1, -1, -1, 0);
			ty += lh;
		}
		if (showProgress) {
			int bw = w - 8;
			g.setColor(Colors.BORDER);
			g.drawRect(x + 4, ty + 2, bw - 1, lh - 6);
			g.setColor(Colors.focusFill);
			if (progress >= 0) {
				g.fillRect(x + 5, ty + 3, (bw - 2) * Math.min(progress, 100) / 100, lh - 7);
			} else {
				tick = (tick + 1) % 10;
				g.fillRect(x + 5 + (bw - 2) * tick / 10, ty + 3, (bw - 2) / 10, lh - 7);
			}
			ty += lh;
		}
		for (int i = 0; i < n; i++) {
			Command c = (Command) entries.elementAt(i);
			if (i == defaultIndex) {
				g.setColor(Colors.focusFill);
				g.fillRect(x + 2, ty, w - 4, lh);
				g.setColor(Colors.focusedText);
			} else {
				g.setColor(Colors.text);
			}
			g.drawString(c.getLabel(), x + 6, ty + 1, Graphics.TOP | Graphics.LEFT);
			ty += lh;
		}
		g.setClip(0, 0, Config.width, Config.height);
	}
}
