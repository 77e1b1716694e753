package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class MessagePacket extends Record
{
    public static int crsiValue = Integer.parseInt(MORANGE.instance.getPropertyOrDefault("CRSI", "1F"), 16);
    // community service (friends, 1-to-1 chat) and the default chat-room service
    public static final int messageType = crsiValue;
    public static final int defaultServiceType = 32;
    // delivery status codes of community sub-type 1 action 6
    public static final byte[] deliveredCodes = {1};
    public static final byte[] readCodes = {2};

    
    //   ██████╗ ███████╗ █████╗ ██████╗ 
    //   ██╔══██╗██╔════╝██╔══██╗██╔══██╗
    //   ██████╔╝█████╗  ███████║██║  ██║
    //   ██╔══██╗██╔══╝  ██╔══██║██║  ██║
    //   ██║  ██║███████╗██║  ██║██████╔╝
    //   ╚═╝  ╚═╝╚══════╝╚═╝  ╚═╝╚═════╝ 

	public final Record read(final InputStream istream) throws IOException
	{
        this.type = (byte) istream.read();
        
        if (!isRoomReply(this.type))
        {
            return this.readCommunity(istream);
        }

        // Length of following data
		final InputStream bis = new ByteArrayInputStream(StreamUtil.readBlock(istream));

		this.values = new Vector();
		
        switch (this.type)
        {
			case 9:
				
                this.values.addElement(new Byte((byte) bis.read()));
                this.values.addElement(new Integer(StreamUtil.readInt(bis)));

    	        break;

			case 11:
    	    	{
    	    		bis.read();
                    
                    final int n = StreamUtil.readShort(bis);

                    for (int i = 0; i < n; ++i)
                    {
                        this.values.addElement(new ContactInfo(bis));
                    }

                    final int m = StreamUtil.readShort(bis);

                    if (m == n)
                    {
                        for (int i = 0; i < n; ++i)
                        {
                            ((ContactInfo) this.values.elementAt(i)).readDetails(bis);
                        }
                    }

    	            break;
    	    	}
                
			case 17:

                this.values.addElement(new Integer(StreamUtil.readInt(bis)));
                this.values.addElement(StringUtil.decodeUtf8(StreamUtil.readBytes(bis)));
                this.values.addElement(StringUtil.decodeUtf8(StreamUtil.readBytes(bis)));
                this.values.addElement(new Byte((byte) bis.read()));
                this.values.addElement(new Byte((byte) bis.read()));
                this.values.addElement(StreamUtil.readLongBytes(bis));
                
                break;

			case 18:
				{
		        	this.values.addElement(new Integer(StreamUtil.readInt(bis)));

		        	final ContactInfo destEntry = 
		        		new ContactInfo(
		        				StringUtil.decodeUtf8(StreamUtil.readBytes(bis)), 
		        				StringUtil.decodeUtf8(StreamUtil.readBytes(bis)));
		        	
		        	this.values.addElement(destEntry);

		        	if (bis.available() > 0)
		        	{
		        		destEntry.readDetails(bis);
		        	}

		        	break;
		        }
				
			case 19:

				this.values.addElement(new Integer(StreamUtil.readInt(bis)));

				this.values.addElement(new ContactInfo(
                		StringUtil.decodeUtf8(StreamUtil.readBytes(bis)),
                		""));
				
				break;

			case 44:

				this.values.addElement(new Integer(StreamUtil.readInt(bis)));
				this.values.addElement(new Integer(StreamUtil.readInt(bis)));
				this.values.addElement(new Byte((byte) bis.read()));
				this.values.addElement(StreamUtil.readLongBytes(bis));

                break;
                
			case 45:

			    this.values.addElement(StringUtil.decodeUtf8(StreamUtil.readLongBytes(bis)));

			    break;
			    
			case 47:
				{
					this.values.addElement(new Integer(StreamUtil.readInt(bis)));
					
					final int commandCount = bis.read();
					
					for (int i = 0; i < commandCount; ++i)
			        {
						final String commandText = StringUtil.decodeUtf8(StreamUtil.readBytes(bis));
						final String commandData = StringUtil.decodeUtf8(StreamUtil.readLongBytes(bis));

						this.values.addElement(new MenuCommand(0, commandText, 1, ItemScreen.backCommand.getPriority() - 2 - commandCount + i, commandData).withLabel(commandText));
			        }
					
		        	break;
		        }
				
	        default:
	    }

        return this;
    }


    //   ██╗    ██╗██████╗ ██╗████████╗███████╗
    //   ██║    ██║██╔══██╗██║╚══██╔══╝██╔════╝
    //   ██║ █╗ ██║██████╔╝██║   ██║   █████╗  
    //   ██║███╗██║██╔══██╗██║   ██║   ██╔══╝  
    //   ╚███╔███╔╝██║  ██║██║   ██║   ███████╗
    //    ╚══╝╚══╝ ╚═╝  ╚═╝╚═╝   ╚═╝   ╚══════╝
                                               

	public final void write(final OutputStream ostream) throws IOException
	{
        if (isCommunityRequest(this.type, this.values))
        {
            this.writeCommunity(ostream);
            return;
        }

        ostream.write(this.type);

        ostream.write(0);
        
        switch (this.type)
        {
        	case 1:

                StreamUtil.writeBytes(ostream, StringUtil.encodeUtf8(MORANGE.instance.currentUser));

                StreamUtil.writeBytes(ostream, StringUtil.encodeUtf8(MORANGE.instance.getFullUsername()));
                
                ostream.write(0);

                StreamUtil.writeShortBytes(ostream, StringUtil.encodeUtf8(""));
    	
    			StreamUtil.writeShort(ostream, 0);
    			StreamUtil.writeShort(ostream, 0);
    	        
            	return;

        	case 9:

				StreamUtil.writeInt(ostream, ((Integer) this.values.elementAt(0)).intValue());
				StreamUtil.writeBytes(ostream, StringUtil.encodeUtf8((String) this.values.elementAt(1)));

            	return;
            	
			case 10:
			case 11:
			case 47:

				StreamUtil.writeInt(ostream, ((Integer) this.values.elementAt(0)).intValue());
				
				return;
				
			case 12:
				StreamUtil.writeInt(ostream, ((Integer) this.values.elementAt(0)).intValue());
				StreamUtil.writeBytes(ostream, StringUtil.encodeUtf8((String) this.values.elementAt(1)));
				ostream.write(((Byte) this.values.elementAt(2)).byteValue());
				ostream.write(((Byte) this.values.elementAt(3)).byteValue());
				StreamUtil.writeLongBytes(ostream, (byte[]) this.values.elementAt(4));
				break;

			default:
				break;
        }
    }

    // room replies (sub-types 9, 11, 17, 18, 19, 44, 45, 47); the other sub-types are community records
    private static boolean isRoomReply(final int type)
    {
        return type == 9 || type == 11 || type == 17 || type == 18 || type == 19
            || type == 44 || type == 45 || type == 47;
    }

    // room requests are sub-types 1 (hello, built without values), 9, 10, 11, 12 and 47
    private static boolean isCommunityRequest(final int type, final Vector values)
    {
        if (type == 1)
        {
            return values != null && !values.isEmpty();
        }

        return type != 9 && type != 10 && type != 11 && type != 12 && type != 47;
    }

    // community record: u8 sub-type, then per sub-type (PROTOCOL.md 4.3)
    private Record readCommunity(final InputStream istream) throws IOException
    {
        final DataInputStream in = new DataInputStream(istream);
        this.values = new Vector();

        switch (this.type)
        {
            case 1:
                this.values.addElement(new Integer(in.readInt()));
                this.values.addElement(new Byte(in.readByte()));
                this.values.addElement(readBin32(in));
                break;

            case 28:
                this.values.addElement(new Integer(in.readInt()));
                this.values.addElement(readBin32(in));
                break;

            case 102:
            {
                final int n = in.readUnsignedShort();

                for (int i = 0; i < n; ++i)
                {
                    this.values.addElement(new ChatEntry(readStr16(in)));
                }

                break;
            }

            case 105:
                this.values.addElement(new Byte(in.readByte()));
                this.values.addElement(new ChatEntry(readStr16(in)));

                if (in.available() > 0)
                {
                    this.values.addElement(readStr16(in));
                }

                break;

            case 106:
                this.values.addElement(new ChatEntry(readStr16(in)));
                break;

            case 111:
                MenuCommand.readCommandsCompact((ItemScreen) FriendListScreen.getInstance(), in, this.values, 0);
                break;

            default:
                break;
        }

        return this;
    }

    // u8 sub-type, then the values in order: Integer i32, Short i16, Byte u8, String str16, byte[] bin32;
    // sub-type 109 is str16 text, u16 n, n x i32 friend id
    private void writeCommunity(final OutputStream ostream) throws IOException
    {
        final DataOutputStream out = new DataOutputStream(ostream);
        out.writeByte(this.type);

        if (this.values == null)
        {
            out.flush();
            return;
        }

        if (this.type == 109)
        {
            writeStr16(out, (String) this.values.elementAt(0));
            out.writeShort(this.values.size() - 1);

            for (int i = 1; i < this.values.size(); ++i)
            {
                out.writeInt(((Integer) this.values.elementAt(i)).intValue());
            }

            out.flush();
            return;
        }

        for (int i = 0; i < this.values.size(); ++i)
        {
            final Object value = this.values.elementAt(i);

            if (value instanceof Integer)
            {
                out.writeInt(((Integer) value).intValue());
            }
            else if (value instanceof Short)
            {
                out.writeShort(((Short) value).shortValue());
            }
            else if (value instanceof Byte)
            {
                out.writeByte(((Byte) value).byteValue());
            }
            else if (value instanceof String)
            {
                writeStr16(out, (String) value);
            }
            else if (value instanceof byte[])
            {
                final byte[] data = (byte[]) value;
                out.writeInt(data.length);
                out.write(data);
            }
        }

        out.flush();
    }

    private static byte[] readBin32(final DataInputStream in) throws IOException
    {
        final byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return data;
    }

    private static String readStr16(final DataInputStream in) throws IOException
    {
        final byte[] data = new byte[in.readUnsignedShort()];
        in.readFully(data);
        return StringUtil.decodeUtf8(data);
    }

    private static void writeStr16(final DataOutputStream out, final String value) throws IOException
    {
        final byte[] data = StringUtil.encodeUtf8(StringUtil.nullToEmpty(value));
        out.writeShort(data.length);
        out.write(data);
    }
}
