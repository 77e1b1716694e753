/*
 * Runs on a Timer. When the wall-clock minute changes, it refreshes the shared clock text and
 * repaints. If the last free-memory reading was below 10000, it also forces a garbage collection
 * and measures memory again.
 */
package unnamed;

import Main.MORANGE;

import java.util.TimerTask;

/** updates the clock text once a minute and watches free memory */
public final class IdleTimerTask
extends TimerTask
{
    private long lastTick;
    private long lastMemoryCheck;

    public void run()
    {
        long now = System.currentTimeMillis();
        if (!TimeUtils.isSameMinute(lastTick, now))
        {
            lastTick = now;
            MORANGE.instance.clockText = TimeUtils.formatHourMinute(now);

            Config.current.repaint();
            if (MORANGE.instance.freeMemory < 10000L)
            {
                System.gc();
                MORANGE.instance.updateFreeMemory();
            }
        }

        // Separately measures free memory again every five minutes (300000 ms). lastMemoryCheck
        // starts at 0, so the first run always measures.
        if (now - lastMemoryCheck > 5 * 60000L)
        {
            lastMemoryCheck = now;
            MORANGE.instance.updateFreeMemory();
        }
    }
}
