package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Log in with a plain (not hashed) password whose UTF-8 bytes run past the 16-byte field. */
public class AccountPlainLoginTest {
	@Test
	public void logsInWithAPlainPasswordOfMoreThan16Bytes() throws Exception {
		Phone.extraData = new String[] { "user\t3\tdagny\tålåndsøgårdsö\tDA601003\t1\tactive" };
		Phone.startInEnglish(new String[] { "HashedPassword: 0" });
		AccountLoginTest.logIn("dagny", "ålåndsøgårdsö");
		AccountLoginTest.waitForHome();
		assertTrue(Phone.app().loggedIn);
	}
}
