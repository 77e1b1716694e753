package unnamed;

import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

public final class ContactExporter implements StatusMessages {
	private static void addContact(ContactEntry entry, ContactList list) {
		Contact contact = list.createContact();

		if (list.isSupportedField(Contact.FORMATTED_NAME)) {
			contact.addString(Contact.FORMATTED_NAME, 0, entry.getField((byte) 2));
		}
		String[] nameParts = StringUtil.split(entry.getField((byte) 2), " ");

		String[] nameArray = new String[list.stringArraySize(Contact.NAME)];
		if (list.isSupportedArrayElement(Contact.NAME, Contact.NAME_FAMILY)) {
			nameArray[Contact.NAME_FAMILY] = StreamUtil.joinFrom(nameParts, 1);
		}
		if (list.isSupportedArrayElement(Contact.NAME, Contact.NAME_GIVEN)) {
			nameArray[Contact.NAME_GIVEN] = StreamUtil.joinFrom(nameParts, 0);
		}
		contact.addStringArray(Contact.NAME, 0, nameArray);

		if (list.isSupportedField(Contact.TEL)) {
			contact.addString(Contact.TEL, Contact.ATTR_HOME, entry.getField((byte) 4));
			contact.addString(Contact.TEL, Contact.ATTR_WORK, entry.getField((byte) 5));
			contact.addString(Contact.TEL, Contact.ATTR_MOBILE, entry.getField((byte) 3));
		}
		if (list.isSupportedField(Contact.EMAIL)) {
			contact.addString(Contact.EMAIL, 0, entry.getField((byte) 1));
		}
		try {
			contact.commit();
		} catch (PIMException ex) {
			// silently ignore
		}
	}

	public final byte getStatusCode(Vector contacts) {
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
			ContactEntry entry = (ContactEntry) contacts.elementAt(i);
			if (entry != null) {
				addContact(entry, list);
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
}
