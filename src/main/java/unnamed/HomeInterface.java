package unnamed;

import Main.MORANGE;

import java.util.Hashtable;

public final class HomeInterface implements AppModule, ChatSink
{
  public static HomeInterface instance;
  public static String HOME_URL = MORANGE.instance.getPropertyOrDefault( "HOME_URL", "mohomepage:ShowHomeTabs" );

  public HomeInterface()
  {
    ServiceRegistry.register( this );
    ItemScreen.registerUrlHandler( "mohomepage", this );
  }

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

  public final void openHome()
  {
    boolean not_logged_in = !MORANGE.instance.loggedIn;
    if( not_logged_in )
    {
      OfflineScreen.getInstance().show( (byte) 0 );
      return;
    }
    Config curscreen = Config.instance.activeScreen;
    if( MainMenu.getInstance().getCurrentPage().isBusy() )
    {
      return;
    }
    if( curscreen instanceof FormPage )
    {
      ( (FormPage) curscreen ).clear();
    }
    if( !( ( curscreen instanceof FormPage ) && ( (FormPage) curscreen ).browser.fullscreen ) )
    {
      Carousel carousel;
      BrowserSession session;
      Viewport viewport;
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

  public final boolean handleCommand( String url )
  {
    if( !( StringUtil.startsWithIgnoreCase( url, "mohomepage:" ) ) )
    {
      return false;
    }
    String suffix;
    String home = "mohomepage:";
    if( StringUtil.isEmpty( suffix = url.substring( home.length() ) ) )
    {
      return false;
    }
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
            String args = "ShowLogin?";
            kv = new Hashtable();
            if( suffix.length() > args.length() )
            {
              String query = suffix.substring( args.length() );
              StringUtil.parseKeyValues( query, kv, "\t" );
            }
            MORANGE.showLoginScreen( (String) kv.get( "username" ), (String) kv.get( "password" ) );
          }
        }
        else
        {
          Hashtable kv;
          String args = "DoLogin?";
          kv = new Hashtable();
          if( suffix.length() > args.length() )
          {
            String query = suffix.substring( args.length() );
            StringUtil.parseKeyValues( query, kv, "\t" );
          }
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
        String args;
        boolean force = false;
        String query = "Refresh?";
        if( suffix.length() > query.length() )
        {
          args = suffix.substring( query.length() );
          Hashtable kv = new Hashtable();
          StringUtil.parseKeyValues( args, kv, "\t" );
          force = "1".equals( (String) kv.get( "force" ) );
        }
        MainMenu.getInstance().reloadPage( force );
      }
    }
    else
    {
      MORANGE.refreshHome();
      String query = "GoHome?";
      if( suffix.length() > query.length() )
      {
        MainMenu.getInstance().onResume();
      }
    }
    return true;
  }
}
