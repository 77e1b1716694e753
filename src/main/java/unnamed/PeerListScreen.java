/*
 * Shows a chat room's participants as a locked list on a single shared screen. setSource fills it
 * from a RoomInfo, and show requests the list through ChatDispatcher when it is empty, using the
 * room id and the room's service type. Opening a participant shows its action menu; with no
 * actions, the registered web interface resolves a peer-details link. Menu commands with a String
 * payload go to ChatInterface.handleLink.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class PeerListScreen extends ChatListScreen
{
  public static PeerListScreen instance;
  private Command refreshListCommand;
  public RoomInfo listSource;

  /**
   * Private, so getInstance creates it, and the constructor stores itself in instance. New and
   * delete actions are removed; the refresh command's priority is back's minus 4.
   */
  private PeerListScreen()
  {
    super( "", -1 );
    instance = this;
    newAction = null;
    deleteAction = null;
    refreshListCommand = new MenuCommand( "Refresh List", 1, backAction.getPriority() - 4 );
  }

  public static synchronized PeerListScreen getInstance()
  {
    if( instance == null )
    {
      new PeerListScreen();
    }
    return instance;
  }

  public final void addExtraCommands( Vector dest )
  {
    addToList( dest, refreshListCommand );
  }

  /**
   * The list is unlocked only while its title and items are replaced from the room.
   */
  public final void setSource( RoomInfo info )
  {
    clear();
    listSource = info;
    setLocked( false );
    setTitleAndIcon( info.roomName, null );
    setItems( info.participants );
    setLocked( true );
  }

  /**
   * An empty list triggers a load, which needs listSource to be set.
   */
  public final void show()
  {
    super.show();
    if( items.isEmpty() )
    {
      loadList();
    }
  }

  public final void onBack()
  {
    super.onBack();
    listSource = null;
  }

  /**
   * Cancels any pending dispatch before sending request 11 with the room id, passing listSource
   * along.
   */
  private void loadList()
  {
    setTitle( Localizer.getString( "Loading" ), MORANGE.instance.manager );
    Vector params;
    params = new Vector();
    params.addElement( new Integer( listSource.roomId ) );
    ChatDispatcher.cancelPending();
    ChatDispatcher.dispatch( listSource.serviceType, (byte) 11, params, StreamUtil.newRequestId(), 2, listSource );
  }

  /**
   * Refresh reloads only when canRefresh allows but is consumed either way. Other commands are
   * handled only if they are MenuCommands with a String payload.
   */
  public final boolean handleCommand( Command cmd, Displayable ds )
  {
    boolean result = false;
    if( cmd == refreshListCommand )
    {
      if( canRefresh() )
      {
        loadList();
      }
      result = true;
    }
    else
    {
      MenuCommand command;
      if( !( cmd instanceof MenuCommand ) || !( ( command = (MenuCommand) cmd ).payload instanceof String ) )
      {
        return result;
      }
      ChatInterface.getInstance().handleLink( listSource, (String) command.payload );
      result = true;
    }
    return result;
  }

  public final void onItemOpen( ListEntry entry )
  {
    if( entry != null && entry instanceof RoomParticipant )
    {
      RoomParticipant participant = (RoomParticipant) entry;
      if( !participant.actions.isEmpty() )
      {
        super.showMenu( Localizer.getString( "Select an action" ), this, participant.actions, 0 );
      }
      else
      {
        // The value returned by resolve replaces listSource.userData.
        WebBridge web;
        if( ( web = (WebBridge) ServiceRegistry.get( "WebInterface" ) ) != null )
        {
          listSource.userData = web.resolve( listSource.userData, ( "mochatroom:ViewPeerDetails?username=" + StringUtil.urlEncode( participant.getString( (byte) 0 ) ) ) );
        }
      }
    }
  }
}
