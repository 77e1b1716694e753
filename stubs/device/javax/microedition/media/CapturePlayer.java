/* Stand-in for JSR-135 capture, which MicroEmulator 2.0.4 lacks: the player of capture://audio (a microphone that records,
 * for as long as it records, a generated tone as audio/x-wav, or with encoding=amr generated AMR-NB 12.2 kbit/s frames as
 * audio/amr, a phone's rate) and capture://video (a camera whose snapshots are a generated picture, PNG or JPEG at the
 * requested size). Made by the stand-in Manager. */
package javax.microedition.media;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

class CapturePlayer implements Player, RecordControl, VideoControl {
	private static final int SAMPLE_RATE = 8000;
	private static final int MAX_RECORD_MS = 60000;

	private final boolean video;
	private boolean amr;
	private int state = UNREALIZED;
	private final Vector listeners = new Vector();
	private OutputStream recordStream;
	private long recordStart = -1;

	CapturePlayer(String locator) throws MediaException {
		String device = locator.substring("capture://".length());
		String params = "";
		int q = device.indexOf('?');
		if (q >= 0) {
			params = device.substring(q + 1);
			device = device.substring(0, q);
		}
		String encoding = param(params, "encoding");
		if ("audio".equals(device)) {
			video = false;
			amr = "amr".equals(encoding) || "audio/amr".equals(encoding);
			if (encoding != null && !amr && !"pcm".equals(encoding) && !"wav".equals(encoding) && !"audio/x-wav".equals(encoding)) {
				throw new MediaException("Unsupported audio encoding: " + encoding);
			}
		} else if ("video".equals(device) || "image".equals(device) || "devcam0".equals(device)) {
			video = true;
		} else {
			throw new MediaException("No capture device: " + device);
		}
	}

	private static String param(String params, String name) {
		int start = 0;
		while (start < params.length()) {
			int end = params.indexOf('&', start);
			if (end < 0) {
				end = params.length();
			}
			String pair = params.substring(start, end);
			if (pair.startsWith(name + "=")) {
				return pair.substring(name.length() + 1);
			}
			start = end + 1;
		}
		return null;
	}

	private void checkOpen() {
		if (state == CLOSED) {
			throw new IllegalStateException("closed");
		}
	}

	private void notifyListeners(String event, Object data) {
		for (int i = 0; i < listeners.size(); i++) {
			((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
		}
	}

	public void realize() throws MediaException {
		checkOpen();
		if (state < REALIZED) {
			state = REALIZED;
		}
	}

	public void prefetch() throws MediaException {
		realize();
		if (state < PREFETCHED) {
			state = PREFETCHED;
		}
	}

	public void start() throws MediaException {
		prefetch();
		if (state != STARTED) {
			state = STARTED;
			notifyListeners(PlayerListener.STARTED, new Long(getMediaTime()));
		}
	}

	public void stop() throws MediaException {
		checkOpen();
		if (state == STARTED) {
			state = PREFETCHED;
			notifyListeners(PlayerListener.STOPPED, new Long(getMediaTime()));
		}
	}

	public void deallocate() {
		checkOpen();
		if (state > REALIZED) {
			state = REALIZED;
		}
	}

	public void close() {
		if (state != CLOSED) {
			state = CLOSED;
			notifyListeners(PlayerListener.CLOSED, null);
		}
	}

	public long setMediaTime(long now) throws MediaException {
		throw new MediaException("capture has no media time to set");
	}

	public long getMediaTime() {
		return recordStart < 0 ? 0 : (System.currentTimeMillis() - recordStart) * 1000;
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return video ? "image/png" : amr ? "audio/amr" : "audio/x-wav";
	}

	public void setLoopCount(int count) {
	}

	public void addPlayerListener(PlayerListener playerListener) {
		if (playerListener != null) {
			listeners.addElement(playerListener);
		}
	}

	public void removePlayerListener(PlayerListener playerListener) {
		listeners.removeElement(playerListener);
	}

	public Control getControl(String controlType) {
		checkOpen();
		if (state == UNREALIZED) {
			throw new IllegalStateException("not realized");
		}
		String name = controlType.substring(controlType.lastIndexOf('.') + 1);
		if (video ? "VideoControl".equals(name) || "GUIControl".equals(name) : "RecordControl".equals(name)) {
			return this;
		}
		return null;
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	// microphone

	public void setRecordStream(OutputStream stream) {
		if (stream == null) {
			throw new IllegalArgumentException("stream");
		}
		recordStream = stream;
	}

	public void startRecord() {
		if (recordStream == null) {
			throw new IllegalStateException("no record stream");
		}
		if (recordStart < 0) {
			recordStart = System.currentTimeMillis();
		}
	}

	/** Writes what was recorded since startRecord: a 440 Hz tone, 8 kHz 8-bit mono WAV; or AMR: "#!AMR\n", then a 32-byte
	 * 12.2 kbit/s frame (header byte 0x3C, 31 generated bytes) for each 20 ms. */
	public void commit() throws IOException {
		if (recordStream == null || recordStart < 0) {
			throw new IllegalStateException("not recording");
		}
		long ms = Math.min(MAX_RECORD_MS, Math.max(200, System.currentTimeMillis() - recordStart));
		recordStart = -1;
		if (amr) {
			ByteArrayOutputStream clip = new ByteArrayOutputStream();
			clip.write(new byte[] { '#', '!', 'A', 'M', 'R', '\n' });
			for (int f = 0; f < ms / 20; f++) {
				clip.write(0x3C);
				for (int i = 0; i < 31; i++) {
					clip.write(f + i);
				}
			}
			recordStream.write(clip.toByteArray());
			recordStream.flush();
			return;
		}
		int samples = (int) (SAMPLE_RATE * ms / 1000);
		ByteArrayOutputStream wav = new ByteArrayOutputStream(44 + samples);
		wav.write(new byte[] { 'R', 'I', 'F', 'F' });
		writeLE(wav, 36 + samples, 4);
		wav.write(new byte[] { 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ' });
		writeLE(wav, 16, 4);
		writeLE(wav, 1, 2); // PCM
		writeLE(wav, 1, 2); // mono
		writeLE(wav, SAMPLE_RATE, 4);
		writeLE(wav, SAMPLE_RATE, 4); // bytes per second
		writeLE(wav, 1, 2); // block align
		writeLE(wav, 8, 2); // bits per sample
		wav.write(new byte[] { 'd', 'a', 't', 'a' });
		writeLE(wav, samples, 4);
		for (int i = 0; i < samples; i++) {
			wav.write(128 + (int) (60 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE)));
		}
		recordStream.write(wav.toByteArray());
		recordStream.flush();
	}

	private static void writeLE(ByteArrayOutputStream out, int value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			out.write((value >> (8 * i)) & 0xFF);
		}
	}

	// camera

	/** The viewfinder: an lcdui ImageItem showing the current picture. */
	public Object initDisplayMode(int mode, Object arg) {
		if (mode != USE_GUI_PRIMITIVE || (arg != null && !"javax.microedition.lcdui.Item".equals(arg))) {
			throw new IllegalArgumentException("only USE_GUI_PRIMITIVE with an lcdui Item is supported");
		}
		try {
			byte[] png = picture(176, 144, "png");
			return new ImageItem(null, javax.microedition.lcdui.Image.createImage(png, 0, png.length), ImageItem.LAYOUT_CENTER, "camera");
		} catch (IOException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	/** imageType: null for the default (PNG 640x480), or "encoding=png|jpeg[&width=W&height=H]". */
	public byte[] getSnapshot(String imageType) throws MediaException {
		if (!video) {
			throw new MediaException("not a camera");
		}
		String format = "png";
		int width = 640;
		int height = 480;
		if (imageType != null) {
			String encoding = param(imageType, "encoding");
			if ("jpeg".equals(encoding) || "jpg".equals(encoding) || "image/jpeg".equals(encoding)) {
				format = "jpeg";
			} else if (encoding != null && !"png".equals(encoding) && !"image/png".equals(encoding)) {
				throw new MediaException("Unsupported snapshot encoding: " + encoding);
			}
			try {
				if (param(imageType, "width") != null) {
					width = Integer.parseInt(param(imageType, "width"));
				}
				if (param(imageType, "height") != null) {
					height = Integer.parseInt(param(imageType, "height"));
				}
			} catch (NumberFormatException e) {
				throw new MediaException("Bad snapshot size: " + imageType);
			}
		}
		try {
			return picture(width, height, format);
		} catch (IOException e) {
			throw new MediaException(e.toString());
		}
	}

	/** A generated picture: a gradient with a disc whose place changes with the time it is taken. */
	private static byte[] picture(int width, int height, String format) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setPaint(new GradientPaint(0, 0, new Color(40, 90, 160), width, height, new Color(230, 200, 120)));
		g.fillRect(0, 0, width, height);
		long t = System.currentTimeMillis() / 100;
		int d = Math.min(width, height) / 3;
		g.setColor(new Color(250, 250, 240));
		g.fillOval((int) (t % Math.max(1, width - d)), (height - d) / 2, d, d);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!ImageIO.write(image, format, out)) {
			throw new IOException("no " + format + " writer");
		}
		return out.toByteArray();
	}
}
