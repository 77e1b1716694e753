package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Local folder/file entry.
 */

public final class FileEntry implements Comparer {

    public String folderUrl;
    public String fileName;
    public byte [] data;
    public Image icon;
    public Image thumb;
    public byte[] thumbData;
    public int size;
    public long timestamp;

    public FileEntry(String folder, String fileName, byte[] data, int size, long timestamp) {
        this.folderUrl = normalizePath(folder);
        this.fileName = StringUtil.nullToEmpty(fileName);
        this.data = data;
        this.size = size;
        this.timestamp = timestamp;
    }

    public FileEntry(byte[]bytes){
        this.data = bytes;
    }

    public static String normalizePath(String path) {
        // turns the path into a "file://" URL
        if (StringUtil.isEmpty(path)) {
            return "file:///";
        }
        if (StringUtil.startsWithIgnoreCase(path, "file:///")) {
            return path;
        }
        return path.charAt(0) == '/' ? "file://" + path : "file:///" + path;
    }

    /** Names an upload of the file at path for key: the same file (size, time) keeps its name, so it can be resumed. */
    public static String uploadId(String key, String path, long size, long modified) {
        return new NameEncoder().encode(key + path + size + modified);
    }

    public final String getFullPath() {
        return folderUrl + fileName;
    }

    public final boolean isEmptyPath() {
        // True only for the root URL with no file name.
        return StringUtil.isEmpty(fileName) && StringUtil.isSameText(folderUrl, "file:///");
    }

    public final int compareWith(Comparer object) {
        FileEntry other = (FileEntry) object;
        // Directories, names ending in "/" or equal to "..", sort before files; within each group
        // names compare ignoring case.
        return isDirectoryPath(fileName) == isDirectoryPath(other.fileName) ? StringUtil.compareIgnoreCase(fileName, other.fileName)
                : isDirectoryPath(fileName) ? -1:1;
    }

    public final boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof FileEntry)) {
            return false;
        }

        FileEntry other = (FileEntry) object;
        // Both name and folder compare ignoring case.
        return StringUtil.compareIgnoreCase(fileName, other.fileName) == 0 && StringUtil.compareIgnoreCase(folderUrl, other.folderUrl) == 0;
    }

    public final int hashCode() {
        // from the name without regard to case, as equals compares it
        return StringUtil.nullToEmpty(fileName).toLowerCase().hashCode();
    }

    private static boolean isDirectoryPath(String path) {

        // Null or "" is never a directory.
        return !StringUtil.isEmpty(path) && (path.endsWith("/") || path.equals("..")) ;
    }

    public final boolean isDirectory() {
        // returns true if path represents a directory
        return isDirectoryPath(fileName);
    }
}
