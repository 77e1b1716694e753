package unnamed;

public final class CommandRunner implements Runnable
{

    private ItemScreen screen;
    private ListEntry item;

    public final void setTarget(ItemScreen paramBaseScreen, ListEntry paramListEntry)
    {
        screen = paramBaseScreen;
        item = paramListEntry;
    }

    public final void run()
    {
        if (item != null)
            screen.invokeItemAction(item);
    }
}
