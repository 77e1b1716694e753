/*
 * Holds two caches. Values are stored in FileStore under "V_"-prefixed keys made by Cache.keyFor,
 * and their keys are listed in keyList, which Cache.trim trims with a limit of 200. Texts sit in
 * an in-memory table capped near 200 entries, oldest out first.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class ValueCache {
	private static final Hashtable valueMap = new Hashtable();
	private static final Vector keyList = new Vector();
	private static final Hashtable textCache = new Hashtable();
	private static final Vector textOrder = new Vector();

	private ValueCache() {}

	public static void loadAll(String[] names) {
		Cache.restore(names, keyList, "V_");
	}

	private static void trimKeys() {
		Cache.trim(keyList, 200);
	}

	private static String toKey(String value) {
		if (StringUtil.isEmpty(value)) return null;
		return Cache.keyFor(value, valueMap, "V_");
	}

	public static void storeValue(String value, String data) {
		if (StringUtil.isEmpty(value)) return;
		// Trimming happens before adding, and only once the list holds more than 200 keys.
		if (keyList.size() > 200) {
			trimKeys();
		}
		String key = toKey(value);
		synchronized (keyList) {
			// A value stored again keeps its old place in keyList.
			if (!keyList.contains(key)) {
				keyList.addElement(key);
			}
		}
		byte[] bytes = StringUtil.encodeUtf8(data);
		FileStore.write(key, bytes);
	}

	public static String getValue(String value) {
		byte[] bytes = FileStore.read(toKey(value));
		return StringUtil.decodeUtf8(bytes);
	}

	public static void removeValue(String value) {
		String key = toKey(value);
		keyList.removeElement(key);
		FileStore.open(key).delete();
	}

	public static void storeText(String key, String text) {
		if (StringUtil.isEmpty(key)) return;
		synchronized (textOrder) {
			// Evicts before adding, so the table can reach 201 keys: at 201 the oldest goes, then
			// a new key brings it back to 201. Storing an existing key again keeps its age.
			while (textOrder.size() > 200) {
				String oldest = (String) textOrder.firstElement();
				textCache.remove(oldest);
				textOrder.removeElementAt(0);
			}
			if (!textOrder.contains(key)) {
				textOrder.addElement(key);
			}
		}
		textCache.put(key, text);
	}

	public static String getText(String key) {
		// A null key is looked up as the empty string, and a missing text comes back through
		// nullToEmpty.
		return StringUtil.nullToEmpty((String) textCache.get(StringUtil.nullToEmpty(key)));
	}

	public static void removeText(String key) {
		if (StringUtil.isEmpty(key)) return;
		textOrder.removeElement(key);
		textCache.remove(key);
	}
}
