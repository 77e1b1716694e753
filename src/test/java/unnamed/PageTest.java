package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Server pages over the browser service: browse (a link, Back, Refresh, Stop, the page's images) and
 * forms (a text field, a date through DatePickerForm, a hidden value, quickinput, a form missing its title).
 */
public class PageTest {
	static void waitForTitle(final String title) throws Exception {
		Phone.waitFor("the page " + title, new Phone.Check() { public boolean ok() { return title.equals(Phone.page().title) && !((ItemScreen) Phone.page()).items.isEmpty(); } });
	}

	/** From the home tabs to the portal tab, then fire the portal's link label (a page in a new browser session). */
	static void portal(String label) throws Exception {
		Phone.menu("Home Screen");
		HomeTest.waitForText("Hello, alice");
		Phone.choose(label);
	}

	static ListItem2 row(String title) {
		java.util.Vector items = ((ItemScreen) Phone.page()).items;
		for (int i = 0; i < items.size(); i++) {
			if (items.elementAt(i) instanceof ListItem2 && ((ListItem2) items.elementAt(i)).getTitle().equals(title)) {
				return (ListItem2) items.elementAt(i);
			}
		}
		throw new AssertionError("no row " + title + " on " + Phone.page().title);
	}

	@Test
	public void browseAndForms() throws Exception {
		Phone.startInEnglish(new String[] { "USERNAME: alice", "PASSWORD: alice123" });
		HomeTest.waitForTabs();
		Phone.key(Phone.LEFT);
		HomeTest.waitForText("Hello, alice");

		// browse: a link, its page with its pictures, a link on it, Back, Refresh
		Phone.choose("News Feed");
		waitForTitle("News Feed");
		final Config feed = Phone.page();
		Phone.waitFor("the avatars", new Phone.Check() { public boolean ok() { return row("bob").getImage() != null && row("alice").getImage() != null; } });
		Phone.screenshot("target/i4-page-news.png");
		Phone.choose("bob");
		waitForTitle("Post");
		Phone.key(Phone.SOFT_RIGHT);
		waitForTitle("News Feed");
		assertEquals("Back", Phone.page().rightLabel());
		Phone.waitFor("the page loaded again", new Phone.Check() { public boolean ok() { return !((FormPage) Phone.page()).browser.hasPendingLoad(); } });
		Phone.menu("Refresh");
		Phone.waitFor("the page again", new Phone.Check() { public boolean ok() { return "News Feed".equals(Phone.page().title) && Phone.pageText().contains("Post a Status"); } });

		// Stop: the slow page does not come
		portal("Slow Page");
		Phone.waitFor("the slow page loading", new Phone.Check() { public boolean ok() { return Phone.page() instanceof FormPage && ((FormPage) Phone.page()).browser.hasPendingLoad(); } });
		java.lang.reflect.Field pending = BrowserSession.class.getDeclaredField("pendingLoadId");
		pending.setAccessible(true);
		final String requestId = (String) pending.get(((FormPage) Phone.page()).browser);
		Phone.menu("Stop");
		assertTrue(!((FormPage) Phone.page()).browser.hasPendingLoad());
		java.lang.reflect.Field bankListeners = Bank.class.getDeclaredField("listeners");
		bankListeners.setAccessible(true);
		final java.util.Hashtable listeners = (java.util.Hashtable) bankListeners.get(Bank.getInstance());
		assertTrue(!listeners.containsKey(requestId));
		listeners.put(requestId, "mark"); // the bank takes it off when it hands the stopped page's answer over
		Phone.waitFor("the stopped page's answer", new Phone.Check() { public boolean ok() { return !listeners.containsKey(requestId); } });
		assertTrue(Phone.pageText(), ((ItemScreen) Phone.page()).items.isEmpty());
		Phone.menu("Refresh");
		HomeTest.waitForText("This page took three seconds.");

		// a form: text field, date, hidden value; the answer page is made of them
		portal("Plan a Meeting");
		waitForTitle("Plan a Meeting");
		final Config form = Phone.page();
		Phone.choose("field:");
		Phone.type("Lunch with bob");
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.waitFor("the date picker", new Phone.Check() { public boolean ok() { return Phone.current() instanceof DatePickerForm; } });
		java.lang.reflect.Field dateField = DatePickerForm.class.getDeclaredField("dateField");
		dateField.setAccessible(true);
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.set(2024, 4, 17, 12, 0, 0);
		((javax.microedition.lcdui.DateField) dateField.get(Phone.current())).setDate(c.getTime());
		Phone.command("OK");
		Phone.waitFor("the form", new Phone.Check() { public boolean ok() { return Phone.current() instanceof javax.microedition.lcdui.Canvas; } });
		Phone.screenshot("target/i4-page-form.png");
		Phone.choose("ActionElement");
		waitForTitle("Meeting Saved");
		assertEquals("Lunch with bob\nOn Fri 17 May 2024\nKind: meeting\nPlan Another\n", Phone.pageText());

		// the same form without its title: no page comes back, the form stays as it was filled in
		Phone.key(Phone.SOFT_RIGHT);
		waitForTitle("Plan a Meeting");
		Phone.choose("ActionElement");
		Phone.waitFor("the empty answer", new Phone.Check() { public boolean ok() { return !((FormPage) Phone.page()).browser.hasPendingLoad(); } });
		assertEquals("Plan a Meeting", Phone.page().title);

		// quickinput: the text from the phone's text box is posted to the page's url
		portal("Post a Status");
		waitForTitle("Post a Status");
		Phone.choose("Quick Post");
		Phone.waitFor("the text box", new Phone.Check() { public boolean ok() { return Phone.current() instanceof TextEntryBox; } });
		assertEquals("Please input text", ((TextEntryBox) Phone.current()).getTitle());
		((TextEntryBox) Phone.current()).setString("Quick hello");
		Phone.command("OK");
		waitForTitle("Posted");
		assertTrue(Phone.pageText().contains("Posted: Quick hello"));
		assertTrue(Phone.data().contains("\tQuick hello\n"));
	}
}
