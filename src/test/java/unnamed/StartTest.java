package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 2: Quillmoor starts in MicroEmulator, asks for the language and reaches its logged-out screen. */
public class StartTest {
	@Test
	public void startsAtTheLoggedOutScreen() throws Exception {
		Phone.startInEnglish(null);
		Phone.waitForPage(OfflineScreen.class);
		assertTrue(Phone.pageText(), Phone.pageText().contains("Log In"));
		assertTrue(!Phone.app().loggedIn);
	}
}
