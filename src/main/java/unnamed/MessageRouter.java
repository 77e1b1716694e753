/*
 * Sends an incoming record's StoredMessage to the page registered in handlers under the message
 * key, by queuing an UpdateTask. If that page has no items yet, it asks Bank for the content
 * instead. When the message has flag bit 1 set and a handler exists, it only shows a status.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class MessageRouter {
	public static MessageRouter instance;
	private static final Byte flagOne = new Byte((byte) 1);
	private TaskQueue queue = new TaskQueue();
	public Hashtable handlers = new Hashtable();

	private MessageRouter() {
		instance = this;
	}

	public static synchronized MessageRouter getInstance() {
		if (instance == null) new MessageRouter();
		return instance;
	}

	/**
	 * Type-50 records carry a payload that is parsed into a new Handler. Other types pass only
	 * message.note to the page.
	 */
	public final void route(ResourceRecord record) throws IOException {
		StoredMessage message = (StoredMessage) record.readValues.firstElement();
		if (message == null || StringUtil.isEmpty(message.key)) return;
		PageImage handler = (PageImage) handlers.get(message.key);
		if (handler == null || handler.page.items.isEmpty()) {
			if ((message.flags & 1) != 0 && handler != null) {
				Config.instance.reset();
				StatusBar.showStatus(message.label, handler.getImage(), null);
				return;
			}
			Vector keys = new Vector();
			keys.addElement(message.key);
			keys.addElement(MessageRouter.flagOne);
			// Requests type 50, passing the key and a Byte 1 as its parameters.
			Bank.getInstance().send(null, (byte) 50, keys, null, 0, null, false);
			return;
		}
		FormPage page = handler.page;
		if (record.type == 50) {
			Handler h = new Handler(page, new ByteArrayInputStream(message.payload));
			queue.enqueue(new UpdateTask(h), null);
		} else {
			queue.enqueue(new UpdateTask(page, message.note), null);
		}
	}
}
