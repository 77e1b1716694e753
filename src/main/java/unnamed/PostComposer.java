package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

// Text input box of a page: shows its text (or a hint) and edits it in a TextEntryBox when activated.
public final class PostComposer extends Element implements ViewListener {
    private String title;
    private String hint;
    private String text;
    private int lines;
    private int maxSize;
    private int constraints;
    private boolean extras;
    private int textColor;
    private ViewListener target;
    private String leftCommandLabel;
    private int gradientStart = -1;
    private int gradientEnd = -1;
    private int boxHeight;

    public PostComposer(ItemScreen screen, String title, String hint,
            String text, int lines, int maxSize, int constraints,
            boolean extras, int textColor) {
        super(screen, 3);
        this.title = title;
        this.hint = hint;
        this.text = text;
        this.lines = lines < 1 ? 1 : lines;
        this.maxSize = maxSize < 0 ? 1000 : maxSize;
        this.constraints = constraints;
        this.extras = extras;
        this.textColor = textColor;
    }

    // a composer whose page also receives the submitted text
    public PostComposer(ItemScreen screen, String title, String hint,
            String text, int maxSize, int constraints, boolean extras,
            int textColor) {
        this(screen, title, hint, text, 1, maxSize, constraints, extras,
                textColor);
        if (screen instanceof ViewListener) {
            target = (ViewListener) screen;
        }
    }

    // a text field of a page form (element kind 8): 1 name, 2 text, 3 label, 4 maximum length
    public PostComposer(ItemScreen screen, InputStream in) throws IOException {
        this(screen, null, null, null, 1, -1, 0, false, -1);
        StreamUtil.readFields(in, this);
    }

    public final void readField(byte id, byte[] data) throws IOException {
        switch (id) {
        case 1:
            setName(StringUtil.decodeUtf8(data));
            return;
        case 2:
            text = StringUtil.decodeUtf8(data);
            return;
        case 3:
            title = StringUtil.decodeUtf8(data);
            return;
        case 4:
            maxSize = StreamUtil.toInt(data);
            return;
        default:
            super.readField(id, data);
        }
    }

    public final String getText() {
        return StringUtil.nullToEmpty(text);
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setLeftCommandLabel(String label) {
        leftCommandLabel = label;
    }

    public final void setProperty(String property, String value) {
        if (StringUtil.equalsMaybeIgnoreCase("textOnEmpty", property, true)) {
            hint = value;
        } else if (StringUtil.equalsMaybeIgnoreCase("bgGradientStart", property, true)) {
            gradientStart = StringUtil.parseInt(value, 16, gradientStart);
        } else if (StringUtil.equalsMaybeIgnoreCase("bgGradientEnd", property, true)) {
            gradientEnd = StringUtil.parseInt(value, 16, gradientEnd);
        } else if (StringUtil.equalsMaybeIgnoreCase("text", property, true)) {
            text = value;
        } else {
            super.setProperty(property, value);
        }
    }

    public final String getProperty(String property) {
        if (StringUtil.equalsMaybeIgnoreCase("text", property, true)) {
            return getText();
        }
        return super.getProperty(property);
    }

    public final boolean isSelectable() {
        return isVisible();
    }

    public final String getValueString() {
        return getText();
    }

    // opens the text entry box
    public final void activate() {
        TextEntryBox box = new TextEntryBox(StringUtil.defaultIfEmpty(title,
                StringUtil.nullToEmpty(hint)), getText(), maxSize,
                constraints == 0 ? TextField.ANY : constraints);
        box.setExtrasEnabled(extras);
        box.setListener(this);
    }

    public final void onTextSubmitted(String text, Object tag) {
        this.text = text;
        if (target != null) {
            target.onTextSubmitted(text, tag);
        }
    }

    // called by the entry box once the text is in: the page may act on it
    public final void finish() {
        if (screen != null) {
            screen.notifyItemSelected(this);
            screen.onDone();
        }
    }

    private String shownText() {
        String s = getText();
        if ((constraints & TextField.PASSWORD) != 0) {
            return StringUtil.repeat('*', s.length());
        }
        return s;
    }

    public final void layout(Font font, short x, int y, short left,
            int bottom, short width, int[] out) {
        this.x = left;
        this.y = Math.max(y, bottom);
        this.top = this.y;
        this.width = width;
        int lineHeight = font.getHeight();
        boxHeight = lines * lineHeight + 6;
        if (!StringUtil.isEmpty(title)) {
            boxHeight += lineHeight + 2;
        }
        out[0] = left;
        out[1] = out[2] = this.y + boxHeight + 2;
    }

    public final int getContentHeight() {
        return boxHeight + 2;
    }

    public final void paint(Graphics g, int left, int top, int viewHeight,
            int scrollY, boolean selected) {
        int px = left + x + 2;
        int py = top + scrollY;
        int w = width - 4;
        Font font = g.getFont();
        int lineHeight = font.getHeight();
        if (!StringUtil.isEmpty(title)) {
            g.setColor(Colors.TITLE);
            StringUtil.drawTruncated(title, 0, title.length(), w, g, px, py, 0);
            py += lineHeight + 2;
        }
        int h = lines * lineHeight + 6;
        if (gradientStart >= 0 && gradientEnd >= 0) {
            GradientImage.drawGradient(g, px, py, w, h, gradientStart,
                    gradientEnd, false);
        } else {
            g.setColor(0xFFFFFF);
            g.fillRect(px, py, w, h);
        }
        g.setColor(selected ? Colors.focusBorder : Colors.BORDER);
        g.drawRect(px, py, w, h);
        String shown = shownText();
        int labelWidth = 0;
        if (!StringUtil.isEmpty(leftCommandLabel)) {
            labelWidth = font.stringWidth(leftCommandLabel) + 6;
            g.setColor(Colors.SYSTEM_TEXT);
            g.drawString(leftCommandLabel, px + w - labelWidth + 3, py + 3, 0);
        }
        if (StringUtil.isEmpty(shown)) {
            if (!StringUtil.isEmpty(hint)) {
                g.setColor(Colors.SYSTEM_TEXT);
                StringUtil.drawTruncated(hint, 0, hint.length(), w - 6
                        - labelWidth, g, px + 3, py + 3, 0);
            }
            return;
        }
        g.setColor(textColor < 0 ? Colors.textColor : textColor);
        java.util.Vector wrapped = new java.util.Vector();
        new TextRenderer().wrap(shown, wrapped, font, w - 6 - labelWidth,
                w - 6, lines, -1, -1);
        int ly = py + 3;
        for (int i = 0; i < wrapped.size(); i++) {
            Object line = wrapped.elementAt(i);
            if (line instanceof TextRenderer) {
                ((TextRenderer) line).draw(g, shown, px + 3, ly, -1, -1, -1,
                        -1, 0);
                ly += lineHeight;
            }
        }
    }

    public final Element duplicate(String name) {
        PostComposer copy = new PostComposer(screen, title, hint, text, lines,
                maxSize, constraints, extras, textColor);
        copy.target = target;
        copy.leftCommandLabel = leftCommandLabel;
        copy.gradientStart = gradientStart;
        copy.gradientEnd = gradientEnd;
        return copy;
    }
}
