package unnamed;

import java.util.Vector;

public final class BroadcastForm extends ItemScreen {
	private static BroadcastForm instance;
	private ContactCheckItem contactsItem;
	private PostComposer messageField;
	private ListItem2 sendButton;

	private BroadcastForm() {
		super(Localizer.getString("Broadcast"), null, false);
		instance = this;
		sendButton = new ListItem2(this);
		sendButton.setTitle(Localizer.getString("Send"));
		sendButton.addAttributes(2);
		sendButton.setLink("url");
		contactsItem = new ContactCheckItem(this, null);
	}

	public static synchronized BroadcastForm getInstance() {
		if (instance == null) {
			new BroadcastForm();
		}
		return instance;
	}

	public final void buildForm(String defaultText) {
		setLocked(false);
		clear();
		contactsItem.setChecked(false);
		addItem(new TextField(this, "", -1, true, (byte) 1).setFullWidth(true));
		messageField = new PostComposer(this, Localizer.getString("Message"),
				null, defaultText, 4, 20000, 0, false, -1);
		addItem(messageField);
		addItem(new TextField(this, "", -1, true, (byte) 2).setFullWidth(true));
		addItem(new TextField(this, "", -1, true, (byte) 1).setFullWidth(true));
		addItem(contactsItem);
		Vector items = ((ItemScreen) FriendListScreen.getInstance()).items;

		Vector list = items;
		synchronized (items) {
			for (int i = 0; i < list.size(); i++) {
				ContactEntry contact2 = (ContactEntry) list.elementAt(i);
				Object contact = contact2.getBinding();
				if ((!(contact instanceof ChatEntry) || ((ChatEntry) contact)
						.getId() > 0)
						&& !contact2.isHidden() && contact2.isOnline()) {
					addItem(new ContactCheckItem(this, contact2));
				}
			}
		}
		addItem(new TextField(this, null, -1, true, (byte) 2).setFullWidth(true));
		addItem(sendButton);
		setLocked(true);
		show();
	}

	public final void notifyItemDeselected(Element element) {
		if (element == contactsItem) {
			// the "all" item checks or unchecks every entry
			synchronized (items) {
				boolean selected = contactsItem.isChecked();
				for (int i = 0; i < items.size(); i++) {
					Element item = (Element) items.elementAt(i);
					if (item instanceof ContactCheckItem) {
						((ContactCheckItem) item).setChecked(selected);
					}
				}
			}
			return;
		}
	}

	public final boolean handleItemCommand(Element element) {
		if (element == sendButton) {
			String s;
			if (!StringUtil
					.isEmpty(s = messageField.getText())) {
				String s2;
				boolean flag = false;
				Vector vector = new Vector();
				String s1;
				synchronized (items) {
					s1 = StreamUtil.newRequestId();
					s2 = (new StringBuffer()).append(s).append("\0")
							.toString();
					for (int i = 0; i < items.size(); i++) {
						Element element1;
						if ((element1 = (Element) items.elementAt(i))instanceof ContactCheckItem
								&& element1 != contactsItem
								&& ((ContactCheckItem) element1).isChecked()) {

							ContactEntry contact2;
							ChatItem chatItem = ((ContactCheckItem) element1).contact
									.getContact();

							Object contact;
							if ((contact = (contact2 = ((ContactCheckItem) element1).contact)
									.getBinding()) instanceof ChatEntry) {
								if (chatItem == null) {
									ChatInterface.getInstance().openChat(
											(ChatEntry) contact2.getBinding(),
											false, false);
									chatItem = contact2.getContact();
								}
								vector.addElement(new Integer(
										((ChatEntry) contact).getId()));
								chatItem.createMessage(s2, -1, s1);
							} else {
								if (chatItem == null) {
									chatItem = new ChatItem(contact2);
									chatItem.setOnline(contact2.isOnline());
									FriendListScreen.getInstance().refreshFriend(
											contact2);
								}
								chatItem
										.sendMessageText(s2);
							}
							flag = true;
						}
					}

					if (!vector.isEmpty()) {
						ChatInterface.getInstance();
						ChatInterface.sendGroupMessage(vector, s2, s1);
					}
				}
				if (flag) {
					onBack();
				}
			}
			return true;
		}
		return false;
	}

	public final String getSendLabel() {
		return Localizer.getString("Send");
	}

	public final boolean performSend() {
		handleItemCommand(sendButton);
		return true;
	}
}
