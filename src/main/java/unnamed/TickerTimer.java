package unnamed;

// Moves a value from one end to the other in steps on its own thread, reporting each value to an EventHandler.
public final class TickerTimer implements Runnable {
    private final EventHandler handler;
    private final int steps;
    private final int delay;
    private int from;
    private int to;
    private Thread thread;
    public boolean running;

    // steps: intermediate values (0 = jump to the end); delay: pause between them in 10 ms units
    public TickerTimer(EventHandler handler, byte steps, byte delay) {
        this.handler = handler;
        this.steps = steps;
        this.delay = delay;
    }

    public final synchronized void start(int from, int to) {
        this.from = from;
        this.to = to;
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public final void run() {
        Thread self = Thread.currentThread();
        int count = Math.max(steps, 0) + 1;
        for (int i = 1; i <= count && self == thread; i++) {
            handler.handleEvent(from + (to - from) * i / count, this);
            if (i < count && delay > 0) {
                try {
                    Thread.sleep(delay * 10L);
                } catch (InterruptedException e) {
                }
            }
        }
        synchronized (this) {
            if (self == thread) {
                running = false;
                thread = null;
            }
        }
    }
}
