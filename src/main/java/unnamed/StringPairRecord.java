/*
 * Holds a name and a value decoded as UTF-8 from tagged fields; the constructor passes itself to
 * StreamUtil.readFields, and readField maps tag 1 to name and tag 2 to value and ignores other
 * tags.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Pair represents a pair of items read from the stream.
public final class StringPairRecord implements Selectable {

    public String name;
    public String value;

    public StringPairRecord(InputStream s) throws IOException {
        StreamUtil.readFields(s, this);
    }

    public void readField(byte index, byte[] data) {
        switch (index) {
            case 0x01:
                name = StringUtil.decodeUtf8(data);
                break;
            case 0x02:
                value = StringUtil.decodeUtf8(data);
        }
    }

    public void writeTo(OutputStream s) throws IOException {
        // Writes 0x02 before the two tagged fields, whose tags match those readField accepts.
        s.write(0x02);

        s.write(0x01);
        StreamUtil.writeBlock(s, StringUtil.encodeUtf8(name));
        s.write(0x02);
        StreamUtil.writeBlock(s, StringUtil.encodeUtf8(value));
    }

}
