package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// One laid-out line of a text item (a range of its text), and the word wrapper that makes them.
public final class TextRenderer {
    // first element of a wrapped line list when the text has to start on a new line
    public static final Object lineBreak = new Object();

    public short width;
    public short x;
    private int start;
    private int end;

    public TextRenderer() {
    }

    private TextRenderer(int start, int end, int width) {
        this.start = start;
        this.end = end;
        this.width = (short) width;
    }

    public final void draw(Graphics g, String text, int left, int y,
            int color, int bgColor, int gradTop, int gradBottom, int flags) {
        drawText(g, text, start, end - start, width, left + x, y, color,
                bgColor, gradTop, gradBottom, flags);
    }

    // Draws text[start, start+length): color/background/gradient -1 = none;
    // flags 0x40 underline, 0x80 bold.
    public static void drawText(Graphics g, String text, int start, int length,
            int width, int x, int y, int color, int bgColor, int gradTop,
            int gradBottom, int flags) {
        if (text == null || length <= 0) {
            return;
        }
        Font font = g.getFont();
        int height = font.getHeight();
        int current = g.getColor();
        if (gradTop >= 0 && gradBottom >= 0) {
            GradientImage.drawGradient(g, x, y, width, height, gradTop,
                    gradBottom, false);
        } else if (bgColor >= 0) {
            g.setColor(bgColor);
            g.fillRect(x, y, width, height);
        }
        g.setColor(color >= 0 ? color : current);
        Font drawFont = font;
        if ((flags & 0x80) != 0) {
            drawFont = Font.getFont(font.getFace(), font.getStyle()
                    | Font.STYLE_BOLD, font.getSize());
            g.setFont(drawFont);
        }
        g.drawSubstring(text, start, length, x, y, Graphics.TOP
                | Graphics.LEFT);
        if ((flags & 0x40) != 0) {
            int lineY = y + drawFont.getBaselinePosition() + 1;
            g.drawLine(x, lineY, x + drawFont.substringWidth(text, start,
                    length) - 1, lineY);
        }
        if (drawFont != font) {
            g.setFont(font);
        }
    }

    // Wraps text[from, to) (-1 = whole text) into lines: the first line may use
    // firstWidth, the others width; maxLines < 0 means no limit.
    public final void wrap(String text, Vector lines, Font font,
            int firstWidth, int width, int maxLines, int from, int to) {
        if (text == null) {
            return;
        }
        int pos = from < 0 ? 0 : from;
        int stop = to < 0 || to > text.length() ? text.length() : to;
        int lineWidth = firstWidth;
        boolean first = true;
        while (pos < stop && (maxLines < 0 || countLines(lines) < maxLines)) {
            int end = fit(text, pos, stop, font, lineWidth);
            if (end == pos) {
                if (first && firstWidth < width) {
                    // nothing fits after the preceding item: continue on a new line
                    lines.addElement(lineBreak);
                    lineWidth = width;
                    first = false;
                    continue;
                }
                end = pos + 1;
            }
            int next = end;
            int lineEnd = end;
            while (lineEnd > pos && text.charAt(lineEnd - 1) == '\n') {
                lineEnd--;
            }
            lines.addElement(new TextRenderer(pos, lineEnd, font
                    .substringWidth(text, pos, lineEnd - pos)));
            while (next < stop && text.charAt(next) == ' ') {
                next++;
            }
            pos = next;
            lineWidth = width;
            first = false;
        }
    }

    private static int countLines(Vector lines) {
        int n = lines.size();
        if (n > 0 && lines.firstElement() == lineBreak) {
            n--;
        }
        return n;
    }

    // end of the longest run from pos that fits in maxWidth, broken after a space or newline
    private static int fit(String text, int pos, int stop, Font font, int maxWidth) {
        int lastBreak = -1;
        int w = 0;
        for (int i = pos; i < stop; i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                return i + 1;
            }
            w += font.charWidth(c);
            if (w > maxWidth) {
                if (c == ' ') {
                    return i;
                }
                return lastBreak > pos ? lastBreak : i;
            }
            if (c == ' ') {
                lastBreak = i + 1;
            }
        }
        return stop;
    }
}
