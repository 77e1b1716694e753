package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// Packets made while offline, kept per user in the record store "PS<user>" until they are sent after login.
public final class PendingStore {

	private final String name;
	private RecordStore store;

	public PendingStore(String user) {
		String storeName = "PS" + StringUtil.nullToEmpty(user);
		this.name = storeName.length() > 32 ? storeName.substring(0, 32) : storeName;
	}

	private RecordStore openStore(boolean create) throws Exception {
		if (store == null) {
			store = RecordStore.openRecordStore(name, create);
			RecordRegistry.getInstance().add(name);
		}
		return store;
	}

	// whether packets were saved for this user
	public boolean isAvailable() {
		try {
			return openStore(false).getNumRecords() > 0;
		} catch (Exception e) {
			return false;
		}
	}

	// saves a packet and returns its id
	public int save(byte[] data) throws Exception {
		boolean wasOpen = store != null;
		try {
			return openStore(true).addRecord(data, 0, data.length);
		} finally {
			if (!wasOpen) {
				close();
			}
		}
	}

	// ids of the saved packets, oldest first
	public int[] pendingIds() {
		try {
			RecordEnumeration records = openStore(false).enumerateRecords(null, null, false);
			int[] ids = new int[records.numRecords()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = records.nextRecordId();
			}
			records.destroy();
			for (int i = 1; i < ids.length; i++) {
				int id = ids[i];
				int j = i - 1;
				while (j >= 0 && ids[j] > id) {
					ids[j + 1] = ids[j];
					j--;
				}
				ids[j + 1] = id;
			}
			return ids;
		} catch (Exception e) {
			return null;
		}
	}

	public byte[] load(int id) {
		try {
			return openStore(false).getRecord(id);
		} catch (Exception e) {
			return null;
		}
	}

	public void remove(int id) {
		try {
			openStore(false).deleteRecord(id);
		} catch (Exception e) {
		}
	}

	// closes the store; an emptied store is deleted
	public void close() {
		if (store == null) {
			return;
		}
		boolean empty = false;
		try {
			empty = store.getNumRecords() == 0;
			store.closeRecordStore();
		} catch (Exception e) {
		}
		store = null;
		if (empty) {
			FileStore.open(name).delete();
		}
	}
}
