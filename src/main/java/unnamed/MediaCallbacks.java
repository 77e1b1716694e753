package unnamed;

/** Phone file system operations (JSR-75), implemented by FileBrowserScreen. */
public interface MediaCallbacks {
	/** Creates fileName in the phone's default folder for its type: result[0] = the open FileConnection, result[1] = its URL. */
	void resolveName(String fileName, Object[] result);

	/** Lets the user choose a folder and creates the file there; fills result as resolveName, then notifies result. */
	void requestSave(DataCallback listener, String fileName, int size, Object[] result);

	/** Opens an existing file to append to: result[0] = the FileConnection, result[1] = Integer size so far. */
	void fetchFileInfo(String url, Object[] result);

	/** Lets the user pick a file; the FileEntry with its data goes to listener.onFilePicked. */
	void pick(DataCallback listener, String[] extensions, int flags);

	/** Lets the user pick a file to upload; the FileEntry (path, size, time, no data) goes to listener.onUploadFilePicked. */
	void startSelect(DataCallback listener, String[] extensions, int flags);

	/** Uploads the file at path from offset in chunks, each through listener.sendChunk; the end goes to listener.onTransferDone. */
	void startUpload(DataCallback listener, String path, int offset, String key);
}
