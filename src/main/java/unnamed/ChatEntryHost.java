package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public interface ChatEntryHost extends Labeled {
    Object createEntry(String s1, String s2, boolean b, Object o1);
    void setTitle2(Object o1, String s, String s1);
    void setSubtitle(Object o1, String s);
    void setAvatar(Object o1, Image image, byte[] buf, boolean b);
    void setOnline(Object o1, boolean b);
    void showEntry(Object o1);
    Object findEntry(String s, Object o1);
    void setStatus(Object o1, String s, int i);
    void setMembers(Object o1, Vector v);
    void setDetail(Object o1, String s);
    void setHighlighted(Object o1, boolean b);
    void setFlag(Object o1, byte b);
    void refreshEntry(Object o1);
}
