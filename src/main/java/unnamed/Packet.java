// Wire choices: frame = u32 BE length + packet; header 13 bytes = i32 type, i32 payload length, u8 flags 0, i32 reserved 0; service envelope = type 2: str16 requestId (empty = null), i32 service, record bytes; login reply type 4; all integers big-endian, strings UTF-8.
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** One packet of the server connection: type, payload, and for service packets the envelope fields and record. */
public final class Packet implements ConnectionConstants {
    public int type;
    public byte[] payload;
    public InputStream stream;
    public Record record;
    private String[] strings = new String[1];
    private int[] ints = new int[1];

    // a service packet; its payload is built from the fields and the record
    public Packet() {
        this.type = PACKET_SERVICE;
    }

    public Packet(int type, PacketPayload payload) {
        this.type = type;
        this.payload = payload == null ? new byte[0] : payload.data;
    }

    // reads one packet (header and payload) from a frame
    public Packet(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        this.type = data.readInt();
        int length = data.readInt();
        data.readUnsignedByte();
        data.readInt();

        if (length < 0 || length > MAX_PACKET_SIZE
                || (in instanceof PacketReader && in.available() != length)) {
            throw new IOException("!!!Invalid packet!!!");
        }

        this.payload = new byte[length];
        data.readFully(this.payload);
        this.stream = new ByteArrayInputStream(this.payload);
    }

    public final void writeField(byte id, String value) {
        this.strings[id] = value;
    }

    public final void writeField(byte id, int value) {
        this.ints[id] = value;
    }

    public final String getStr(byte id) {
        return this.strings[id];
    }

    public final int getInt(byte id) {
        return this.ints[id];
    }

    // reads the envelope fields of a received service packet; the stream is left at the record bytes
    public final void readEnvelope() throws IOException {
        DataInputStream data = new DataInputStream(this.stream);
        byte[] id = new byte[data.readUnsignedShort()];
        data.readFully(id);
        this.strings[0] = id.length == 0 ? null : StringUtil.decodeUtf8(id);
        this.ints[0] = data.readInt();
    }

    public final byte[] toBytes() {
        try {
            byte[] body = this.payload;

            if (body == null) {
                ByteArrayOutputStream envelope = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(envelope);
                byte[] id = this.strings[0] == null ? new byte[0] : StringUtil.encodeUtf8(this.strings[0]);
                data.writeShort(id.length);
                data.write(id);
                data.writeInt(this.ints[0]);

                if (this.record != null) {
                    this.record.write(data);
                }

                data.flush();
                body = envelope.toByteArray();
            }

            ByteArrayOutputStream packet = new ByteArrayOutputStream(HEADER_SIZE + body.length);
            DataOutputStream data = new DataOutputStream(packet);
            data.writeInt(this.type);
            data.writeInt(body.length);
            data.writeByte(0);
            data.writeInt(0);
            data.write(body);
            data.flush();

            return packet.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
