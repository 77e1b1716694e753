package unnamed;

import java.util.Vector;

/** A request for the phone contacts: contacts is filled (Vector of Contact) and the query notified. */
public final class ContactQuery {
	public Vector contacts;

	public final synchronized void setContacts(Vector contacts) {
		this.contacts = contacts;
		notifyAll();
	}
}
