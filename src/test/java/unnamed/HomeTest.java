package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The home tabs (mohomepage:ShowHomeTabs): the tab strip, switch tabs, Refresh, Home Screen. */
public class HomeTest {
	/** Waits for the home screen: the feed tab with the strip of three tabs. */
	static void waitForTabs() throws Exception {
		Phone.waitForPage(FeedScreen.class);
		Phone.waitFor("the home tabs", new Phone.Check() {
			public boolean ok() {
				Carousel c = ((FormPage) Config.instance.getHome()).getFirstContainer();
				return c.items.size() == 3 && ((FormPage) Phone.page()).hasTabStrip() && Phone.page().alert == null;
			}
		});
	}

	static void waitForText(final String text) throws Exception {
		Phone.waitFor(text, new Phone.Check() { public boolean ok() { return Phone.pageText().contains(text); } });
	}

	static String tabs() {
		Carousel c = ((FormPage) Config.instance.getHome()).getFirstContainer();
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < c.items.size(); i++) {
			b.append(((ItemImages) c.items.elementAt(i)).name).append(i == c.selectedIndex ? "*" : "").append(' ');
		}
		return b.toString();
	}

	@Test
	public void tabsSwitchRefreshAndGoHome() throws Exception {
		Phone.startInEnglish(new String[] { "USERNAME: alice", "PASSWORD: alice123" });
		waitForTabs();
		assertEquals("Feed* Friends Portal ", tabs());
		Phone.key(Phone.RIGHT);
		Phone.waitForPage(FriendsForm.class);
		Phone.key(Phone.RIGHT);
		waitForText("Hello, alice");
		Phone.key(Phone.LEFT);
		Phone.waitForPage(FriendsForm.class);
		Phone.key(Phone.LEFT);
		Phone.waitForPage(FeedScreen.class);
		Phone.key(Phone.LEFT);
		waitForPortalTab(null);
		Phone.screenshot("target/home-portal.png");
		// a held Down repeats until it is let go, also with MicroEmulator's MIDletTimer, whose cancel() does not stop a
		// repeating task that has run: the timer here never stops one
		java.lang.reflect.Field dispatcher = EventQueueThread.class.getDeclaredField("keyRepeater");
		java.lang.reflect.Field timerField = KeyRepeater.class.getDeclaredField("timer");
		dispatcher.setAccessible(true);
		timerField.setAccessible(true);
		java.util.Timer timer = new java.util.Timer() {
			public void schedule(final java.util.TimerTask task, long delay, long period) {
				super.schedule(new java.util.TimerTask() { public void run() { task.run(); } }, delay, period);
			}
		};
		timerField.set(dispatcher.get(Config.instance.getQueue()), timer);
		final java.util.Vector items = ((ItemScreen) Phone.page()).items;
		final int start = items.indexOf(((ItemScreen) Phone.page()).getFocusedItem());
		Phone.hold(Phone.DOWN, "the focus three rows down", new Phone.Check() { public boolean ok() { return items.indexOf(((ItemScreen) Phone.page()).getFocusedItem()) >= start + 3; } });
		String focusAtRelease = Phone.focusText();
		final boolean[] later = { false };
		timer.schedule(new java.util.TimerTask() { public void run() { later[0] = true; } }, 450);
		Phone.waitFor("three repeat periods", new Phone.Check() { public boolean ok() { return later[0]; } });
		Phone.waitForKeys();
		assertEquals(focusAtRelease, Phone.focusText());
		// Refresh (mohomepage:Refresh?force=1): the home tabs load again; the portal tab stays chosen, with a new page
		final Config before = Phone.page();
		Phone.choose("Refresh");
		waitForPortalTab(before);
		// a page opened from the tab has no tab strip; its menu's Home Screen goes back to the home tabs
		Phone.choose("People");
		Phone.waitFor("the people page", new Phone.Check() { public boolean ok() { return "Find People".equals(Phone.page().title); } });
		assertTrue(!((FormPage) Phone.page()).hasTabStrip());
		Phone.menu("Home Screen");
		waitForPortalTab(null);
	}

	/** Waits for a portal page other than before, in the home tabs with the Portal tab chosen. */
	static void waitForPortalTab(final Config before) throws Exception {
		Phone.waitFor("the portal tab", new Phone.Check() {
			public boolean ok() {
				return Phone.page() != before && Phone.pageText().contains("Hello, alice") && "Feed Friends Portal* ".equals(tabs())
						&& ((FormPage) Phone.page()).hasTabStrip();
			}
		});
	}
}
