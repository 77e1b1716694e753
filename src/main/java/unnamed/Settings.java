package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

import Main.MORANGE;

// Application settings: string key/value pairs kept in the record store "Settings" (one record: u16 count, then
// count x (block key, block value)). open()/close() bracket a batch of changes written once at close().
public final class Settings {

	private static final String STORE_NAME = "Settings";

	private static Hashtable values;
	private static int openCount;
	private static boolean dirty;

	private Settings() {
	}

	private static void load() {
		if (values != null) {
			return;
		}
		values = new Hashtable();
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(STORE_NAME, false);
			if (store.getNumRecords() > 0) {
				byte[] data = store.getRecord(firstRecordId(store));
				if (data != null) {
					InputStream in = new ByteArrayInputStream(data);
					int count = StreamUtil.readCount(in);
					for (int i = 0; i < count; i++) {
						String key = StringUtil.decodeUtf8(StreamUtil.readBlock(in));
						String value = StringUtil.decodeUtf8(StreamUtil.readBlock(in));
						values.put(key, value);
					}
				}
			}
		} catch (Exception e) {
			// no settings saved yet
		} finally {
			closeStore(store);
		}
	}

	private static int firstRecordId(RecordStore store) throws Exception {
		return store.enumerateRecords(null, null, false).nextRecordId();
	}

	private static void write() {
		RecordStore store = null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			StreamUtil.writeShort(out, values.size());
			for (Enumeration e = values.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				StreamUtil.writeBlock(out, StringUtil.encodeUtf8(key));
				StreamUtil.writeBlock(out, StringUtil.encodeUtf8((String) values.get(key)));
			}
			byte[] data = out.toByteArray();
			store = RecordStore.openRecordStore(STORE_NAME, true);
			if (store.getNumRecords() > 0) {
				store.setRecord(firstRecordId(store), data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			dirty = false;
		} catch (Exception e) {
			MORANGE.logMessage("Settings: " + e);
		} finally {
			closeStore(store);
		}
	}

	private static void closeStore(RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	private static void changed() {
		dirty = true;
		if (openCount == 0) {
			write();
		}
	}

	public static synchronized void open() {
		load();
		openCount++;
	}

	public static synchronized void close() {
		if (openCount > 0) {
			openCount--;
		}
		if (openCount == 0 && dirty) {
			write();
		}
	}

	public static synchronized void save() {
		load();
		write();
	}

	public static synchronized String get(String key) {
		load();
		return key == null ? null : (String) values.get(key);
	}

	public static synchronized String getWithDefault(String key, String defaultValue) {
		String value = get(key);
		return value == null ? defaultValue : value;
	}

	public static synchronized void put(String key, String value) {
		load();
		if (key == null) {
			return;
		}
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
		changed();
	}
}
