/*
 * Holds one account record and converts it to and from a tagged stream. The constructor hands the
 * stream to StreamUtil.readFields, which passes each field to readField by id. write emits the
 * same ids 1 to 4 in that order.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Account record read from and written to a stream as tagged fields.
 */
public final class AccountRecord implements Selectable
{
    public byte type;
    public String name;
    public byte flags;

    public int accountId;

    public AccountRecord(InputStream in) throws IOException
    {
        StreamUtil.readFields(in, this);
    }


    public final void readField(byte id, byte[] data)
    {
        switch (id)
        {
        case 1:
            type = data[0];
            return;
        case 2:
            name = StringUtil.decodeUtf8(data);
            return;
        case 3:
            flags = data[0];
            return;
        case 4:
            accountId = StreamUtil.toInt(data);
            break;
        default:
            break;
        }
    }

    public final void write(OutputStream out) throws IOException
    {
        // The leading 4 equals the number of tagged fields written after it, and each field is its
        // id byte followed by a block.
        out.write(4);
        out.write(1);
        StreamUtil.writeBlock(out, new byte[]{type});
        out.write(2);
        StreamUtil.writeBlock(out, StringUtil.encodeUtf8(name));
        out.write(3);
        StreamUtil.writeBlock(out, new byte[]{flags});
        out.write(4);
        StreamUtil.writeBlock(out, StreamUtil.encodeInt(accountId));
    }
}
