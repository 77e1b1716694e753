package unnamed;

public final class DataRecord {

    public String[] strings;
    public int[] ints;
    public long[] longs;
    public byte[] bytes;
    public boolean[] bools;
    public Object[] objects;

    public int stringMask;
    public int intMask;
    public int longMask;
    public int byteMask;
    public int boolMask;
    public int objectMask;

    public DataRecord(RecordLayout groupSpec) {
        strings = new String[groupSpec.stringCount()];
        ints = new int[groupSpec.intCount()];
        longs = new long[groupSpec.longCount()];
        bytes = new byte[groupSpec.byteCount()];
        bools = new boolean[groupSpec.boolCount()];
        objects = new Object[groupSpec.objectCount()];

        clear();
    }

    public final void clear() {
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

        boolMask = 0;
        byteMask = 0;
        longMask = 0;
        intMask = 0;
        stringMask = 0;
    }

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

        stringMask |= other.stringMask;
        intMask |= other.intMask;
        longMask |= other.longMask;
        byteMask |= other.byteMask;
        boolMask |= other.boolMask;
    }

    public final String getString(byte name) {
        return StringUtil.nullToEmpty(strings[name]);
    }

    public final void setString(byte name, String value) {
        strings[name] = StringUtil.nullToEmpty(value);
        stringMask |= 1 << name;
    }

    public final int getInt(byte name) {
        return ints[name];
    }

    public final void setInt(byte name, int value) {
        ints[name] = value;
        intMask |= 1 << name;
    }

    public final boolean hasInt(byte name) {
        return (intMask & 1 << name) != 0;
    }

    public final long getLong(byte name) {
        return longs[name];
    }

    public final void setLong(byte name, long value) {
        longs[name] = value;
        longMask |= 1 << name;
    }

    public final byte getByte(byte name) {
        return bytes[name];
    }

    public final void setByte(byte name, byte value) {
        bytes[name] = value;
        byteMask |= 1 << name;
    }

    public final boolean getBool(byte name) {
        return bools[name];
    }

    public final void setBool(byte name, boolean value) {
        bools[name] = value;
        boolMask |= 1 << name;
    }

    public final Object getObject(byte name) {
        return objects[name];
    }

    public final void setObject(byte name, Object objValue) {
        objects[name] = objValue;
        objectMask |= 1 << name;
    }
}
