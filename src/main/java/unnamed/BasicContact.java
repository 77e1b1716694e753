/*
 * A read-only contact row identified by an account plus a uid string, labelled by its nickname or,
 * failing that, the uid. It is built from a stream holding the uid block followed by tagged
 * fields. It is drawn with fixed colours and no icons, and it cannot be selected or moved.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class BasicContact extends ContactEntry {
    private String uid;
    private String nickname;

    static {
        new Vector();
    }

    /**
     * The no-argument ContactEntry constructor runs implicitly, so the row is attached to the
     * friend list screen; readFields then passes each tagged field back into readField.
     */
    public BasicContact(InputStream inputStream) throws IOException {
        this.uid = StringUtil.decodeUtf8(StreamUtil.readBlock(inputStream));
        StreamUtil.readFields(inputStream, this);
    }

    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof BasicContact)) {
            return false;
        }

        BasicContact otherContact = (BasicContact) other;
        // The account must be the very same object, and the uid is compared with isSameText,
        // whereas isSameAs below uses the case-flag comparison.
        if (this.getAccount() == otherContact.getAccount() && StringUtil.isSameText(this.uid, otherContact.uid)) {
            return true;
        }

        return false;
    }

    public final int hashCode() {
        // Only the uid feeds the hash, with null treated as empty, so contacts with the same uid
        // on different accounts share a hash value.
        return StringUtil.nullToEmpty(this.uid).hashCode();
    }

    public final void copyFrom(ListEntry entry) {
        // A source that is not a BasicContact is ignored entirely, including the inherited state
        // super.copyFrom would copy.
        if (!(entry instanceof BasicContact)) {
            return;
        }

        super.copyFrom(entry);
        this.nickname = ((BasicContact) entry).nickname;
    }

    public final byte getKind() {
        return (byte) 1;
    }

    public final String getLabel() {
        return StringUtil.defaultIfEmpty(this.nickname, this.uid);
    }

    public final void readField(byte fieldType, byte[] fieldValue) throws IOException {
        switch (fieldType) {
            case 1:
                // Type 1 is the only field kept; readFields reads the other types and they are
                // dropped here.
                this.nickname = StringUtil.decodeUtf8(fieldValue);
                break;
            default:
                break;
        }
    }

    public final boolean isSameAs(ListEntry entry) {
        if (this == entry) {
            return true;
        }

        if (!(entry instanceof BasicContact)) {
            return false;
        }

        BasicContact otherContact = (BasicContact) entry;
        if (StringUtil.equalsMaybeIgnoreCase(otherContact.uid, this.uid, true)
                && otherContact.getAccount() == this.getAccount()) {
            return true;
        }

        return false;
    }

    public final boolean isSelectable() {
        return false;
    }

    public final boolean isMovable() {
        return false;
    }

    public final int getBackgroundColor() {
        return 6710886;
    }

    public final Image getIcon() {
        return null;
    }

    public final Image getSmallIcon() {
        return null;
    }

    public final int getForegroundColor() {
        return 16777215;
    }
}
