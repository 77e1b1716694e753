/* Stand-in for JSR-120 (WMA), which MicroEmulator 2.0.4 lacks: only the members Quillmoor uses. */
package javax.wireless.messaging;

public interface TextMessage extends Message {
	String getPayloadText();

	void setPayloadText(String data);
}
