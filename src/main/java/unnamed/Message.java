package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Event-feed record, service FEED_TYPE. C->S: u8 sub, then the values in order (Integer i32, byte[] bin32,
 * String str16): 3 menu; 5 [count, shown event keys...]; 11 [event key] (refresh one entry); 1 [text] post;
 * 2 [image] post a picture. S->C: u8 sub, then 3: compact command list (u8 n x (str8 label, str16 action, u8 0));
 * 5: i32 nDeleted, nDeleted x bin32 event key, CacheEntry... to the end; 11/12: u8 result, CacheEntry when
 * result = 0; 21 reload, 22 refresh (no body). CacheEntry: see CacheEntry.
 */
public final class Message extends Record
{
    public static int FEED_TYPE = 30;

    public final Record fill(byte type, Vector values)
    {
        this.type = type;
        this.values = values;
        return this;
    }

    public final void write(OutputStream out) throws IOException
    {
        out.write(type);
        if (values == null)
        {
            return;
        }
        for (int i = 0; i < values.size(); i++)
        {
            Object value = values.elementAt(i);
            if (value instanceof Integer)
            {
                StreamUtil.writeInt(out, ((Integer) value).intValue());
            }
            else if (value instanceof byte[])
            {
                StreamUtil.writeLongBytes(out, (byte[]) value);
            }
            else if (value instanceof String)
            {
                StreamUtil.writeBlock(out, StringUtil.encodeUtf8((String) value));
            }
        }
    }

    public final Record readFrom(InputStream in) throws IOException
    {
        return read(in);
    }

    public final Record read(InputStream in) throws IOException
    {
        type = (byte) in.read();
        payload = new Vector();
        switch (type)
        {
            case 3:
                MenuCommand.readCommandsCompact(FeedScreen.getInstance(), in, payload, 0);
                break;
            case 5:
            {
                int deleted = StreamUtil.readInt(in);
                payload.addElement(new Integer(deleted));
                for (int i = 0; i < deleted; i++)
                {
                    payload.addElement(StreamUtil.readLongBytes(in));
                }
                while (in.available() > 0)
                {
                    payload.addElement(new CacheEntry(in));
                }
                break;
            }
            case 11:
            case 12:
            {
                byte result = (byte) in.read();
                payload.addElement(new Byte(result));
                if (result == 0 && in.available() > 0)
                {
                    payload.addElement(new CacheEntry(in));
                }
                break;
            }
        }
        return this;
    }
}
