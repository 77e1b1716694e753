package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A phone-book contact: field 1 email, 2 name, 3 mobile, 4 home phone, 5 work phone.
 * Byte form: TLV list, u8 count, count x (u8 field, str16 UTF-8 value).
 */
public final class Contact implements Selectable {
	public static final byte EMAIL = 1, NAME = 2, MOBILE = 3, HOME = 4, WORK = 5;

	/** Position in the phone book, -1 for a contact that does not come from it. */
	public int index;
	private final String[] values = new String[6];

	public Contact(int index) {
		this.index = index;
	}

	public Contact(InputStream in) throws IOException {
		this(-1);
		StreamUtil.readFields(in, this);
	}

	public final void readField(byte id, byte[] data) throws IOException {
		set(id, StringUtil.decodeUtf8(data));
	}

	public final void set(byte field, String value) {
		if (field > 0 && field < values.length) {
			values[field] = value;
		}
	}

	public final String getField(byte field) {
		if (field > 0 && field < values.length) {
			return values[field];
		}
		return null;
	}

	/** Same person for duplicate checks: the name (case-insensitive) and the digits of the first phone number. */
	public final Object getKey() {
		String phone = getField(MOBILE);
		if (StringUtil.isEmpty(phone)) {
			phone = StringUtil.isEmpty(getField(HOME)) ? getField(WORK) : getField(HOME);
		}
		return StringUtil.nullToEmpty(getField(NAME)).trim().toLowerCase() + "|"
				+ StringUtil.retainChars(StringUtil.nullToEmpty(phone), "0123456789");
	}

	public final void writeTo(OutputStream out) throws IOException {
		int count = 0;
		for (byte i = 1; i < values.length; i++) {
			if (values[i] != null) {
				count++;
			}
		}
		out.write(count);
		for (byte i = 1; i < values.length; i++) {
			if (values[i] != null) {
				out.write(i);
				StreamUtil.writeBlock(out, StringUtil.encodeUtf8(values[i]));
			}
		}
	}
}
