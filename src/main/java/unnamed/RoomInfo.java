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

    public RoomInfo(String s)
    {
        participants = new Vector();

        serviceType = MessagePacket.defaultServiceType;

        Hashtable settings = new Hashtable();
        StringUtil.parseKeyValues(s, settings, "\t", true);

        if (settings.containsKey("ROOMID"))
        {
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

    public boolean equals(Object theKey)
    {
        if (!(theKey instanceof RoomInfo))
        {
            return super.equals(theKey);
        }
        else if (((RoomInfo)theKey).roomId == roomId)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
