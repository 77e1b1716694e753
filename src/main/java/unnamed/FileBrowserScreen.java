/*
 * Lets the user browse device storage through the JSR-75 FileConnection API, and serves four kinds
 * of request: save, pick, select for upload, and upload. Each public entry point first calls
 * resetState, then sets mode and its own fields. Folder views, media scans and file previews run
 * on short-lived threads that reach the instance through the static accessor methods at the end of
 * the class. Save and upload run in run() on their own thread and report through the DataCallback,
 * except that a save given a holder array only creates the file and passes it back through that
 * array with wait/notify. A static thumbnail cache, keyed by full file path, is shared by every
 * instance and filled from thumbnail files found on storage.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so that run() can perform the blocking save or upload chosen by mode; it
 * does nothing in any other mode.
 */
public final class FileBrowserScreen extends ItemScreen implements MediaCallbacks, Runnable {
    /**
     * Folder now shown; an entry with no folder and no name stands for the list of storage roots.
     * The constructor restores it from the FC_LAST_PATH setting, and openFolder updates and saves
     * it.
     */
    private FileEntry currentDir;
    /**
     * The ".." row, put at the top of every folder view except the root list; selecting it opens
     * the parent of currentDir.
     */
    private FriendEntry upItem;
    /**
     * Row added only in save mode; selecting it has the same effect as the OK command.
     */
    private ListItem2 saveHereItem;
    private MenuCommand refreshCommand;
    private MenuCommand openCommand;
    private MenuCommand openFileCommand;
    private MenuCommand useFileCommand;
    private MenuCommand backFileCommand;
    /**
     * Static and keyed by full file path, so thumbnails found once are reused across listings and
     * instances; this class only adds entries and never removes them.
     */
    private static Hashtable thumbCache;
    /**
     * Each prefix is joined with each storage root and each size below to name a thumbnail set,
     * for example root R gives R + "appdata/rim/media/thumbs86x86", with ".key" and ".dat" added
     * in loadThumbsInFolder.
     */
    private static final String[] folderPrefixes;
    private static final String[] thumbSizes;
    /**
     * Expected byte count of a save, used as the starting value for the progress and completion
     * checks in downloadFile.
     */
    private int totalSize;
    private String targetName;
    private DataCallback callback;
    /**
     * Case-insensitive name suffixes that isAllowedName accepts; null or empty accepts every name.
     * loadFiles replaces it with the list for the chosen media kinds.
     */
    private String[] allowedExtensions;
    /**
     * Media bits as read by loadFiles: 1 image, 2 video, 4 audio; 0 means plain folder browsing.
     */
    private int filterFlags;
    /**
     * 0 after resetState, 1 save (requestSave), 2 pick (pick), 3 select for upload (startSelect),
     * 4 upload (startUpload).
     */
    private byte mode;
    /**
     * Upload source path, the byte offset to resume from, and the key passed to uploadId and
     * sendChunk.
     */
    private String uploadPath;
    private int uploadOffset;
    private String uploadKey;
    /**
     * Two-slot array from requestSave; when set, downloadFile only creates the file and puts the
     * connection in slot 0 and its URL in slot 1, and onBack puts nulls there instead. Waiters are
     * woken with notifyAll on the array.
     */
    private Object[] resultHolder;
    /**
     * Filter choices shown by refreshOrPick when no filter bits were given; handleCommand turns
     * each choice into filterFlags.
     */
    private static final MenuCommand imageFilter;
    private static final MenuCommand videoFilter;
    private static final MenuCommand audioFilter;
    private static final MenuCommand anyFilter;
    private static final MenuCommand cancelFilter;

    /**
     * Builds the fixed rows and commands once; each request later reuses them.
     */
    public FileBrowserScreen() {
        super(Localizer.getString("Local Files"), null, false);
        this.currentDir = null;
        this.upItem = new FriendEntry(this, "..", "", "", 1, Resources.load(Resources.ICON_UP), null);
        this.saveHereItem = new ListItem2(this);
        this.saveHereItem.setTitle(Localizer.getString("Save to here"));
        this.saveHereItem.addAttributes(2);
        this.saveHereItem.setKind("url");
        // Priorities are relative to okCommand: Open is one lower and Refresh one higher, and in
        // MIDP a lower value ranks higher, so Open is offered before OK and Refresh after it.
        this.openCommand = new MenuCommand(0, "Open", Command.SCREEN, this.okCommand.getPriority() - 1, null);
        this.refreshCommand = new MenuCommand(0, "Refresh", Command.SCREEN, this.okCommand.getPriority() + 1, null);
        this.openFileCommand = new MenuCommand(0, "Open", Command.SCREEN, 0, null);
        this.useFileCommand = new MenuCommand(0, "Use File", Command.SCREEN, 0, null);
        this.backFileCommand = new MenuCommand(0, "Back", Command.SCREEN, 1000, null);
        // Restores the last folder; the value passes through parsePath, so an empty setting gives
        // an entry with neither folder nor name.
        this.currentDir = parsePath(Settings.get("FC_LAST_PATH"));
    }

    private static FileEntry parsePath(String path) {
        FileEntry entry = null;
        String parent = null;
        String name;
        String[] parts;
        if (((parts = StringUtil.split(StringUtil.removePrefix(path, "file:///"), "/")) != null) && (parts.length != 0)) {
            if (parts.length == 1) {
                entry = new FileEntry(null, new StringBuffer().append(parts[0]).append("/").toString(), null, 0, 0L);
            } else {
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < (parts.length - 1); i++) {
                    buffer.append(parts[i]).append('/');
                }
                parent = buffer.toString();
                name = new StringBuffer().append(parts[parts.length - 1]).append("/").toString();
                entry = new FileEntry(parent, name, null, 0, 0L);
            }
        } else {
            entry = new FileEntry(null, null, null, 0, 0L);
        }
        return entry;
    }

    /**
     * Reads one folder's thumbnail file record by record and sets the image of each listed row
     * whose file appears in it. entries and elements are parallel vectors built by addFileItems,
     * so an index found in one picks the row in the other.
     */
    private void loadThumbnails(FileEntry thumbsFile, Vector entries, Vector elements, boolean asFields) {
        // Without the platform bridge no thumbnail is used, so the file is not opened.
        if (MORANGE.platformBridge == null) {
            return;
        }
        FileConnection connection;
        if ((connection = openConnection(thumbsFile.getFullPath(), Connector.READ)) == null) {
            return;
        }
        // A directory with this name cannot be streamed, so it is closed and ignored.
        if (connection.isDirectory()) {
            try {
                connection.close();
            } catch (Exception e) {
            }
            return;
        }
        InputStream input = null;
        try {
            input = connection.openInputStream();
            boolean first = true;
            Vector updated = new Vector();
            // One record per file; the image bytes are only read for entries shown in the list
            while (input.read() != -1) {
                // The read() in the loop condition detects end of file and consumes one byte at
                // the start of each record; five more bytes come before the first record only.
                if (first) {
                    StreamUtil.skip(input, 5);
                    first = false;
                }
                String name = StringUtil.fromBytes(StreamUtil.readBlock(input));
                StreamUtil.skip(input, 1);
                StreamUtil.skip(input, 8);
                StreamUtil.skip(input, 3);
                // remaining counts the bytes after this field and is reduced by what is consumed
                // next. For example 100 becomes 99 after the one-byte skip and 95 after the 4-byte
                // length; with an image of 60 bytes, 35 bytes are skipped at the end.
                int remaining = StreamUtil.readInt(input);
                StreamUtil.skip(input, 1);
                remaining--;
                int imageLength = StreamUtil.readInt(input);
                remaining -= 4;
                FileEntry entry = new FileEntry(thumbsFile.folderUrl, name, null, 0, 0L);
                int index;
                int rest;
                // updated keeps a name that occurs twice in the file from being applied twice;
                // only FriendEntry rows are recorded in it.
                if (((index = entries.indexOf(entry)) >= 0) && (!updated.contains(entry))) {
                    String path = entry.getFullPath();
                    Image image;
                    // On a cache hit the image bytes are skipped instead of read.
                    if ((image = (Image) thumbCache.get(path)) == null) {
                        byte[] imageBytes = new byte[imageLength];
                        StreamUtil.readFully(input, imageBytes);
                        rest = remaining - imageLength;
                        image = ImageHeader.matches(imageBytes, 0) ? MORANGE.platformBridge.createPlaceholderImage() : StreamUtil.getFileIcon(entry.fileName);
                        // The chosen image is cached under the full path, so later listings skip
                        // these bytes.
                        thumbCache.put(path, image);
                    } else {
                        StreamUtil.skip(input, imageLength);
                        rest = remaining - imageLength;
                    }
                    Object element;
                    if ((element = elements.elementAt(index)) instanceof FriendEntry) {
                        ((FriendEntry) element).setIcon(image);
                        updated.addElement(entry);
                    } else if (element instanceof FieldItem) {
                        ((FieldItem) element).setImage(image);
                    }
                } else {
                    // Records for files not shown in this list are skipped whole.
                    StreamUtil.skip(input, imageLength);
                    rest = remaining - imageLength;
                }
                // Skipping what is left of the record leaves the stream at the next record's first
                // byte for the loop's read().
                StreamUtil.skip(input, rest);
            }
        } catch (Exception e) {
            // A read error ends parsing; rows already updated keep their new images.
            MORANGE.logMessage(new StringBuffer().append("BB.MLFT: ").append(thumbsFile.getFullPath()).append(" ").append(e).toString());
        } finally {
            try {
                input.close();
            } catch (Exception e) {
            }
        }
        try {
            connection.close();
        } catch (Exception e) {
        }
    }

    /**
     * Reads one thumbnail set: the ".key" file gives record offsets into the ".dat" file, which
     * holds each image's name and bytes. Every allowed image that still exists on storage and is
     * not yet in added becomes a row, and added is shared across calls so an image found in
     * several sets is listed once. Returns true when both files opened, even if reading later
     * failed, and false otherwise.
     */
    private boolean loadThumbsInFolder(String basePath, Vector elements, Vector added, boolean asFields, String root, String prefix) {
        int[] offsets = null;
        String keyPath = new StringBuffer().append(basePath).append(".key").toString();
        String dataPath = new StringBuffer().append(basePath).append(".dat").toString();
        FileConnection keyConnection;
        if (((keyConnection = openConnection(keyPath, Connector.READ)) != null) && (keyConnection.exists())) {
            InputStream keyInput = null;
            try {
                // The skipped bytes come before the record count; each record in the key file is 4
                // skipped bytes plus an unsigned offset.
                StreamUtil.skip(keyInput = keyConnection.openInputStream(), 5);
                StreamUtil.skip(keyInput, 4);
                int count;
                // The array length comes straight from the file.
                offsets = new int[count = StreamUtil.readInt(keyInput)];
                for (int i = 0; i < count; i++) {
                    StreamUtil.skip(keyInput, 4);
                    offsets[i] = (int) StreamUtil.readUnsignedInt(keyInput);
                }
            } catch (Exception e) {
                MORANGE.logMessage(new StringBuffer().append("BB.OISB1: ").append(basePath).append(" ").append(e).toString());
            } finally {
                try {
                    keyInput.close();
                } catch (Exception e) {
                }
            }
            try {
                keyConnection.close();
            } catch (Exception e) {
            }
            FileConnection dataConnection = null;
            // without the offsets (the key file could not be read) there is nothing to take from the data file
            if ((offsets != null) && ((dataConnection = openConnection(dataPath, Connector.READ)) != null) && (dataConnection.exists())) {
                // the data file is read forward only, so visit the records in offset order
                for (int i = 0; i < (offsets.length - 1); i++) {
                    for (int j = i + 1; j < offsets.length; j++) {
                        if (offsets[i] > offsets[j]) {
                            int swap = offsets[j];
                            offsets[j] = offsets[i];
                            offsets[i] = swap;
                        }
                    }
                }
                InputStream dataInput = null;
                try {
                    dataInput = dataConnection.openInputStream();
                    int position = 0;
                    // position is the stream position reached so far, so the gap to the next
                    // sorted offset is skipped. For example position 0 and offset 40 skip 40
                    // bytes; after the 5+8+4+13 fixed bytes the name starts at 70, and a 20-byte
                    // name with a 500-byte image leaves position at 590.
                    for (int k = 0; k < offsets.length; k++) {
                        int gap = offsets[k] - position;
                        StreamUtil.skip(dataInput, gap);
                        int offset = position + gap;
                        StreamUtil.skip(dataInput, 5);
                        offset += 5;
                        // The name length is the sum of two stored ints.
                        int nameLength = StreamUtil.readInt(dataInput) + StreamUtil.readInt(dataInput);
                        offset += 8;
                        int imageLength = StreamUtil.readInt(dataInput);
                        offset += 4;
                        StreamUtil.skip(dataInput, 13);
                        offset += 13;
                        byte[] nameBytes = new byte[nameLength];
                        StreamUtil.readFully(dataInput, nameBytes);
                        int end = offset + nameLength;
                        // When the first name byte is 255, the first 21 bytes are dropped and the
                        // rest is read as a path relative to the prefix folder, so the prefix is
                        // put back in front.
                        String name = (nameBytes[0] & 0xFF) == 255
                                ? new StringBuffer().append(prefix).append(StringUtil.fromBytes(nameBytes, 21, nameBytes.length - 21)).toString()
                                : StringUtil.fromBytes(nameBytes);
                        // Names outside the current extension filter are skipped together with
                        // their image bytes.
                        if (!isAllowedName(name)) {
                            StreamUtil.skip(dataInput, imageLength);
                            position = end + imageLength;
                        } else {
                            FileEntry entry;
                            (entry = parsePath(new StringBuffer().append(root).append(name).toString())).fileName = StringUtil.removeSuffix(entry.fileName, "/");
                            if (added.contains(entry)) {
                                StreamUtil.skip(dataInput, imageLength);
                                position = end + imageLength;
                            } else {
                                FileConnection fileConnection;
                                // The thumbnail data may name files that are gone, so only files
                                // that still exist on storage are listed.
                                if (((fileConnection = openConnection(entry.getFullPath(), Connector.READ)) != null) && (fileConnection.exists())) {
                                    try {
                                        fileConnection.close();
                                    } catch (Exception e) {
                                    }
                                    String path = entry.getFullPath();
                                    Image image;
                                    // A cached image lets the bytes be skipped; otherwise they are
                                    // read and dropped, and the platform bridge's placeholder
                                    // image is used and cached.
                                    if ((image = (Image) thumbCache.get(path)) != null) {
                                        StreamUtil.skip(dataInput, imageLength);
                                        position = end + imageLength;
                                    } else {
                                        StreamUtil.readFully(dataInput, new byte[imageLength]);
                                        position = end + imageLength;
                                        image = MORANGE.platformBridge.createPlaceholderImage();
                                        thumbCache.put(path, image);
                                    }
                                    if (!added.contains(entry)) {
                                        // With asFields the rows are non-selectable FieldItems
                                        // appended in file order; otherwise FriendEntry rows are
                                        // inserted in sorted order across the whole vector.
                                        if (asFields) {
                                            FieldItem field;
                                            (field = new FieldItem(this, image, 0).withPayload(entry)).setSelectable(false);
                                            field.setName(entry.fileName);
                                            field.setKind("url");
                                            elements.addElement(field);
                                        } else {
                                            StreamUtil.insertSorted(elements,
                                                    new FriendEntry(this, entry.fileName, "", "", 1, image, null)
                                                    .withPayload(entry), -1, 0, elements.size() - 1);
                                        }
                                        added.addElement(entry);
                                    }
                                } else {
                                    if (fileConnection != null) {
                                        try {
                                            fileConnection.close();
                                        } catch (Exception e) {
                                        }
                                    }
                                    StreamUtil.skip(dataInput, imageLength);
                                    position = end + imageLength;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    MORANGE.logMessage(new StringBuffer().append("BB.OISB2: ").append(basePath).append(" ").append(e).toString());
                } finally {
                    try {
                        dataInput.close();
                    } catch (Exception e) {
                    }
                }
                try {
                    dataConnection.close();
                } catch (Exception e) {
                }
                // Reports the set as found even if a read error stopped it early, so loadFiles
                // still leaves images out of its folder scan.
                return true;
            }
            if (dataConnection != null) {
                try {
                    dataConnection.close();
                } catch (Exception e) {
                }
            }
            return false;
        }
        if (keyConnection != null) {
            try {
                keyConnection.close();
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Walks a folder depth-first, hidden files included: each subfolder is listed before this
     * folder's own files are added. Subfolder entries are taken out of the list because only files
     * become rows here; names that list() returns for directories end in "/", so folder plus name
     * is the subfolder's path.
     */
    private void listFolder(String folder, Vector elements, boolean asFields) {
        FileConnection connection;
        if ((connection = openConnection(folder, Connector.READ)) == null) {
            return;
        }
        if (!connection.isDirectory()) {
            try {
                connection.close();
            } catch (Exception e) {
                return;
            }
        } else {
            Vector entries = new Vector();
            try {
                Enumeration enumeration = connection.list("*", true);
                while (enumeration.hasMoreElements()) {
                    String name = (String) enumeration.nextElement();
                    FileEntry entry = new FileEntry(folder, name, null, 0, 0L);
                    entries.addElement(entry);
                }
            } catch (Exception e) {
                // A listing failure is logged, and whatever was gathered before it is still used.
                MORANGE.logMessage(new StringBuffer().append("FC.BBOLS: ").append(folder).append(" ").append(e).toString());
            }
            for (int i = 0; i < entries.size(); i++) {
                FileEntry entry = (FileEntry) entries.elementAt(i);
                if (entry.isDirectory()) {
                    // Going back one index keeps the element that slides into slot i from being
                    // skipped.
                    entries.removeElementAt(i--);
                    listFolder(new StringBuffer().append(folder).append(entry.fileName).toString(), elements, asFields);
                }
            }
            try {
                // includeDirs is false, so only files that pass the extension filter become rows,
                // and none at all in save mode.
                addFileItems(entries, false, elements, asFields);
            } catch (Exception e) {
                // A failure while building rows is reported to the user as missing storage
                // permission.
                showNoPermission(Config.instance.activeScreen);
                MORANGE.logMessage(new StringBuffer().append("FC.BBOLSML: ").append(e).toString());
            }
            try {
                connection.close();
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Creates a new file for the given name in the standard media folder that matches its
     * extension, and puts the open connection in result[0] and the path in result[1]. result is
     * left unchanged when the name is unusable, no folder fits or no file can be created. The
     * caller owns the returned connection.
     */
    public final void resolveName(String fileName, Object[] result) {
        if (StringUtil.isEmpty(fileName)) {
            return;
        }
        // Only the last path segment is kept, so a name such as "a/b/song.mp3" becomes "song.mp3".
        fileName = lastSegment(fileName);
        if (StringUtil.isEmpty(fileName) || fileName.equals(".") || fileName.equals("..")) {
            return;
        }
        String[] parts;
        // Names without a dot have no extension to match and are rejected.
        if ((parts = StringUtil.split(fileName, ".")).length < 2) {
            return;
        }
        // The "|" after the extension makes the lookup match whole entries: ".mid|" is found in
        // the audio list, while ".mp|" is not found even though ".mp3|" is present.
        String extension = new StringBuffer().append(".").append(parts[parts.length - 1]).append("|").toString();
        Vector folders = new Vector();
        if (StringUtil.indexOfIgnoreCase(".amr|.mp3|.wav|.aac|.mid|.midi|.m4a|", extension, 0) >= 0) {
            // Folders come from the standard fileconn.dir system properties, memory card folders
            // first, and are tried in that order.
            folders.addElement(MORANGE.getSystemProperty("fileconn.dir.memorycard.music"));
            folders.addElement(MORANGE.getSystemProperty("fileconn.dir.memorycard.tones"));
            folders.addElement(MORANGE.getSystemProperty("fileconn.dir.music"));
            folders.addElement(MORANGE.getSystemProperty("fileconn.dir.tones"));
        } else if (StringUtil.indexOfIgnoreCase(".jpg|.bmp|.png|.jpeg|.tif|.tiff|.gif|", extension, 0) >= 0) {
            folders.addElement(MORANGE.getSystemProperty("fileconn.dir.memorycard.photos"));
            folders.addElement(MORANGE.getSystemProperty("fileconn.dir.photos"));
        } else if (StringUtil.indexOfIgnoreCase(".mov|.avi|.3gp|.3gpp|.xvid|.mpeg|.mpg|.mkv|.divx|.m4v|.mp4|", extension, 0) >= 0) {
            folders.addElement(MORANGE.getSystemProperty("fileconn.dir.memorycard.videos"));
            folders.addElement(MORANGE.getSystemProperty("fileconn.dir.videos"));
        }
        for (int i = 0; i < folders.size(); i++) {
            String folder;
            // Folders whose property value is empty are skipped.
            if (!StringUtil.isEmpty(folder = (String) folders.elementAt(i))) {
                String path = new StringBuffer().append(folder).append(fileName).toString();
                FileConnection connection;
                // The first folder where a file can be created wins.
                if ((connection = createFile(path)) != null) {
                    result[0] = connection;
                    result[1] = path;
                    return;
                }
            }
        }
    }

    /**
     * Opens the path for writing and creates the file; if opening or creating fails, it tries once
     * more with a random token in parentheses before the extension, so "E:/a.mp3" becomes
     * "E:/a(token).mp3". Returns null when both fail, and otherwise the open connection, which the
     * caller must close.
     */
    private FileConnection createFile(String path) {
        String[] parts = splitExtension(path);
        String baseName = parts[0];
        String extension = parts[1];
        FileConnection connection = null;
        try {
            connection = (FileConnection) Connector.open(path, Connector.WRITE);
            connection.create();
        } catch (Exception e) {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e1) {
            }
            try {
                connection = (FileConnection) Connector.open(new StringBuffer().append(baseName).append("(").append(StreamUtil.randomToken()).append(")").append(extension).toString(), Connector.WRITE);
                connection.create();
            } catch (Exception e1) {
                connection = null;
            }
        }
        return connection;
    }

    /**
     * Scans all storage roots for media of the kinds given in flags and replaces the list with
     * what it finds. Returns false at once for flags 0, and loadFilesAsync then falls back to the
     * folder view.
     */
    private boolean loadFiles(int flags) {
        if (flags != 0) {
            showStatus(new StringBuffer().append(Localizer.getString("Loading")).append("...").toString());
            StringBuffer extensions = new StringBuffer();
            StringBuffer title = new StringBuffer();
            // Kinds are added in the order audio, image, video, whatever the bits; flags 5 gives
            // the title "Audio Image ".
            if ((flags & 4) != 0) {
                extensions.append(".amr|.mp3|.wav|.aac|.mid|.midi|.m4a|");
                title.append(Localizer.getString("Audio")).append(" ");
            }
            if ((flags & 1) != 0) {
                extensions.append(".jpg|.bmp|.png|.jpeg|.tif|.tiff|.gif|");
                title.append(Localizer.getString("Image")).append(" ");
            }
            if ((flags & 2) != 0) {
                extensions.append(".mov|.avi|.3gp|.3gpp|.xvid|.mpeg|.mpg|.mkv|.divx|.m4v|.mp4|");
                title.append(Localizer.getString("Video")).append(" ");
            }
            String extensionList = extensions.toString();
            setTitle(title.toString());
            Vector elements = new Vector();
            Enumeration enumeration = FileSystemRegistry.listRoots();
            Vector roots = new Vector();
            while (enumeration.hasMoreElements()) {
                roots.addElement(enumeration.nextElement());
            }
            // Replaces any extension list the caller passed with the list for the chosen kinds.
            allowedExtensions = StringUtil.split(extensionList, "|");
            boolean imagesOnly;
            // imagesOnly holds only for images alone with the platform bridge present; rows are
            // then FieldItems, with one TextField placed before them and another after.
            if (imagesOnly = (flags == 1) && (MORANGE.platformBridge != null)) {
                elements.addElement(new TextField(this, "", -1, true, (byte) 1).setEditable(true).setMaxLength(6));
            }
            // Every root is tried with each prefix and size, so 2 prefixes and 2 sizes give 4
            // thumbnail sets per root.
            if ((MORANGE.platformBridge != null) && ((flags & 1) != 0)) {
                Vector added = new Vector();
                int found = 0;
                for (int r = 0; r < roots.size(); r++) {
                    for (int p = 0; p < folderPrefixes.length; p++) {
                        for (int t = 0; t < thumbSizes.length; t++) {
                            boolean loaded = loadThumbsInFolder(new StringBuffer().append(roots.elementAt(r)).append(folderPrefixes[p]).append("thumbs").append(thumbSizes[t]).toString(), elements, added, imagesOnly, (String) roots.elementAt(r), folderPrefixes[p]);
                            // Works as found |= loaded: once any set has been read, found stays 1.
                            found = found == 0 && !loaded ? 0 : 1;
                        }
                    }
                }
                // images already came from the thumbnail cache, so the folder scan skips them
                if (found != 0) {
                    // Clearing bit 1 removes images from the folder scan: flags 3 becomes 2, and
                    // flags 1 becomes 0, so the scan below is skipped entirely. The image
                    // extensions are also removed from the filter.
                    flags &= -2;
                    allowedExtensions = StringUtil.split(StringUtil.replaceAll(extensionList, ".jpg|.bmp|.png|.jpeg|.tif|.tiff|.gif|", ""), "|");
                }
            }
            if (flags != 0) {
                for (int r = 0; r < roots.size(); r++) {
                    listFolder((String) roots.elementAt(r), elements, imagesOnly);
                }
            }
            if (imagesOnly) {
                elements.addElement(new TextField(this, "", -1, true, (byte) 2));
            }
            // As in the rest of this class, the list is changed only between setLocked(false) and
            // setLocked(true).
            setLocked(false);
            StreamUtil.copyAll(elements, items);
            clearStatus();
            // An empty result shows a message instead of an empty list.
            if (items.isEmpty()) {
                showStatusMessage(Localizer.getString("There is no item in this list."), 4);
            }
            setLocked(true);
            refresh();
            return true;
        }
        return false;
    }

    /**
     * Runs loadFiles off the UI thread, since it blocks on storage I/O; with flags 0 it opens
     * currentDir instead.
     */
    private void loadFilesAsync(final int flags) {
        new Thread() {
            private final int filter = flags;
            private final FileBrowserScreen owner = FileBrowserScreen.this;

            public final void run() {
                if (!FileBrowserScreen.loadFilesFor(owner, filter)) {
                    FileBrowserScreen.openFolderOf(owner, FileBrowserScreen.currentDirOf(owner));
                }
            }
        }

        .start();
    }

    /**
     * Opens a folder off the UI thread, since listing blocks on storage I/O.
     */
    private void navigateAsync(final FileEntry dir) {
        new Thread() {
            private final FileEntry entry = dir;
            private final FileBrowserScreen owner = FileBrowserScreen.this;

            public final void run() {
                FileBrowserScreen.openFolderOf(owner, entry);
            }
        }

        .start();
    }

    /**
     * Builds the preview off the UI thread, since it may read and decode the whole file.
     */
    private void previewFileAsync(final FileEntry file) {
        new Thread() {
            private final FileEntry entry = file;
            private final FileBrowserScreen owner = FileBrowserScreen.this;

            public final void run() {
                FileBrowserScreen.previewFileOf(owner, entry);
            }
        }

        .start();
    }

    /**
     * Each public entry point calls this first, so no value from an earlier request carries into
     * the next one.
     */
    private void resetState() {
        this.mode = 0;
        this.targetName = null;
        this.totalSize = 0;
        this.callback = null;
        this.allowedExtensions = null;
        this.filterFlags = 0;
        this.uploadPath = null;
        this.uploadOffset = 0;
        this.uploadKey = null;
        this.resultHolder = null;
    }

    /**
     * Opens the path for reading and writing and returns the open connection in result[0] and its
     * size in result[1]; result is left unchanged when the open fails. The caller owns the
     * connection.
     */
    public final void fetchFileInfo(String path, Object[] result) {
        FileConnection connection;
        if ((connection = openConnection(path, Connector.READ_WRITE)) == null) {
            return;
        }
        try {
            result[0] = connection;
            result[1] = new Integer((int) connection.fileSize());
        } catch (Exception e) {
            result[0] = null;
            result[1] = new Integer(0);
        }
    }

    /**
     * Enters save mode and shows the current folder; the file is only written once the user
     * confirms with OK, which starts run() on a new thread.
     */
    public final void requestSave(DataCallback listener, String fileName, int size, Object[] holder) {
        resetState();
        mode = 1;
        targetName = fileName;
        totalSize = size;
        callback = listener;
        resultHolder = holder;
        super.show();
        navigateAsync(currentDir);
    }

    /**
     * Mode 2: the chosen file is handed to onFilePicked together with its bytes, which previewFile
     * loads.
     */
    public final void pick(DataCallback listener, String[] extensions, int flags) {
        resetState();
        mode = 2;
        allowedExtensions = extensions;
        callback = listener;
        filterFlags = flags;
        refreshOrPick();
    }

    /**
     * With filter bits it scans storage for that media; without them it asks the user to choose a
     * kind, and handleCommand acts on the answer.
     */
    private void refreshOrPick() {
        super.show();
        if (filterFlags != 0) {
            loadFilesAsync(filterFlags);
        } else {
            Vector choices;
            (choices = new Vector()).addElement(imageFilter);
            choices.addElement(videoFilter);
            choices.addElement(audioFilter);
            choices.addElement(anyFilter);
            choices.addElement(cancelFilter);
            showMenu(Localizer.getString("Please select"), this, choices, 0);
        }
    }

    /**
     * Mode 3: the chosen file goes to onUploadFilePicked; for images previewFile keeps the decoded
     * image and its encoded bytes as a thumbnail.
     */
    public final void startSelect(DataCallback listener, String[] extensions, int flags) {
        resetState();
        mode = 3;
        allowedExtensions = extensions;
        callback = listener;
        filterFlags = flags;
        refreshOrPick();
    }

    /**
     * Mode 4 shows no browser; the upload starts at once on its own thread.
     */
    public final void startUpload(DataCallback listener, String path, int offset, String key) {
        resetState();
        mode = 4;
        callback = listener;
        uploadPath = path;
        uploadOffset = offset;
        uploadKey = key;
        new Thread(this).start();
    }

    /**
     * Case-insensitive suffix test: with [".jpg"], "A.JPG" passes and "a.jpeg" does not.
     */
    private boolean isAllowedName(String name) {
        String[] allowed;
        if (((allowed = allowedExtensions) == null) || (allowed.length == 0)) {
            return true;
        }
        for (int i = 0; i < allowed.length; i++) {
            if (StringUtil.endsWithIgnoreCase(name, allowed[i])) {
                return true;
            }
        }
        return false;
    }

    public final boolean handleItemCommand(Element element) {
        // The parent is rebuilt from currentDir's folder URL: folder "E:/Photos/" gives parent
        // "E:/" and name "Photos/".
        if (element == upItem) {
            navigateAsync(parsePath(currentDir.folderUrl));
        } else if (element == saveHereItem) {
            handleCommand(okCommand, Config.instance.mainScreen);
        } else if (((FileEntry) element.getPayload()).isDirectory()) {
            navigateAsync((FileEntry) element.getPayload());
        } else {
            previewFileAsync((FileEntry) element.getPayload());
        }
        return true;
    }

    private String getCurrentPath() {
        return currentDir.getFullPath();
    }

    /**
     * Any failure to open is logged and gives null, and a SecurityException also shows the
     * permission message; callers must check for null and close what they receive.
     */
    private FileConnection openConnection(String path, int accessMode) {
        String url = FileEntry.normalizePath(path);
        try {
            return (FileConnection) Connector.open(url, accessMode);
        } catch (Exception e) {
            if (e instanceof SecurityException) {
                showNoPermission(Config.instance.activeScreen);
            }
            MORANGE.logMessage(new StringBuffer().append("OF: ").append(e).append(" ").append(url).append(" ").append(accessMode).toString());
            return null;
        }
    }

    /**
     * First finds the folder's thumbnail file, then builds rows in two parallel vectors,
     * shownEntries and shownElements, so loadThumbnails can map each entry to its row by index.
     */
    private void addFileItems(Vector entries, boolean includeDirs, Vector elements, boolean asFields) {
        FileEntry thumbsFile = null;
        for (int i = 0; i < entries.size(); i++) {
            FileEntry entry = (FileEntry) entries.elementAt(i);
            // The name comparison ignores case; if several entries match, the last one is used.
            if (StringUtil.isSameText(entry.fileName, "BBThumbs.dat")) {
                thumbsFile = entry;
            }
        }
        Vector shownEntries = new Vector();
        Vector shownElements = new Vector();
        for (int i = 0; i < entries.size(); i++) {
            FileEntry entry = (FileEntry) entries.elementAt(i);
            // A row is made for a directory only when includeDirs is set, and for any other entry
            // only outside save mode and when its name passes the filter. So save mode shows
            // folders only, and a pick with [".jpg"] and includeDirs false shows only .jpg files.
            if ((!includeDirs || (!entry.isDirectory())) && ((mode == 1) || (!isAllowedName(entry.fileName)))) {
            } else {
                Image image = entry.isDirectory() ? Resources.load(Resources.ICON_FOLDER) : StreamUtil.getFileIcon(entry.fileName);
                Element element;
                if (asFields) {
                    FieldItem field = new FieldItem(this, image, 0).withPayload(entry);
                    element = field;
                    field.setSelectable(false);
                    field.setName(entry.fileName);
                    field.setKind("url");
                    elements.addElement(element);
                } else {
                    element = new FriendEntry(this, entry.fileName, "", "", 1, image, null).withPayload(entry);
                    StreamUtil.insertSorted(elements, (Comparer) element, -1, 0, elements.size() - 1);
                }
                shownElements.addElement(element);
                shownEntries.addElement(entry);
            }
        }
        // Thumbnails are skipped in save mode, where no file rows exist.
        if ((thumbsFile != null) && (mode != 1)) {
            loadThumbnails(thumbsFile, shownEntries, shownElements, asFields);
        }
    }

    /**
     * Withdraws Use File from the command list and the preview, and clears its payload so no stale
     * entry is left.
     */
    private void removeUseFile(ItemScreen preview, Vector commands, ActionElement useItem) {
        commands.removeElement(useFileCommand);
        preview.removeItem(useItem);
        useFileCommand.payload = null;
    }

    /**
     * Builds a preview screen for one file with its name, its size and, for images, a scaled
     * picture, and sets the Use File and Open payloads to the file's entry and path. In pick mode
     * it also makes sure the entry holds the file's bytes, and withdraws Use File when they cannot
     * be loaded.
     */
    private void previewFile(FileEntry file) {
        FileConnection connection;
        if ((connection = openConnection(file.getFullPath(), Connector.READ)) == null) {
            showMessage(Localizer.getString("Cannot open file."), 1);
            return;
        }
        Vector commands = new Vector();
        // Open appears only when the platform can hand a URL to another application.
        if (PlatformRequest.isSupported()) {
            commands.addElement(openFileCommand);
        }
        commands.addElement(useFileCommand);
        commands.addElement(backFileCommand);
        ItemScreen preview = new ItemScreen();
        // The preview's commands go to this screen's handleCommand.
        preview.setCommandListener(this);
        preview.setTitle(Localizer.getString("Preview"));
        preview.addItem(new TextField(preview, "", -1, true, (byte) 1).setEditable(true));
        ActionElement useItem = new ActionElement(preview, useFileCommand, 1);
        preview.addItem(useItem);
        preview.addItem(new ActionElement(preview, openFileCommand, 4));
        preview.addItem(new ActionElement(preview, backFileCommand, 10));
        preview.show();
        preview.showStatus(new StringBuffer().append(Localizer.getString("Loading")).append("...").toString());
        preview.addTextItem(new StringBuffer().append(Localizer.getString("Filename")).append(": ").append(file.fileName).toString());
        // -1 means the size is unknown; the size line is then left out.
        long size = -1L;
        try {
            size = connection.fileSize();
        } catch (Exception e) {
        }
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        Image image = null;
        // The entry that Use File hands on is built from the connection's folder path, the name,
        // the size and the last-modified time.
        FileEntry selected = new FileEntry(connection.getPath(), file.fileName, null, (int) size, connection.lastModified());
        useFileCommand.payload = selected;
        openFileCommand.payload = selected.getFullPath();
        InputStream input = null;
        // The last four characters are looked up in the image extension list ignoring case, so
        // "photo.JPEG" matches through "JPEG"; names of four characters or fewer, and empty files,
        // are not treated as images.
        if ((file.fileName.length() > 4) && (StringUtil.indexOfIgnoreCase(".jpg|.bmp|.png|.jpeg|.tif|.tiff|.gif|", file.fileName.substring(file.fileName.length() - 4), 0) >= 0) && (size > 0L)) {
            try {
                // The decode limit is the smaller of the configured maximum and four fifths of the
                // screen width, for example 192 for a width of 240.
                int maxSize = Math.min(MORANGE.instance.imageMaxSize, 4 * ItemScreen.getAvailableWidth() / 5);
                input = connection.openInputStream();
                // With the platform bridge the raw file bytes become the data and the bridge's
                // placeholder image is shown.
                if (MORANGE.platformBridge != null) {
                    selected.data = StreamUtil.readAll(input);
                    image = MORANGE.platformBridge.createPlaceholderImage();
                    SystemHelper.cleanup();
                    if (selected.thumbData != null) {
                        MORANGE.logMessage(new StringBuffer().append("TU.TB.L: ").append(selected.thumbData.length).toString());
                    }
                    // Both paths drop thumbnail data larger than 65535 bytes.
                    if ((selected.thumbData != null) && (selected.thumbData.length > 65535)) {
                        selected.thumbData = null;
                    }
                    selected.icon = image;
                    try {
                        input.close();
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        InputStream buffered = new BufferedInput(input);
                        // Memory is collected before the decode, which may need large buffers.
                        System.gc();
                        ImageLoader loader;
                        (loader = new ImageLoader()).handle = preview.alertHandle;
                        // The encoded stream is passed only in modes 2 and 3, where its bytes
                        // become the pick data or the thumbnail data.
                        image = loader.load(buffered, maxSize, false, ((mode != 2) && (mode != 3) ? null : encoded));
                        selected.icon = image;
                        if (mode == 3) {
                            selected.thumb = image;
                        }
                        try {
                            buffered.close();
                        } catch (Exception e) {
                        }
                        if (mode == 2) {
                            selected.data = StreamUtil.toByteArray(encoded);
                        } else if (mode == 3) {
                            selected.thumbData = StreamUtil.toByteArray(encoded);
                            if ((selected.thumbData != null) && (selected.thumbData.length > 65535)) {
                                selected.thumbData = null;
                            }
                        }
                    } catch (Throwable t) {
                        MORANGE.logMessage(new StringBuffer().append("OF1: ").append(t).toString());
                    } finally {
                        if (input != null) {
                            try {
                                input.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                    // The size shown then matches the bytes actually held.
                    if (selected.data != null) {
                        size = selected.data.length;
                    }
                }
            } catch (Exception e) {
                MORANGE.logMessage(new StringBuffer().append("OF2: ").append(selected.getFullPath()).append(" ").append(e).toString());
            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (Exception e) {
                }
                try {
                    connection.close();
                } catch (Exception e) {
                }
            }
        } else {
            try {
                connection.close();
            } catch (Exception e) {
            }
        }
        preview.clearStatus();
        if (size >= 0L) {
            preview.addTextItem(new StringBuffer().append(Localizer.getString("Size")).append(": ").append(StreamUtil.toKilobytes((int) size)).append("KB").toString());
        }
        // Taken before any messages are added, so the picture and separator go above them.
        int position = preview.items.size();
        // A pick without data yet, such as a non-image file, reads the raw file when it is smaller
        // than 5,000,000 bytes; allocBuffer may give null when memory is short.
        if ((mode == 2) && (selected.data == null)) {
            if ((size > 0L) && (size < 5000000L)) {
                selected.data = StreamUtil.allocBuffer((int) size);
                if ((selected.data == null) || !readFile(selected)) {
                    preview.addTextItem(Localizer.getString("Could not read file."));
                    removeUseFile(preview, commands, useItem);
                }
            } else {
                // A size of zero or unknown withdraws Use File without a message; only files that
                // are too big get one.
                if (size >= 5000000L) {
                    preview.addTextItem(Localizer.getString("File is too big."));
                }
                removeUseFile(preview, commands, useItem);
            }
        }
        if (image != null) {
            preview.insertItem(new SeparatorItem(preview, 0), position);
            // Both are inserted at the same index, so the picture ends up above the separator.
            preview.insertItem(new FieldItem(preview, StreamUtil.scaleImage(image, ItemScreen.getAvailableWidth() - 12)), position);
        }
        preview.addItem(new TextField(preview, "", -1, true, (byte) 2));
    }

    // reads the picked file into its data buffer
    private boolean readFile(FileEntry file) {
        FileConnection connection;
        if ((connection = openConnection(file.getFullPath(), Connector.READ)) == null) {
            return false;
        }
        DataInputStream input = null;
        try {
            input = connection.openDataInputStream();
            // readFully needs exactly data.length bytes, so a file shorter than the buffer throws
            // and gives false.
            input.readFully(file.data);
            return true;
        } catch (Exception e) {
            MORANGE.logMessage(new StringBuffer().append("OF3: ").append(file.getFullPath()).append(" ").append(e).toString());
            return false;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                connection.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Replaces the list with one folder listing, folders included; a null or empty path titles the
     * view "Local Files" and is used for the root list.
     */
    private void showFolder(String path, Enumeration enumeration) {
        setLocked(false);
        setTitle(StringUtil.isEmpty(path) ? Localizer.getString("Local Files") : path);
        Vector entries = new Vector();
        while (enumeration.hasMoreElements()) {
            String name = (String) enumeration.nextElement();
            FileEntry entry = new FileEntry(path, name, null, 0, 0L);
            entries.addElement(entry);
        }
        Vector elements = new Vector();
        addFileItems(entries, true, elements, false);
        StreamUtil.copyAll(elements, items);
        setLocked(true);
    }

    /**
     * A null dir shows the storage roots. A folder that cannot be opened or no longer exists
     * resets to the roots and clears the saved path. A folder that opens is shown and recorded in
     * currentDir. Then the ".." row and, in save mode, the save row are added.
     */
    private void openFolder(FileEntry dir) {
        if (dir == null) {
            try {
                currentDir = new FileEntry(null, null, null, 0, 0L);
                showFolder(null, FileSystemRegistry.listRoots());
            } catch (Exception e) {
                showNoPermission(Config.instance.activeScreen);
                MORANGE.logMessage(new StringBuffer().append("FC.OD1: ").append(e).toString());
            }
        } else {
            FileConnection connection;
            if (((connection = openConnection(dir.getFullPath(), Connector.READ)) == null) || (!connection.exists())) {
                try {
                    connection.close();
                } catch (Exception e) {
                }
                currentDir = new FileEntry(null, null, null, 0, 0L);
                Settings.put("FC_LAST_PATH", "");
                openFolder(null);
                return;
            }
            if ((connection != null) && (connection.isDirectory())) {
                try {
                    showFolder(dir.getFullPath(), connection.list("*", true));
                    // When dir is currentDir itself, as on refresh, nothing is recorded; otherwise
                    // a fresh copy is stored.
                    if (currentDir != dir) {
                        currentDir = new FileEntry(dir.folderUrl, dir.fileName, null, 0, 0L);
                        // Entries with an empty name are not saved as the last path.
                        if (!StringUtil.isEmpty(dir.fileName)) {
                            Settings.put("FC_LAST_PATH", getCurrentPath());
                        }
                    }
                } catch (Exception e) {
                    showNoPermission(Config.instance.activeScreen);
                    MORANGE.logMessage(new StringBuffer().append("FC.OD2: ").append(e).toString());
                }
            }
            try {
                connection.close();
            } catch (Exception e) {
            }
        }
        setLocked(false);
        // The root list has no parent, so it gets no ".." row.
        if (!currentDir.isEmptyPath()) {
            insertItem(upItem, 0);
        }
        // In save mode the save row is appended last, after the scroll position is saved.
        if (mode == 1) {
            saveScrollPosition();
            addItem(saveHereItem);
        }
        setLocked(true);
    }

    /**
     * Splits at the last dot only when it is not the first character: "clip.3gp" gives "clip" and
     * ".3gp", and ".profile" gives ".profile" and "".
     */
    private static String[] splitExtension(String name) {
        String extension = "";
        int dot;
        if ((dot = name.lastIndexOf('.')) > 0) {
            extension = name.substring(dot, name.length());
            name = name.substring(0, dot);
        }
        return new String[] {
            name, extension
        };
    }

    /**
     * Accepts both separators: "C:\\x\\y.txt" gives "y.txt", and a name without one is returned
     * unchanged.
     */
    private static String lastSegment(String path) {
        int cut = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return cut >= 0 ? path.substring(cut + 1) : path;
    }

    /**
     * Creates a file of the given name in the current folder, retrying once with a random token in
     * parentheses when creation throws IOException. Any other failure, or a name that is empty,
     * "." or "..", gives null. The caller owns the open connection.
     */
    private FileConnection createFileInCurrentDir(String name) {
        FileConnection connection = null;
        try {
            name = lastSegment(name);
            if ((name.length() == 0) || name.equals(".") || name.equals("..")) {
                return null;
            }
            String folder = getCurrentPath();
            String[] parts = splitExtension(name);
            String baseName = parts[0];
            String extension = parts[1];
            try {
                connection = (FileConnection) Connector.open(new StringBuffer().append(folder).append(baseName).append(extension).toString(), Connector.WRITE);
                connection.create();
            } catch (IOException e) {
                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (Exception e1) {
                }
                try {
                    connection = (FileConnection) Connector.open(new StringBuffer().append(folder).append(baseName).append("(").append(StreamUtil.randomToken()).append(")").append(extension).toString(), Connector.WRITE);
                    connection.create();
                } catch (IOException e1) {
                    connection = null;
                }
            }
        } catch (Exception e) {
            connection = null;
        }
        return connection;
    }

    private static void showNoPermission(Config screen) {
        screen.showMessage(Localizer.getString("Sorry, Morange has no permission to access local storage."), 1);
    }

    /**
     * Shows the progress alert and lets its cancel command, kind 4, set the active screen's
     * cancelled flag and wake any thread waiting on monitor. monitor is the object passed to
     * nextChunk or sendChunk for the same transfer.
     */
    private void showTransferProgress(Config screen, String message, final Object monitor) {
        CommandListener cancelListener = new CommandListener() {
            private final Object lock = monitor;

            public final void commandAction(Command command, Displayable displayable) {
                if ((command instanceof MenuCommand) && (((MenuCommand) command).kind == 4)) {
                    synchronized (lock) {
                        Config.instance.activeScreen.cancelled = true;
                        lock.notifyAll();
                    }
                }
            }
        };
        screen.showProgress(message, null, null);
        AlertHandle handle;
        // Without an alert handle no cancel listener is installed.
        if ((handle = screen.alertHandle) != null) {
            handle.listener = cancelListener;
        }
    }

    /**
     * A pending save with a holder gets nulls in both slots, and its waiter is woken before the
     * screen is left.
     */
    public final void onBack() {
        if (resultHolder != null) {
            resultHolder[0] = null;
            resultHolder[1] = null;
            synchronized (resultHolder) {
                resultHolder.notifyAll();
            }
        }
        super.onBack();
    }

    /**
     * Saves incoming data under targetName in the current folder, pulling chunks from the callback
     * until it returns no data, the user cancels or a write fails.
     */
    private void downloadFile() {
        Config screen = Config.instance.activeScreen;
        FileConnection connection = createFileInCurrentDir(targetName);
        if ((resultHolder != null) && (resultHolder.length > 1)) {
            synchronized (resultHolder) {
                resultHolder[0] = connection;
                resultHolder[1] = connection != null ? connection.getURL() : null;
                resultHolder.notifyAll();
            }
            // Clearing the holder first keeps onBack from overwriting the returned connection with
            // nulls.
            resultHolder = null;
            if (isDisplayed()) {
                onBack();
            }
            return;
        }
        // Status codes passed to onTransferDone throughout this class: 0 done, 1 cancelled by the
        // user, 2 file could not be created or opened, 3 not enough memory or transfer failed.
        if (connection == null) {
            callback.onTransferDone("", targetName, (byte) 2);
        } else {
            String name = connection.getName();
            String url = connection.getURL();
            Object monitor = new Object();
            showTransferProgress(screen, new StringBuffer().append(Localizer.getString("Downloading")).append("\n").append(targetName).toString(), monitor);
            int written = 0;
            OutputStream output = null;
            try {
                output = connection.openOutputStream();
            } catch (Exception e) {
            }
            if (output == null) {
                callback.onTransferDone(url, name, (byte) 2);
                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (Exception e) {
                }
                return;
            }
            System.gc();
            int chunkSize;
            // Chunks are a tenth of free memory, capped at 100000: 400,000 bytes free gives
            // 40,000, and 2,000,000 gives 100000. Less than 10 bytes free gives 0 and ends with
            // status 3.
            if ((chunkSize = (int) (MORANGE.instance.freeMemory / 10L)) == 0) {
                screen.showMessage(Localizer.getString("Memory not enough."), 1);
                callback.onTransferDone(url, name, (byte) 3);
                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (Exception e) {
                }
                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (Exception e) {
                }
                return;
            }
            if (chunkSize > 100000) {
                chunkSize = 100000;
            }
            // A one-element array, so any change the callee makes to total[0] is seen by the
            // progress and completion checks.
            int[] total = {
                totalSize
            };
            byte[] data;
            // The loop ends on a null or empty chunk, on cancel, or on a write error.
            while (((data = callback.nextChunk(written, chunkSize, monitor, total)) != null) && (!screen.cancelled) && (data != null) && (data.length != 0)) {
                try {
                    output.write(data, 0, data.length);
                } catch (Exception e) {
                    MORANGE.logMessage(new StringBuffer().append("dl: ").append(e).toString());
                    break;
                }
                written += data.length;
                // Long arithmetic keeps written * 100 from overflowing an int; 50,000 of 200,000
                // gives 25.
                screen.alertHandle.progress = (int) (written * 100L / total[0]);
            }
            String result;
            // Only an exact match with the expected total counts as saved.
            if (written == total[0]) {
                screen.refresh();
                result = new StringBuffer().append(Localizer.getString("File saved at:")).append("\n").append(connection.getPath()).toString();
                callback.onTransferDone(url, name, (byte) 0);
            } else {
                screen.refresh();
                result = Localizer.getString(screen.cancelled ? "Cancelled by user." : "Saving failed.");
                callback.onTransferDone(url, name, screen.cancelled ? (byte) 1 : (byte) 3);
            }
            try {
                if (output != null) {
                    output.close();
                }
            } catch (Exception e) {
            }
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
            // The progress alert is closed and the browser left before the result is shown on
            // whichever screen is then active.
            screen.dismiss();
            if (isDisplayed()) {
                onBack();
            }
            StreamUtil.showAlert(Config.instance.activeScreen, result, true);
        }
    }

    /**
     * Sends the file at uploadPath in chunks through sendChunk, starting at uploadOffset, and
     * stops on a non-zero reply, a read error or a cancel.
     */
    private void uploadFile() {
        Config screen = Config.instance.activeScreen;
        FileConnection connection;
        if ((connection = openConnection(uploadPath, Connector.READ)) == null) {
            callback.onTransferDone("", "", (byte) 2);
            return;
        }
        String name = connection.getName();
        String url = connection.getURL();
        Object monitor = new Object();
        showTransferProgress(screen, Localizer.getString("Uploading"), monitor);
        DataInputStream input = null;
        try {
            input = connection.openDataInputStream();
        } catch (Exception e) {
        }
        if (input == null) {
            showNoPermission(screen);
            callback.onTransferDone(url, name, (byte) 2);
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
            return;
        }
        String fileName = null;
        String uploadId = null;
        long size = 0L;
        long modified = 0L;
        try {
            fileName = connection.getName();
            modified = connection.lastModified();
            size = connection.fileSize();
        } catch (Exception e) {
            MORANGE.logMessage(new StringBuffer().append("up1: ").append(e).toString());
        }
        // The upload id is derived from the key, the path, the size and the modification time;
        // size and time stay 0 if reading them failed.
        uploadId = FileEntry.uploadId(uploadKey, uploadPath, size, modified);
        screen.setWaitMessage(new StringBuffer().append(Localizer.getString("Uploading")).append("\n").append(fileName).toString());
        int chunkSize = 0;
        System.gc();
        if ((chunkSize = (int) (MORANGE.instance.freeMemory / 10L)) == 0) {
            screen.showMessage(Localizer.getString("Memory not enough."), 1);
            callback.onTransferDone(url, name, (byte) 3);
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception e) {
            }
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
            return;
        }
        if (chunkSize > 100000) {
            chunkSize = 100000;
        }
        // The buffer is no larger than the file, so a 3000-byte file gets a 3000-byte buffer. An
        // empty file with offset 0 sends nothing and counts as uploaded.
        if (chunkSize > size) {
            chunkSize = (int) size;
        }
        byte[] data;
        if ((data = StreamUtil.allocBuffer(chunkSize)) == null) {
            screen.showMessage(Localizer.getString("Memory not enough."), 1);
            callback.onTransferDone(url, name, (byte) 3);
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception e) {
            }
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
            return;
        }
        // With size 250,000, offset 100,000 and chunk 100,000, the bytes before the offset are
        // skipped and two chunks of 100,000 and 50,000 are sent.
        int sent = uploadOffset;
        try {
            StreamUtil.skip(input, uploadOffset);
        } catch (Exception e) {
            MORANGE.logMessage(new StringBuffer().append("up3: ").append(e).toString());
        }
        for (int left = (int) size - sent; (!screen.cancelled) && (left > 0);) {
            // readFully fills the whole array, so the last, shorter chunk gets a buffer of exactly
            // the bytes left.
            if (left < data.length) {
                System.gc();
                data = StreamUtil.allocBuffer(left);
            }
            try {
                input.readFully(data);
            } catch (Exception e) {
                MORANGE.logMessage(new StringBuffer().append("up2: ").append(e).toString());
                break;
            }
            // Any non-zero reply from sendChunk stops the transfer, which then counts as failed.
            if (callback.sendChunk(uploadKey, uploadId, fileName, (int) size, sent, data, monitor) != 0) {
                break;
            }
            sent += data.length;
            left -= data.length;
            screen.alertHandle.progress = (int) (sent * 100L / size);
        }
        String result;
        // Only when every byte up to size has been sent does the upload count as done.
        if (sent == size) {
            screen.refresh();
            result = Localizer.getString("File uploaded.");
            callback.onTransferDone(url, name, (byte) 0);
        } else {
            screen.refresh();
            result = Localizer.getString(screen.cancelled ? "Cancelled by user." : "Uploading failed.");
            callback.onTransferDone(url, name, screen.cancelled ? (byte) 1 : (byte) 3);
        }
        try {
            if (input != null) {
                input.close();
            }
        } catch (Exception e) {
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
        }
        StreamUtil.showAlert(screen, result, true);
        if (isDisplayed()) {
            onBack();
        }
    }

    /**
     * OK starts this in any mode, but only save and upload do work here.
     */
    public final void run() {
        if (mode == 1) {
            downloadFile();
        } else if (mode == 4) {
            uploadFile();
        }
    }

    public final void addExtraCommands(Vector commands) {
        Element element;
        // Open is offered only when the focused row is a folder.
        if (((element = getFocusedItem()) != null) && ((element.getPayload() instanceof FileEntry)) && (((FileEntry) element.getPayload()).isDirectory())) {
            addToList(commands, openCommand);
        }
        addToList(commands, refreshCommand);
        addToList(commands, backCommand);
    }

    public final boolean handleCommand(Command command, Displayable displayable) {
        boolean handled = true;
        if (command == okCommand) {
            // The save runs on its own thread, because downloadFile blocks on I/O and on the
            // callback.
            new Thread(this).start();
        } else if (command == refreshCommand) {
            // Refresh repeats the media scan when a filter is active, and otherwise reloads the
            // current folder.
            if (filterFlags != 0) {
                loadFilesAsync(filterFlags);
            } else {
                navigateAsync(currentDir);
            }
        } else if (command == openCommand) {
            handleItemCommand(super.getFocusedItem());
        } else if (command == openFileCommand) {
            String path = (String) openFileCommand.payload;
            try {
                PlatformRequest.openUrl(path);
            } catch (Exception e) {
                MORANGE.logMessage(new StringBuffer().append("FCMI.PCO: ").append(path).append(" ").append(e).toString());
            }
        } else if (command == useFileCommand) {
            // Calls onBack first, then takes the payload, clears it, and hands the entry to
            // onFilePicked in mode 2 or to onUploadFilePicked otherwise.
            onBack();
            FileEntry entry = (FileEntry) useFileCommand.payload;
            useFileCommand.payload = null;
            if (mode == 2) {
                callback.onFilePicked(entry);
            } else {
                callback.onUploadFilePicked(entry);
            }
        } else if (command == backFileCommand) {
            // Back closes the preview, which is the active screen, and drops the selected entry.
            useFileCommand.payload = null;
            Config.instance.activeScreen.onBack();
        } else if (command == imageFilter) {
            // Filter choices set the same bits that loadFiles reads: image 1, audio 4, video 2;
            // Any clears the filter and browses folders.
            filterFlags = 1;
            loadFilesAsync(filterFlags);
        } else if (command == audioFilter) {
            filterFlags = 4;
            loadFilesAsync(filterFlags);
        } else if (command == videoFilter) {
            filterFlags = 2;
            loadFilesAsync(filterFlags);
        } else if (command == anyFilter) {
            filterFlags = 0;
            navigateAsync(currentDir);
        } else if (command == cancelFilter) {
            onBack();
        } else {
            // Returning false leaves the command to be handled elsewhere.
            handled = false;
        }
        return handled;
    }

    /**
     * Each capability query here returns true whatever the state.
     */
    public final boolean canDownload() {
        return true;
    }

    public final boolean canUpload() {
        return true;
    }

    public final boolean canPick() {
        return true;
    }

    public final void setFilter(String text) {
        setLocked(false);
        // Iterates while holding the items lock; rows without a FileEntry payload, such as the
        // ".." and save rows, are left as they are.
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                Element element;
                Object payload;
                if (((payload = (element = (Element) items.elementAt(i)).getPayload()) != null) && ((payload instanceof FileEntry))) {
                    if (StringUtil.isEmpty(text)) {
                        element.setVisible(true, false);
                    }
                    // A case-insensitive substring test: "TRIP" keeps "trip_01.jpg" visible.
                    element.setVisible(StringUtil.indexOfIgnoreCase(((FileEntry) payload).fileName, text, 0) >= 0, false);
                }
            }
        }
        setLocked(true);
    }

    /**
     * Static entry points used by the worker threads above to reach this instance's private
     * methods.
     */
    public static boolean loadFilesFor(FileBrowserScreen browser, int flags) {
        return browser.loadFiles(flags);
    }

    public static FileEntry currentDirOf(FileBrowserScreen browser) {
        return browser.currentDir;
    }

    public static void openFolderOf(FileBrowserScreen browser, FileEntry dir) {
        browser.openFolder(dir);
    }

    public static void previewFileOf(FileBrowserScreen browser, FileEntry file) {
        browser.previewFile(file);
    }

    static {
        // The thumbnail cache is created once per class load and shared by every instance.
        thumbCache = new Hashtable();
        folderPrefixes = new String[] {
            "appdata/rim/media/", "Blackberry/System/Media/"
        };
        thumbSizes = new String[] {
            "116x116", "86x86"
        };
        // Priorities 0 to 4 follow the order in which refreshOrPick adds the choices to its menu.
        imageFilter = new MenuCommand(0, "Image", Command.SCREEN, 0, null);
        videoFilter = new MenuCommand(0, "Video", Command.SCREEN, 1, null);
        audioFilter = new MenuCommand(0, "Audio", Command.SCREEN, 2, null);
        anyFilter = new MenuCommand(0, "Any", Command.SCREEN, 3, null);
        cancelFilter = new MenuCommand(0, "Cancel", Command.SCREEN, 4, null);
    }
}
