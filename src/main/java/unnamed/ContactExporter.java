/*
 * Moves contacts between this program's Contact entries and the phone's PIM contact list.
 * writeContacts runs on the caller's thread and writes each entry as a new PIM contact. onResult
 * starts a background thread that reads the phone's contacts and hands each one to a
 * CompletionListener. Both paths use the same codes: 0 done, 1 reading, 2 an Exception, 3 an
 * Error, 4 cancelled. status, reply and page are guarded by the object lock, and run's notifyAll
 * lets pause return.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

public final class ContactExporter implements StatusMessages, Runnable {
	private byte status = 0;
	private boolean stopRequested;
	private CompletionListener reply;
	private Config page;

	/**
	 * Builds one PIM contact, filling only the fields the list supports, and commits it. Any
	 * exception goes up to writeContacts.
	 */
	private static void addContact(unnamed.Contact entry, ContactList list) throws PIMException {
		Contact contact = list.createContact();

		if (list.isSupportedField(Contact.FORMATTED_NAME)) {
			addValue(contact, Contact.FORMATTED_NAME, Contact.ATTR_NONE, entry.getField(unnamed.Contact.NAME));
		}
		String[] nameParts = StringUtil.split(entry.getField(unnamed.Contact.NAME), " ");

		// The NAME array is sized by the list. The family element gets StreamUtil.joinFrom of the
		// space-split name from index 1, and the given element gets it from index 0. Unsupported
		// elements stay null.
		String[] nameArray = new String[list.stringArraySize(Contact.NAME)];
		if (list.isSupportedArrayElement(Contact.NAME, Contact.NAME_FAMILY)) {
			nameArray[Contact.NAME_FAMILY] = StreamUtil.joinFrom(nameParts, 1);
		}
		if (list.isSupportedArrayElement(Contact.NAME, Contact.NAME_GIVEN)) {
			nameArray[Contact.NAME_GIVEN] = StreamUtil.joinFrom(nameParts, 0);
		}
		contact.addStringArray(Contact.NAME, Contact.ATTR_NONE, nameArray);

		if (list.isSupportedField(Contact.TEL)) {
			addValue(contact, Contact.TEL, Contact.ATTR_HOME, entry.getField(unnamed.Contact.HOME));
			addValue(contact, Contact.TEL, Contact.ATTR_WORK, entry.getField(unnamed.Contact.WORK));
			addValue(contact, Contact.TEL, Contact.ATTR_MOBILE, entry.getField(unnamed.Contact.MOBILE));
		}
		if (list.isSupportedField(Contact.EMAIL)) {
			addValue(contact, Contact.EMAIL, Contact.ATTR_NONE, entry.getField(unnamed.Contact.EMAIL));
		}
		contact.commit();
	}

	// a field the entry has no value for is left out (PIM takes no null values)
	private static void addValue(Contact contact, int field, int attributes, String value) {
		if (!StringUtil.isEmpty(value)) {
			contact.addString(field, attributes, value);
		}
	}

	/**
	 * Returns 2 or 3 when the list can't be opened. Otherwise it returns 0, or 2 if any contact
	 * failed, or 4 once config.cancelled is seen. Cancellation is checked only after each non-null
	 * entry, and a 4 replaces an earlier 2.
	 */
	public final byte writeContacts(Vector contacts) {
		Config config = Config.instance.activeScreen;
		PIM pim = PIM.getInstance();
		ContactList list;
		try {
			list = (ContactList) pim.openPIMList(PIM.CONTACT_LIST, PIM.WRITE_ONLY);
		} catch (Exception ex) {
			return 2;
		} catch (Error err) {
			return 3;
		}
		byte statusCode = 0;
		for (int i = 0; i < contacts.size(); i++) {
			unnamed.Contact entry = (unnamed.Contact) contacts.elementAt(i);
			if (entry != null) {
				try {
					addContact(entry, list);
				} catch (Exception ex) {
					// the phone refused this contact: the others are still written, the result says it failed
					statusCode = 2;
				}
				if (config.cancelled) {
					statusCode = 4;
					break;
				}
			}
		}
		try {
			list.close();
		} catch (PIMException ex) {
			// silently ignore
		}
		return statusCode;
	}
	/**
	 * Only one reader runs at a time: a call made while status is 1 is ignored. data must be a
	 * Config or null, because run checks its cancelled flag.
	 */
	public final void onResult(CompletionListener reply, Object data) {
		synchronized (this) {
			if (status == 1) {
				return;
			}
			status = 1;
			stopRequested = false;
			this.reply = reply;
			this.page = (Config) data;
		}
		new Thread(this).start();
	}

	/**
	 * The listener receives email, name, then the mobile, home and work numbers, and any of them
	 * can be null. status ends as 0 when every contact was passed on.
	 */
	public final void run() {
		byte result = 0;
		ContactList list = null;
		try {
			list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
			Enumeration items = list.items();
			while (items.hasMoreElements()) {
				// The stop check comes before each contact, so a contact already being passed on
				// is finished first.
				if (stopRequested || (page != null && page.cancelled)) {
					result = 4;
					break;
				}
				Contact contact = (Contact) items.nextElement();
				reply.onComplete(firstValue(contact, Contact.EMAIL), nameOf(contact),
						phoneOf(contact, Contact.ATTR_MOBILE), phoneOf(contact, Contact.ATTR_HOME),
						phoneOf(contact, Contact.ATTR_WORK));
			}
		} catch (Exception ex) {
			result = 2;
		} catch (Error err) {
			result = 3;
		}
		if (list != null) {
			try {
				list.close();
			} catch (PIMException ex) {
				// silently ignore
			}
		}
		// status, reply and page change together under the lock, and notifyAll wakes any thread
		// blocked in pause.
		synchronized (this) {
			status = result;
			reply = null;
			page = null;
			notifyAll();
		}
	}

	/**
	 * Returns null when the field has no values.
	 */
	private static String firstValue(Contact contact, int field) {
		return contact.countValues(field) > 0 ? contact.getString(field, 0) : null;
	}

	/**
	 * Falls back from the formatted name to the given and family names joined by a space. For
	 * example, given "Ann" and family "Lee" give "Ann Lee". With both absent the result is an
	 * empty string.
	 */
	private static String nameOf(Contact contact) {
		String name = firstValue(contact, Contact.FORMATTED_NAME);
		if (StringUtil.isEmpty(name) && contact.countValues(Contact.NAME) > 0) {
			String[] parts = contact.getStringArray(Contact.NAME, 0);
			StringBuffer sb = new StringBuffer();
			if (parts.length > Contact.NAME_GIVEN && parts[Contact.NAME_GIVEN] != null) {
				sb.append(parts[Contact.NAME_GIVEN]);
			}
			if (parts.length > Contact.NAME_FAMILY && parts[Contact.NAME_FAMILY] != null) {
				sb.append(sb.length() > 0 ? " " : "").append(parts[Contact.NAME_FAMILY]);
			}
			name = sb.toString();
		}
		return name;
	}

	/**
	 * Returns the first number whose attributes include the given bit, so one number tagged both
	 * mobile and work is returned for both. Returns null when no number matches.
	 */
	private static String phoneOf(Contact contact, int attribute) {
		int count = contact.countValues(Contact.TEL);
		for (int i = 0; i < count; i++) {
			if ((contact.getAttributes(Contact.TEL, i) & attribute) != 0) {
				return contact.getString(Contact.TEL, i);
			}
		}
		return null;
	}

	public final synchronized boolean isDone() {
		return status != 1;
	}

	/**
	 * run sees the flag before its next contact and ends with status 4.
	 */
	public final void cancel() {
		stopRequested = true;
	}

	public final synchronized byte getStatus() {
		return status;
	}

	/**
	 * Blocks until run sets a status other than 1. It returns at once when no read is running, and
	 * returns early if interrupted.
	 */
	public final synchronized void pause() {
		while (status == 1) {
			try {
				wait();
			} catch (InterruptedException ex) {
				return;
			}
		}
	}
}
