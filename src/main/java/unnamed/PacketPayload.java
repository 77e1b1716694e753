package unnamed;

/** The bytes a packet carries after its header. */
public final class PacketPayload {
    public final byte[] data;

    public PacketPayload(byte[] data) {
        this.data = data == null ? new byte[0] : data;
    }
}
