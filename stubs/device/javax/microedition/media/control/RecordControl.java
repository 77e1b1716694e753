/* Stand-in for JSR-135 RecordControl, which MicroEmulator 2.0.4 lacks: only the members Quillmoor uses.
 * The stand-in microphone (javax.microedition.media.CapturePlayer) implements it. */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control {
	void setRecordStream(OutputStream stream);

	String getContentType();

	void startRecord();

	void commit() throws IOException;
}
