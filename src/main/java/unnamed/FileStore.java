package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import Main.MORANGE;

// Named byte blobs kept across restarts, one record store per name (names over 32 characters are hashed).
public final class FileStore {

	private final String name;

	private FileStore(String name) {
		this.name = name;
	}

	public static String storeName(String name) {
		if (name.length() <= 32) {
			return name;
		}
		return new NameEncoder().encode(name);
	}

	// handle on the named store
	public static FileStore open(String name) {
		return new FileStore(storeName(StringUtil.nullToEmpty(name)));
	}

	// removes the store and its data
	public void delete() {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreNotFoundException e) {
			// nothing stored
		} catch (Exception e) {
			MORANGE.logMessage("FS.D: " + name + " " + e);
		}
		RecordRegistry.getInstance().remove(name);
	}

	public static byte[] read(String name) {
		if (StringUtil.isEmpty(name)) {
			return null;
		}
		String storeName = storeName(name);
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, false);
			if (store.getNumRecords() == 0) {
				return null;
			}
			return store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
		} catch (RecordStoreNotFoundException e) {
			return null;
		} catch (Exception e) {
			MORANGE.logMessage("FS.R: " + storeName + " " + e);
			return null;
		} finally {
			close(store);
		}
	}

	public static void write(String name, byte[] data) {
		if (StringUtil.isEmpty(name)) {
			return;
		}
		String storeName = storeName(name);
		if (data == null) {
			data = new byte[0];
		}
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);
			RecordRegistry.getInstance().add(storeName);
			if (store.getNumRecords() > 0) {
				store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
		} catch (Exception e) {
			MORANGE.logMessage("FS.W: " + storeName + " " + e);
		} finally {
			close(store);
		}
	}

	private static void close(RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}
}
