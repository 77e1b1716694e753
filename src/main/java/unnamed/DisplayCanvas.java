package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The full-screen lcdui canvas: hands sizes, painting and key/pointer events to the screen manager.
public final class DisplayCanvas extends Canvas implements DisplayHandler {
	private Viewport viewport;

	public DisplayCanvas() {
		setFullScreenMode(true);
	}

	public final void setScreen(Viewport viewport) {
		this.viewport = viewport;
		viewport.attach(this);
	}

	protected final void paint(Graphics g) {
		Viewport v = viewport;
		if (v == null) {
			return;
		}
		if (getWidth() != Config.width || getHeight() != Config.height) {
			v.sizeChanged(getWidth(), getHeight());
		}
		v.paint(g);
	}

	protected final void sizeChanged(int w, int h) {
		if (viewport != null) {
			viewport.sizeChanged(w, h);
		}
	}

	protected final void showNotify() {
		if (viewport != null) {
			viewport.sizeChanged(getWidth(), getHeight());
		}
	}

	// a key held when another screen comes up never sends its release here: stop repeating it
	protected final void hideNotify() {
		keyReleased(0);
	}

	protected final void keyPressed(int keyCode) {
		EventQueueThread q;
		if (viewport != null && (q = viewport.getQueue()) != null) {
			q.onKeyPress(keyCode);
		}
	}

	protected final void keyReleased(int keyCode) {
		EventQueueThread q;
		if (viewport != null && (q = viewport.getQueue()) != null) {
			q.onKeyRelease(keyCode);
		}
	}

	protected final void pointerPressed(int x, int y) {
		if (viewport != null) {
			viewport.post(Viewport.pointerEvent(Viewport.EVENT_PRESS, x, y));
		}
	}

	protected final void pointerDragged(int x, int y) {
		if (viewport != null) {
			viewport.post(Viewport.pointerEvent(Viewport.EVENT_DRAG, x, y));
		}
	}

	protected final void pointerReleased(int x, int y) {
		if (viewport != null) {
			viewport.post(Viewport.pointerEvent(Viewport.EVENT_RELEASE, x, y));
		}
	}
}
