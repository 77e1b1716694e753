/*
 * A separator element for item screens. Styles 3 and 5 are 1 pixel high and all others are 5.
 * Styles 4 and 5 draw nothing and only take up space. The others draw a line at mid-height for
 * style 0, at the top for style 1, or at the bottom, in gray unless a line color is given. The
 * stream constructor reads style, timestamp and color from field records.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SeparatorItem extends Element implements Selectable,
		Timestamped {
	private int style;
	private int lineColor = -1;
	public long timestamp;

	public SeparatorItem(ItemScreen parent, int style) {
		super(parent, 3);
		this.style = style;
	}

	public final void layout(Font font, short x, int y,
			short left, int lineBottom, short width, int[] out) {
		this.x = x;
		this.y = y;
		// The next element starts at the left margin below the separator, so the separator always
		// ends its row.
		out[0] = left;
		out[2] = out[1] = this.y + getContentHeight();
	}

	public final int getContentHeight() {
		if (style == 3 || style == 5) {
			return 1;
		}
		return 5;
	}

	public final int getWidth() {
		return width;
	}

	public final long getTimestamp() {
		return timestamp;
	}

	public final void paint(Graphics g, int left, int top, int height,
			int scrollY, boolean selected) {

		// styles 4 and 5 leave empty space without a line
		if (style == 4 || style == 5) {
			return;
		}
		// A negative lineColor, as left by the -1 default, means the gray line color.
		g.setColor(lineColor < 0 ? 0xCCCCCC
				: lineColor);
		int lineY = top + scrollY
				+ (style == 0 ? getHeight() / 2
						: style == 1 ? 0
								: getHeight());
		int lineX = left + x;
		g.drawLine(lineX, lineY, lineX + this.width, lineY);
	}

	public final Element duplicate(String name) {
		SeparatorItem duplicate = new SeparatorItem(screen, style);
		duplicate.lineColor = lineColor;
		duplicate.timestamp = timestamp;
		return duplicate;
	}

	public SeparatorItem(ItemScreen parent, InputStream inputStream)
			throws IOException {
		this(parent, 0);
		// The default link is set before the fields are read.
		super.setLink(Element.defaultLink);
		StreamUtil.readFields(inputStream, this);
	}

	public final void readField(byte fieldId, byte[] data) throws IOException {
		switch (fieldId) {
		case 1:
			style = StreamUtil.toInt(data);
			return;
		case 3:
			lineColor = StreamUtil.toInt(data);
			return;
		case 2:
			// The timestamp arrives as an int and is widened to the long field.
			timestamp = StreamUtil.toInt(data);
			return;
		default:
			super.readField(fieldId, data);
			return;
		}
	}
}
