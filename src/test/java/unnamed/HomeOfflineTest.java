package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Home tabs: the home page is kept as homepage<user>; after a restart with the server out of reach the
 * home tabs show from there. The second run is a new JVM on the same record stores (Phone.restart).
 */
public class HomeOfflineTest {
	@Test
	public void homeShowsFromTheKeptPageWhenOffline() throws Exception {
		if (Phone.rms == null) {
			Phone.rms = "target/rms-" + System.nanoTime();
			Phone.startInEnglish(new String[] { "USERNAME: alice", "PASSWORD: alice123" });
			HomeTest.waitForTabs();
			Phone.waitFor("the kept home page", new Phone.Check() { public boolean ok() { return FileStore.read("homepagealice") != null; } });
			Phone.menu("Exit");
			Phone.answer("Yes");
			Phone.waitFor("the MIDlet to end", new Phone.Check() { public boolean ok() { return org.microemu.MIDletBridge.getCurrentMIDlet() != Phone.app(); } });
			Phone.restart(HomeOfflineTest.class);
			return;
		}
		// the second run: the server is out of reach
		Phone.start(new String[] { "SvrI: socket://127.0.0.1:1", "RMA1: ", "RMW1: " });
		Phone.waitFor("the connection to fail", new Phone.Check() { public boolean ok() { return Phone.alertText().indexOf("Unable to connect") >= 0; } });
		Phone.key(Phone.SOFT_RIGHT);
		HomeTest.waitForTabs();
		Phone.screenshot("target/offline.png");
		assertTrue(!Phone.app().isOnline());
		assertEquals(3, ((FormPage) Config.instance.getHome()).getFirstContainer().items.size());
		Phone.key(Phone.RIGHT);
		Phone.waitForPage(FriendsForm.class);
	}
}
