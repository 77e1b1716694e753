package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Log in over the HTTP polling transport (WapOnly): each poll is a POST carrying the mrgkie cookie; logging in again after Logout. */
public class AccountHttpLoginTest {
	@Test
	public void logsInOverHttpAndKeepsTheSessionAcrossPolls() throws Exception {
		Phone.startInEnglish(new String[] { "WapOnly: 1", "WAPInterval: 1000" });
		AccountLoginTest.logIn("alice", "alice123");
		AccountLoginTest.waitForHome();
		ServerSession session = Phone.app().manager;
		String cookie = session.sessionCookie;
		assertEquals(1, session.getConnectionType());
		assertTrue(cookie, cookie.length() == 32 && !cookie.equals("00000000000000000000000000000000"));
		final java.util.concurrent.atomic.AtomicInteger polls = AccountLogoutExitTest.outputLines("bytes sent.");
		Phone.waitFor("three polls", new Phone.Check() { public boolean ok() { return polls.get() >= 3; } });
		assertEquals(cookie, session.sessionCookie);
		assertEquals(1, session.loginState);
		assertTrue(Phone.app().loggedIn);

		// Log In again after Logout: one login, the home tabs
		Phone.menu("Logout");
		Phone.answer("Yes");
		java.util.concurrent.atomic.AtomicInteger logins = AccountLogoutExitTest.serverLogins("alice");
		AccountLoginTest.logIn("alice", "alice123");
		AccountLoginTest.waitForHome();
		assertEquals(1, logins.get());
		assertEquals(1, session.loginState);
	}
}
