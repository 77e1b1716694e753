package unnamed;

import Main.MORANGE;

import java.util.Hashtable;

/** Routes received service packets to the loader registered for their service; in socket mode it also runs the reader thread. */
public final class PacketDispatcher implements Runnable, ConnectionConstants {
    private ServerSession session;
    private Hashtable loaders = new Hashtable();
    // a reader thread runs only while its generation is current
    private int generation;

    public PacketDispatcher(ServerSession session) {
        this.session = session;
    }

    public final void register(int serviceType, StreamLoader loader) {
        this.loaders.put(new Integer(serviceType), loader);
    }

    // starts reading packets from the session's connection
    public final synchronized void begin() {
        ++this.generation;
        new Thread(this).start();
    }

    // stops the reader of the current connection
    public final synchronized void reset() {
        ++this.generation;
    }

    private synchronized boolean isCurrent(int gen) {
        return gen == this.generation;
    }

    public final void run() {
        int gen;

        synchronized (this) {
            gen = this.generation;
        }

        try {
            while (this.isCurrent(gen)) {
                Packet packet = this.session.readPacket();

                if (packet != null && this.isCurrent(gen)) {
                    this.dispatch(packet);
                }
            }
        } catch (Exception e) {
            if (this.isCurrent(gen)) {
                MORANGE.logMessage("PD.R: " + e);
            }
        }

        if (this.isCurrent(gen)) {
            this.session.stopReceiving();
        }
    }

    public final void dispatch(Packet packet) {
        if (packet.type != PACKET_SERVICE) {
            return;
        }

        try {
            packet.readEnvelope();
            int serviceType = packet.getInt((byte) 0);
            StreamLoader loader = (StreamLoader) this.loaders.get(new Integer(serviceType));

            if (loader == null) {
                MORANGE.logMessage("PD.D: no service " + serviceType);

                return;
            }

            Record record = loader.read(serviceType, packet.stream);

            if (record != null) {
                loader.store(packet.getStr((byte) 0), record);
            }
        } catch (Exception e) {
            MORANGE.logMessage("PD.D: " + e);
        }
    }
}
