/*
 * A pop-up submenu that opens beside a parent list and holds one MenuCommand. The constructor
 * places it over the right tenth of the parent and shifts it left if it would run off screen.
 * paintItem lines it up with the row it was opened from and keeps it on screen. LEFT closes it and
 * restores the parent, and closeChain also closes each pop-up parent above it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ListItemView
extends ListItem
{
    private ListItem parent;
    public MenuCommand command;

    public ListItemView(Viewport window, MenuCommand cmd, ListItem popWin)
    {
        super(window);
        header = null;

        command = cmd;
        parent = popWin;
        // Overlaps the last tenth of the parent; a parent with left 10 and width 100 gives left
        // 100.
        left = popWin.left + popWin.width - popWin.width/10;

        /// if too small even for the text, make wider
        fitWidth(command.label);

        /// or if it will be offscreen right, move left
        if (left + width + 4 > Viewport.screenWidth)
        {
            // Leaves room for the drop shadow, one column per shadow shade, plus an 8 pixel
            // margin.
            left = Viewport.screenWidth - width - 8 - Colors.shadowShades.length;
        }

        visible = true;
        modal = false;
        selectedIndex = (items.isEmpty()? -1 : 0);
    }

    public void paintItem(Graphics g, int y)
    {
        // First tries to bottom-align the pop-up with the bar at y; when the pop-up is shorter
        // than the bar, y falls outside that span and the top is set to y instead.
        top = y + Resources.barHeight - height;
        if ((y < top) || (y > top + height))
        {
            top = y;
        }

        int h = footerHeight();

        if (top < 0)
        {
            /// keep the pop up inside the screen
            top = (height < Viewport.screenHeight - h)?
                0 :
                (Viewport.screenHeight - h - height);
        }

        // Pushes the pop-up up by any overflow past the bottom edge, keeping an 8 pixel margin
        // plus one bar height. For example, screen height 320, top 250, height 60 and bar 20 give
        // an overflow of 18, so top becomes 232.
        top -= Math.max(0, top + height + 8 + Resources.barHeight - Viewport.screenHeight);

        super.paint(g);
    }

    public boolean handleKey(int keyCode, int action, String keyName)
    {
        // Keys are ignored while hidden or while the active screen's isShowing() reports true.
        if (!visible || Config.instance.activeScreen.isShowing())
        {
            return false;
        }

        if (super.handleScroll(keyCode))
        {
            return true;
        }

        // LEFT is kept away from the base handler so it always closes this pop-up.
        if (action != Canvas.LEFT && super.handleKey(keyCode, action, keyName))
        {
            return true;
        }

        if (action == Canvas.LEFT)
        {
            /// close the pop up
            close();
            return true;
        }
        else
        {
            return false;
        }
    }

    public void close()
    {
        visible = false;
        parent.restore();
        Config.instance.requestRepaint();
    }

    /**
     * Walks up parent links while they are pop-ups and stops after closing the first parent that
     * is not one. Nothing is closed if the base closeChain refuses.
     */
    public boolean closeChain()
    {
        if (!super.closeChain())
        {
            return false;
        }

        /// close every parent up the chain of pop ups
        ListItemView win = this;
        while (win.parent != null)
        {
            win.parent.close();
            if (win.parent instanceof ListItemView)
            {
                win = (ListItemView)win.parent;
            }
            else
            {
                break;
            }
        }

        return true;
    }
}
