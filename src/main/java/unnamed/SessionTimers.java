package unnamed;

import java.util.Hashtable;
import java.util.TimerTask;

/** Timers that belong to browser sessions; a closed session's timers are cancelled. */
public final class SessionTimers
{
    private static SessionTimers instance;
    private Hashtable timers = new Hashtable();

    public static synchronized SessionTimers getInstance()
    {
        if (instance == null)
        {
            instance = new SessionTimers();
        }
        return instance;
    }

    public final void add(BrowserSession session, TimerTask task)
    {
        synchronized (timers)
        {
            remove(session);
            timers.put(session, task);
        }
    }

    public final void remove(BrowserSession session)
    {
        synchronized (timers)
        {
            TimerTask task = (TimerTask) timers.remove(session);
            if (task != null)
            {
                task.cancel();
            }
        }
    }
}
