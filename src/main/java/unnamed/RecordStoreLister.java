/*
 * Lists the record store names when the object is built, not when it runs, then passes them to
 * CacheStore.clearRecords on run.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class RecordStoreLister implements Runnable {

   public String[] recordStoreNames = RecordStore.listRecordStores();

   public final void run() {
      CacheStore.clearRecords(recordStoreNames, true);
   }
}
