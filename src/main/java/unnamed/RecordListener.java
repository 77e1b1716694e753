package unnamed;

/** Receives recorded or captured media: the bytes and their MIME type. */
public interface RecordListener {
	void onRecorded(byte[] data, String mimeType);
}
