package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Alice chats with bob (a protocol peer); carol is a second online friend. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
	static Phone.Peer bob, carol;

	@BeforeClass
	public static void start() throws Exception {
		Phone.extraData = new String[] { "user\t3\tcarol\tcarol123\tCA401003\t1\tactive", "friend\talice\tcarol" };
		Phone.startInEnglish(new String[] { "USERNAME: alice", "PASSWORD: alice123", "TypingTimeout: 3000" });
		Phone.waitForPage(FeedScreen.class);
		bob = new Phone.Peer("bob", "bob123");
		carol = new Phone.Peer("carol", "carol123");
		Phone.key(Phone.RIGHT);
		Phone.waitFor("bob online in the friends list", new Phone.Check() { public boolean ok() { return Phone.rowsText().contains("bob | Online"); } });
	}

	/** Text both ways, the typing indicator, delivered and read marks. */
	@Test
	public void a_chatsBothWays() throws Exception {
		Phone.chooseRow("bob");
		Phone.waitForPage(ChatWindow.class);
		Phone.type("Hello Bob");
		assertEquals(1, action(bob, 4)[1]);
		assertEquals(2, action(bob, 4)[1]);
		Object[] text = action(bob, 0);
		assertEquals("Hello Bob", text[2]);
		final TransferMessage mine = message("Hello Bob");
		Phone.waitFor("the delivered mark", new Phone.Check() { public boolean ok() { return mine.status == 2; } });
		bob.send(null, 31, 1, 1, (byte) 4, new byte[] { 1 });
		Phone.waitFor("bob typing", new Phone.Check() { public boolean ok() { return ((ChatWindow) Phone.page()).isTypingVisible(); } });
		Phone.screenshot("target/chat-typing.png");
		bob.send("b1", 31, 1, 1, (byte) 0, "Hi Alice".getBytes("UTF-8"));
		Phone.waitFor("bob's text", new Phone.Check() { public boolean ok() { return message("Hi Alice") != null; } });
		Object[] delivered = action(bob, 6), read = action(bob, 6);
		assertEquals("b1 1 b1 2", delivered[0] + " " + delivered[1] + " " + read[0] + " " + read[1]);
		bob.send((String) text[0], 31, 1, 1, (byte) 6, new byte[] { 2 });
		Phone.waitFor("the read mark", new Phone.Check() { public boolean ok() { return mine.status == 1; } });
		assertTrue(!((ChatWindow) Phone.page()).isTypingVisible());
		Phone.screenshot("target/chat.png");
	}

	/** A smiley and a common phrase from the chat's Send menu; a smiley inserted into the text being written. */
	@Test
	public void b_sendsASmileyAndAPhrase() throws Exception {
		Phone.menu("Send");
		subPick("Smileys");
		Phone.waitForPage(PickerForm.class);
		Phone.screenshot("target/smileys.png");
		focusEntry(";)");
		Phone.key(Phone.FIRE);
		assertEquals(";)", action(bob, 0)[2]);
		Phone.waitForPage(ChatWindow.class);
		Phone.menu("Send");
		subPick("Common Phrases");
		Phone.waitForPage(PickerForm.class);
		focusEntry("See you soon.");
		Phone.key(Phone.FIRE);
		assertEquals("See you soon.", action(bob, 0)[2]);
		Phone.waitForPage(ChatWindow.class);
		Phone.key(Phone.FIRE);
		Phone.waitFor("the text box", new Phone.Check() { public boolean ok() { return Phone.current() instanceof TextEntryBox; } });
		((TextEntryBox) Phone.current()).setString("Hi ");
		Phone.command("Smileys");
		Phone.waitForPage(PickerForm.class);
		focusEntry(":D");
		Phone.key(Phone.FIRE);
		Phone.waitFor("the text box again", new Phone.Check() { public boolean ok() { return Phone.current() instanceof TextEntryBox; } });
		Phone.command("OK");
		assertEquals("Hi :D", action(bob, 0)[2]);
		Phone.screenshot("target/chat-smiley.png");
	}

	/** Copy, Open URL, Reply (Write) and Broadcast on bob's message; the broadcast goes to bob and carol. */
	@Test
	public void c_actsOnAMessage() throws Exception {
		final Vector opened = new Vector();
		final org.microemu.MicroEmulator emulator = org.microemu.MIDletBridge.getMicroEmulator();
		org.microemu.MIDletBridge.setMicroEmulator((org.microemu.MicroEmulator) java.lang.reflect.Proxy.newProxyInstance(emulator.getClass().getClassLoader(),
				new Class[] { org.microemu.MicroEmulator.class }, new java.lang.reflect.InvocationHandler() {
					public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) throws Throwable {
						if (m.getName().equals("platformRequest")) {
							opened.addElement(args[0]);
							return Boolean.FALSE;
						}
						return m.invoke(emulator, args);
					}
				}));
		final String url = "http://www.quillmoor.example/";
		bob.send(null, 31, 1, 1, (byte) 0, url.getBytes("UTF-8"));
		Phone.waitFor("bob's link", new Phone.Check() { public boolean ok() { return message(url) != null; } });
		messageMenu(url, "Copy");
		assertEquals(url, TextEntryBox.clipboard);
		messageMenu(url, "Open URL");
		assertEquals("[" + url + "]", opened.toString());
		messageMenu(url, "Write");
		Phone.waitFor("the reply box", new Phone.Check() { public boolean ok() { return Phone.current() instanceof TextEntryBox; } });
		assertEquals("Write to bob", ((TextEntryBox) Phone.current()).getTitle());
		Phone.command("Back");
		messageMenu(url, "Broadcast");
		Phone.waitForPage(BroadcastForm.class);
		for (int i = 0; i < 10 && !(((ItemScreen) Phone.page()).getFocusedItem() instanceof ContactCheckItem); i++) {
			Phone.key(Phone.DOWN);
		}
		assertEquals(null, ((ContactCheckItem) ((ItemScreen) Phone.page()).getFocusedItem()).contact);
		Phone.key(Phone.FIRE);
		Phone.screenshot("target/broadcast.png");
		Phone.choose("Send");
		assertEquals(url + "\0", action(bob, 0)[2]);
		assertEquals(url + "\0", action(carol, 0)[2]);
		Phone.waitForPage(ChatWindow.class);
	}

	/** The chat history page and bob's profile from the chat's View menu; the profile's Chat link (mochat:StartChat). */
	@Test
	public void d_showsHistoryAndProfile() throws Exception {
		Phone.menu("View");
		subPick("History");
		Phone.waitFor("the history page", new Phone.Check() { public boolean ok() { return Phone.page() instanceof FormPage && "Chat History".equals(Phone.page().title); } });
		Phone.waitFor("the messages", new Phone.Check() { public boolean ok() { return ((ItemScreen) Phone.page()).items.size() > 3; } });
		Phone.screenshot("target/history.png");
		System.out.println("HISTORY " + Phone.pageText());
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitForPage(ChatWindow.class);
		Phone.menu("View");
		subPick("Profile");
		Phone.waitFor("bob's profile", new Phone.Check() { public boolean ok() { return "bob".equals(Phone.page().title) && Phone.pageText().contains("Chat History"); } });
		Phone.screenshot("target/profile.png");
		ChatWindow chat = ChatInterface.getInstance().findById(2).getChatItem().itemScreen;
		Phone.choose("Chat");
		Phone.waitForPage(ChatWindow.class);
		assertTrue(Phone.page() == chat);
	}

	/** Jump to Bottom after scrolling up, Clear Chat (confirmed), End Chat (confirmed). */
	@Test
	public void e_jumpsClearsAndEnds() throws Exception {
		final ChatWindow chat = (ChatWindow) Phone.page();
		for (int i = 0; i < 12 && chat.isAtEnd(); i++) {
			Phone.key(Phone.UP);
		}
		assertTrue(!chat.isAtEnd());
		Phone.menu("Jump to Bottom");
		Phone.waitFor("the end of the chat", new Phone.Check() { public boolean ok() { return chat.isAtEnd(); } });
		Phone.menu("Clear Chat");
		Phone.menuChoose("Yes");
		Phone.waitFor("an empty chat", new Phone.Check() { public boolean ok() { return message("Hello Bob") == null && message("Hi Alice") == null; } });
		Phone.screenshot("target/cleared.png");
		Phone.menu("End Chat");
		chooseWhileDrawing(chat, "Yes");
		Phone.waitFor("the chat closed", new Phone.Check() { public boolean ok() { return !(Phone.page() instanceof ChatWindow); } });
		assertEquals(null, ChatInterface.getInstance().findById(2).getChatItem());
	}

	/** A message for a chat that is not on screen vibrates and shows the banner; '#' opens the chat. */
	@Test
	public void f_alertsForAnIncomingMessage() throws Exception {
		final Vector vibrations = new Vector();
		final org.microemu.device.Device device = org.microemu.device.DeviceFactory.getDevice();
		org.microemu.device.DeviceFactory.setDevice((org.microemu.device.Device) java.lang.reflect.Proxy.newProxyInstance(device.getClass().getClassLoader(),
				new Class[] { org.microemu.device.Device.class }, new java.lang.reflect.InvocationHandler() {
					public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) throws Throwable {
						if (m.getName().equals("vibrate")) {
							vibrations.addElement(args[0]);
						}
						return m.invoke(device, args);
					}
				}));
		bob.send("b9", 31, 1, 1, (byte) 0, "Are you there?".getBytes("UTF-8"));
		Phone.waitFor("the banner", new Phone.Check() { public boolean ok() { return StatusBar.INSTANCE.isInside(1, 1); } });
		Phone.screenshot("target/banner.png");
		assertEquals("[1000]", vibrations.toString());
		assertTrue(!(Phone.page() instanceof ChatWindow));
		Phone.key('#');
		Phone.waitForPage(ChatWindow.class);
		assertTrue(message("Are you there?") != null);
		Phone.screenshot("target/banner-chat.png");
	}

	/** The typing indicator goes away by itself when no text follows within TypingTimeout. */
	@Test
	public void g_typingIndicatorTimesOut() throws Exception {
		final ChatWindow chat = (ChatWindow) Phone.page();
		bob.send(null, 31, 1, 1, (byte) 4, new byte[] { 1 });
		Phone.waitFor("bob typing", new Phone.Check() { public boolean ok() { return chat.isTypingVisible(); } });
		long start = System.currentTimeMillis();
		Phone.waitFor("the end of the indicator", new Phone.Check() { public boolean ok() { return !chat.isTypingVisible(); } });
		assertTrue(System.currentTimeMillis() - start > 2000);
	}

	/** A submenu opens beside the menu entry that opened it (Send, near the foot of the chat's menu). */
	@Test
	public void h_opensASubmenuBesideItsEntry() throws Exception {
		Phone.key(Phone.SOFT_LEFT);
		Phone.menuFocus("Send");
		Phone.key(Phone.FIRE);
		java.lang.reflect.Field f = Viewport.class.getDeclaredField("menu");
		java.lang.reflect.Field first = ListItem.class.getDeclaredField("firstVisible");
		f.setAccessible(true);
		first.setAccessible(true);
		final ListItem menu = (ListItem) f.get(Config.instance);
		final int rh = ListItem.rowHeight();
		final int y = menu.top + 1 + (menu.header == null ? 0 : rh) + (menu.selectedIndex - first.getInt(menu)) * rh;
		Phone.waitFor("the Send submenu drawn beside Send (its row at " + y + ")", new Phone.Check() {
			public boolean ok() { return menu.child.height > 0 && menu.child.top <= y + rh && menu.child.top + menu.child.height >= y; }
		});
		Phone.screenshot("target/submenu.png");
		Phone.key(Phone.SOFT_RIGHT);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitForPage(ChatWindow.class);
	}

	/** Paste into a text box with less room than the copied text takes the part that fits. */
	@Test
	public void i_pastesWhatFitsIntoANearlyFullBox() throws Exception {
		Phone.key(Phone.FIRE);
		Phone.waitFor("the text box", new Phone.Check() { public boolean ok() { return Phone.current() instanceof TextEntryBox; } });
		TextEntryBox box = (TextEntryBox) Phone.current();
		String link = "http://www.quillmoor.example/";
		box.setString(link);
		Phone.command("Copy");
		StringBuffer text = new StringBuffer();
		while (text.length() < box.getMaxSize() - 10) {
			text.append("long note ");
		}
		box.setString(text.toString());
		Phone.command("Paste");
		assertEquals(box.getMaxSize(), box.size());
		assertTrue(box.getString(), box.getString().contains(link.substring(0, 10)));
		Phone.command("Back");
		Phone.waitForPage(ChatWindow.class);
	}

	/**
	 * Chooses label in the open menu while the phone (on its own thread) is drawing the chat, as when a closing menu
	 * has the chat drawn again: the drawing ends on the chat as it was, then the command runs.
	 */
	static void chooseWhileDrawing(ChatWindow chat, String label) throws Exception {
		Phone.menuFocus(label);
		final Thread queue = Config.instance.getQueue();
		synchronized (Config.instance) {
			org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
			display.keyPressed(Phone.FIRE);
			display.keyReleased(Phone.FIRE);
			Phone.waitFor("the key to wait for the drawing, or to have run", new Phone.Check() {
				public boolean ok() { return queue.getState() == Thread.State.BLOCKED || !(Phone.page() instanceof ChatWindow); }
			});
			chat.paint(javax.microedition.lcdui.Image.createImage(Config.width, Config.height).getGraphics());
		}
		Phone.waitForKeys();
	}

	/** Focuses the chat message starting with text, opens its actions and chooses one. */
	static void messageMenu(String text, String action) throws Exception {
		TransferMessage m = message(text);
		for (int i = 0; i < 30 && ((ItemScreen) Phone.page()).getFocusedItem().getData() != m; i++) {
			Phone.key(Phone.UP);
		}
		Phone.key(Phone.FIRE);
		Phone.menuChoose(action);
	}

	/** The peer's next community chat record of this action: {requestId, first data byte, data as text}. */
	static Object[] action(Phone.Peer peer, int action) throws Exception {
		while (true) {
			Object[] r = peer.waitFor(31, 1);
			DataInputStream in = (DataInputStream) r[1];
			in.readInt();
			if (in.read() != action) {
				continue;
			}
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			return new Object[] { r[0], new Integer(data.length == 0 ? -1 : data[0]), new String(data, "UTF-8") };
		}
	}

	/** The chat message whose text starts with text, null when none. */
	static TransferMessage message(String text) {
		Vector items = ((ItemScreen) Phone.page()).items;
		for (int i = 0; i < items.size(); i++) {
			Object o = ((Element) items.elementAt(i)).getData();
			if (o instanceof TransferMessage && ((TransferMessage) o).text != null && ((TransferMessage) o).text.startsWith(text)) {
				return (TransferMessage) o;
			}
		}
		return null;
	}

	/** Chooses the entry with this label in the submenu open over the menu. */
	static void subPick(String label) throws Exception {
		java.lang.reflect.Field f = Viewport.class.getDeclaredField("menu");
		f.setAccessible(true);
		ListItem m = (ListItem) f.get(Config.instance);
		while (m.child != null && m.child.visible) {
			m = m.child;
		}
		for (int i = 0; i < m.items.size() && !Phone.menuLabel(m).contains(label); i++) {
			Phone.key(Phone.DOWN);
		}
		assertTrue("no entry " + label, Phone.menuLabel(m).contains(label));
		Phone.key(Phone.FIRE);
	}

	/** Moves the focus of a picker down to the smiley or phrase with this code. */
	static void focusEntry(String code) throws Exception {
		for (int i = 0; i < 30; i++) {
			Element e = ((ItemScreen) Phone.page()).getFocusedItem();
			if (e instanceof Smiley && ((Smiley) e).code.equals(code)) {
				return;
			}
			Phone.key(Phone.DOWN);
		}
		throw new AssertionError("no entry " + code);
	}
}
