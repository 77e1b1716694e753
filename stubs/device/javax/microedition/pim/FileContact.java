/* Stand-in for JSR-75 PIM: a contact of FileContactList (its line format is described there). */
package javax.microedition.pim;

import java.util.Vector;

class FileContact implements Contact {
	private final FileContactList list;
	private int line;
	/** Each value: { Integer field, Integer attributes, String or String[] }. */
	private final Vector values = new Vector();

	FileContact(FileContactList list, int line) {
		this.list = list;
		this.line = line;
	}

	public void addString(int field, int attributes, String value) {
		if (value == null) {
			throw new NullPointerException("value");
		}
		if (FileContactList.fieldIndex(field) < 0 || field == NAME) {
			throw new IllegalArgumentException("not a supported string field: " + field);
		}
		values.addElement(new Object[] { new Integer(field), new Integer(attributes), value });
	}

	public void addStringArray(int field, int attributes, String[] value) {
		if (value == null) {
			throw new NullPointerException("value");
		}
		if (field != NAME || value.length != FileContactList.NAME_SIZE) {
			throw new IllegalArgumentException("not a name array: " + field + " " + value.length);
		}
		String[] copy = new String[value.length];
		System.arraycopy(value, 0, copy, 0, value.length);
		values.addElement(new Object[] { new Integer(field), new Integer(attributes), copy });
	}

	public int countValues(int field) {
		int count = 0;
		for (int i = 0; i < values.size(); i++) {
			if (fieldOf(i) == field) {
				count++;
			}
		}
		return count;
	}

	private int fieldOf(int i) {
		return ((Integer) ((Object[]) values.elementAt(i))[0]).intValue();
	}

	private Object[] value(int field, int index) {
		int n = 0;
		for (int i = 0; i < values.size(); i++) {
			if (fieldOf(i) == field && n++ == index) {
				return (Object[]) values.elementAt(i);
			}
		}
		throw new IndexOutOfBoundsException("field " + field + " index " + index);
	}

	public String getString(int field, int index) {
		return (String) value(field, index)[2];
	}

	public String[] getStringArray(int field, int index) {
		return (String[]) value(field, index)[2];
	}

	public int getAttributes(int field, int index) {
		return ((Integer) value(field, index)[1]).intValue();
	}

	public void commit() throws PIMException {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < values.size(); i++) {
			Object[] v = (Object[]) values.elementAt(i);
			int field = ((Integer) v[0]).intValue();
			int attributes = ((Integer) v[1]).intValue();
			if (sb.length() > 0) {
				sb.append('\t');
			}
			sb.append(FileContactList.FIELD_NAMES[FileContactList.fieldIndex(field)]);
			if (attributes != ATTR_NONE) {
				sb.append(';').append(attributes);
			}
			sb.append('=');
			if (v[2] instanceof String[]) {
				String[] parts = (String[]) v[2];
				for (int j = 0; j < parts.length; j++) {
					if (j > 0) {
						sb.append(',');
					}
					escape(sb, parts[j] == null ? "" : parts[j]);
				}
			} else {
				escape(sb, (String) v[2]);
			}
		}
		line = list.store(line, sb.toString());
	}

	private static void escape(StringBuffer sb, String text) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' || c == ',') {
				sb.append('\\').append(c);
			} else if (c == '\t') {
				sb.append("\\t");
			} else if (c == '\n') {
				sb.append("\\n");
			} else {
				sb.append(c);
			}
		}
	}

	/** Splits text at unescaped commas and unescapes the parts. */
	private static Vector unescape(String text) {
		Vector parts = new Vector();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length()) {
				char n = text.charAt(++i);
				sb.append(n == 't' ? '\t' : n == 'n' ? '\n' : n);
			} else if (c == ',') {
				parts.addElement(sb.toString());
				sb.setLength(0);
			} else {
				sb.append(c);
			}
		}
		parts.addElement(sb.toString());
		return parts;
	}

	static FileContact parse(FileContactList list, int line, String text) {
		FileContact contact = new FileContact(list, line);
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('\t', start);
			if (end < 0) {
				end = text.length();
			}
			String entry = text.substring(start, end);
			start = end + 1;
			int eq = entry.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String name = entry.substring(0, eq);
			int attributes = ATTR_NONE;
			int semi = name.indexOf(';');
			if (semi >= 0) {
				attributes = Integer.parseInt(name.substring(semi + 1));
				name = name.substring(0, semi);
			}
			int field = -1;
			for (int i = 0; i < FileContactList.FIELD_NAMES.length; i++) {
				if (FileContactList.FIELD_NAMES[i].equals(name)) {
					field = FileContactList.FIELDS[i];
				}
			}
			if (field < 0) {
				continue;
			}
			Vector parts = unescape(entry.substring(eq + 1));
			if (field == NAME) {
				String[] nameParts = new String[FileContactList.NAME_SIZE];
				for (int i = 0; i < nameParts.length && i < parts.size(); i++) {
					String part = (String) parts.elementAt(i);
					nameParts[i] = part.length() == 0 ? null : part;
				}
				contact.values.addElement(new Object[] { new Integer(field), new Integer(attributes), nameParts });
			} else {
				StringBuffer joined = new StringBuffer();
				for (int i = 0; i < parts.size(); i++) {
					if (i > 0) {
						joined.append(',');
					}
					joined.append((String) parts.elementAt(i));
				}
				contact.values.addElement(new Object[] { new Integer(field), new Integer(attributes), joined.toString() });
			}
		}
		return contact;
	}
}
