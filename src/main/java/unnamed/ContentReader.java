package unnamed;

import java.io.IOException;
import java.io.InputStream;

/** Reads the frames of one HTTP response body, which holds contentLength bytes (unknown if negative). */
public final class ContentReader extends PacketReader {
    private int contentLeft;

    public ContentReader(InputStream in, int contentLength) {
        super(in, null, CONNECTION_HTTP);
        this.contentLeft = contentLength;
    }

    protected int readRaw() throws IOException {
        if (this.contentLeft == 0) {
            return -1;
        }

        int b = super.readRaw();

        if (b >= 0 && this.contentLeft > 0) {
            --this.contentLeft;
        }

        return b;
    }

    // a frame follows only while the body has bytes for its length prefix
    protected boolean hasMoreFrames() {
        return this.contentLeft < 0 || this.contentLeft >= FRAME_PREFIX_SIZE;
    }

    protected boolean endsWithFrames() {
        return true;
    }
}
