package unnamed;

import javax.microedition.lcdui.Image;

// One chat message of a ChatWindow: kind 0 system, 1 from the other side, 2 mine; its delivery state and attached picture or file.
public final class TransferMessage {
    public ContactEntry contact;
    public String text;
    // message id of my messages (delivery receipts are matched by it)
    public String messageId;
    public String url;
    public int kind;
    public byte type;
    // mine: 0 sent, 1 read, 2 delivered; from the other side: 100 seen, 101 unseen
    public byte status;
    public long time;
    public Object extra;

    public TransferMessage(ContactEntry contact, String text, String messageId, byte kind, long time) {
        this.contact = contact;
        this.text = text;
        this.messageId = messageId;
        this.kind = kind;
        this.time = time;
    }

    public final Image getImage() {
        if (kind == 2) {
            switch (status) {
                case 1:
                    return Resources.load(Resources.CHECKED_ICON);
                case 2:
                    return Resources.load(Resources.CHECK_MARK);
                default:
                    return null;
            }
        }
        if (kind == 1 && status == 101) {
            return Resources.load(Resources.STATUS_ICON);
        }
        return null;
    }

    public final boolean isHighlighted() {
        return type == 101;
    }

    public final void release() {
        extra = null;
        if (url != null) {
            FileStore.open(url).delete();
            url = null;
        }
    }
}
