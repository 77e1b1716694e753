package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import Main.MORANGE;

/**
 * Test harness: the server replacement on a free loopback port with a copy of the seed data, and Quillmoor
 * started from a copy of quillmoor.jad in MicroEmulator without a window. Keys go in through the emulator's
 * display, as the phone's keypad sends them.
 */
public class Phone {
	public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	public static int port;
	public static File dir;
	/** Lines (server data format, TAB-separated) added to the copy of the seed data by the next start. */
	public static String[] extraData;

	/** Starts the server and the MIDlet; extraJad lines ("Key: value") are added to the descriptor. */
	public static void start(String[] extraJad) throws Exception {
		if (System.getProperty("quillmoor.port") != null) {
			startPhone(extraJad);
			return;
		}
		dir = new File("target/run-" + System.nanoTime());
		dir.mkdirs();
		ServerSocket probe = new ServerSocket(0);
		port = probe.getLocalPort();
		probe.close();
		Files.copy(Paths.get("stubs/server/seed.txt"), new File(dir, "data.txt").toPath());
		for (int i = 0; extraData != null && i < extraData.length; i++) {
			Files.write(new File(dir, "data.txt").toPath(), (extraData[i] + "\n").getBytes("UTF-8"), java.nio.file.StandardOpenOption.APPEND);
		}
		Thread server = new Thread() {
			public void run() {
				try {
					quillmoor.server.Server.main(new String[] { String.valueOf(port), new File(dir, "data.txt").getPath() });
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		server.setDaemon(true);
		server.start();
		startPhone(extraJad);
	}

	/** Starts the MIDlet against the server on port, in dir (after restartPhone: the server of the run before). */
	static void startPhone(String[] extraJad) throws Exception {
		if (System.getProperty("quillmoor.port") != null) {
			port = Integer.parseInt(System.getProperty("quillmoor.port"));
			dir = new File(System.getProperty("quillmoor.dir"));
		}
		StringBuffer jad = new StringBuffer(new String(Files.readAllBytes(Paths.get("quillmoor.jad")), "UTF-8").replaceAll("7710", String.valueOf(port)));
		for (int i = 0; extraJad != null && i < extraJad.length; i++) {
			jad.append(extraJad[i]).append('\n');
		}
		File jadFile = new File(dir, "quillmoor.jad");
		FileOutputStream out = new FileOutputStream(jadFile);
		out.write(jad.toString().getBytes("UTF-8"));
		out.close();
		System.setProperty("quillmoor.sms.outbox", new File(dir, "sms-outbox.txt").getPath());
		System.setProperty("quillmoor.pim.file", new File(dir, "pim-contacts.txt").getPath());
		System.setProperty("microedition.pim.version", "1.0");
		System.setProperty("supports.audio.capture", "true");
		if (System.getProperty("supports.video.capture") == null) {
			System.setProperty("supports.video.capture", "true");
		}
		if (rms != null) {
			System.setProperty("user.home", new File(rms).getAbsolutePath());
		}
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", rms == null ? "memory" : "file", "--propertiesjad", jadFile.getPath(), "Main.MORANGE" });
	}

	/** Starts with English chosen at the language menu. */
	public static void startInEnglish(String[] extraJad) throws Exception {
		start(extraJad);
		waitFor("the language menu", new Check() { public boolean ok() { return Config.instance != null && Config.instance.isMenuOpen(); } });
		key(SOFT_LEFT);
	}

	public interface Check {
		boolean ok() throws Exception;
	}

	/** Waits up to 20 s for check; fails the test with what did not come. */
	public static void waitFor(String what, Check check) throws Exception {
		waitFor(what, 20000, check);
	}

	/** Waits up to ms for check; fails the test with what did not come. */
	public static void waitFor(String what, long ms, Check check) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			try {
				if (check.ok()) {
					return;
				}
			} catch (RuntimeException e) {
				// the app is still building what the check reads
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out waiting for " + what + "; showing " + page() + (alertText().length() > 0 ? " under '" + alertText() + "'" : ""));
	}

	public static void waitForPage(final Class type) throws Exception {
		waitFor(type.getName(), new Check() { public boolean ok() { return type.isInstance(page()) && !Config.instance.isMenuOpen(); } });
	}

	public static Config page() {
		return Config.instance == null ? null : Config.instance.activeScreen;
	}

	public static Displayable current() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	/** Presses and releases one key on the phone. */
	public static void key(int keyCode) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
		waitForKeys();
	}

	/** Holds a key down until check holds, then lets it go as the phone does: after it has drawn the page. */
	public static void hold(int keyCode, String what, Check check) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		waitForPhone();
		waitFor(what, check);
		synchronized (Config.instance) {
			// MicroEmulator's thread draws the page (Viewport.paint) before it hands the release on
		}
		display.keyReleased(keyCode);
		waitForKeys();
	}

	/** Waits until the page has been laid out (a page not laid out yet focuses its first item when a key lays it out). */
	static void waitForLayout() throws Exception {
		final java.lang.reflect.Field generation = ItemScreen.class.getDeclaredField("generation");
		final java.lang.reflect.Field layoutGeneration = ItemScreen.class.getDeclaredField("layoutGeneration");
		generation.setAccessible(true);
		layoutGeneration.setAccessible(true);
		waitFor("the page laid out", new Check() { public boolean ok() throws Exception { return !(page() instanceof ItemScreen) || generation.getInt(page()) == layoutGeneration.getInt(null); } });
	}

	/** Waits until the phone has handed the keys sent to it on, and the app's event thread has handled them. */
	static void waitForKeys() throws Exception {
		if (!waitForPhone()) {
			return; // the key ended the MIDlet
		}
		final EventQueueThread q = Config.instance.getQueue();
		if (q == null || !(current() instanceof Canvas)) {
			return;
		}
		waitFor("the key to be handled", new Check() {
			public boolean ok() throws Exception {
				synchronized (q) {
					return keysTaken(q) && q.getState() == Thread.State.WAITING;
				}
			}
		});
	}

	/** Whether the app's event thread has taken every event posted to it (it may still be handling the last). */
	static boolean keysTaken(EventQueueThread q) throws Exception {
		java.lang.reflect.Field read = EventQueueThread.class.getDeclaredField("readIndex");
		java.lang.reflect.Field write = EventQueueThread.class.getDeclaredField("writeIndex");
		read.setAccessible(true);
		write.setAccessible(true);
		synchronized (q) {
			return read.getInt(q) > write.getInt(q);
		}
	}

	/** Waits until the phone has handed the keys sent to it on to the app; false when a key ended the MIDlet. */
	static boolean waitForPhone() throws Exception {
		final boolean[] handedOn = { false };
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		if (display == null) {
			return false;
		}
		display.getDisplay().callSerially(new Runnable() {
			public void run() {
				handedOn[0] = true;
			}
		});
		waitFor("the phone to take the key", new Check() { public boolean ok() { return handedOn[0] || MIDletBridge.getCurrentMIDlet() != app(); } });
		return handedOn[0];
	}

	/** Moves the focus down to the item whose text contains label and fires it. */
	public static void choose(final String label) throws Exception {
		waitForLayout();
		for (int i = 0; i < 40 && !focusText().contains(label); i++) {
			key(DOWN);
		}
		if (!focusText().contains(label)) {
			throw new AssertionError("no item " + label + " on " + page());
		}
		key(FIRE);
	}

	/** Opens the focused text field, types text into the phone's text box and presses OK. */
	public static void type(String text) throws Exception {
		key(FIRE);
		waitFor("a text box", new Check() { public boolean ok() { return current() instanceof TextBox; } });
		TextEntryBox box = (TextEntryBox) current();
		box.setString(text);
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(box.okCommand, box);
		waitFor("the page again", new Check() { public boolean ok() { return current() instanceof Canvas; } });
	}

	/** The text of the focused item, "" when none. */
	public static String focusText() {
		Config p = page();
		if (!(p instanceof ItemScreen)) {
			return "";
		}
		Element e = ((ItemScreen) p).getFocusedItem();
		return e == null ? "" : describe(e);
	}

	/** Every text the page's items show, one per line. */
	public static String pageText() {
		Config p = page();
		StringBuffer b = new StringBuffer();
		if (p instanceof ItemScreen) {
			Vector items = ((ItemScreen) p).items;
			for (int i = 0; i < items.size(); i++) {
				if (((Element) items.elementAt(i)).isVisible()) {
					b.append(describe((Element) items.elementAt(i))).append('\n');
				}
			}
		}
		return b.toString();
	}

	static String describe(Element e) {
		if (e instanceof ListItem2) {
			return ((ListItem2) e).getTitle();
		}
		if (e instanceof PostComposer) {
			return "field:" + ((PostComposer) e).getText();
		}
		if (e instanceof TextItem) {
			return ((TextItem) e).text;
		}
		return e.getClass().getName();
	}

	/** Paints what the phone shows into a PNG file, for a person to look at. */
	public static void screenshot(String file) throws Exception {
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(Config.width, Config.height);
		MIDletBridge.getMIDletAccess().getDisplayAccess().paint(image.getGraphics());
		int[] rgb = new int[Config.width * Config.height];
		image.getRGB(rgb, 0, Config.width, 0, 0, Config.width, Config.height);
		java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(Config.width, Config.height, java.awt.image.BufferedImage.TYPE_INT_RGB);
		out.setRGB(0, 0, Config.width, Config.height, rgb, 0, Config.width);
		javax.imageio.ImageIO.write(out, "png", new File(file));
	}

	public static String data() throws IOException {
		return new String(Files.readAllBytes(new File(dir, "data.txt").toPath()), "UTF-8");
	}

	public static MORANGE app() {
		return MORANGE.instance;
	}

	/**
	 * A second user for tests: a plain client of the server's socket protocol. Logs in,
	 * sends service records, keeps every record that arrives.
	 */
	public static class Peer {
		final java.net.Socket socket;
		final java.io.DataOutputStream out;
		final Vector received = new Vector(); // Object[] {requestId, Integer service, byte[] record}

		public Peer(String user, String password) throws Exception {
			socket = new java.net.Socket("127.0.0.1", port);
			out = new java.io.DataOutputStream(socket.getOutputStream());
			final java.io.DataInputStream in = new java.io.DataInputStream(socket.getInputStream());
			byte[] login = new byte[128];
			System.arraycopy(java.security.MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8")), 0, login, 0, 16);
			login[19] = 1;
			byte[] name = user.getBytes("UTF-8");
			System.arraycopy(name, 0, login, 24, name.length);
			packet(3, login);
			if (new java.io.DataInputStream(new java.io.ByteArrayInputStream(readPacket(in))).readInt() != 0) {
				throw new AssertionError(user + " could not log in");
			}
			Thread reader = new Thread() {
				public void run() {
					try {
						while (true) {
							java.io.DataInputStream p = new java.io.DataInputStream(new java.io.ByteArrayInputStream(readPacket(in)));
							byte[] id = new byte[p.readUnsignedShort()];
							p.readFully(id);
							int service = p.readInt();
							byte[] record = new byte[p.available()];
							p.readFully(record);
							synchronized (received) {
								received.addElement(new Object[] { new String(id, "UTF-8"), new Integer(service), record });
								received.notifyAll();
							}
						}
					} catch (IOException e) {
						// logged out
					}
				}
			};
			reader.setDaemon(true);
			reader.start();
		}

		private static byte[] readPacket(java.io.DataInputStream in) throws IOException {
			byte[] p = new byte[in.readInt()];
			in.readFully(p);
			return java.util.Arrays.copyOfRange(p, 13, p.length);
		}

		private synchronized void packet(int type, byte[] payload) throws IOException {
			out.writeInt(13 + payload.length);
			out.writeInt(type);
			out.writeInt(payload.length);
			out.write(0);
			out.writeInt(0);
			out.write(payload);
			out.flush();
		}

		/** Sends a service record (u8 sub-type + values: Integer i32, Short i16, Byte u8, String str16, byte[] bin32). */
		public void send(String requestId, int service, int sub, Object... values) throws IOException {
			java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
			java.io.DataOutputStream d = new java.io.DataOutputStream(b);
			byte[] id = requestId == null ? new byte[0] : requestId.getBytes("UTF-8");
			d.writeShort(id.length);
			d.write(id);
			d.writeInt(service);
			d.write(sub);
			for (int i = 0; i < values.length; i++) {
				Object v = values[i];
				if (v instanceof Integer) d.writeInt(((Integer) v).intValue());
				else if (v instanceof Short) d.writeShort(((Short) v).shortValue());
				else if (v instanceof Byte) d.write(((Byte) v).byteValue());
				else if (v instanceof String) { byte[] s = ((String) v).getBytes("UTF-8"); d.writeShort(s.length); d.write(s); }
				else { d.writeInt(((byte[]) v).length); d.write((byte[]) v); }
			}
			packet(2, b.toByteArray());
		}

		/** Waits up to 20 s for a record of the service whose sub-type is sub; returns {requestId, reader past the sub-type}. */
		public Object[] waitFor(int service, int sub) throws Exception {
			long end = System.currentTimeMillis() + 20000;
			synchronized (received) {
				while (true) {
					for (int i = 0; i < received.size(); i++) {
						Object[] r = (Object[]) received.elementAt(i);
						byte[] rec = (byte[]) r[2];
						if (((Integer) r[1]).intValue() == service && rec.length > 0 && (rec[0] & 0xff) == sub) {
							received.removeElementAt(i);
							return new Object[] { r[0], new java.io.DataInputStream(new java.io.ByteArrayInputStream(rec, 1, rec.length - 1)) };
						}
					}
					long left = end - System.currentTimeMillis();
					if (left <= 0) {
						throw new AssertionError("the peer got no record " + service + "/" + sub);
					}
					received.wait(left);
				}
			}
		}

		public void close() throws IOException {
			socket.close();
		}
	}
	/** The text of an item as pageText shows it, list rows (ListEntry: friends, accounts) as "line 1 | line 2", file rows (FriendEntry) by name, buttons by label. */
	public static String rowText(Element e) {
		if (e instanceof ListEntry) {
			return ((ListEntry) e).getText(0) + " | " + ((ListEntry) e).getText(1);
		}
		if (e instanceof FriendEntry) {
			return ((FriendEntry) e).getLine(0);
		}
		if (e instanceof ActionElement) {
			return ((ActionElement) e).getLabel();
		}
		return String.valueOf(describe(e));
	}

	/** Every text the page's items show, one per line, list rows included. */
	public static String rowsText() {
		Config p = page();
		StringBuffer b = new StringBuffer();
		if (p instanceof ItemScreen) {
			Vector items = ((ItemScreen) p).items;
			for (int i = 0; i < items.size(); i++) {
				b.append(rowText((Element) items.elementAt(i))).append('\n');
			}
		}
		return b.toString();
	}

	/** Moves the focus down to the item or list row whose text contains label and fires it. */
	public static void chooseRow(String label) throws Exception {
		focusRow(label);
		key(FIRE);
	}

	/** Moves the focus down to the item or list row whose text contains label. */
	static void focusRow(String label) throws Exception {
		waitForLayout();
		for (int i = 0; i < 40 && !focusRowText().contains(label); i++) {
			key(DOWN);
		}
		if (!focusRowText().contains(label)) {
			throw new AssertionError("no row " + label + " on " + page() + ":\n" + rowsText());
		}
	}

	static String focusRowText() {
		Config p = page();
		Element e = p instanceof ItemScreen ? ((ItemScreen) p).getFocusedItem() : null;
		return e == null ? "" : rowText(e);
	}
	/** The text of the alert or message box the page shows, "" when none. */
	public static String alertText() {
		Config p = page();
		AlertHandle a = p == null ? null : p.alert;
		return a == null ? "" : a.label;
	}

	/** Opens the page's Options menu (left soft key) and chooses the command whose label contains label. */
	public static void menu(String label) throws Exception {
		key(SOFT_LEFT);
		menuChoose(label);
	}

	static String menuLabel(ListItem m) {
		return m.selectedIndex < 0 ? "" : ((Command) m.items.elementAt(m.selectedIndex)).getLabel();
	}

	/** Chooses the entry with this label in the alert box over the page (down to it, then fire). */
	public static void answer(String label) throws Exception {
		AlertHandle a = page().alert;
		Vector entries = a == null ? new Vector() : a.getEntries();
		for (int i = 0; i < entries.size(); i++) {
			if (((Command) entries.elementAt(a.defaultIndex)).getLabel().equals(label)) {
				key(FIRE);
				return;
			}
			key(DOWN);
		}
		throw new AssertionError("no entry " + label + " in the alert '" + alertText() + "'");
	}

	/** Fires the command with this label on the phone's current lcdui screen (a Form, a TextBox). */
	public static void command(String label) throws Exception {
		Displayable d = current();
		java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		Vector commands = (Vector) m.invoke(d);
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			if (c.getLabel().equals(label)) {
				MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, d);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d);
	}

	/**
	 * Gives the phone a file system: MicroEmulator's JSR-75 FileConnection with its roots (file:///c/, file:///e/)
	 * in the test's own folder instead of ~/.microemulator/filesystem. Returns that folder.
	 */
	public static File useFiles() throws Exception {
		File root = new File(dir, "files");
		new File(root, "c").mkdirs();
		new File(root, "e").mkdirs();
		java.util.Map config = new java.util.HashMap();
		config.put("fsRoot", root.getAbsolutePath() + "/");
		new org.microemu.cldc.file.FileSystem().registerImplementation(config);
		System.setProperty("microedition.io.file.FileConnection.version", "1.0");
		return root;
	}

	/**
	 * Where the phone keeps its record stores when a test restarts it: MicroEmulator's file RMS under this folder
	 * (set it before start(); the restarted run gets it as system property quillmoor.rms). Null: in memory.
	 */
	public static String rms = System.getProperty("quillmoor.rms");

	/** Switches the phone off and on: runs the test class in a new JVM whose start() opens the record stores of this run. */
	public static void restart(Class test) throws Exception {
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
				"-Dquillmoor.rms=" + rms, "-cp", System.getProperty("java.class.path"), "org.junit.runner.JUnitCore", test.getName()).inheritIO().start();
		if (p.waitFor() != 0) {
			throw new AssertionError(test.getName() + " failed after the restart (its output is above)");
		}
	}

	/**
	 * Switches only the phone off and on: runs the test class in a new JVM whose start() opens the record stores of
	 * this run and uses this run's server (still running here, with what it knows) and folder instead of new ones.
	 */
	public static void restartPhone(Class test) throws Exception {
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
				"-Dquillmoor.rms=" + rms, "-Dquillmoor.port=" + port, "-Dquillmoor.dir=" + dir.getPath(), "-cp", System.getProperty("java.class.path"),
				"org.junit.runner.JUnitCore", test.getName()).inheritIO().start();
		if (p.waitFor() != 0) {
			throw new AssertionError(test.getName() + " failed after the restart (its output is above)");
		}
	}

	/** What the row whose title contains label shows at its right: its value, or "\u2713" while its tick shows. */
	public static String rowValue(String label) throws Exception {
		Vector items = ((ItemScreen) page()).items;
		for (int i = 0; i < items.size(); i++) {
			Object e = items.elementAt(i);
			if (e instanceof ListItem2 && ((ListItem2) e).getTitle().contains(label)) {
				java.lang.reflect.Field attributes = ListItem2.class.getDeclaredField("attributes");
				java.lang.reflect.Field rightSideBlock = ListItem2.class.getDeclaredField("rightSideBlock");
				attributes.setAccessible(true);
				rightSideBlock.setAccessible(true);
				return (attributes.getInt(e) & 0x80) != 0 ? "\u2713" : ((TextItem) rightSideBlock.get(e)).text;
			}
		}
		throw new AssertionError("no row " + label + " on " + page());
	}

	/** Chooses the command whose label contains label in the menu that is open (its open submenu, a menu a page opened itself). */
	public static void menuChoose(String label) throws Exception {
		menuFocus(label);
		key(FIRE);
	}

	/** Moves the focus to the command whose label contains label in the menu that is open. */
	static void menuFocus(String label) throws Exception {
		waitFor("a menu", new Check() { public boolean ok() { return Config.instance.isMenuOpen(); } });
		java.lang.reflect.Field f = Viewport.class.getDeclaredField("menu");
		f.setAccessible(true);
		ListItem m = (ListItem) f.get(Config.instance);
		while (m.child != null && m.child.visible) {
			m = m.child;
		}
		for (int i = 0; i < m.items.size() && !menuLabel(m).contains(label); i++) {
			key(DOWN);
		}
		if (!menuLabel(m).contains(label)) {
			StringBuffer labels = new StringBuffer();
			for (int i = 0; i < m.items.size(); i++) {
				labels.append(' ').append(((Command) m.items.elementAt(i)).getLabel());
			}
			throw new AssertionError("no command " + label + " in the open menu:" + labels);
		}
	}

	/**
	 * A network link that a test can cut: listens on its own loopback port and forwards each connection to the
	 * server. Give jad() to start() so that the app's servers (SvrI, SvrW, SvrA, BSU, RMA1, RMW1) are behind it.
	 */
	public static class Relay {
		public final int port;
		public int connections;
		private ServerSocket listener;
		private volatile boolean forward;
		private final Vector pairs = new Vector(); // java.net.Socket[] {client side, server side}, lost when [1] is null
		private final Vector held = new Vector();

		public Relay() throws IOException {
			ServerSocket probe = new ServerSocket(0);
			port = probe.getLocalPort();
			probe.close();
		}

		public String[] jad() {
			String a = "127.0.0.1:" + port;
			return new String[] { "SvrI: socket://" + a, "SvrW: http://" + a, "SvrA: http://" + a, "BSU: http://" + a + "/",
					"RMA1: " + a, "RMW1: http://" + a + "/mirror" };
		}

		/** The server is reachable: held connections are cut, new ones are forwarded. */
		public synchronized void up() throws IOException {
			closeHeld();
			forward = true;
			listen();
		}

		/** The server is unreachable: every connection is cut and new ones are refused. */
		public synchronized void down() throws IOException {
			closeHeld();
			if (listener != null) {
				listener.close();
				listener = null;
			}
			for (int i = 0; i < pairs.size(); i++) {
				java.net.Socket[] p = (java.net.Socket[]) pairs.elementAt(i);
				p[0].close();
				if (p[1] != null) {
					p[1].close();
				}
			}
			pairs.removeAllElements();
		}

		/**
		 * The server's side of the link is lost without a word to the phone: the server sees its connections end, the
		 * phone learns it only when it next sends (its connection is reset then); new connections get no answer.
		 */
		public synchronized void lose() throws IOException {
			forward = false;
			listen();
			for (int i = 0; i < pairs.size(); i++) {
				java.net.Socket[] p = (java.net.Socket[]) pairs.elementAt(i);
				java.net.Socket server = p[1];
				p[1] = null;
				server.close();
			}
		}

		private void closeHeld() throws IOException {
			for (int i = 0; i < held.size(); i++) {
				((java.net.Socket) held.elementAt(i)).close();
			}
			held.removeAllElements();
		}

		private void listen() throws IOException {
			if (listener != null) {
				return;
			}
			final ServerSocket l = new ServerSocket(port, 50, java.net.InetAddress.getByName("127.0.0.1"));
			listener = l;
			Thread t = new Thread() {
				public void run() {
					try {
						while (true) {
							java.net.Socket a = l.accept();
							synchronized (Relay.this) {
								connections++;
								if (!forward) {
									held.addElement(a);
									continue;
								}
								java.net.Socket[] p = { a, new java.net.Socket("127.0.0.1", Phone.port) };
								pairs.addElement(p);
								pipe(p, 0);
								pipe(p, 1);
							}
						}
					} catch (IOException e) {
						// down
					}
				}
			};
			t.setDaemon(true);
			t.start();
		}

		private static void pipe(final java.net.Socket[] p, final int from) throws IOException {
			final java.io.InputStream in = p[from].getInputStream();
			final java.io.OutputStream out = p[1 - from].getOutputStream();
			Thread t = new Thread() {
				public void run() {
					byte[] buf = new byte[8192];
					try {
						for (int n; (n = in.read(buf)) > 0;) {
							if (p[1] == null) {
								if (from == 0) {
									p[0].setSoLinger(true, 0);
									p[0].close();
								}
								return;
							}
							out.write(buf, 0, n);
							out.flush();
						}
						if (p[1] != null) {
							p[1 - from].shutdownOutput();
						}
					} catch (IOException e) {
						// cut
					}
				}
			};
			t.setDaemon(true);
			t.start();
		}
	}
}
