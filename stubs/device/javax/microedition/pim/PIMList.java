/* Stand-in for JSR-75 PIM, which MicroEmulator 2.0.4 lacks: only the members Quillmoor uses. The contacts live in the
 * plain file named by the system property quillmoor.pim.file (default pim-contacts.txt), see FileContactList. */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
	void close() throws PIMException;

	Enumeration items() throws PIMException;

	boolean isSupportedField(int field);

	boolean isSupportedArrayElement(int stringArrayField, int arrayElement);

	int stringArraySize(int stringArrayField);
}
