package unnamed;

import java.util.Vector;

/** Queue of retained pages (CacheEntry) kept for offline use; the newest entry of a url replaces older ones. */
public final class SyncQueue
{
    private static final int MAX_ENTRIES = 20;
    private static SyncQueue instance;
    private Vector entries = new Vector();

    public static synchronized SyncQueue getInstance()
    {
        if (instance == null)
        {
            instance = new SyncQueue();
        }
        return instance;
    }

    public final void add(CacheEntry entry)
    {
        synchronized (entries)
        {
            for (int i = entries.size() - 1; i >= 0; i--)
            {
                if (StringUtil.isSameText(((CacheEntry) entries.elementAt(i)).url, entry.url))
                {
                    entries.removeElementAt(i);
                }
            }
            entries.addElement(entry);
            while (entries.size() > MAX_ENTRIES)
            {
                entries.removeElementAt(0);
            }
        }
    }
}
