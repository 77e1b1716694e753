/*
 * Keeps a static registry of messenger services, one entry per type byte, each with a display
 * name, a full icon and a small icon. Entries come from loadDefaults, from saveFromVector with a
 * value vector, or from getOrLoad. getOrLoad registers a placeholder, then fills it from a stored
 * file named ACT plus the type or sends request 18 through AccountsScreen. saveFromVector updates
 * an existing entry in place and stores its name and icon bytes under that file name, which
 * getOrLoad reads back. Registry scans hold a lock on the registry Vector.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Represents a messenger service (Facebook Chat, Google Talk, etc)
 */
public final class Messenger {

    public String name;
    public byte type;

    /**
     * Created in the static initializer, so it is never null when it is locked or scanned.
     */
    private static Vector registry;

    public Image icon;
    public Image smallIcon;

    private Messenger(byte type) {
        name = "";
        icon = Resources.defaultImage;
        smallIcon = Resources.defaultImage;
        this.type = type;
    }

    private Messenger(byte type, String name, Image image) {
        this.name = "";
        icon = Resources.defaultImage;
        smallIcon = Resources.defaultImage;
        this.type = type;
        this.name = StringUtil.nullToEmpty(name);
        setIcon(image);
    }

    private void setIcon(Image image) {
        // A null or blank image leaves the current icons in place, which for a new entry are the
        // default image.
        if (image != null && image != Resources.blankImage) {
            icon = image;
            // The small icon is derived from the new full icon so that the two stay in step.
            smallIcon = Resources.toSmall(image);
        }
    }

    public final boolean equals(Object object) {

        if (object == this) {
            return true;
        } else if (!(object instanceof Messenger)) {
            return false;
        } else {
            // Identity is the type byte alone, so name and icons do not count.
            if (type == ((Messenger) object).type) {
                return true;
            }
        }

        return false;
    }

    public final int hashCode() {

        return super.hashCode();
    }

    private static Messenger findByType(byte type) {

        // Returns the first entry with the type, or null if there is none.
        synchronized (registry) {

            for (int i = 0; i < registry.size(); ++i) {
                Messenger messenger;

                if ((messenger = (Messenger) registry
                        .elementAt(i)).type == type) {
                    return messenger;
                }
            }
            return null;
        }
    }

    public static Vector getAll() {
        // Hands out the live registry Vector itself, so changes a caller makes show up in every
        // lookup.
        return registry;
    }

    public static void showPicker(
            ResultCallback resultCallback) {
        Vector entries;

        entries = new Vector();

        synchronized (registry) {

            for (int i = 0; i < registry.size(); ++i) {
                Messenger messenger;

                messenger = (Messenger) registry.elementAt(i);
                entries.addElement(
                        new FriendEntry(
                        null,
                                messenger.name,
                                "",
                                "",
                                1,
                                messenger.icon,
                                null).withPayload(messenger));
            }
        }

        new PickerForm(
                resultCallback,
                Localizer.getString("Please select"),
                entries,
                false,
                false,
                -1,
                false,
                false).show();
    }

    public static Messenger getOrLoad(byte type) {
        // Type 0 is never looked up or registered and yields null.
        if (type == 0) {

            return null;
        } else {
            Messenger messenger;
            if ((messenger = findByType(type)) != null) {
                return messenger;
            } else {
                Messenger created;
                created = new Messenger(type);

                // The placeholder is registered before any loading. A later saveFromVector for the
                // type finds it and fills it in place, and repeated calls return it instead of
                // sending more requests.
                registry.addElement(created);
                byte[] data;

                if ((data =
                        FileStore.read(
                                        new StringBuffer()
                                        .append("ACT")
                                        .append(type)
                                        .toString())) == null) {
                    // not cached yet: ask the server for this account type
                    Vector values;
                    (values = new Vector()).addElement(new Byte(type));
                    AccountsScreen.getInstance().sendRequest((byte) 18, values, null, 0, null);
                } else {
                    int i;
                    // Layout read back: a 2-byte name length i at offset 0, the name bytes from
                    // offset 2, then 4 bytes skipped before the image. Example: a 5-byte name in a
                    // 100-byte file gives image data from offset 11 with length 89.
                    created.name =
                            StringUtil.decodeUtf8Range(
                                    data,
                                    2,
                                    i =
                                    StreamUtil.readShort(data, 0));
                    created.setIcon(
                            ImageDecoder.decode(data, 6 + i, data.length - 2 - i - 4));
                }

                return created;
            }
        }
    }

    public static void saveFromVector(Vector values) {
        Messenger messenger;
        byte type;
        String name;
        Image image;
        byte[] imageData;

        // Expects element 0 to be a Byte type, element 1 a String name and element 2 the image
        // bytes. Other element types throw ClassCastException, which is not caught here.
        type = ((Byte) values.elementAt(0)).byteValue();
        name = (String) values.elementAt(1);

        image =
                ImageDecoder.decode((imageData = (byte[]) values.elementAt(2)));

        if ((messenger = findByType(type)) == null) {
            messenger = new Messenger(type, name, image);
            registry.addElement(messenger);
        } else {
            // Existing entries, including a placeholder from getOrLoad, are updated in place, so
            // references held elsewhere see the new name and icon.
            messenger.name = name;
            messenger.setIcon(image);
        }

        ByteArrayOutputStream byteArrayOutputStream =
                new ByteArrayOutputStream();

        try {
            StreamUtil.writeBlock(byteArrayOutputStream, StringUtil.encodeUtf8(messenger.name));

            // The raw image bytes are stored rather than the decoded Image, so getOrLoad can
            // decode them again.
            StreamUtil.writeLongBytes(byteArrayOutputStream, imageData);
            FileStore.write(
                    new StringBuffer()
                    .append("ACT")
                    .append(messenger.type)
                    .toString(), StreamUtil.toByteArray(byteArrayOutputStream));
        } catch (Exception exception) {

            // A failed write is only logged, and the registry update above still stands.
            MORANGE.logMessage(
                    new StringBuffer()
                    .append("OGPI: ")
                    .append(exception)
                    .toString());
        }
    }

    public static void loadDefaults() {

        // All four adds share one try, so an exception stops the rest while entries already added
        // remain.
        try {
            registry.addElement(
                    new Messenger((byte) 1,
                            Localizer.getString("Windows Live Messenger"),
                            Image.createImage("/chat/msn.png")));

            registry.addElement(
                    new Messenger((byte) 2,
                            Localizer.getString("Google Talk"),
                            Image.createImage("/chat/google.png")));

            registry.addElement(
                    new Messenger((byte) 3,
                            Localizer.getString("Yahoo! Messenger"),
                            Image.createImage("/chat/yahoo.png")));

            registry.addElement(
                    new Messenger((byte) 10,
                            Localizer.getString("Facebook IM"),
                            Image.createImage("/chat/fb.png")));
        } catch (Exception exception) {

            MORANGE.logMessage(
                    new StringBuffer()
                    .append("IBIAT: ")
                    .append(exception)
                    .toString());
        }
    }

    static  {
        registry = new Vector();
    }
}
