package unnamed;

import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

// The names of the record stores that exist, listed once at start and kept up to date by FileStore and Cache.
public final class RecordRegistry {

	private static RecordRegistry instance;

	private final Hashtable names = new Hashtable();

	private RecordRegistry(String[] list) {
		addAll(list);
	}

	public static synchronized RecordRegistry getInstance() {
		if (instance == null) {
			instance = new RecordRegistry(RecordStore.listRecordStores());
		}
		return instance;
	}

	public static synchronized void init(String[] list) {
		instance = new RecordRegistry(list);
	}

	public synchronized void addAll(String[] list) {
		if (list == null) {
			return;
		}
		for (int i = 0; i < list.length; i++) {
			add(list[i]);
		}
	}

	public synchronized void add(String name) {
		if (name != null) {
			names.put(name, name);
		}
	}

	public synchronized void remove(String name) {
		if (name != null) {
			names.remove(name);
		}
	}

	public synchronized boolean contains(String name) {
		return name != null && names.containsKey(name);
	}
}
