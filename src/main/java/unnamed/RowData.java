package unnamed;

// A row that ListModel keeps in a RecordStore: its record id and its bytes.
public interface RowData {
    byte[] defaultBytes = new byte[0];

    int getIndex();

    void setPosition(int index);

    byte[] getHeaderBytes();

    void setHeaderBytes(byte[] data);
}
