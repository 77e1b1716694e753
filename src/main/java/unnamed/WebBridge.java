package unnamed;

/**
 * The "WebInterface" module: opens urls in browser sessions (moapp:, http:, https: links) and owns the
 * browser's image-quality setting.
 */
public final class WebBridge implements AppModule, ChatSink
{
    public static WebBridge instance;
    public static final String[] qualityNames = { "Low", "Normal", "High" };

    public WebBridge()
    {
        instance = this;
        String saved = Settings.get("IMAGE_QUALITY");
        if (!StringUtil.isEmpty(saved))
        {
            int i = StringUtil.parseInt(saved, 10, Bank.qualityIndex);
            if (i >= 0 && i < Bank.qualityCodes.length)
            {
                Bank.qualityIndex = i;
            }
        }
        ServiceRegistry.register(this);
        ItemScreen.registerUrlHandler("moapp", this);
        ItemScreen.registerUrlHandler("http", this);
        ItemScreen.registerUrlHandler("https", this);
    }

    public final String getName()
    {
        return "WebInterface";
    }

    /** moapp:<page> is sent verbatim to the browser service; http(s) urls likewise, each in a new session. */
    public final boolean handleCommand(String url)
    {
        if (StringUtil.isEmpty(url))
        {
            return false;
        }
        BrowserSession.openUrlInNewSession(url, true);
        return true;
    }

    /** Opens url in a new browser session; wait = let the session wait until the screen is ready. */
    public final void openUrl(String title, String url, boolean show, boolean wait)
    {
        BrowserSession session = BrowserSession.createSession(show);
        if (wait)
        {
            new Thread(new UrlOpenTask(session, url, title)).start();
        }
        else
        {
            session.loadUrl(title, url, 0, null);
        }
    }

    /** Shows url in the given browser session (a new one when there is none) and returns that session. */
    public final Object resolve(Object session, String url)
    {
        BrowserSession s = session instanceof BrowserSession ? (BrowserSession) session : BrowserSession.createSession(false);
        if (Config.instance.activeScreen != s.page)
        {
            Config.instance.show(s.page, 1);
        }
        s.loadUrl(null, url, 0, null);
        return s;
    }

    /** Closes a session that resolve() opened, without changing the screen. */
    public final void detach(Object session)
    {
        if (session instanceof BrowserSession)
        {
            ((BrowserSession) session).close(false);
        }
    }

    public final String getQuality()
    {
        return Localizer.getString(qualityNames[Bank.qualityIndex]);
    }

    public final ConnectionSetting getSettings()
    {
        String[] names = new String[qualityNames.length];
        for (int i = 0; i < names.length; i++)
        {
            names[i] = Localizer.getString(qualityNames[i]);
        }
        return new ConnectionSetting(null, Localizer.getString("Image Quality"), null, names, null, Bank.qualityIndex);
    }

    public final void applyImageQuality(ConnectionSetting setting)
    {
        if (setting.selectedIndex < 0 || setting.selectedIndex >= Bank.qualityCodes.length)
        {
            return;
        }
        Bank.qualityIndex = setting.selectedIndex;
        Settings.put("IMAGE_QUALITY", String.valueOf(Bank.qualityIndex));
    }
}
