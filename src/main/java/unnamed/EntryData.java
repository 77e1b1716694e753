package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

// Typed attribute slots (byte, int, String, boolean, Object) of a list row or chat contact, indexed by a byte id.
public final class EntryData {
    private final Hashtable bytes = new Hashtable();
    private final Hashtable ints = new Hashtable();
    private final Hashtable strings = new Hashtable();
    private final Hashtable flags = new Hashtable();
    private final Hashtable objects = new Hashtable();

    private static Integer key(byte id) {
        return new Integer(id);
    }

    public final void clear() {
        bytes.clear();
        ints.clear();
        strings.clear();
        flags.clear();
        objects.clear();
    }

    public final void copyFrom(EntryData other) {
        clear();
        mergeFrom(other);
    }

    public final void mergeFrom(EntryData other) {
        merge(bytes, other.bytes);
        merge(ints, other.ints);
        merge(strings, other.strings);
        merge(flags, other.flags);
        merge(objects, other.objects);
    }

    private static void merge(Hashtable to, Hashtable from) {
        for (Enumeration e = from.keys(); e.hasMoreElements();) {
            Object k = e.nextElement();
            to.put(k, from.get(k));
        }
    }

    public final byte getByte(byte id) {
        Byte b = (Byte) bytes.get(key(id));
        return b == null ? 0 : b.byteValue();
    }

    public final void setByte(byte id, byte value) {
        bytes.put(key(id), new Byte(value));
    }

    public final int getInt(byte id) {
        Integer i = (Integer) ints.get(key(id));
        return i == null ? 0 : i.intValue();
    }

    public final void setInt(byte id, int value) {
        ints.put(key(id), new Integer(value));
    }

    public final String getStr(byte id) {
        return (String) strings.get(key(id));
    }

    public final String getString(byte id) {
        return StringUtil.nullToEmpty(getStr(id));
    }

    public final void setText(byte id, String value) {
        if (value == null) {
            strings.remove(key(id));
        } else {
            strings.put(key(id), value);
        }
    }

    public final boolean getFlag(byte id) {
        Boolean b = (Boolean) flags.get(key(id));
        return b != null && b.booleanValue();
    }

    public final void setAttr(byte id, boolean value) {
        flags.put(key(id), value ? Boolean.TRUE : Boolean.FALSE);
    }

    public final Object getObject(byte id) {
        return objects.get(key(id));
    }

    public final void set(byte id, Object value) {
        if (value == null) {
            objects.remove(key(id));
        } else {
            objects.put(key(id), value);
        }
    }

    public final byte getAttribute(byte id) {
        return (byte) getInt(id);
    }
}
