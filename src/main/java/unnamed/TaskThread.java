/*
 * A worker thread that runs queued Runnables in order, one at a time, logging and skipping any
 * that throw.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

public final class TaskThread extends Thread {
    private Vector queue = new Vector();

    public final void run() {
        while (true) {
            // Waits on the queue's own monitor, so producers must add and notify while holding
            // that same Vector lock.
            synchronized (queue) {
                if (queue.isEmpty()) {
                    try {
                        queue.wait();
                    } catch (Exception e) {
                    }
                }
            }

            while (true) {
                Runnable task;
                // Only the removal is locked, and each task runs outside the lock, so adding work
                // never waits for a running task.
                synchronized (queue) {
                    if (queue.isEmpty()) {
                        break;
                    }

                    task = (Runnable) queue.elementAt(0);
                    queue.removeElementAt(0);
                }

                if (task != null) {
                    try {
                        task.run();
                    } catch (Exception e) {
                        MORANGE.logMessage(new StringBuffer().append("TEL: ").append(e).append(" ").append(task).toString());
                    }
                }
            }
        }
    }
}
