/*
 * Extends the platform Command into a menu entry that carries an optional payload and a vector of
 * child commands, so entries form a menu tree. The shown label is resolved on demand from an
 * ActionElement payload, an explicit override or a localized key, and gets a trailing ellipsis
 * when children exist. Static readers build such trees from a byte stream, either as tagged fields
 * handled by readField or in a compact key, link and child-count form.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class MenuCommand extends Command implements Selectable {
	/**
	 * Shared cancel entry with kind 4 and priority 10000; it has no payload and no override, so
	 * its label comes from localizing the key.
	 */
	public static final MenuCommand CANCEL = new MenuCommand(4, "Cancel", Command.SCREEN, 10000, null);

	private String key;

	private String overrideLabel;
	
	public final int getPriority() {
		return priority;
	}

	public Object payload = null;
	
	public int priority;

	public ItemScreen owner;

	public Vector subCommands;
	
	public String label;
	
	public int kind = 0;
	
	public Image icon;

	/**
	 * Kind is 0 here, so an ActionElement assigned to payload later takes precedence over the key
	 * when the label is resolved.
	 */
	public MenuCommand (String key, int type, int priority) {
		super(Localizer.getString(key), type, priority);

		this.priority = priority;
		this.key = key;

		kind = 0;
		label = getLabel();
	}

	public MenuCommand (int kind, String key, int type, int priority, Object payload) {
		super(Localizer.getString(key), type, priority);

		this.priority = priority;
		
		this.key = key;

		this.kind = kind;

		this.payload = payload;
		label = getLabel();
	}

	/**
	 * Creates the child vector lazily on first add; it is synchronized on this, like clear and
	 * hasItems, so those calls do not interleave on the vector.
	 */
	public final synchronized void add (Command cmd) {
		if (subCommands == null) {
			subCommands = new Vector();
		}

		Config.addToList(subCommands, cmd);
	}

	public final synchronized void clear () {
		if (subCommands != null) {
			subCommands.removeAllElements();
		}
	}

	public final String toString () {
		if (MORANGE.platformBridge != null) {
			// Identity comparison: the mark is appended only when icon is the very object
			// Resources.load returns, and only when a platform bridge is present.
			if (getIcon() == Resources.load(Resources.CHECK_MARK)) {
				return getLabel() + " " + "\u2713";
			}
		}
		return getLabel();
	}

	public final synchronized boolean hasItems () {
		if (subCommands == null || subCommands.isEmpty()) {
			return false;
		}

		return true;
	}

	public final String getLongLabel () {
		return getLabel();
	}

	/**
	 * Re-resolves the text on every call and caches it in label; when children exist the cached
	 * form is the resolved text plus "...", so "Options" becomes "Options...".
	 */
	public final String getLabel () {
		String r = resolveLabel();
		if (label == null || !label.equals(r)) {
			label = r;
			if (hasItems()) {
				label += "...";
			}
		}
		return label;
	}

	/**
	 * Precedence is an ActionElement payload for kind 0, then the override, then the localized
	 * key, then a TextItem payload's text, and otherwise the empty string.
	 */
	private String resolveLabel () {
		Object obj = payload;

		if (kind == 0 && obj instanceof ActionElement) {
			return ((ActionElement) obj).getLabel();
		}
		else if (overrideLabel != null) {
			return overrideLabel;
		}
		else {
			return key != null ? Localizer.getString(key) : (obj instanceof TextItem ? ((TextItem) obj).text : "");
		}
	}

	/**
	 * Returns this so calls can be chained; the override has no effect while a kind-0 command
	 * holds an ActionElement payload.
	 */
	public final MenuCommand withLabel (String label) {
		this.overrideLabel = label;
		this.label = getLabel();

		return this;
	}

	public final void setLabel (String label) {
		withLabel(label);
	}

	public final Image getIcon () {
		return (icon != null) ? icon : null;
	}

	public static boolean isSeparatorText (String t) {
		return ("-".equals(t));
	}

	public static boolean isSeparator (Command cmd) {
		return ((cmd == null) ? false : isSeparatorText(cmd.getLabel()));
	}

	/**
	 * True as soon as the child vector exists, even after clear has emptied it, unlike hasItems.
	 */
	public static boolean hasChildren (Command c) {
		return ((c instanceof MenuCommand) && (((MenuCommand) c).subCommands != null));
	}

	/**
	 * A null target returns before anything is read, leaving the stream untouched. The first byte
	 * is the count and entries get consecutive priorities, so base 5 with three entries gives 5, 6
	 * and 7; a stream at its end yields -1 and reads nothing.
	 */
	public static void readCommands (ItemScreen screen, InputStream in, Vector cmds, int priority) throws IOException {
		if (cmds == null) {
			return;
		}

		int total = in.read();

		for (int j = 0; j < total; j++) {
			cmds.addElement(new MenuCommand(screen, priority + j, in));
		}
	}

	public static void readCommandsCompact (ItemScreen screen, InputStream in, Vector cmds, int priority) throws IOException {
		if (cmds == null) {
			return;
		}

		int total = in.read();

		for (int j = 0; j < total; j++) {
			cmds.addElement(readCommand(screen, in, priority + j));
		}
	}

	/**
	 * Entry layout: the key as a short block, the link as a block, then a child-count byte
	 * followed by that many entries, read recursively with priority 0.
	 */
	private static MenuCommand readCommand (ItemScreen screen, InputStream in, int priority) throws IOException {
		String key = StringUtil.decodeUtf8(StreamUtil.readShortBlock(in));
		String value = StringUtil.decodeUtf8(StreamUtil.readBlock(in));

		Element e = new TextItem(screen, "").withLink(value);
		MenuCommand cmd = new MenuCommand(0, key, Command.SCREEN, priority, e);

		int total = 0;

		if ((total = in.read()) > 0) {
			for (int j = 0; j < total; j++) {
				cmd.add(readCommand(screen, in, 0));
			}
		}

		return cmd;
	}

	/**
	 * The owner must be set before readFields runs, because readField hands it to the element and
	 * nested-command readers.
	 */
	private MenuCommand (ItemScreen screen, int priority, InputStream in) throws IOException {
		super("", Command.SCREEN, priority);

		this.priority = priority;
		this.owner = screen;
		label = getLabel();

		StreamUtil.readFields(in, this);
	}

	/**
	 * Code 1 makes a parsed element the payload and adds that element's command as a child; code 2
	 * reads a nested counted list and adds each entry as a child. Other codes are ignored.
	 */
	public final void readField(byte code, byte[] data) throws IOException {
		switch (code) {
			case 1: {
				Element action = Element.read(owner, new ByteArrayInputStream(data));

				payload = action;
				// Recomputed because the new payload can now supply the label, since kind is still
				// 0.
				label = getLabel();

				add(action.getCommand());

				action.finish();

				break;
			}

			case 2: {
				Vector cmds = new Vector();

				// Nested entries reuse this command's base priority, so their priorities start
				// from the same value.
				readCommands(owner,
					     new ByteArrayInputStream(data), cmds,
					     priority);

				for (int i = 0; i < cmds.size(); i++) {
					Command cmd = (Command) cmds.elementAt(i);

					add(cmd);
				}

				break;
			}
		}
	}
}
