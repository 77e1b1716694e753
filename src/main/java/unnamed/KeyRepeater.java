package unnamed;

import java.util.Timer;
import java.util.TimerTask;

// Posts a key press to the event queue, and repeats it while the key is held. One task ticks for good and posts
// the repeats: MicroEmulator's MIDletTimer neither stops a repeating task that has run nor wakes for a task that
// another task schedules. A repeat is posted only when the queue has been idle for a whole tick, so repeats do
// not pile up behind a slow event, and a release held up behind that event comes first.
public final class KeyRepeater {
	private static final int DELAY = 500;
	private static final int PERIOD = 150;

	private final EventQueueThread queue;
	private final Timer timer = new Timer();
	private int held;
	private long due;
	private boolean idle;

	public KeyRepeater(final EventQueueThread queue) {
		this.queue = queue;
		timer.schedule(new TimerTask() {
			public void run() {
				synchronized (queue) {
					tick();
				}
			}
		}, PERIOD, PERIOD);
	}

	public final synchronized void press(int keyCode) {
		release();
		queue.post(Viewport.EVENT_KEY | (keyCode & 0xFFFF));
		if (keyCode == Viewport.KEY_SOFT_LEFT || keyCode == Viewport.KEY_SOFT_RIGHT) {
			return;
		}
		held = keyCode;
		due = System.currentTimeMillis() + DELAY;
		idle = true;
	}

	private synchronized void tick() {
		if (held == 0 || System.currentTimeMillis() < due) {
			return;
		}
		boolean wasIdle = idle;
		idle = queue.isIdle();
		if (wasIdle && idle) {
			queue.post(Viewport.EVENT_REPEAT | (held & 0xFFFF));
		}
	}

	public final synchronized void release() {
		held = 0;
	}
}
