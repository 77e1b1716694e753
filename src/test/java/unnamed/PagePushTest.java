package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import Main.MORANGE;

/**
 * Page pushes and the page calls the code reaches: the board page takes pushes on its push port
 * (browser 52: reload with a note; 50: a script), its script makes a call (browser 11) and shows the answer in a
 * message box, a link asks for confirmation, and MORANGE.openPage opens a portal page by name.
 */
public class PagePushTest {
	static void waitForAlert(final String text) throws Exception {
		Phone.waitFor("the message " + text, new Phone.Check() { public boolean ok() { return Phone.alertText().indexOf(text) >= 0; } });
	}

	static void waitForNoAlert() throws Exception {
		Phone.waitFor("the message box to close", new Phone.Check() { public boolean ok() { return Phone.alertText().length() == 0; } });
	}

	@Test
	public void pushesAndPageCalls() throws Exception {
		Phone.startInEnglish(new String[] { "USERNAME: alice", "PASSWORD: alice123" });
		HomeTest.waitForTabs();
		Phone.Peer bob = new Phone.Peer("bob", "bob123");
		Phone.key(Phone.LEFT);
		HomeTest.waitForText("Hello, alice");
		Phone.choose("Board");
		// the page's script calls the server (browser 11) and shows the answer in a message box that closes itself
		waitForAlert("0 messages on the board");
		waitForNoAlert();

		// alice posts with the page's form: bob gets the push (52)
		Phone.choose("field:");
		Phone.type("Hello board");
		Phone.choose("ActionElement");
		HomeTest.waitForText("alice: Hello board");
		bob.waitFor(29, 52);
		waitForNoAlert();

		// bob posts: the push reloads alice's open board and shows his note
		bob.send("p", 29, 1, "moportal:BoardPost?text=Hi%20there", new Byte((byte) 0));
		HomeTest.waitForText("bob: Hi there");
		Phone.screenshot("target/push-note.png");
		waitForNoAlert();

		// bob rings: the pushed script (50) shows a message box on alice's board
		bob.send("r", 29, 1, "moportal:BoardRing", new Byte((byte) 0));
		waitForAlert("bob rings the board");
		Phone.screenshot("target/push-ring.png");
		Phone.key(Phone.SOFT_RIGHT);
		waitForNoAlert();

		// a link that asks first: No keeps the board, Yes clears it
		Phone.choose("Clear the Board");
		waitForAlert("Clear all messages?");
		Phone.answer("No");
		assertTrue(Phone.pageText().contains("bob: Hi there"));
		Phone.choose("Clear the Board");
		waitForAlert("Clear all messages?");
		Phone.answer("Yes");
		waitForAlert("0 messages on the board");
		assertTrue(!Phone.pageText().contains("bob: Hi there"));
		waitForNoAlert();

		// MORANGE.openPage: the page's address from the server (/page?name=), opened with lang, version and the params
		new Thread() {
			public void run() {
				MORANGE.openPage("Board", "from=test");
			}
		}.start();
		Phone.waitFor("the opened page", new Phone.Check() { public boolean ok() { return StringUtil.nullToEmpty(((ItemScreen) Phone.page()).getUrl()).indexOf("/Board?lang=en&version=") > 0; } });
		HomeTest.waitForText("Board");
		assertTrue(((ItemScreen) Phone.page()).getUrl().endsWith("&from=test"));
		bob.close();
	}
}
