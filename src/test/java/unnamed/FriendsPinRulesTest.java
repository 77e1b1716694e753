package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Adding by PIN: my own PIN is refused; the PIN of someone whose request waits makes us friends. */
public class FriendsPinRulesTest {
	@Test
	public void ownPinAndWaitingRequest() throws Exception {
		FriendsListTest.openFriends();
		Phone.Peer erin = new Phone.Peer("erin", "erin123");
		erin.send(null, 31, 105, "A11CE001");
		FriendsListTest.waitForRow("erin | Friend request");
		Phone.choose("Add Friend");
		Phone.waitForPage(AddFriendScreen.class);
		FriendsAddTest.addByPin("A11CE001");
		FriendsAddTest.waitForAlert("This is your own PIN.");
		Phone.key(Phone.FIRE);
		Phone.key(Phone.UP);
		FriendsAddTest.addByPin("E1210003");
		FriendsAddTest.waitForAlert("You are now friends with erin.");
		assertTrue(Phone.data().contains("friend\talice\terin"));
		Phone.key(Phone.FIRE);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitForPage(FriendsForm.class);
		FriendsListTest.waitForRow("erin | Online");
	}
}
