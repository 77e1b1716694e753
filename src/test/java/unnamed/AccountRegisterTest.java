package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Register a new account (POST /register5), take note of it, logged in as it. */
public class AccountRegisterTest {
	@Test
	public void registersAndLogsInAsTheNewUser() throws Exception {
		Phone.startInEnglish(null);
		Phone.waitForPage(OfflineScreen.class);
		Phone.choose("Register");
		Phone.waitFor("the notice", new Phone.Check() { public boolean ok() { return Phone.alertText().startsWith("Please take note:"); } });
		Phone.waitForPage(FormPage.class);
		Phone.screenshot("target/account-register.png");
		String[] lines = StringUtil.split(Phone.alertText(), "\n");
		assertTrue(lines[1], lines[1].startsWith("Username: m."));
		String user = lines[1].substring("Username: ".length());
		String password = lines[2].substring("Password: ".length());
		assertTrue(Phone.data(), Phone.data().contains("\t" + user + "\t" + password + "\t"));
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals("", Phone.alertText());
		Phone.waitFor("the login", new Phone.Check() { public boolean ok() { return connected(); } });
		assertEquals(user, Phone.app().currentUser);
	}

	static boolean connected() {
		return Phone.app().loggedIn && Phone.app().manager.loginState == 1;
	}
}
