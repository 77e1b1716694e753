package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Register by SMS to the JAD's short code (RegisterSmsShortCode, RegisterSmsContent). */
public class SmsRegisterTest {
	@Test
	public void sendsTheRegistrationSms() throws Exception {
		Phone.startInEnglish(null);
		Phone.waitForPage(OfflineScreen.class);
		Phone.choose("Register by SMS");
		PimContactsTest.waitForAlert("The registration message has been sent.");
		Phone.screenshot("target/sms-register.png");
		assertEquals("5550100\tREG QUILLMOOR\n", SmsTest.outbox());
	}
}
