package unnamed;

import java.io.IOException;
import java.io.InputStream;

// A hidden page element carrying a named note (event handler text) for the page's handlers.
public final class NoteElement extends Element implements Selectable {
    private String text;

    public NoteElement(ItemScreen screen) {
        super(screen, 0);
    }

    public NoteElement(ItemScreen screen, InputStream in) throws IOException {
        this(screen);
        StreamUtil.readFields(in, this);
    }

    public final String getText() {
        return StringUtil.nullToEmpty(text);
    }

    public final String getProperty(String property) {
        if (StringUtil.equalsMaybeIgnoreCase("text", property, true)) {
            return getText();
        }
        return super.getProperty(property);
    }

    public final void setProperty(String property, String value) {
        if (StringUtil.equalsMaybeIgnoreCase("text", property, true)) {
            text = value;
        } else {
            super.setProperty(property, value);
        }
    }

    public final void readField(byte id, byte[] data) throws IOException {
        switch (id) {
        case 1:
            setId(StringUtil.decodeUtf8(data));
            return;
        case 2:
            text = StringUtil.decodeUtf8(data);
            return;
        default:
            super.readField(id, data);
        }
    }

    public final Element duplicate(String name) {
        NoteElement copy = new NoteElement(screen);
        copy.text = text;
        return copy;
    }
}
