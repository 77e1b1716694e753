package unnamed;

import java.util.Vector;

// A JSON value handed to page scripts: an object (put) or an array (add) of strings, numbers and nested sets;
// toString() gives its JSON text.
public final class SelectionSet {

	// entries {name or null, value}
	private final Vector entries = new Vector();

	public SelectionSet() {
	}

	public synchronized void put(String name, Object value) {
		for (int i = 0; i < entries.size(); i++) {
			Object[] entry = (Object[]) entries.elementAt(i);
			if (name.equals(entry[0])) {
				entry[1] = value;
				return;
			}
		}
		entries.addElement(new Object[] { name, value });
	}

	public synchronized void add(Object value) {
		entries.addElement(new Object[] { null, value });
	}

	// entry i as {name (null in an array), value}
	public synchronized Object[] get(int index) {
		return (Object[]) entries.elementAt(index);
	}

	public synchronized int size() {
		return entries.size();
	}

	public synchronized String toString() {
		boolean object = false;
		for (int i = 0; i < entries.size(); i++) {
			if (((Object[]) entries.elementAt(i))[0] != null) {
				object = true;
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append(object ? '{' : '[');
		for (int i = 0; i < entries.size(); i++) {
			Object[] entry = (Object[]) entries.elementAt(i);
			if (i > 0) {
				sb.append(',');
			}
			if (object) {
				appendString(sb, entry[0] == null ? String.valueOf(i) : (String) entry[0]);
				sb.append(':');
			}
			appendValue(sb, entry[1]);
		}
		sb.append(object ? '}' : ']');
		return sb.toString();
	}

	private static void appendValue(StringBuffer sb, Object value) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof SelectionSet || value instanceof Integer || value instanceof Long
				|| value instanceof Boolean) {
			sb.append(value.toString());
		} else {
			appendString(sb, value.toString());
		}
	}

	private static void appendString(StringBuffer sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				if (c < 0x20) {
					String hex = Integer.toHexString(c);
					sb.append("\\u");
					for (int j = hex.length(); j < 4; j++) {
						sb.append('0');
					}
					sb.append(hex);
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}
}
