package unnamed;

import java.io.IOException;

// Receiver of TLV fields read by StreamUtil.readFields/readInto.
public interface Selectable {
    void readField(byte id, byte[] data) throws IOException;
}
