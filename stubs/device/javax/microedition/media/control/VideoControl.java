/* Stand-in for JSR-135 VideoControl, which MicroEmulator 2.0.4 lacks: only the members Quillmoor uses.
 * The stand-in camera (javax.microedition.media.CapturePlayer) implements it. */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl {
	byte[] getSnapshot(String imageType) throws MediaException;
}
