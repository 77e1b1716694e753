package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// A button on a page: activating it runs its command through the page, or hands the button to the page.
public final class ActionElement extends Element implements Labeled2 {
    private final Command command;
    private String text;
    private int buttonHeight;
    // a submit button of a page form
    private boolean submit;

    public ActionElement(ItemScreen screen, MenuCommand command, int flags) {
        super(screen, flags);
        this.command = command;
        this.text = null;
    }

    public ActionElement(ItemScreen screen, String text) {
        super(screen, 3);
        this.command = null;
        this.text = text;
    }

    // a submit button of a page form (element kind 9): 1 name, 2 label; form action and method in fields 93, 94
    public ActionElement(ItemScreen screen, InputStream in) throws IOException {
        super(screen, 3);
        this.command = null;
        this.submit = true;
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
        default:
            super.readField(id, data);
        }
    }

    public final String getLabel() {
        return command != null ? command.getLabel() : StringUtil.nullToEmpty(text);
    }

    // the page submits its form when a submit button is chosen (FormPage.handleItemCommand)
    public final boolean isEmpty() {
        return submit;
    }

    // the chosen button is sent with the form: its name and label
    public final String getValueString() {
        return getLabel();
    }

    public final boolean isSelectable() {
        return isVisible();
    }

    public final void activate() {
        if (screen == null) {
            return;
        }
        if (command != null) {
            CommandListener listener = screen.commandListener;
            (listener != null ? listener : screen).commandAction(command,
                    Config.instance.displayable);
        } else {
            screen.handleItemCommand(this);
        }
    }

    public final void layout(Font font, short x, int y, short left,
            int bottom, short width, int[] out) {
        int w = font.stringWidth(getLabel()) + 16;
        buttonHeight = font.getHeight() + 6;
        if ((flags & 1) != 0 || x + w > left + width) {
            x = left;
            y = bottom;
        }
        this.x = (flags & 4) != 0 ? (short) (left + (width - w) / 2)
                : (flags & 8) != 0 ? (short) (left + width - w) : x;
        this.y = y;
        this.top = y;
        this.width = (short) w;
        out[0] = this.x + w + 4;
        out[1] = y;
        out[2] = Math.max(bottom, y + buttonHeight + 2);
        if ((flags & 2) != 0) {
            out[0] = left;
            out[1] = out[2];
        }
    }

    public final int getContentHeight() {
        return buttonHeight + 2;
    }

    public final void paint(Graphics g, int left, int top, int viewHeight,
            int scrollY, boolean selected) {
        int px = left + x;
        int py = top + scrollY + 1;
        if (selected) {
            GradientImage.drawGradient(g, px, py, width, buttonHeight,
                    Colors.GRADIENT_FROM, Colors.GRADIENT_TO, false);
        } else {
            GradientImage.drawGradient(g, px, py, width, buttonHeight,
                    0xFFFFFF, 0xE0E0E0, false);
        }
        g.setColor(selected ? Colors.focusBorder : Colors.BORDER);
        g.drawRoundRect(px, py, width - 1, buttonHeight - 1, 6, 6);
        g.setColor(selected ? Colors.selectedTextColor : Colors.textColor);
        g.drawString(getLabel(), px + 8, py + 3, 0);
    }

    public final Element duplicate(String name) {
        return command != null ? new ActionElement(screen, (MenuCommand) command, flags)
                : new ActionElement(screen, text);
    }
}
