package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The server's side of the connection is lost; the keep-alive heartbeat finds it out, the client
 * logs in again, and a post written meanwhile (kept in PendingStore) is sent after that login.
 */
public class AccountDropTest {
	@Test
	public void reloginsAfterADropAndSendsWhatWasQueued() throws Exception {
		final Phone.Relay net = new Phone.Relay();
		net.up();
		String[] jad = net.jad();
		Phone.startInEnglish(new String[] { jad[0], jad[1], jad[2], jad[3], jad[4], jad[5], "KeepAlive: 1000" });
		AccountLoginTest.logIn("alice", "alice123");
		AccountLoginTest.waitForHome();
		Phone.waitFor("the login", new Phone.Check() { public boolean ok() { return AccountRegisterTest.connected(); } });
		assertEquals(1, net.connections);

		net.lose();
		Phone.waitFor("a new login attempt", new Phone.Check() { public boolean ok() { return net.connections == 2; } });
		assertEquals(2, Phone.app().manager.loginState);
		Phone.choose("field:");
		Phone.type("Written while the link was down");
		Phone.waitFor("the post kept", new Phone.Check() { public boolean ok() { return new PendingStore("alice").pendingIds() != null; } });
		assertTrue(!Phone.data().contains("Written while"));

		net.up();
		Phone.waitFor("the login again", new Phone.Check() { public boolean ok() { return AccountRegisterTest.connected(); } });
		Phone.waitFor("the post on the server", new Phone.Check() { public boolean ok() throws Exception { return Phone.data().contains("\tWritten while the link was down"); } });
		assertEquals(3, net.connections);
	}
}
