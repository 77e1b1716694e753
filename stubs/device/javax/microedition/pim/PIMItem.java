/* Stand-in for JSR-75 PIM, which MicroEmulator 2.0.4 lacks: only the members Quillmoor uses. The contacts live in the
 * plain file named by the system property quillmoor.pim.file (default pim-contacts.txt), see FileContactList. */
package javax.microedition.pim;

public interface PIMItem {
	int ATTR_NONE = 0;

	void addString(int field, int attributes, String value);

	void addStringArray(int field, int attributes, String[] value);

	int countValues(int field);

	String getString(int field, int index);

	String[] getStringArray(int field, int index);

	int getAttributes(int field, int index);

	void commit() throws PIMException;
}
