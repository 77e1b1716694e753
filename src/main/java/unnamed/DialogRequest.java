package unnamed;

import java.util.Vector;

/** Synchronous browser-service request (upload chunk 12, upload state 13, chunked download 14): the caller waits on lock for the answer. */
public final class DialogRequest
{
    public String url;
    public Vector payload;
    // requestDialog's record: 12 an upload chunk, 13 how much of an upload the server holds (code)
    public byte type = 12;
    public final Object lock = new Object();
    public Byte status;
    public Integer code;
    public byte[] data;

    public DialogRequest(String url, Vector payload)
    {
        this.url = url;
        this.payload = payload;
    }
}
