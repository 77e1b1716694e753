/*
 * Reads and writes one binary packet: a leading type byte, then a body whose layout depends on
 * that type. read fills values, the same Vector as payload, with contacts, accounts, bytes,
 * strings and images in stream order. write handles its own list of types, and a type shared with
 * read need not share its layout: type 2 is read as contacts but written as one account header.
 * Unknown types keep an empty list when read and emit only the type byte when written.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class ProtocolPacket extends Record {

    /**
     * Parsed in base 16 from the IMSI property, so the default '5' gives 5; a non-hex value throws
     * NumberFormatException while the class initialises.
     */
    public static final int messageType = Integer.parseInt(MORANGE.instance.getPropertyOrDefault("IMSI", "5"), 16);

    public final Record read(InputStream s) throws IOException {
        // At end of stream read() returns -1, which becomes type -1 and matches no case, leaving
        // an empty list.
        type = (byte) s.read();
        payload = values = new Vector();
        switch (type) {
            case 1: {
                ContactEntry contact = new ContactEntry(s);
                values.addElement(contact);

                contact = new ContactEntry(s);
                values.addElement(contact);

                String text = StringUtil.decodeUtf8(StreamUtil.readBlock(s));
                values.addElement(text);
                break;
            }
            case 2: case 3: case 6: case 7: case 26:
                // The number of entries comes from available(), not from the data, so the stream
                // must end where the packet ends.
                while (s.available() > 0) {
                    ContactEntry contact = new ContactEntry(s);
                    values.addElement(contact);
                }
                break;
            case 4: {
                ContactEntry contact = new ContactEntry(s);
                values.addElement(contact);
                values.addElement(new Byte((byte) s.read()));
                break;
            }
            case 10: {
                ChatAccount account = new ChatAccount(new ContactEntry(s));
                values.addElement(account);

                Byte protocol = new Byte((byte) s.read());
                values.addElement(protocol);
                break;
            }
            case 13: {
                // skip the rest
                s.skip(s.available());
                break;
            }
            case 18: {
                values.addElement(new Byte((byte) s.read()));
                String title = StringUtil.decodeUtf8(StreamUtil.readShortBlock(s));
                values.addElement(title);
                values.addElement(StreamUtil.readBlock(s));
                break;
            }
            case 19: case 27: {
                ChatAccount account = new ChatAccount(new ContactEntry(s));
                values.addElement(account);
                int count = StreamUtil.readCount(s);
                // Each item adds an entry and its decoded image, so count 2 gives 1 + 2 × 2 = 5
                // elements.
                for (int i = 0; i < count; i++) {
                    values.addElement(new ContactEntry(s));
                    values.addElement(ImageDecoder.decode(StreamUtil.readBlock(s)));
                }
                break;
            }
            case 21: {
                ChatAccount account = new ChatAccount(new ContactEntry(s));
                values.addElement(account);
                values.addElement(new Byte((byte) s.read()));

                int count = StreamUtil.readCount(s);
                for (int i = 0; i < count; i++) {
                    values.addElement(new ContactEntry(s));
                }
                break;
            }
            case 22: {
                ChatAccount account = new ChatAccount(new ContactEntry(s));
                values.addElement(account);

                int count = StreamUtil.readCount(s);
                for (int i = 0; i < count; i++)
                    values.addElement(new GroupContact(s));

                break;
            }
            case 28: {
                ChatAccount account = new ChatAccount(new ContactEntry(s));
                values.addElement(account);

                int count = StreamUtil.readCount(s);
                for (int i = 0; i < count; i++) {
                    values.addElement(new ContactEntry(s));
                }
                break;
            }
            case 34: {
                // A one-byte count from 0 to 255; -1 at end of stream runs no iterations.
                int count = s.read();
                for (int i = 0; i < count; i++)
                    values.addElement(new Byte((byte) s.read()));
                break;
            }
            case 35: {
                ChatAccount account = new ChatAccount(new ContactEntry(s));
                values.addElement(account);

                ContactEntry status = new ContactEntry(s);
                status.getStatusText((byte) 0, true);
                values.addElement(status);
                break;
            }
        }

        return this;
    }

    public final void write(OutputStream s) throws IOException {
        // The type byte is written first even for a type with no case.
        s.write(type);
        switch (type) {
            case 1: {
                ContactEntry contact = (ContactEntry) payload.elementAt(0);
                contact.writeTo(s, 0);

                contact = (ContactEntry) payload.elementAt(1);
                contact.writeTo(s, 0);

                StreamUtil.writeBlock(s, StringUtil.encodeUtf8((String) payload.elementAt(2)));
                break;
            }
            case 2: case 3: case 5: case 11: {
                ChatAccount account = (ChatAccount) payload.elementAt(0);
                // These types send only the account's header; type 4 below uses save instead of
                // writeTo.
                account.header.writeTo(s, 0);
                break;
            }
            case 4: {
                ChatAccount account = (ChatAccount) payload.elementAt(0);
                account.header.save(s);
                break;
            }
            case 6:
                break;
            case 12: case 13: case 29: case 30: {
                ChatAccount account = (ChatAccount) payload.elementAt(0);
                account.header.writeTo(s, 0);
                // The string follows the header through writeBytes, not writeBlock as in type 1.
                StreamUtil.writeBytes(s, StringUtil.encodeUtf8((String) payload.elementAt(1)));
                break;
            }
            case 18: {
                s.write(((Byte) payload.elementAt(0)).byteValue());
                // Writes the byte from element 0, then the fixed short value 16; other payload
                // elements are not written.
                StreamUtil.writeShort(s, 16);
                break;
            }
            case 21: {
                ChatAccount account = (ChatAccount) payload.elementAt(0);
                account.header.writeTo(s, 0);

                s.write(((Byte) payload.elementAt(1)).byteValue());
                // Elements after the account and the byte are contacts, so [account, byte, c1, c2]
                // writes count 2.
                StreamUtil.writeShort(s, payload.size() - 2);
                for (int i = 2; i < payload.size(); i++) {
                    ContactEntry contact = (ContactEntry) payload.elementAt(i);
                    contact.writeTo(s, 0);
                }
                break;
            }
            case 23: {
                ChatAccount account = (ChatAccount) payload.elementAt(0);
                account.header.writeTo(s, 0);
                s.write(((Byte) payload.elementAt(1)).byteValue());
                break;
            }
            case 28: {
                ChatAccount account = (ChatAccount) payload.elementAt(0);
                account.header.writeTo(s, 0);
                // Same layout without the byte: every element after index 0 is a contact, counted
                // as size − 1.
                StreamUtil.writeShort(s, payload.size() - 1);
                for (int i = 1; i < payload.size(); i++) {
                    ContactEntry contact = (ContactEntry) payload.elementAt(i);
                    contact.writeTo(s, 0);
                }
                break;
            }
            case 33: {
                ChatAccount account = (ChatAccount) payload.elementAt(0);
                account.header.writeTo(s, 0);
                StreamUtil.writeBytes(s, StringUtil.encodeUtf8((String) payload.elementAt(1)));
                s.write(((Byte) payload.elementAt(2)).byteValue());
                break;
            }
        }
    }
}
