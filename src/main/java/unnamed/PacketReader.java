package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;

/** Reads length-framed packets from the connection; while a frame is open the stream ends at the frame's end. */
public class PacketReader extends InputStream implements ConnectionConstants {
    protected InputStream in;
    protected Connection connection;
    protected byte connectionType;
    public int bytesRead;
    public ProgressListener progressListener;
    // bytes of the current frame not read yet, its total length, and the length of the next frame once known
    private int remaining;
    private int frameLength;
    private int nextLength = -1;

    public PacketReader(InputStream in, Connection connection, byte connectionType) {
        this.in = in;
        this.connection = connection;
        this.connectionType = connectionType;
    }

    // one byte from the connection, counted; -1 at its end
    protected int readRaw() throws IOException {
        int b = this.in.read();

        if (b >= 0) {
            ++this.bytesRead;
        }

        return b;
    }

    // waits for the next frame's length prefix (skipping what is left of the current frame)
    public boolean isReady() throws IOException {
        if (this.nextLength >= 0) {
            return true;
        }

        this.skip(this.remaining);

        if (!this.hasMoreFrames()) {
            return false;
        }

        int b = this.readRaw();

        if (b < 0) {
            if (this.endsWithFrames()) {
                return false;
            }

            throw new EOFException("Connection closed.");
        }

        this.nextLength = this.readLength(b);

        return true;
    }

    // a socket carries frames until it is closed
    protected boolean hasMoreFrames() {
        return true;
    }

    protected boolean endsWithFrames() {
        return false;
    }

    protected final int readLength(int first) throws IOException {
        int length = first;

        for (int i = 1; i < FRAME_PREFIX_SIZE; i++) {
            int b = this.readRaw();

            if (b < 0) {
                throw new EOFException("Connection closed.");
            }

            length = (length << 8) | b;
        }

        return length;
    }

    // opens the frame whose length isReady() has read
    public void prepare() throws IOException {
        if (this.nextLength < 0 && !this.isReady()) {
            throw new EOFException("No frame.");
        }

        this.frameLength = this.nextLength;
        this.remaining = this.nextLength;
        this.nextLength = -1;
    }

    public int available() {
        return this.remaining;
    }

    public int read() throws IOException {
        if (this.remaining <= 0) {
            return -1;
        }

        int b = this.readRaw();

        if (b < 0) {
            throw new EOFException("Connection closed.");
        }

        --this.remaining;
        this.reportProgress();

        return b;
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }

        if (this.remaining <= 0) {
            return -1;
        }

        int count = 0;

        while (count < length && this.remaining > 0) {
            int b = this.readRaw();

            if (b < 0) {
                throw new EOFException("Connection closed.");
            }

            buffer[offset + count++] = (byte) b;
            --this.remaining;
        }

        this.reportProgress();

        return count;
    }

    public long skip(long n) throws IOException {
        long skipped = 0;

        while (skipped < n && this.remaining > 0 && this.readRaw() >= 0) {
            --this.remaining;
            ++skipped;
        }

        return skipped;
    }

    private void reportProgress() {
        if (this.progressListener != null && this.frameLength > 0) {
            this.progressListener.onProgress(
                (int) ((long) (this.frameLength - this.remaining) * 100 / this.frameLength));
        }
    }

    public void close() throws IOException {
        this.in.close();
    }
}
