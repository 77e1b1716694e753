package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Vector;

import org.junit.Test;

/** Ping (buzz) a friend; a ping from the friend shows in the chat. */
public class FriendsPingTest {
	/** The texts of the chat messages on the page, one per line. */
	static String chatText() {
		StringBuffer b = new StringBuffer();
		Vector items = ((ItemScreen) Phone.page()).items;
		for (int i = 0; i < items.size(); i++) {
			Object o = ((Element) items.elementAt(i)).getData();
			if (o instanceof TransferMessage) {
				b.append(((TransferMessage) o).text).append('\n');
			}
		}
		return b.toString();
	}

	@Test
	public void pingsAFriend() throws Exception {
		FriendsListTest.openFriends();
		Phone.Peer bob = new Phone.Peer("bob", "bob123");
		FriendsListTest.waitForRow("bob | Online");
		Phone.chooseRow("bob");
		Phone.waitForPage(ChatWindow.class);
		Phone.menu("Ping");
		DataInputStream in = (DataInputStream) bob.waitFor(31, 1)[1];
		assertEquals(1, in.readInt());
		assertEquals(5, in.read());
		assertEquals(1, in.readInt());
		assertEquals(1, in.read());
		assertTrue(chatText(), chatText().contains("Ping: bob"));

		bob.send(null, 31, 1, new Integer(1), new Byte((byte) 5), new byte[] { 1 });
		Phone.waitFor("the ping from bob", new Phone.Check() { public boolean ok() { return chatText().contains("Ping!"); } });
		Phone.screenshot("target/ping.png");
	}
}
