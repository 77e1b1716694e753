package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class TimestampItem extends Element implements DateCallback,
        Selectable {
    private String label, detail;
    private long time;
    private int format, textColor = -1, labelColor = -1, backColor = -1;
    private String formatted;

    private TimestampItem(ItemScreen parent, String label, String detail,
            long time, int format) {
        super(parent, 3);
        this.label = label;
        setDetail(detail);
        this.format = format;
        setTime(time);
    }

    private void setDetail(String value) {
        detail = value == null ? label : value;
    }

    private void setTime(long millis) {
        time = millis;
        if (millis == 0) {
            formatted = "";
        } else if (format == 1) {
            formatted = TimeUtils.formatDate(millis, true);
        } else if (format == 2) {
            formatted = TimeUtils.formatTime(millis, true);
        } else {
            if (format == 3) {
                formatted = TimeUtils.formatDateTime(millis, true,
                        true);
            }
        }
    }

    public final String getValueString() {
        return String.valueOf(time);
    }

    public final int getContentHeight() {
        return Resources.lineHeight + ((StringUtil.isEmpty(label)) ? 0 : Resources.lineHeight) + 4;
    }

    public final int getWidth() {
        return width;
    }

    public final boolean isSelectable() {
        return true;
    }

    public final void paint(Graphics g, int x, int y, int height, int scrollY, boolean focused) {
        x += this.indent + 4;
        y += scrollY;
        int boxWidth = this.width - 8;
        height = Resources.lineHeight;
        if (!StringUtil.isEmpty(label)) {
            TextRenderer.
            drawText(g, label, 0, label.length(), (g.getFont()).stringWidth(label),
            x, y, labelColor < 0 ? Colors.text : labelColor,
            -1, -1, -1, textStyle);
            y += (g.getFont()).getHeight();
        }
        int fg = Colors.text;
        if (focused) {
            fg = Colors.focusedText;
            StreamUtil.
            drawBox(g, x, y, boxWidth, height, Colors.focusFill,
            Colors.focusBorder, Colors.focusShade,
            Colors.focusFill < 0 ? Colors.focusShade : Colors.focusFill);
        } else {
            if (textColor >= 0) {
                fg = textColor;
            }
            StreamUtil.
            drawBox(g, x, y, boxWidth, height, backColor < 0 ? 16777215 : backColor,
            13421772, Colors.boxShade, 16777215);
        }
        x += 4;
        String text = formatted;
        if (!StringUtil.isEmpty(text)) {
            g.setColor(fg);
            StringUtil.
            drawTruncated(text, 0, text.length(), boxWidth - 8, g, x, y, textStyle);
        }
    }

    public final void activate() {
        new DatePickerForm(this.detail, this.format).show(time, this);
    }

    public final void onDateSelected(long millis) {
        setTime(millis);
        this.owner.onDone();
        this.owner.notifyItemDeselected(this);
    }

    public final Element copy(String page) {
        TimestampItem i = new TimestampItem(this.owner, null, null, 0, 1);
        i.backColor = backColor;
        i.detail = detail;
        i.label = label;
        i.labelColor = labelColor;
        i.format = format;
        i.textColor = textColor;
        i.time = time;
        i.formatted = formatted;
        return i;
    }

    public TimestampItem(ItemScreen parent, InputStream in) throws IOException {
        this(parent, null, null, 0, 1);
        super.applyStyle(Element.defaultStyle);
        StreamUtil.readFields(in, this);
    }

    public final void readField(byte type, byte[] data) throws IOException {
        switch (type) {
            case 1:
                setId(StringUtil.
                        decodeUtf8(data));
                break;
            case 2:
                label = StringUtil.decodeUtf8(data);
                break;
            case 3:
                setDetail(StringUtil.
                        decodeUtf8(data));
                break;
            case 4:
                format = StreamUtil.toInt(data);
                break;
            case 5:
                setTime(StreamUtil.toLong(data));
                break;
            case 6:
                labelColor = StreamUtil.toInt(data);
                break;
            case 7:
                backColor = StreamUtil.toInt(data);
                break;
            case 8:
                textColor = StreamUtil.toInt(data);
                break;
            default:
                super.readField(type, data);
        }
    }
}
