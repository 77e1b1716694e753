package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The phone book (the PIM stand-in) with the server's "Phone Book & SMS" page. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PimContactsTest {
	@BeforeClass
	public static void start() throws Exception {
		startAsAlice(null);
		Files.write(pim().toPath(), "FN=Maya Lindqvist\tTEL;16=+46701234567\n".getBytes("UTF-8"), java.nio.file.StandardOpenOption.APPEND);
	}

	/** Starts logged in as alice with Eve Fox and Gus Hall in the phone book; waits until the home page has loaded. */
	static void startAsAlice(String jadLine) throws Exception {
		Phone.startInEnglish(jadLine == null ? new String[] { "USERNAME: alice", "PASSWORD: alice123" }
				: new String[] { "USERNAME: alice", "PASSWORD: alice123", jadLine });
		Files.write(pim().toPath(), "FN=Eve Fox\tTEL;16=5550303\nFN=Gus Hall\tEMAIL=gus@example.com\n".getBytes("UTF-8"));
		SettingsTest.waitForHome();
	}

	static File pim() {
		return new File(Phone.dir, "pim-contacts.txt");
	}

	/** Opens the server's "Phone Book & SMS" page (a moapp: link, as the portal's). */
	static void phonePage() throws Exception {
		ItemScreen.dispatchUrlCommand("moapp:moportal:Phone");
		Phone.waitFor("the phone page", new Phone.Check() { public boolean ok() { return Phone.pageText().contains("Back Up Phone Book") && Phone.alertText().equals(""); } });
	}

	static void waitForText(final String text) throws Exception {
		Phone.waitFor(text, new Phone.Check() { public boolean ok() { return Phone.pageText().contains(text); } });
	}

	static void waitForAlert(final String text) throws Exception {
		Phone.waitFor("the message " + text, new Phone.Check() { public boolean ok() { return Phone.alertText().contains(text); } });
	}

	/** Moves the focus to the friend picker's row of name and fires it. */
	static void pickFriend(String name) throws Exception {
		Phone.waitForPage(PickerForm.class);
		for (int i = 0; i < 10; i++) {
			Element e = ((ItemScreen) Phone.page()).getFocusedItem();
			if (e instanceof FriendEntry && ((FriendEntry) e).getLine(0).equals(name)) {
				Phone.key(Phone.FIRE);
				return;
			}
			Phone.key(Phone.DOWN);
		}
		throw new AssertionError("no friend " + name + " to pick");
	}

	/** Without a phone book (no PIM on the phone) both jobs tell the user so. */
	@Test
	public void a_saysWhenThePhoneHasNoPhoneBook() throws Exception {
		System.clearProperty("microedition.pim.version");
		try {
			phonePage();
			Phone.choose("Back Up Phone Book");
			waitForAlert("Importing of contacts not supported by phone.");
			Phone.key(Phone.FIRE);
			Phone.choose("Restore Phone Book");
			waitForAlert("Writing to contact list is not supported by the phone.");
			Phone.key(Phone.FIRE);
		} finally {
			System.setProperty("microedition.pim.version", "1.0");
		}
	}

	/** From the portal, Back Up Phone Book lists the phone's contacts; Upload sends them to the server. */
	@Test
	public void b_uploadsThePhoneBook() throws Exception {
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitForPage(FeedScreen.class);
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.RIGHT);
		waitForText("Phone Book & SMS");
		Phone.choose("Phone Book & SMS");
		waitForText("Back Up Phone Book");
		Phone.choose("Back Up Phone Book");
		Phone.waitForPage(ContactsPage.class);
		assertEquals("Eve Fox\nGus Hall\nMaya Lindqvist\n", Phone.pageText());
		Phone.screenshot("target/pim-upload.png");
		Phone.menu("Upload");
		waitForText("3 contacts received, 3 new.");
		assertTrue(Phone.data().contains("contact\talice\tEve Fox\t\t5550303\t\t\n"));
		assertTrue(Phone.data().contains("contact\talice\tGus Hall\tgus@example.com\t\t\t\n"));
	}

	/** Restore Phone Book writes the server's contacts the phone lacks and says how many. */
	@Test
	public void c_downloadsIntoThePhoneBook() throws Exception {
		phonePage();
		Phone.choose("Restore Phone Book");
		waitForAlert("2 new contacts saved to the phone.");
		Phone.screenshot("target/pim-download.png");
		String book = new String(Files.readAllBytes(pim().toPath()), "UTF-8");
		assertTrue(book, book.contains("FN=Carol Diaz\tN=Diaz,Carol,,,\tTEL;16=5550101\tEMAIL=carol@example.com\n"));
		assertTrue(book, book.contains("FN=Dan Evans\tN=Evans,Dan,,,\tTEL;512=5550202\tTEL;16=5550102\n"));
		assertEquals(5, book.split("\n").length);
		Phone.key(Phone.FIRE);
		waitForText("Back Up Phone Book");
	}

	/** A page script picks one phone contact; only contacts with a mobile number are offered. */
	@Test
	public void d_picksAPhoneContact() throws Exception {
		phonePage();
		Phone.choose("Invite a Phone Contact");
		Phone.waitForPage(ContactsPage.class);
		assertTrue(Phone.pageText(), !Phone.pageText().contains("Gus Hall"));
		Phone.choose("Eve Fox");
		waitForText("Invite Eve Fox");
	}

	/** A page script picks several phone contacts; the server's page is built from the choice; an invite goes to the number as the phone book has it. */
	@Test
	public void e_picksPhoneContacts() throws Exception {
		phonePage();
		Phone.choose("Invite Phone Contacts");
		Phone.waitForPage(ContactsPage.class);
		Phone.choose("Eve Fox");
		Phone.choose("Gus Hall");
		Phone.choose("Maya Lindqvist");
		Phone.menu("Done");
		waitForText("Gus Hall has no mobile number.");
		assertTrue(Phone.pageText().contains("Invite Eve Fox"));
		Phone.screenshot("target/pim-picked.png");
		Phone.choose("Invite Maya Lindqvist");
		Phone.waitFor("the invite in the outbox", new Phone.Check() { public boolean ok() throws Exception { return SmsTest.outbox().length() > 0; } });
		assertEquals("+46701234567\tJoin me on Quillmoor! My PIN is A11CE001\n", SmsTest.outbox());
		waitForText("Invitation sent to +46701234567.");
	}

	/** A page script picks friends; the server posts a greeting to them. */
	@Test
	public void f_picksFriends() throws Exception {
		phonePage();
		Phone.choose("Greet Friends");
		pickFriend("bob");
		Phone.menu("Done");
		waitForText("Posted: Hello, bob!");
		assertTrue(Phone.data().contains("\talice\t"));
		assertTrue(Phone.data().contains("Hello, bob!\n"));
	}

	/** A page script adds a picked friend to the phone book. */
	@Test
	public void g_addsAFriendToThePhoneBook() throws Exception {
		phonePage();
		Phone.choose("Add a Friend to Phone Book");
		pickFriend("bob");
		waitForText("bob is added to your phone book.");
		Phone.waitFor("bob in the phone book", new Phone.Check() {
			public boolean ok() throws Exception { return new String(Files.readAllBytes(pim().toPath()), "UTF-8").contains("FN=bob\t"); }
		});
		assertTrue(new String(Files.readAllBytes(pim().toPath()), "UTF-8").contains("EMAIL=bob@quillmoor.example\n"));
	}
}
