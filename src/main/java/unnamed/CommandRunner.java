package unnamed;

public final class CommandRunner implements Runnable
{

    private BaseScreen screen;
    private ListEntry item;

    public final void setTarget(BaseScreen paramBaseScreen, ListEntry paramListEntry)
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
