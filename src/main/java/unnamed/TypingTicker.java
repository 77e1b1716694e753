package unnamed;

import java.util.Vector;

// Repaints the chat windows that show "... is typing" until their typing time is over.
public final class TypingTicker extends Thread {
    private final Vector windows = new Vector();

    public final void register(ChatWindow window) {
        synchronized (windows) {
            if (!windows.contains(window)) {
                windows.addElement(window);
            }
            windows.notifyAll();
        }
        window.requestRepaint();
    }

    public final void unregister(ChatWindow window) {
        synchronized (windows) {
            windows.removeElement(window);
        }
        window.onDone();
    }

    public final void run() {
        while (true) {
            try {
                synchronized (windows) {
                    while (windows.isEmpty()) {
                        windows.wait();
                    }
                }
                Thread.sleep(1000);
                Vector done = new Vector();
                synchronized (windows) {
                    for (int i = 0; i < windows.size(); i++) {
                        ChatWindow window = (ChatWindow) windows.elementAt(i);
                        if (!window.isTypingVisible()) {
                            done.addElement(window);
                        }
                    }
                }
                for (int i = 0; i < done.size(); i++) {
                    unregister((ChatWindow) done.elementAt(i));
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
