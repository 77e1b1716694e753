/*
 * A text element that wraps its text into TextRenderer lines through textWrapper and keeps those
 * lines until the text is reset or its x position changes. layoutInternal places the element after
 * whatever came before it on the row, aligns each line, works out contentHeight, and writes the
 * end position to out: out[0] for x, out[1] for the last line's top, out[2] for the bottom. paint
 * draws only the visible lines. It uses its own colors or theme colors, link styling driven by
 * flags, and single-line truncation when the item is scrollable. Field records from a stream set
 * the id, text, flags, confirm text and colors.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextItem extends Element implements Selectable {
	/**
	 * Never null after init, which turns null into an empty string.
	 */
	public String text;
	public int normalColor = -1;
	public int selectedColor = -1;
	public int backgroundColor = -1;
	/**
	 * A null value means the text has to be wrapped again on the next layout; init, clearLines and
	 * a change of x all clear it.
	 */
	public Vector lines;
	public int contentHeight;
	/**
	 * Together with textEnd, this range is passed to the wrapper; setText sets both to -1.
	 */
	private int textStart;
	private int textEnd;
	private String confirmText;
	public boolean centered = false;
	private boolean scrollable = false;
	private int textWidth;
	/**
	 * Read once from the "MoTextMarginY" property as a base-10 number with a default of 0, and
	 * added to the font height for every line.
	 */
	private static final int MARGIN_Y = StringUtil.parseInt(
			MORANGE.instance.getPropertyOrDefault("MoTextMarginY", "0"), 10, 0);
	/**
	 * True when the wrapper's first entry was a line break. That break was removed and the text
	 * starts at the left margin.
	 */
	private boolean hasLeadingBreak = false;

	/**
	 * Every other constructor ends up here; -1 colors mean the theme colors are used.
	 */
	private TextItem(ItemScreen parent, String text, int start, int end,
			int flags, int normalColor, int selectedColor,
			int backgroundColor, String link, boolean selectable) {

		super(parent, flags, selectable);
		init(text, start, end);
		this.normalColor = normalColor;
		this.selectedColor = selectedColor;
		this.backgroundColor = backgroundColor;
		setLink(link);
	}

	public TextItem(ItemScreen parent, String text, int start, int end,
			int flags, int color, int backgroundColor, String link,
			boolean selectable) {

			this(parent, text, start, end, flags, color, -1, backgroundColor,
					link, selectable);
	}

	private TextItem(ItemScreen parent, String text, int start, int end,
			int flags, int color, int backgroundColor, String link) {

		this(parent, text, start, end, flags, color, backgroundColor,
				link, true);
	}

	private TextItem(ItemScreen parent, String text, int flags, int color,
			int backgroundColor, String link) {
		this(parent, text, -1, -1, flags, color, backgroundColor,
				link);
	}

	public TextItem(ItemScreen parent, String text, int flags, int color,
			int backgroundColor) {
		this(parent, text, flags, color, backgroundColor, null);
	}

	public TextItem(ItemScreen parent, String text, int flags) {
		this(parent, text, flags, -1, -1);
	}

	public TextItem(ItemScreen parent, String text) {
		// With no range given, this calls the start/end constructor with -1, -1, so the text uses
		// flags 3.
		this(parent, text, -1, -1);
	}

	public TextItem(ItemScreen parent, String text, int start, int end) {
		this(parent, text, start, end, 3, -1, -1, null);
	}

	public final TextItem setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
		return this;
	}

	public final int getLineCount() {
		if (lines == null) {
			return 0;
		}
		return lines.size();
	}

	private TextItem setConfirmText(String confirmText) {
		this.confirmText = confirmText;
		return this;
	}

	public final void setText(String text) {
		init(text, -1, -1);
	}

	private synchronized void init(String text, int start, int end) {
		this.text = StringUtil.nullToEmpty(text);
		lines = null;
		contentHeight = 0;
		textStart = start;
		textEnd = end;
	}

	public final void clearLines() {
		lines = null;
	}

	public final int getWidth() {
		Vector lines;
		if ((lines = this.lines) != null && !lines.isEmpty()) {
			return ((TextRenderer) lines.firstElement()).width;
		}
		return 0;
	}

	public final void layout(Font font, short x, int y,
			short left, int lineBottom, short maxWidth, int[] out) {
		layoutInternal(font, x, y, left, lineBottom, maxWidth,
				out, -1, -1);
	}

	public final synchronized void layoutInternal(Font font, short x,
			int y, short left, int lineBottom, short maxWidth,
			int[] out, int firstLineWidth, int maxLines) {
		// Line positions depend on x, and after a stripped leading break also on the left margin,
		// so a change in either throws the cached lines away.
		if (x != this.x
				|| (hasLeadingBreak && left != this.x)) {
			clearLines();
		}

		this.width = maxWidth;
		this.left = left;
		int lineHeight = font.getHeight() + MARGIN_Y;
		laidOut = false;

		this.x = x;
		out[0] = x;
		this.y = y;
		out[1] = y;
		out[2] = lineBottom;
		textWidth = StringUtil.isEmpty(text) ? 0
				: font.stringWidth(text);
		// The item drops to the next row when the previous row's bottom is more than two lines
		// below y. With lineHeight 12 and y 100, a lineBottom of 130 is past 124 and moves it. It
		// also drops when x is already at or past the width.
		if (lineBottom > this.y + lineHeight * 2
				|| this.x >= maxWidth) {
			this.y = lineBottom;
			this.x = left;
		}

		// a fixed x position replaces the per-line alignment
		boolean hasFixedX = fixedX != Short.MIN_VALUE;
		int width = maxWidth - 0;

		if (lines == null) {
			contentHeight = 0;
			lines = new Vector();
			// The first line is either firstLineWidth or what is left of the row. A scrollable
			// item is wrapped into at most one line.
			textWrapper.wrap(text, lines, font,
					firstLineWidth < 0 ? (this.x == this.left ? width
							: width - this.x) : firstLineWidth, width,
					scrollable ? 1 : maxLines, textStart, textEnd);
			if (!lines.isEmpty()
					&& lines.firstElement() == TextRenderer.lineBreak) {
				hasLeadingBreak = true;
				lines.removeElementAt(0);
				this.x = left;
			} else {
				hasLeadingBreak = false;
			}
			if (!hasFixedX) {
				for (int i = 0; i < lines.size(); i++) {
					TextRenderer line = (TextRenderer) lines.elementAt(i);
					int drawX = i == 0 ? this.x : this.left;
					if ((flags & 8) != 0) {
						drawX = (i == 0 ? left : 0) + this.left + maxWidth
								- line.width - (i == 0 ? this.x : 0);
					} else if ((flags & 4) != 0) {
						drawX = this.left + (maxWidth - line.width) / 2;
					}
					line.x = (short) drawX;
				}
			}
			// When the previous row reaches below one line height under y, the surplus is added.
			// With 3 lines of 12, y 100 and lineBottom 120, the height is 36 + 8 = 44.
			contentHeight = lineHeight * lines.size()
					+ Math.max(0, lineBottom - this.y - lineHeight);
		}
		// A fixed x is applied on every layout, cached lines included.
		if (lines != null && hasFixedX) {
			for (int i = 0; i < lines.size(); i++) {
				TextRenderer line = (TextRenderer) lines.elementAt(i);
				line.x = fixedX;
			}
		}
		if (hasLeadingBreak) {
			this.y = lineBottom;
			this.x = left;
		}

		int lineCount = getLineCount();
		out[2] = Math.max(lineBottom, this.y + contentHeight);
		short lastLineWidth = 0;
		if (lines != null && !lines.isEmpty()) {
			lastLineWidth = ((TextRenderer) lines.lastElement()).width;
		}
		// Flag 2 makes the next element start on a new row. Otherwise out[1] is the last line's
		// top: with 3 lines of 12 and contentHeight 44, that is y + 8 + 24 = y + 32. out[0] is
		// where the last line ends.
		if ((flags & 2) != 0) {
			out[1] = out[2];
			out[0] = left;
		} else if (lineCount > 0) {
			out[1] = this.y
					+ (lineCount > 1 ? contentHeight - lineHeight
							* lineCount : 0) + lineHeight
					* (lineCount - 1);
			out[0] = (short) ((lineCount == 1 ? this.x
					: left) + lastLineWidth);
		}
		// lines cannot be null here, because it was created above if it was missing.
		if (!lines.isEmpty()) {
			this.x = ((TextRenderer) lines.elementAt(0)).x;
		}
		top = this.y;
		laidOut = true;
	}

	public final int getContentHeight() {
		return contentHeight;
	}

	/**
	 * The hit test checks each line's own rectangle using Resources.lineHeight, not the font
	 * height plus the margin.
	 */
	public final boolean containsPoint(int px, int py) {
		if (lines == null) {
			return false;
		}
		int lineY = this.y;
		for (int i = 0; i < lines.size(); i++) {
			TextRenderer line = (TextRenderer) lines.elementAt(i);
			if (StreamUtil.isInRect(px, py, line.x, lineY,
					line.width, Resources.lineHeight)) {
				return true;
			}
			lineY += Resources.lineHeight;
		}
		return false;
	}

	/**
	 * Yes is bound to this item and No to nothing; with no confirm text, the inherited
	 * confirmation is used.
	 */
	public final void showConfirm() {
		if (StringUtil.isEmpty(confirmText)) {
			super.showConfirm();
			return;
		}
		Vector commands = new Vector();
		MenuCommand yesCmd = new MenuCommand(2, "Yes", 1, 0, this);
		MenuCommand noCmd = new MenuCommand(3, "No", 1, 1, null);
		commands.addElement(yesCmd);
		commands.addElement(noCmd);
		screen.showDialog(confirmText, null, commands, 0);
	}

	public final String getProperty(String property) {
		if (StringUtil.equalsMaybeIgnoreCase("text", property, true)) {
			return text;
		}
		return super.getProperty(property);
	}

	public final void setProperty(String property, String value) {
		if (StringUtil.equalsMaybeIgnoreCase("text", property, true)) {
			// Changing the text through the property also calls the screen's onDone.
			setText(value);
			screen.onDone();
			return;
		} else {
			super.setProperty(property, value);
			return;
		}
	}

	public final void paint(Graphics g, int left, int top, int height,
			int scrollY, boolean selected) {

		int lineCount = getLineCount();
		int drawY = top + scrollY;
		int color = normalColor < 0 ? Colors.textColor : normalColor;
		if (selected) {
			color = selectedColor < 0 ? Colors.selectedTextColor
					: selectedColor;
		}
		int bgColor = backgroundColor;
		int gradTop = -1;
		int gradBottom = -1;
		// A link or flag 0x200 changes the styling. When selected, the highlight gradient is used.
		// When not selected, 0x200 clears flag 0x40, and otherwise flag 0x40 is set and a
		// default-colored item switches to color value 255. These flag changes outlast the paint
		// call.
		if (!StringUtil.isEmpty(getLink()) || (flags & 0x200) != 0) {
			if (selected) {
				gradTop = Colors.highlightTop;
				gradBottom = Colors.highlightBottom;
			} else if ((flags & 0x200) != 0) {
				flags &= ~0x40;
			} else {
				flags |= 0x40;
				if (normalColor < 0) {
					color = 255;
				}
			}
		}
		int visibleBottom = top + height;
		int lineHeight = g.getFont().getHeight() + MARGIN_Y;
		// This is the same surplus layout added to contentHeight, and it shifts every line after
		// the first.
		int extraSpace = contentHeight - lineHeight * lineCount;
		Vector lineVector;
		if ((lineVector = lines) == null) {
			return;
		}
		for (int lineIndex = Math.max(-drawY / lineHeight, 0); lineIndex < lineCount; lineIndex++) {
			int lineY = drawY + lineIndex * lineHeight;
			if (lineIndex > 0) {
				lineY += extraSpace;
			}
			if (lineY >= visibleBottom) {
				return;
			}
			TextRenderer line = (TextRenderer) lineVector.elementAt(lineIndex);
			int lineBg = bgColor;
			int lineLeft = left + 0;
			// With flag 0x20, a background set and the item not selected, each line's area is
			// filled across to the element width. The line then gets -1 as its background, so it
			// is not filled twice.
			if (!selected && bgColor >= 0 && (flags & 0x20) != 0) {
				g.setColor(bgColor);
				g.fillRect(lineLeft + line.x, lineY, this.width
						- line.x, lineHeight);
				lineBg = -1;
			}
			g.setColor(color);
			// A scrollable item whose text is wider than the space left draws the whole text
			// truncated instead of the wrapped line.
			if (scrollable
					&& textWidth > this.width
							- line.x) {
				StringUtil.drawTruncated(text, 0, text.length(), this.width
						- line.x, g, lineLeft + line.x, lineY,
						flags);
			} else {
				line.draw(g, text, lineLeft, lineY, color,
						lineBg, gradTop, gradBottom, flags);
			}
		}
	}

	public final Element duplicate(String name) {
		// The copy keeps the text, colors and options but has no lines, so it is wrapped on its
		// first layout.
		TextItem duplicate = new TextItem(screen, null, 0);
		duplicate.backgroundColor = backgroundColor;
		duplicate.confirmText = confirmText;
		duplicate.textEnd = textEnd;
		duplicate.scrollable = scrollable;
		duplicate.hasLeadingBreak = hasLeadingBreak;
		duplicate.contentHeight = contentHeight;
		duplicate.centered = centered;
		duplicate.textStart = textStart;
		duplicate.text = text;
		duplicate.normalColor = normalColor;
		duplicate.selectedColor = selectedColor;
		return duplicate;
	}

	public TextItem(ItemScreen parent, InputStream inputStream)
			throws IOException {
		this(parent, null, 0);
		// The default link is set before the fields are read.
		super.setLink(Element.defaultLink);
		StreamUtil.readFields(inputStream, this);
	}

	public final void readField(byte fieldId, byte[] data) throws IOException {
		switch (fieldId) {
		// Field 3 sets the background-fill flag only when its first byte is 1; any other value
		// ends the method without calling the superclass.
		case 3:
			if (data[0] == 1) {
				flags |= 0x20;
				return;
			}
			break;
		case 1:
			setId(StringUtil.decodeUtf8(data));
			return;
		case 2:
			setText(StringUtil.decodeUtf8(data));
			return;
		case 4:
			// Bits 1, 2 and 4 set flags 128, 256 and 512; bit 8 means centered and bit 0x10 means
			// scrollable.
			if ((data[0] & 1) != 0) {
				setFlag(128);
			}
			if ((data[0] & 2) != 0) {
				setFlag(256);
			}
			if ((data[0] & 4) != 0) {
				setFlag(512);
			}
			centered = (data[0] & 8) != 0;
			scrollable = (data[0] & 0x10) != 0;
			return;
		case 5:
			// An empty confirm text falls back to the localized "Confirm?".
			setConfirmText(StringUtil.defaultIfEmpty(
					StringUtil.decodeUtf8(data), Localizer
							.getString("Confirm?")));
			return;
		case 84:
			backgroundColor = StreamUtil.toInt(data);
			return;
		case 85:
			normalColor = StreamUtil.toInt(data);
			return;
		default:
			super.readField(fieldId, data);
			return;
		}
	}
}
