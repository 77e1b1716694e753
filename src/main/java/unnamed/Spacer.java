package unnamed;

import javax.microedition.lcdui.Font;

// Empty room in a page row: a fixed width on the current line, or a thin full-width line.
public final class Spacer extends Element {
    private int spaceWidth;
    private boolean fullWidth;

    public Spacer(ItemScreen screen) {
        super(screen, 0);
    }

    public final Spacer setWidth(int width) {
        this.spaceWidth = width;
        return this;
    }

    public final Spacer setFullWidth(boolean fullWidth) {
        this.fullWidth = fullWidth;
        return this;
    }

    public final void layout(Font font, short x, int y, short left,
            int bottom, short width, int[] out) {
        if (fullWidth) {
            this.x = left;
            this.y = Math.max(y, bottom);
            this.width = width;
        } else {
            this.x = x;
            this.y = y;
            this.width = (short) Math.min(spaceWidth, left + width - x);
        }
        this.top = this.y;
        out[0] = this.x + this.width;
        out[1] = this.y;
        out[2] = Math.max(bottom, this.y + getContentHeight());
        if (fullWidth || (flags & 2) != 0) {
            out[0] = left;
            out[1] = out[2];
        }
    }

    public final int getContentHeight() {
        return fullWidth ? 2 : 0;
    }

    public final Element duplicate(String name) {
        Spacer copy = new Spacer(screen);
        copy.spaceWidth = spaceWidth;
        copy.fullWidth = fullWidth;
        return copy;
    }
}
