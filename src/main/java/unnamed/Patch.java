package unnamed;

import javax.microedition.lcdui.Graphics;

// Text segment drawing used by StringUtil.drawTruncated.
public final class Patch {
    public static void drawSegment(Graphics g, String text, int start, int length,
            int width, int x, int y, int color, int bgColor, int gradTop,
            int gradBottom, int flags) {
        TextRenderer.drawText(g, text, start, length, width, x, y, color,
                bgColor, gradTop, gradBottom, flags);
    }
}
