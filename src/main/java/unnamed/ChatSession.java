package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// File transfers of the community chat (on the community service): incoming offers, chunk requests and replies, outgoing offers.
public final class ChatSession {
    private static ChatSession instance;

    // transferId -> IncomingFileTransfer
    public Hashtable transfers = new Hashtable();

    public static synchronized ChatSession getInstance() {
        if (instance == null) {
            instance = new ChatSession();
        }
        return instance;
    }

    // forgets the transfers of a friend whose chat history is cleared
    public static void clearHistory(ChatEntry entry) {
        Hashtable transfers = getInstance().transfers;
        synchronized (transfers) {
            Vector ids = new Vector();
            for (Enumeration e = transfers.keys(); e.hasMoreElements();) {
                Object id = e.nextElement();
                if (((IncomingFileTransfer) transfers.get(id)).app == entry) {
                    ids.addElement(id);
                }
            }
            for (int i = 0; i < ids.size(); i++) {
                ((IncomingFileTransfer) transfers.get(ids.elementAt(i))).cancel();
            }
        }
    }

    // sub 2 [transferId, code] or 4 [sessionId, transferId, position, chunkSize]
    public static void send(byte type, Vector values, IncomingFileTransfer transfer) {
        FriendManager.sendPacket(type, values, null, type == 4 ? 0 : 2, transfer);
    }

    // sub 3 to the server: i32 friendId, str16 transferId, str16 file name, bin32 content
    public final void offer(ChatEntry to, String fileName, byte[] data) {
        Vector values = new Vector();
        values.addElement(new Integer(to.getId()));
        values.addElement(StreamUtil.newRequestId());
        values.addElement(StringUtil.nullToEmpty(fileName));
        values.addElement(data);
        FriendManager.sendPacket((byte) 3, values, null, 2, null);
    }

    public final void store(byte type, Vector values) {
        if (type == 3) {
            ChatEntry from = ChatInterface.getInstance().findById(((Integer) values.elementAt(0)).intValue());
            if (from == null) {
                return;
            }
            String transferId = (String) values.elementAt(1);
            if (transfers.containsKey(transferId)) {
                return;
            }
            new IncomingFileTransfer(from, transferId, (String) values.elementAt(2), ((Integer) values.elementAt(3)).intValue(), (byte[]) values.elementAt(4), ((Byte) values.elementAt(5)).byteValue() != 0);
            return;
        }
        if (type == 4) {
            IncomingFileTransfer transfer = (IncomingFileTransfer) transfers.get(values.elementAt(0));
            if (transfer == null) {
                return;
            }
            synchronized (transfer.lock) {
                transfer.peerStatus = ((Byte) values.elementAt(1)).byteValue();
                transfer.chunk = (byte[]) values.elementAt(2);
                transfer.lock.notifyAll();
            }
        }
    }

    // the caller wakes the transfer's waiting thread itself (cancelWithReason), after it set why
    public final void unregister(String transferId) {
        transfers.remove(StringUtil.nullToEmpty(transferId));
    }

    // the connection is gone: wake every waiting transfer as timed out (the saved path keeps it resumable)
    public final void close() {
        synchronized (transfers) {
            for (Enumeration e = transfers.elements(); e.hasMoreElements();) {
                IncomingFileTransfer transfer = (IncomingFileTransfer) e.nextElement();
                synchronized (transfer.lock) {
                    transfer.peerStatus = 6;
                    transfer.lock.notifyAll();
                }
            }
            transfers.clear();
        }
    }
}
