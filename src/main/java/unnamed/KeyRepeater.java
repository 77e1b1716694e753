package unnamed;

import java.util.Timer;
import java.util.TimerTask;

// Posts a key press to the event queue, and repeats it while the key is held.
public final class KeyRepeater {
	private final EventQueueThread queue;
	private final Timer timer = new Timer();
	private TimerTask repeat;

	public KeyRepeater(EventQueueThread queue) {
		this.queue = queue;
	}

	public final synchronized void press(final int keyCode) {
		release();
		queue.post(Viewport.EVENT_KEY | (keyCode & 0xFFFF));
		if (keyCode == Viewport.KEY_SOFT_LEFT || keyCode == Viewport.KEY_SOFT_RIGHT) {
			return;
		}
		repeat = new TimerTask() {
			public void run() {
				queue.post(Viewport.EVENT_REPEAT | (keyCode & 0xFFFF));
			}
		};
		timer.schedule(repeat, 500, 150);
	}

	public final synchronized void release() {
		if (repeat != null) {
			repeat.cancel();
			repeat = null;
		}
	}
}
