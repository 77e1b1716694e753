/*
 * Reads and writes the typed binary records of a message protocol, keeping their fields in the
 * values vector inherited from Record. read takes a type byte and then a block, which it parses
 * from its own in-memory stream. The record's layout depends on its type, and unread bytes in the
 * block never spill into the next record. write sends the type, a zero byte and then the fields of
 * the types it knows. The positional values layout that write expects for a type need not match
 * what read builds for it.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class MessagePacket extends Record
{
    /**
     * Parsed as hexadecimal from the CRSI property, so the default "1F" gives 31.
     */
    public static int crsiValue = Integer.parseInt(MORANGE.instance.getPropertyOrDefault("CRSI", "1F"), 16);
    // the default chat-room service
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
        
        // Length of following data
		final InputStream bis = new ByteArrayInputStream(StreamUtil.readBlock(istream));

		this.values = new Vector();
		
        switch (this.type)
        {
			case 9:
				
                // Values: a Byte, then an Integer.
                this.values.addElement(new Byte((byte) bis.read()));
                this.values.addElement(new Integer(StreamUtil.readInt(bis)));

    	        break;

			case 11:
    	    	{
    	    		// One leading byte is skipped; then a short count n gives n ContactInfo
    	    		// entries.
    	    		bis.read();
                    
                    final int n = StreamUtil.readShort(bis);

                    for (int i = 0; i < n; ++i)
                    {
                        this.values.addElement(new ContactInfo(bis));
                    }

                    final int detailCount = StreamUtil.readShort(bis);

                    // Per-contact details are read only when their count matches n; otherwise they
                    // are left unread in the block. For example, 3 contacts with 2 detail entries
                    // get no details.
                    if (detailCount == n)
                    {
                        for (int i = 0; i < n; ++i)
                        {
                            ((ContactInfo) this.values.elementAt(i)).readDetails(bis);
                        }
                    }

    	            break;
    	    	}
                
			case 17:

                // Values: an Integer, two UTF-8 strings, two Bytes and a long-length byte array,
                // in that order.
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

		        	final ContactInfo participant = 
		        		new ContactInfo(
		        				StringUtil.decodeUtf8(StreamUtil.readBytes(bis)), 
		        				StringUtil.decodeUtf8(StreamUtil.readBytes(bis)));
		        	
		        	this.values.addElement(participant);

		        	// Details are optional here and are read only if bytes remain in the block.
		        	if (bis.available() > 0)
		        	{
		        		participant.readDetails(bis);
		        	}

		        	break;
		        }
				
			case 19:

				this.values.addElement(new Integer(StreamUtil.readInt(bis)));

				// Only one string is read; the second ContactInfo field is set to an empty string.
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
					
					// The count is one unsigned byte, so 0 to 255 commands follow.
					final int commandCount = bis.read();
					
					for (int i = 0; i < commandCount; ++i)
			        {
						final String commandText = StringUtil.decodeUtf8(StreamUtil.readBytes(bis));
						final String commandData = StringUtil.decodeUtf8(StreamUtil.readLongBytes(bis));

						// Priorities place the commands just before Back, in the order received:
						// with Back at priority P and 3 commands, they get P-5, P-4 and P-3.
						this.values.addElement(new MenuCommand(0, commandText, 1, ItemScreen.backCommand.getPriority() - 2 - commandCount + i, commandData).withLabel(commandText));
			        }
					
		        	break;
		        }
				
	        // Other types have their block read and skipped, leaving values empty.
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
        ostream.write(this.type);

        ostream.write(0);
        
        switch (this.type)
        {
        	// Type 1 uses no values. It sends the current user and the full user name, a zero
        	// byte, an empty short block and two zero shorts.
        	case 1:

                StreamUtil.writeBytes(ostream, StringUtil.encodeUtf8(MORANGE.instance.currentUser));

                StreamUtil.writeBytes(ostream, StringUtil.encodeUtf8(MORANGE.instance.getFullUsername()));
                
                ostream.write(0);

                StreamUtil.writeShortBlock(ostream, StringUtil.encodeUtf8(""));
    	
    			StreamUtil.writeShort(ostream, 0);
    			StreamUtil.writeShort(ostream, 0);
    	        
            	return;

        	case 9:

				// Type 9 expects values [Integer, String].
				StreamUtil.writeInt(ostream, ((Integer) this.values.elementAt(0)).intValue());
				StreamUtil.writeBytes(ostream, StringUtil.encodeUtf8((String) this.values.elementAt(1)));

            	return;
            	
			// These types send only the Integer at values[0].
			case 10:
			case 11:
			case 47:

				StreamUtil.writeInt(ostream, ((Integer) this.values.elementAt(0)).intValue());
				
				return;
				
			case 12:
				// Type 12 expects values [Integer, String, Byte, Byte, byte[]].
				StreamUtil.writeInt(ostream, ((Integer) this.values.elementAt(0)).intValue());
				StreamUtil.writeBytes(ostream, StringUtil.encodeUtf8((String) this.values.elementAt(1)));
				ostream.write(((Byte) this.values.elementAt(2)).byteValue());
				ostream.write(((Byte) this.values.elementAt(3)).byteValue());
				StreamUtil.writeLongBytes(ostream, (byte[]) this.values.elementAt(4));
				break;

			// Other types send only the type and the zero byte.
			default:
				break;
        }
    }
}
