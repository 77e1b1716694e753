/*
 * A singleton home screen. The constructor creates the feed and home singletons, a BrowserSession
 * whose page becomes the viewport content, and the settings, logout and exit commands.
 * commandAction handles those three commands and the confirmations that come back for them, and
 * passes every other command to the page of the selected carousel item. onPause loads the home
 * URL, and onResponse shows the page, saves the raw body per user and restores the saved carousel
 * position once. refresh stores that position under "HLFI".
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class MainMenu
extends ItemScreen
implements StatusListener, ResponseHandler, Refreshable
{
    /**
     * Created lazily by the synchronized getInstance, so only one is built even with concurrent
     * callers.
     */
    private static MainMenu instance;

    private Command settingsCommand;
    private Command logoutCommand;
    private Command exitCommand;

    /**
     * Settings is always added; logout and exit are added only when the application flags allow
     * them.
     */
    private Vector homeCommands;

    public BrowserSession navigator;

    /**
     * Set after the first non-null page response, so the carousel position from "HLFI" is restored
     * only once per instance.
     */
    private boolean homeLoaded;


    private MainMenu()
    {
        super(Localizer.mainTitle, null, false);

        homeLoaded = false;

        settingsCommand = new MenuCommand("Settings", 1, 9997);
        new MenuCommand("Go Offline", 1, 9998);
        new MenuCommand("Go Online", 1, 9998);
        logoutCommand = new MenuCommand("Logout", 1, 9999);
        exitCommand = new MenuCommand("Exit", 1, 10000);

        FeedScreen.getInstance();
        HomeInterface.createInstance();

        navigator = new BrowserSession();
        navigator.setListener(this);
        Viewport.setContent(navigator.page);

        homeCommands = new Vector();
        addToList(homeCommands, settingsCommand);

        if (!MORANGE.instance.noLogout)
        {
            addToList(homeCommands, logoutCommand);
        }

        if (!MORANGE.instance.noExit)
        {
            addToList(homeCommands, exitCommand);
        }

        navigator.setCommands(homeCommands, this, true);

        MORANGE.instance.addListener(this);
    }

    public synchronized static MainMenu getInstance()
    {
        if (instance == null)
        {
            instance = new MainMenu();
        }

        return instance;
    }

    public void commandAction(Command c, Displayable s)
    {
        boolean handled = false;
        if (c == settingsCommand)
        {
            // Online settings are used only when the flag is set and the user is logged in;
            // otherwise the local GeneralSettings screen opens.
            if (MORANGE.instance.showOnlineSettings &&
                MORANGE.instance.loggedIn)
            {
                ItemScreen.dispatchUrlCommand("moapp:mohomepage:ShowSettings");
            }
            else
            {
                new GeneralSettings().show();
            }
            handled = true;
        }
        else if (c == logoutCommand)
        {
            // Only asks for confirmation. The logout itself happens further down, when a
            // MenuCommand of kind 1 or 2 arrives carrying logoutCommand as its payload.
            Config.instance.activeScreen.showConfirm(Localizer.getString("Confirm to logout?"),
                             12, logoutCommand, this);

            handled = true;
        }
        else if (c == exitCommand)
        {
            Config.instance.activeScreen.showConfirm(Localizer.getString("Confirm to exit?"),
                             12, exitCommand, this);
            handled = true;
        }
        else if (c instanceof MenuCommand)
        {
            MenuCommand menuCommand = (MenuCommand)c;
            // Only kinds 1 and 2 are checked for a payload. Other MenuCommands, and ones with
            // other payloads, fall through as unhandled.
            if (menuCommand.kind == 1 ||
                menuCommand.kind == 2)
            {
                if (menuCommand.payload == logoutCommand)
                {
                    MORANGE.instance.relogin();
                    handled = true;
                }
                else if (menuCommand.payload == exitCommand)
                {
                    MORANGE.instance.destroyApp(true);
                    handled = true;
                }
            }
        }

        if (!handled)
        {
            // Unhandled commands go to the page of the selected carousel item; without a carousel
            // they are dropped.
            Carousel carousel = navigator.page.getFirstContainer();
            if (carousel != null)
            {
                ItemImages selected = carousel.getSelectedItem();
                selected.view.page.commandAction(c, s);
            }
        }
    }

    public void onHide()
    {
        showHomeOrOffline();
    }

    public void showHome()
    {
        navigator.navigateBy((byte)0);
    }

    public void showHomeOrOffline()
    {
        // The offline screen is used only when the user is not logged in and loginState is 0;
        // every other case shows home.
        boolean useOffline =
            (!MORANGE.instance.loggedIn &&
             MORANGE.instance.manager.loginState == 0);
        if (useOffline)
        {
            OfflineScreen.getInstance().show((byte)0);
        }
        else
        {
            showHome();
        }
    }

    private void loadHomepage()
    {
        if (!homeLoaded)
        {
            /// restore the carousel position saved by refresh()
            Carousel carousel = navigator.page.getFirstContainer();
            if (carousel != null)
            {
                // The saved index defaults to "0"; a non-numeric stored value would make
                // Integer.parseInt throw NumberFormatException.
                carousel.setSelectedIndex(Integer.parseInt(Settings.getWithDefault("HLFI", "0")));
                // The selected item is shown only when the page has content and the current screen
                // is on display.
                if (navigator.page.hasContent() && Config.current.isShown())
                {
                    carousel.getSelectedItem().show(false);
                }
            }
            homeLoaded = true;
        }
    }

    public void onResponse(Object source, FormPage page, byte[] bodyData)
    {
        // The body is written before the null-page check, so it is saved under "homepage" plus the
        // current user even when no page came back.
        if (page != null)
        {
            Viewport.setContent(page);
        }
        if (bodyData != null)
        {
            FileStore.write("homepage" + MORANGE.instance.currentUser, bodyData);
        }

        if (page == null)
        {
            return;
        }

        loadHomepage();
    }

    public void showStatus(String username)
    {
        FeedScreen.getInstance().setFilter(username);
    }

    public void reloadPage(boolean isTimer)
    {
        navigator.cancelPendingLoad();

        navigator.setInitialUrl(HomeInterface.HOME_URL);
        navigator.setPaused(false);

        FormPage page = navigator.createPage();
        // A timer-driven reload, or an empty history, sets both trailing flags of fetchContent to
        // true.
        boolean reload = (isTimer ||
            navigator.history.isEmpty());

        navigator.fetchContent(
            HomeInterface.HOME_URL,
            navigator.page.postData,
            page,
            null,
            reload,
            reload);
    }

    public void onResume()
    {
        reloadPage(false);
        FeedScreen.getInstance().onPause();
    }

    public void onPause()
    {
        FeedScreen.getInstance().lock();
        // the user's own home page, kept as homepage<user>, goes into the page cache: it shows while offline
        {
            // "RHFS" is logged and the cache written only when a saved copy exists; the home URL
            // load follows either way.
            byte[] homepage = FileStore.read("homepage" + MORANGE.instance.currentUser);
            if (homepage != null)
            {
                MORANGE.logMessage("RHFS");
                CacheStore.saveData("0", HomeInterface.HOME_URL, homepage);
            }
        }

        navigator.loadUrl(null, HomeInterface.HOME_URL, 0, null);
    }

    public void onStop()
    {}

    /**
     * Prefers the page of the selected carousel item and falls back to the navigator's own page.
     */
    public FormPage getCurrentPage()
    {
        Carousel carousel = navigator.page.getFirstContainer();
        if (carousel != null)
        {
            return carousel.getSelectedItem().view.page;
        }
        else
        {
            return navigator.page;
        }
    }

    public void refresh()
    {
        Carousel carousel = navigator.page.getFirstContainer();
        if (carousel != null)
        {
            // Saves the carousel index as text so loadHomepage can restore it.
            Settings.put("HLFI", String.valueOf(carousel.selectedIndex));
        }
    }
}
