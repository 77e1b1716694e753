package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/** The phone-book page: lists the phone contacts to pick one, pick several, or choose the ones to upload. */
public final class ContactsPage extends ItemScreen implements CompletionListener, Runnable {
	private static ContactsPage instance;

	public boolean loaded;
	public ContactReceiver importer;
	public CompletionListener completionListener;
	private ResultListener pickListener;
	private VectorCallback pickCallback;
	private final Vector contacts = new Vector();
	private final Hashtable rows = new Hashtable();
	private final MenuCommand doneCommand = new MenuCommand(0, "Done", Command.SCREEN, 0, null);
	private final MenuCommand uploadCommand = new MenuCommand(0, "Upload", Command.SCREEN, 0, null);
	private final MenuCommand cancelCommand = new MenuCommand(0, "Cancel", Command.SCREEN, 1000, null);

	private ContactsPage() {
		super(Localizer.getString("Phone Book"), null, false);
	}

	public static synchronized ContactsPage getInstance() {
		if (instance == null) {
			instance = new ContactsPage();
		}
		return instance;
	}

	public final void addContact(Contact contact) {
		synchronized (contacts) {
			contacts.addElement(contact);
		}
		Config.instance.activeScreen.showMessage(new StringBuffer().append(Localizer.getString("Contact added")).append(": ")
				.append(StringUtil.nullToEmpty(contact.getField(Contact.NAME))).toString(), 1);
	}

	public final void submit(ResultListener listener) {
		pickListener = listener;
		pickCallback = null;
		importer = null;
		showOrLoad();
	}

	public final void submit(VectorCallback callback) {
		pickCallback = callback;
		pickListener = null;
		importer = null;
		showOrLoad();
	}

	private void showOrLoad() {
		if (!loaded && PimSupport.isPimSupported()) {
			loadContacts();
		} else {
			showContacts();
		}
	}

	/** Reads the phone book in the background, then shows the list (or passes each contact to completionListener). */
	public final void loadContacts() {
		Config.instance.activeScreen.showProgress(new StringBuffer().append(Localizer.getString("Loading contacts")).append("...").toString());
		new Thread(this).start();
	}

	public final void run() {
		Task reader = PimSupport.getPimImpl();
		Config screen = Config.instance.activeScreen;
		byte status = 2;
		if (reader != null) {
			synchronized (contacts) {
				contacts.removeAllElements();
			}
			reader.onResult(this, screen);
			reader.pause();
			status = reader.getStatus();
		}
		screen.dismissDialog();
		loaded = status == 0;
		if (completionListener != null) {
			completionListener = null;
			if (status != 0) {
				screen.showMessage(Task.messages[status], 1);
			}
			return;
		}
		if (status != 0 && status != 4) {
			screen.showMessage(Task.messages[status], 1);
			return;
		}
		if (status == 0) {
			showContacts();
		}
	}

	public final void onComplete(String email, String name, String mobile, String home, String work) {
		if (completionListener != null) {
			completionListener.onComplete(email, name, mobile, home, work);
			return;
		}
		Contact contact = new Contact(contacts.size());
		contact.set(Contact.EMAIL, email);
		contact.set(Contact.NAME, name);
		contact.set(Contact.MOBILE, mobile);
		contact.set(Contact.HOME, home);
		contact.set(Contact.WORK, work);
		synchronized (contacts) {
			contacts.addElement(contact);
		}
	}

	/** Fills the list for the current request and opens the page. */
	public final void showContacts() {
		boolean checkable = pickListener == null;
		setLocked(false);
		items.removeAllElements();
		rows.clear();
		synchronized (contacts) {
			for (int i = 0; i < contacts.size(); i++) {
				Contact contact = (Contact) contacts.elementAt(i);
				if (pickListener != null && !pickListener.onConfirm(contact.getField(Contact.EMAIL), contact.getField(Contact.NAME),
						contact.getField(Contact.MOBILE), contact.getField(Contact.HOME), contact.getField(Contact.WORK))) {
					continue;
				}
				ListItem2 row = new ListItem2(this, StringUtil.nullToEmpty(contact.getField(Contact.NAME)), StringUtil.firstNonEmpty(new String[] {
						contact.getField(Contact.MOBILE), contact.getField(Contact.HOME), contact.getField(Contact.WORK), contact.getField(Contact.EMAIL) }),
						null, null, -1, null, null);
				row.addAttributes(8);
				if (checkable) {
					row.setIntProperty("checkEnabled", 1);
					row.setIntProperty("isChecked", importer != null ? 1 : 0);
				}
				rows.put(row, contact);
				addItem(row);
			}
		}
		setLocked(true);
		if (items.isEmpty()) {
			showStatusMessage(Localizer.getString("There is no item in this list."), 4);
		}
		refresh();
		show();
	}

	private Vector checkedContacts() {
		Vector selected = new Vector();
		for (int i = 0; i < items.size(); i++) {
			Object row = items.elementAt(i);
			if (row instanceof ListItem2 && ((ListItem2) row).getIntProperty("isChecked") == 1 && rows.get(row) != null) {
				selected.addElement(rows.get(row));
			}
		}
		return selected;
	}

	public final boolean handleItemCommand(Element element) {
		Contact contact = (Contact) rows.get(element);
		if (contact == null || pickListener == null) {
			return false;
		}
		ResultListener listener = pickListener;
		pickListener = null;
		onBack();
		listener.onEvent(contact.getField(Contact.EMAIL), contact.getField(Contact.NAME), contact.getField(Contact.MOBILE),
				contact.getField(Contact.HOME), contact.getField(Contact.WORK));
		return true;
	}

	public final void addExtraCommands(Vector commands) {
		if (importer != null) {
			addToList(commands, uploadCommand);
		} else if (pickCallback != null) {
			addToList(commands, doneCommand);
		}
		addToList(commands, cancelCommand);
	}

	public final boolean handleCommand(Command command, Displayable displayable) {
		if (command == uploadCommand && importer != null) {
			Vector selected = checkedContacts();
			ContactReceiver receiver = importer;
			importer = null;
			onBack();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				StreamUtil.writeInt(out, selected.size());
				for (int i = 0; i < selected.size(); i++) {
					((Contact) selected.elementAt(i)).writeTo(out);
				}
			} catch (Exception e) {
				MORANGE.logMessage("CP.U: " + e);
				return true;
			}
			receiver.onRecorded(out.toByteArray(), "application/mocontacts");
			return true;
		}
		if (command == doneCommand && pickCallback != null) {
			VectorCallback callback = pickCallback;
			pickCallback = null;
			onBack();
			callback.onVector(checkedContacts());
			return true;
		}
		if (command == cancelCommand) {
			importer = null;
			pickCallback = null;
			pickListener = null;
			onBack();
			return true;
		}
		return false;
	}
}
