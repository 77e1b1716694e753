package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import Main.MORANGE;

/** The settings screen (menu Settings, then General Settings) and each $: item it lists. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
	@BeforeClass
	public static void logIn() throws Exception {
		System.setProperty("video.snapshot.encodings", "encoding=jpeg&width=320&height=240 encoding=jpeg&width=640&height=480");
		Phone.startInEnglish(null);
		AccountLoginTest.logIn("alice", "alice123");
		waitForHome();
		Phone.menu("Settings");
		openGeneralSettings();
	}

	static void waitForHome() throws Exception {
		Phone.waitFor("the login", new Phone.Check() { public boolean ok() { return Phone.app().loggedIn; } });
		Phone.waitForPage(FeedScreen.class);
		Phone.waitFor("the home page", new Phone.Check() { public boolean ok() { return Phone.page().alert == null && feedLoaded() && BrowserSession.activeSessions.isEmpty(); } });
	}

	/** The feed's last row says View More (in the language it was made in), not Loading... (no page loads either: a page that comes closes the menu) */
	static boolean feedLoaded() {
		return Phone.pageText().contains("View More") || Phone.pageText().contains(Localizer.getString("View More"));
	}

	/** From the server's Settings page (menu Settings) to the phone's own General Settings. */
	static void openGeneralSettings() throws Exception {
		if (Config.instance.isMenuOpen()) {
			Phone.key(Phone.SOFT_RIGHT);
		}
		if (Phone.page() instanceof GeneralSettings) {
			Phone.key(Phone.SOFT_RIGHT);
		}
		Phone.waitFor("the Settings page", new Phone.Check() { public boolean ok() { return Phone.pageText().contains("General Settings"); } });
		Phone.choose("General Settings");
		Phone.waitForPage(GeneralSettings.class);
	}

	/** Chooses the entry labelled label in the menu open over the page: down to it (the menu wraps), then fire. */
	static void option(String label) throws Exception {
		Phone.waitFor("a menu", new Phone.Check() { public boolean ok() { return Config.instance.isMenuOpen(); } });
		java.lang.reflect.Field f = Viewport.class.getDeclaredField("menu");
		f.setAccessible(true);
		final ListItem m = (ListItem) f.get(Config.instance);
		for (int i = 0; i < m.items.size(); i++) {
			if (((javax.microedition.lcdui.Command) m.items.elementAt(i)).getLabel().equals(label)) {
				final int target = i;
				for (int k = (target - m.selectedIndex + m.items.size()) % m.items.size(); k > 0; k--) {
					Phone.key(Phone.DOWN);
				}
				Phone.waitFor(label + " selected", new Phone.Check() { public boolean ok() { return m.selectedIndex == target; } });
				Phone.key(Phone.FIRE);
				return;
			}
		}
		throw new AssertionError("no entry " + label + " in the menu");
	}

	static void stored(final String key, final String value) throws Exception {
		Phone.waitFor(key + " = " + value, new Phone.Check() { public boolean ok() { return value.equals(Settings.get(key)); } });
	}

	static void shows(final String row, final String value) throws Exception {
		Phone.waitFor(row + " showing " + value, new Phone.Check() { public boolean ok() throws Exception { return Phone.rowValue(row).equals(value); } });
	}

	/** The clock row shows the time with the chosen offset, as of its last layout: this minute or the one before. */
	static void showsClock(final String row) throws Exception {
		Phone.waitFor(row + " showing the time", new Phone.Check() {
			public boolean ok() throws Exception {
				String shown = Phone.rowValue(row);
				long now = System.currentTimeMillis();
				return shown.equals(TimeUtils.formatHourMinute(now)) || shown.equals(TimeUtils.formatHourMinute(now - 60000));
			}
		});
	}

	@Test
	public void a_choicesOpenAndChangeTheirValue() throws Exception {
		shows("Sound volume", "+++++");
		Phone.choose("Sound volume");
		option("++---");
		shows("Sound volume", "++---");
		assertEquals("1", Settings.get("VOLUME"));

		Phone.choose("Clock");
		option(TimeUtils.formatHourMinute(System.currentTimeMillis() - 1800000));
		assertEquals("-1800000", Settings.get("TIMEZONE_OFFSET"));
		showsClock("Clock");

		int rowHeight = ((Element) ((ItemScreen) Phone.page()).items.elementAt(0)).getHeight();
		Phone.choose("Font size");
		option("3 - O");
		shows("Font size", "3 - O");
		assertEquals("2", Settings.get("FONT_SIZE_IDX"));
		assertTrue("laid out again", ((Element) ((ItemScreen) Phone.page()).items.elementAt(0)).getHeight() > rowHeight);
		Phone.screenshot("target/settings-choices.png");

		Phone.choose("Image quality");
		option("High");
		shows("Image quality", "High");
		assertEquals("2", Settings.get("IMAGE_QUALITY"));
	}

	@Test
	public void b_ticksTurnOnAndOff() throws Exception {
		openGeneralSettings();
		String[][] ticks = { { "Auto login for me", "DEFAULT_USER", "alice", "" }, { "Alert - Audio", "ENABLE_AUDIO_ALERT", "1", "0" },
				{ "Alert - Vibration", "ENABLE_VIBRATION", "1", "0" }, { "Alert - Flash backlight", "FLASH_BACKLIGHT", "0", "1" },
				{ "Alert - Activate app.", "BRING_TO_FOREGROUND", "0", "1" } };
		for (int i = 0; i < ticks.length; i++) {
			String tick = "1".equals(ticks[i][3]) ? "" : "\u2713";
			String[] t = ticks[i];
			shows(t[0], tick);
			Phone.choose(t[0]);
			shows(t[0], tick.length() == 0 ? "\u2713" : "");
			assertEquals(t[0], t[3], Settings.get(t[1]));
			Phone.key(Phone.FIRE);
			shows(t[0], tick);
			assertEquals(t[0], t[2], Settings.get(t[1]));
		}
	}

	@Test
	public void c_cameraVersionPhoneModelAndAutoStart() throws Exception {
		openGeneralSettings();
		shows("Version", "1.0.0");

		// no platform bridge on MicroEmulator: the rows that need one are not shown and leave no gap
		assertTrue(!Phone.pageText().contains("Auto start") && !Phone.pageText().contains("Access Point"));
		assertEquals("no gap", PageTest.row("Auto login for me").position + PageTest.row("Auto login for me").getHeight(), PageTest.row("Language").position);

		shows("Camera", "Default");
		Phone.choose("Camera");
		shows("Camera", "320x240");
		Phone.key(Phone.FIRE);
		shows("Camera", "640x480");
		assertEquals("640x480", Settings.get("CAMERA_RESOLUTION"));
		Phone.key(Phone.FIRE);
		shows("Camera", "Default");

		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("the Settings page", new Phone.Check() { public boolean ok() { return Phone.pageText().contains("Phone model"); } });
		shows("Phone model", MORANGE.getSystemProperty("microedition.platform"));
		assertEquals("a page made before the font size changed lays out with the new font", Resources.font, Phone.page().font);
		shows("Version", "1.0.0");
		Phone.screenshot("target/settings-online.png");
	}

	@Test
	public void d_languageMenuChangesTheTexts() throws Exception {
		openGeneralSettings();
		shows("Language", "English");
		Phone.choose("Language");
		option("\u4e2d\u6587");
		Phone.waitFor("the page in Chinese", new Phone.Check() { public boolean ok() { return Phone.pageText().contains("\u8bed\u8a00"); } });
		assertEquals("\u5e38\u89c4\u8bbe\u7f6e", Phone.page().title);
		assertTrue(Phone.pageText(), Phone.pageText().contains("\u97f3\u91cf"));
		shows("\u8bed\u8a00", "\u4e2d\u6587");
		assertEquals("1", Settings.get("LANG_IDX"));
		Phone.screenshot("target/settings-zh.png");

		Phone.choose("\u8bed\u8a00");
		option("English");
		Phone.waitFor("the page in English", new Phone.Check() { public boolean ok() { return Phone.pageText().contains("Language"); } });
		assertEquals("General Settings", Phone.page().title);
		assertEquals("0", Settings.get("LANG_IDX"));
	}
}
