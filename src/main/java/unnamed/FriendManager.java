/*
 * Sends typed CommunityPacket requests for the friends and chat features through the shared
 * manager, and receives replies through read and store, since the constructor registers this
 * object for CommunityPacket.messageType. Incoming packets are routed by type into the contacts
 * held by ChatInterface, the chats reached through the 'ChatInterface' service and the friend list
 * screen. The avatar field and the self entry are shared state: type 28 replies with no context
 * fill both, and reset clears the avatar so the next onResume requests it again.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class FriendManager implements StatusListener, StreamLoader {
	public Image avatar;
	public ChatEntry self;

	public static FriendManager instance;

	public boolean listReceived;

	/**
	 * The result of new is discarded because the constructor itself sets instance; synchronized
	 * keeps two threads from building two managers.
	 */
	public static synchronized FriendManager getInstance() {
		if (instance == null)
			new FriendManager();
		return instance;
	}

	private FriendManager() {
		avatar = null;
		self = new ChatEntry(-1, Localizer.getString("Me"));
		listReceived = false;

		instance = this;

		ChatInterface.ensureInstance();
		ChatDispatcher.initialize();
		ChatSession.getInstance();
		MORANGE.instance.manager.packetDispatcher.register(CommunityPacket.messageType, this);
	}

	public void onResume() {
		ChatDispatcher.current().refreshItems();

		// request image
		if (avatar == null) {
			// Id 0 with a null context asks for the user's own picture; store's type 28 branch for
			// a null context puts the reply into both avatar and self.
			Vector values = new Vector();
			values.addElement(new Integer(0));
			values.addElement(new Short((short) ChatAccount.getIconSize()));
			values.addElement(new Short((short) 0));
			sendPacket((byte) 28, values, StreamUtil.newRequestId(), 0, null);
		}

		sendPacket((byte) 104, null, null, 0, null);

		{
			Vector values = new Vector();
			values.addElement(new Byte((byte) 3));
			sendPacket((byte) 101, values, null, 0, null);
		}

		sendPacket((byte) 111, null, null, 0, null);
	}

	public void requestAvatar(ChatEntry e) {
		Vector values = new Vector();
		values.addElement(new Integer(e.getId()));
		values.addElement(new Short((short) ChatAccount.getIconSize()));
		values.addElement(new Short((short) 0));
		sendPacket((byte) 28, values, StreamUtil.newRequestId(), 0, e);
	}

	public void addFriend(String pin) {
		// someone whose request waits is not a friend yet: adding the PIN makes the two friends
		ChatEntry known = ChatInterface.getInstance().findByPin(pin);
		// A matching entry with flag 1 set counts as already listed, so no request goes out; a
		// match without that flag still sends the PIN.
		if (known != null && known.data.getFlag((byte) 1)) {
			Config.instance.activeScreen.showMessage(Localizer.getString("This friend is already in your list."), 1);
			return;
		}
		Vector values = new Vector();
		values.addElement(pin);
		sendPacket((byte) 105, values, null, 2, null);
		Config.instance.activeScreen.showProgress(Localizer.getString("Processing") + "...", 32,
				(AlertListener) null, (Object) null);
	}

	public void respondToRequest(ChatEntry e, byte answer) {
		Vector values = new Vector();
		values.addElement(new Integer(e.getId()));
		// answer 1 accepts the request, anything else declines it
		sendPacket(answer == 1 ? (byte) 107 : (byte) 108, values, null, 2, null);
	}

	public void deleteContact(ChatEntry e) {
		Vector values = new Vector();
		values.addElement(new Integer(e.getId()));
		sendPacket((byte) 8, values, null, 2, null);
	}

	public void sendStatus(byte status) {
		// update status
		Vector values = new Vector();
		values.addElement(encodeStatus(status));
		sendPacket((byte) 110, values, null, 2, null);
	}

	/**
	 * Builds a fixed header, then one ASCII digit for the status: 0 maps to '4', while 1 to 3 keep
	 * their own digit, so status 2 ends with '2'. Any other value writes the header alone, and on
	 * an exception it logs and returns null.
	 */
	private static byte[] encodeStatus(byte status) {
		try {
			ByteArrayOutputStream s = new ByteArrayOutputStream();
			s.write(8);
			StreamUtil.writeVarInt(s, 0);
			s.write(0);
			s.write(1);
			s.write(3);
			StreamUtil.writeShort(s, 1);
			switch (status) {
				case 0:
					s.write('4');
					break;
				case 1:
					s.write('1');
					break;
				case 2:
					s.write('2');
					break;
				case 3:
					s.write('3');
					break;
			}
			return StreamUtil.toByteArray(s);
		} catch (Exception e) {
			MORANGE.logMessage("F.GCSB: " + e);
		}
		return null;
	}

	public void onPause() {
	}

	public void onStop() {
		ChatSession.getInstance().close();
		// Cleared so that listReceived turns true again only after a fresh type 102 list arrives.
		listReceived = false;
	}

	public void showStatus(String text) {
	}

	// --------------------------
	// Statics
	// --------------------------

	public static void sendPacket(byte type, Vector values, String requestId, int queueMode, Object context) {
		// The request id and context go to the manager with the packet; store later reads a
		// context back by uid through manager.lookup, and type 28 branches on it.
		MORANGE.instance.manager.sendRequest(requestId, CommunityPacket.messageType, queueMode, new CommunityPacket(type, values), context);
	}

	public void reset() {
		sendPacket((byte) 112, null, null, 0, null);
		avatar = null;
		self.state.clear();
	}

	public Record read(int messageType, InputStream s) throws IOException {
		return new CommunityPacket().read(s);
	}

	private void handleMessage(Vector v, String uid) {
		if (v.isEmpty()) return;
		ChatEntry item = ChatInterface.getInstance().findById(((Integer) v.elementAt(0)).intValue());
		byte action = ((Byte) v.elementAt(1)).byteValue();
		byte[] data = (byte[]) v.elementAt(2);

		// Actions 0, 2, 3 and 5 always go on; any other action is dropped unless the contact is
		// known and already has a chat open, so a typing signal (4) for a closed chat does
		// nothing.
		boolean creating = action == 3 || action == 2 || action == 5 || action == 0 ||
				(item != null && item.getChatItem() != null);
		if (!creating) return;

		if (action == 3) {
			// Action 3 carries a whole contact as UTF-8 text; it is registered if unknown or
			// merged into the existing entry, and its picture is fetched if it has none.
			ChatEntry full = new ChatEntry(StringUtil.decodeUtf8(data));
			full.state.setInt((byte) 1, (byte) 1);
			if (item == null) {
				item = full;
				ChatInterface.getInstance().register(full);
			} else
				item.mergeFrom(full);
			if (item.getAvatar() == null)
				requestAvatar(item);
		}

		ChatEntryHost host;
		// Nothing more happens unless a host is registered under 'ChatInterface'; a contact
		// without a chat gets one opened first, and the next check covers openChat leaving it
		// unset.
		if (item != null && (host = (ChatEntryHost) ServiceRegistry.get("ChatInterface")) != null) {
			if (item.getChatItem() == null)
				ChatInterface.getInstance().openChat(item, false, false);
			if (item.getChatItem() != null) {
				// Only the message-bearing actions record uid as the last message id, before the
				// text, picture or ping is handed to the chat.
				if (action == 0 || action == 2 || action == 5) {
					item.setLastMessageId(uid);
					item.state.setText((byte) 3, uid);
				}
				if (action == 0) {
					String text = StringUtil.decodeUtf8(data);
					host.receiveText(item.getChatItem(), text);
					FriendListScreen.getInstance().onChatItemHidden(item.getChatItem());
					return;
				}
				if (action == 2) {
					Image image = ImageDecoder.decode(data, 0, data.length);
					host.receivePicture(item.getChatItem(), image, data, true);
					FriendListScreen.getInstance().onChatItemHidden(item.getChatItem());
					return;
				}
				if (action == 4) {
					if (data != null && data.length > 0) {
						host.setTyping(item.getChatItem(), data[0]);
						return;
					}
				} else if (action == 5) {
					if (data != null && data.length > 0 && data[0] == 1) {
						host.onPing(item.getChatItem());
						FriendListScreen.getInstance().onChatItemHidden(item.getChatItem());
						return;
					}
				} else if (action == 6 && data != null && data.length > 0) {
					item.getChatItem().setStatus(uid, data[0]);
				}
			}
		}
	}

	public void store(String uid, Record packet) {
		if (!StreamUtil.checkRecord(packet, Config.instance.activeScreen)) return;

		try {
			CommunityPacket msg = (CommunityPacket) packet;
			Object context = MORANGE.instance.manager.lookup(uid);

			Vector v = msg.values;
			switch (msg.type) {
				case 1:
					handleMessage(v, uid);
					break;

				case 3:
				case 4:
					ChatSession.getInstance().store(msg.type, v);
					break;

				case 28: {
					// Element 1 holds the image bytes; a ChatEntry context marks a contact's
					// picture from requestAvatar, and a null context marks the user's own picture
					// from onResume.
					Image im = ImageDecoder.decode((byte[]) v.elementAt(1));
					if (context instanceof ChatEntry) {
						ChatEntry e = (ChatEntry) context;
						e.state.set((byte) 0, im);
						FriendListScreen.getInstance().refresh();
					} else if (context == null) {
						if (self != null)
							self.state.set((byte) 0, im);
						avatar = im;
					}
					break;
				}

				case 102: {
					// add buddies to the list
					for (int i = 0; i < v.size(); i++) {
						ChatEntry full = (ChatEntry) v.elementAt(i);
						ChatEntry item = ChatInterface.getInstance().findById(full.getId());
						// New contacts are registered and always get a picture request; known ones
						// are merged, fetch a picture only if missing, and refresh the subtitle of
						// an open chat.
						if (item == null) {
							ChatInterface.getInstance().register(full);
							requestAvatar(full);
							if (MORANGE.platformBridge != null)
								full.notifyPlatform();
						} else {
							item.mergeFrom(full);
							if (item.getAvatar() == null)
								requestAvatar(item);
							ChatItem slot = item.getChatItem();
							if (slot != null) {
								ChatEntryHost host = (ChatEntryHost)
										ServiceRegistry.get("ChatInterface");
								if (host != null)
									host.setDetail(slot, item.getSubtitle());
							}
						}
					}
					listReceived = true;
					FriendListScreen.getInstance().showAllContacts();
					break;
				}

				case 103:
					// ignore
					break;

				case 105: {
					byte cmd = ((Byte) v.elementAt(0)).byteValue();
					ChatEntry entry = (ChatEntry) v.elementAt(1);
					String title = null;
					if (cmd == 1) {
						title = Localizer.getString("Request has been sent to") + " " +
								entry.getDisplayName();
					} else if (cmd == 2) {
						title = StringUtil.replaceAll(Localizer.getString("%1 is not a valid PIN"),
								"%1", entry.getDisplayName());
					} else if (cmd == 3) {
						title = Localizer.getString("This friend is already in your list.");
					} else if (v.size() > 2) {
						title = (String) v.elementAt(2);
					}
					if (!StringUtil.isEmpty(title))
						Config.instance.activeScreen.showMessage(title, 1);
					break;
				}

				case 106: {
					// The first profile reply becomes self and later ones merge into it; a cached
					// avatar is reused instead of being requested again.
					if (self == null)
						self = (ChatEntry) v.elementAt(0);
					else
						self.mergeFrom((ChatEntry) v.elementAt(0));
					AddFriendScreen.getInstance().refreshPin();

					// get avatar
					if (avatar == null)
						requestAvatar(self);
					else
						self.state.set((byte) 0, avatar);
					AccountsScreen.getInstance().onDone();
					break;
				}

				case 111: {
					if (!v.isEmpty()) {
						MenuCommand last = (MenuCommand) v.lastElement();
						// Appends a '-' entry one priority above the last: after priority 4 it
						// gets 5. An empty list clears the menu instead.
						v.addElement(new MenuCommand(0, "-", 1, last.priority + 1, null));
						FriendListScreen.getInstance().menuItems = v;
					} else
						FriendListScreen.getInstance().menuItems = null;
					break;
				}
			}
		} catch (Exception e) {
			// Any exception, such as an element of the wrong type, is logged, so one bad packet
			// does not stop later ones.
			MORANGE.logMessage("PF: " + e);
		}
	}
}
