/*
 * A list row that stacks five text blocks (right side, title, first line, second line, full text)
 * and any child elements in one component vector, next to an optional checkbox, a left thumbnail
 * with a secondary overlay, and a right indicator image. Setters and the string, int and stream
 * property paths change fields and usually set layoutDirty. layout() restyles the blocks on every
 * call but places the components only while that flag is set, then derives the row height from
 * content, images and minLines. paint() draws from the positions and height that the last layout
 * stored, so layout must run after a change and before painting. activate() toggles the checkbox
 * or the expand state, asks for confirmation, or hands the item to its screen.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The items vector is shared by layout, paint and setChildren, and each of them synchronizes on it
 * while reading or changing it.
 */
public final class ListItem2 extends Element implements Selectable, Timestamped {
    private TextItem titleBlock;
    private TextItem rightSideBlock;
    private TextItem firstLineBlock; // first line
    private TextItem secondLineBlock; // second line
    private TextItem fullTextBlock; // full text
    public boolean checked = false; // checkbox state
    private boolean checkEnabled = false; // whether checkbox is enabled
    /**
     * A negative value is passed to each TextItem unchanged, because layout only decrements the
     * line budget while it is non-negative. A positive value also becomes minLines once the first
     * or second line has text.
     */
    public byte maxLines = -1; // maximum number of lines used for rich text layout
    /**
     * Layout turns this into a minimum text height of minLines times Resources.ICON_SIZE. Layout
     * never resets it, so a value copied from maxLines stays after the line texts are cleared.
     */
    private byte minLines = -1; // minimum number of lines used for rich text layout
    /**
     * Both icons are shared by every item, and arrowIcon is compared to them by identity to hold
     * the open or closed state.
     */
    private static final Image collapseIcon = Resources.load(Resources.COLLAPSE);
    private static final Image expandIcon = Resources.load(Resources.EXPAND);
    // left-side image
    private Image image;
    public Image secondaryImage;
    
    /**
     * Written at the end of layout and read by paint and getHeight. It stays stale until the next
     * layout runs.
     */
    public int height; // cached height
    public int bgColor = -1; // background color
    private int borderColor = -1; // border color
   
    private String value; // value
    /**
     * When the item is not highlighted, 1 and 2 add the title flags 4 and 8. Any other value adds
     * no alignment flag.
     */
    private byte textAlign; // text alignment

    /**
     * Bit flags tested below: 0x1 removes the item after the screen handles its command, 0x2
     * highlighted, 0x4 expandable, 0x8 selectable, 0x10 vertically centered, 0x20 read-only, 0x80
     * check mark on the right, 0x100 no default right glyph, 0x200 top-aligned thumbnail.
     */
    private int attributes;

    public long id; // ID
    private int titleColor = -1;
    private int firstLineColor = -1;
    private int secondLineColor = -1;
    private int rightSideColor = -1;
    /**
     * A design width. measureImage raises the bitmap width to it, paint centers a narrower bitmap
     * inside it, and the stream constructor scales a wider bitmap down to it.
     */
    public short imageWidth = 0;
    public short imageHeight = 0;
    private String confirmMessage; // prompt message used for confirm-before-run actions
    /**
     * While this is non-empty and image is still null, isComplete reports false.
     */
    public String imageUrl;
    public String secondaryImageUrl;
    public String rightImageUrl;
    private short rightImageWidth = 0;
    public short rightImageHeight = 0;
    /**
     * Layout shifts left by this amount and takes twice it off the parent width. For example, a
     * parent width of 240 gives a row width of 230.
     */
    private byte xMargin = 5;
    public byte yMargin = 2;
    /**
     * An unselected row gets a gradient only when both values are non-negative. Equal values draw
     * a single-color fill.
     */
    private int bgGradientStart = -1, bgGradientEnd = -1;
    public boolean hideSeparator = false;
    public boolean locked = false;
    
    /**
     * Captured by prepareBlocks from right-side text that starts with "$:". Once set it is never
     * cleared, so every later layout resolves it again even after the visible text has been
     * replaced.
     */
    private String resourceKey;
    /**
     * Also holds the expansion state: expandIcon means open and collapseIcon means closed. A new
     * item starts as expandIcon, so an expandable item reports itself expanded until it is
     * toggled.
     */
    private Image arrowIcon = expandIcon;
    /**
     * Set when readField decodes an image; copy() carries it over.
     */
    public boolean dirty = false; // whether images have changed
    /**
     * Layout appends these to items, and setChildren takes them out again. Holding them here alone
     * does not display them.
     */
    public Vector children = null;
    private Vector items = null; // composed component list
    /**
     * Starts true so the first layout always places the components.
     */
    private boolean layoutDirty = true; // whether relayout is needed

    /**
     * The largest component bottom, measured from the top of the text area, from the last layout
     * that placed components.
     */
    private int contentHeight;
    public boolean titleScrollable = true;
    public Image rightImage;

    /**
     * Every public constructor goes through here, so all five blocks always exist and are never
     * null.
     */
    private ListItem2(ItemScreen screen, String rightSideText, int maxLines, Image image,
            Image secondaryImage) {
        super(screen, 3);
        this.maxLines = (byte) maxLines;
        this.image = image;
        this.secondaryImage = secondaryImage;

        titleBlock = new TextItem(screen, "");
        rightSideBlock = new TextItem(screen, "");
        firstLineBlock = new TextItem(screen, "");
        secondLineBlock = new TextItem(screen, "");
        fullTextBlock = new TextItem(screen, "");

        // component collection, in layout order
        items = new Vector(); // composed components
        // Layout places components in vector order, so the right-side block is placed first on the
        // opening line, before the title and the other blocks.
        items.addElement(rightSideBlock);
        items.addElement(titleBlock);
        items.addElement(firstLineBlock);
        items.addElement(secondLineBlock);
        items.addElement(fullTextBlock);
        setRightSideText(rightSideText);
    }

    public ListItem2(ItemScreen screen) {
        // Every block starts empty and maxLines is -1, so no minimum line count applies until text
        // and a positive maxLines arrive.
        this(screen, null, -1, null, null);
    }

    public ListItem2(ItemScreen screen, String firstLineText, String secondLineText, String rightSideText, int maxLines, Image image, Image secondaryImage) {
        // The line texts are set after the shared setup, because that setup has only just created
        // the blocks.
        this(screen, rightSideText, maxLines, image, secondaryImage);

        setFirstAndSecondLine(firstLineText, secondLineText);
    }

    /**
     * Creates a list item and immediately assigns title and text content.
     *
     * @param screen         parent screen
     * @param title          title text
     * @param firstLineText  first line text
     * @param secondLineText second line text
     * @param rightSideText  right side text
     * @param maxLines       maximum line count
     * @param image          leading image (nullable)
     * @param secondaryImage secondary image (nullable)
     */
    public ListItem2(ItemScreen screen, String title, String firstLineText, String secondLineText, String rightSideText, int maxLines, Image image, Image secondaryImage) {
        this(screen, rightSideText, maxLines, image, secondaryImage);

        setFirstAndSecondLine(firstLineText, secondLineText);

        setTitle(title);
    }

    /**
     * Returns whether this item is currently in expanded state.
     */
    public final boolean isExpanded() {
        // A non-expandable item always reports false, whatever arrowIcon holds.
        if (this.isExpandable()) {
            return this.arrowIcon == expandIcon;
        }
        return false;
    }

    /**
     * Replaces the child items; the old children are removed from the component list
     * and layout is marked dirty.
     */
    public final void setChildren(Vector children) {
        // Old children are taken out of items at once, but the new ones are only stored. The next
        // layout appends them after the existing components, and passing null just drops the
        // children.
        Vector oldChildren;
        // remove old child nodes
        if ((oldChildren = this.children) != null) {
            // Lock order is items first, then the old child vector.
            synchronized (items) {
                synchronized (oldChildren) {
                    for (int i = 0; i < oldChildren.size(); i++) {
                        items.removeElement(oldChildren.elementAt(i));
                    }
                }
            }
        }
        this.children = children;
        this.layoutDirty = true;
    }

    /**
     * Marks this item's layout state as dirty so layout is rebuilt on the next layout pass.
     */
    public final void markLayoutDirty() {
        this.layoutDirty = true;
    }

    /**
     * Sets the left image; layout is marked dirty when its resolved size changes.
     */
    public final void setImage(Image image) {
        // Sizes are compared as measured, not by image identity. With imageWidth 32 and
        // imageHeight 32, swapping one 20x20 bitmap for another keeps both at 32, and no relayout
        // is forced.
        int oldW = getImageWidthResolved(), oldH = getImageHeightResolved();
        this.image = image;
        if (getImageWidthResolved() != oldW
                || getImageHeightResolved() != oldH) {
            markLayoutDirty();
        }
    }

    /**
     * Sets the explicit left image width override, then marks layout dirty.
     */
    public final void setImageWidth(short imageWidth) {
        this.imageWidth = imageWidth;
        this.layoutDirty = true;
    }

    /**
     * An image URL whose bitmap has not arrived yet makes the item incomplete. The result also
     * needs every composed component to be ready.
     */
    public final boolean isComplete() {
        boolean complete = true;
        if ((!StringUtil.isEmpty(imageUrl) && image == null)
                || (!StringUtil.isEmpty(secondaryImageUrl) && secondaryImage == null)) {
            complete = false;
        }
        return complete && ItemScreen.allItemsReady(this.items);
    }

    public final long getTimestamp() {
        // The id doubles as the timestamp.
        return this.id;
    }

    /**
     * Whether this item is highlighted.
     */
    private boolean isHighlighted() {
        return (this.attributes & 0x2) != 0;
    }

    public final boolean isExpandable() {
        return (this.attributes & 0x4) != 0;
    }

    /**
     * Whether this item can be selected by user interaction.
     */
    public final boolean isSelectable() {
        return (this.attributes & 0x8) != 0;
    }

    private boolean isVerticallyCentered() {
        return (this.attributes & 0x10) != 0;
    }

    public final boolean isReadOnly() {
        return (this.attributes & 0x20) != 0;
    }

    /**
     * Whether the full text is expanded into separate components during layout:
     * the item is selectable or its screen is active.
     */
    private boolean expandsFullText() {
        // The screen check guards against a null screen before asking whether it is active.
        return this.isSelectable() || (screen != null && screen.isActive());
    }

    private int getBgColorOrDefault() {
        return (bgColor < 0) ? Colors.DEFAULT_BG : bgColor;
    }

    public final void setTitle(String title) {
        // The change only shows after a new layout, because that is where the blocks are restyled
        // and re-measured.
        titleBlock.setText(title);
        layoutDirty = true;
    }

    public final String getTitle() {
        return titleBlock.text;
    }

    /**
     * Adds new item attributes.
     */
    public final void addAttributes(int newAttributes) {
        this.attributes |= newAttributes;
    }

    /**
     * Removes item attributes.
     */
    private void removeAttributes(int removeAttributes) {
        this.attributes &= ~removeAttributes;
    }

    public final Image getImage() {
        return (image == null) ? Resources.BLANK : image;
    }

    public final void setImageUrl(String url) {
        // Dropping the bitmap makes isComplete report false until a new image is set. setImage
        // marks layout dirty only if the measured size changes.
        this.imageUrl = url;
        this.setImage(null);
    }

    public final Image getSecondaryImage() {
        return secondaryImage == null ? Resources.BLANK : secondaryImage;
    }

    /**
     * Synchronized on the item, unlike the other text setters.
     */
    public final synchronized void setFullText(String newText) {
        fullTextBlock.setText(newText);
        layoutDirty = true;
    }

    private String getFullText() {
        return fullTextBlock.text;
    }

    private void setFirstAndSecondLine(String firstLineText, String secondLineText) {
        firstLineBlock.setText(firstLineText);
        secondLineBlock.setText(secondLineText);
        layoutDirty = true;
    }

    private void setFirstLineText(String firstLineText) {
        firstLineBlock.setText(firstLineText);
        layoutDirty = true;
    }

    private void setSecondLineText(String secondLineText) {
        secondLineBlock.setText(secondLineText);
        layoutDirty = true;
    }

    public final void setRightSideText(String rightSideText) {
        rightSideBlock.setText(rightSideText);
        layoutDirty = true;
    }

    /**
     * Returns this item's right-side text.
     */
    private String getRightSideText() {
        return rightSideBlock.text;
    }

    private boolean isCheckedState() {
        // The public checked field can be true while this returns false, which happens when the
        // checkbox is disabled.
        return checkEnabled ? checked : false;
    }

    /**
     * Sets this item's checked state (applied only when checkbox is enabled).
     */
    private void setCheckedState(boolean checked) {
        // Storing false when the checkbox is disabled keeps the field consistent with
        // isCheckedState.
        this.checked = checkEnabled ? checked : false;
    }

    private int getImageWidthResolved() {
        // A null image goes through getImage, which returns Resources.BLANK, and measureImage
        // counts BLANK as zero, so the design width alone decides the result.
        return measureImage(getImage(), imageWidth, /* horizontal */ true);
    }

    private int getImageHeightResolved() {
        return measureImage(getImage(), imageHeight, /* horizontal */ false);
    }

    /**
     * Returns {@code value} if non-negative, otherwise {@code def}. Shorthand for
     * resolving a color field against a platform default.
     */
    private static int orDefault(int value, int def) {
        return value < 0 ? def : value;
    }

    /**
     * Applies paint colors, layout flags and scrolling to one {@link TextItem}.
     */
    private static void styleBlock(TextItem item, int color, int selectedColor, int flags, boolean scrollable) {
        item.normalColor = color;
        item.selectedColor = selectedColor;
        item.flags = flags;
        item.setScrollable(scrollable);
    }

    public final void setTitleColor(int color) {
        // A negative color is written to the block as is, but the next prepareBlocks replaces it
        // with the default title color.
        this.titleColor = color;
        titleBlock.normalColor = this.titleColor;
    }

    /**
     * Re-applies default text properties (color/selected color/flags/scrolling)
     * and visibility to each composite child text component.
     */
    private void prepareBlocks() {
        // The "$:" check runs before any resolution, so the raw key is captured the first time the
        // right-side text holds it.
        if (StringUtil.startsWithIgnoreCase(rightSideBlock.text, "$:")) {
            resourceKey = rightSideBlock.text;
        }

        // flag 8 selects the column a block is laid out in; the right side takes the other one
        int elementColumnFlag = (this.flags & 8) == 0 ? 0 : 8;
        // Example: if this element's flags include 8, the blocks get column flag 8 and the right
        // side gets 0. Without bit 8 it is the other way round.
        int rightSideColumnFlag = elementColumnFlag == 8 ? 0 : 8;

        styleBlock(this.rightSideBlock,
                orDefault(rightSideColor, 0x8FBAE4),
                Colors.RIGHT_SIDE_SELECTED,
                rightSideColumnFlag,
                true);
        styleBlock(this.titleBlock,
                orDefault(this.titleColor, this.isExpandable() ? Colors.EXPANDED_TITLE : Colors.TITLE),
                Colors.TITLE_SELECTED,
                // highlighted items use flag 4; otherwise textAlign picks the alignment flag
                0x12 | (isHighlighted() ? 4 : elementColumnFlag | (textAlign == 1 ? 4 : (textAlign == 2 ? 8 : 0))),
                this.titleScrollable);
        styleBlock(this.firstLineBlock,
                orDefault(this.firstLineColor, Colors.FIRST_LINE),
                Colors.FIRST_LINE_SELECTED,
                elementColumnFlag | 2, true);
        styleBlock(this.secondLineBlock,
                orDefault(this.secondLineColor, 0x808080),
                Colors.SECOND_LINE_SELECTED,
                elementColumnFlag | 2, true);
        // The full text shares the second line's colors and is the only block that does not
        // scroll.
        styleBlock(this.fullTextBlock,
                orDefault(this.secondLineColor, 0x808080),
                Colors.SECOND_LINE_SELECTED,
                elementColumnFlag | 2, false);

        // Visibility is rebuilt from emptiness on every layout, so clearing a text hides its block
        // at the next layout.
        this.titleBlock.setVisible(!StringUtil.isEmpty(this.titleBlock.text), false);
        this.rightSideBlock.setVisible(!StringUtil.isEmpty(this.rightSideBlock.text), false);
        this.firstLineBlock.setVisible(!StringUtil.isEmpty(this.firstLineBlock.text), false);
        this.secondLineBlock.setVisible(!StringUtil.isEmpty(this.secondLineBlock.text), false);
        this.fullTextBlock.setVisible(!StringUtil.isEmpty(this.fullTextBlock.text), false);
    }

    /**
     * Returns the next position in out: out[0] is parentLeftOffset, and out[1] and out[2] are both
     * the row's bottom (top + height).
     */
    public final void layout(
            Font font,
            short left,
            int top,
            short parentLeftOffset,
            int parentTopOffset,
            short parentWidth,
            int[] out) {
        prepareBlocks();

        // with line text present, maxLines also sets the minimum height
        if ((this.firstLineBlock.hasContent() || this.secondLineBlock.hasContent())
                && this.maxLines > 0) {
            this.minLines = this.maxLines;
        }

        // With no full text the item is treated as vertically centered. The attribute is only
        // added here and never removed.
        if (!this.fullTextBlock.hasContent()) {
            this.attributes |= 0x10;
        }

        // if this node has subnodes, add them
        if (this.children != null) {
            synchronized (items) {
                // The contains check stops repeated layouts from adding the same child twice. New
                // children go after the five blocks in the order of the children vector.
                for (int i = 0; i < this.children.size(); i++) {
                    Object child = this.children.elementAt(i);
                    if (!this.items.contains(child)) {
                        this.items.addElement(child);
                    }
                }
            }
        }

        if (!StringUtil.isEmpty(resourceKey)) {
            String resolvedText = MORANGE.instance.resolveDynamicText(resourceKey);
            // A resolver result equal to the key itself means the text could not be resolved yet,
            // and the item is flagged through setResolved(false).
            if (resourceKey.equals(resolvedText)) {
                setResolved(false);
            }
            // A check-mark result is drawn as an image, not as text. In the left column (flags bit
            // 8 clear), attribute 0x80 makes resolveRightImage return the check icon. Otherwise
            // 0x100 suppresses the right glyph and the check icon becomes the left image.
            if ("✓".equals(resolvedText)) {
                if ((this.flags & 8) == 0) {
                    this.addAttributes(0x80);
                } else {
                    this.addAttributes(0x100);
                    setImage(Resources.load(Resources.CHECK));
                }
                resolvedText = "";
            } else if ((this.flags & 8) == 0) {
                this.removeAttributes(0x80);
            } else {
                this.addAttributes(0x100);
                setImage(null);
            }
            // The resolved text replaces the key in the block, which is why resourceKey has to
            // remember the key.
            rightSideBlock.setText(resolvedText);
            layoutDirty = true;
        }

        this.left = (short) (left + xMargin);

        this.top = top;
        this.width = (short) (parentWidth - xMargin * 2);

        // This local value shadows the imageWidth field and holds the measured width, not the
        // design width.
        int imageWidth = getImageWidthResolved();

        Image rightImage = resolveRightImage();
        int rightImageWidth = getRightImageSpan();
        int checkboxWidth = this.checkEnabled ? getCheckIcon().getWidth() + 4 : 0;
        // Width left for text after the checkbox, thumbnail, right image and padding. Example: row
        // width 230, measured image 32, a 12-pixel check icon and a 10-pixel right image give 230
        // - (36 + 16) - 8 - 12 = 158.
        int textWidth = this.width - (short) ((imageWidth == 0 ? 0 : (imageWidth + 4)) + checkboxWidth) - 8
                - (rightImage == null ? 0 : rightImageWidth + 2);

        if (this.layoutDirty) {
            // drop components derived from the full text in a previous layout
            synchronized (items) {
                // Takes out every component whose getComponent() is the full-text block, so a new
                // expansion does not pile up on the last one. Stepping i back re-checks the
                // element that moved into the removed slot.
                for (int i = 0; i < items.size(); i++) {
                    Element item = (Element) items.elementAt(i);
                    if (item.getComponent() == fullTextBlock) {
                        items.removeElementAt(i);
                        i--;
                    }
                }
            }

            // expand the full text into rich components placed after the full text block
            if (this.expandsFullText() && fullTextBlock.hasContent()) {
                // The block itself is hidden, and the components built from its text are inserted
                // right after it.
                fullTextBlock.setVisible(false, false);
                Vector smileys = new Vector();

                String text = fullTextBlock.text;
                // Bit 2 is cleared from the full text's flags before they are passed on.
                Smiley.layoutText(screen, smileys, text, 0, text.length(), fullTextBlock.flags & ~2,
                        fullTextBlock.normalColor, fullTextBlock.backgroundColor, fullTextBlock.getLinkTarget(),
                        true, fullTextBlock);

                synchronized (this.items) {
                    int index = this.items.indexOf(fullTextBlock);
                    // Inserting from the end, each at index + 1, keeps the original order. For a,
                    // b, c, c goes in first, then b before it, then a before b.
                    for (int i = smileys.size() - 1; i >= 0; i--) {
                        this.items.insertElementAt(smileys.elementAt(i), index + 1);
                    }
                }
            }

            this.contentHeight = 0;
            Vector items;
            if ((items = this.items) != null) { // any contents?

                synchronized (items) { // to keep components from changing while in layout
                    // initial line position and column x
                    int lineBottom = 0;
                    int lineY = 0;
                    short windowWidth = (short) textWidth;
                    short rightX = 0;
                    short leftX = 0;
                    // The title gets one line of its own. Example: maxLines 2 with a title gives a
                    // budget of 3. A negative budget means no limit and is never decremented.
                    byte remainingLines = this.maxLines;

                    if (this.titleBlock.hasContent() && remainingLines > 0) {
                        remainingLines++;
                    }
                    // After each component: bounds[0] is the x where the next component on the
                    // same column starts, bounds[1] is the y of the line it ended on, and
                    // bounds[2] is that line's bottom.
                    int[] bounds = new int[3];
                    int currentLineAvailableWidth = windowWidth;
                    for (int i = 0; i < items.size(); i++) {
                        Element component = (Element) items.elementAt(i);
                        if (!component.hasContent()) {
                            continue;
                        }

                        int componentFlags = component.flags;
                        // Flag 1 forces a new line: both column cursors go back to 0, y moves to
                        // the bottom of the previous line, and the full width is available again.
                        if ((componentFlags & 1) != 0) {
                            rightX = leftX = 0;
                            lineY = lineBottom;
                            currentLineAvailableWidth = windowWidth;
                        }
                        boolean floatRight = (componentFlags & 8) != 0;

                        if (component instanceof TextItem) {
                            TextItem textItem = (TextItem) component;

                            textItem.clearLines();

                            textItem.layoutInternal(textItem.getFont(),
                                    floatRight ? rightX : leftX, lineY,
                                    (short) 0, lineBottom,
                                    windowWidth, bounds, currentLineAvailableWidth, remainingLines);

                            // Lines are charged only when the text ended below the line it started
                            // on, and the budget is clamped at 0. Example: a budget of 3 and a
                            // block that wraps to 2 lines leaves 1.
                            if (remainingLines >= 0 && bounds[1] > lineY) {
                                remainingLines -= textItem.getLineCount();
                                if (remainingLines < 0) {
                                    remainingLines = 0;
                                }
                            }
                        } else {
                            component.layout(floatRight ? rightX : leftX, lineY, 0, lineBottom,
                                    windowWidth, bounds);
                        }

                        if (floatRight) {
                            rightX = (short) bounds[0];
                        } else {
                            leftX = (short) bounds[0];
                        }
                        // On the same line the component's width is subtracted. After a wrap the
                        // remaining width is measured from where it ended. Example: window 158,
                        // ending at x 40 on a new line, leaves 118.
                        if (lineY == bounds[1]) {
                            currentLineAvailableWidth -= component.getWidth();
                        } else {
                            currentLineAvailableWidth = windowWidth - bounds[0];
                        }
                        lineY = bounds[1];
                        lineBottom = bounds[2];
                        // The largest bottom is kept, not the last one, because right-floated
                        // parts can reach lower than later ones.
                        this.contentHeight = Math.max(this.contentHeight,
                                component.top + component.getContentHeight());
                    }
                }
            }
            this.layoutDirty = false;
        }

        int minHeight = getImageHeightResolved();

        // A highlighted row has a fixed height of two icon sizes plus twice yMargin, less 2. Its
        // content and images are ignored.
        if (isHighlighted()) {
            this.height = Resources.ICON_SIZE + (yMargin * 2) + Resources.ICON_SIZE - 2;
        } else {
            // Uses the configured rightImageHeight field, 0 by default, not the bitmap's own
            // height.
            int rightImageH = (rightImage == null ? 0 : rightImageHeight);

            // A present left image needs 4 extra pixels. Example: a 32-pixel image and no right
            // image give a minimum of 36.
            minHeight = Math.max(rightImageH, minHeight == 0 ? 0 : minHeight + 4);

            int totalHeight = this.contentHeight;

            // minLines sets a floor of minLines icon sizes. With an icon size of 16, minLines 3
            // gives 48. With content 40 and image minimum 36 the row is 48 + 2 * 2 - 2 = 50 tall
            // at yMargin 2.
            if (this.minLines > 0) {
                totalHeight = Math.max(this.contentHeight,
                        (this.minLines > 0 ? Resources.ICON_SIZE : 0)
                        + (this.minLines > 1 ? (this.minLines - 1) * Resources.ICON_SIZE : 0));
            }

            this.height = Math.max(minHeight, totalHeight) + (yMargin * 2) - 2;
        }

        out[1] = out[2] = this.top + this.height;
        out[0] = parentLeftOffset;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getWidth() {
        return this.width;
    }

    /**
     * Whether activating this item has an effect: it has a link target,
     * is expandable or has an enabled checkbox.
     */
    public final boolean hasAction() {
        return !StringUtil.isEmpty(this.getLinkTarget()) || isExpandable() || checkEnabled;
    }

    /**
     * Checked in order: checkbox toggle, expand toggle, confirmation dialog, then the screen's
     * command handler. Only the first that applies runs.
     */
    public final void activate() {
        if (this.checkEnabled) {
            this.setCheckedState(!this.isCheckedState());
            screen.notifyItemDeselected(this);
            screen.requestRepaint();
            ItemScreen.invalidate();
        } else if (this.isExpandable()) {
            // Flipping the shared icon is what changes isExpanded and the isOpen property.
            this.arrowIcon = this.arrowIcon == collapseIcon ? expandIcon : collapseIcon;
            screen.notifyItemDeselected(this);
            screen.onDone();
        } else if (!StringUtil.isEmpty(this.confirmMessage)) {
            Vector items = new Vector();
            // Only the "Yes" command carries this item, so only that answer refers back to the
            // row.
            MenuCommand yes = new MenuCommand(2,
                    "Yes", 1, 0, this);
            MenuCommand no = new MenuCommand(3,
                    "No", 1, 1, null);

            items.addElement(yes);
            items.addElement(no);
            screen.showDialog(confirmMessage, null, items, 0);
        } else {
            if (screen.handleItemCommand(this)) {
                // Attribute 0x1 removes the row only when the screen reports that it handled the
                // command.
                if ((attributes & 1) != 0) {
                    screen.removeItem(this);
                }
            }
        }
    }


    /**
     * Returns the currently displayed checkbox icon based on {@code checked} state.
     */
    private Image getCheckIcon() {
        return Resources.load(isCheckedState() ? Resources.CHECKED_ICON : Resources.UNCHECKED_ICON);
    }

    /**
     * Assigns a right-side image. If span/height changes, or the resolved image
     * appears or goes away, layout is invalidated.
     */
    public final void setRightImage(Image newRightImage) {
        int oldRightImageWidth = getRightImageSpan();
        int oldRightImageHeight = getRightImageHeightResolved();
        // Presence is compared as well, because an image can appear or go away while its measured
        // size stays 0.
        boolean hadRightImage = resolveRightImage() != null;
        this.rightImage = newRightImage;
        if (getRightImageSpan() != oldRightImageWidth
                || getRightImageHeightResolved() != oldRightImageHeight
                || (resolveRightImage() != null) != hadRightImage) {
            markLayoutDirty();
        }
    }

    /**
     * Returns the effective right indicator image width.
     * Uses the arrow icon width as fallback when no explicit width is provided.
     */
    public final short getRightImageWidthValue() {
        return (short) (rightImageWidth <= 0 ? Resources.load(Resources.ARROW).getWidth() : rightImageWidth);
    }

    /**
     * Shared measurement for image width/height: the intrinsic edge of
     * {@code image} (0 for null/placeholder), raised to {@code designSize}
     * when that is positive.
     */
    private static int measureImage(Image image, int designSize, boolean horizontal) {
        // Never shrinks below the bitmap. Example: a 20-pixel bitmap with design size 32 gives 32,
        // a 40-pixel bitmap gives 40, and design size 0 gives the bitmap's own size.
        int intrinsic = (image == null || image == Resources.BLANK)
                ? 0
                : (horizontal ? image.getWidth() : image.getHeight());
        return designSize > 0 ? Math.max(designSize, intrinsic) : intrinsic;
    }

    private int getRightImageSpan() {
        return measureImage(resolveRightImage(), rightImageWidth, true /* width */);
    }

    private int getRightImageHeightResolved() {
        return measureImage(resolveRightImage(), rightImageHeight, false /* height */);
    }

    /**
     * Resolves the image currently used as the right indicator.
     * {@code rightImage} wins; a right image URL suppresses the default glyph;
     * expandable items use the arrow/expand icons; highlighted items show none;
     * attribute 0x80 shows a check mark; otherwise an arrow is shown for items
     * with a link target unless attribute 0x100 is set.
     */
    private Image resolveRightImage() {
        // An explicit image wins even over the expand arrow. A URL without a bitmap yet returns
        // null, so no default glyph shows while it loads.
        if (this.rightImage != null) {
            return this.rightImage;
        } else if (!StringUtil.isEmpty(rightImageUrl)) {
            return null;
        } else if (isExpandable()) {
            return this.arrowIcon;
        } else if (isHighlighted()) {
            return null;
        } else if ((attributes & 0x80) != 0) {
            return Resources.load(Resources.CHECK);
        } else if ((attributes & 0x100) != 0 || StringUtil.isEmpty(this.getLinkTarget())) {
            return null;
        } else {
            return Resources.load(Resources.ARROW);
        }
    }

    private boolean isCompact() {
        return (attributes & 0x200) != 0;
    }

    /**
     * x1 and y1 are the origin and scrollY is added to y. All positions come from the last layout,
     * not recomputed here.
     */
    public final void paint(Graphics g, int x1, int y1, int viewHeight, int scrollY, boolean selected) {
        int x = x1 + this.left;
        int h = this.height;
        int y = y1 + scrollY;

        Image rightImage = this.resolveRightImage();
        // A selected row uses the shared selection color. If that color is negative, it gets the
        // gradient branch below.
        int backgroundColor = selected ? Colors.BACKGROUND : this.getBgColorOrDefault();
        int borderColor = this.borderColor < 0 ? Colors.BORDER : this.borderColor;

        // An unselected expandable row without its own bgColor gets the expanded background.
        if (!selected && this.isExpandable()) {
            backgroundColor = bgColor < 0 ? Colors.EXPANDED_BG : backgroundColor;
        }

        // block background
        if (selected) {
            if (backgroundColor >= 0) {
                g.setColor(backgroundColor);
                g.fillRect(x, y, this.width, h);
            } else {
                GradientImage.drawGradient(g, x, y, this.width - 1, h, Colors.GRADIENT_FROM, Colors.GRADIENT_TO, false);
            }
            g.setColor(Colors.TOP_LINE);
            g.drawLine(x, y, (x + this.width - 1), y);
        } else if (bgGradientStart >= 0 && bgGradientEnd >= 0) {
            if (bgGradientStart == bgGradientEnd) {
                GradientImage.drawGradient(g, x, y, this.width - 1, h, bgGradientStart);
            } else {
                GradientImage.drawGradient(g, x, y, this.width - 1, h, bgGradientStart, bgGradientEnd, false);
            }

            if (this.isHighlighted()) {
                g.setColor(borderColor);
                g.drawRect(x, y, this.width, h);
            }
        } else if (this.isHighlighted()) {
            GradientImage.drawGradient(g, x, y, this.width - 1, h, (bgColor < 0) ? 0xCECECE : bgColor);

            g.setColor(borderColor);
            g.drawRect(x, y, this.width, h);
        } else {
            // non-selected item gets plain background instead of gradient
            if (backgroundColor >= 0) {
                if (this.isExpandable()) {
                    GradientImage.drawGradient(g, x, y, this.width - 1, h, backgroundColor);
                } else {
                    g.setColor(backgroundColor);
                    g.fillRect(x, y, this.width, h);
                }
            }
            g.setColor(borderColor);
            if (!hideSeparator) {
                g.drawLine(x, y, (x + this.width - 1), y);
            }
        }

        // This local value shadows the field: it is the row height inside the vertical margins,
        // used for centering the checkbox and thumbnail.
        int contentHeight = h - (yMargin * 2);
        
        y += yMargin;
        x += 4;

        if (this.checkEnabled) {
          final Image checkIcon = this.getCheckIcon();
          // The checkbox is centered vertically in the inner height and pushes everything after it
          // right by its width plus 4.
          g.drawImage(checkIcon, x, y + ((contentHeight - checkIcon.getHeight()) / 2), 0);
          x += checkIcon.getWidth() + 4;
        }

        // draw left thumbnail
        Image image = this.getImage();
        int imageWidth = this.getImageWidthResolved();
        int imageHeight = this.getImageHeightResolved();
        // Compact rows align the thumbnail to the top, and others center it in the inner height.
        // Both are offset by 1 pixel.
        int imageY = y + (this.isCompact() ? 0 : (contentHeight - imageHeight) / 2) + 1; // center

        // center the image within a wider design width
        int imageX = x + ((this.imageWidth > image.getWidth()) ? (this.imageWidth - image.getWidth()) / 2
                                                  : 0);

        // Placeholder images are not drawn, but their measured width is still reserved below.
        if (image != Resources.SPACER && image != Resources.SPACER_ALT && image != Resources.BLANK) {
            g.drawImage(image, imageX, imageY, 0);
        }

        image = this.getSecondaryImage();
        if (image != null && image != Resources.SPACER && image != Resources.SPACER_ALT
                && image != Resources.BLANK) {
            // The secondary image is pinned to the bottom-right corner of the thumbnail box.
            g.drawImage(image,
                    imageX + imageWidth - image.getWidth(),
                    imageY + imageHeight - image.getHeight(),
                    0);
        }

        if (imageWidth > 0) {
            x += imageWidth + 4;
        }

        Vector items = this.items;
        if (items != null) {
            // This centers on the field contentHeight, and subtracts yMargin because y already
            // includes it. Example: height 50, content 20, margin 2 moves y down by 13.
            if (this.isVerticallyCentered()) {
                y += (h - this.contentHeight) / 2 - yMargin;
            }
            synchronized (items) {
                // Every component gets the same x origin and is offset only by its own top from
                // the last layout.
                int currentX = x;
                for (int i = 0; i < items.size(); i++) {
                    Element component = (Element) items.elementAt(i);

                    if (!component.hasContent()) {
                        continue;
                    }

                    int ytop = component.top;

                    // Field components go through paintField with the icon size.
                    if (component instanceof FieldItem) {
                        ((FieldItem) component).paintField(g, currentX, (y + ytop), 0, selected, Resources.ICON_SIZE);
                    } else {
                        component.paint(g, currentX, y + ytop, viewHeight, 0, selected);
                    }
                }
            }
        }

        // draw arrow
        if (rightImage != null) {
            // The indicator sits 4 pixels inside the right edge and is centered on the full row
            // height, not on the inner height.
            g.drawImage(rightImage,
                    x1 + this.left + this.width - 4 - this.getRightImageSpan(),
                    y1 + scrollY + ((h - this.getRightImageHeightResolved()) / 2),
                    0);
        }

        // ListItem shadow
        if (!selected && !this.isHighlighted() && !this.hideSeparator && this.borderColor < 0) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            g.setClip(clipX, clipY, this.width, clipHeight);
            g.drawImage(Resources.SHADOW, x1 + this.left, y1 + scrollY, 0);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * The full text and the second line share this one color.
     */
    public final void setSecondaryColor(int secondaryColor) {
        this.secondLineColor = secondaryColor;
        fullTextBlock.normalColor = this.secondLineColor;
        secondLineBlock.normalColor = this.secondLineColor;
    }

    /**
     * Keys without a match here go to Element.getProperty.
     */
    public final String getProperty(String key) {
        if (StringUtil.equalsMaybeIgnoreCase("imageUrl", key, true)) {
            return imageUrl;
        }

        if (StringUtil.equalsMaybeIgnoreCase("secondaryImageUrl", key, true)) {
            return secondaryImageUrl;
        }

        if (StringUtil.equalsMaybeIgnoreCase("confirmMessage", key, true)) {
            return confirmMessage;
        }

        if (StringUtil.equalsMaybeIgnoreCase("title", key, true)) {
            return this.getTitle();
        }
        if (StringUtil.equalsMaybeIgnoreCase("fullText", key, true)) {
            return this.getFullText();
        }
        if (StringUtil.equalsMaybeIgnoreCase("rightSideText", key, true)) {
            return this.getRightSideText();
        }

        if (StringUtil.equalsMaybeIgnoreCase("rightImageUrl", key, true)) {
            return this.rightImageUrl;
        }

        return super.getProperty(key);
    }

    public final void setProperty(String key, String newValue) {
        if (StringUtil.equalsMaybeIgnoreCase("confirmMessage", key, true)) {
            this.confirmMessage = newValue;
        } else if (StringUtil.equalsMaybeIgnoreCase("bgColor", key, true)) {
            // Colors parse as hexadecimal, and the current value is the fallback if parsing fails.
            // Example: "FF0000" gives 0xFF0000.
            bgColor = StringUtil.parseInt(newValue, 16, bgColor);
            ItemScreen.invalidate();
        } else if (StringUtil.equalsMaybeIgnoreCase("titleColor", key, true)) {
            this.titleColor = StringUtil.parseInt(newValue, 16, this.titleColor);
            this.titleBlock.normalColor = this.titleColor;
            ItemScreen.invalidate();
        } else if (StringUtil.equalsMaybeIgnoreCase("firstLineColor", key, true)) {
            this.firstLineColor = StringUtil.parseInt(newValue, 16, this.firstLineColor);
            this.firstLineBlock.normalColor = this.firstLineColor;
            ItemScreen.invalidate();
        } else if (StringUtil.equalsMaybeIgnoreCase("secondLineColor", key, true)
                || StringUtil.equalsMaybeIgnoreCase("fullTextColor", key, true)) {
            this.setSecondaryColor(StringUtil.parseInt(newValue, 16, this.secondLineColor));
            ItemScreen.invalidate();
        } else if (StringUtil.equalsMaybeIgnoreCase("rightSideColor", key, true)) {
            this.rightSideColor = StringUtil.parseInt(newValue, 16, this.rightSideColor);
            this.rightSideBlock.normalColor = this.rightSideColor;
            ItemScreen.invalidate();
        } else if (StringUtil.equalsMaybeIgnoreCase("borderColor", key, true)) {
            this.borderColor = StringUtil.parseInt(newValue, 16, this.borderColor);
            ItemScreen.invalidate();
        } else if (StringUtil.equalsMaybeIgnoreCase("bgGradientStart", key, true)) {
            bgGradientStart = StringUtil.parseInt(newValue, 16, bgGradientStart);
            ItemScreen.invalidate();
        } else if (StringUtil.equalsMaybeIgnoreCase("bgGradientEnd", key, true)) {
            bgGradientEnd = StringUtil.parseInt(newValue, 16, bgGradientEnd);
            ItemScreen.invalidate();
        } else if (StringUtil.equalsMaybeIgnoreCase("imageUrl", key, true)) {
            // Clearing the bitmap makes isComplete report false until a new image is set. Unlike
            // the secondary URL, this also forces a relayout.
            this.imageUrl = newValue;
            this.image = null;
            this.layoutDirty = true;
        } else if (StringUtil.equalsMaybeIgnoreCase("secondaryImageUrl", key, true)) {
            this.secondaryImageUrl = newValue;
            this.secondaryImage = null;
        } else if (StringUtil.equalsMaybeIgnoreCase("value", key, true)) {
            this.value = newValue;
        } else if (StringUtil.equalsMaybeIgnoreCase("title", key, true)) {
            // Text keys also call screen.onDone after the setter marks layout dirty.
            this.setTitle(newValue);
            this.screen.onDone();
        } else if (StringUtil.equalsMaybeIgnoreCase("rightSideText", key, true)) {
            this.setRightSideText(newValue);
            this.screen.onDone();
        } else if (StringUtil.equalsMaybeIgnoreCase("fullText", key, true)) {
            this.setFullText(newValue);
            this.screen.onDone();
        } else if (StringUtil.equalsMaybeIgnoreCase("firstLineText", key, true)) {
            this.setFirstLineText(newValue);
            this.screen.onDone();
        } else if (StringUtil.equalsMaybeIgnoreCase("secondLineText", key, true)) {
            this.setSecondLineText(newValue);
            this.screen.onDone();
        } else if (StringUtil.equalsMaybeIgnoreCase("rightImageUrl", key, true)) {
            this.rightImageUrl = newValue;
            this.rightImage = null;
            this.layoutDirty = true;
        } else {
            super.setProperty(key, newValue);
        }
    }

    public final int getIntProperty(String key) {
        if (StringUtil.equalsMaybeIgnoreCase("checkEnabled", key, true)) {
            return checkEnabled ? 1 : 0;
        }
        if (StringUtil.equalsMaybeIgnoreCase("isOpen", key, true)) {
            // Any arrow other than collapseIcon reports open, so a new item returns 1.
            return arrowIcon == collapseIcon ? 0 : 1;
        }
        if (StringUtil.equalsMaybeIgnoreCase("isChecked", key, true)) {
            return checked ? 1 : 0;
        }
        if (StringUtil.equalsMaybeIgnoreCase("maxLines", key, true)) {
            return maxLines;
        }
        if (StringUtil.equalsMaybeIgnoreCase("minLines", key, true)) {
            return minLines;
        }
        if (StringUtil.equalsMaybeIgnoreCase("attributes", key, true)) {
            return attributes;
        }
        if (StringUtil.equalsMaybeIgnoreCase("xMargin", key, true)) {
            return xMargin;
        }
        if (StringUtil.equalsMaybeIgnoreCase("imageWidth", key, true)) {
            return imageWidth;
        }
        if (StringUtil.equalsMaybeIgnoreCase("imageHeight", key, true)) {
            return imageHeight;
        }
        if (StringUtil.equalsMaybeIgnoreCase("rightImageWidth", key, true)) {
            return rightImageWidth;
        }
        if (StringUtil.equalsMaybeIgnoreCase("rightImageHeight", key, true)) {
            return rightImageHeight;
        }
        return super.getIntProperty(key);
    }

    public final void setIntProperty(String key, int newValue) {
        if (StringUtil.equalsMaybeIgnoreCase("checkEnabled", key, true)) {
            // Only exactly 1 enables the checkbox. Any other value disables it.
            this.checkEnabled = (newValue == 1);
            this.layoutDirty = true;
            this.screen.onDone();
        } else if (StringUtil.equalsMaybeIgnoreCase("isOpen", key, true)) {
            this.arrowIcon = newValue == 0 ? collapseIcon : expandIcon;
            this.screen.onDone();
        } else if (StringUtil.equalsMaybeIgnoreCase("isChecked", key, true)) {
            // This writes the field directly, so with the checkbox disabled, isChecked can read 1
            // while isCheckedState stays false.
            this.checked = (newValue == 1);
            ItemScreen.invalidate();
        } else if (StringUtil.equalsMaybeIgnoreCase("maxLines", key, true)) {
            // The cast keeps the low byte. Example: 300 becomes 44 and 200 becomes -56, which
            // removes the line limit.
            this.maxLines = (byte) newValue;
            this.layoutDirty = true;
            this.screen.onDone();
        } else if (StringUtil.equalsMaybeIgnoreCase("minLines", key, true)) {
            this.minLines = (byte) newValue;
            this.layoutDirty = true;
            this.screen.onDone();
        } else if (StringUtil.equalsMaybeIgnoreCase("attributes", key, true)) {
            this.attributes = newValue;
            this.layoutDirty = true;
            this.screen.onDone();
        } else if (StringUtil.equalsMaybeIgnoreCase("xMargin", key, true)) {
            this.xMargin = (byte) newValue;
            this.layoutDirty = true;
            this.screen.onDone();
        } else if (StringUtil.equalsMaybeIgnoreCase("imageWidth", key, true)) {
            this.imageWidth = (short) newValue;
            this.layoutDirty = true;
            this.screen.onDone();
        } else if (StringUtil.equalsMaybeIgnoreCase("imageHeight", key, true)) {
            this.imageHeight = (short) newValue;
            this.layoutDirty = true;
            this.screen.onDone();
        } else if (StringUtil.equalsMaybeIgnoreCase("rightImageWidth", key, true)) {
            this.rightImageWidth = (short) newValue;
            this.layoutDirty = true;
            this.screen.onDone();
        } else if (StringUtil.equalsMaybeIgnoreCase("rightImageHeight", key, true)) {
            this.rightImageHeight = (short) newValue;
            this.layoutDirty = true;
            this.screen.onDone();
        } else {
            super.setIntProperty(key, newValue);
        }
    }

    public final String getValueString() {
        // A checked item reports its value, or "on" when the value is empty. An unchecked or
        // checkbox-less item reports an empty string.
        return isCheckedState()
                ? StringUtil.defaultIfEmpty(this.value, "on")
                : "";
    }

    /**
     * Writes this item to the stream only when its checkbox is enabled and checked.
     *
     * @param out output stream receiving binary data
     * @throws IOException if writing to the stream fails
     */
    public final void writeTo(OutputStream out) throws IOException {
        // Only an enabled and checked checkbox is written, so unchecked items add nothing to the
        // output.
        if (this.checkEnabled && isCheckedState()) {
            super.writeTo(out);
        }
    }

    private static Vector copyChildren(String parentName, Vector children) {
        Vector results = null;
        if (children != null) {
            results = new Vector();
            synchronized (children) {
                for (int i = 0; i < children.size(); i++) {
                    Element element = (Element) children.elementAt(i);
                    // Each copied child is named parentName_sub_index, for example menu_sub_0. An
                    // empty parent name gives null names, and each copy is prepared before it is
                    // returned.
                    Element newChild = element.copy((StringUtil.isEmpty(parentName) ? null : parentName + "_sub_" + i));
                    newChild.prepare();
                    results.addElement(newChild);
                }
            }
        }
        return results;
    }

    public final Element copy(String newName) {
        // newName is used only to name the copied children. Fields not assigned below, such as
        // yMargin, titleScrollable and rightImage, keep the constructor defaults.
        ListItem2 clone = new ListItem2(screen);

        clone.attributes = this.attributes;
        clone.bgColor = this.bgColor;
        clone.borderColor = this.borderColor;
        clone.checkEnabled = this.checkEnabled;
        clone.confirmMessage = this.confirmMessage;
        clone.locked = locked;
        clone.hideSeparator = hideSeparator;
        clone.firstLineColor = this.firstLineColor;
        clone.imageHeight = this.imageHeight;
        clone.imageWidth = this.imageWidth;
        clone.arrowIcon = arrowIcon;
        clone.height = this.height;
        // Bitmaps are shared by reference, not duplicated.
        clone.image = this.image;
        clone.imageUrl = this.imageUrl;
        clone.checked = this.checked;
        clone.dirty = this.dirty;
        clone.maxLines = this.maxLines;
        clone.minLines = this.minLines;
        clone.id = this.id;
        clone.rightSideColor = this.rightSideColor;
        clone.secondLineColor = this.secondLineColor;
        clone.secondaryImage = this.secondaryImage;
        clone.secondaryImageUrl = this.secondaryImageUrl;
        clone.resourceKey = this.resourceKey;
        clone.textAlign = textAlign;

        clone.titleColor = this.titleColor;

        // Texts go through the block setters, so the clone's blocks are its own and it starts with
        // layoutDirty set.
        clone.titleBlock.setText(titleBlock.text);
        clone.rightSideBlock.setText(rightSideBlock.text);
        clone.firstLineBlock.setText(firstLineBlock.text);
        clone.secondLineBlock.setText(secondLineBlock.text);
        clone.setFullText(fullTextBlock.text);
        clone.value = this.value;
        clone.xMargin = xMargin;

        clone.bgGradientStart = this.bgGradientStart;
        clone.bgGradientEnd = this.bgGradientEnd;

        clone.rightImageUrl = this.rightImageUrl;
        clone.rightImageWidth = this.rightImageWidth;
        clone.rightImageHeight = this.rightImageHeight;

        Vector children;
        if ((children = copyChildren(newName, this.children)) != null) {
            clone.children = children;
            clone.layoutDirty = true;
        }

        return clone;
    }

    public ListItem2(ItemScreen screen, InputStream in) throws IOException {
        this(screen);
        // The kind is set before the fields are read from the stream, and readField below applies
        // the keyed fields.
        super.setKind(Element.KIND_ITEM);
        StreamUtil.readFields(in, this);

        // scale the image down to the design width
        if (this.image != null && this.imageWidth > 0 && this.image.getWidth() > this.imageWidth) {
            this.image = StreamUtil.scaleImage(this.image, this.imageWidth);
        }
    }

    /**
     * Applies a streamed field payload to known keys; unknown fields go to the parent parser.
     */
    public final synchronized void readField(byte key, byte[] data) throws IOException {
        // Each key maps to one field, and keys without a case go to Element.readField. Key 23 is
        // read and ignored.
        switch (key) {
            case 1:
                this.setName(StringUtil.decodeUtf8(data));
                break;
            // A null payload leaves the current maxLines unchanged.
            case 2:
                if (data != null) {
                    this.maxLines = data[0];
                }
                break;
            case 3:
                this.fullTextBlock.setText(StringUtil.decodeUtf8(data));
                break;
            case 4:
                this.firstLineBlock.setText(StringUtil.decodeUtf8(data));
                break;
            case 5:
                this.secondLineBlock.setText(StringUtil.decodeUtf8(data));
                break;
            case 6:
                this.rightSideBlock.setText(StringUtil.decodeUtf8(data));
                break;
            case 7:
                // A decoded image marks the item dirty. A null payload leaves the old image in
                // place.
                if (data != null) {
                    this.image = ImageDecoder.decode(data, 0, data.length);
                    this.dirty = true;
                }
                break;
            case 8:
                if (data != null) {
                    this.secondaryImage = ImageDecoder.decode(data, 0, data.length);
                    this.dirty = true;
                }
                break;
            case 9:
                if (data != null && data.length > 0) {
                    // The checkbox has to be enabled before the state is stored, because
                    // setCheckedState forces false while it is disabled. Any non-zero first byte
                    // means checked.
                    this.checkEnabled = true;
                    this.setCheckedState(data[0] != 0);
                }
                break;
            case 10:
                this.value = StringUtil.decodeUtf8(data);
                break;
            case 21:
                this.titleBlock.setText(StringUtil.decodeUtf8(data));
                break;
            case 22:
                this.attributes = StreamUtil.readInt(data);
                break;
            case 23:
                break;
            case 24:
                // The id is read as an int and widened into the long field.
                this.id = StreamUtil.readInt(data);
                break;
            case 25:
                this.titleColor = StreamUtil.readInt(data);
                break;
            case 26:
                this.firstLineColor = StreamUtil.readInt(data);
                break;
            case 27:
                this.secondLineColor = StreamUtil.readInt(data);
                break;
            case 28:
                this.rightSideColor = StreamUtil.readInt(data);
                break;
            case 29:
                this.imageWidth = StreamUtil.readShort(data);
                break;
            case 30:
                this.imageHeight = StreamUtil.readShort(data);
                break;
            case 31:
                // An empty message is replaced with the localized "Confirm?", so a present but
                // empty field still turns on confirmation in activate.
                this.confirmMessage = StringUtil.defaultIfEmpty(StringUtil.decodeUtf8(data),
                        Localizer.getString("Confirm?"));
                break;
            case 32:
                this.imageUrl = StringUtil.decodeUtf8(data);
                break;
            case 33:
                this.secondaryImageUrl = StringUtil.decodeUtf8(data);
                break;
            case 34:
                this.bgColor = StreamUtil.readInt(data);
                break;
            case 35:
                // A zero byte marks the item collapsed, and any other value marks it open.
                this.arrowIcon = (data[0] == 0 ? collapseIcon : expandIcon);
                break;
            case 36:
                textAlign = data[0];
                break;
            case 37:
                this.borderColor = StreamUtil.readInt(data);
                break;
            case 38:
                if (data != null) {
                    this.minLines = data[0];
                }
                break;
            case 39:
                if (data != null) {
                    this.xMargin = data[0];
                }
                break;
            case 40:
                this.bgGradientStart = StreamUtil.readInt(data);
                break;
            case 41:
                this.bgGradientEnd = StreamUtil.readInt(data);
                break;
            case 42:
                this.rightImageUrl = StringUtil.decodeUtf8(data);
                break;
            case 43:
                if (data != null) {
                    this.rightImage = ImageDecoder.decode(data, 0, data.length);
                    this.dirty = true;
                }
                break;
            case 44:
                // Read as a short. A value of 0 or less makes getRightImageWidthValue fall back to
                // the arrow icon's width.
                this.rightImageWidth = StreamUtil.readShort(data);
                break;
            case 45:
                this.rightImageHeight = StreamUtil.readShort(data);
                break;
            default:
                super.readField(key, data);
                break;
        }
    }
}
