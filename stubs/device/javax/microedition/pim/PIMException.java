/* Stand-in for JSR-75 PIM, which MicroEmulator 2.0.4 lacks: only the members Quillmoor uses. The contacts live in the
 * plain file named by the system property quillmoor.pim.file (default pim-contacts.txt), see FileContactList. */
package javax.microedition.pim;

public class PIMException extends Exception {
	public PIMException() {
	}

	public PIMException(String detailMessage) {
		super(detailMessage);
	}
}
