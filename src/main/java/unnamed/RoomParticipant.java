package unnamed;

import java.util.Vector;

// A row of the room participant list (PeerListScreen): 0 = user name (id), 1 = display name.
public final class RoomParticipant extends ListEntry {
    public Vector actions;

    public RoomParticipant(ContactInfo info) {
        super(PeerListScreen.getInstance());
        setAttr((byte) 0, info.id);
        setAttr((byte) 1, info.name);
        actions = info.actions;
    }

    public final String getText(int line) {
        return line == 0 ? StringUtil.defaultIfEmpty(getStr((byte) 1), getStr((byte) 0)) : "";
    }

    public final boolean isSameAs(ListEntry other) {
        return other instanceof RoomParticipant && StringUtil.isSameText(getStr((byte) 0), ((RoomParticipant) other).getStr((byte) 0));
    }
}
