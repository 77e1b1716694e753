package unnamed;

/** Connection types, packet types and frame limits of the server connection. */
public interface ConnectionConstants {
    byte CONNECTION_HTTP = 1;
    byte CONNECTION_SOCKET = 2;

    int PACKET_HEARTBEAT = 1;
    int PACKET_SERVICE = 2;
    int PACKET_LOGIN = 3;
    int PACKET_LOGIN_REPLY = 4;
    int PACKET_LOGOUT = 5;
    int PACKET_CLIENT_INFO = 29;

    int FRAME_PREFIX_SIZE = 4;
    int HEADER_SIZE = 13;
    int MAX_PACKET_SIZE = 5 * 1000 * 1000;
}
