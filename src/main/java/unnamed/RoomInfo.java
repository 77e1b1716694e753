/*
 * Describes a chat room parsed from tab-separated KEY=value text. Keys are uppercased, so key case
 * does not matter. A SERVICETYPE entry both sets the service type and registers ChatDispatcher for
 * it. Two rooms are equal when their roomId values match.
 */
package unnamed;

import Main.MORANGE;

import java.util.Hashtable;
import java.util.Vector;

public final class RoomInfo
{
    /**
     * the unique identifier for this room
    */
    public int roomId;

    /** name of the room */
    public String roomName;

    /** room password, if any */
    public String password;


    /**
     * service type of the room
    */
    public int serviceType;

    public Vector participants;

    public Object userData;

    public Object tag;

    public Object attachment;

    public RoomInfo(String params)
    {
        participants = new Vector();

        // Used when the text has no SERVICETYPE; in that case no dispatcher is registered.
        serviceType = MessagePacket.defaultServiceType;

        Hashtable settings = new Hashtable();
        StringUtil.parseKeyValues(params, settings, "\t", true);

        if (settings.containsKey("ROOMID"))
        {
           // roomId stays 0 when ROOMID is missing. A non-numeric value throws
           // NumberFormatException out of the constructor.
           roomId = Integer.parseInt((String)settings.get("ROOMID"));
        }

        roomName = (String)settings.get("ROOMNAME");

        password = (String)settings.get("PASSWORD");

        if (settings.containsKey("SERVICETYPE"))
        {
            serviceType = Integer.parseInt((String)settings.get("SERVICETYPE"));
            MORANGE.instance.manager.packetDispatcher.register(
                serviceType,
                ChatDispatcher.getInstance());
        }
    }

    /**
     * Compares only roomId. Against any other type it falls back to identity, which is false for a
     * non-RoomInfo.
     */
    public boolean equals(Object other)
    {
        if (!(other instanceof RoomInfo))
        {
            return super.equals(other);
        }
        else if (((RoomInfo)other).roomId == roomId)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
