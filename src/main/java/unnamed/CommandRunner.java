/*
 * Holds a screen and entry from setTarget so a later run hands that entry to the screen's item
 * action, skipping a null entry.
 */
package unnamed;

public final class CommandRunner implements Runnable
{

    private ItemScreen screen;
    private ListEntry item;

    public final void setTarget(ItemScreen screen, ListEntry item)
    {
        this.screen = screen;
        this.item = item;
    }

    public final void run()
    {
        if (item != null)
            screen.invokeItemAction(item);
    }
}
