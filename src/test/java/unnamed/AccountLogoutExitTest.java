package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Log out (the server sees it), then exit (the MIDlet ends, the page stores are dropped). */
public class AccountLogoutExitTest {
	/** Waits until the peer is told that user's status is status (community friend list record 31/102). */
	static void waitForStatus(Phone.Peer peer, String user, int status) throws Exception {
		while (true) {
			DataInputStream in = (DataInputStream) peer.waitFor(31, 102)[1];
			for (int n = in.readUnsignedShort(); n > 0; n--) {
				String entry = in.readUTF();
				if (entry.contains("nickname=" + user + "\t") && entry.contains("\tstatus=" + status + "\t")) {
					return;
				}
			}
		}
	}

	@Test
	public void logsOutThenExits() throws Exception {
		Phone.startInEnglish(null);
		Phone.Peer bob = new Phone.Peer("bob", "bob123");
		AccountLoginTest.logIn("alice", "alice123");
		AccountLoginTest.waitForHome();
		waitForStatus(bob, "alice", 1);

		Phone.menu("Logout");
		assertEquals("Confirm to logout?", Phone.alertText());
		Phone.answer("Yes");
		Phone.waitForPage(OfflineScreen.class);
		assertFalse(Phone.app().loggedIn);
		waitForStatus(bob, "alice", 0);

		// logging in again: one login (the home page's request made while it starts does not start another)
		AtomicInteger logins = serverLogins("alice");
		AccountLoginTest.logIn("alice", "alice123");
		AccountLoginTest.waitForHome();
		assertEquals(1, logins.get());
		// a page cached this session and not kept, whether or not the home pages were cached by now: exit drops it
		CacheStore.saveData("0", "mohomepage:ExitProbe", new byte[] { 1 });
		assertTrue(stores("C_", false) > 0);
		Phone.menu("Exit");
		assertEquals("Confirm to exit?", Phone.alertText());
		Phone.answer("Yes");
		Phone.waitFor("the MIDlet to end", new Phone.Check() { public boolean ok() { return MIDletBridge.getCurrentMIDlet() != Phone.app(); } });
		assertEquals(0, stores("P_", true) + stores("C_", false));
		assertEquals(CacheStore.keys.size(), stores("C_", true));
		assertEquals(1, stores("Settings", true));
	}

	/** Counts the logins of user that the server replacement (in this JVM) reports on its output from now on. */
	static AtomicInteger serverLogins(String user) {
		return outputLines("login " + user + " via ");
	}

	/** Counts the lines holding part that the server replacement and the app's log (in this JVM) write from now on. */
	static AtomicInteger outputLines(final String part) {
		final AtomicInteger n = new AtomicInteger();
		System.setOut(new java.io.PrintStream(System.out, true) {
			public void println(String line) {
				if (line.indexOf(part) >= 0) {
					n.incrementAndGet();
				}
				super.println(line);
			}
		});
		return n;
	}

	/** How many record stores whose name starts with prefix; the kept ones (CacheStore.keys) only with kept. */
	static int stores(String prefix, boolean kept) {
		String[] names = RecordStore.listRecordStores();
		int n = 0;
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].startsWith(prefix) && (kept || !CacheStore.keys.containsKey(names[i]))) {
				n++;
			}
		}
		return n;
	}
}
