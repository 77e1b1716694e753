/*
 * Opens URLs either through a content handler loaded by reflection or through the application's
 * platformRequest. Support is tested once and cached in supportState. When the fallback returns
 * true, the application is destroyed.
 */
package unnamed;

import Main.MORANGE;

public final class PlatformRequest
{
  private final static int STATE_UNKNOWN = -1;
  private final static int STATE_SUPPORTED = 1;
  private static MessageListener2 handler;
  private static int supportState = STATE_UNKNOWN;

  /**
   * Caches the outcome, so a missing handler is not looked up again.
   */
  public static boolean isSupported()
  {
    if( supportState == STATE_UNKNOWN )
    {
      supportState = getHandler() != null ? STATE_SUPPORTED : 0;
    }
    return supportState == STATE_SUPPORTED;
  }

  // Loads the content handler implementation only when the platform offers the Invocation API.
  private static synchronized MessageListener2 getHandler()
  {
    if( handler == null )
    {
      // Any failure, including a missing class, leaves handler null.
      try
      {
        Class.forName( "javax.microedition.content.Invocation" );
        handler = (MessageListener2) Class.forName( "do" ).newInstance();
      }
      catch( Throwable t )
      {
        handler = null;
      }
    }
    return handler;
  }

  public static void openUrl( String url ) throws Exception
  {
    if( isSupported() )
    {
      getHandler().onMessage( url );
    }
    else
    {
      if( MORANGE.instance.platformRequest( url ) )
      {
        MORANGE.instance.destroyApp( true );
      }
    }
  }
}
