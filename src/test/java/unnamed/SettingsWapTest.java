package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The connection type chosen before login (WAP: the HTTP polling transport), on a phone without a camera. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsWapTest {
	/** On the logged-out screen: opens the Connection type row and chooses type. */
	static void chooseConnectionType(final String type) throws Exception {
		for (int i = 0; i < 10 && !(((ItemScreen) Phone.page()).getFocusedItem() instanceof ConnectionSetting); i++) {
			Phone.key(Phone.DOWN);
		}
		Phone.key(Phone.FIRE);
		SettingsTest.option(type);
		final ConnectionSetting row = (ConnectionSetting) ((ItemScreen) Phone.page()).getFocusedItem();
		Phone.waitFor("the row showing " + type, new Phone.Check() { public boolean ok() { return type.equals(row.getValueString()); } });
	}

	@Test
	public void a_logsInAndChatsOverWap() throws Exception {
		System.setProperty("supports.video.capture", "false"); // this phone has no camera (for b_)
		Phone.startInEnglish(new String[] { "WAPInterval: 2000" });
		Phone.waitForPage(OfflineScreen.class);
		chooseConnectionType("WAP");
		assertEquals("1", Settings.get("CONNECTION_TYPE"));
		Phone.screenshot("target/settings-wap-login.png");
		Phone.Peer bob = new Phone.Peer("bob", "bob123");
		AccountLoginTest.logIn("alice", "alice123");
		SettingsTest.waitForHome();
		assertEquals(1, Phone.app().manager.getConnectionType());

		Phone.key(Phone.RIGHT);
		Phone.waitFor("bob online in the friends list", new Phone.Check() { public boolean ok() { return Phone.rowsText().contains("bob | Online"); } });
		Phone.chooseRow("bob");
		Phone.waitForPage(ChatWindow.class);
		Phone.type("Hello over WAP");
		assertEquals("Hello over WAP", ChatTest.action(bob, 0)[2]);
		bob.send("b1", 31, 1, 1, (byte) 0, "Hi Alice, polled".getBytes("UTF-8"));
		Phone.waitFor("bob's text", new Phone.Check() { public boolean ok() { return ChatTest.message("Hi Alice, polled") != null; } });
		Phone.screenshot("target/settings-wap-chat.png");
		bob.close();
	}

	@Test
	public void b_withoutACameraTheCameraRowSaysSo() throws Exception {
		for (int i = 0; i < 5 && !(Phone.page() instanceof FeedScreen); i++) {
			Phone.key(Phone.SOFT_RIGHT);
		}
		Phone.menu("Settings");
		SettingsTest.openGeneralSettings();
		SettingsTest.shows("Camera", "");
		Phone.choose("Camera");
		Phone.waitFor("the message", new Phone.Check() { public boolean ok() { return Phone.alertText().length() > 0; } });
		assertEquals("Your device does not support this function.", Phone.alertText());
		Phone.screenshot("target/settings-no-camera.png");
	}
}
