package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A choice setting: a label and a list of options; apply() shows the options as a menu and reports the choice.
public final class ConnectionSetting extends Element implements CommandListener {
    private String label;
    private Image icon;
    public String[] options;
    private String[] values;
    public int selectedIndex = -1;
    public int index = -1;
    public int state = -1;
    private ItemScreen listener;
    private Vector menu;
    private int rowHeight;

    public ConnectionSetting(ItemScreen screen, String label, Image icon,
            String[] options, String[] values, int selected) {
        super(screen, 3);
        this.label = label;
        this.icon = icon;
        this.options = options;
        this.values = values;
        select(selected);
    }

    public final void select(int i) {
        if (options == null || i < 0 || i >= options.length) {
            i = -1;
        }
        selectedIndex = i;
        index = i;
        state = i;
    }

    public final void setSelected(int i) {
        select(i);
    }

    public final void setKey(Object key) {
        setName((String) key);
    }

    public final boolean isSelectable() {
        return isVisible();
    }

    public final void setListener(ItemScreen listener) {
        this.listener = listener;
    }

    public final String getValueString() {
        if (selectedIndex < 0) {
            return "";
        }
        return values != null ? values[selectedIndex] : options[selectedIndex];
    }

    // shows the options as a menu on the current page
    public final void apply() {
        menu = new Vector();
        for (int i = 0; i < options.length; i++) {
            menu.addElement(new MenuCommand(0, options[i], 1, i, null)
                    .withLabel(options[i]));
        }
        menu.addElement(new MenuCommand(4, "Cancel", 1, 1000, null));
        Config.instance.activeScreen.showMenu(label, this, menu,
                Math.max(selectedIndex, 0));
    }

    public final void commandAction(Command command, Displayable displayable) {
        int i = menu == null ? -1 : menu.indexOf(command);
        if (i < 0 || i >= options.length) {
            return;
        }
        select(i);
        ItemScreen target = listener != null ? listener : screen;
        if (target != null) {
            target.notifyItemDeselected(this);
        }
    }

    public final void activate() {
        apply();
    }

    public final void layout(Font font, short x, int y, short left,
            int bottom, short width, int[] out) {
        this.x = left;
        this.y = Math.max(y, bottom);
        this.top = this.y;
        this.width = width;
        rowHeight = Math.max(icon == null ? 0 : icon.getHeight(),
                2 * font.getHeight()) + 4;
        out[0] = left;
        out[1] = out[2] = this.y + rowHeight;
    }

    public final int getContentHeight() {
        return rowHeight;
    }

    public final void paint(Graphics g, int left, int top, int viewHeight,
            int scrollY, boolean selected) {
        int px = left + x;
        int py = top + scrollY;
        if (selected) {
            GradientImage.drawGradient(g, px, py, width - 1, rowHeight,
                    Colors.GRADIENT_FROM, Colors.GRADIENT_TO, false);
        }
        int tx = px + 2;
        if (icon != null) {
            g.drawImage(icon, tx, py + (rowHeight - icon.getHeight()) / 2, 0);
            tx += icon.getWidth() + 4;
        }
        Font font = g.getFont();
        int ty = py + 2;
        g.setColor(selected ? Colors.TITLE_SELECTED : Colors.TITLE);
        String text = StringUtil.nullToEmpty(label);
        StringUtil.drawTruncated(text, 0, text.length(), px + width - tx, g, tx, ty, 0);
        String value = selectedIndex < 0 ? "-" : options[selectedIndex];
        g.setColor(selected ? Colors.SECOND_LINE_SELECTED : Colors.SYSTEM_TEXT);
        StringUtil.drawTruncated(value, 0, value.length(), px + width - tx, g, tx,
                ty + font.getHeight(), 0);
    }

    public final Element duplicate(String name) {
        ConnectionSetting copy = new ConnectionSetting(screen, label, icon,
                options, values, selectedIndex);
        copy.setName(getName());
        copy.listener = listener;
        return copy;
    }
}
