package unnamed;

public final class FileBrowserScreen extends ItemScreen implements MediaCallbacks, Runnable {
    private unnamed.FileEntry currentDir;
    private unnamed.FriendEntry upItem;
    private unnamed.ListItem2 saveHereItem;
    private unnamed.MenuCommand refreshCommand;
    private unnamed.MenuCommand openCommand;
    private unnamed.MenuCommand openFileCommand;
    private unnamed.MenuCommand useFileCommand;
    private unnamed.MenuCommand backFileCommand;
    private static java.util.Hashtable thumbCache;
    private static final java.lang.String[] folderPrefixes;
    private static final java.lang.String[] thumbSizes;
    private int totalSize;
    private java.lang.String targetUrl;
    private unnamed.DataCallback callback;
    private java.lang.String[] allowedExtensions;
    private int filterFlags;
    private byte mode;
    private java.lang.String uploadPath;
    private int uploadOffset;
    private java.lang.String uploadKey;
    private java.lang.Object[] resultHolder;
    private static final unnamed.MenuCommand imageFilter;
    private static final unnamed.MenuCommand videoFilter;
    private static final unnamed.MenuCommand audioFilter;
    private static final unnamed.MenuCommand anyFilter;
    private static final unnamed.MenuCommand cancelFilter;

    public FileBrowserScreen() {
        super(Localizer.getString("Local Files"), null, false);
        this.currentDir = null;
        this.upItem = new unnamed.FriendEntry(this, "..", "", "", (int) 1, unnamed.Resources.load(unnamed.Resources.ICON_UP), null);
        this.saveHereItem = new unnamed.ListItem2(this);
        this.saveHereItem.setTitle(Localizer.getString("Save to here"));
        this.saveHereItem.addAttributes((int) 2);
        this.saveHereItem.setKind("url");
        this.openCommand = new unnamed.MenuCommand(0, "Open", (int) 1, this.okCommand.getPriority() - 1, null);
        this.refreshCommand = new unnamed.MenuCommand(0, "Refresh", (int) 1, this.okCommand.getPriority() + 1, null);
        this.openFileCommand = new unnamed.MenuCommand(0, "Open", (int) 1, 0, null);
        this.useFileCommand = new unnamed.MenuCommand(0, "Use File", (int) 1, 0, null);
        this.backFileCommand = new unnamed.MenuCommand(0, "Back", (int) 1, 1000, null);
        this.currentDir = parsePath(Settings.get("FC_LAST_PATH"));
    }

    private static unnamed.FileEntry parsePath(java.lang.String s) {
        unnamed.FileEntry entry = null;
        java.lang.String parent = null;
        java.lang.String name;
        java.lang.String[] parts;
        if (((parts = unnamed.StringUtil.split(unnamed.StringUtil.removePrefix(s, "file:///"), "/")) != null) && (parts.length != 0)) {
            if (parts.length == 1) {
                entry = new unnamed.FileEntry(null, new java.lang.StringBuffer().append(parts[0]).append("/").toString(), null, 0, 0L);
            } else {
                java.lang.StringBuffer buffer = new java.lang.StringBuffer();
                for (int i = 0; i < (parts.length - 1); i++) {
                    buffer.append(parts[i]).append('/');
                }
                parent = buffer.toString();
                name = new java.lang.StringBuffer().append(parts[parts.length - 1]).append("/").toString();
                entry = new unnamed.FileEntry(parent, name, null, 0, 0L);
            }
        } else {
            entry = new unnamed.FileEntry(null, null, null, 0, 0L);
        }
        return entry;
    }

    private void loadThumbnails(unnamed.FileEntry thumbsFile, java.util.Vector entries, java.util.Vector elements, boolean asFields) {
        if (Main.MORANGE.platformBridge == null) {
            return;
        }
        javax.microedition.io.file.FileConnection connection;
        if ((connection = openConnection(thumbsFile.getFullPath(), (int) 1)) == null) {
            return;
        }
        if (connection.isDirectory()) {
            try {
                connection.close();
            } catch (java.lang.Exception e) {
            }
            return;
        }
        java.io.InputStream input = null;
        try {
            input = connection.openInputStream();
            boolean first = true;
            java.util.Vector updated = new java.util.Vector();
            // One record per file; the image bytes are only read for entries shown in the list
            while (input.read() != -1) {
                if (first) {
                    unnamed.StreamUtil.skip(input, 5);
                    first = false;
                }
                java.lang.String name = unnamed.StringUtil.fromBytes(unnamed.StreamUtil.readBlock(input));
                unnamed.StreamUtil.skip(input, 1);
                unnamed.StreamUtil.skip(input, 8);
                unnamed.StreamUtil.skip(input, 3);
                int remaining = unnamed.StreamUtil.readInt(input);
                unnamed.StreamUtil.skip(input, 1);
                remaining--;
                int imageLength = unnamed.StreamUtil.readInt(input);
                remaining -= 4;
                unnamed.FileEntry entry = new unnamed.FileEntry(thumbsFile.url, name, null, 0, 0L);
                int index;
                int rest;
                if (((index = entries.indexOf(entry)) >= 0) && (!updated.contains(entry))) {
                    java.lang.String path = entry.getFullPath();
                    javax.microedition.lcdui.Image image;
                    if ((image = (javax.microedition.lcdui.Image) (javax.microedition.lcdui.Image) thumbCache.get(path)) == null) {
                        byte[] imageBytes = new byte[imageLength];
                        unnamed.StreamUtil.readFully(input, imageBytes);
                        rest = remaining - imageLength;
                        image = unnamed.ImageHeader.matches(imageBytes, 0) ? Main.MORANGE.platformBridge.createPlaceholderImage() : unnamed.StreamUtil.getFileIcon(entry.fileName);
                        thumbCache.put(path, image);
                    } else {
                        unnamed.StreamUtil.skip(input, imageLength);
                        rest = remaining - imageLength;
                    }
                    java.lang.Object element;
                    if ((element = elements.elementAt(index)) instanceof unnamed.FriendEntry) {
                        ((unnamed.FriendEntry) (unnamed.FriendEntry) element).setIcon(image);
                        updated.addElement(entry);
                    } else if (element instanceof unnamed.FieldItem) {
                        ((unnamed.FieldItem) element).setImage(image);
                    }
                } else {
                    unnamed.StreamUtil.skip(input, imageLength);
                    rest = remaining - imageLength;
                }
                unnamed.StreamUtil.skip(input, rest);
            }
        } catch (java.lang.Exception e) {
            Main.MORANGE.logMessage(new java.lang.StringBuffer().append("BB.MLFT: ").append(thumbsFile.getFullPath()).append(" ").append(e).toString());
        } finally {
            try {
                input.close();
            } catch (java.lang.Exception e) {
            }
        }
        try {
            connection.close();
        } catch (java.lang.Exception e) {
        }
    }

    private boolean loadThumbsInFolder(java.lang.String basePath, java.util.Vector elements, java.util.Vector added, boolean asFields, java.lang.String root, java.lang.String prefix) {
        int[] offsets = null;
        java.lang.String keyPath = new java.lang.StringBuffer().append(basePath).append(".key").toString();
        java.lang.String dataPath = new java.lang.StringBuffer().append(basePath).append(".dat").toString();
        javax.microedition.io.file.FileConnection keyConnection;
        if (((keyConnection = openConnection(keyPath, (int) 1)) != null) && (keyConnection.exists())) {
            java.io.InputStream keyInput = null;
            try {
                unnamed.StreamUtil.skip(keyInput = keyConnection.openInputStream(), 5);
                unnamed.StreamUtil.skip(keyInput, 4);
                int count;
                offsets = new int[count = unnamed.StreamUtil.readInt(keyInput)];
                for (int i = 0; i < count; i++) {
                    unnamed.StreamUtil.skip(keyInput, 4);
                    offsets[i] = (int) unnamed.StreamUtil.readUnsignedInt(keyInput);
                }
            } catch (java.lang.Exception e) {
                Main.MORANGE.logMessage(new java.lang.StringBuffer().append("BB.OISB1: ").append(basePath).append(" ").append(e).toString());
            } finally {
                try {
                    keyInput.close();
                } catch (java.lang.Exception e) {
                }
            }
            try {
                keyConnection.close();
            } catch (java.lang.Exception e) {
            }
            javax.microedition.io.file.FileConnection dataConnection = null;
            // without the offsets (the key file could not be read) there is nothing to take from the data file
            if ((offsets != null) && ((dataConnection = openConnection(dataPath, (int) 1)) != null) && (dataConnection.exists())) {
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
                java.io.InputStream dataInput = null;
                try {
                    dataInput = dataConnection.openInputStream();
                    int position = 0;
                    for (int k = 0; k < offsets.length; k++) {
                        int gap = offsets[k] - position;
                        unnamed.StreamUtil.skip(dataInput, gap);
                        int offset = position + gap;
                        unnamed.StreamUtil.skip(dataInput, 5);
                        offset += 5;
                        int nameLength = unnamed.StreamUtil.readInt(dataInput) + unnamed.StreamUtil.readInt(dataInput);
                        offset += 8;
                        int imageLength = unnamed.StreamUtil.readInt(dataInput);
                        offset += 4;
                        unnamed.StreamUtil.skip(dataInput, 13);
                        offset += 13;
                        byte[] nameBytes = new byte[nameLength];
                        unnamed.StreamUtil.readFully(dataInput, nameBytes);
                        int end = offset + nameLength;
                        java.lang.String name = (nameBytes[0] & 0xFF) == 255
                                ? new java.lang.StringBuffer().append(prefix).append(unnamed.StringUtil.fromBytes(nameBytes, 21, nameBytes.length - 21)).toString()
                                : unnamed.StringUtil.fromBytes(nameBytes);
                        if (!isAllowedName(name)) {
                            unnamed.StreamUtil.skip(dataInput, imageLength);
                            position = end + imageLength;
                        } else {
                            unnamed.FileEntry entry;
                            (entry = parsePath(new java.lang.StringBuffer().append(root).append(name).toString())).fileName = unnamed.StringUtil.removeSuffix(entry.fileName, "/");
                            if (added.contains(entry)) {
                                unnamed.StreamUtil.skip(dataInput, imageLength);
                                position = end + imageLength;
                            } else {
                                javax.microedition.io.file.FileConnection fileConnection;
                                if (((fileConnection = openConnection(entry.getFullPath(), (int) 1)) != null) && (fileConnection.exists())) {
                                    try {
                                        fileConnection.close();
                                    } catch (java.lang.Exception e) {
                                    }
                                    java.lang.String path = entry.getFullPath();
                                    javax.microedition.lcdui.Image image;
                                    if ((image = (javax.microedition.lcdui.Image) (javax.microedition.lcdui.Image) thumbCache.get(path)) != null) {
                                        unnamed.StreamUtil.skip(dataInput, imageLength);
                                        position = end + imageLength;
                                    } else {
                                        unnamed.StreamUtil.readFully(dataInput, new byte[imageLength]);
                                        position = end + imageLength;
                                        image = Main.MORANGE.platformBridge.createPlaceholderImage();
                                        thumbCache.put(path, image);
                                    }
                                    if (!added.contains(entry)) {
                                        if (asFields) {
                                            unnamed.FieldItem field;
                                            (field = (unnamed.FieldItem) (unnamed.FieldItem) new unnamed.FieldItem(this, image, 0).withPayload(entry)).setSelectable(false);
                                            field.setName(entry.fileName);
                                            field.setKind("url");
                                            elements.addElement(field);
                                        } else {
                                            unnamed.StreamUtil.insertSorted(elements,
                                                    (unnamed.FriendEntry) (unnamed.FriendEntry) new unnamed.FriendEntry(this, entry.fileName, "", "", (int) 1, image, null)
                                                    .withPayload((java.lang.Object) entry), -1, 0, elements.size() - 1);
                                        }
                                        added.addElement(entry);
                                    }
                                } else {
                                    if (fileConnection != null) {
                                        try {
                                            fileConnection.close();
                                        } catch (java.lang.Exception e) {
                                        }
                                    }
                                    unnamed.StreamUtil.skip(dataInput, imageLength);
                                    position = end + imageLength;
                                }
                            }
                        }
                    }
                } catch (java.lang.Exception e) {
                    Main.MORANGE.logMessage(new java.lang.StringBuffer().append("BB.OISB2: ").append(basePath).append(" ").append(e).toString());
                } finally {
                    try {
                        dataInput.close();
                    } catch (java.lang.Exception e) {
                    }
                }
                try {
                    dataConnection.close();
                } catch (java.lang.Exception e) {
                }
                return true;
            }
            if (dataConnection != null) {
                try {
                    dataConnection.close();
                } catch (java.lang.Exception e) {
                }
            }
            return false;
        }
        if (keyConnection != null) {
            try {
                keyConnection.close();
            } catch (java.lang.Exception e) {
            }
        }
        return false;
    }

    private void listFolder(java.lang.String s, java.util.Vector elements, boolean asFields) {
        javax.microedition.io.file.FileConnection connection;
        if ((connection = openConnection(s, (int) 1)) == null) {
            return;
        }
        if (!connection.isDirectory()) {
            try {
                connection.close();
            } catch (java.lang.Exception e) {
                return;
            }
        } else {
            java.util.Vector entries = new java.util.Vector();
            try {
                java.util.Enumeration enumeration = connection.list("*", true);
                while (enumeration.hasMoreElements()) {
                    java.lang.String name = (java.lang.String) (java.lang.String) enumeration.nextElement();
                    unnamed.FileEntry entry = new unnamed.FileEntry(s, name, null, 0, 0L);
                    entries.addElement(entry);
                }
            } catch (java.lang.Exception e) {
                Main.MORANGE.logMessage(new java.lang.StringBuffer().append("FC.BBOLS: ").append(s).append(" ").append(e).toString());
            }
            for (int i = 0; i < entries.size(); i++) {
                unnamed.FileEntry entry = (unnamed.FileEntry) (unnamed.FileEntry) entries.elementAt(i);
                if (entry.isDirectory()) {
                    entries.removeElementAt(i--);
                    listFolder(new java.lang.StringBuffer().append(s).append(entry.fileName).toString(), elements, asFields);
                }
            }
            try {
                addFileItems(entries, false, elements, asFields);
            } catch (java.lang.Exception e) {
                showNoPermission(unnamed.Config.instance.activeScreen);
                Main.MORANGE.logMessage(new java.lang.StringBuffer().append("FC.BBOLSML: ").append(e).toString());
            }
            try {
                connection.close();
            } catch (java.lang.Exception e) {
                return;
            }
        }
    }

    public final void resolveName(java.lang.String fileName, java.lang.Object[] result) {
        if (unnamed.StringUtil.isEmpty(fileName)) {
            return;
        }
        fileName = lastSegment(fileName);
        if (unnamed.StringUtil.isEmpty(fileName) || fileName.equals(".") || fileName.equals("..")) {
            return;
        }
        java.lang.String[] parts;
        if ((parts = unnamed.StringUtil.split(fileName, ".")).length < 2) {
            return;
        }
        java.lang.String extension = new java.lang.StringBuffer().append(".").append(parts[parts.length - 1]).append("|").toString();
        java.util.Vector folders = new java.util.Vector();
        if (unnamed.StringUtil.indexOfIgnoreCase(".amr|.mp3|.wav|.aac|.mid|.midi|.m4a|", extension, (int) 0) >= 0) {
            folders.addElement(Main.MORANGE.getSystemProperty("fileconn.dir.memorycard.music"));
            folders.addElement(Main.MORANGE.getSystemProperty("fileconn.dir.memorycard.tones"));
            folders.addElement(Main.MORANGE.getSystemProperty("fileconn.dir.music"));
            folders.addElement(Main.MORANGE.getSystemProperty("fileconn.dir.tones"));
        } else if (unnamed.StringUtil.indexOfIgnoreCase(".jpg|.bmp|.png|.jpeg|.tif|.tiff|.gif|", extension, (int) 0) >= 0) {
            folders.addElement(Main.MORANGE.getSystemProperty("fileconn.dir.memorycard.photos"));
            folders.addElement(Main.MORANGE.getSystemProperty("fileconn.dir.photos"));
        } else if (unnamed.StringUtil.indexOfIgnoreCase(".mov|.avi|.3gp|.3gpp|.xvid|.mpeg|.mpg|.mkv|.divx|.m4v|.mp4|", extension, (int) 0) >= 0) {
            folders.addElement(Main.MORANGE.getSystemProperty("fileconn.dir.memorycard.videos"));
            folders.addElement(Main.MORANGE.getSystemProperty("fileconn.dir.videos"));
        }
        for (int i = 0; i < folders.size(); i++) {
            java.lang.String folder;
            if (!unnamed.StringUtil.isEmpty(folder = (java.lang.String) (java.lang.String) folders.elementAt(i))) {
                java.lang.String path = new java.lang.StringBuffer().append(folder).append(fileName).toString();
                javax.microedition.io.file.FileConnection connection;
                if ((connection = createFile(path)) != null) {
                    result[0] = connection;
                    result[1] = path;
                    return;
                }
            }
        }
    }

    private javax.microedition.io.file.FileConnection createFile(java.lang.String s) {
        java.lang.String[] parts = splitExtension(s);
        java.lang.String baseName = parts[0];
        java.lang.String extension = parts[1];
        javax.microedition.io.file.FileConnection connection = null;
        try {
            connection = (javax.microedition.io.file.FileConnection) (javax.microedition.io.file.FileConnection) javax.microedition.io.Connector.open(s, (int) 2);
            connection.create();
        } catch (java.lang.Exception e) {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (java.lang.Exception e1) {
            }
            try {
                connection = (javax.microedition.io.file.FileConnection) (javax.microedition.io.file.FileConnection) javax.microedition.io.Connector.open(new java.lang.StringBuffer().append(baseName).append("(").append(unnamed.StreamUtil.randomToken()).append(")").append(extension).toString(), (int) 2);
                connection.create();
            } catch (java.lang.Exception e1) {
                connection = null;
            }
        }
        return connection;
    }

    private boolean loadFiles(int flags) {
        if (flags != 0) {
            showStatus(new java.lang.StringBuffer().append(Localizer.getString("Loading")).append("...").toString());
            java.lang.StringBuffer extensions = new java.lang.StringBuffer();
            java.lang.StringBuffer title = new java.lang.StringBuffer();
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
            java.lang.String s = extensions.toString();
            setTitle(title.toString());
            java.util.Vector elements = new java.util.Vector();
            java.util.Enumeration enumeration = javax.microedition.io.file.FileSystemRegistry.listRoots();
            java.util.Vector roots = new java.util.Vector();
            while (enumeration.hasMoreElements()) {
                roots.addElement(enumeration.nextElement());
            }
            allowedExtensions = unnamed.StringUtil.split(s, "|");
            boolean imagesOnly;
            if (imagesOnly = (flags == 1) && (Main.MORANGE.platformBridge != null)) {
                elements.addElement(new unnamed.TextField(this, "", -1, true, (byte) 1).setEditable(true).setMaxLength(6));
            }
            if ((Main.MORANGE.platformBridge != null) && ((flags & 1) != 0)) {
                java.util.Vector added = new java.util.Vector();
                int found = 0;
                for (int r = 0; r < roots.size(); r++) {
                    for (int p = 0; p < folderPrefixes.length; p++) {
                        for (int t = 0; t < thumbSizes.length; t++) {
                            boolean loaded = loadThumbsInFolder(new java.lang.StringBuffer().append(roots.elementAt(r)).append(folderPrefixes[p]).append("thumbs").append(thumbSizes[t]).toString(), elements, added, imagesOnly, (java.lang.String) (java.lang.String) roots.elementAt(r), folderPrefixes[p]);
                            found = found == 0 && !loaded ? 0 : 1;
                        }
                    }
                }
                // images already came from the thumbnail cache, so the folder scan skips them
                if (found != 0) {
                    flags &= -2;
                    allowedExtensions = unnamed.StringUtil.split(unnamed.StringUtil.replaceAll(s, ".jpg|.bmp|.png|.jpeg|.tif|.tiff|.gif|", ""), "|");
                }
            }
            if (flags != 0) {
                for (int r = 0; r < roots.size(); r++) {
                    listFolder((java.lang.String) (java.lang.String) roots.elementAt(r), elements, imagesOnly);
                }
            }
            if (imagesOnly) {
                elements.addElement(new unnamed.TextField(this, "", -1, true, (byte) 2));
            }
            setLocked(false);
            unnamed.StreamUtil.copyAll(elements, items);
            clearStatus();
            if (items.isEmpty()) {
                showStatusMessage(Localizer.getString("There is no item in this list."), 4);
            }
            setLocked(true);
            refresh();
            return true;
        }
        return false;
    }

    private void loadFilesAsync(final int i) {
        new java.lang.Thread() {
            private final int mode = i;
            private final unnamed.FileBrowserScreen owner = unnamed.FileBrowserScreen.this;

            public final void run() {
                if (!unnamed.FileBrowserScreen.loadFilesFor(owner, mode)) {
                    unnamed.FileBrowserScreen.openFolderOf(owner, unnamed.FileBrowserScreen.currentDirOf(owner));
                }
            }
        }

        .start();
    }

    private void navigateAsync(final unnamed.FileEntry dir) {
        new java.lang.Thread() {
            private final unnamed.FileEntry entry = dir;
            private final unnamed.FileBrowserScreen owner = unnamed.FileBrowserScreen.this;

            public final void run() {
                unnamed.FileBrowserScreen.openFolderOf(owner, entry);
            }
        }

        .start();
    }

    private void previewFileAsync(final unnamed.FileEntry file) {
        new java.lang.Thread() {
            private final unnamed.FileEntry entry = file;
            private final unnamed.FileBrowserScreen owner = unnamed.FileBrowserScreen.this;

            public final void run() {
                unnamed.FileBrowserScreen.previewFileOf(owner, entry);
            }
        }

        .start();
    }

    private void resetState() {
        this.mode = 0;
        this.targetUrl = null;
        this.totalSize = 0;
        this.callback = null;
        this.allowedExtensions = null;
        this.filterFlags = 0;
        this.uploadPath = null;
        this.uploadOffset = 0;
        this.uploadKey = null;
        this.resultHolder = null;
    }

    public final void fetchFileInfo(java.lang.String path, java.lang.Object[] result) {
        javax.microedition.io.file.FileConnection connection;
        if ((connection = openConnection(path, (int) 3)) == null) {
            return;
        }
        try {
            result[0] = connection;
            result[1] = new java.lang.Integer((int) connection.fileSize());
        } catch (java.lang.Exception e) {
            result[0] = null;
            result[1] = new java.lang.Integer(0);
        }
    }

    public final void requestSave(unnamed.DataCallback listener, java.lang.String url, int size, java.lang.Object[] holder) {
        resetState();
        mode = 1;
        targetUrl = url;
        totalSize = size;
        callback = listener;
        resultHolder = holder;
        super.show();
        navigateAsync(currentDir);
    }

    public final void pick(unnamed.DataCallback listener, java.lang.String[] extensions, int flags) {
        resetState();
        mode = 2;
        allowedExtensions = extensions;
        callback = listener;
        filterFlags = flags;
        refreshOrPick();
    }

    private void refreshOrPick() {
        super.show();
        if (filterFlags != 0) {
            loadFilesAsync(filterFlags);
        } else {
            java.util.Vector vector;
            (vector = new java.util.Vector()).addElement(imageFilter);
            vector.addElement(videoFilter);
            vector.addElement(audioFilter);
            vector.addElement(anyFilter);
            vector.addElement(cancelFilter);
            showMenu(Localizer.getString("Please select"), this, vector, (int) 0);
        }
    }

    public final void startSelect(unnamed.DataCallback listener, java.lang.String[] extensions, int flags) {
        resetState();
        mode = 3;
        allowedExtensions = extensions;
        callback = listener;
        filterFlags = flags;
        refreshOrPick();
    }

    public final void startUpload(unnamed.DataCallback listener, java.lang.String path, int offset, java.lang.String key) {
        resetState();
        mode = 4;
        callback = listener;
        uploadPath = path;
        uploadOffset = offset;
        uploadKey = key;
        new java.lang.Thread(this).start();
    }

    private boolean isAllowedName(java.lang.String s) {
        java.lang.String[] allowed;
        if (((allowed = allowedExtensions) == null) || (allowed.length == 0)) {
            return true;
        }
        for (int i = 0; i < allowed.length; i++) {
            if (unnamed.StringUtil.endsWithIgnoreCase(s, allowed[i])) {
                return true;
            }
        }
        return false;
    }

    public final boolean handleItemCommand(unnamed.Element element) {
        if (element == upItem) {
            navigateAsync(parsePath(currentDir.url));
        } else if (element == saveHereItem) {
            handleCommand(okCommand, (javax.microedition.lcdui.Displayable) (javax.microedition.lcdui.Displayable) unnamed.Config.instance.mainScreen);
        } else if (((unnamed.FileEntry) (unnamed.FileEntry) element.getPayload()).isDirectory()) {
            navigateAsync((unnamed.FileEntry) (unnamed.FileEntry) element.getPayload());
        } else {
            previewFileAsync((unnamed.FileEntry) (unnamed.FileEntry) element.getPayload());
        }
        return true;
    }

    private java.lang.String getCurrentPath() {
        return currentDir.getFullPath();
    }

    private javax.microedition.io.file.FileConnection openConnection(java.lang.String s, int accessMode) {
        java.lang.String url = unnamed.FileEntry.normalizePath(s);
        try {
            return (javax.microedition.io.file.FileConnection) (javax.microedition.io.file.FileConnection) javax.microedition.io.Connector.open(url, accessMode);
        } catch (java.lang.Exception e) {
            if (e instanceof java.lang.SecurityException) {
                showNoPermission(unnamed.Config.instance.activeScreen);
            }
            Main.MORANGE.logMessage(new java.lang.StringBuffer().append("OF: ").append(e).append(" ").append(url).append(" ").append(accessMode).toString());
            return null;
        }
    }

    private void addFileItems(java.util.Vector entries, boolean includeDirs, java.util.Vector elements, boolean asFields) {
        unnamed.FileEntry thumbsFile = null;
        for (int i = 0; i < entries.size(); i++) {
            unnamed.FileEntry entry = (unnamed.FileEntry) (unnamed.FileEntry) entries.elementAt(i);
            if (unnamed.StringUtil.isSameText(entry.fileName, "BBThumbs.dat")) {
                thumbsFile = entry;
            }
        }
        java.util.Vector shownEntries = new java.util.Vector();
        java.util.Vector shownElements = new java.util.Vector();
        for (int i = 0; i < entries.size(); i++) {
            unnamed.FileEntry entry = (unnamed.FileEntry) (unnamed.FileEntry) entries.elementAt(i);
            if ((!includeDirs || (!entry.isDirectory())) && ((mode == 1) || (!isAllowedName(entry.fileName)))) {
            } else {
                javax.microedition.lcdui.Image image = entry.isDirectory() ? unnamed.Resources.load(unnamed.Resources.ICON_FOLDER) : unnamed.StreamUtil.getFileIcon(entry.fileName);
                unnamed.Element element;
                if (asFields) {
                    unnamed.FieldItem field = (unnamed.FieldItem) (unnamed.FieldItem) new unnamed.FieldItem(this, image, 0).withPayload(entry);
                    element = field;
                    field.setSelectable(false);
                    ((unnamed.FieldItem) element).setName(entry.fileName);
                    ((unnamed.FieldItem) element).setKind("url");
                    elements.addElement(element);
                } else {
                    element = (unnamed.FriendEntry) (unnamed.FriendEntry) new unnamed.FriendEntry(this, entry.fileName, "", "", (int) 1, image, null).withPayload((java.lang.Object) entry);
                    unnamed.StreamUtil.insertSorted(elements, (unnamed.Comparer) element, -1, 0, elements.size() - 1);
                }
                shownElements.addElement(element);
                shownEntries.addElement(entry);
            }
        }
        if ((thumbsFile != null) && (mode != 1)) {
            loadThumbnails(thumbsFile, shownEntries, shownElements, asFields);
        }
    }

    private void removePreview(unnamed.ItemScreen preview, java.util.Vector commands, unnamed.ActionElement useItem) {
        commands.removeElement(useFileCommand);
        preview.removeItem((unnamed.Element) useItem);
        useFileCommand.payload = null;
    }

    private void previewFile(unnamed.FileEntry file) {
        javax.microedition.io.file.FileConnection connection;
        if ((connection = openConnection(file.getFullPath(), (int) 1)) == null) {
            showMessage(Localizer.getString("Cannot open file."), 1);
            return;
        }
        java.util.Vector commands = new java.util.Vector();
        if (PlatformRequest.isSupported()) {
            commands.addElement(openFileCommand);
        }
        commands.addElement(useFileCommand);
        commands.addElement(backFileCommand);
        unnamed.ItemScreen preview = new unnamed.ItemScreen();
        preview.setCommandListener((javax.microedition.lcdui.CommandListener) this);
        preview.setTitle(Localizer.getString("Preview"));
        preview.addItem(new unnamed.TextField(preview, "", -1, true, (byte) 1).setEditable(true));
        unnamed.ActionElement useItem = new unnamed.ActionElement(preview, useFileCommand, 1);
        preview.addItem(useItem);
        preview.addItem(new unnamed.ActionElement(preview, openFileCommand, 4));
        preview.addItem(new unnamed.ActionElement(preview, backFileCommand, 10));
        preview.show();
        preview.showStatus(new java.lang.StringBuffer().append(Localizer.getString("Loading")).append("...").toString());
        preview.addTextItem(new java.lang.StringBuffer().append(Localizer.getString("Filename")).append(": ").append(file.fileName).toString());
        long l = -1L;
        try {
            l = connection.fileSize();
        } catch (java.lang.Exception e) {
        }
        java.io.ByteArrayOutputStream encoded = new java.io.ByteArrayOutputStream();
        javax.microedition.lcdui.Image image = null;
        unnamed.FileEntry selected = new unnamed.FileEntry(connection.getPath(), file.fileName, null, (int) l, connection.lastModified());
        useFileCommand.payload = selected;
        openFileCommand.payload = selected.getFullPath();
        java.io.InputStream input = null;
        if ((file.fileName.length() > 4) && (unnamed.StringUtil.indexOfIgnoreCase(".jpg|.bmp|.png|.jpeg|.tif|.tiff|.gif|", file.fileName.substring(file.fileName.length() - 4), (int) 0) >= 0) && (l > 0L)) {
            try {
                int maxSize = java.lang.Math.min(Main.MORANGE.instance.imageMaxSize, 4 * unnamed.ItemScreen.getAvailableWidth() / 5);
                input = connection.openInputStream();
                if (Main.MORANGE.platformBridge != null) {
                    selected.data = unnamed.StreamUtil.readAll(input);
                    image = Main.MORANGE.platformBridge.createPlaceholderImage();
                    unnamed.SystemHelper.cleanup();
                    if (selected.thumbData != null) {
                        Main.MORANGE.logMessage(new java.lang.StringBuffer().append("TU.TB.L: ").append(selected.thumbData.length).toString());
                    }
                    if ((selected.thumbData != null) && (selected.thumbData.length > 65535)) {
                        selected.thumbData = null;
                    }
                    selected.icon = image;
                    try {
                        input.close();
                    } catch (java.lang.Exception e) {
                    }
                } else {
                    try {
                        java.io.InputStream buffered = new unnamed.BufferedInput(input);
                        java.lang.System.gc();
                        unnamed.ImageLoader loader;
                        (loader = new unnamed.ImageLoader()).handle = ((unnamed.Config) preview).alertHandle;
                        image = loader.load(buffered, maxSize, false, ((mode != 2) && (mode != 3) ? null : encoded));
                        selected.icon = image;
                        if (mode == 3) {
                            selected.thumb = image;
                        }
                        try {
                            buffered.close();
                        } catch (java.lang.Exception e) {
                        }
                        if (mode == 2) {
                            selected.data = unnamed.StreamUtil.toByteArray(encoded);
                        } else if (mode == 3) {
                            selected.thumbData = unnamed.StreamUtil.toByteArray(encoded);
                            if ((selected.thumbData != null) && (selected.thumbData.length > 65535)) {
                                selected.thumbData = null;
                            }
                        }
                    } catch (java.lang.Throwable t) {
                        Main.MORANGE.logMessage(new java.lang.StringBuffer().append("OF1: ").append(t).toString());
                    } finally {
                        if (input != null) {
                            try {
                                input.close();
                            } catch (java.lang.Exception e) {
                            }
                        }
                    }
                    if (selected.data != null) {
                        l = selected.data.length;
                    }
                }
            } catch (java.lang.Exception e) {
                Main.MORANGE.logMessage(new java.lang.StringBuffer().append("OF2: ").append(selected.getFullPath()).append(" ").append(e).toString());
            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (java.lang.Exception e) {
                }
                try {
                    connection.close();
                } catch (java.lang.Exception e) {
                }
            }
        } else {
            try {
                connection.close();
            } catch (java.lang.Exception e) {
            }
        }
        preview.clearStatus();
        if (l >= 0L) {
            preview.addTextItem(new java.lang.StringBuffer().append(Localizer.getString("Size")).append(": ").append(unnamed.StreamUtil.toKilobytes((int) l)).append("KB").toString());
        }
        int position = preview.items.size();
        if ((mode == 2) && (selected.data == null)) {
            if ((l > 0L) && (l < 5000000L)) {
                selected.data = unnamed.StreamUtil.allocBuffer((int) l);
                if ((selected.data == null) || !readFile(selected)) {
                    preview.addTextItem(Localizer.getString("Could not read file."));
                    removePreview(preview, commands, useItem);
                }
            } else {
                if (l >= 5000000L) {
                    preview.addTextItem(Localizer.getString("File is too big."));
                }
                removePreview(preview, commands, useItem);
            }
        }
        if (image != null) {
            preview.insertItem((unnamed.Element) new unnamed.SeparatorItem(preview, 0), position);
            preview.insertItem(new unnamed.FieldItem(preview, unnamed.StreamUtil.scaleImage(image, unnamed.ItemScreen.getAvailableWidth() - 12)), position);
        }
        preview.addItem(new unnamed.TextField(preview, "", -1, true, (byte) 2));
    }

    // reads the picked file into its data buffer
    private boolean readFile(unnamed.FileEntry file) {
        javax.microedition.io.file.FileConnection connection;
        if ((connection = openConnection(file.getFullPath(), (int) 1)) == null) {
            return false;
        }
        java.io.DataInputStream input = null;
        try {
            input = connection.openDataInputStream();
            input.readFully(file.data);
            return true;
        } catch (java.lang.Exception e) {
            Main.MORANGE.logMessage(new java.lang.StringBuffer().append("OF3: ").append(file.getFullPath()).append(" ").append(e).toString());
            return false;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                connection.close();
            } catch (java.lang.Exception e) {
            }
        }
    }

    private void showFolder(java.lang.String s, java.util.Enumeration enumeration) {
        setLocked(false);
        setTitle(unnamed.StringUtil.isEmpty(s) ? Localizer.getString("Local Files") : s);
        java.util.Vector entries = new java.util.Vector();
        while (enumeration.hasMoreElements()) {
            java.lang.String name = (java.lang.String) (java.lang.String) enumeration.nextElement();
            unnamed.FileEntry entry = new unnamed.FileEntry(s, name, null, 0, 0L);
            entries.addElement(entry);
        }
        java.util.Vector elements = new java.util.Vector();
        addFileItems(entries, true, elements, false);
        unnamed.StreamUtil.copyAll(elements, items);
        setLocked(true);
    }

    private void openFolder(unnamed.FileEntry dir) {
        if (dir == null) {
            try {
                currentDir = new unnamed.FileEntry(null, null, null, 0, 0L);
                showFolder(null, javax.microedition.io.file.FileSystemRegistry.listRoots());
            } catch (java.lang.Exception e) {
                showNoPermission(unnamed.Config.instance.activeScreen);
                Main.MORANGE.logMessage(new java.lang.StringBuffer().append("FC.OD1: ").append(e).toString());
            }
        } else {
            javax.microedition.io.file.FileConnection connection;
            if (((connection = openConnection(dir.getFullPath(), (int) 1)) == null) || (!connection.exists())) {
                try {
                    connection.close();
                } catch (java.lang.Exception e) {
                }
                currentDir = new unnamed.FileEntry(null, null, null, 0, 0L);
                Settings.put("FC_LAST_PATH", "");
                openFolder((unnamed.FileEntry) null);
                return;
            }
            if ((connection != null) && (connection.isDirectory())) {
                try {
                    showFolder(dir.getFullPath(), connection.list("*", true));
                    if (currentDir != dir) {
                        currentDir = new unnamed.FileEntry(dir.url, dir.fileName, null, 0, 0L);
                        if (!unnamed.StringUtil.isEmpty(dir.fileName)) {
                            Settings.put("FC_LAST_PATH", getCurrentPath());
                        }
                    }
                } catch (java.lang.Exception e) {
                    showNoPermission(unnamed.Config.instance.activeScreen);
                    Main.MORANGE.logMessage(new java.lang.StringBuffer().append("FC.OD2: ").append(e).toString());
                }
            }
            try {
                connection.close();
            } catch (java.lang.Exception e) {
            }
        }
        setLocked(false);
        if (!currentDir.isEmptyPath()) {
            insertItem((unnamed.Element) upItem, 0);
        }
        if (mode == 1) {
            saveScrollPosition();
            addItem((unnamed.Element) saveHereItem);
        }
        setLocked(true);
    }

    private static java.lang.String[] splitExtension(java.lang.String s) {
        java.lang.String extension = "";
        int dot;
        if ((dot = s.lastIndexOf('.')) > 0) {
            extension = s.substring(dot, s.length());
            s = s.substring(0, dot);
        }
        return new java.lang.String[] {
            s, extension
        };
    }

    private static java.lang.String lastSegment(java.lang.String s) {
        int cut = java.lang.Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\'));
        return cut >= 0 ? s.substring(cut + 1) : s;
    }

    private javax.microedition.io.file.FileConnection createFileInCurrentDir(java.lang.String s) {
        javax.microedition.io.file.FileConnection connection = null;
        try {
            s = lastSegment(s);
            if ((s.length() == 0) || s.equals(".") || s.equals("..")) {
                return null;
            }
            java.lang.String folder = getCurrentPath();
            java.lang.String[] parts = splitExtension(s);
            java.lang.String baseName = parts[0];
            java.lang.String extension = parts[1];
            try {
                connection = (javax.microedition.io.file.FileConnection) (javax.microedition.io.file.FileConnection) javax.microedition.io.Connector.open(new java.lang.StringBuffer().append(folder).append(baseName).append(extension).toString(), (int) 2);
                connection.create();
            } catch (java.io.IOException e) {
                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (java.lang.Exception e1) {
                }
                try {
                    connection = (javax.microedition.io.file.FileConnection) (javax.microedition.io.file.FileConnection) javax.microedition.io.Connector.open(new java.lang.StringBuffer().append(folder).append(baseName).append("(").append(unnamed.StreamUtil.randomToken()).append(")").append(extension).toString(), (int) 2);
                    connection.create();
                } catch (java.io.IOException e1) {
                    connection = null;
                }
            }
        } catch (java.lang.Exception e) {
            connection = null;
        }
        return connection;
    }

    private static void showNoPermission(unnamed.Config screen) {
        screen.showMessage(Localizer.getString("Sorry, Morange has no permission to access local storage."), 1);
    }

    private void showTransferProgress(unnamed.Config screen, java.lang.String message, final java.lang.Object o) {
        javax.microedition.lcdui.CommandListener cancelListener = new javax.microedition.lcdui.CommandListener() {
            private final java.lang.Object lock = o;

            public final void commandAction(javax.microedition.lcdui.Command command, javax.microedition.lcdui.Displayable displayable) {
                if ((command instanceof unnamed.MenuCommand) && (((unnamed.MenuCommand) command).kind == 4)) {
                    synchronized (lock) {
                        ((unnamed.Config) unnamed.Config.instance.activeScreen).cancelled = true;
                        lock.notifyAll();
                    }
                }
            }
        };
        screen.showProgress(message, null, null);
        unnamed.AlertHandle handle;
        if ((handle = screen.alertHandle) != null) {
            handle.listener = cancelListener;
        }
    }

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

    private void downloadFile() {
        unnamed.Config screen = unnamed.Config.instance.activeScreen;
        javax.microedition.io.file.FileConnection connection = createFileInCurrentDir(targetUrl);
        if ((resultHolder != null) && (resultHolder.length > 1)) {
            synchronized (resultHolder) {
                resultHolder[0] = connection;
                resultHolder[1] = connection != null ? connection.getURL() : null;
                resultHolder.notifyAll();
            }
            resultHolder = null;
            if (isDisplayed()) {
                onBack();
            }
            return;
        }
        if (connection == null) {
            callback.onTransferDone("", targetUrl, (byte) 2);
        } else {
            java.lang.String name = connection.getName();
            java.lang.String url = connection.getURL();
            java.lang.Object o = new java.lang.Object();
            showTransferProgress(screen, new java.lang.StringBuffer().append(Localizer.getString("Downloading")).append("\n").append(targetUrl).toString(), o);
            int written = 0;
            java.io.OutputStream output = null;
            try {
                output = connection.openOutputStream();
            } catch (java.lang.Exception e) {
            }
            if (output == null) {
                callback.onTransferDone(url, name, (byte) 2);
                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (java.lang.Exception e) {
                }
                return;
            }
            java.lang.System.gc();
            int chunkSize;
            if ((chunkSize = (int) (Main.MORANGE.instance.freeMemory / 10L)) == 0) {
                screen.showMessage(Localizer.getString("Memory not enough."), 1);
                callback.onTransferDone(url, name, (byte) 3);
                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (java.lang.Exception e) {
                }
                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (java.lang.Exception e) {
                }
                return;
            }
            if (chunkSize > 100000) {
                chunkSize = 100000;
            }
            int[] total = {
                totalSize
            };
            byte[] data;
            while (((data = callback.nextChunk(written, chunkSize, o, total)) != null) && (!screen.cancelled) && (data != null) && (data.length != 0)) {
                try {
                    output.write(data, 0, data.length);
                } catch (java.lang.Exception e) {
                    Main.MORANGE.logMessage(new java.lang.StringBuffer().append("dl: ").append(e).toString());
                    break;
                }
                written += data.length;
                screen.alertHandle.progress = (int) (written * 100L / total[0]);
            }
            java.lang.String result;
            if (written == total[0]) {
                screen.refresh();
                result = new java.lang.StringBuffer().append(Localizer.getString("File saved at:")).append("\n").append(connection.getPath()).toString();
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
            } catch (java.lang.Exception e) {
            }
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (java.lang.Exception e) {
            }
            screen.dismiss();
            if (isDisplayed()) {
                onBack();
            }
            unnamed.StreamUtil.showAlert(unnamed.Config.instance.activeScreen, result, true);
        }
    }

    private void uploadFile() {
        unnamed.Config screen = unnamed.Config.instance.activeScreen;
        javax.microedition.io.file.FileConnection connection;
        if ((connection = openConnection(uploadPath, (int) 1)) == null) {
            callback.onTransferDone("", "", (byte) 2);
            return;
        }
        java.lang.String name = connection.getName();
        java.lang.String url = connection.getURL();
        java.lang.Object o = new java.lang.Object();
        showTransferProgress(screen, Localizer.getString("Uploading"), o);
        java.io.DataInputStream input = null;
        try {
            input = connection.openDataInputStream();
        } catch (java.lang.Exception e) {
        }
        if (input == null) {
            showNoPermission(screen);
            callback.onTransferDone(url, name, (byte) 2);
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (java.lang.Exception e) {
            }
            return;
        }
        java.lang.String fileName = null;
        java.lang.String uploadId = null;
        long l = 0L;
        long modified = 0L;
        try {
            fileName = connection.getName();
            modified = connection.lastModified();
            l = connection.fileSize();
        } catch (java.lang.Exception e) {
            Main.MORANGE.logMessage(new java.lang.StringBuffer().append("up1: ").append(e).toString());
        }
        uploadId = unnamed.FileEntry.uploadId(uploadKey, uploadPath, l, modified);
        screen.setWaitMessage(new java.lang.StringBuffer().append(Localizer.getString("Uploading")).append("\n").append(fileName).toString());
        int chunkSize = 0;
        java.lang.System.gc();
        if ((chunkSize = (int) (Main.MORANGE.instance.freeMemory / 10L)) == 0) {
            screen.showMessage(Localizer.getString("Memory not enough."), 1);
            callback.onTransferDone(url, name, (byte) 3);
            try {
                if (input != null) {
                    input.close();
                }
            } catch (java.lang.Exception e) {
            }
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (java.lang.Exception e) {
            }
            return;
        }
        if (chunkSize > 100000) {
            chunkSize = 100000;
        }
        if (chunkSize > l) {
            chunkSize = (int) l;
        }
        byte[] data;
        if ((data = unnamed.StreamUtil.allocBuffer(chunkSize)) == null) {
            screen.showMessage(Localizer.getString("Memory not enough."), 1);
            callback.onTransferDone(url, name, (byte) 3);
            try {
                if (input != null) {
                    input.close();
                }
            } catch (java.lang.Exception e) {
            }
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (java.lang.Exception e) {
            }
            return;
        }
        int sent = uploadOffset;
        try {
            unnamed.StreamUtil.skip(input, uploadOffset);
        } catch (java.lang.Exception e) {
            Main.MORANGE.logMessage(new java.lang.StringBuffer().append("up3: ").append(e).toString());
        }
        for (int left = (int) l - sent; (!screen.cancelled) && (left > 0);) {
            if (left < data.length) {
                java.lang.System.gc();
                data = unnamed.StreamUtil.allocBuffer(left);
            }
            try {
                input.readFully(data);
            } catch (java.lang.Exception e) {
                Main.MORANGE.logMessage(new java.lang.StringBuffer().append("up2: ").append(e).toString());
                break;
            }
            byte status;
            if ((status = callback.sendChunk(uploadKey, uploadId, fileName, (int) l, sent, data, o)) != 0) {
                break;
            }
            sent += data.length;
            left -= data.length;
            screen.alertHandle.progress = (int) (sent * 100L / l);
        }
        java.lang.String result;
        if (sent == l) {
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
        } catch (java.lang.Exception e) {
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (java.lang.Exception e) {
        }
        unnamed.StreamUtil.showAlert(screen, result, true);
        if (isDisplayed()) {
            onBack();
        }
    }

    public final void run() {
        if (mode == 1) {
            downloadFile();
        } else if (mode == 4) {
            uploadFile();
        }
    }

    public final void addExtraCommands(java.util.Vector commands) {
        unnamed.Element element;
        if (((element = getFocusedItem()) != null) && ((element.getPayload() instanceof unnamed.FileEntry)) && (((unnamed.FileEntry) (unnamed.FileEntry) element.getPayload()).isDirectory())) {
            addToList(commands, openCommand);
        }
        addToList(commands, refreshCommand);
        addToList(commands, backCommand);
    }

    public final boolean handleCommand(javax.microedition.lcdui.Command command, javax.microedition.lcdui.Displayable displayable) {
        boolean handled = true;
        if (command == okCommand) {
            new java.lang.Thread(this).start();
        } else if (command == refreshCommand) {
            if (filterFlags != 0) {
                loadFilesAsync(filterFlags);
            } else {
                navigateAsync(currentDir);
            }
        } else if (command == openCommand) {
            handleItemCommand(super.getFocusedItem());
        } else if (command == openFileCommand) {
            java.lang.String path = (java.lang.String) (java.lang.String) openFileCommand.payload;
            try {
                PlatformRequest.openUrl(path);
            } catch (java.lang.Exception e) {
                Main.MORANGE.logMessage(new java.lang.StringBuffer().append("FCMI.PCO: ").append(path).append(" ").append(e).toString());
            }
        } else if (command == useFileCommand) {
            onBack();
            unnamed.FileEntry entry = (unnamed.FileEntry) (unnamed.FileEntry) useFileCommand.payload;
            useFileCommand.payload = null;
            if (mode == 2) {
                callback.onFilePicked(entry);
            } else {
                callback.onUploadFilePicked(entry);
            }
        } else if (command == backFileCommand) {
            useFileCommand.payload = null;
            unnamed.Config.instance.activeScreen.onBack();
        } else if (command == imageFilter) {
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
            handled = false;
        }
        return handled;
    }

    public final boolean canDownload() {
        return true;
    }

    public final boolean canUpload() {
        return true;
    }

    public final boolean canPick() {
        return true;
    }

    public final void setFilter(java.lang.String text) {
        setLocked(false);
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                unnamed.Element element;
                java.lang.Object o;
                if (((o = (element = (unnamed.Element) (unnamed.Element) items.elementAt(i)).getPayload()) != null) && ((o instanceof unnamed.FileEntry))) {
                    if (unnamed.StringUtil.isEmpty(text)) {
                        element.setVisible(true, false);
                    }
                    element.setVisible(unnamed.StringUtil.indexOfIgnoreCase(((unnamed.FileEntry) o).fileName, text, 0) >= 0, false);
                }
            }
        }
        setLocked(true);
    }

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
        thumbCache = new java.util.Hashtable();
        folderPrefixes = new java.lang.String[] {
            "appdata/rim/media/", "Blackberry/System/Media/"
        };
        thumbSizes = new java.lang.String[] {
            "116x116", "86x86"
        };
        imageFilter = new unnamed.MenuCommand(0, "Image", 1, 0, null);
        videoFilter = new unnamed.MenuCommand(0, "Video", 1, 1, null);
        audioFilter = new unnamed.MenuCommand(0, "Audio", 1, 2, null);
        anyFilter = new unnamed.MenuCommand(0, "Any", 1, 3, null);
        cancelFilter = new unnamed.MenuCommand(0, "Cancel", 1, 4, null);
    }
}
