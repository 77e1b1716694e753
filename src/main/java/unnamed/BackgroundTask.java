package unnamed;

import Main.MORANGE;

/** Keep-alive: while the session runs, sends a heartbeat every KeepAlive milliseconds (the newest task replaces older ones). */
public final class BackgroundTask implements Runnable {
    private static BackgroundTask current;

    public final void run() {
        synchronized (BackgroundTask.class) {
            current = this;
        }

        MORANGE app = MORANGE.instance;

        while (isCurrent(this) && !app.manager.isStopped()) {
            synchronized (this) {
                try {
                    this.wait(app.keepAliveMillis);
                } catch (InterruptedException e) {
                }
            }

            if (isCurrent(this)) {
                app.manager.sendHeartbeat();
            }
        }

        synchronized (BackgroundTask.class) {
            if (current == this) {
                current = null;
            }
        }
    }

    private static synchronized boolean isCurrent(BackgroundTask task) {
        return current == task;
    }

    // ends the running keep-alive task
    public final void stopAll() {
        BackgroundTask task;

        synchronized (BackgroundTask.class) {
            task = current;
            current = null;
        }

        if (task != null) {
            synchronized (task) {
                task.notifyAll();
            }
        }
    }
}
