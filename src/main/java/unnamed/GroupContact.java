package unnamed;

import java.io.IOException;
import java.io.InputStream;

// A contact group of an IM account (IM gateway reply 22): varlen group name, u16 n, n x varlen member uid.
public final class GroupContact {
    public String name;
    public String[] members;

    public GroupContact(InputStream in) throws IOException {
        name = StringUtil.decodeUtf8(StreamUtil.readBytes(in));
        members = new String[StreamUtil.readCount(in)];
        for (int i = 0; i < members.length; i++) {
            members[i] = StringUtil.decodeUtf8(StreamUtil.readBytes(in));
        }
    }
}
