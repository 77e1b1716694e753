package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Outside URLs, new windows and overlays from page links; search a list; hide the app. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LinkTest {
	static final Vector requests = new Vector();

	@BeforeClass
	public static void start() throws Exception {
		org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				requests.addElement(text);
			}
		});
		PimContactsTest.startAsAlice("EnableHide: 1");
	}

	static void waitForRequest(final String url) throws Exception {
		Phone.waitFor("the phone to open " + url, new Phone.Check() {
			public boolean ok() {
				for (int i = 0; i < requests.size(); i++) {
					if (((String) requests.elementAt(i)).endsWith("URL: " + url)) {
						return true;
					}
				}
				return false;
			}
		});
	}

	/** native: and platformRequest:// links hand the URL to the phone. */
	@Test
	public void a_opensOutsideUrls() throws Exception {
		PimContactsTest.phonePage();
		Phone.choose("Website");
		waitForRequest("http://www.quillmoor.example/");
		Phone.choose("Help Pages");
		waitForRequest("http://www.quillmoor.example/help");
		assertTrue(Phone.pageText().contains("Back Up Phone Book"));
	}

	/** openUrl? opens the page in a new window; Back returns. */
	@Test
	public void b_opensANewWindow() throws Exception {
		PimContactsTest.phonePage();
		Config phone = Phone.page();
		Phone.choose("Portal in a New Window");
		PimContactsTest.waitForText("Hello, alice");
		assertTrue(Phone.page() != phone);
		Phone.key(Phone.SOFT_RIGHT);
		PimContactsTest.waitForText("Back Up Phone Book");
		assertTrue(Phone.page() == phone);
	}

	/** openOverlay? shows the page over this one; Back closes it. */
	@Test
	public void c_opensAnOverlay() throws Exception {
		PimContactsTest.phonePage();
		Config phone = Phone.page();
		Phone.choose("Rooms Overlay");
		PimContactsTest.waitForText("Lobby");
		Phone.screenshot("target/link-overlay.png");
		assertTrue(Phone.page().parent == phone);
		Phone.key(Phone.SOFT_RIGHT);
		PimContactsTest.waitForText("Back Up Phone Book");
		assertTrue(Phone.page() == phone);
	}

	/** Digit keys type a search into a list (multi-tap); the list shows the matches; Back clears it. */
	@Test
	public void d_searchesAList() throws Exception {
		Phone.Peer bob = new Phone.Peer("bob", "bob123");
		bob.send(null, 32, 9, (byte) 0, 1, (byte) 0);
		bob.waitFor(32, 9);
		ItemScreen.dispatchUrlCommand("mochatroom:Join?ROOMID=1\tROOMNAME=Lobby\tPASSWORD=\tSERVICETYPE=32");
		Phone.waitForPage(ChatWindow.class);
		Phone.waitFor("the room's commands", new Phone.Check() {
			public boolean ok() {
				Vector items = Phone.page().getMenuItems();
				for (int i = 0; i < items.size(); i++) {
					if ("Participants".equals(((javax.microedition.lcdui.Command) items.elementAt(i)).getLabel())) {
						return true;
					}
				}
				return false;
			}
		});
		Phone.menu("Participants");
		Phone.waitForPage(PeerListScreen.class);
		Phone.menu("Refresh List");
		final ChatListScreen list = (ChatListScreen) Phone.page();
		Phone.waitFor("both participants", new Phone.Check() { public boolean ok() { return list.getMatchCount() == 2; } });
		Phone.key(Canvas.KEY_NUM2);
		Phone.waitFor("the a search", new Phone.Check() { public boolean ok() { return list.getMatchCount() == 1; } });
		assertEquals("alice", ((ListEntry) list.matchedItems.elementAt(0)).getText(0));
		Phone.screenshot("target/link-search.png");
		Phone.key(Canvas.KEY_NUM6);
		Phone.waitFor("no match for am", new Phone.Check() { public boolean ok() { return list.getMatchCount() == 0; } });
		Phone.key(-8);
		Phone.key(Canvas.KEY_NUM6);
		Phone.waitFor("am again after a backspace", new Phone.Check() { public boolean ok() { return "am".equals(list.getFilter().text); } });
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("the whole list", new Phone.Check() { public boolean ok() { return list.getMatchCount() == 2; } });
		bob.close();
	}

	/** EnableHide: the home page's right soft key is Hide; the app keeps running. */
	@Test
	public void e_hidesTheApp() throws Exception {
		ItemScreen.dispatchUrlCommand("mohomepage:GoHome");
		Phone.waitForPage(FeedScreen.class);
		assertEquals("Hide", Phone.page().getRightSoftKeyLabel());
		Phone.screenshot("target/link-hide.png");
		Phone.key(Phone.SOFT_RIGHT);
		assertTrue(Phone.app().loggedIn);
		assertTrue(Phone.page() instanceof FeedScreen);
	}
}
