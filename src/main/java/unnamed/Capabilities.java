package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/** Where pictures come from: the camera, or a picture file chosen on the phone. */
public final class Capabilities implements RecordListener, DataCallback, CommandListener {
	private static final String[] IMAGE_EXTENSIONS = { ".jpg", ".jpeg", ".png", ".gif", ".bmp" };
	private static final MenuCommand cameraCommand = new MenuCommand(0, "Take Picture", 1, 0, null);
	private static final MenuCommand fileCommand = new MenuCommand(0, "Choose Picture", 1, 1, null);

	private final ChatWindow chat;
	private final FeedScreen feed;

	private Capabilities(ChatWindow chat, FeedScreen feed) {
		this.chat = chat;
		this.feed = feed;
	}

	public static boolean isCameraAvailable() {
		return MORANGE.instance.supportCamera && CameraSupport.find() != null;
	}

	/** Whether the phone has any picture source. */
	public static boolean hasFeature() {
		return isCameraAvailable() || FileConnectionSupport.isSupported();
	}

	/** Takes a picture for a chat: ChatWindow.onPictureCaptured, or, without a camera, a picture file through ChatWindow.onFilePicked. */
	public static void startCapture(ChatWindow chat) {
		if (isCameraAvailable()) {
			CameraSupport.find().capture(new Capabilities(chat, null));
		} else {
			MediaCallbacks files = FileConnectionSupport.loadConnection(true);
			if (files != null) {
				files.pick(chat, IMAGE_EXTENSIONS, 1);
			}
		}
	}

	/** Offers the picture sources for a feed post; the picture goes to FeedScreen.addImageEntry / addFileEntry. */
	public static void showPanel(FeedScreen feed) {
		Vector commands = new Vector();
		if (isCameraAvailable()) {
			commands.addElement(cameraCommand);
		}
		if (FileConnectionSupport.isSupported()) {
			commands.addElement(fileCommand);
		}
		if (commands.isEmpty()) {
			Config.instance.activeScreen.showMessage(Localizer.getString("Your device does not support this function."), 1);
			return;
		}
		commands.addElement(MenuCommand.CANCEL);
		feed.showMenu(Localizer.getString("Add Picture"), new Capabilities(null, feed), commands, 0);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == cameraCommand) {
			CameraSupport.find().capture(this);
		} else if (command == fileCommand) {
			MediaCallbacks files = FileConnectionSupport.loadConnection(true);
			if (files != null) {
				files.pick(this, IMAGE_EXTENSIONS, 1);
			}
		}
	}

	public final void onRecorded(byte[] data, String mimeType) {
		Image image = null;
		try {
			// the picture at the size a chosen file's preview has (FileBrowserScreen): the chat and the posting banner show it
			image = new ImageLoader().load(new ByteArrayInputStream(data), Math.min(MORANGE.instance.imageMaxSize, 4 * ItemScreen.getAvailableWidth() / 5), false, null);
		} catch (Exception e) {
			MORANGE.logMessage("CR: " + e);
		}
		if (chat != null) {
			chat.onPictureCaptured(data, image);
		} else if (feed != null && image != null) {
			feed.addImageEntry(data, image);
		}
	}

	public final void onFilePicked(FileEntry entry) {
		if (feed != null) {
			feed.addFileEntry(entry);
		}
	}

	public final void onUploadFilePicked(FileEntry entry) {
	}

	public final byte[] nextChunk(int offset, int length, Object lock, int[] total) {
		return null;
	}

	public final byte sendChunk(String key, String uploadId, String name, int size, int offset, byte[] data, Object lock) {
		return 0;
	}

	public final void onTransferDone(String url, String name, byte status) {
	}
}
