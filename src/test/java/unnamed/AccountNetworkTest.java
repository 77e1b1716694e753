package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The server is unreachable at start: the network-error screen; Retry logs in once it is up. */
public class AccountNetworkTest {
	@Test
	public void retryLogsInOnceTheServerIsUp() throws Exception {
		Phone.Relay net = new Phone.Relay();
		String[] jad = net.jad();
		Phone.startInEnglish(new String[] { jad[0], jad[1], jad[2], jad[3], jad[4], jad[5], "USERNAME: alice", "PASSWORD: alice123" });
		Phone.waitForPage(NetworkErrorScreen.class);
		Phone.screenshot("target/account-neterr.png");
		assertTrue(Phone.pageText(), Phone.pageText().contains("Quillmoor cannot reach its server.") && Phone.pageText().contains("Retry"));
		assertEquals("Unable to connect to server. Please check network connection.", Phone.alertText());
		Phone.key(Phone.SOFT_RIGHT);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitForPage(NetworkErrorScreen.class);
		assertTrue(!Phone.app().loggedIn);

		net.up();
		Phone.key(Phone.SOFT_LEFT);
		AccountLoginTest.waitForHome();
		Phone.screenshot("target/account-retry.png");
		Phone.waitFor("the login", new Phone.Check() { public boolean ok() { return AccountRegisterTest.connected(); } });
		assertEquals("alice", Phone.app().currentUser);
		assertEquals(2, Phone.app().manager.getConnectionType());
	}
}
