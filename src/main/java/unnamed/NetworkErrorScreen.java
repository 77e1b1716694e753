/*
 * Single network-error screen offering Retry, an access point choice and Exit. ensureInstance must
 * succeed before startRetry, which starts a thread on the static instance. It builds the screen
 * only when both primary values from the app properties are set. The thread may first wait for an
 * access point choice, then loads the primary URL through a browser session whose
 * MirrorPageHandler handles the outcome. The static loginWhenReachable flag carries the user's
 * intent from startRetry to that handler.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

public final class NetworkErrorScreen extends ItemScreen implements Runnable
{

    private static NetworkErrorScreen instance;
    public static String rmaPrimary = MORANGE.instance.getAppProperty("RMA1");
    public static String rmaSecondary = MORANGE.instance.getAppProperty("RMA2");
    public static String rmwPrimary = MORANGE.instance.getAppProperty("RMW1");
    public static String rmwSecondary = MORANGE.instance.getAppProperty("RMW2");
    private TextItem errorItem;
    private ListItem2 retryItem;
    // the user chose Retry: once the mirror page loads (the network is back) the app logs in again
    public static boolean loginWhenReachable;

    /**
     * Returns true when the screen exists or was just built, and false when either primary value
     * is empty, leaving instance null.
     */
    public static synchronized boolean ensureInstance()
    {
        if (instance != null)
            return true;
        if ((StringUtil.isEmpty(rmaPrimary)) || (StringUtil.isEmpty(rmwPrimary)))
            return false;
        instance = new NetworkErrorScreen();
        return true;
    }

    private NetworkErrorScreen()
    {
        setTitle(Localizer.getString("Network Error"));
        addItem(new TextField(this, "", -1, true, (byte) 1).setFocusable(true));
        errorItem = new TextItem(this, Localizer.getString("NetworkErrorPrompt"));
        addItem(errorItem);
        addItem(new TextField(this, "", -1, true, (byte) 2).setFocusable(true));
        // The access point entry appears only with a platform bridge, the same condition under
        // which run checks for a pending connection.
        if (MORANGE.platformBridge != null)
        {
            addItem(new ListItem2(this, Localizer.getString("Access Point"), null, null, "$:APN", 1, null, null)).setLink("$:APN");
        }
        retryItem = new ListItem2(this);
        retryItem.addAttributes(2);
        retryItem.setTitle(Localizer.getString("Retry"));
        retryItem.setRightSideText("-");
        addItem(retryItem);
    }

    public final String getRightSoftKeyLabel()
    {
        return Localizer.getString("Exit");
    }

    public final boolean rightSoftKeyPressed()
    {
        MORANGE.instance.destroyApp(true);
        return true;
    }

    public final String getLeftSoftKeyLabel()
    {
        return Localizer.getString("Retry");
    }

    public final boolean leftSoftKeyPressed()
    {
        startRetry(true);
        return true;
    }

    public final boolean handleItemCommand(Element listEntry)
    {
        if (listEntry == retryItem)
        {
            startRetry(true);
            return true;
        }
        return super.handleItemCommand(listEntry);
    }

    private static boolean canRetryNow()
    {
        Config screen = Config.instance.activeScreen;
        if (((screen instanceof FormPage)) && (((FormPage) screen).isBusy()))
            return false;
        return true;
    }

    public final void onShow()
    {
        errorItem.setText(Localizer.getString("NetworkErrorPrompt"));
    }

    public static void startRetry(boolean userRequested)
    {
        // An automatic retry is skipped while the active screen is a FormPage that reports itself
        // busy; a user-requested retry always proceeds.
        if ((!userRequested) && (!canRetryNow()))
            return;
        // An automatic retry clears any earlier user request, so only a user retry leads to a
        // login once the page loads.
        loginWhenReachable = userRequested;
        MORANGE.instance.screen.show((byte) 0);
        // instance must already exist through ensureInstance; the network work runs off the
        // calling thread.
        new Thread(instance).start();
    }

    public final void run()
    {
        Vector commands = new Vector();
        commands.addElement(FormPage.refreshCommand);
        commands.addElement(FormPage.exitCommand);
        if (MORANGE.platformBridge != null)
        {
            ConnectionSetting pending = MORANGE.platformBridge.getPendingConnection();
            if ((pending != null) && (pending.state < 0))
            {
                // The lock is handed over while its monitor is held, so a notifier synchronizing
                // on it cannot run until wait releases the monitor, and the wake-up is not lost.
                Object lock = new Object();
                synchronized (lock)
                {
                    MORANGE.waitForApnSelection(lock);
                    try
                    {
                        lock.wait();
                    }
                    catch (Exception e)
                    {
                    }
                }
                // still no access point chosen
                if (pending.state < 0)
                {
                    MORANGE.instance.destroyApp(true);
                    return;
                }
            }
        }

        // Primary attempt; on a null page MirrorPageHandler switches to the secondary values,
        // reusing this command list.
        BrowserSession s = new BrowserSession();
        ResponseHandler h = new MirrorPageHandler(this, commands);

        s.background = false;
        s.sessionId = rmaPrimary;
        s.setListener(h);
        s.setCommands(commands, null, true);
        s.navigateBy((byte) 0);
        s.loadUrl(null, rmwPrimary, 0, null);
    }
}
