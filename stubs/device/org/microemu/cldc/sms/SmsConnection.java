/* Stand-in for JSR-120 (WMA): an sms:// client connection whose send() appends the message to the outbox file
 * named by the system property quillmoor.sms.outbox (default sms-outbox.txt), one line per message:
 * <address> TAB <text>, with backslash, tab and newline in the text written as \\, \t, \n. UTF-8. */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsConnection implements MessageConnection {
	private static final String SCHEME = "sms://";
	private final String address;
	private boolean closed;

	public SmsConnection(String name) throws IOException {
		if (!name.startsWith(SCHEME) || name.length() == SCHEME.length()) {
			throw new IllegalArgumentException("not an sms client URL: " + name);
		}
		address = name.substring(SCHEME.length());
	}

	public Message newMessage(String type) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("unsupported message type: " + type);
		}
		return new SmsTextMessage(address);
	}

	public void send(Message msg) throws IOException {
		if (closed) {
			throw new IOException("connection closed");
		}
		if (!(msg instanceof TextMessage) || msg.getAddress() == null) {
			throw new IllegalArgumentException("no text message with an address");
		}
		String text = ((TextMessage) msg).getPayloadText();
		String line = msg.getAddress() + "\t" + escape(text == null ? "" : text) + "\n";
		synchronized (SmsConnection.class) {
			Writer out = new OutputStreamWriter(new FileOutputStream(System.getProperty("quillmoor.sms.outbox", "sms-outbox.txt"), true), "UTF-8");
			try {
				out.write(line);
			} finally {
				out.close();
			}
		}
	}

	private static String escape(String text) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\') {
				sb.append("\\\\");
			} else if (c == '\t') {
				sb.append("\\t");
			} else if (c == '\n') {
				sb.append("\\n");
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public void close() throws IOException {
		closed = true;
	}
}
