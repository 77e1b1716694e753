/*
 * Stores one set of typed values in per-type slot arrays sized by a RecordLayout, with an int bit
 * mask per type recording which slots were set. Each setter writes a slot and sets bit id of its
 * mask. clear resets the string, int, long, byte and bool slots and their masks. copyFrom replaces
 * those from another record, and mergeFrom copies only the slots the other record marked as set.
 * Both copy methods expect the other record's arrays to be at least as long, as they are when both
 * come from the same layout.
 */
package unnamed;

public final class DataRecord {

    public String[] strings;
    public int[] ints;
    public long[] longs;
    public byte[] bytes;
    public boolean[] bools;
    public Object[] objects;

    /**
     * Bit n set means slot n of the matching array was written by a setter or taken over by
     * copyFrom or mergeFrom.
     */
    public int stringMask;
    public int intMask;
    public int longMask;
    public int byteMask;
    public int boolMask;
    public int objectMask;

    public DataRecord(RecordLayout layout) {
        strings = new String[layout.stringCount()];
        ints = new int[layout.intCount()];
        longs = new long[layout.longCount()];
        bytes = new byte[layout.byteCount()];
        bools = new boolean[layout.boolCount()];
        objects = new Object[layout.objectCount()];

        clear();
    }

    public final void clear() {
        // The layout counts are bytes, so a byte index reaches every slot.
        byte index = 0;
        while (index < strings.length) {
            strings[index] = null;
            ++index;
        }
        index = 0;
        while (index < ints.length) {
            ints[index] = 0;
            ++index;
        }
        index = 0;
        while (index < longs.length) {
            longs[index] = 0L;
            ++index;
        }
        index = 0;
        while (index < bytes.length) {
            bytes[index] = 0;
            ++index;
        }

        index = 0;
        while (index < bools.length) {
            bools[index] = false;
            ++index;
        }

        // objects and objectMask are left as they are.
        boolMask = 0;
        byteMask = 0;
        longMask = 0;
        intMask = 0;
        stringMask = 0;
    }

    /**
     * Takes over the other record's values and masks outright, so slots unset in the other end up
     * unset here too. objects and objectMask are not copied.
     */
    public final void copyFrom(DataRecord other) {
        byte index = 0;
        while (index < strings.length) {
            strings[index] = other.strings[index];
            ++index;
        }
        index = 0;
        while (index < ints.length) {
            ints[index] = other.ints[index];
            ++index;
        }
        index = 0;
        while (index < longs.length) {
            longs[index] = other.longs[index];
            ++index;
        }
        index = 0;
        while (index < bytes.length) {
            bytes[index] = other.bytes[index];
            ++index;
        }

        index = 0;
        while (index < bools.length) {
            bools[index] = other.bools[index];
            ++index;
        }

        stringMask = other.stringMask;
        intMask = other.intMask;
        longMask = other.longMask;
        byteMask = other.byteMask;
        boolMask = other.boolMask;
    }

    /**
     * Example: if other.intMask is 5 (bits 0 and 2), ints[0] and ints[2] are copied, ints[1] keeps
     * its value, and intMask gains bits 0 and 2.
     */
    public final void mergeFrom(DataRecord other) {
        byte index = 0;
        while (index < strings.length) {
            if ((other.stringMask & 1 << index) != 0) {
                strings[index] = other.strings[index];
            }

            ++index;
        }
        index = 0;
        while (index < ints.length) {
            if ((other.intMask & 1 << index) != 0) {
                ints[index] = other.ints[index];
            }

            ++index;
        }
        index = 0;
        while (index < longs.length) {
            if ((other.longMask & 1 << index) != 0) {
                longs[index] = other.longs[index];
            }

            ++index;
        }
        index = 0;
        while (index < bytes.length) {
            if ((other.byteMask & 1 << index) != 0) {
                bytes[index] = other.bytes[index];
            }

            ++index;
        }

        index = 0;
        while (index < bools.length) {
            if ((other.boolMask & 1 << index) != 0) {
                bools[index] = other.bools[index];
            }

            ++index;
        }

        // Masks are ORed so that slots set here before the merge stay marked as set.
        stringMask |= other.stringMask;
        intMask |= other.intMask;
        longMask |= other.longMask;
        byteMask |= other.byteMask;
        boolMask |= other.boolMask;
    }

    public final String getString(byte id) {
        // An unset slot still holds null, which is passed through StringUtil.nullToEmpty.
        return StringUtil.nullToEmpty(strings[id]);
    }

    public final void setString(byte id, String value) {
        // Null values are normalized through StringUtil.nullToEmpty before they are stored.
        strings[id] = StringUtil.nullToEmpty(value);
        stringMask |= 1 << id;
    }

    public final int getInt(byte id) {
        return ints[id];
    }

    public final void setInt(byte id, int value) {
        ints[id] = value;
        intMask |= 1 << id;
    }

    public final boolean hasInt(byte id) {
        // Only the int slots have a presence test, and the other types have no such query here.
        return (intMask & 1 << id) != 0;
    }

    public final long getLong(byte id) {
        return longs[id];
    }

    public final void setLong(byte id, long value) {
        longs[id] = value;
        longMask |= 1 << id;
    }

    public final byte getByte(byte id) {
        return bytes[id];
    }

    public final void setByte(byte id, byte value) {
        bytes[id] = value;
        byteMask |= 1 << id;
    }

    public final boolean getBool(byte id) {
        return bools[id];
    }

    public final void setBool(byte id, boolean value) {
        bools[id] = value;
        boolMask |= 1 << id;
    }

    public final Object getObject(byte id) {
        return objects[id];
    }

    public final void setObject(byte id, Object value) {
        objects[id] = value;
        objectMask |= 1 << id;
    }
}
