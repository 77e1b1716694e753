/*
 * Holds one contact-like record tied to a CacheEntry owner, read from a tagged stream and written
 * back in the same tag layout. The constructor hands the stream and this object to
 * StreamUtil.readFields, and readField maps tag ids 1 to 7 onto label, title, flags, url, path,
 * timeout and order. save writes the same ids in that order. After reading, the label may be
 * replaced by a localized text chosen from a flag and the owner's options.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Contact2 implements Selectable {

    public CacheEntry owner;
    public String label;
    public String title;

    public String url;
    public String path;
    private int timeout;
    public int order;
    private int flags;

    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public final int getTimeout() {
        // A stored value of zero or below counts as unset, so 0 gives 4000 while 2500 gives 2500.
        return timeout <= 0 ? 4000 : timeout;
    }

    public final boolean hasDetails() {
        // Mask 0xc covers bits 4 and 8, so flags 8 gives true and flags 3 gives false.
        return (flags & 0xc) != 0;
    }

    public Contact2(CacheEntry owner, InputStream in) throws IOException {
        this.owner = owner;
        StreamUtil.readFields(in, this);
        // Runs after the fields are read because it depends on the decoded flags.
        initLabel();
    }

    public final void save(OutputStream outputStream) throws IOException {
        // The leading byte 7 matches the seven tag-and-block pairs that follow.
        outputStream.write(7);
        outputStream.write(1);
        StreamUtil.writeBlock(outputStream, StringUtil.encodeUtf8(label));
        outputStream.write(2);
        StreamUtil.writeBlock(outputStream, StringUtil.encodeUtf8(title));
        outputStream.write(3);
        StreamUtil.writeBlock(outputStream, StreamUtil.encodeInt(flags));
        outputStream.write(4);
        StreamUtil.writeBlock(outputStream, StringUtil.encodeUtf8(url));
        outputStream.write(5);
        StreamUtil.writeBlock(outputStream, StringUtil.encodeUtf8(path));
        outputStream.write(6);
        StreamUtil.writeBlock(outputStream, StreamUtil.encodeShort((short) timeout));
        outputStream.write(7);
        StreamUtil.writeBlock(outputStream, StreamUtil.encodeInt(order));
    }

    public final void readField(byte id, byte[] data) throws IOException {
        // Ids outside 1 to 7 match no case and are ignored.
        switch (id) {
            case 1: {
                label = StringUtil.decodeUtf8(data);
                break;
            }
            case 2: {
                title = StringUtil.decodeUtf8(data);
                break;
            }
            case 3: {
                flags = StreamUtil.toInt(data);
                break;
            }
            case 4: {
                url = StringUtil.decodeUtf8(data);
                break;
            }
            case 5: {
                path = StringUtil.decodeUtf8(data);
                break;
            }
            case 6: {
                timeout = StreamUtil.toInt(data);
                break;
            }
            case 7: {
                order = StreamUtil.toInt(data);
            }
        }
    }

    public final void initLabel() {
        // Needs flag 8 and owner option 1, and option 2 then picks the localized text Unlike
        // instead of Like.
        if (hasFlag(8) && owner.hasOption((byte) 1)) {
            label = Localizer.getString(
                    owner.hasOption((byte) 2) ? "Unlike" : "Like");
        }
    }
}
