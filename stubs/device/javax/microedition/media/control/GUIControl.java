/* Stand-in for JSR-135 GUIControl, which MicroEmulator 2.0.4 lacks: only the members Quillmoor uses. */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {
	int USE_GUI_PRIMITIVE = 0;

	Object initDisplayMode(int mode, Object arg);
}
