/* Stand-in for JSR-75 PIM, which MicroEmulator 2.0.4 lacks: only the members Quillmoor uses. The contacts live in the
 * plain file named by the system property quillmoor.pim.file (default pim-contacts.txt), see FileContactList. */
package javax.microedition.pim;

public interface Contact extends PIMItem {
	int EMAIL = 103;
	int FORMATTED_NAME = 105;
	int NAME = 106;
	int TEL = 115;

	int NAME_FAMILY = 0;
	int NAME_GIVEN = 1;
	int NAME_OTHER = 2;
	int NAME_PREFIX = 3;
	int NAME_SUFFIX = 4;

	int ATTR_HOME = 8;
	int ATTR_MOBILE = 16;
	int ATTR_WORK = 512;
}
