package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/** Add a friend by PIN and show my PIN and copy it; unknown PINs and friends already listed get messages. */
public class FriendsAddTest {
	static void addByPin(String pin) throws Exception {
		Phone.choose("field:");
		Phone.type(pin);
		Phone.choose("Add Friend");
	}

	static void waitForAlert(final String text) throws Exception {
		Phone.waitFor("the alert " + text, new Phone.Check() { public boolean ok() { return Phone.alertText().contains(text); } });
	}

	@Test
	public void addsAFriendByPin() throws Exception {
		FriendsListTest.openFriends();
		Phone.Peer erin = new Phone.Peer("erin", "erin123");
		Phone.choose("Add Friend");
		Phone.waitForPage(AddFriendScreen.class);
		assertTrue(Phone.pageText(), Phone.pageText().contains("Ask your friends to add you by your PIN:\nA11CE001"));
		addByPin("E1210003");
		waitForAlert("Request has been sent to erin");
		Phone.screenshot("target/add-friend.png");
		DataInputStream in = (DataInputStream) erin.waitFor(31, 1)[1];
		in.readInt();
		assertEquals(3, in.read());
		byte[] request = new byte[in.readInt()];
		in.readFully(request);
		assertTrue(new String(request, "UTF-8"), new String(request, "UTF-8").contains("nickname=alice"));
		assertTrue(Phone.data().contains("request\talice\terin"));

		Phone.key(Phone.FIRE);
		Phone.key(Phone.UP);
		addByPin("12345678");
		waitForAlert("12345678 is not a valid PIN");
		Phone.key(Phone.FIRE);
		Phone.key(Phone.UP);
		addByPin("B0B00002");
		waitForAlert("This friend is already in your list.");
		Phone.key(Phone.FIRE);
		Phone.choose("A11CE001");
		Phone.menuChoose("Copy");
		assertEquals("A11CE001", TextEntryBox.clipboard);
	}
}
