package unnamed;

/** receives results from a task queue */
public interface ResponseListener
{
    /**
     * Passes the producing queue along with the data, so one listener can serve several queues.
     */
    public void onResult(TaskQueue queue, Object data);
}
