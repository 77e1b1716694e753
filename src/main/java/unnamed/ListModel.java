package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// The rows of a ChatListScreen kept per user in a RecordStore (record id = row index).
public final class ListModel {
    private final String storeName;
    private RecordStore store;
    private int openCount;

    public ListModel(String name, String user) {
        String s = name + "_" + StringUtil.nullToEmpty(user);
        storeName = s.length() > 32 ? s.substring(0, 32) : s;
    }

    public synchronized RecordStore open() {
        try {
            if (store == null) {
                store = RecordStore.openRecordStore(storeName, true);
            }
            openCount++;
            return store;
        } catch (Exception e) {
            MORANGE.logMessage("LM.open: " + e);
            return null;
        }
    }

    public synchronized void close() {
        if (openCount > 0) {
            openCount--;
        }
        if (openCount == 0 && store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                MORANGE.logMessage("LM.close: " + e);
            }
            store = null;
        }
    }

    // reads the row's bytes from its record
    public final void readRow(RowData row) {
        RecordStore rs = open();
        try {
            if (rs != null && row.getIndex() > 0) {
                row.setHeaderBytes(rs.getRecord(row.getIndex()));
            }
        } catch (Exception e) {
            MORANGE.logMessage("LM.update: " + e);
        } finally {
            close();
        }
    }

    public final void deleteRow(RowData row) {
        RecordStore rs = open();
        try {
            if (rs != null && row.getIndex() > 0) {
                rs.deleteRecord(row.getIndex());
                row.setPosition(-1);
            }
        } catch (Exception e) {
            MORANGE.logMessage("LM.delete: " + e);
        } finally {
            close();
        }
    }

    public final void appendRow(RowData row, Vector items) {
        RecordStore rs = open();
        try {
            if (rs != null) {
                byte[] data = row.getHeaderBytes();
                row.setPosition(rs.addRecord(data, 0, data.length));
                if (items != null && !items.contains(row)) {
                    items.addElement(row);
                }
            }
        } catch (Exception e) {
            MORANGE.logMessage("LM.append: " + e);
        } finally {
            close();
        }
    }

    public final void writeRowInList(RowData row, Vector items) {
        writeRow(row);
        if (items != null && !items.contains(row)) {
            items.addElement(row);
        }
    }

    // writes the row's bytes into its record
    public final void writeRow(RowData row) {
        RecordStore rs = open();
        try {
            if (rs != null) {
                byte[] data = row.getHeaderBytes();
                rs.setRecord(row.getIndex(), data, 0, data.length);
            }
        } catch (Exception e) {
            MORANGE.logMessage("LM.insert: " + e);
        } finally {
            close();
        }
    }

    public final int[] recordIds() {
        RecordStore rs = open();
        try {
            if (rs == null) {
                return null;
            }
            RecordEnumeration en = rs.enumerateRecords(null, null, false);
            int[] ids = new int[en.numRecords()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = en.nextRecordId();
            }
            en.destroy();
            return ids;
        } catch (Exception e) {
            MORANGE.logMessage("LM.list: " + e);
            return null;
        } finally {
            close();
        }
    }
}
