package unnamed;

/** Reading the phone book: onResult(reply, page) reads it in the background, calling reply.onComplete(email, name, mobile, home, work) for each contact;
 * page.cancelled or cancel() stops it, pause() waits for the end, getStatus() indexes messages (1 while reading). */
public interface Task
{
	/**
	 * Indexed by getStatus(): 0 OK, 1 in progress, 2 no permission, 3 out of memory, 4 cancelled.
	 * New entries must keep this order.
	 */
	String[] messages = { Localizer.getString("Status OK"),
    		Localizer.getString("In progress"),
			Localizer.getString("Morange has no permission to access local phone book."),
			Localizer.getString("Memory not enough."),
			Localizer.getString("Cancelled by user."),
			
			};

	void onResult(CompletionListener reply, Object data);
	boolean isDone();
	void cancel();
	byte getStatus();
	void pause();	
}
