package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The feed reloads its entries every two minutes (FEED 11 per entry), without a push or Refresh, and keeps their avatars. */
public class FeedReloadTest {
	@Test
	public void entriesReloadEveryTwoMinutes() throws Exception {
		long started = System.currentTimeMillis();
		Phone.startInEnglish(new String[] { "USERNAME: alice", "PASSWORD: alice123" });
		HomeTest.waitForTabs();
		FeedTest.waitForRow("alice | Hello from Quillmoor! | 1 likes, 1 comments");
		// bob takes his like back; only his own feed is told, alice's shows it with the reload two minutes after it began
		Phone.Peer bob = new Phone.Peer("bob", "bob123");
		bob.send("like", 29, 1, "moeventfeed:Like?id=1", new Byte((byte) 0));
		bob.waitFor(29, 1);
		Phone.waitFor("the reload", 160000, new Phone.Check() { public boolean ok() throws Exception { return FeedTest.rows().indexOf("alice | Hello from Quillmoor! | 0 likes, 1 comments") >= 0; } });
		assertTrue(System.currentTimeMillis() - started > 118000);
		// the reloaded rows keep their avatars
		FeedTest.waitForAvatars();
		bob.close();
	}
}
