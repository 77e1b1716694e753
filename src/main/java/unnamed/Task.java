package unnamed;

public interface Task
{
	String[] statusMessages = { Strings.getString("Status OK"),
    		Strings.getString("In progress"),
			Strings.getString("Morange has no permission to access local phone book."),
			Strings.getString("Memory not enough."),
			Strings.getString("Cancelled by user."),
			
			};

	void onResult(CompletionListener reply, Object data);
	boolean isDone();
	void cancel();
	byte getStatus();
	void pause();	
}
