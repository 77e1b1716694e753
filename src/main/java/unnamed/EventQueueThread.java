package unnamed;

import Main.MORANGE;

/** Serializes event dispatch onto a worker thread. */
public final class EventQueueThread extends Thread {
    private KeyRepeater keyRepeater;
    private int[] buffer = new int[1000];
    public static Viewport handler;
    private int readIndex = 0, writeIndex = -1;
    private boolean handling;

    public EventQueueThread(Viewport initialView) {
        handler = initialView;
        keyRepeater = new KeyRepeater(this);
        start();
    }

    public final synchronized void onKeyPress(int keyCode) {
        keyRepeater.press(keyCode);
    }

    public final synchronized void onKeyRelease(int keyCode) {
        keyRepeater.release();
    }

    public final synchronized void post(int eventType) {
        writeIndex++;
        buffer[writeIndex % buffer.length] = eventType;
        notifyAll();
    }

    // no event waits and none is being handled
    public final synchronized boolean isIdle() {
        return !handling && readIndex > writeIndex;
    }

    public final void run() {
        for (;;) {
            synchronized (this) {
                try {
                    if (readIndex > writeIndex) {
                        wait();
                    }
                } catch (Exception e) {}
            }
            for (;;) {
                int eventType;
                synchronized (this) {
                    if (readIndex > writeIndex) {
                        handling = false;
                        break;
                    }
                    eventType = buffer[readIndex % buffer.length];
                    readIndex++;
                    handling = true;
                }
                try {
                    handler.processEvent(eventType);
                } catch (Throwable ex) {
                    MORANGE.logMessage(new StringBuffer().append("TCKT: ").
                            append(ex).append(" ").append(eventType).toString());
                }
            }
        }
    }
}
