/* Stand-in for JSR-120 (WMA), which MicroEmulator 2.0.4 lacks: only the members Quillmoor uses.
 * Connector.open("sms://<number>") gives org.microemu.cldc.sms.SmsConnection, which appends sent messages to an outbox file. */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
