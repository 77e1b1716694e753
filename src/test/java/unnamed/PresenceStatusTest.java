package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/** Set my presence (Online, Away, Busy, Invisible); a friend sees it. */
public class PresenceStatusTest {
	/** Waits until the peer gets a friend list record (community 102) whose entry contains text. */
	static String entryWith(Phone.Peer peer, String text) throws Exception {
		while (true) {
			DataInputStream in = (DataInputStream) peer.waitFor(31, 102)[1];
			for (int n = in.readUnsignedShort(); n > 0; n--) {
				byte[] e = new byte[in.readUnsignedShort()];
				in.readFully(e);
				String entry = new String(e, "UTF-8");
				if (entry.contains(text)) {
					return entry;
				}
			}
		}
	}

	@Test
	public void friendSeesMyPresence() throws Exception {
		FriendsListTest.openFriends();
		Phone.Peer bob = new Phone.Peer("bob", "bob123");
		Phone.chooseRow("Change My Status");
		Phone.menuChoose("Away");
		assertTrue(entryWith(bob, "nickname=alice").contains("status=2"));
		assertTrue(Phone.data(), Phone.data().contains("alice\talice123\tA11CE001\t2\t"));
		Phone.chooseRow("Change My Status");
		Phone.screenshot("target/presence-menu.png");
		Phone.menuChoose("Invisible");
		assertTrue(entryWith(bob, "nickname=alice").contains("status=0"));
		Phone.chooseRow("Change My Status");
		Phone.menuChoose("Online");
		assertTrue(entryWith(bob, "nickname=alice").contains("status=1"));
	}
}
