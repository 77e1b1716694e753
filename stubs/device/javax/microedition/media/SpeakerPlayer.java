/* Stand-in speaker for hosts without a sound device (MicroEmulator's own players need a Java Sound line) and for AMR,
 * which Java Sound cannot play: plays a clip silently for as long as the clip lasts (WAV: from its header, else one
 * second), with the events and controls (VolumeControl) of a real player. Made by the stand-in Manager. */
package javax.microedition.media;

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

	SpeakerPlayer(InputStream stream, String type) throws IOException {
		this.type = type;
		byte[] head = new byte[44];
		int n = 0;
		int r;
		while (n < head.length && (r = stream.read(head, n, head.length - n)) > 0) {
			n += r;
		}
		long size = n;
		byte[] rest = new byte[4096];
		while ((r = stream.read(rest)) > 0) {
			size += r;
		}
		long bytesPerSecond = n == 44 && head[0] == 'R' && head[8] == 'W' ? (head[28] & 0xFFL) | (head[29] & 0xFFL) << 8 | (head[30] & 0xFFL) << 16 | (head[31] & 0xFFL) << 24 : 0;
		duration = bytesPerSecond > 0 ? (size - 44) * 1000000L / bytesPerSecond : 1000000L;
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
