package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit on the "Loading..." splash screen ends the MIDlet. */
public class AccountSplashExitTest {
	@Test
	public void splashExitEndsTheMidlet() throws Exception {
		Phone.start(null);
		Phone.waitFor("the language menu", new Phone.Check() { public boolean ok() { return Config.instance != null && Config.instance.isMenuOpen(); } });
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(Phone.app().screen, Phone.page());
		assertEquals("Exit", Phone.page().getRightSoftKeyLabel());
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("the MIDlet to end", new Phone.Check() { public boolean ok() { return MIDletBridge.getCurrentMIDlet() != Phone.app(); } });
	}
}
