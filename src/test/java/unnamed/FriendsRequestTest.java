package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Accept or decline a friend request; delete a friend. */
public class FriendsRequestTest {
	static void waitForData(final String text, final boolean present) throws Exception {
		Phone.waitFor((present ? "" : "no ") + text + " in the data file", new Phone.Check() {
			public boolean ok() throws Exception { return Phone.data().contains(text) == present; }
		});
	}

	static void waitWithoutRow(final String text) throws Exception {
		Phone.waitFor("no row " + text, new Phone.Check() { public boolean ok() { return !Phone.rowsText().contains(text); } });
	}

	@Test
	public void acceptsDeletesAndDeclines() throws Exception {
		FriendsListTest.openFriends();
		Phone.Peer erin = new Phone.Peer("erin", "erin123");
		erin.send(null, 31, 105, "A11CE001");
		FriendsListTest.waitForRow("erin | Friend request");
		Phone.screenshot("target/friend-request.png");
		Phone.chooseRow("erin");
		Phone.menuChoose("Accept");
		waitForData("friend\talice\terin", true);
		FriendsListTest.waitForRow("erin | Online");

		Phone.menu("Delete Friend");
		FriendsAddTest.waitForAlert("Confirm to delete?");
		Phone.answer("Yes");
		waitForData("friend\talice\terin", false);
		waitWithoutRow("erin");

		erin.send(null, 31, 105, "A11CE001");
		FriendsListTest.waitForRow("erin | Friend request");
		Phone.key(Phone.UP);
		Phone.chooseRow("erin");
		Phone.menuChoose("Decline");
		waitForData("request\terin\talice", false);
		waitWithoutRow("erin");
		assertFalse(Phone.data().contains("friend\talice\terin"));
		assertTrue(Phone.rowsText().contains("bob"));
	}
}
