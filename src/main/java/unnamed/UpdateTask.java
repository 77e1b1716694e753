package unnamed;

/** A pushed page update (browser service push 50 / 52), run on the message router's queue. */
public final class UpdateTask implements ResponseListener
{
    private Handler handler;
    private FormPage page;
    private String note;

    public UpdateTask(Handler handler)
    {
        this.handler = handler;
    }

    public UpdateTask(FormPage page, String note)
    {
        this.page = page;
        this.note = note;
    }

    public final void onResult(TaskQueue queue, Object data)
    {
        if (handler != null)
        {
            handler.run();
            return;
        }
        if (!StringUtil.isEmpty(note))
        {
            StatusBar.showStatus(note, null, null);
        }
        if (page.browser != null)
        {
            page.browser.requestReload();
        }
    }
}
