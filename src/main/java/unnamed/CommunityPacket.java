package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

// Record of the community service: u8 sub-type, then the values; Integer i32, Short i16, Byte u8, String str16, byte[] bin32.
public final class CommunityPacket extends Record {

    // community service = JAD CRSI (default 0x1F = 31)
    public static final int messageType = MessagePacket.crsiValue;

    private Vector toWrite;

    public CommunityPacket() {
    }

    public CommunityPacket(byte type, Vector values) {
        this.type = type;
        this.toWrite = values;
    }

    public final void write(OutputStream out) throws IOException {
        out.write(type);
        if (toWrite == null) {
            return;
        }
        if (type == 109) {
            // broadcast: str16 text, u16 n, n x i32 friend id
            StreamUtil.writeBlock(out, StringUtil.encodeUtf8((String) toWrite.elementAt(0)));
            StreamUtil.writeShort(out, toWrite.size() - 1);
            for (int i = 1; i < toWrite.size(); i++) {
                StreamUtil.writeInt(out, ((Integer) toWrite.elementAt(i)).intValue());
            }
            return;
        }
        for (int i = 0; i < toWrite.size(); i++) {
            writeValue(out, toWrite.elementAt(i));
        }
    }

    private static void writeValue(OutputStream out, Object value) throws IOException {
        if (value instanceof Integer) {
            StreamUtil.writeInt(out, ((Integer) value).intValue());
        } else if (value instanceof Short) {
            StreamUtil.writeShort(out, ((Short) value).shortValue());
        } else if (value instanceof Byte) {
            out.write(((Byte) value).byteValue());
        } else if (value instanceof String) {
            StreamUtil.writeBlock(out, StringUtil.encodeUtf8((String) value));
        } else if (value instanceof byte[]) {
            StreamUtil.writeLongBytes(out, (byte[]) value);
        } else if (value == null) {
            StreamUtil.writeLongBytes(out, new byte[0]);
        }
    }

    private static String readString(InputStream in) throws IOException {
        return StringUtil.decodeUtf8(StreamUtil.readBlock(in));
    }

    public final Record read(InputStream in) throws IOException {
        type = (byte) in.read();
        values = new Vector();
        switch (type) {
            case 1:
                values.addElement(new Integer(StreamUtil.readInt(in)));
                values.addElement(new Byte((byte) in.read()));
                values.addElement(StreamUtil.readLongBytes(in));
                break;
            case 3:
                // file offer: i32 from, str16 transferId, str16 name, i32 size, bin32 icon, u8 resumable
                values.addElement(new Integer(StreamUtil.readInt(in)));
                values.addElement(readString(in));
                values.addElement(readString(in));
                values.addElement(new Integer(StreamUtil.readInt(in)));
                values.addElement(StreamUtil.readLongBytes(in));
                values.addElement(new Byte((byte) in.read()));
                break;
            case 4:
                // file chunk: str16 transferId, u8 status, bin32 bytes
                values.addElement(readString(in));
                values.addElement(new Byte((byte) in.read()));
                values.addElement(StreamUtil.readLongBytes(in));
                break;
            case 28:
                values.addElement(new Integer(StreamUtil.readInt(in)));
                values.addElement(StreamUtil.readLongBytes(in));
                break;
            case 102: {
                int n = StreamUtil.readCount(in);
                for (int i = 0; i < n; i++) {
                    values.addElement(new ChatEntry(readString(in)));
                }
                break;
            }
            case 105:
                values.addElement(new Byte((byte) in.read()));
                values.addElement(new ChatEntry(readString(in)));
                if (in.available() > 0) {
                    values.addElement(readString(in));
                }
                break;
            case 106:
                values.addElement(new ChatEntry(readString(in)));
                break;
            case 111:
                MenuCommand.readCommandsCompact(FriendListScreen.getInstance(), in, values, 1);
                break;
            default:
                break;
        }
        return this;
    }
}
