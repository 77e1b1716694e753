package unnamed;

/** The "ContactInterface" module (phone book), implemented by PhoneLinkHandler. */
public interface ContactInterface {
	/** Reads all phone contacts into query.contacts, then notifies query. */
	void readContacts(ContactQuery query);

	/** Lets the user choose phone contacts and hands them to the receiver. */
	void uploadContacts(ContactReceiver receiver, boolean linkSelected);

	/** Lets the user pick one contact: listener.onConfirm filters the list, listener.onEvent gets the choice. */
	void pickContact(ResultListener listener);

	/** Lets the user pick several contacts: callback.onVector gets the Contacts. */
	void pickContacts(VectorCallback callback);
}
