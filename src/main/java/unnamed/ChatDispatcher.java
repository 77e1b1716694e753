package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

// Chat rooms (record MessagePacket): join, leave, participants, room messages and room menus.
public final class ChatDispatcher implements StreamLoader {
    private static ChatDispatcher instance;
    private static String pendingRequest;

    // roomId -> RoomInfo of the rooms the user is in
    private final Hashtable rooms = new Hashtable();

    public static synchronized ChatDispatcher getInstance() {
        if (instance == null) {
            instance = new ChatDispatcher();
        }
        return instance;
    }

    public static void initialize() {
        MORANGE.instance.manager.packetDispatcher.register(MessagePacket.defaultServiceType, getInstance());
    }

    public static PeerListScreen current() {
        return PeerListScreen.getInstance();
    }

    public static void cancelPending() {
        if (pendingRequest != null) {
            MORANGE.instance.manager.cancel(pendingRequest);
            pendingRequest = null;
        }
    }

    public static void dispatch(int serviceType, byte type, Vector values, Object requestId, int queueMode, RoomInfo room) {
        String id = requestId == null ? null : requestId.toString();
        if (type == 11) {
            pendingRequest = id;
        }
        MORANGE.instance.manager.sendRequest(id, serviceType, queueMode, new MessagePacket().build(type, values), room);
    }

    private static Vector roomId(RoomInfo room) {
        Vector values = new Vector();
        values.addElement(new Integer(room.roomId));
        return values;
    }

    // the room's participants (PeerListScreen, loaded from the server)
    public static void showPeers(RoomInfo room) {
        PeerListScreen peers = PeerListScreen.getInstance();
        peers.setSource(room);
        peers.show();
    }

    // mochatroom: commands of room pages and room menus: Join?ROOMID=..\tROOMNAME=..\tPASSWORD=..\tSERVICETYPE=.., ShowParticipants?roomId=
    public final boolean handleCommand(String command) {
        int q = command.indexOf('?');
        String params = q < 0 ? "" : command.substring(q + 1);
        if (StringUtil.startsWithIgnoreCase(command, "Join")) {
            openRoom(new RoomInfo(params));
        } else if (StringUtil.startsWithIgnoreCase(command, "ShowParticipants")) {
            Hashtable values = new Hashtable();
            StringUtil.parseKeyValues(params, values, "\t", true);
            RoomInfo room = (RoomInfo) rooms.get(new Integer(StringUtil.parseInt((String) values.get("ROOMID"), 10, 0)));
            if (room != null) {
                showPeers(room);
            }
        }
        return true;
    }

    // joins the room and shows its chat
    public static void openRoom(RoomInfo room) {
        ChatDispatcher dispatcher = getInstance();
        RoomInfo known = (RoomInfo) dispatcher.rooms.get(new Integer(room.roomId));
        // the chat exists before the join's answers arrive
        ChatItem chat = dispatcher.chatOf(known == null ? room : known);
        if (known == null) {
            dispatcher.rooms.put(new Integer(room.roomId), room);
            Vector values = roomId(room);
            values.addElement(StringUtil.nullToEmpty(room.password));
            dispatch(room.serviceType, (byte) 9, values, StreamUtil.newRequestId(), 2, room);
        }
        chat.show();
    }

    // leaves the room
    public final void leaveRoom(RoomInfo room) {
        if (rooms.remove(new Integer(room.roomId)) == null) {
            return;
        }
        dispatch(room.serviceType, (byte) 10, roomId(room), null, 0, room);
    }

    public final void sendRoomData(Object obj, byte type, byte[] data) {
        RoomInfo room = (RoomInfo) obj;
        Vector values = roomId(room);
        values.addElement(StringUtil.nullToEmpty(MORANGE.instance.currentUser));
        values.addElement(new Byte(type));
        values.addElement(new Byte((byte) 0));
        values.addElement(data);
        dispatch(room.serviceType, (byte) 12, values, null, 2, room);
    }

    private ChatItem chatOf(RoomInfo room) {
        if (room.tag instanceof ChatItem) {
            return (ChatItem) room.tag;
        }
        ContactEntry row = new ContactEntry();
        row.setBinding(room);
        row.setAttr((byte) 0, String.valueOf(room.roomId));
        row.setAttr((byte) 1, room.roomName);
        return new ChatItem(row);
    }

    private RoomInfo roomOf(Vector values) {
        if (values.isEmpty() || !(values.elementAt(0) instanceof Integer)) {
            return null;
        }
        return (RoomInfo) rooms.get(values.elementAt(0));
    }

    public final Record read(int serviceType, InputStream in) throws IOException {
        return new MessagePacket().read(in);
    }

    public final void store(String requestId, Record record) {
        MessagePacket packet = (MessagePacket) record;
        Vector v = packet.values;
        Object tag = MORANGE.instance.manager.lookup(requestId);
        try {
            switch (packet.type) {
                case 9: {
                    RoomInfo room = (RoomInfo) rooms.get(v.elementAt(1));
                    if (room != null && ((Byte) v.elementAt(0)).byteValue() != 0) {
                        rooms.remove(v.elementAt(1));
                        chatOf(room).itemScreen.addMessage(ChatWindow.SYSTEM_SENDER, Localizer.getString("Failed to join the room."), null, null);
                    } else if (room != null) {
                        // joined: ask for the participants (11) and the room's commands (47)
                        dispatch(room.serviceType, (byte) 11, roomId(room), StreamUtil.newRequestId(), 0, room);
                        dispatch(room.serviceType, (byte) 47, roomId(room), null, 0, room);
                    }
                    break;
                }
                case 11: {
                    if (requestId != null && !requestId.equals(pendingRequest)) {
                        break;
                    }
                    pendingRequest = null;
                    RoomInfo room = tag instanceof RoomInfo ? (RoomInfo) tag : PeerListScreen.getInstance().listSource;
                    if (room == null) {
                        break;
                    }
                    room.participants.removeAllElements();
                    for (int i = 0; i < v.size(); i++) {
                        room.participants.addElement(new RoomParticipant((ContactInfo) v.elementAt(i)));
                    }
                    if (PeerListScreen.getInstance().listSource == room) {
                        PeerListScreen.getInstance().setSource(room);
                    }
                    break;
                }
                case 17: {
                    RoomInfo room = roomOf(v);
                    if (room == null) {
                        break;
                    }
                    String sender = (String) v.elementAt(2);
                    byte kind = ((Byte) v.elementAt(3)).byteValue();
                    byte[] data = (byte[]) v.elementAt(5);
                    if (kind == 2) {
                        chatOf(room).receive(sender, "", ImageDecoder.decode(data), data);
                    } else {
                        chatOf(room).receive(sender, StringUtil.decodeUtf8(data), null, null);
                    }
                    break;
                }
                case 18: {
                    RoomInfo room = roomOf(v);
                    if (room == null) {
                        break;
                    }
                    ContactInfo info = (ContactInfo) v.elementAt(1);
                    room.participants.addElement(new RoomParticipant(info));
                    chatOf(room).itemScreen.addMessage(ChatWindow.SYSTEM_SENDER, info.name + " " + Localizer.getString("joined"), null, null);
                    break;
                }
                case 19: {
                    RoomInfo room = roomOf(v);
                    if (room == null) {
                        break;
                    }
                    ContactInfo info = (ContactInfo) v.elementAt(1);
                    for (int i = room.participants.size() - 1; i >= 0; i--) {
                        RoomParticipant p = (RoomParticipant) room.participants.elementAt(i);
                        if (StringUtil.isSameText(p.getString((byte) 0), info.id)) {
                            room.participants.removeElementAt(i);
                            chatOf(room).itemScreen.addMessage(ChatWindow.SYSTEM_SENDER, p.getString((byte) 1) + " " + Localizer.getString("left"), null, null);
                        }
                    }
                    break;
                }
                case 45: {
                    String text = (String) v.elementAt(0);
                    RoomInfo room = tag instanceof RoomInfo ? (RoomInfo) tag : null;
                    if (room != null && room.tag instanceof ChatItem) {
                        ((ChatItem) room.tag).itemScreen.addMessage(ChatWindow.SYSTEM_SENDER, text, null, null);
                    } else {
                        Config.instance.activeScreen.showMessage(text, 1);
                    }
                    break;
                }
                case 47: {
                    RoomInfo room = roomOf(v);
                    if (room == null) {
                        break;
                    }
                    Vector commands = new Vector();
                    for (int i = 1; i < v.size(); i++) {
                        commands.addElement(v.elementAt(i));
                    }
                    chatOf(room).itemScreen.setItems(commands);
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            MORANGE.logMessage("CD: " + e);
        }
    }

    public final void onPause() {
    }
}
