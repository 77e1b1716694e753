/* Stand-in for JSR-75 PIM: the contact list kept in a plain UTF-8 file, one contact per line. A line holds the contact's
 * values separated by TAB, each written FIELD[;ATTRIBUTES]=VALUE with FIELD one of FN, N, TEL, EMAIL and ATTRIBUTES the
 * JSR-75 attribute bits (8 home, 16 mobile, 512 work); N holds the 5 name parts (family, given, other, prefix, suffix)
 * separated by commas. In values a backslash, comma, tab and newline are written \\, \, (backslash comma), \t, \n. */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Vector;

class FileContactList implements ContactList {
	static final int[] FIELDS = { Contact.FORMATTED_NAME, Contact.NAME, Contact.TEL, Contact.EMAIL };
	static final String[] FIELD_NAMES = { "FN", "N", "TEL", "EMAIL" };
	static final int NAME_SIZE = 5;

	private final String path;
	private final int mode;
	private boolean closed;

	FileContactList(String path, int mode) {
		this.path = path;
		this.mode = mode;
	}

	public Contact createContact() {
		return new FileContact(this, -1);
	}

	public Enumeration items() throws PIMException {
		checkOpen();
		if (mode == PIM.WRITE_ONLY) {
			throw new SecurityException("the list is write-only");
		}
		Vector lines = readLines();
		Vector contacts = new Vector();
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			if (line.length() > 0) {
				contacts.addElement(FileContact.parse(this, i, line));
			}
		}
		return contacts.elements();
	}

	public boolean isSupportedField(int field) {
		return fieldIndex(field) >= 0;
	}

	public boolean isSupportedArrayElement(int stringArrayField, int arrayElement) {
		return stringArrayField == Contact.NAME && arrayElement >= 0 && arrayElement < NAME_SIZE;
	}

	public int stringArraySize(int stringArrayField) {
		if (stringArrayField != Contact.NAME) {
			throw new IllegalArgumentException("not a string array field: " + stringArrayField);
		}
		return NAME_SIZE;
	}

	public void close() throws PIMException {
		checkOpen();
		closed = true;
	}

	static int fieldIndex(int field) {
		for (int i = 0; i < FIELDS.length; i++) {
			if (FIELDS[i] == field) {
				return i;
			}
		}
		return -1;
	}

	private void checkOpen() throws PIMException {
		if (closed) {
			throw new PIMException("the list is closed");
		}
	}

	/** Writes a contact: appended when new (line < 0), else replacing its line. Returns its line. */
	synchronized int store(int line, String text) throws PIMException {
		checkOpen();
		if (mode == PIM.READ_ONLY) {
			throw new SecurityException("the list is read-only");
		}
		synchronized (FileContactList.class) {
			try {
				if (line < 0) {
					int count = readLines().size();
					Writer out = new OutputStreamWriter(new FileOutputStream(path, true), "UTF-8");
					try {
						out.write(text + "\n");
					} finally {
						out.close();
					}
					return count;
				}
				Vector lines = readLines();
				lines.setElementAt(text, line);
				Writer out = new OutputStreamWriter(new FileOutputStream(path, false), "UTF-8");
				try {
					for (int i = 0; i < lines.size(); i++) {
						out.write(lines.elementAt(i) + "\n");
					}
				} finally {
					out.close();
				}
				return line;
			} catch (IOException e) {
				throw new PIMException(e.toString());
			}
		}
	}

	private Vector readLines() throws PIMException {
		Vector lines = new Vector();
		synchronized (FileContactList.class) {
			if (!new File(path).exists()) {
				return lines;
			}
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
				try {
					String line;
					while ((line = in.readLine()) != null) {
						lines.addElement(line);
					}
				} finally {
					in.close();
				}
			} catch (IOException e) {
				throw new PIMException(e.toString());
			}
		}
		return lines;
	}
}
