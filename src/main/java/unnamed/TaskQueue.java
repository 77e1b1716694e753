/*
 * Runs queued requests one at a time, oldest first, on its own thread, which the constructor
 * starts. enqueue adds a ResponseListener with its data and wakes the thread. run drains the
 * queue, calling each listener's onResult with this queue, then waits for more and never exits.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

public final class TaskQueue extends Thread
{
	private Vector queue;
	/**
	 * The request being run, held outside the queue while it runs.
	 */
	private KeyPair current;
	
	public TaskQueue()
	{
		super();
		
		this.queue = new Vector();
		
		this.start();
	}
	
	public final void enqueue(final ResponseListener task, final Object data)
	{
		enqueue(task, data, false);
	}

	private boolean containsRequest(final ResponseListener task, final Object data)
	{
		synchronized (this.queue)
		{
			for (int i = 0; i < this.queue.size(); ++i)
			{
				if (((KeyPair) this.queue.elementAt(i)).matches(task, data))
				{
					return true;
				}
			}
			
			return false;
		}
	}
	
	public final void enqueue(final ResponseListener task, final Object data, final boolean isCommand)
	{
		synchronized (this.queue)
		{
			// A plain request equal to one still waiting is dropped, while commands are always
			// added. A request that is already running is no longer queued, so a copy of it is
			// accepted.
			if (!isCommand && containsRequest(task, data))
			{
				return;
			}
            
			else
			{
				this.queue.addElement(new KeyPair(task, data)); 
					
				this.queue.notifyAll();
			}
		}
	}
	
    public final void run()
    {
        while (true)
        {
        	synchronized (this.queue)
        	{
	        	// Waits only when the queue is empty. enqueue needs the same lock, so a notify
	        	// cannot slip in between the check and the wait.
	        	if (this.queue.isEmpty())
	            {
	        		try
	                {
	        			this.queue.wait();
	                }
	                catch (Exception e)
	                {
	                }
	            }
	        }

            while (true)
            {
            	synchronized (this.queue)
            	{
	            	if (this.queue.isEmpty())
					{
		                break;
					}
	            	
	            	this.current = (KeyPair) this.queue.elementAt(0);
	
	            	this.queue.removeElementAt(0);
				}
            	
            	if (this.current != null && this.current.key != null)
            	{
            		try
            		{
            			// A failing request is logged, and the loop goes on with the next one.
            			this.current.key.onResult(this, this.current.value);
            		}
            		catch (Exception e)
                    {
            	        MORANGE.logMessage("TTM: " + e + " " + this.current.key);
                    }

            		synchronized (this.queue)
                	{
            			this.current = null;
                	}
            	}
            }
        }
    }
}
