package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/** A service record: one sub-type byte and its values; subclasses encode the body of each sub-type. */
public class Record {
    public byte type;
    public byte tag;
    public Vector values;
    // ProtocolPacket's name for its values (set together with values)
    public Vector payload;
    // fields of the browser records (ResourceRecord, MessageRouter)
    public Vector readValues;
    public Vector records;
    public int kind;

    public Record build(byte type, Vector values) {
        this.type = type;
        this.values = values;
        this.payload = values;

        return this;
    }

    public Record buildPacket(byte tag, Vector values) {
        this.tag = tag;
        this.values = values;
        this.payload = values;

        return this;
    }

    public Record read(InputStream in) throws IOException {
        this.type = (byte) in.read();
        this.values = new Vector();

        return this;
    }

    public void write(OutputStream out) throws IOException {
        out.write(this.type);
    }
}
