package unnamed;

import java.util.Vector;

/** The phone-book writer (JSR-75 PIM), loaded by PimSupport; writeContacts returns an index into messages. */
public interface StatusMessages extends Task {
	/** Writes the Contacts (null elements are skipped) into the phone book: 0 OK, 2 no permission or a contact refused, 3 no memory, 4 cancelled. */
	byte writeContacts(Vector contacts);
}
