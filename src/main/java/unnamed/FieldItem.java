package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Inline image item of a page (picture, smiley, icon), optionally a link; its image may come later from imageUrl.
public final class FieldItem extends Element {
    public Image image;
    public Image secondaryImage;
    public String imageUrl;
    public String secondaryImageUrl;
    public int imageWidth;
    public int imageHeight;
    public boolean inactive;
    public boolean autoWidth;
    public boolean fixedWidth;
    private boolean selectable = true;
    private int maxWidth;
    private int padX;
    private int padY;
    private Vector children;
    private int itemWidth;
    private int itemHeight;

    public FieldItem(ItemScreen screen, Image image) {
        this(screen, image, 0);
    }

    public FieldItem(ItemScreen screen, Image image, int flags) {
        this(screen, image, flags, null, -1);
    }

    public FieldItem(ItemScreen screen, Image image, int flags,
            String imageUrl, int maxWidth) {
        this(screen, null, image, flags, imageUrl, false, 0, 0, 0, 0);
        this.maxWidth = maxWidth;
        setImage(image);
    }

    public FieldItem(ItemScreen screen, String code, Image image, int flags,
            String imageUrl, boolean inactive, int imageWidth,
            int imageHeight, int padX, int padY) {
        super(screen, flags);
        setCode(code);
        this.image = image;
        this.imageUrl = imageUrl;
        this.inactive = inactive;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.padX = padX;
        this.padY = padY;
    }

    public final void setImage(Image image) {
        if (image != null && maxWidth > 0 && image.getWidth() > maxWidth) {
            image = StreamUtil.scaleImage(image, maxWidth);
        }
        this.image = image;
    }

    public final FieldItem withLink(String link) {
        setLink(link);
        return this;
    }

    public final FieldItem withPayload(Object payload) {
        super.withPayload(payload);
        return this;
    }

    public final void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public final boolean isSelectable() {
        return selectable && !inactive && isVisible()
                && (super.isSelectable() || !StringUtil.isEmpty(getCode()));
    }

    public final Vector getChildren() {
        return children;
    }

    private int imageW() {
        int w = image == null ? 0 : image.getWidth();
        return Math.max(w, imageWidth);
    }

    private int imageH() {
        int h = image == null ? 0 : image.getHeight();
        return Math.max(h, imageHeight);
    }

    public final void layout(Font font, short x, int y, short left,
            int bottom, short width, int[] out) {
        itemWidth = imageW() + 2 * padX;
        itemHeight = imageH() + 2 * padY;
        if (fixedWidth || autoWidth && itemWidth > width) {
            itemWidth = width;
        }
        if ((flags & 1) != 0 || x + itemWidth > left + width || x < left) {
            x = left;
            y = bottom;
        }
        this.x = x;
        this.y = y;
        this.top = y;
        this.width = (short) itemWidth;
        out[0] = x + itemWidth;
        out[1] = y;
        out[2] = Math.max(bottom, y + itemHeight);
        if ((flags & 2) != 0) {
            out[0] = left;
            out[1] = out[2];
        }
    }

    public final int getContentHeight() {
        return itemHeight;
    }

    public final int getWidth() {
        return itemWidth;
    }

    public final void paint(Graphics g, int left, int top, int viewHeight,
            int scrollY, boolean selected) {
        paintField(g, left, top, scrollY, selected, itemHeight);
    }

    // draws the image at (left + x, top + scrollY), centred in a row of rowHeight
    public final void paintField(Graphics g, int left, int top, int scrollY,
            boolean selected, int rowHeight) {
        int px = left + x;
        int py = top + scrollY;
        if (selected) {
            g.setColor(Colors.focusBorder);
            g.drawRect(px, py, itemWidth - 1, Math.max(itemHeight, 1) - 1);
        }
        if (image == null || image == Resources.BLANK) {
            return;
        }
        int ix = px + padX + (fixedWidth ? (itemWidth - image.getWidth()) / 2 : 0);
        int iy = py + padY + Math.max(0, (rowHeight - itemHeight) / 2);
        g.drawImage(image, ix, iy, 0);
        if (secondaryImage != null && secondaryImage != Resources.BLANK) {
            g.drawImage(secondaryImage, ix + image.getWidth()
                    - secondaryImage.getWidth(), iy + image.getHeight()
                    - secondaryImage.getHeight(), 0);
        }
    }

    public final Element duplicate(String name) {
        FieldItem copy = new FieldItem(screen, getCode(), image, flags, imageUrl,
                inactive, imageWidth, imageHeight, padX, padY);
        copy.secondaryImage = secondaryImage;
        copy.secondaryImageUrl = secondaryImageUrl;
        copy.autoWidth = autoWidth;
        copy.fixedWidth = fixedWidth;
        copy.maxWidth = maxWidth;
        copy.withPayload(getPayload());
        copy.selectable = selectable;
        return copy;
    }
}
