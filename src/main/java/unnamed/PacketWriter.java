package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connection;

/** Writes packets to the connection, each as one frame: u32 length, then the packet bytes. */
public final class PacketWriter extends OutputStream implements ConnectionConstants {
    private OutputStream out;
    private Connection connection;
    private byte connectionType;
    public int bytesWritten;
    // bytes of the packet being written; a packet is complete once its header's payload length has arrived
    private ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public PacketWriter(OutputStream out, Connection connection, byte connectionType) {
        this.out = out;
        this.connection = connection;
        this.connectionType = connectionType;
    }

    public void write(int b) throws IOException {
        this.pending.write(b);
        this.writeFrames();
    }

    public void write(byte[] buffer, int offset, int length) throws IOException {
        this.pending.write(buffer, offset, length);
        this.writeFrames();
    }

    private void writeFrames() throws IOException {
        byte[] data = this.pending.toByteArray();
        int start = 0;

        while (data.length - start >= HEADER_SIZE) {
            int size = HEADER_SIZE + (((data[start + 4] & 0xff) << 24) | ((data[start + 5] & 0xff) << 16)
                | ((data[start + 6] & 0xff) << 8) | (data[start + 7] & 0xff));

            if (data.length - start < size) {
                break;
            }

            this.out.write(size >>> 24);
            this.out.write(size >>> 16);
            this.out.write(size >>> 8);
            this.out.write(size);
            this.out.write(data, start, size);
            this.bytesWritten += FRAME_PREFIX_SIZE + size;
            start += size;

            if (this.connectionType == CONNECTION_SOCKET) {
                this.out.flush();
            }
        }

        if (start > 0) {
            this.pending.reset();
            this.pending.write(data, start, data.length - start);
        }
    }

    public void flush() throws IOException {
        this.out.flush();
    }

    // closes the output side of the connection
    public void release() throws IOException {
        this.pending.reset();
        this.out.close();
    }
}
