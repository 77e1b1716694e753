package unnamed;

/** Sends the registration SMS to the short code and tells the user how it went. */
public final class ProcessingTask implements Runnable {
	private final String content;
	private final String shortCode;
	private final String successPrompt;
	private final String failurePrompt;

	public ProcessingTask(String content, String shortCode, String successPrompt, String failurePrompt) {
		this.content = content;
		this.shortCode = shortCode;
		this.successPrompt = successPrompt;
		this.failurePrompt = failurePrompt;
	}

	public final void run() {
		Config screen = Config.instance.activeScreen;
		screen.showStatus(new StringBuffer().append(Localizer.getString("Sending SMS to")).append(" ").append(shortCode).toString());
		PairMatcher messenger = SmsSupport.getMessenger();
		boolean sent = messenger != null && messenger.sendSms(shortCode, content);
		screen.clearStatus();
		screen.showMessage(sent ? successPrompt : failurePrompt, 1);
	}
}
