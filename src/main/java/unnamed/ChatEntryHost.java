/*
 * Declares the user-interface side of a chat. ChatInterface.openChat obtains an implementation
 * from ServiceRegistry, asks it to create an entry from a user id, display name, online flag and
 * binding object, then shows it; the remaining calls update an existing chat object's title,
 * messages, pictures, presence, status, commands, highlight, typing state and pings.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public interface ChatEntryHost extends Labeled {
    Object createEntry(String userId, String displayName, boolean online, Object binding);
    void setChatTitle(Object chat, String title, String subtitle);
    void receiveText(Object chat, String text);
    void receivePicture(Object chat, Image image, byte[] data, boolean incoming);
    void setOnline(Object chat, boolean online);
    void showEntry(Object chat);
    Object findEntry(String userId, Object binding);
    void setStatus(Object chat, String messageId, int status);
    void setCommands(Object chat, Vector commands);
    void setDetail(Object chat, String text);
    void setHighlighted(Object chat, boolean highlighted);
    void setTyping(Object chat, byte state);
    void onPing(Object chat);
}
