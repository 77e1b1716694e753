/*
 * Keeps one client session with the server: it logs in across the configured servers, then runs a
 * worker thread that sends queued packets over either a persistent socket or repeated HTTP POST
 * polls and hands received packets to the dispatcher. setCredentials must come before start(),
 * which spawns the worker that runs run(). run() goes through performInitialLogin, loginToServers,
 * openConnection and performLogin, then alternates a transport loop with resetState and up to
 * three relogins. Shared state is the pendingPackets vector, which is both the outbound queue and
 * the monitor the worker sleeps on, and loginState (0 out, 1 in, 2 logging in). While offline,
 * saveOrQueue stores packets in a PendingStore and sendSavedPackets replays them after the next
 * login.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.CommandListener;

public final class ServerSession implements Runnable, ConnectionConstants {
    /**
     * Byte totals from streams that are already closed; disconnect adds each stream's counter here
     * before dropping it, so getBytesSent and getBytesReceived stay cumulative across reconnects.
     */
    public int receivedBase;
    public int sentBase;
    /**
     * start sets active and stop clears it; run sets ready before each transport loop and
     * stopReceiving clears it. Both loops exit when either flag is false, and both are volatile
     * because other threads change them while the worker reads them.
     */
    public volatile boolean active = false;
    public volatile boolean ready = false;
    /**
     * Serialized outbound packets for the logged-in session. It is also the monitor the worker
     * waits on, and saveOrQueue, acquireHold and clearFlags call notifyAll on it to wake the
     * worker.
     */
    public Vector pendingPackets;
    /**
     * Non-null while the run thread is alive; start refuses to create a second worker, and run
     * sets this to null on every exit path.
     */
    public Thread worker;
    public Connection connection;
    /**
     * Both streams are created lazily by writePacket and readPacket on the current connection and
     * discarded by disconnect, so each new connection gets fresh streams.
     */
    public PacketWriter outputStream;
    public PacketReader inputStream;
    public PacketDispatcher packetDispatcher = null;
    public int loginState;
    /**
     * Serialized once at class load. sendHeartbeat queues it on sockets, and runHttpLoop appends
     * it to every HTTP poll so that each POST carries at least one block.
     */
    public static final byte[] heartbeat = new Packet(PACKET_HEARTBEAT, new PacketPayload("P".getBytes())).toBytes();
    public MORANGE app;
    private String serverHost;
    /**
     * Evaluated once when the class loads; when the setting is missing, the default comes from
     * MORANGE.instance.defaultUseProxy.
     */
    public static boolean useHttpProxy = Settings.getWithDefault("USE_HTTP_PROXY", (MORANGE.instance.defaultUseProxy?"1":"0")).equals("1");
    // 2 = socket connection, 1 = HTTP connection
    public byte connectionType = CONNECTION_SOCKET;
    /**
     * Taken from the login response on sockets or from the Set-mrgkie header on HTTP, and sent
     * with every HTTP request; runHttpLoop compares its value before and after each poll.
     */
    public String sessionCookie;
    /**
     * The host last opened, or the one named by a Host response header. HTTP openConnection
     * prefers it over serverHost, and loginToServers clears it when a server fails.
     */
    private String lastHost;
    /**
     * Idle HTTP poll period in milliseconds, read from the WAPInterval property with a default of
     * 30000. pollInterval switches to fastInterval (2000) while acquireHold calls are outstanding.
     */
    private static long wapInterval = Integer.parseInt(MORANGE.instance.getPropertyOrDefault("WAPInterval", "30000"));
    private static long fastInterval = 2000;
    private volatile long pollInterval = wapInterval;
    public static String wapProxy = MORANGE.instance.getAppProperty("WAPProxy");
    /**
     * Context objects keyed by request id. sendRequest stores them, and lookup, cancel and
     * finishRequest each remove them.
     */
    private Hashtable requestProperties = new Hashtable();
    /**
     * Addresses found after an HTTP login; the first element is the current agent that
     * getServerAddress returns.
     */
    private Vector agentList;
    /**
     * Filled by loadServers, which must run before loginToServers reads these arrays.
     */
    public static String[] internetServers;
    public static String[] wapServers;
    public static String[] apiServers;
    /**
     * Index order matches connectionTypeValues: 0 is socket and 1 is HTTP.
     */
    public static final String[] connectionTypeNames = {
        Localizer.getString("Internet"), Localizer.getString("WAP")
    };
    private String serverMessage = null;
    /**
     * Count of acquireHold calls not yet matched by releaseHold, guarded by counterLock.
     */
    private int activeRequests = 0;
    private Object counterLock = new Object();
    /**
     * Serializes writePacket so blocks written from different threads never interleave on the
     * output stream.
     */
    public Object sendLock = new Object();
    private String username;
    private String password;
    /**
     * When null, isAuthorized lets the login proceed.
     */
    public PlatformBridge guard;


    /**
     * Starts logged out and restores the connection type saved under CONNECTION_TYPE.
     */
    public ServerSession(MORANGE app) {
        this.app = app;
        this.setLoginState(0);
        this.packetDispatcher = new PacketDispatcher(this);
        this.pendingPackets = new Vector();
        connectionType = Byte.parseByte(Settings.getWithDefault("CONNECTION_TYPE", String.valueOf(CONNECTION_SOCKET)));
    }

    public static void loadServers() {
        internetServers = StringUtil.split(
            MORANGE.instance.getAppProperty("SvrI") + "," + Settings.getWithDefault("SINTERNET", ""),
            ",");
        wapServers = StringUtil.split(
            MORANGE.instance.getAppProperty("SvrW") + "," + Settings.getWithDefault("SWAP", ""),
            ",");
        apiServers = StringUtil.split(
            MORANGE.instance.getAppProperty("SvrA") + "," + Settings.getWithDefault("SAPICENTER", ""),
            ",");
    }

    /**
     * A non-empty bsuValue overrides the agent list; the method returns null when neither gives an
     * address.
     */
    public final String getServerAddress() {
        if (!StringUtil.isEmpty(MORANGE.instance.bsuValue)) {
            return MORANGE.instance.bsuValue;
        } else if (agentList == null || agentList.isEmpty()) {
            return null;
        }
        return (String) agentList.firstElement();
    }

    // swaps a time-picked agent to the front of the list
    private void shuffleAgents() {
        if (agentList == null || agentList.isEmpty()) {
            return;
        }
        // The time modulo the list size picks the index. With 3 agents at 1000 ms, 1000 % 3 = 1,
        // so elements 1 and 0 swap; when n is 0 the order stays the same.
        int n = (int) (System.currentTimeMillis() % agentList.size());
        Object o = agentList.elementAt(n);
        agentList.setElementAt(agentList.firstElement(), n);
        agentList.setElementAt(o, 0);
    }

    /**
     * Drops the current agent and promotes a time-picked one, so the next getServerAddress returns
     * a different entry.
     */
    public final void removeCurrentAgent() {
        if (agentList == null || agentList.isEmpty()) {
            return;
        }
        agentList.removeElementAt(0);
        shuffleAgents();
    }

    /**
     * wapOnly wins over internetOnly, and both override the stored type. openConnection reassigns
     * connectionType from each server URL's scheme.
     */
    public final byte getConnectionType() {
        if (MORANGE.instance.wapOnly) {
            return CONNECTION_HTTP;
        }

        if (MORANGE.instance.internetOnly) {
            return CONNECTION_SOCKET;
        }

        return connectionType;
    }

    private void setLoginState(int state) {
        this.loginState = state;
    }

    private boolean isLoggingIn() {
        if (loginState == 2) {
            return true;
        }

        return false;
    }

    public final int getBytesSent() {
        // Closed-stream total plus the live stream's counter; a missing stream counts as 0.
        return sentBase + (outputStream == null ? 0 : outputStream.bytesWritten);
    }

    public final int getBytesReceived() {
        return receivedBase + (inputStream == null ? 0 : inputStream.bytesRead);
    }

    /**
     * Only the current reader gets the listener; readers created after a disconnect start without
     * one.
     */
    public final void setProgressListener(ProgressListener listener) {
        if (inputStream != null) {
            inputStream.progressListener = listener;
        }
    }

    /**
     * The selector's preselected row comes from the stored setting; unknown values fall back to
     * row 0, and HTTP uses row 1 only if a second name exists.
     */
    public static ConnectionSetting createConnectionSetting(ItemScreen parent) {
        ConnectionSetting item = new ConnectionSetting(
            parent, Localizer.getString("Connection type"), null, connectionTypeNames, null,
            0);
        byte type = Byte.parseByte(Settings.getWithDefault("CONNECTION_TYPE",
            String.valueOf(CONNECTION_SOCKET)));

        switch (type) {
            case CONNECTION_SOCKET:
                item.setSelected(0);

                break;
            case CONNECTION_HTTP:
                item.setSelected(connectionTypeNames.length > 1 ? 1 : 0);

                break;
            default:
                item.setSelected(0);

                break;
        }

        return item;
    }

    private static byte[] connectionTypeValues() {
        return new byte[]{
                    CONNECTION_SOCKET,
                    CONNECTION_HTTP
                };
    }

    public final void setConnectionType(ConnectionSetting item) {
        // item.index maps through connectionTypeValues, and the value is saved so the constructor
        // and createConnectionSetting read it back later.
        connectionType = connectionTypeValues()[item.index];
        Settings.put("CONNECTION_TYPE", String.valueOf(connectionType));
    }

    public final String getProxyUrl() {
        // A proxy is used only when it is enabled, the effective type is HTTP and the WAPProxy
        // property is non-empty.
        if (!useHttpProxy || getConnectionType() != CONNECTION_HTTP) {
            return null;
        }

        if (!StringUtil.isEmpty(wapProxy)) {
            return wapProxy;
        }

        return null;
    }

    public final void drainInput()
            throws IOException {
        if (inputStream != null) {
            // Discards whatever bytes are already buffered so the next read starts at a fresh
            // packet.
            inputStream.skip(inputStream.available());
        }
    }

    public final void setProperty(String requestId, Object value) {
        // An empty id or null value is ignored, so the Hashtable never receives a null.
        if (StringUtil.isEmpty(requestId) || value == null) {
            return;
        }

        requestProperties.put(requestId, value);
    }

    /**
     * Builds a packet whose field 0 entries are the request id and the service number, attaches
     * the record and hands it to saveOrQueue. queueMode 0 sends only while online, 1 also stores
     * it offline, and 2 stores it and can trigger a relogin.
     */
    public final void sendRequest(String requestId, int service, int queueMode,
            Record record, Object context) {
        setProperty(requestId, context);
        Packet packet = new Packet();
        packet.writeField((byte) 0, requestId);
        packet.writeField((byte) 0, service);
        packet.record = record;
        this.saveOrQueue(packet.toBytes(), queueMode);
    }

    public final void send(String requestId, int service, int queueMode,
            Record record, Object context) {
        this.sendRequest(requestId, service, queueMode, record, context);
    }

    private void queuePacket(Packet packet, int queueMode) {
        this.saveOrQueue(packet.toBytes(), queueMode);
    }

    private void sendPacket(Packet packet) {
        // Mode 0: the packet is dropped when the session is not logged in.
        this.queuePacket(packet, 0);
    }

    /**
     * Removal means a context can be retrieved only once; lookup, cancel and finishRequest all end
     * here.
     */
    public final Object removeProperty(String requestId) {
        if (StringUtil.isEmpty(requestId)) {
            return null;
        }

        return this.requestProperties.remove(requestId);
    }

    public final Object lookup(String requestId) {
        return this.removeProperty(requestId);
    }

    public final void cancel(String requestId) {
        this.removeProperty(requestId);
    }

    public final void finishRequest(String requestId) {
        this.removeProperty(requestId);
    }

    // the host for plain HTTP requests: the BSU or current agent, else the first API server
    public final String getHost() {
        String host = this.getServerAddress();

        return StringUtil.isEmpty(host) ? AgentParser.apiHost() : host;
    }

    private void flushPending(Vector queue)
            throws IOException {
        while (true) {
            synchronized (queue) {
                if (queue.isEmpty()) {
                    break;
                }
            }
            byte[] data;
            synchronized (queue) {
                data = (byte[]) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            try {
                this.writePacket(data);
            } catch (IOException e) {
                synchronized (queue) {
                    queue.insertElementAt(data, 0);
                }
                throw e;
            }
        }
    }

    /**
     * Returns true only when the data joins the live queue. When loginState is not 1, mode 0 data
     * is dropped, and modes 1 and 2 are stored.
     */
    private boolean saveOrQueue(byte[] data, int queueMode) {
        if (data == null) {
            return false;
        }

        if (this.loginState != 1) {
            // not logged in: modes 1 and 2 keep the data for later sending
            if (queueMode == 1
                    || queueMode == 2) {
                // Stored per current user; sendSavedPackets replays it after that user's next
                // successful login.
                PendingStore store = new PendingStore(this.app.currentUser);

                try {
                    int id = store.save(data);
                    app.log.info("Offline. Saved at " + id);
                } catch (Exception ex) {
                    app.log.record(ex);
                }
            }

            // only a user still logged in (offline mode) is logged in again; not after a logout
            if (queueMode == 2 && !this.isLoggingIn() && this.app.loggedIn) {
                this.app.loginDefault(true);
            }

            return false;
        }

        synchronized (pendingPackets) {
            pendingPackets.addElement(data);
            // Wakes the worker sleeping in runSocketLoop or runHttpLoop.
            pendingPackets.notifyAll();
        }

        return true;
    }

    /**
     * Creates the reader lazily: HTTP uses a ContentReader bounded by the response Content-Length,
     * and sockets use a PacketReader. It returns null when nothing is ready or fewer than
     * HEADER_SIZE bytes arrived, and throws when a packet exceeds MAX_PACKET_SIZE.
     */
    public final Packet readPacket()
            throws IOException {
        InputStream contentSource = null;

        if (this.inputStream == null) {
            if (this.connectionType == CONNECTION_HTTP
                    && this.connection instanceof HttpConnection) {
                HttpConnection http = (HttpConnection) this.connection;
                contentSource = http.openInputStream();
                int len = (int) http.getLength();
                this.inputStream = new ContentReader(contentSource, len);
            } else {
                this.inputStream = new PacketReader(
                    ((StreamConnection) this.connection).openInputStream(),
                    this.connection, this.connectionType);
            }
        }

        if (this.inputStream.isReady()) {
            this.inputStream.prepare();

            int avail;

            if ((avail = this.inputStream.available()) < HEADER_SIZE) {
                // Drops a short fragment so that it is not read as the start of the next packet.
                this.drainInput();
                MORANGE.logMessage("Invalid data: " + avail);

                return null;
            }

            MORANGE.logMessage(">> " + avail + " bytes.");
            Packet result = avail > MAX_PACKET_SIZE
                ? null : new Packet(this.inputStream);

            if (result == null) {
                // contentSource is set only when the HTTP reader was created in this same call, so
                // the dump appears only on that path.
                if (contentSource != null) {
                    byte[] raw = StreamUtil.readAll(contentSource);
                    MORANGE.showMessage("Dump: " + StringUtil.decodeUtf8(raw), true);
                }

                throw new IOException("!!!Invalid packet!!!");
            }

            return result;
        }

        return null;
    }

    /**
     * Each stored id is loaded, queued with mode 0 and removed; unreadable entries are removed
     * too. This needs loginState 1, which performLogin sets on success; otherwise mode 0 would
     * drop the data.
     */
    private void sendSavedPackets(String user) {
        PendingStore store = new PendingStore(user);

        if (!store.isAvailable()) {
            return;
        }

        int[] ids = store.pendingIds();

        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                int id = ids[i];
                byte[] data = store.load(id);

                if (data == null) {
                    store.remove(id);
                } else {
                    this.app.log.info("Sending pending data " + id);
                    this.saveOrQueue(data, 0);
                    store.remove(id);
                }
            }
        }

        store.close();
    }

    public final void logout() {
        // Only sockets get a logout packet. Clearing the credentials makes start refuse until
        // setCredentials is called again.
        if (this.getConnectionType() == CONNECTION_SOCKET) {
            this.sendPacket(new Packet(PACKET_LOGOUT, null));
        }

        this.username = null;
        this.password = null;
        this.setLoginState(0);
    }

    private byte login(String user, String pass)
            throws Exception {
        try {
            return this.performLogin(user, pass);
        } catch (Exception e) {
            // a failed attempt's connection and streams must not be reused by the next attempt (socket or HTTP)
            this.disconnect();

            throw e;
        }
    }

    /**
     * Builds a 128-byte zero-filled payload: the password field (a digest, or 16 padded bytes), a
     * 4-byte auth mode (1 for digest, 2 for plain), 4 zero bytes and the UTF-8 username. If the
     * data exceeds 128 bytes, arraycopy throws and login disconnects.
     */
    private byte performLogin(String user, String pass)
            throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int authMode = 0;

        if (this.app.encodePassword) {
            byte[] encoded = new NameEncoder().digest(pass);
            buffer.write(encoded);
            authMode = 1;
        } else {
            // password cut or zero-padded to 16 bytes
            String cut = pass.length() > 16 ? pass.substring(0, 16) : pass;
            byte[] raw = StringUtil.encodeUtf8(cut);
            buffer.write(raw, 0, Math.min(raw.length, 16));

            // For "abc", 3 bytes are written followed by 13 zeros, making 16.
            for (int i = 0; i < 16 - raw.length; i++) {
                buffer.write(0);
            }
            authMode = 2;
        }

        StreamUtil.writeInt(buffer, authMode);
        buffer.write(0);
        buffer.write(0);
        buffer.write(0);
        buffer.write(0);
        buffer.write(StringUtil.encodeUtf8(user));
        byte[] payload = new byte[128];
        byte[] written = StreamUtil.toByteArray(buffer);
        System.arraycopy(written, 0, payload, 0, written.length);
        Packet login = new Packet(PACKET_LOGIN, new PacketPayload(payload));
        byte[] data = login.toBytes();

        if (this.getConnectionType() == CONNECTION_HTTP) {
            HttpConnection http = (HttpConnection) this.connection;
            // Counts 4 bytes beyond the packet, the same per-block allowance runHttpLoop uses for
            // its Content-Length.
            http.setRequestProperty("Content-Length",
                String.valueOf(data.length + 4));
        }

        this.writePacket(data);

        if (this.getConnectionType() == CONNECTION_HTTP) {
            int status;

            // A non-200 status closes the connection and returns 1, which callers treat as a
            // connection failure.
            if ((status = this.readResponseHeaders(
                    (HttpConnection) this.connection)) != HttpConnection.HTTP_OK) {
                MORANGE.showMessage("Login failed: " + status, true);
                this.disconnect();

                return 1;
            }
        }

        // 4 stays the result when no decisive answer arrives within 120 seconds.
        byte result = 4;
        long start = System.currentTimeMillis();
        int timeout = 120 * 1000;
        InputStream stream;

        // Polls once per second. On HTTP each response is consumed, so every round reopens a fresh
        // POST through openConnection.
        while (System.currentTimeMillis() - start <= timeout) {
            Packet packet;

            if ((packet = this.readPacket()) != null) {
                stream = packet.stream;
                // The response has six ints; only the first (the result code) and the third
                // (stored as pendingCode) are kept, and the rest are read only to advance the
                // stream.
                int code = StreamUtil.readInt(stream);
                StreamUtil.readInt(stream);
                this.app.pendingCode = StreamUtil.readInt(stream);
                StreamUtil.readInt(stream);
                StreamUtil.readInt(stream);
                StreamUtil.readInt(stream);

                // An optional 32-byte cookie follows; it is kept only on sockets because HTTP
                // takes its cookie from the response header.
                if (stream.available() > 0) {
                    byte[] raw = new byte[32];
                    StreamUtil.readFully(stream, raw);

                    if (this.getConnectionType() == CONNECTION_SOCKET) {
                        this.sessionCookie = StringUtil.decodeUtf8(raw);
                        MORANGE.logMessage("Cookie received.");
                    }
                }

                if (stream.available() > 0) {
                    byte[] raw = StreamUtil.readAll(stream);
                    this.serverMessage = StringUtil.decodeUtf8(raw);
                    MORANGE.logMessage("DA.LEMF: " + this.serverMessage);
                }

                // The ban check comes first: bit 2 of pendingCode or code 4 gives 6 even when code
                // is 0.
                if ((this.app.pendingCode & 2) != 0 || code == 4) {
                    result = 6;
                    MORANGE.logMessage("Login: Banned.");
                    break;
                }

                // Codes map as 1 to 2, 2 to 3, 0 to 0 and 3 to 5; other codes keep the loop
                // polling until the timeout.
                if (code == 1) {
                    MORANGE.logMessage("Login: Wrong username or password.");
                    result = 2;
                    break;
                } else if (code == 2) {
                    MORANGE.logMessage("Login: Server maintenance");
                    result = 3;
                    break;
                } else if (code == 0) {
                    MORANGE.logMessage("Login: succeeded.");
                    result = 0;
                    break;
                } else if (code == 3) {
                    MORANGE.logMessage("Login: Too many clients.");
                    result = 5;
                    break;
                }
            }

            this.drainInput();

            if (this.getConnectionType() == CONNECTION_HTTP) {
                this.disconnect();
                this.openConnection(null);
            }

            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
        }

        // Leftover input is drained, and HTTP is closed because each poll opens its own
        // connection.
        this.drainInput();

        if (this.getConnectionType() == CONNECTION_HTTP) {
            this.disconnect();
        }

        if (result == 0) {
            // Only success moves loginState to 1; otherwise it stays at the caller's value of 2.
            this.setLoginState(1);
        }

        return result;
    }

    /**
     * Adds the counters to the bases, then closes the reader, writer and connection; sockets get
     * LINGER 0 first. If anything throws, all three are nulled anyway so the next attempt reopens.
     */
    private synchronized void disconnect() {
        try {
            if (this.inputStream != null) {
                this.receivedBase += this.inputStream.bytesRead;
                this.inputStream.close();
                this.inputStream = null;
            }

            if (this.outputStream != null) {
                this.sentBase += this.outputStream.bytesWritten;
                this.outputStream.release();
                this.outputStream = null;
            }

            if (this.connection != null) {
                if (this.connectionType == CONNECTION_SOCKET
                        && this.connection instanceof SocketConnection) {
                    ((SocketConnection) this.connection).setSocketOption(
                        SocketConnection.LINGER, 0);
                }

                this.connection.close();
                this.connection = null;
            }
        } catch (Exception e) {
            this.inputStream = null;
            this.outputStream = null;
            this.connection = null;
            MORANGE.logMessage("C.CC: " + e);
        }
    }

    private void resetState() {
        // Resets the dispatcher, marks the session logged out, closes the transport and pauses the
        // app's components.
        packetDispatcher.reset();
        setLoginState(0);
        disconnect();
        app.pauseComponents();
    }

    /**
     * HTTP only: switches polling to 2 seconds, and the first holder wakes the worker so that a
     * 30-second wait ends early.
     */
    public final void acquireHold() {
        if (this.getConnectionType() != CONNECTION_HTTP) {
            return;
        }

        synchronized (this.counterLock) {
            ++this.activeRequests;
            this.pollInterval = fastInterval;

            if (this.activeRequests == 1) {
                synchronized (this.pendingPackets) {
                    this.pendingPackets.notifyAll();
                }
            }
        }
    }

    public final void releaseHold() {
        if (this.getConnectionType() != CONNECTION_HTTP) {
            return;
        }

        synchronized (this.counterLock) {
            // Back at zero (clamped there if it went below), polling returns to wapInterval.
            --this.activeRequests;

            if (this.activeRequests <= 0) {
                this.activeRequests = 0;
                this.pollInterval = wapInterval;
            }
        }
    }

    public static String stripScheme(String url) {
        String host = url.substring(url.indexOf("://") + "://".length());

        if (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }

        return host;
    }

    /**
     * Hands the array to MORANGE.waitForApnSelection and blocks on it; the other side must store
     * the answer in cell[0] and notify on the same array.
     */
    private static boolean waitForConfirmation() {
        final boolean[] cell = {
            false
        };

        synchronized (cell) {
            MORANGE.waitForApnSelection(cell);

            try {
                cell.wait();
            } catch (Exception e) {
            }
        }

        return cell[0];
    }

    /**
     * Saves the active screen's alert, repeats the prompt while the user accepts but the bridge is
     * still unavailable, then restores the alert. Returns false when the user declines.
     */
    public static boolean confirmDialog() {
        String prompt = null;
        Vector items = null;
        boolean dismissible = false;
        CommandListener callback = null;
        AlertHandle saved;

        if ((saved = Config.instance.activeScreen.alert) != null) {
            prompt = saved.label;
            items = saved.getEntries();
            dismissible = saved.flagged;
            callback = saved.commandListener;
        }

        boolean ok;

        while (true) {
            if ((ok = waitForConfirmation())) {
                if (MORANGE.platformBridge == null || MORANGE.platformBridge.isAvailable()) {
                    break;
                }
            } else {
                break;
            }
        }

        if (saved != null) {
            Config.instance.activeScreen.showAlert(prompt, callback, items, dismissible ? 1 : 0);
        }

        return ok;
    }

    private void openConnection(String serverUrl)
            throws Exception {
        if (!StringUtil.isEmpty(serverUrl)) {
            this.serverHost = stripScheme(serverUrl);
        }

        String url;

        this.connectionType = StringUtil.startsWithIgnoreCase(serverUrl, "socket://")
            ? CONNECTION_SOCKET : CONNECTION_HTTP;

        if (this.getConnectionType() == CONNECTION_SOCKET) {
            while (!Config.instance.isReady()) {
                Thread.sleep(100);
            }

            while (true) {
                try {
                    // When a platform bridge exists, its resolved URL replaces serverUrl.
                    url = MORANGE.platformBridge == null
                        ? serverUrl : MORANGE.platformBridge.resolveUrl();
                    MORANGE.logMessage("C.C1: " + url);
                    this.connection = (StreamConnection) Connector.open(url,
                            Connector.READ_WRITE, true);

                    break;
                } catch (Exception e) {
                    MORANGE.logMessage("C.C2: " + e);

                    // Only an IOException with a bridge present and the user's confirmation leads
                    // to a retry; every other failure is rethrown.
                    if (MORANGE.platformBridge == null
                            || !(e instanceof IOException)) {
                        throw e;
                    } else if (!confirmDialog()) {
                        throw e;
                    }
                }
            }
        } else if (this.getConnectionType() == CONNECTION_HTTP) {
            String host = StringUtil.isEmpty(this.lastHost)
                ? this.serverHost : this.lastHost;
            String raw = "http://"
                + (StringUtil.isEmpty(this.getProxyUrl())
                   ? host : this.getProxyUrl()) + "/";
            url = MORANGE.platformBridge == null
                ? raw : MORANGE.platformBridge.resolveUrl();

            if (StringUtil.isEmpty(this.lastHost)) {
                MORANGE.logMessage(url);
            }

            while (!Config.instance.isReady()) {
                Thread.sleep(100);
            }

            try {
                this.connection = (StreamConnection) Connector.open(url,
                        Connector.READ_WRITE, true);
                // lastHost is recorded only after a successful open.
                this.lastHost = this.serverHost;
            } catch (Exception e) {
                MORANGE.showMessage("ch: " + e, true);

                throw e;
            }
        }

        if (this.connection != null) {
            if (this.getConnectionType() == CONNECTION_HTTP) {
                // HTTP headers must be set before any write, so prepareRequest runs here.
                this.prepareRequest((HttpConnection) this.connection);
            }

            return;
        }

        MORANGE.logMessage("Could not connect to server.");

        throw new Exception("Connection error.");
    }

    /**
     * stop clears both flags and ends the session. stopReceiving clears only ready, so run sees
     * active still set and tries to relogin.
     */
    public final void stop() {
        this.clearFlags(3);
    }

    public final void stopReceiving() {
        this.clearFlags(1);
    }

    // bit 2 clears active, bit 1 clears ready
    private void clearFlags(int mask) {
        if ((mask & 2) != 0) {
            this.active = false;
        }

        if ((mask & 1) != 0) {
            this.ready = false;
        }

        synchronized (this.pendingPackets) {
            this.pendingPackets.notifyAll();
        }

        this.packetDispatcher.reset();
    }

    public final boolean isStopped() {
        // The session is stopped only when both flags are clear and the worker has exited.
        if (!this.active && !this.ready && this.worker == null) {
            return true;
        }

        return false;
    }

    /**
     * Refuses without credentials or while a worker exists; synchronized so that two callers
     * cannot both create a worker.
     */
    public final synchronized boolean start() {
        if (StringUtil.isEmpty(this.username) || StringUtil.isEmpty(this.password)) {
            return false;
        }

        if (this.worker != null) {
            return false;
        }

        this.active = true;
        this.worker = new Thread(this);
        this.worker.start();

        return true;
    }

    /**
     * Sleeps until the queue is notified, then writes everything queued. An IOException ends the
     * loop, and run then resets and tries to relogin.
     */
    private void runSocketLoop() {
        packetDispatcher.begin();

        while (this.ready && this.active) {
            synchronized (this.pendingPackets) {
                if (this.pendingPackets.isEmpty()) {
                    try {
                        this.pendingPackets.wait();
                    } catch (Exception e) {
                    }
                }
            }

            try {
                this.flushPending(this.pendingPackets);
            } catch (IOException e) {
                MORANGE.showMessage("rt: " + e, true);

                break;
            }
        }
    }

    /**
     * Each cycle waits up to pollInterval or until notified, opens a POST, moves the queue into
     * workQueue and undone, appends the heartbeat, writes, then dispatches every packet in the
     * response. tries starts at 4 and drops by one per IOException; success resets it.
     */
    private void runHttpLoop() {
        int maxTries = 5;
        int tries = maxTries - 1;
        this.activeRequests = 0;
        this.pollInterval = wapInterval;
        Vector workQueue = new Vector();
        Vector undone = new Vector();

        while (this.ready && this.active) {
            if (this.ready) {
            } else {
                break;
            }

            if (!this.active) {
                break;
            }

            long interval = this.pollInterval;

            synchronized (this.pendingPackets) {
                if (this.pendingPackets.isEmpty()) {
                    if (!this.ready || !this.active) {
                        break;
                    }

                    try {
                        this.pendingPackets.wait(interval);
                    } catch (Exception e) {
                    }
                }
            }

            if (!this.ready) {
                break;
            }

            if (!this.active) {
                break;
            }

            try {
                this.openConnection(null);
            } catch (Exception e) {
                continue;
            }

            while (true) {
                synchronized (this.pendingPackets) {
                    if (this.pendingPackets.isEmpty()) {
                        break;
                    }
                }

                synchronized (this.pendingPackets) {
                    workQueue.addElement(this.pendingPackets.firstElement());
                    undone.addElement(this.pendingPackets.firstElement());
                    this.pendingPackets.removeElementAt(0);
                }
            }

            workQueue.size();
            System.currentTimeMillis();
            workQueue.addElement(heartbeat);

            int totalSize = 0;

            for (int k = 0; k < workQueue.size(); k++) {
                byte[] block = (byte[]) workQueue.elementAt(k);
                // With packets of 20 and 10 bytes plus a heartbeat of H bytes, totalSize is 24 +
                // 14 + (4 + H).
                totalSize += 4 + block.length;
            }

            HttpConnection http = (HttpConnection) this.connection;

            try {
                http.setRequestProperty("Content-Length", String.valueOf(totalSize));
                this.flushPending(workQueue);

                if (this.outputStream != null) {
                    this.outputStream.flush();
                }

                http.getResponseCode();
                String cookieBefore = this.sessionCookie;
                this.readResponseHeaders(http);
                Packet packet;

                while ((packet = this.readPacket()) != null) {
                    this.packetDispatcher.dispatch(packet);
                }

                // an unchanged cookie means the server keeps the session
                if (StringUtil.isSameText(this.sessionCookie, cookieBefore)) {
                    // The poll is complete, so its copies in undone are no longer needed.
                    this.disconnect();
                    undone.removeAllElements();
                    tries = maxTries - 1;

                    continue;
                }

                MORANGE.logMessage("Http: Disconnected by server.");

                break;
            } catch (IOException e) {
                MORANGE.showMessage("rh: " + e, true);

                // unsent packets are requeued from undone below
                workQueue.removeAllElements();

                synchronized (this.pendingPackets) {
                    // Re-inserting from the last element to position 0 restores the original order
                    // at the head of the queue.
                    while (!undone.isEmpty()) {
                        this.pendingPackets.insertElementAt(undone.lastElement(), 0);
                        undone.removeElementAt(undone.size() - 1);
                    }
                }

                this.disconnect();

                // Counting down from 4, the fifth consecutive failure reaches 0, clears ready and
                // ends the loop.
                if (tries <= 0) {
                    this.stopReceiving();
                }

                --tries;
            }
        }
    }

    /**
     * Exits at once when the initial login fails. Otherwise it sends packet 29 with the user agent
     * block, then repeats the transport loop, a reset and up to three relogins one second apart.
     */
    public final void run() {
        if (!this.performInitialLogin()) {
            this.worker = null;

            return;
        }

        ByteArrayOutputStream raw = new ByteArrayOutputStream();

        try {
            StreamUtil.writeBlock(raw, StringUtil.encodeUtf8(MORANGE.instance.userAgent));
        } catch (Exception e) {
        }

        byte[] userAgentData = raw.toByteArray();
        this.sendPacket(new Packet(29, new PacketPayload(userAgentData)));
        this.app.tickComponents();
        // The post-decrement test runs the outer loop at most 101 times (from 100 down to 0).
        int offlineRetries = 100;

        while (this.active && offlineRetries-- >= 0) {
            MORANGE.requestStatusUpdate();
            MORANGE.requestStatusUpdateIfReady();

            this.ready = true;

            if (this.getConnectionType() == CONNECTION_SOCKET) {
                this.runSocketLoop();
            } else if (this.getConnectionType() == CONNECTION_HTTP) {
                this.runHttpLoop();
            }

            this.resetState();
            String failureMessage = Localizer.getString("Unable to connect to server.") + " "
                + Localizer.getString("Please check network connection.");
            int attempt = 0;

            while (attempt < 3 && this.active) {
                MORANGE.logMessage("Relogin: " + (attempt + 1));

                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }

                // A null from performRelogin means success, so the outer loop resumes the
                // transport.
                if (!this.active || (failureMessage = performRelogin()) == null) {
                    break;
                }

                ++attempt;
            }

            // After three failed relogins, the last message is shown and the worker ends.
            if (this.active && !StringUtil.isEmpty(failureMessage)) {
                this.handleFailure(failureMessage, false);

                break;
            }
        }

        this.worker = null;
    }

    /**
     * Each poll is a POST with the cookie header (a fixed placeholder before any cookie) and
     * Connection: Close, so every cycle needs a new connection. A proxied request names lastHost
     * in X-Online-Host.
     */
    private void prepareRequest(HttpConnection http)
            throws IOException {
        http.setRequestMethod("POST");
        http.setRequestProperty(
            "mrgkie",
            StringUtil.isEmpty(this.sessionCookie) ? "00000000000000000000000000000000"
                                                   : this.sessionCookie);
        http.setRequestProperty("Accept", "*/*");
        http.setRequestProperty("Content-Type", "application/octet-stream");
        http.setRequestProperty("Connection", "Close");

        if (!StringUtil.isEmpty(this.getProxyUrl())) {
            http.setRequestProperty("X-Online-Host", this.lastHost);
        }
    }

    /**
     * Updates the cookie and lastHost from the headers, then returns the status code.
     */
    private int readResponseHeaders(HttpConnection con)
            throws IOException {
        String cookie;

        if (!StringUtil.isEmpty(cookie = con.getHeaderField("Set-mrgkie"))
                && !cookie.equals(this.sessionCookie)) {
            this.sessionCookie = cookie;
            MORANGE.logMessage("Cookie received.");
        }

        String host;

        if (!StringUtil.isEmpty(host = con.getHeaderField("Host"))) {
            this.lastHost = host;
            MORANGE.logMessage("Host: " + host);
        }

        return con.getResponseCode();
    }

    /**
     * The writer is created on the first write to each connection.
     */
    private void writePacket(byte[] data)
            throws IOException {
        synchronized (this.sendLock) {
            if (this.outputStream == null) {
                this.outputStream = new PacketWriter(
                    ((StreamConnection) this.connection).openOutputStream(),
                    this.connection, this.connectionType);
            }

            MORANGE.logMessage("<< " + data.length + " bytes.");
            StreamUtil.writeAll(this.outputStream, data);
            MORANGE.logMessage("<< " + data.length + " bytes sent.");
        }
    }

    public final void sendHeartbeat() {
        // Only sockets need explicit heartbeats, and only while logged in; HTTP sends one with
        // every poll.
        if (this.getConnectionType() == CONNECTION_SOCKET && this.loginState == 1) {
            this.saveOrQueue(heartbeat, 0);
        }
    }

    public final void setCredentials(String user, String pass) {
        // The username is lowercased so the PASSWORD_ settings keys stay consistent.
        this.username = user.toLowerCase();
        this.password = pass;
    }

    /**
     * Disposes the current screen, stops all tasks, shows the alert and resets the session. It
     * forces a relogin when asked, and also when no screen or a LoginScreen is showing.
     */
    private void handleFailure(String message, boolean forceLogout) {
        Config current = Config.instance.activeScreen;
        current.dispose();

        app.taskManager.stopAll();

        StreamUtil.showAlert(Config.instance.activeScreen, message, true);
        this.resetState();

        if (forceLogout) {
            app.relogin();
        }

        current = Config.instance.activeScreen;

        if (current == null || (current instanceof LoginScreen)) {
            MORANGE.instance.relogin();
        }
    }

    // tries each configured server until one answers the login
    private byte loginToServers(String user, String pass, byte result)
            throws Exception {
        // An exception moves on to the next host, except a SecurityException, which aborts. The
        // first host that returns any login result ends the loop; if every host throws, the
        // passed-in result (4) comes back.
        this.sessionCookie = null;
        String[] hosts = this.getConnectionType() == CONNECTION_HTTP
            ? wapServers : internetServers;

        for (int i = 0; i < hosts.length; i++) {
            try {
                if (MORANGE.platformBridge != null
                        && !MORANGE.platformBridge.isAvailable()) {
                    confirmDialog();
                }

                this.openConnection(hosts[i]);
                result = this.login(user, pass);
            } catch (Exception e) {
                this.lastHost = null;

                if (e instanceof SecurityException) {
                    throw e;
                }

                continue;
            }

            break;

        }

        return result;
    }

    /**
     * With no guard the login is allowed; otherwise the guard's isAllowed decides.
     */
    public final boolean isAuthorized() {
        PlatformBridge listener = this.guard;
        String userRecord = this.username + (
            StringUtil.isEmpty(this.password) ? ""
                                              : (",pwd="
            + new NameEncoder().encode(this.password)));

        if (listener == null) {
            return true;
        }

        return listener.isAllowed();
    }

    /**
     * Marks the session as logging in and maps the login result. 0 continues, 2 clears the saved
     * default user and password, and the other codes throw into the handlers below with a matching
     * message. Returns true only after a successful login.
     */
    private boolean performInitialLogin() {
        int statusCode = 0;
        String failureMessage = Localizer.getString("Unable to connect to server.") + " "
            + Localizer.getString("Please check network connection.");

        try {
            setLoginState(2);

            if (!this.isAuthorized()) {
                this.handleFailure(null, true);

                return false;
            }

            byte code = this.loginToServers(
                this.username, this.password, (byte) 4);
            statusCode = code;
            String message = this.serverMessage;
            this.serverMessage = null;

            switch (code) {
                case 1:
                    failureMessage = Localizer.getString("Unable to connect to server.") + " "
                        + Localizer.getString("Please check network connection.");

                    throw new Exception("Connection failure.");
                case 2:
                    MORANGE.instance.defaultUser = "";
                    Settings.open();
                    Settings.put("DEFAULT_USER", "");
                    Settings.put("PASSWORD_" + this.username, "");

                    if (MORANGE.isInternalUrl(this.username)) {
                        Settings.put("UNREGISTERED_USERNAME", "");
                    }

                    Settings.close();
                    failureMessage = StringUtil.defaultIfEmpty(message,
                        Localizer.getString("Unable to login.") + " "
                        + Localizer.getString("Please check username and password."));
                    this.handleFailure(failureMessage, true);

                    return false;

                case 3:
                case 5:
                    failureMessage = StringUtil.defaultIfEmpty(message,
                        Localizer.getString("Server is under maintenance.")
                        + " "
                        + Localizer.getString("Please try again later."));

                    throw new Exception("Server maintenance.");
                case 4:
                    failureMessage = Localizer.getString("Unable to connect to server.") + " "
                        + Localizer.getString("Please check network connection.");

                    throw new Exception("Connection timeout.");
                case 6:
                    failureMessage = StringUtil.defaultIfEmpty(message,
                        Localizer.getString("This account has been disabled."));

                    throw new Exception("Account disabled.");
                default:
                    break;
            }
        } catch (SecurityException e) {
            this.app.log.error("Login: " + e);
            failureMessage = Localizer.getString("Connection failed. Please restart Morange and give it permission to access network.");
            this.handleFailure(failureMessage, false);

            return false;
        } catch (Exception e) {
            this.app.log.error("Login: " + e);
            Config current = Config.instance.activeScreen;
            // Forces a relogin only when the active ItemScreen has no items.
            this.handleFailure(failureMessage,
                current instanceof ItemScreen
                && ((ItemScreen) current).items.isEmpty());

            // no server answered: the network-error screen (with the mirror page and Retry)
            if (statusCode == 1 || statusCode == 4) {
                MORANGE.showNetworkError();
            }

            return false;
        }

        // After an HTTP login without a bsuValue, the agents are parsed from the AGENTS property
        // (default "/agents"); parse errors are ignored, and the list is rebuilt and shuffled.
        if ((this.getConnectionType() == CONNECTION_HTTP)
                && StringUtil.isEmpty(MORANGE.instance.bsuValue)) {
            String discovered = null;

            try {
                discovered = AgentParser.parse(
                    this.app.getPropertyOrDefault("AGENTS", "/agents"));
            } catch (Throwable t) {
            }

            if (!StringUtil.isEmpty(discovered)) {
                if (this.agentList == null) {
                    this.agentList = new Vector();
                } else {
                    this.agentList.removeAllElements();
                }

                String[] tokens = StringUtil.split(discovered, ",");

                for (int i = 0; i < tokens.length; i++) {
                    this.agentList.addElement(tokens[i]);
                }

                this.shuffleAgents();
            }
        }

        // The credentials that worked are kept on the app and saved under PASSWORD_ plus the
        // username.
        this.app.currentUser = this.username;
        this.app.password = this.password;
        Settings.put("PASSWORD_" + this.username, this.password);
        String verifiedMobile = Settings.getWithDefault("VERIFIED_MOBILE_" + this.username, "");
        // home after the login, unless the login sends what the user wrote offline in a chat he is still in
        if (!(Config.instance.activeScreen instanceof ChatWindow)) {
            MainMenu.getInstance().showHome();
        }

        try {
            this.sendSavedPackets(this.username);
        } catch (Exception ex) {
            app.log.info("SendPendingData: " + ex);
        }

        // Saved offline packets are queued before onLoginSucceeded runs.
        app.onLoginSucceeded();

        return true;
    }

    /**
     * Uses the same result mapping as performInitialLogin but returns the failure message, or null
     * on success. Only wrong credentials call handleFailure here; run handles the other failures
     * after three attempts.
     */
    private String performRelogin() {
        String failureMessage = Localizer.getString("Unable to connect to server.") + " "
            + Localizer.getString("Please check network connection.");

        try {
            setLoginState(2);

            byte code = this.loginToServers(
                this.username, this.password, (byte) 4);
            String message = this.serverMessage;
            this.serverMessage = null;

            switch (code) {
                case 1:
                    failureMessage = Localizer.getString("Unable to connect to server.") + " "
                        + Localizer.getString("Please check network connection.");

                    throw new Exception("Connection failure.");
                case 2:
                    MORANGE.instance.defaultUser = "";
                    Settings.open();
                    Settings.put("DEFAULT_USER", "");
                    Settings.put("PASSWORD_" + this.username, "");
                    Settings.close();
                    failureMessage = StringUtil.defaultIfEmpty(message,
                        Localizer.getString("Unable to login.") + " "
                        + Localizer.getString("Please check username and password."));
                    this.handleFailure(failureMessage, true);

                    return failureMessage;
                case 3:
                case 5:
                    failureMessage = StringUtil.defaultIfEmpty(message,
                        Localizer.getString("Server is under maintenance.")
                        + " "
                        + Localizer.getString("Please try again later."));

                    throw new Exception("Server maintenance.");
                case 4:
                    failureMessage = Localizer.getString("Unable to connect to server.") + " "
                        + Localizer.getString("Please check network connection.");

                    throw new Exception("Connection timeout.");
                case 6:
                    failureMessage = StringUtil.defaultIfEmpty(message,
                        Localizer.getString("This account has been disabled."));

                    throw new Exception("Account disabled.");
                default:
                    break;
            }
        } catch (SecurityException e) {
            this.app.log.error("Login: " + e);
            failureMessage = Localizer.getString("Connection failed. Please restart Morange and give it permission to access network.");

            return failureMessage;
        } catch (Exception e) {
            this.app.log.error("Login: " + e);

            return failureMessage;
        }

        try {
            // Packets saved during the outage are queued once the relogin succeeds.
            this.sendSavedPackets(this.username);
        } catch (Exception ex) {
            app.log.info("SendPendingData: " + ex);
        }

        return null;
    }
}
