package unnamed;

public interface Task
{
	String[] statusMessages = { Localizer.getString("Status OK"),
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
