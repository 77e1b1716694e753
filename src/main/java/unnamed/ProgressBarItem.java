package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Progress bar page item with an optional caption; "animated" shows a moving stripe while work goes on.
public final class ProgressBarItem extends Element {
    private int progress;
    private boolean animated;
    private String caption;
    private int barHeight;
    private int phase;

    public ProgressBarItem(ItemScreen screen) {
        super(screen, 3);
    }

    public final void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public final void setProgress(int percent) {
        progress = Math.max(0, Math.min(100, percent));
    }

    public final void setCaption(String caption) {
        this.caption = caption;
    }

    public final boolean isDone() {
        return progress >= 100;
    }

    public final void layout(Font font, short x, int y, short left,
            int bottom, short width, int[] out) {
        this.x = left;
        this.y = Math.max(y, bottom);
        this.top = this.y;
        this.width = width;
        barHeight = font.getHeight() + 4;
        out[0] = left;
        out[1] = out[2] = this.y + barHeight + 2;
    }

    public final int getContentHeight() {
        return barHeight + 2;
    }

    public final void paint(Graphics g, int left, int top, int viewHeight,
            int scrollY, boolean selected) {
        int px = left + x + 2;
        int py = top + scrollY + 1;
        int w = width - 5;
        g.setColor(0xFFFFFF);
        g.fillRect(px, py, w, barHeight);
        int filled = w * progress / 100;
        GradientImage.drawGradient(g, px, py, filled, barHeight,
                Colors.GRADIENT_FROM, Colors.GRADIENT_TO, false);
        if (animated && !isDone()) {
            phase = (phase + 4) % Math.max(w, 1);
            g.setColor(Colors.TOP_LINE);
            g.fillRect(px + phase, py, Math.min(8, w - phase), barHeight);
        }
        g.setColor(Colors.BORDER);
        g.drawRect(px, py, w, barHeight);
        String text = StringUtil.isEmpty(caption) ? progress + "%" : caption;
        g.setColor(Colors.textColor);
        g.drawString(text, px + (w - g.getFont().stringWidth(text)) / 2,
                py + 2, 0);
    }

    public final Element duplicate(String name) {
        ProgressBarItem copy = new ProgressBarItem(screen);
        copy.progress = progress;
        copy.animated = animated;
        copy.caption = caption;
        return copy;
    }
}
