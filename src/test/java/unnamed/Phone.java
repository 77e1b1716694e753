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

	/** Starts the server and the MIDlet; extraJad lines ("Key: value") are added to the descriptor. */
	public static void start(String[] extraJad) throws Exception {
		dir = new File("target/run-" + System.nanoTime());
		dir.mkdirs();
		ServerSocket probe = new ServerSocket(0);
		port = probe.getLocalPort();
		probe.close();
		Files.copy(Paths.get("stubs/server/seed.txt"), new File(dir, "data.txt").toPath());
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
		System.setProperty("supports.video.capture", "true");
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jadFile.getPath(), "Main.MORANGE" });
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
		long end = System.currentTimeMillis() + 20000;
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
		throw new AssertionError("timed out waiting for " + what + "; showing " + page());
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
		Thread.sleep(150);
	}

	/** Moves the focus down to the item whose text contains label and fires it. */
	public static void choose(final String label) throws Exception {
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
				b.append(describe((Element) items.elementAt(i))).append('\n');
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
}
