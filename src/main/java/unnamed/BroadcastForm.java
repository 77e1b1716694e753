/*
 * A singleton form for sending one message to many contacts at once. buildForm rebuilds the list
 * on each call: spacer text fields, a message composer, a reused "all" check item, one check item
 * for each qualifying friend in FriendListScreen, and the send button. The screen is locked while
 * it is being built. Toggling the "all" item sets every check item to the same state. On send,
 * contacts bound to a ChatEntry get a local message and are gathered into one group send, other
 * contacts are messaged one by one, and all of these messages share one request id.
 */
package unnamed;

import java.util.Vector;

public final class BroadcastForm extends ItemScreen {
	/**
	 * The constructor assigns this field, so getInstance only has to call the constructor once.
	 */
	private static BroadcastForm instance;
	private ContactCheckItem allItem;
	private PostComposer messageField;
	private ListItem2 sendButton;

	private BroadcastForm() {
		super(Localizer.getString("Broadcast"), null, false);
		instance = this;
		sendButton = new ListItem2(this);
		sendButton.setTitle(Localizer.getString("Send"));
		sendButton.addAttributes(2);
		sendButton.setLink("url");
		// A check item with a null contact serves as the "all" entry; it outlives buildForm calls,
		// so its state must be reset there.
		allItem = new ContactCheckItem(this, null);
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
		// allItem keeps its check state from the last time the form was shown, so it starts
		// unchecked here.
		allItem.setChecked(false);
		addItem(new TextField(this, "", -1, true, (byte) 1).setFullWidth(true));
		messageField = new PostComposer(this, Localizer.getString("Message"),
				null, defaultText, 4, 20000, 0, false, -1);
		addItem(messageField);
		addItem(new TextField(this, "", -1, true, (byte) 2).setFullWidth(true));
		addItem(new TextField(this, "", -1, true, (byte) 1).setFullWidth(true));
		addItem(allItem);
		Vector friends = FriendListScreen.getInstance().items;

		// The friend list's vector is locked while it is walked, so its size and elements stay
		// consistent during the loop.
		synchronized (friends) {
			for (int i = 0; i < friends.size(); i++) {
				ContactEntry friend = (ContactEntry) friends.elementAt(i);
				Object binding = friend.getBinding();
				// Friends must be visible and online. A friend bound to a ChatEntry also needs a
				// positive id, so one with id 0 is left out.
				if ((!(binding instanceof ChatEntry) || ((ChatEntry) binding)
						.getId() > 0)
						&& !friend.isHidden() && friend.isOnline()) {
					addItem(new ContactCheckItem(this, friend));
				}
			}
		}
		addItem(new TextField(this, null, -1, true, (byte) 2).setFullWidth(true));
		addItem(sendButton);
		setLocked(true);
		show();
	}

	/**
	 * Only the "all" item is handled here; notifications from every other element are ignored.
	 */
	public final void notifyItemDeselected(Element element) {
		if (element == allItem) {
			// the "all" item checks or unchecks every entry
			synchronized (items) {
				// The state is read once and then copied to each ContactCheckItem, allItem
				// included, which receives the value it already has.
				boolean selected = allItem.isChecked();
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
			String text;
			// An empty message sends nothing, but the method still returns true, so the command
			// counts as handled.
			if (!StringUtil
					.isEmpty(text = messageField.getText())) {
				String message;
				boolean sent = false;
				Vector friendIds = new Vector();
				String messageId;
				synchronized (items) {
					// One id is shared by every per-contact message and the group send, so they
					// all refer to the same broadcast.
					messageId = StreamUtil.newRequestId();
					message = (new StringBuffer()).append(text).append("\0")
							.toString();
					for (int i = 0; i < items.size(); i++) {
						Element item;
						// allItem is skipped because its contact is null.
						if ((item = (Element) items.elementAt(i))instanceof ContactCheckItem
								&& item != allItem
								&& ((ContactCheckItem) item).isChecked()) {

							ContactEntry friend;
							ChatItem chatItem = ((ContactCheckItem) item).contact
									.getContact();

							Object binding;
							if ((binding = (friend = ((ContactCheckItem) item).contact)
									.getBinding()) instanceof ChatEntry) {
								// With no chat item yet, a chat is opened first and the item is
								// read back from the friend.
								if (chatItem == null) {
									ChatInterface.getInstance().openChat(
											(ChatEntry) friend.getBinding(),
											false, false);
									chatItem = friend.getContact();
								}
								// Ids are only collected in the loop; the group message goes out
								// once, after it ends.
								friendIds.addElement(new Integer(
										((ChatEntry) binding).getId()));
								chatItem.createMessage(message, -1, messageId);
							} else {
								// Contacts not bound to a ChatEntry get a new ChatItem that
								// mirrors their online state, and their friend-list entry is
								// refreshed.
								if (chatItem == null) {
									chatItem = new ChatItem(friend);
									chatItem.setOnline(friend.isOnline());
									FriendListScreen.getInstance().refreshFriend(
											friend);
								}
								chatItem
										.sendMessageText(message);
							}
							sent = true;
						}
					}

					if (!friendIds.isEmpty()) {
						ChatInterface.getInstance();
						ChatInterface.sendGroupMessage(friendIds, message, messageId);
					}
				}
				// If nothing was checked the form stays open; otherwise it closes.
				if (sent) {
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

	/**
	 * This takes the same path as pressing the send button and always reports success.
	 */
	public final boolean performSend() {
		handleItemCommand(sendButton);
		return true;
	}
}
