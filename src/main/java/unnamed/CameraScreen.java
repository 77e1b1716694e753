package unnamed;

import Main.MORANGE;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/** The phone camera (MMAPI capture://video): a viewfinder whose Capture takes a snapshot at the chosen resolution. */
public final class CameraScreen implements CommandListener, Runnable {
	private final String[] encodings;
	private int resolution;
	private Player player;
	private VideoControl video;
	private RecordListener listener;
	private Displayable previous;
	private final Command captureCommand = new MenuCommand("Capture", Command.OK, 1);
	private final Command cancelCommand = new MenuCommand("Cancel", Command.CANCEL, 2);

	/** Resolutions: the camera's default, then each snapshot encoding with a size from video.snapshot.encodings. */
	public CameraScreen() {
		String[] all = StringUtil.split(StringUtil.nullToEmpty(MORANGE.getSystemProperty("video.snapshot.encodings")), " ");
		int sized = 0;
		for (int i = 0; i < all.length; i++) {
			if (all[i].indexOf("width=") >= 0 && all[i].indexOf("height=") >= 0) {
				sized++;
			}
		}
		encodings = new String[sized + 1];
		sized = 1;
		for (int i = 0; i < all.length; i++) {
			if (all[i].indexOf("width=") >= 0 && all[i].indexOf("height=") >= 0) {
				encodings[sized++] = all[i];
			}
		}
		String saved = Settings.get("CAMERA_RESOLUTION");
		for (int i = 0; i < encodings.length; i++) {
			if (getLabel(i).equals(saved)) {
				resolution = i;
			}
		}
	}

	private String getLabel(int index) {
		String encoding = encodings[index];
		if (encoding == null) {
			return Localizer.getString("Default");
		}
		Hashtable params = new Hashtable();
		StringUtil.parseKeyValues(encoding, params, "&");
		return new StringBuffer().append(params.get("width")).append("x").append(params.get("height")).toString();
	}

	public final String getResolutionLabel() {
		return getLabel(resolution);
	}

	public final void nextResolution() {
		resolution = (resolution + 1) % encodings.length;
		Settings.put("CAMERA_RESOLUTION", getLabel(resolution));
	}

	/** Shows the viewfinder; Capture hands the picture and its MIME type to the listener. */
	public final synchronized void capture(RecordListener listener) {
		if (player != null) {
			return;
		}
		this.listener = listener;
		try {
			player = Manager.createPlayer("capture://video");
			player.realize();
			video = (VideoControl) player.getControl("VideoControl");
			Form form = new Form(Localizer.getString("Camera"));
			form.append((Item) video.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null));
			form.addCommand(captureCommand);
			form.addCommand(cancelCommand);
			form.setCommandListener(this);
			previous = MORANGE.instance.display.getCurrent();
			MORANGE.instance.display.setCurrent(form);
			player.start();
		} catch (Exception e) {
			MORANGE.logMessage("CAM: " + e);
			close();
			Config.instance.activeScreen.showMessage(Localizer.getString("Cannot open camera."), 1);
		}
	}

	private synchronized void close() {
		if (player != null) {
			player.close();
			player = null;
		}
		video = null;
		if (previous != null) {
			MORANGE.instance.display.setCurrent(previous);
			previous = null;
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == captureCommand) {
			new Thread(this).start();
		} else if (command == cancelCommand) {
			listener = null;
			close();
		}
	}

	public final void run() {
		byte[] picture = null;
		String encoding = encodings[resolution];
		try {
			picture = video.getSnapshot(encoding);
		} catch (Exception e) {
			MORANGE.logMessage("CAM.S: " + e);
		}
		RecordListener target = listener;
		listener = null;
		close();
		if (picture == null) {
			Config.instance.activeScreen.showMessage(Localizer.getString("Cannot take picture."), 1);
			return;
		}
		if (target != null) {
			target.onRecorded(picture, ImageDecoder.isPng(picture, 0) ? "image/png" : "image/jpeg");
		}
	}
}
