package unnamed;

import java.util.Vector;

// Registry of open browser sessions (Hideable): a page may only be shown while it is not hidden.
public final class ScreenManager {
	private static final Vector sessions = new Vector();

	public static void add(Hideable h) {
		synchronized (sessions) {
			if (!sessions.contains(h)) {
				sessions.addElement(h);
			}
		}
	}

	public static void remove(Hideable h) {
		sessions.removeElement(h);
	}
}
