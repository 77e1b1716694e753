package unnamed;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/** Quillmoor starts in MicroEmulator, asks for the language and reaches its logged-out screen. */
public class StartTest {
	@Test
	public void startsAtTheLoggedOutScreen() throws Exception {
		Phone.startInEnglish(null);
		Phone.waitForPage(OfflineScreen.class);
		assertTrue(Phone.pageText(), Phone.pageText().contains("Log In"));
		assertTrue(!Phone.app().loggedIn);

		// a key held down while the text box comes up sends its release to the box: the page must not repeat it
		org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.FIRE);
		Phone.waitFor("the text box", new Phone.Check() { public boolean ok() { return Phone.current() instanceof TextEntryBox; } });
		Displayable box = Phone.current();
		final java.lang.reflect.Field dispatcher = EventQueueThread.class.getDeclaredField("keyRepeater");
		final java.lang.reflect.Field held = KeyRepeater.class.getDeclaredField("held");
		dispatcher.setAccessible(true);
		held.setAccessible(true);
		Phone.waitFor("the key to stop repeating", new Phone.Check() { public boolean ok() throws Exception { return held.getInt(dispatcher.get(Config.instance.getQueue())) == 0; } });
		assertSame(box, Phone.current());
	}
}
