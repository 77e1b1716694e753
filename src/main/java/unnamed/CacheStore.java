/*
 * Maps URLs to record-store names and keeps a list of URLs per owner, so cached downloads can be
 * found, kept or evicted. saveData gives a new URL a fresh "C_" record and lists it as pending for
 * its owner. retain then moves that URL from the pending list to the owner's kept list and marks
 * the record name in keys. evict trims both lists for one owner to 150 URLs, oldest first, and
 * delete removes one URL from every structure. clearRecords walks record-store names and deletes
 * "P_" stores and any "C_" store whose name is not in keys.
 */
package unnamed;

import Main.MORANGE;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class CacheStore {
	/**
	 * Owner key to a Vector of URLs added by retain or putEntry, in insertion order. evictOldest
	 * treats index 0 as the oldest.
	 */
	private static final Hashtable ownerIndex = new Hashtable();
	/**
	 * Owner key to a Vector of URLs saved by saveData but not yet retained.
	 */
	private static final Hashtable pendingIndex = new Hashtable();
	/**
	 * Record names mapped to themselves, used as the set of names that clearRecords must not
	 * delete.
	 */
	public static final Hashtable keys = new Hashtable();
	/**
	 * URL to record-store name. hasData, loadData and delete look URLs up here.
	 */
	public static final Hashtable recordKeys = new Hashtable();

	public static void clearRecords(String[] names, boolean pause) {
		if (names == null) return;
		int remaining = names.length;
		MORANGE.logMessage("BC: " + remaining);
		for (int i = 0; i < names.length; i++) {
			if (StringUtil.isEmpty(names[i])) continue;
			// Only names starting with "P_", or starting with "C_" and missing from keys, go on to
			// deletion. Every other name is skipped, empty ones included.
			if (!names[i].startsWith("P_") && (!names[i].startsWith("C_") || keys.containsKey(names[i]))) continue;
			try {
				RecordStore.deleteRecordStore(names[i]);
				// remaining counts down from the number of names given, so skipped names still
				// count as left over. For example, 10 names with 3 deleted log "AC: 7".
				remaining--;
				// pause spaces the deletions one second apart.
				if (pause) {
					try {
						Thread.sleep(1000L);
					} catch (Exception ex) {
						// silently ignore
					}
				}
			} catch (Exception ex) {
				MORANGE.logMessage("ClearCache: " + ex);
			}
		}
		MORANGE.logMessage("AC: " + remaining);
	}

	private static void addToIndex(Hashtable index, String key, String value) {
		if (!index.containsKey(key)) {
			index.put(key, new Vector());
		}
		Vector v = (Vector) index.get(key);
		if (!v.contains(value)) {
			v.addElement(value);
		}
	}

	private static void removeFromIndex(Hashtable index, String key, String value) {
		if (index.containsKey(key)) {
			((Vector) index.get(key)).removeElement(value);
		}
	}

	/**
	 * Enters a record straight into the kept lists. Nothing happens if any of the three strings is
	 * empty.
	 */
	public static synchronized void putEntry(String owner, String url, String recordName) {
		if (!StringUtil.isEmpty(url) && !StringUtil.isEmpty(owner) && !StringUtil.isEmpty(recordName)) {
			addToIndex(ownerIndex, owner, url);
			recordKeys.put(url, recordName);
			keys.put(recordName, recordName);
		}
	}

	/**
	 * recordKeys is not touched here, so the mapping that saveData made for url stays in place.
	 */
	public static synchronized void retain(String owner, String url, String recordName) {
		if (StringUtil.isEmpty(recordName)) return;
		keys.put(recordName, recordName);
		removeFromIndex(pendingIndex, owner, url);
		addToIndex(ownerIndex, owner, url);
	}

	private static synchronized void evictOldest(Vector entries) {
		if (entries == null) return;
		// Trims from the front down to 150. With 152 entries, the two oldest URLs each lose their
		// file, their keys entry and their registry entry.
		while (entries.size() > 150) {
			String key = (String) entries.firstElement();
			String recordName = (String) recordKeys.remove(key);
			FileStore.open(recordName).delete();
			keys.remove(recordName);
			entries.removeElementAt(0);
			RecordRegistry.getInstance().remove(recordName);
		}
	}

	/**
	 * Pending URLs are trimmed before kept ones, and each list has its own limit of 150.
	 */
	public static synchronized void evict(String ownerKey) {
		evictOldest((Vector) pendingIndex.get(ownerKey));
		evictOldest((Vector) ownerIndex.get(ownerKey));
	}

	/**
	 * A url that already has a record name reuses it, so saving again overwrites the same record.
	 * Only a new url gets a new "C_" name and a pending-list entry. An empty url or empty data
	 * returns null without writing.
	 */
	public static synchronized String saveData(String owner, String url, byte[] data) {
		if (StringUtil.isEmpty(url) || data == null || data.length == 0) return null;
		String recordName = (String) recordKeys.get(url);
		if (recordName == null) {
			recordName = "C_" + StreamUtil.newRequestId();
			addToIndex(pendingIndex, owner, url);
			recordKeys.put(url, recordName);
		}
		FileStore.write(recordName, data);
		MORANGE.logMessage("S: " + owner + " " + (pendingIndex.get(owner) == null ? -1 : ((Vector) pendingIndex.get(owner)).size()) + " " + recordKeys.size() + " " + url + " " + recordName);
		return recordName;
	}

	public static synchronized boolean hasData(String url) {
		if (StringUtil.isEmpty(url)) return false;
		if (StringUtil.isEmpty((String) recordKeys.get(url))) return false;
		return true;
	}

	public static synchronized byte[] loadData(String url) {
		if (StringUtil.isEmpty(url)) return null;
		String recordName = (String) recordKeys.get(url);
		if (recordName == null) return null;
		byte[] data = FileStore.read(recordName);
		// A mapped record whose file can't be read is dropped entirely, so hasData turns false for
		// it, and null is returned.
		if (data == null) {
			MORANGE.logMessage("Invalid Cache. Deleted: " + url + " " + recordName);
			delete(url);
		}
		return data;
	}

	public static synchronized void delete(String url) {
		if (StringUtil.isEmpty(url)) return;
		String recordName = (String) recordKeys.remove(url);
		if (recordName != null) {
			FileStore.open(recordName).delete();
			keys.remove(recordName);
			RecordRegistry.getInstance().remove(recordName);
		}
		// Owner lists are cleared only under the keys "1" and "0", so a url listed under any other
		// owner key stays there.
		removeFromIndex(pendingIndex, "1", url);
		removeFromIndex(pendingIndex, "0", url);
		removeFromIndex(ownerIndex, "1", url);
		removeFromIndex(ownerIndex, "0", url);
	}
}
