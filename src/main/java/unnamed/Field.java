package unnamed;

import java.util.Vector;

/** Image request of a page: image url and its size constraint (value = u16 width, u16 height). */
public final class Field
{
    public String name;
    public String key;
    public byte[] value;

    public Field(String name, int width, int height)
    {
        this.name = name;
        this.key = name;
        this.value = new byte[] { (byte) (width >> 8), (byte) width, (byte) (height >> 8), (byte) height };
    }

    public static boolean containsName(Vector fields, String name)
    {
        for (int i = 0; i < fields.size(); i++)
        {
            Object o = fields.elementAt(i);
            if (o instanceof Field && StringUtil.isSameText(((Field) o).name, name))
            {
                return true;
            }
        }
        return false;
    }
}
