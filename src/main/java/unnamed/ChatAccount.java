/*
 * Shows one chat account as a row in the accounts list. Its ContactEntry header holds the
 * messenger type (byte field 0), the presence status (byte field 1), the account name (string
 * field 0) and flag bits (int field 0), while the status and errorCode fields track login state.
 * The display methods turn these into a label, a status title and an icon: the avatar when there
 * is one, otherwise the messenger icon in the variant chosen by whether the account is active.
 * getHeaderBytes serializes the header and setHeaderBytes rebuilds it. Status menu commands map to
 * presence modes, which setMode sends as a request before updating the header.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class ChatAccount extends ListEntry implements RowData, CommandListener
{
  /**
   * Labels for status values 0 to 4 in this order: offline, logging in, online, login failed,
   * disconnected.
   */
  public static final String[] statusNames = new String[]
  {
    Localizer.getString( "Offline" ),
    Localizer.getString( "Login in progress" ),
    Localizer.getString( "Online" ),
    Localizer.getString( "Login failed" ),
    Localizer.getString( "Disconnected by server." )
  };
  /**
   * Row position in the list; stays -1 unless given by the constructor or setPosition.
   */
  public int position = -1;
  /**
   * When not -1, getEffectivePosition returns this instead of position.
   */
  private int overridePosition = -1;
  public ContactEntry header;
  /**
   * Detail appended to the title for errorCode when status is 3; the empty entries at 0, 3 and 4
   * add nothing.
   */
  public static final String[] errorNames = new String[]
  {
    "", Localizer.getString( "no password" ),
    Localizer.getString( "wrong username or password" ), "", "",
    Localizer.getString( "server busy" ), Localizer.getString( "need verification code" )
  };
  public int status = 0;
  /**
   * Starts at 3, an empty errorNames entry, so a failure without a specific code shows only the
   * status label.
   */
  public int errorCode = 3;

  /**
   * Presence modes passed to setMode; 3 (hidden) becomes header status 0, and the other modes
   * become their value plus one.
   */
  public static final Byte presenceNormal = new Byte( (byte) 0 );
  public static final Byte presenceAway = new Byte( (byte) 1 );
  public static final Byte presenceBusy = new Byte( (byte) 2 );
  public static final Byte presenceHidden = new Byte( (byte) 3 );

  /**
   * Returns an empty string when Messenger.getOrLoad finds no messenger for the type.
   */
  public static String getMessengerName( byte type )
  {
    Messenger messenger;
    if( ( messenger = Messenger.getOrLoad( type ) ) == null )
    {
      return "";
    }
    return messenger.name;
  }

  public static Image getMessengerIcon( byte type )
  {
    Messenger messenger;
    if( ( messenger = Messenger.getOrLoad( type ) ) == null )
    {
      return Resources.defaultIcon;
    }
    return messenger.icon;
  }

  public ChatAccount( int position )
  {
    super( AccountsScreen.getInstance() );
    this.position = position;
  }

  public ChatAccount( ContactEntry list )
  {
    super( AccountsScreen.getInstance() );
    header = list;
  }

  /**
   * One tenth of the larger screen side, e.g. 32 on a 240 by 320 screen.
   */
  public static int getIconSize()
  {
    return Math.max( Config.width, Config.height ) / 10;
  }

  /**
   * True while logging in (1) or online (2); getImage and getDefaultImage use this to pick the
   * icon variant.
   */
  public final boolean isActive()
  {
    if( status == 2 || status == 1 )
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  public final boolean isOnline()
  {
    if( status == 2 )
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Online accounts show the presence text for header byte 1. Other states show the status label,
   * and status 3 adds the error detail, e.g. errorCode 2 appends ': ' and the wrong username or
   * password text.
   */
  public String getTitle()
  {
	String title;    
    if( status == 2 )
    {
        title = ContactEntry.getStatusText( header.getByte( (byte) 1 ), true );
    }
    else
    {
        title = StreamUtil.pick( statusNames, status );
      String msg;
      if( status == 3 && !StringUtil.isEmpty( msg = StreamUtil.pick( errorNames, errorCode ) ) )
      {
        title = title + ": " + msg;
      }
    }
    return title;
  }

  /**
   * Tests bits of the header's int field 0, so the header must be set.
   */
  public final boolean hasFlag( int flag )
  {
    if( ( header.getInt( (byte) 0 ) & flag ) != 0 )
    {
      return true;
    }
    return false;
  }

  public final void setPosition( int position )
  {
    this.position = position;
  }

  public final int getIndex()
  {
    return position;
  }

  public final void setOverridePosition( int pos )
  {
    overridePosition = pos;
  }

  public final int getEffectivePosition()
  {
    if( overridePosition == -1 )
    {
      return position;
    }
    return overridePosition;
  }

  /**
   * Null input leaves the header as it was. If parsing throws, the exception is logged and the
   * previous header stays, because the assignment never runs.
   */
  public final void setHeaderBytes( byte[] data )
  {
    if( data == null )
    {
      return;
    }
    ByteArrayInputStream bytes = new ByteArrayInputStream( data );
    try
    {
      header = new ContactEntry( bytes );
    }
    catch( Exception ex )
    {
      MORANGE.logMessage( "ChatAccount.setHeaderBytes: " + ex );
    }
  }

  /**
   * Writes the header entry, then the bytes 28 and 4 followed by the flag int from header int
   * field 0. With no header the result is an empty array.
   */
  public final byte[] getHeaderBytes()
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream stream = new DataOutputStream( bytes );
    try
    {
      if( header != null )
      {
        header.writeEntry( bytes, 1 );
        bytes.write( 28 );
        bytes.write( 4 );
        StreamUtil.writeInt( bytes, header.getInt( (byte) 0 ) );
      }
      stream.flush();
      stream.close();
    }
    catch( Exception ex )
    {
      MORANGE.logMessage( "ChatAccount.getHeaderBytes: " + ex );
    }
    return bytes.toByteArray();
  }

  public final byte[] getDefaultBytes()
  {
    return RowData.defaultBytes;
  }

  public final void setMode( Byte value )
  {
    // the header keeps the status (0 invisible, 1 online, 2 away, 3 busy), the mode is 0 normal, 1 away, 2 busy, 3 hidden
    byte status = value.byteValue() == 3 ? (byte) 0 : (byte) ( value.byteValue() + 1 );
    // Nothing is sent when the header already shows the target status, e.g. mode 1 maps to status
    // 2 and is skipped when byte 1 is already 2.
    if( header.getByte( (byte) 1 ) == status )
    {
      return;
    }
    Vector v;
    v = new Vector();
    v.addElement( this );
    v.addElement( value );
    // Sends request 23 with this account and the mode, then sets the header status locally and
    // refreshes the row and the accounts screen.
    AccountsScreen.getInstance().sendRequest( (byte) 23, v, null, 2, null );
    header.setByte( (byte) 1, status );
    onShow();
    AccountsScreen.getInstance().onDone();
  }

  public int getKind()
  {
    return 0;
  }

  /**
   * With no known messenger, both variants come from Resources.fallbackIcon: loaded in full when
   * gray, the small version otherwise. With a messenger, gray selects its smallIcon and not gray
   * selects its icon.
   */
  public static Image getIcon( byte type, boolean gray )
  {
    Messenger messenger;
    if( ( messenger = Messenger.getOrLoad( type ) ) == null )
    {
      if( gray )
      {
        return Resources.load( Resources.fallbackIcon );
      }
      else
      {
        return Resources.getSmall( Resources.fallbackIcon );
      }
    }
    if( gray )
    {
      return messenger.smallIcon;
    }
    else
    {
      return messenger.icon;
    }
  }

  /**
   * Returns null without a header; otherwise the avatar, or else the icon for the messenger type
   * in header byte 0.
   */
  public Image getImage()
  {
    if( header == null )
    {
      return null;
    }
    Image img;
    if( ( img = header.getAvatar() ) != null )
    {
      return img;
    }
    return getIcon( header.getByte( (byte) 0 ), !isActive() );
  }

  public Image getAvatarImage()
  {
    Image img;
    if( ( img = header.getAvatar() ) == null )
    {
      return null;
    }
    return img;
  }

  /**
   * Unlike getImage, this ignores the avatar and needs a non-null header.
   */
  public Image getDefaultImage()
  {
    return getIcon( header.getByte( (byte) 0 ), !isActive() );
  }

  /**
   * Only online accounts show a status icon; others get null.
   */
  public Image getHeaderImage()
  {
    if( isOnline() )
    {
      return header.getStatusIcon();
    }
    return null;
  }

  /**
   * Column 0 is the account label, column 1 the status title, and any other column is empty.
   */
  public String getLabel( int col )
  {
    if( col == 0 )
    {
      return header.getLabel();
    }
    if( col == 1 )
    {
      return getTitle();
    }
    return "";
  }

  public final byte getItemType()
  {
    return 2;
  }

  /**
   * Two accounts match when they share the messenger type and their names are equal under
   * StringUtil.equalsMaybeIgnoreCase with its flag set to true. Entries that are not accounts
   * never match.
   */
  public final boolean isSameAs( ListEntry item )
  {
    if( !( item instanceof ChatAccount ) )
    {
      return false;
    }
    ChatAccount other = (ChatAccount) item;
    if( ( other.header.getByte( (byte) 0 ) == header.getByte( (byte) 0 ) )
        && ( StringUtil.equalsMaybeIgnoreCase( other.header.getStr( (byte) 0 ), header.getStr( (byte) 0 ), true ) ) )
    {
      return true;
    }
    return false;
  }

  public int compareWith( Comparer other )
  {
    return compareByLabel( other );
  }

  /**
   * Casts without checking, so other must be a ChatAccount with a header.
   */
  public int compareByLabel( Comparer other )
  {
    ChatAccount account = (ChatAccount) other;
    return header.getLabel().compareTo( account.header.getLabel() );
  }

  /**
   * An empty filter or an UnfilteredAccount passes. A Byte filter value also requires the
   * messenger type to match, and other filter values fall back to the ListEntry check.
   */
  public final boolean matchesFilter( PendingRequest filter )
  {
    if( PendingRequest.isEmpty( filter ) || this instanceof UnfilteredAccount )
    {
      return true;
    }
    if( filter.value instanceof Byte )
    {
      byte type = ( (Byte) filter.value ).byteValue();
      if( ( header.getByte( (byte) 0 ) == type ) && super.matchesFilter( filter ) )
      {
        return true;
      }
      return false;
    }
    return super.matchesFilter( filter );
  }

  /**
   * Maps the four status commands to presence modes and applies them to this account; any other
   * command is ignored.
   */
  public void commandAction( Command cmd, Displayable d )
  {
    ChatAccount target;
    Byte mode;
    if( cmd == StatusScreen.onlineCommand )
    {
      target = this;
      mode = ChatAccount.presenceNormal;
    }
    else
    {
      if( cmd == StatusScreen.awayCommand )
      {
        mode = presenceAway;
        target = this;
      }
      else
      {
        if( cmd == StatusScreen.busyCommand )
        {
          mode = presenceBusy;
          target = this;
        }
        else
        {
          if( cmd == StatusScreen.invisibleCommand )
          {
            mode = presenceHidden;
            target = this;
          }
          else
          {
            return;
          }
        }
      }
    }
    target.setMode( mode );
  }
}
