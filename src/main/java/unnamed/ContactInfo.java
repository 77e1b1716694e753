package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

// A room participant as the room service sends it (varlen id, varlen name; details = u8 n x (varlen label, bin32 action url)).
public final class ContactInfo {
    public String id;
    public String name;
    // MenuCommands whose data is the action URL
    public Vector actions = new Vector();

    public ContactInfo(InputStream in) throws IOException {
        this(StringUtil.decodeUtf8(StreamUtil.readBytes(in)), StringUtil.decodeUtf8(StreamUtil.readBytes(in)));
    }

    public ContactInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public final void readDetails(InputStream in) throws IOException {
        int n = in.read();
        for (int i = 0; i < n; i++) {
            String label = StringUtil.decodeUtf8(StreamUtil.readBytes(in));
            String url = StringUtil.decodeUtf8(StreamUtil.readLongBytes(in));
            actions.addElement(new MenuCommand(0, label, 1, i, url).withLabel(label));
        }
    }
}
