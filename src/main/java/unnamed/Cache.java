package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import Main.MORANGE;

// Disk cache of the images of one page, spread over record-store slots "P_<hash>_<n>" (deleted at exit like every
// "P_" store); each record = block key + image bytes. Also the static helpers of the other named stores.
public final class Cache {

	static final int MAX_SLOTS = 40;

	private final String baseName;
	private int position;
	private RecordStore store;

	private Cache(String key) {
		this.baseName = "P_" + new NameEncoder().encode(StringUtil.nullToEmpty(key)).substring(0, 24) + "_";
	}

	// the record-store names found at start
	public static void init(String[] names) {
		RecordRegistry.init(names);
	}

	// cache to write the images of a page into
	public static Cache open(String key) {
		return new Cache(key);
	}

	// cache of a page, or null when nothing was stored for it
	public static Cache forKey(String key) {
		Cache cache = new Cache(key);
		return RecordRegistry.getInstance().contains(cache.slotName(0)) ? cache : null;
	}

	// record-store name of one slot of this page's cache
	private String slotName(int slot) {
		return baseName + slot;
	}

	public synchronized void setPosition(int slot) {
		flush();
		position = slot;
	}

	private RecordStore currentStore() throws Exception {
		if (store == null) {
			String name = slotName(position);
			store = RecordStore.openRecordStore(name, true);
			RecordRegistry.getInstance().add(name);
		}
		return store;
	}

	// bytes still free in the current slot
	public synchronized int size() {
		try {
			return currentStore().getSizeAvailable();
		} catch (Exception e) {
			MORANGE.logMessage("CA.S: " + e);
			return 0;
		}
	}

	public synchronized void store(String key, byte[] data) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			StreamUtil.writeBlock(out, StringUtil.encodeUtf8(key));
			out.write(data);
			byte[] record = out.toByteArray();
			currentStore().addRecord(record, 0, record.length);
		} catch (Exception e) {
			MORANGE.logMessage("CA.ST: " + e);
		}
	}

	public synchronized void flush() {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
			store = null;
		}
	}

	// adds (url, image) to results for every url of urls found in the cache
	public synchronized void fill(Vector urls, Vector results) {
		flush();
		RecordRegistry registry = RecordRegistry.getInstance();
		for (int slot = 0; slot < MAX_SLOTS && registry.contains(slotName(slot)); slot++) {
			RecordStore slotStore = null;
			try {
				slotStore = RecordStore.openRecordStore(slotName(slot), false);
				RecordEnumeration records = slotStore.enumerateRecords(null, null, false);
				while (records.hasNextElement()) {
					byte[] record = records.nextRecord();
					InputStream in = new ByteArrayInputStream(record);
					String key = StringUtil.decodeUtf8(StreamUtil.readBlock(in));
					if (!urls.contains(key) || results.contains(key)) {
						continue;
					}
					byte[] data = new byte[in.available()];
					System.arraycopy(record, record.length - data.length, data, 0, data.length);
					Image image = FormPage.loadImage(key, data, true);
					if (image != null) {
						results.addElement(key);
						results.addElement(image);
					}
				}
			} catch (RecordStoreNotFoundException e) {
				registry.remove(slotName(slot));
				break;
			} catch (Exception e) {
				MORANGE.logMessage("CA.F: " + e);
			} finally {
				if (slotStore != null) {
					try {
						slotStore.closeRecordStore();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	// adds the store names with the prefix to keys
	public static void restore(String[] names, Vector keys, String prefix) {
		if (names == null) {
			return;
		}
		synchronized (keys) {
			for (int i = 0; i < names.length; i++) {
				if (names[i] != null && names[i].startsWith(prefix) && !keys.contains(names[i])) {
					keys.addElement(names[i]);
				}
			}
		}
	}

	// deletes the oldest stores of keys until at most max remain
	public static void trim(Vector keys, int max) {
		synchronized (keys) {
			while (keys.size() > max) {
				String name = (String) keys.firstElement();
				keys.removeElementAt(0);
				FileStore.open(name).delete();
			}
		}
	}

	// store name for a value: prefix + its hash, remembered in map
	public static String keyFor(String value, Hashtable map, String prefix) {
		synchronized (map) {
			String key = (String) map.get(value);
			if (key == null) {
				key = prefix + new NameEncoder().encode(value).substring(0, 32 - prefix.length());
				map.put(value, key);
			}
			return key;
		}
	}
}
