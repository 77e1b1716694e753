package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/** Group chat rooms; their participants, Refresh List shows who joined later (group members). */
public class RoomTest {
	@Test
	public void chatsInARoomWithItsParticipants() throws Exception {
		Phone.extraData = new String[] { "room\t2\tClub\tsecret", "user\t3\tcarol\tcarol123\tCA401003\t1\tactive" };
		Phone.startInEnglish(new String[] { "USERNAME: alice", "PASSWORD: alice123" });
		Phone.waitForPage(FeedScreen.class);
		Phone.Peer bob = new Phone.Peer("bob", "bob123");
		bob.send(null, 32, 9, (byte) 0, 1, (byte) 0);
		bob.waitFor(32, 9);
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.RIGHT);
		Phone.waitFor("the portal", new Phone.Check() { public boolean ok() { return Phone.pageText().contains("Chat Rooms"); } });
		Phone.choose("Chat Rooms");
		Phone.waitFor("the rooms page", new Phone.Check() { public boolean ok() { return Phone.pageText().contains("Lobby"); } });
		Phone.choose("Lobby");
		Phone.waitForPage(ChatWindow.class);
		Phone.waitFor("the welcome", new Phone.Check() { public boolean ok() { return texts().indexOf("Welcome to Lobby.") >= 0; } });
		Phone.type("Hello room");
		assertTrue(roomText(bob, 17).endsWith("Hello room"));
		bob.send(null, 32, 12, (byte) 0, 1, (byte) 0, (byte) 0, (byte) 0, "Hi all".getBytes("UTF-8"));
		Phone.waitFor("bob's message", new Phone.Check() { public boolean ok() { return texts().indexOf("Hi all") >= 0; } });
		Phone.screenshot("target/room.png");
		Phone.menu("Participants");
		Phone.waitForPage(PeerListScreen.class);
		Phone.waitFor("both participants", new Phone.Check() { public boolean ok() { return Phone.rowsText().contains("alice") && Phone.rowsText().contains("bob"); } });
		Phone.Peer carol = new Phone.Peer("carol", "carol123");
		carol.send(null, 32, 9, (byte) 0, 1, (byte) 0);
		carol.waitFor(32, 9);
		Phone.menu("Refresh List");
		Phone.waitFor("carol, who joined later", new Phone.Check() { public boolean ok() { return Phone.rowsText().contains("carol"); } });
		Phone.screenshot("target/room-peers.png");
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitForPage(ChatWindow.class);
		Phone.key(Phone.SOFT_RIGHT);
		ChatTest.chooseWhileDrawing((ChatWindow) Phone.page(), "End Chat");
		assertTrue(roomText(bob, 19).endsWith("alice"));

		// a room with a password the link does not carry refuses the join
		Phone.waitFor("the rooms page", new Phone.Check() { public boolean ok() { return Phone.pageText().contains("Club"); } });
		Phone.choose("Club");
		Phone.waitForPage(ChatWindow.class);
		Phone.waitFor("the refusal", new Phone.Check() { public boolean ok() { return texts().indexOf("Failed to join the room.") >= 0; } });
	}

	/** The texts of the chat's message bubbles, one line each. */
	static String texts() {
		StringBuffer b = new StringBuffer();
		java.util.Vector items = ((ItemScreen) Phone.page()).items;
		for (int i = 0; i < items.size(); i++) {
			Object o = ((Element) items.elementAt(i)).getData();
			if (o instanceof TransferMessage) {
				b.append(((TransferMessage) o).text).append('\n');
			}
		}
		return b.toString();
	}

	/** The peer's next room record of this sub-type, as text. */
	static String roomText(Phone.Peer peer, int sub) throws Exception {
		DataInputStream in = (DataInputStream) peer.waitFor(32, sub)[1];
		byte[] body = new byte[in.readUnsignedShort()];
		in.readFully(body);
		return new String(body, "UTF-8");
	}
}
