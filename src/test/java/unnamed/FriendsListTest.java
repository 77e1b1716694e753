package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The friends list (moim:ShowAllContacts) shows the friends with their presence. */
public class FriendsListTest {
	/** Logs alice in (erin, a user without friends, is added to the data), then opens the Friends tab. */
	static void openFriends() throws Exception {
		Phone.extraData = new String[] { "user\t3\terin\terin123\tE1210003\t1\tactive" };
		Phone.startInEnglish(new String[] { "USERNAME: alice", "PASSWORD: alice123" });
		Phone.waitForPage(FeedScreen.class);
		Phone.key(Phone.RIGHT);
		Phone.waitForPage(FriendsForm.class);
		Phone.waitFor("the friend list", new Phone.Check() { public boolean ok() { return FriendManager.getInstance().listReceived; } });
	}

	static void waitForRow(final String text) throws Exception {
		Phone.waitFor("the row " + text, new Phone.Check() { public boolean ok() { return Phone.rowsText().contains(text); } });
	}

	@Test
	public void showsFriendsWithTheirPresence() throws Exception {
		openFriends();
		waitForRow("bob | Offline");
		Phone.Peer bob = new Phone.Peer("bob", "bob123");
		waitForRow("bob | Online");
		Phone.screenshot("target/friends-list.png");
		assertTrue(Phone.rowsText(), Phone.rowsText().indexOf("Friends") < Phone.rowsText().indexOf("bob"));
		bob.send(null, 31, 110, new byte[] { 8, 0, 0, 1, 3, 0, 1, '2' });
		waitForRow("bob | Away");
		bob.close();
		waitForRow("bob | Offline");
	}
}
