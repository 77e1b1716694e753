/* Stand-in speaker for hosts without a sound device (MicroEmulator's own players need a Java Sound line) and for AMR,
 * which Java Sound cannot play: plays a clip silently for as long as the clip lasts (WAV: from its header, AMR: from its
 * frames, else one second), with the events and controls (VolumeControl) of a real player. Made by the stand-in Manager. */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;

class SpeakerPlayer implements Player, VolumeControl, Runnable {
	private final String type;
	private final long duration;
	private final Vector listeners = new Vector();
	private int state = UNREALIZED;
	private int level = 100;
	private boolean muted;
	private long played;
	private long startedAt;
	private Thread thread;

	/** The bytes of an AMR-NB frame, its header byte included, by the frame type in that header; a frame lasts 20 ms. */
	private static final int[] AMR_FRAME = { 13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1 };

	SpeakerPlayer(InputStream stream, String type) throws IOException {
		this.type = type;
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int r;
		while ((r = stream.read(buf)) > 0) {
			all.write(buf, 0, r);
		}
		byte[] clip = all.toByteArray();
		boolean amr = clip.length > 6 && new String(clip, 0, 6, "ISO-8859-1").equals("#!AMR\n");
		long frames = 0;
		for (int i = 6; amr && i < clip.length; i += AMR_FRAME[clip[i] >> 3 & 15]) {
			frames++;
		}
		long bytesPerSecond = clip.length >= 44 && clip[0] == 'R' && clip[8] == 'W' ? (clip[28] & 0xFFL) | (clip[29] & 0xFFL) << 8 | (clip[30] & 0xFFL) << 16 | (clip[31] & 0xFFL) << 24 : 0;
		duration = amr ? frames * 20000 : bytesPerSecond > 0 ? (clip.length - 44) * 1000000L / bytesPerSecond : 1000000L;
	}

	private void notifyListeners(String event, Object data) {
		for (int i = 0; i < listeners.size(); i++) {
			((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
		}
	}

	public void realize() throws MediaException {
		if (state == CLOSED) {
			throw new IllegalStateException("closed");
		}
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

	public synchronized void start() throws MediaException {
		prefetch();
		if (state == STARTED) {
			return;
		}
		if (played >= duration) {
			played = 0;
		}
		state = STARTED;
		startedAt = System.currentTimeMillis();
		thread = new Thread(this);
		thread.start();
		notifyListeners(PlayerListener.STARTED, new Long(played));
	}

	/** Waits out the rest of the clip, then reports its end. */
	public void run() {
		Thread me = Thread.currentThread();
		synchronized (this) {
			long left = (duration - played) / 1000;
			long end = System.currentTimeMillis() + left;
			while (thread == me && left > 0) {
				try {
					wait(left);
				} catch (InterruptedException e) {
					return;
				}
				left = end - System.currentTimeMillis();
			}
			if (thread != me) {
				return;
			}
			thread = null;
			played = duration;
			state = PREFETCHED;
		}
		notifyListeners(PlayerListener.END_OF_MEDIA, new Long(duration));
	}

	public void stop() throws MediaException {
		synchronized (this) {
			if (state != STARTED) {
				return;
			}
			played = getMediaTime();
			state = PREFETCHED;
			thread = null;
			notifyAll();
		}
		notifyListeners(PlayerListener.STOPPED, new Long(played));
	}

	public void deallocate() {
		if (state == PREFETCHED) {
			state = REALIZED;
		}
	}

	public void close() {
		synchronized (this) {
			if (state == CLOSED) {
				return;
			}
			state = CLOSED;
			thread = null;
			notifyAll();
		}
		notifyListeners(PlayerListener.CLOSED, null);
	}

	public long setMediaTime(long now) throws MediaException {
		played = Math.max(0, Math.min(now, duration));
		return played;
	}

	public synchronized long getMediaTime() {
		return state == STARTED ? Math.min(duration, played + (System.currentTimeMillis() - startedAt) * 1000) : played;
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return duration;
	}

	public String getContentType() {
		return type;
	}

	public void setLoopCount(int count) {
	}

	public void addPlayerListener(PlayerListener listener) {
		if (listener != null) {
			listeners.addElement(listener);
		}
	}

	public void removePlayerListener(PlayerListener listener) {
		listeners.removeElement(listener);
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public Control getControl(String controlType) {
		return controlType.endsWith("VolumeControl") ? this : null;
	}

	public void setMute(boolean mute) {
		muted = mute;
	}

	public boolean isMuted() {
		return muted;
	}

	public int setLevel(int level) {
		this.level = Math.max(0, Math.min(100, level));
		return this.level;
	}

	public int getLevel() {
		return level;
	}
}
