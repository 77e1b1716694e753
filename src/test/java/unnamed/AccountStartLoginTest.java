package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Log in at start. The first start logs in with the JAD's USERNAME/PASSWORD; Auto login for me
 * ($:AUTO_LOGIN) keeps DEFAULT_USER; after a restart the saved default user is logged in at start.
 */
public class AccountStartLoginTest {
	@Test
	public void logsInAtStart() throws Exception {
		if (System.getProperty("quillmoor.rms") != null) {
			// the phone switched on again, the JAD without an account
			Phone.start(null);
			AccountLoginTest.waitForHome();
			Phone.screenshot("target/account-restart.png");
			assertEquals("alice", Phone.app().currentUser);
			Phone.waitFor("the login", new Phone.Check() { public boolean ok() { return AccountRegisterTest.connected(); } });
			return;
		}
		Phone.rms = "target/rms-" + System.nanoTime();
		Phone.startInEnglish(new String[] { "USERNAME: alice", "PASSWORD: alice123" });
		AccountLoginTest.waitForHome();
		Phone.waitFor("the login", new Phone.Check() { public boolean ok() { return AccountRegisterTest.connected(); } });
		assertEquals("alice", Phone.app().currentUser);
		assertEquals("alice", Settings.get("LAST_USER"));

		Phone.menu("Settings");
		AccountLoginTest.waitForHome();
		Phone.waitFor("the Settings page", new Phone.Check() { public boolean ok() { return Phone.pageText().contains("General Settings"); } });
		Phone.choose("General Settings");
		Phone.waitForPage(GeneralSettings.class);
		Phone.choose("Auto login for me");
		assertEquals("", Settings.get("DEFAULT_USER"));
		Phone.key(Phone.FIRE);
		assertEquals("alice", Settings.get("DEFAULT_USER"));
		Phone.screenshot("target/account-autologin.png");
		Phone.key(Phone.SOFT_RIGHT);
		AccountLoginTest.waitForHome();
		Phone.key(Phone.SOFT_RIGHT);
		AccountLoginTest.waitForHome();
		Phone.menu("Exit");
		Phone.answer("Yes");
		Phone.restart(getClass());
	}
}
