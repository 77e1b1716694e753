/*
 * Loads UI strings for one language from bundled text resources and returns them by key. Built-in
 * brand and website names are rewritten to the values set in the application properties.
 * setLanguage fills the table. Until then only DATE_DELIMITER is defined, and any other key comes
 * back as itself. Each call clears the table and reads the base file, then the extension file, so
 * extension entries replace base ones. It then refreshes dayNames and monthNames.
 */
package unnamed;

import Main.MORANGE;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

public final class Localizer {
	public static final String emailDomain = StringUtil.defaultIfEmpty(MORANGE.instance.getAppProperty("DefaultDomain"), "@quillmoor.example");
	public static String appName = MORANGE.instance.getAppProperty("MIDlet-Name");
	public static String mainTitle = appName;
	public static String appVersion = MORANGE.instance.getAppProperty("MIDlet-Version");
	public static String fullVersion;
	public static String website = MORANGE.instance.getPropertyOrDefault("Website", "www.quillmoor.example");
	private static boolean brandReplace;
	private static boolean websiteReplace;
	private static Hashtable strings;
	public static String[] dayNames;
	public static String[] monthNames;

	static {
		String subVersion = MORANGE.instance.getPropertyOrDefault("SubV", "");

		// For example, version "2.1" with SubV "3" gives "2.1.3", and an empty SubV leaves "2.1".
		fullVersion = appVersion + (subVersion.equals("") ? "" : "." + subVersion);

		// Rewriting is switched on only when the app name or the website differs from the built-in
		// default.
		brandReplace = "Quillmoor".equals(appName) ? false : true;
		websiteReplace = "www.quillmoor.example".equals(website) ? false : true;

		strings = new Hashtable();
		strings.put("DATE_DELIMITER", "/");
	}

	public static void setLanguage(String code) {
		StringUtil.langCode = code;

		strings.clear();
		strings.put("DATE_DELIMITER", "/");

		// A missing resource is skipped, and the entries read so far stay.
		loadFile("/lang_" + code + ".txt", strings, null);
		loadFile("/langext_" + code + ".txt", strings, null);

		loadDateNames();
	}

	/**
	 * Reads key=value lines. The first '=' splits key from value and later ones stay in the value.
	 * '\r' is dropped, and lines with an empty key are dropped. A read error stops parsing but
	 * keeps the entries already stored. keyList, when not null, gets each key in file order.
	 */
	private static void loadFile(String resource, Hashtable table, Vector keyList) {
		InputStream input = MORANGE.instance.getClass().getResourceAsStream(resource);
		if (input == null) return;
		InputStreamReader reader;
		try {
			// Falls back to the platform's default encoding when UTF-8 isn't supported.
			reader = new InputStreamReader(input, "UTF-8");
		} catch (Exception ex) {
			reader = new InputStreamReader(input);
		}
		try {
			StringBuffer value = new StringBuffer();
			String key = null;
			char c;
			// end of stream (-1) reads as '\uffff' once cast to char
			while ((c = (char) reader.read()) != '\uffff') {
				// A '#' met while the buffer is empty, as at the start of a line, skips the rest
				// of the line, newline included. So the newline branch does not run for that line.
				if (c == '#' && value.length() == 0) {
					while (c != '\n' && c != '\uffff') {
						c = (char) reader.read();
					}
					continue;
				}
				if (c == '=' && key == null) {
					key = value.toString();
					value.delete(0, value.length());
					continue;
				}
				// Backslash n becomes a newline, two backslashes become one, and backslash '='
				// becomes a literal '=' that does not split. A backslash before any other
				// character drops both characters.
				if (c == '\\') {
					char next = (char) reader.read();
					if (next == 'n') {
						value.append('\n');
						continue;
					}
					if (next == '\\') {
						value.append('\\');
						continue;
					}
					if (next == '=') {
						value.append('=');
						continue;
					}
					continue;
				}
				if (c == '\n') {
					if (!StringUtil.isEmpty(key)) {
						table.put(key, value.toString());
						if (keyList != null) {
							keyList.addElement(key);
						}
					}
					value.delete(0, value.length());
					key = null;
					continue;
				}
				if (c != '\r') value.append(c);
			}
			// a last entry with no newline after it
			if (!StringUtil.isEmpty(key)) {
				table.put(key, value.toString());
				if (keyList != null) {
					keyList.addElement(key);
				}
			}
		} catch (Exception ex) {
			// silently ignore
		} finally {
			try {
				reader.close();
			} catch (Exception ex) {
			}
		}
	}

	public static String getString(String key) {
		return lookup(strings, key);
	}

	private static String lookup(Hashtable table, String key) {
		// A missing or empty translation falls back to the key itself.
		String value = StringUtil.defaultIfEmpty((String) table.get(key), key);
		// rebrand texts for builds with another app name or website
		if (brandReplace && key.indexOf("Quillmoor") >= 0 && value.indexOf(appName) < 0) {
			String search = null;
			if (value.indexOf("Quillmoor") >= 0) {
				search = "Quillmoor";
			} else if (value.indexOf("\u661f\u6865") >= 0) {
				search = "\u661f\u6865";
			}
			if (!StringUtil.isEmpty(search)) {
				value = StringUtil.replaceAll(value, search, appName);
				// Storing the rewritten value means the next lookup finds appName in it and skips
				// the rewrite.
				table.put(key, value);
			}
		}
		// The website follows the same rule. In keys that name the default site, the default or
		// the alternative built-in site is replaced by website.
		if (websiteReplace && key.indexOf("www.quillmoor.example") >= 0 && value.indexOf(website) < 0) {
			String search = null;
			if (value.indexOf("www.quillmoor.example") >= 0) {
				search = "www.quillmoor.example";
			} else if (value.indexOf("www.quillmoor-cn.example") >= 0) {
				search = "www.quillmoor-cn.example";
			}
			if (!StringUtil.isEmpty(search)) {
				value = StringUtil.replaceAll(value, search, website);
				table.put(key, value);
			}
		}
		return value;
	}

	/**
	 * Day names start at Sunday and month names at January, both at index 0.
	 */
	private static void loadDateNames() {
		dayNames = new String[]{
			getString("Sun"), getString("Mon"), getString("Tue"),
			getString("Wed"), getString("Thu"), getString("Fri"),
			getString("Sat")
		};
		monthNames = new String[]{
			getString("Jan"), getString("Feb"), getString("Mar"),
			getString("Apr"), getString("May"), getString("Jun"),
			getString("Jul"), getString("Aug"), getString("Sep"),
			getString("Oct"), getString("Nov"), getString("Dec")
		};
	}
}
