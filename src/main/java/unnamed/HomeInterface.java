/*
 * Handles the mohomepage: URL scheme and home page navigation. Construction registers the object
 * with ServiceRegistry and as the ItemScreen handler for that scheme, so createInstance builds it
 * at most once. handleCommand dispatches on the text after the scheme to go home, reload the page,
 * log in or show the login form with tab-separated parameters, show settings, or relogin on
 * DoLogout. openHome shows the offline screen when nobody is logged in. Otherwise it returns the
 * display to the navigator page or to the page of the selected carousel item.
 */
package unnamed;

import Main.MORANGE;

import java.util.Hashtable;

public final class HomeInterface implements AppModule, ChatSink
{
  public static HomeInterface instance;
  /**
   * Read from the application properties, with the ShowHomeTabs command as default.
   */
  public static String HOME_URL = MORANGE.instance.getPropertyOrDefault( "HOME_URL", "mohomepage:ShowHomeTabs" );

  public HomeInterface()
  {
    ServiceRegistry.register( this );
    ItemScreen.registerUrlHandler( "mohomepage", this );
  }

  /**
   * Creates the instance on first call; later calls do nothing.
   */
  public static void createInstance()
  {
    if( instance != null )
    {
      return;
    }
    instance = new HomeInterface();
  }

  public final String getName()
  {
    return "HomeInterface";
  }

  /**
   * Does nothing while the current page is busy. A FormPage is cleared first, and the home page is
   * shown only when that form's browser is not fullscreen.
   */
  public final void openHome()
  {
    if( !MORANGE.instance.loggedIn )
    {
      OfflineScreen.getInstance().show( (byte) 0 );
      return;
    }
    Config activeScreen = Config.instance.activeScreen;
    if( MainMenu.getInstance().getCurrentPage().isBusy() )
    {
      return;
    }
    if( activeScreen instanceof FormPage )
    {
      ( (FormPage) activeScreen ).clear();
    }
    if( !( ( activeScreen instanceof FormPage ) && ( (FormPage) activeScreen ).browser.fullscreen ) )
    {
      Carousel carousel;
      BrowserSession session;
      Viewport viewport;
      // Without a container on the navigator page the navigator session is shown; otherwise the
      // session of the carousel's selected item.
      if( ( carousel = MainMenu.getInstance().navigator.page.getFirstContainer() ) == ( null ) )
      {
        viewport = Config.instance;
        session = MainMenu.getInstance().navigator;
      }
      else
      {
        viewport = Config.instance;
        session = carousel.getSelectedItem().view;
      }
      viewport.show( session.page, 2 );
    }
  }

  public final void reload()
  {
    MainMenu.getInstance().showHomeOrOffline();
  }

  /**
   * Returns false for other schemes or an empty command, and true for anything else, even an
   * unknown command that does nothing.
   */
  public final boolean handleCommand( String url )
  {
    if( !( StringUtil.startsWithIgnoreCase( url, "mohomepage:" ) ) )
    {
      return false;
    }
    String suffix;
    if( StringUtil.isEmpty( suffix = url.substring( "mohomepage:".length() ) ) )
    {
      return false;
    }
    // Prefixes are tested in this order, ignoring case, so e.g. 'refresh?force=1' selects Refresh.
    if( !StringUtil.startsWithIgnoreCase( suffix, "GoHome" ) )
    {
      if( !StringUtil.startsWithIgnoreCase( suffix, "Refresh" ) )
      {
        if( !StringUtil.startsWithIgnoreCase( suffix, "DoLogin" ) )
        {
          if( !StringUtil.startsWithIgnoreCase( suffix, "ShowLogin" ) )
          {
            if( !StringUtil.startsWithIgnoreCase( suffix, "ShowSettings" ) )
            {
              if( StringUtil.startsWithIgnoreCase( suffix, "DoLogout" ) )
              {
                MORANGE.instance.relogin();
              }
            }
            else
            {
              new GeneralSettings().show();
            }
          }
          else
          {
            Hashtable kv;
            String prefix = "ShowLogin?";
            kv = new Hashtable();
            // Parameters after 'ShowLogin?' are parsed with tab as the separator; a missing key
            // gives a null username or password.
            if( suffix.length() > prefix.length() )
            {
              String query = suffix.substring( prefix.length() );
              StringUtil.parseKeyValues( query, kv, "\t" );
            }
            MORANGE.showLoginScreen( (String) kv.get( "username" ), (String) kv.get( "password" ) );
          }
        }
        else
        {
          Hashtable kv;
          String prefix = "DoLogin?";
          kv = new Hashtable();
          if( suffix.length() > prefix.length() )
          {
            String query = suffix.substring( prefix.length() );
            StringUtil.parseKeyValues( query, kv, "\t" );
          }
          // The username is lowercased, and login starts only when both values are non-empty.
          final String user = StringUtil.nullToEmpty( (String) kv.get( "username" ) ).toLowerCase();
          final String pass = (String) kv.get( "password" );
          if( !StringUtil.isEmpty( user ) && !StringUtil.isEmpty( pass ) )
          {
            ( new Thread()
            {
              public final void run()
              {
                MORANGE.instance.relogin();
                MORANGE.instance.defaultUser = user;
                Settings.put( "LAST_USER", user );
                Settings.put( "DEFAULT_USER", user );
                Config.instance.activeScreen.showStatus( Localizer.getString( "Login in progress" ) + "..." );
                MORANGE.instance.loginUser( user, pass, true );
              }
            } ).start();
          }
        }
      }
      else
      {
        String query;
        boolean force = false;
        String prefix = "Refresh?";
        if( suffix.length() > prefix.length() )
        {
          query = suffix.substring( prefix.length() );
          Hashtable kv = new Hashtable();
          StringUtil.parseKeyValues( query, kv, "\t" );
          // force is true only when the value is exactly '1'.
          force = "1".equals( kv.get( "force" ) );
        }
        MainMenu.getInstance().reloadPage( force );
      }
    }
    else
    {
      // Any GoHome refreshes home; only text after 'GoHome?' also calls onResume on the main menu,
      // so plain 'GoHome' does not.
      MORANGE.refreshHome();
      String prefix = "GoHome?";
      if( suffix.length() > prefix.length() )
      {
        MainMenu.getInstance().onResume();
      }
    }
    return true;
  }
}
