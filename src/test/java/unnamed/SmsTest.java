package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** SMS invites, the tel:, sms: and autosms: links, copy/paste/clear; the stand-in's outbox. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsTest {
	static final Vector requests = new Vector();

	@BeforeClass
	public static void start() throws Exception {
		org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				requests.addElement(text);
			}
		});
		PimContactsTest.startAsAlice(null);
	}

	static String outbox() throws Exception {
		File f = new File(Phone.dir, "sms-outbox.txt");
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
	}

	static TextEntryBox textBox() throws Exception {
		Phone.waitFor("a text box", new Phone.Check() { public boolean ok() { return Phone.current() instanceof TextEntryBox; } });
		return (TextEntryBox) Phone.current();
	}

	/** Pick a phone contact, edit the invite; the page's signature is added; urlAfter shows who got it. */
	@Test
	public void a_invitesFromThePhoneBook() throws Exception {
		PimContactsTest.phonePage();
		Phone.choose("Invite from Phone Book");
		Phone.waitForPage(ContactsPage.class);
		Phone.choose("Eve Fox");
		Phone.menu("Done");
		TextEntryBox box = textBox();
		assertEquals("Send SMS to 5550303", box.getTitle());
		box.setString(box.getString() + " See you there.");
		Phone.command("OK");
		PimContactsTest.waitForText("Invitation sent to 5550303.");
		Phone.screenshot("target/sms-invited.png");
		assertEquals("5550303\tJoin me on Quillmoor! My PIN is A11CE001 See you there. - alice\n", outbox());
	}

	/** A picked contact without a mobile number leaves no one to send to. */
	@Test
	public void b_saysWhenThereIsNoNumber() throws Exception {
		PimContactsTest.phonePage();
		Phone.choose("Invite from Phone Book");
		Phone.waitForPage(ContactsPage.class);
		Phone.choose("Gus Hall");
		Phone.menu("Done");
		PimContactsTest.waitForAlert("No recipients.");
		assertEquals(1, outbox().split("\n").length);
		Phone.key(Phone.FIRE);
	}

	/** An invite to the page's number is sent without editing; urlOnSuccess follows. */
	@Test
	public void c_invitesANumberWithoutEditing() throws Exception {
		PimContactsTest.phonePage();
		Phone.choose("Invite Carol Diaz");
		PimContactsTest.waitForText("Invitation sent to 5550101.");
		assertTrue(outbox().endsWith("5550101\tJoin me on Quillmoor! My PIN is A11CE001\n"));
	}

	/** An sms: link opens the message to edit, adds its extra text, sends it and reports it to the server. */
	@Test
	public void d_textsFromAnSmsLink() throws Exception {
		PimContactsTest.phonePage();
		Phone.choose("Text Help");
		TextEntryBox box = textBox();
		assertEquals("Send SMS to 5550100", box.getTitle());
		Phone.command("OK");
		PimContactsTest.waitForAlert("SMS sent to 5550100.");
		assertTrue(outbox().endsWith("5550100\tHello Quillmoor - alice\n"));
		Phone.waitFor("the report", new Phone.Check() { public boolean ok() throws Exception { return Phone.data().contains("\t5550100\t0\tHello Quillmoor - alice\n"); } });
	}

	/** An autosms: link sends at once and reports it. */
	@Test
	public void e_sendsAnAutoSms() throws Exception {
		PimContactsTest.phonePage();
		Phone.choose("Quick Hello");
		PimContactsTest.waitForAlert("SMS sent to 5550100.");
		assertTrue(outbox().endsWith("5550100\tHello from alice\n"));
		Phone.waitFor("the report", new Phone.Check() { public boolean ok() throws Exception { return Phone.data().contains("\t5550100\t0\tHello from alice\n"); } });
	}

	/** A tel: link asks the phone to call. */
	@Test
	public void f_callsFromATelLink() throws Exception {
		PimContactsTest.phonePage();
		Phone.choose("Call Help");
		Phone.waitFor("the call", new Phone.Check() { public boolean ok() { return requests.contains("MIDlet requests that the device handle the following URL: tel:5550100"); } });
	}

	/** Copy, Clear and Paste in a text box go through the shared clipboard. */
	@Test
	public void g_copiesClearsAndPastes() throws Exception {
		PimContactsTest.phonePage();
		Phone.choose("Text Help");
		TextEntryBox box = textBox();
		Phone.command("Copy");
		Phone.command("Clear");
		assertEquals("", box.getString());
		Phone.command("Paste");
		Phone.command("Paste");
		assertEquals("Hello QuillmoorHello Quillmoor", box.getString());
		Phone.command("Back");
		Phone.waitFor("the page", new Phone.Check() { public boolean ok() { return !(Phone.current() instanceof TextEntryBox); } });
	}
}
