/*
 * Sends a registration SMS whose text and short code come from application properties.
 */
package unnamed;

import Main.MORANGE;

public final class SmsRegistrar {
	private static String smsContent;
	private static String smsShortCode;

	/**
	 * Installs a registrar in OfflineScreen only when both properties are set, and returns whether
	 * it did. Call it first: otherwise sendRegistrationSms finds empty fields and does nothing.
	 */
	public static boolean initRegistration() {
		smsContent = MORANGE.instance.getAppProperty("RegisterSmsContent");
		smsShortCode = MORANGE.instance.getAppProperty("RegisterSmsShortCode");
		if (!StringUtil.isEmpty(smsContent) && !StringUtil.isEmpty(smsShortCode)) {
			OfflineScreen.registrar = new SmsRegistrar();
			return true;
		}
		return false;
	}

	private SmsRegistrar() {
	}

	public static void sendRegistrationSms() {
		if (StringUtil.isEmpty(smsContent) || StringUtil.isEmpty(smsShortCode)) return;
		// Sending runs on its own thread and carries the localized success and failure prompts.
		new Thread(new ProcessingTask(smsContent, smsShortCode,
				Localizer.getString("RegisterPromptSuccess"),
				Localizer.getString("RegisterPromptFailure"))).start();
	}
}
