package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A feed entry (or a retained page: group, url, cache file name). Feed entry bytes, a TLV list (u8 count,
 * count x (u8 id, str16 value)): 1 event key, 2 commands (u8 n x Contact2 TLV), 3 content = one page element
 * (u8 kind, TLV), 4 sequence i32, 5 counter i32, 6 options u8 (1 can like, 2 liked), 7 time i64.
 * record: int 0 counter, byte 0 options, long 0 time, object 2 commands (Vector of Contact2), object 3 event key.
 */
public final class CacheEntry implements Selectable, RecordLayout
{
    public String group;
    public String url;
    public String fileName;

    public Element element;
    public DataRecord record;
    public int sequence;
    private byte[] content;
    private boolean loading;

    public CacheEntry(String group, String url, String fileName)
    {
        this.group = group;
        this.url = url;
        this.fileName = fileName;
    }

    public CacheEntry(InputStream in) throws IOException
    {
        record = new DataRecord(this);
        StreamUtil.readFields(in, this);
        Vector commands = (Vector) record.getObject((byte) 2);
        if (commands != null)
        {
            for (int i = 0; i < commands.size(); i++)
            {
                ((Contact2) commands.elementAt(i)).initLabel();
            }
        }
        FeedScreen screen = FeedScreen.getInstance();
        if (content != null && content.length > 0)
        {
            element = Element.read(screen, new ByteArrayInputStream(content));
        }
        if (element == null)
        {
            element = new TextItem(screen, "", 0);
        }
        element.withPayload(this);
        notifyChanged();
    }

    public final byte stringCount()
    {
        return 0;
    }

    public final byte intCount()
    {
        return 1;
    }

    public final byte longCount()
    {
        return 1;
    }

    public final byte byteCount()
    {
        return 1;
    }

    public final byte boolCount()
    {
        return 0;
    }

    public final byte objectCount()
    {
        return 4;
    }

    public final void readField(byte id, byte[] data) throws IOException
    {
        switch (id)
        {
            case 1:
                record.setObject((byte) 3, data);
                break;
            case 2:
            {
                Vector commands = new Vector();
                ByteArrayInputStream in = new ByteArrayInputStream(data);
                int n = in.read();
                for (int i = 0; i < n; i++)
                {
                    commands.addElement(new Contact2(this, in));
                }
                record.setObject((byte) 2, commands);
                break;
            }
            case 3:
                content = data;
                break;
            case 4:
                sequence = StreamUtil.toInt(data);
                break;
            case 5:
                record.setInt((byte) 0, StreamUtil.toInt(data));
                break;
            case 6:
                record.setByte((byte) 0, data.length > 0 ? data[0] : 0);
                break;
            case 7:
                record.setLong((byte) 0, StreamUtil.toLong(data));
                break;
        }
    }

    public final void writeTo(OutputStream out) throws IOException
    {
        Vector commands = (Vector) record.getObject((byte) 2);
        byte[] eventKey = (byte[]) record.getObject((byte) 3);
        out.write(7);
        out.write(1);
        StreamUtil.writeBlock(out, eventKey == null ? new byte[0] : eventKey);
        out.write(6);
        StreamUtil.writeBlock(out, new byte[] { record.getByte((byte) 0) });
        out.write(2);
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        int n = commands == null ? 0 : commands.size();
        list.write(n);
        for (int i = 0; i < n; i++)
        {
            ((Contact2) commands.elementAt(i)).save(list);
        }
        StreamUtil.writeBlock(out, list.toByteArray());
        out.write(3);
        StreamUtil.writeBlock(out, content == null ? new byte[0] : content);
        out.write(4);
        StreamUtil.writeBlock(out, StreamUtil.encodeInt(sequence));
        out.write(5);
        StreamUtil.writeBlock(out, StreamUtil.encodeInt(record.getInt((byte) 0)));
        out.write(7);
        StreamUtil.writeBlock(out, longToBytes(record.getLong((byte) 0)));
    }

    private static byte[] longToBytes(long value)
    {
        byte[] b = new byte[8];
        for (int i = 7; i >= 0; i--)
        {
            b[i] = (byte) value;
            value >>= 8;
        }
        return b;
    }

    public final boolean hasOption(byte option)
    {
        return (record.getByte((byte) 0) & option) != 0;
    }

    /** Asks the feed service for the current state of this entry (answer 11 replaces it). */
    public final void reload()
    {
        byte[] eventKey = (byte[]) record.getObject((byte) 3);
        if (eventKey == null || eventKey.length == 0 || loading)
        {
            return;
        }
        Vector values = new Vector();
        values.addElement(eventKey);
        FeedScreen.sendMessage((byte) 11, values, this);
    }

    public final void cancelLoad()
    {
        setLoading(false);
    }

    public final void setLoading(boolean loading)
    {
        this.loading = loading;
        notifyChanged();
    }

    /** Shows the counter (or the loading mark) on the entry's element. */
    public final void notifyChanged()
    {
        if (element == null)
        {
            return;
        }
        int count = record.getInt((byte) 0);
        element.setRightText(loading ? "..." : (count > 0 ? String.valueOf(count) : null));
        FeedScreen.getInstance().requestRepaint();
    }

    public static void post(String text)
    {
        Vector values = new Vector();
        values.addElement(text);
        StatusBar.showStatus(Localizer.getString("Posting") + "...", null, null);
        FeedScreen.sendMessage((byte) 1, values, null);
    }

    public static void postImage(byte[] data, Image image)
    {
        if (data == null)
        {
            return;
        }
        Vector values = new Vector();
        values.addElement(data);
        StatusBar.showStatus(Localizer.getString("Posting") + "...", image, null);
        FeedScreen.sendMessage((byte) 2, values, null);
    }
}
