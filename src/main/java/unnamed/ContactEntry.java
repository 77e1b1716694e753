/*
 * A friend-list row whose values sit in keyed slots inherited from ListEntry (getStr, getByte,
 * getFlag, getAttr). When slot 0 holds a ChatEntry, most getters, such as nickname, presence,
 * label, avatar and icons, answer from that binding instead of the stored values. load reads a
 * network byte, an id string, a record count and that many records, joining tag chunks and
 * splitting them on tabs; save writes the same header and three records. compareWith,
 * matchesFilter and isSameAs give the list its order, visibility and duplicate test.
 */
package unnamed;

import Main.MORANGE;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class ContactEntry extends ListEntry {
    /**
     * Collects the decoded chunks of records 15 to 25 during one load; load turns it into tags and
     * then sets it back to null.
     */
    private StringBuffer pendingText;
    
    public final byte getTypeFour() {
        return (byte) 4;
    }
    
    public final byte getTypeTwo() {
        return (byte) 2;
    }
    
    public final byte getTypeFive() {
        return (byte) 5;
    }
    
    public final byte getTypeOne() {
        return (byte) 1;
    }
    
    public final byte getTypeThree() {
        return (byte) 3;
    }
    
    public ContactEntry() {
        super(FriendListScreen.getInstance());
    }
    
    public ContactEntry(InputStream inputStream) {
        super(FriendListScreen.getInstance());
        load(inputStream);
    }
    
    public final boolean isSecondFlagSet() {
        return data.getFlag((byte) 2);
    }
    
    public final void setFlags(boolean isContact, boolean selected) {
        data.setAttr((byte) 2, isContact);
        super.setFlags(isContact, selected);
    }
    
    public final String getNickname() {
        Object binding;
        // A bound ChatEntry supplies its own string 5; otherwise the nickname is string slot 2,
        // filled by record 2 in readRecord.
        if ((binding = getBinding()) instanceof ChatEntry) return ((ChatEntry) binding).data.getStr((byte) 5);
        return getStr((byte) 2);
    }
    
    public final boolean isOnline() {
        Object binding;
        if ((binding = getBinding()) instanceof ChatEntry) return ((ChatEntry) binding).isOnline();
        // For an unbound entry, any nonzero status byte in slot 1 (set by record 3) counts as
        // online, so only status 0 is offline.
        return getByte((byte) 1) != 0;
    }
    
    public static String shortenText(String text) {
        // Null, empty and texts of up to 20 characters come back unchanged; a 25-character label
        // becomes its first 20 characters plus three dots, 23 in all.
        return StringUtil.isEmpty(text) || text.length() <= 20 ? text : new StringBuffer().append(text.substring(0, 20)).append("...").toString();
    }
    
    public final ChatItem getContact() {
        return (ChatItem) getAttr((byte) 2);
    }
    
    public final void setContact(ChatItem contact) {
        setAttr((byte) 2, contact);
    }
    
    public final void setAccount(ChatAccount account) {
        setAttr((byte) 1, account);
        // Slot 0 also gets byte 0 of the account header, the key that getIcon, isSameAs and
        // writeEntry read with getByte.
        if (account != null) setAttr((byte) 0, account.header.getByte((byte) 0));
    }
    
    public final ChatAccount getAccount() {
        return (ChatAccount) getAttr((byte) 1);
    }
    
    public final Object getBinding() {
        return getAttr((byte) 0);
    }
    
    public final void setBinding(Object value) {
        setAttr((byte) 0, value);
    }
    
    public final boolean isPlain() {
        return getBinding() != null && !(getBinding() instanceof ChatEntry);
    }
    
    public final boolean isHidden() {
        Object obj;
        if ((obj = getBinding()) instanceof ChatEntry) return ((ChatEntry) obj).data.getFlag((byte) 0);
        return getFlag((byte) 0);
    }
    
    public final boolean hasCapability(int capability) {
        Object binding;
        if ((binding = getBinding()) instanceof ChatEntry) {
            // With a ChatEntry binding, capabilities 4, 8 and 256 map to the binding's
            // capabilities 1, 2 and 4, while 512, 1024 and 4096 are always granted and every other
            // value is refused.
            switch (capability) {
                case 4:
                    return ((ChatEntry) binding).hasCapability(1);
                case 8:
                    return ((ChatEntry) binding).hasCapability(2);
                case 256:
                    return ((ChatEntry) binding).hasCapability(4);
                case 512:
                case 1024:
                case 4096:
                    return true;
                default:
                    return false;
            }
        }
        // Any other binding grants everything, as does an unbound entry with no account; otherwise
        // the account's flags decide.
        if (binding != null) return true;
        ChatAccount account;
        return (account = getAccount()) == null ? true : account.hasFlag(capability);
    }
    
    public final String getDisplayLabel() {
        return shortenText(getLabel());
    }
    
    public String getLabel() {
        Object binding;
        if ((binding = getBinding()) instanceof ChatEntry) return ((ChatEntry) binding).getLabel();
        // When unbound, the label is string slot 1 (record 4) if it is non-empty, else the id
        // string in slot 0 that load reads.
        return !StringUtil.isEmpty(getStr((byte) 1)) ? getStr((byte) 1) : getStr((byte) 0);
    }
    
    /**
     * Reads one record: an id byte, then a block from readBytes. Unknown ids, including 26 and 27
     * written by save, are consumed and dropped, which keeps the stream aligned for the next
     * record.
     */
    private void readRecord(InputStream inputStream) throws Exception {
        byte fieldId = (byte) inputStream.read();
        byte[] data = StreamUtil.readBytes(inputStream);
        
        // Fields 15..25 carry consecutive chunks of the tab-separated tag text
        if (fieldId >= 15 && fieldId <= 25) {
            if (pendingText == null) pendingText = new StringBuffer();
            pendingText.append(StringUtil.decodeUtf8(data));
            return;
        }
        
        switch (fieldId) {
            case 2:
                setAttr((byte) 2, StringUtil.decodeUtf8(data));
                break;
            case 3:
                // Only the first byte is used; an empty block throws, which load catches, ending
                // that load.
                setAttr((byte) 1, data[0]);
                break;
            case 4:
                setAttr((byte) 1, StringUtil.decodeUtf8(data));
                break;
            case 28:
                setAttr((byte) 0, StreamUtil.toInt(data));
                break;
            case 29:
                setAttr((byte) 1, data[0] != 0);
                break;
        }
    }
    
    public final void setTags(String rawTags) {
        // Runs only when friend groups are on and the text is non-empty; otherwise slot 3 keeps
        // what it held, such as the raw string load stores. Text "a\tb" becomes the vector [a, b];
        // if no token comes out, slot 3 is set to null.
        if (MORANGE.instance.friendGroups && !StringUtil.isEmpty(rawTags)) {
            Vector tags = new Vector();
            LineTokenizer tokenizer = new LineTokenizer(rawTags, "\t");
            while (tokenizer.hasMoreElements()) tags.addElement(tokenizer.nextToken());
            if (tags.isEmpty()) tags = null;
            setAttr((byte) 3, tags);
        }
    }
    
    public final void load(InputStream inputStream) {
        try {
            // The layout is network byte, id string, record count, then the records, and it must
            // match the order writeEntry and save write in.
            setAttr((byte) 0, (byte) inputStream.read());
            setAttr((byte) 0, StringUtil.decodeUtf8(StreamUtil.readBytes(inputStream)));
            // The count is a signed byte, so a stored 200 reads as -56 and end of stream reads as
            // -1; in both cases no record is read.
            byte fieldCount = (byte) inputStream.read();
            for (byte i = 0; i < fieldCount; i++) {
                readRecord(inputStream);
            }
            if (pendingText != null) {
                String tags = pendingText.toString();
                // The raw joined text is stored first, and setTags may then replace it with the
                // split vector.
                setAttr((byte) 3, tags);
                setTags(tags);
                pendingText = null;
            }
        } catch (Exception e) {
            MORANGE.logMessage(new StringBuffer().append("CCFB: ").append(e).toString());
        }
    }
    
    public final void save(OutputStream outputStream) {
        // The third byte from writeEntry lands where load reads the record count, and this 3
        // matches the three records that follow: 26 with the icon size, 27 with zero, and 3 with
        // the status byte, which load restores into slot 1.
        writeEntry(outputStream, 3);
        try {
            outputStream.write(26);
            StreamUtil.writeBytes(outputStream, StreamUtil.encodeInt(ChatAccount.getIconSize()));
            outputStream.write(27);
            StreamUtil.writeBytes(outputStream, StreamUtil.encodeInt(0));
            outputStream.write(3);
            StreamUtil.writeBytes(outputStream, new byte[] { getByte((byte) 1) });
        } catch (Exception e) {
            MORANGE.logMessage(new StringBuffer().append("CTB2: ").append(e).toString());
        }
    }
    
    public final void writeEntry(OutputStream outputStream, int protocolId) {
        try {
            outputStream.write(getByte((byte) 0));
            StreamUtil.writeBytes(outputStream, StringUtil.encodeUtf8(getStr((byte) 0)));
            outputStream.write(protocolId);
        } catch (Exception e) {
            MORANGE.logMessage(new StringBuffer().append("CTB1: ").append(e).toString());
        }
    }
    
    /**
     * Hidden entries come first, then online ones, then ones holding a contact, then labels
     * compared ignoring case; each step returns -1 when only this entry has the property and 1
     * when only the other does.
     */
    public final int compareWith(Comparer other) {
        if (this == other) return 0;
        // A BasicContact compared against any other kind gives 0, so mixed kinds keep no defined
        // order between them.
        if (this instanceof BasicContact != other instanceof BasicContact) return 0;
        ContactEntry otherEntry = (ContactEntry) other;

        boolean thisHidden = isHidden();
        boolean otherHidden = otherEntry.isHidden();
        if (thisHidden && !otherHidden) return -1;
        if (!thisHidden && otherHidden) return 1;

        boolean thisOnline = isOnline();
        boolean otherOnline = otherEntry.isOnline();
        if (thisOnline && !otherOnline) return -1;
        if (!thisOnline && otherOnline) return 1;

        boolean thisHasContact = getAttr((byte) 2) != null;
        boolean otherHasContact = otherEntry.getAttr((byte) 2) != null;
        if (thisHasContact && !otherHasContact) return -1;
        if (!thisHasContact && otherHasContact) return 1;

        return StringUtil.compareIgnoreCase(getLabel(), otherEntry.getLabel());
    }
    
    public final void setAvatar(Image avatar) {
        setAttr((byte) 4, avatar);
        ChatItem item;
        if ((item = getContact()) != null) item.onAvatarChanged();
    }
    
    public final Image getAvatar() {
        Image icon = null;
        if ((icon = getBinding() instanceof ChatEntry ? ((ChatEntry) getBinding()).getAvatar() : (Image) getAttr((byte) 4)) == null) {
            return null;
        }
        return icon;
    }

    public Image getIcon() {
        Image icon;
        if ((icon = getAvatar()) != null) return icon;

        // Without an avatar, any binding gets a group icon: ICON_GROUP for plain bindings and
        // GROUP_ICON for ChatEntry ones. Unbound entries get the network icon, marked offline when
        // isOnline is false.
        if (getAttr((byte) 0) != null) {
            if (isPlain()) return Resources.load(Resources.ICON_GROUP);
            return Resources.load(Resources.GROUP_ICON);
        }

        return ChatAccount.getIcon(getByte((byte) 0), !isOnline());
    }
    
    public Image getSmallIcon() {
        Object binding;
        if ((binding = getBinding()) instanceof ChatEntry) return ((ChatEntry) binding).getSmallIcon();
        if (binding instanceof RoomInfo) return Resources.load(Resources.ROOM_ICON);
        // The network icon appears here only when an avatar fills the main icon; otherwise there
        // is no small icon.
        return getAvatar() != null ? ChatAccount.getIcon(getByte((byte) 0), !isOnline()) : null;
    }
    
    public final Image getStatusIcon() {
        Object binding;
        if ((binding = getBinding()) instanceof ChatEntry) return ((ChatEntry) binding).getHeaderImage();
        // A block outranks presence. Statuses 2 and 3 pick away and busy, and any other status, 0
        // and 1 included, shows the hidden or online icon.
        if (getFlag((byte) 1)) return Resources.load(Resources.BLOCKED_ICON);

        switch (getByte((byte) 1)) {
            case 2:
                return Resources.load(Resources.AWAY_ICON);
            case 3:
                return Resources.load(Resources.BUSY_ICON);
            default:
                return isHidden() ? Resources.load(Resources.HIDDEN_ICON) : Resources.ONLINE_ICON;
        }
    }
    
    public Image getHeaderImage() {
        return getStatusIcon();
    }

    public static String getStatusText(byte statusId, boolean isInvisible) {
        switch (statusId) {
            case 0:
                // Status 0 reads as Invisible when the flag is set; ids outside 0 to 3 give null.
                return Localizer.getString(isInvisible ? "Invisible" : "Offline");
            case 1:
                return Localizer.getString("Online");
            case 2:
                return Localizer.getString("Away");
            case 3:
                return Localizer.getString("Busy");
            default:
                return null;
        }
    }
    
    public final Image getIconAt(int index) {
        ChatItem contact;
        TransferMessage progress;
        return index == 1 && (contact = getContact()) != null && (progress = contact.itemScreen.lastMessage) != null ? progress.getImage() : null;
    }
    
    public String getText(int fieldIndex) {
        if (fieldIndex == 0) return getLabel();
        
        if (fieldIndex == 1) {
            ChatItem contact;
            String email;
            // For column 1, the contact's last text wins, then the binding's presence or
            // friend-request text, then the nickname, then the empty string.
            if (!StringUtil.isEmpty(email = (contact = getContact()) == null ? "" : StringUtil.nullToEmpty(contact.getLastText()))) {
                return email;
            }
            Object binding;
            if ((binding = getBinding()) instanceof ChatEntry) {
                // a community friend: the presence, or that it is a friend request
                ChatEntry friend = (ChatEntry) binding;
                // Flag 1 on the friend's data chooses between its presence text, from int 1, and
                // the friend-request label.
                return friend.data.getFlag((byte) 1) ? getStatusText((byte) friend.data.getInt((byte) 1), isHidden()) : Localizer.getString("Friend request");
            }
            String nickname;
            if (!StringUtil.isEmpty(nickname = getNickname())) {
                return nickname;
            }
        }
        
        return "";
    }
    
    public byte getKind() {
        return (byte) 2;
    }
    
    public boolean isSameAs(ListEntry other) {
        if (this == other) return true;
        if (!(other instanceof ContactEntry)) return false;
        ContactEntry otherEntry;
        // Two unbound entries match on the id string (compared with the case flag set), the
        // network byte and the same account object. Otherwise they match only when both hold the
        // very same binding, so a bound entry and an unbound one never match.
        if ((otherEntry = (ContactEntry) other).getBinding() == null && getBinding() == null) {
            if (StringUtil.equalsMaybeIgnoreCase(otherEntry.getStr((byte) 0), getStr((byte) 0), true) && 
                otherEntry.getByte((byte) 0) == getByte((byte) 0) && 
                otherEntry.getAccount() == getAccount()) {
                return true;
            }
            return false;
        }
        return otherEntry.getBinding() == getBinding();
    }
    
    public final boolean matchesFilter(PendingRequest previousKey) {
        // Rooms never pass, and the rest must also pass the inherited filter. When offline entries
        // are hidden, only online entries or those whose contact is active remain.
        if (getBinding() instanceof RoomInfo) return false;
        if (!super.matchesFilter(previousKey)) return false;
        if (!FriendListScreen.getInstance().showOffline) {
            ChatItem item;
            return isOnline() || (item = getContact()) != null && item.active;
        }
        return getContact() != null || true;
    }
    
    public boolean equals(Object other) {
        if (other == this) return true;
        // Equality and the hash both follow the identity of the shared data object, not the stored
        // values.
        if (other instanceof ContactEntry) return data == ((ContactEntry) other).data;
        return false;
    }
    
    public int hashCode() {
        return data.hashCode();
    }
    
    public final boolean hasContact() {
        return getContact() != null;
    }
}
