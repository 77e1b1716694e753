package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Log in from the logged-out screen; a wrong password. */
public class AccountLoginTest {
	/** Types user and password into the logged-out screen's fields and chooses Log In. */
	static void logIn(String user, String password) throws Exception {
		Phone.waitForPage(OfflineScreen.class);
		for (int i = 0; i < 6; i++) {
			Phone.key(Phone.UP);
		}
		Phone.choose("field:");
		Phone.type(user);
		Phone.key(Phone.DOWN);
		Phone.type(password);
		Phone.choose("Log In");
	}

	/** Waits for the home screen: a server page that stays, with no box over it, for a second. */
	static void waitForHome() throws Exception {
		Phone.waitForPage(FormPage.class);
		final Object[] last = { null, null };
		Phone.waitFor("the home page to settle", new Phone.Check() {
			public boolean ok() {
				if (Phone.page() != last[0] || Phone.alertText().length() > 0) {
					last[0] = Phone.page();
					last[1] = new Long(System.currentTimeMillis());
				}
				return Phone.page() instanceof FormPage && System.currentTimeMillis() - ((Long) last[1]).longValue() > 1000;
			}
		});
	}

	@Test
	public void logsInAndAWrongPasswordClearsTheStoredOne() throws Exception {
		Phone.startInEnglish(null);
		logIn("alice", "alice123");
		waitForHome();
		assertTrue(Phone.app().loggedIn);
		assertEquals("alice123", Settings.get("PASSWORD_alice"));
		Phone.screenshot("target/account-login.png");

		Phone.menu("Logout");
		Phone.answer("Yes");
		logIn("alice", "wrong");
		Phone.waitFor("the message", new Phone.Check() { public boolean ok() { return Phone.alertText().length() > 0; } });
		Phone.screenshot("target/account-wrong.png");
		assertEquals("Unable to login. Please check username and password.", Phone.alertText());
		assertEquals("", Settings.get("PASSWORD_alice"));
		assertEquals("0", Settings.get("LANG_IDX"));
		assertTrue(Phone.page() instanceof OfflineScreen && !Phone.app().loggedIn);
	}
}
