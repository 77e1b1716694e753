package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class VectorRecord extends Record {

    public final Record read(InputStream in) throws IOException {
        tag = (byte) in.read();
        values = new Vector();
        switch (tag) {
            case 7:
                values.addElement(StringUtil.decodeUtf8(StreamUtil.readBlock(in)));
                break;
            case 11:
                values.addElement(new Byte((byte) in.read()));
                break;
            default:
                return this;
        }
        return this;
    }

    public final void write(OutputStream out) throws IOException {
        out.write(tag);
        switch (tag) {
            case 7:
                StreamUtil.writeBlock(out, StringUtil.encodeUtf8(
                        (String) values.elementAt(0)));
                StreamUtil.writeLongBytes(out, (byte[]) values.elementAt(1));
                return;
            case 11:
                StreamUtil.writeBlock(out, StringUtil.encodeUtf8(MORANGE.instance.userAgent));
                return;
            case 12:
                StreamUtil.writeBlock(out, MORANGE.platformBridge.getPayload());
                return;
        }
    }
}
