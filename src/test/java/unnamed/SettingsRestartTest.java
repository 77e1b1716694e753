package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * What the settings change is kept in Settings across a restart. The first run changes the settings and
 * exits; the phone starts again in a new JVM with the same record stores (MicroEmulator's file RMS) and shows them.
 */
public class SettingsRestartTest {
	@Test
	public void settingsAreKeptAcrossARestart() throws Exception {
		System.setProperty("video.snapshot.encodings", "encoding=jpeg&width=320&height=240 encoding=jpeg&width=640&height=480");
		if (Phone.rms == null) {
			Phone.rms = "target/rms-" + System.nanoTime();
			Phone.startInEnglish(new String[] { "WAPInterval: 2000" });
			Phone.waitForPage(OfflineScreen.class);
			SettingsWapTest.chooseConnectionType("WAP");
			AccountLoginTest.logIn("alice", "alice123");
			SettingsTest.waitForHome();
			Phone.menu("Settings");
			SettingsTest.openGeneralSettings();
			Phone.choose("Sound volume");
			SettingsTest.option("++---");
			Phone.choose("Clock");
			SettingsTest.option(TimeUtils.formatHourMinute(System.currentTimeMillis() - 1800000));
			Phone.choose("Font size");
			SettingsTest.option("1 - .");
			Phone.choose("Image quality");
			SettingsTest.option("Low");
			Phone.choose("Alert - Vibration");
			Phone.choose("Alert - Flash backlight");
			Phone.choose("Camera");
			SettingsTest.shows("Camera", "320x240");
			for (int i = 0; i < 20; i++) {
				Phone.key(Phone.UP);
			}
			Phone.choose("Language");
			SettingsTest.option("\u4e2d\u6587");
			SettingsTest.shows("\u8bed\u8a00", "\u4e2d\u6587");
			Phone.key(Phone.SOFT_RIGHT);
			Phone.waitFor("the Settings page", new Phone.Check() { public boolean ok() { return Phone.pageText().contains("General Settings"); } });
			Phone.menu("\u4e3b\u5c4f\u5e55");
			SettingsTest.waitForHome();
			Phone.menu("\u9000\u51fa");
			Phone.answer("\u662f");
			Phone.waitFor("the MIDlet to end", new Phone.Check() { public boolean ok() { return org.microemu.MIDletBridge.getCurrentMIDlet() != Phone.app(); } });
			Phone.restart(SettingsRestartTest.class);
			return;
		}
		// the second run: no language menu, alice logged in again (auto login) over WAP, the settings as they were left
		Phone.start(new String[] { "WAPInterval: 2000" });
		SettingsTest.waitForHome();
		assertEquals(1, Phone.app().manager.getConnectionType());
		assertEquals("alice", Phone.app().currentUser);
		assertEquals(0, Resources.fontSizeIndex);
		Phone.menu("\u8bbe\u7f6e");
		SettingsTest.openGeneralSettings();
		assertEquals("\u5e38\u89c4\u8bbe\u7f6e", Phone.page().title);
		SettingsTest.shows("\u97f3\u91cf", "++---");
		SettingsTest.showsClock("\u65f6\u949f");
		assertEquals(-1800000, TimeUtils.getTimeZoneOffset());
		SettingsTest.shows("\u5b57\u4f53\u5927\u5c0f", "1 - .");
		assertTrue(Phone.page().font.getSize() == javax.microedition.lcdui.Font.SIZE_SMALL);
		SettingsTest.shows("\u56fe\u7247\u8d28\u91cf", "\u4f4e");
		SettingsTest.shows("\u632f\u52a8", "");
		SettingsTest.shows("\u95ea\u70c1\u80cc\u5149", "\u2713");
		SettingsTest.shows("\u58f0\u97f3", "\u2713");
		SettingsTest.shows("\u76f8\u673a", "320x240");
		SettingsTest.shows("\u81ea\u52a8\u767b\u5f55", "\u2713");
		Phone.screenshot("target/settings-restarted.png");
	}
}
