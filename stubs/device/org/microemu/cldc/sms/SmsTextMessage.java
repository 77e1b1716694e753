/* Stand-in for JSR-120 (WMA): the text message of SmsConnection. */
package org.microemu.cldc.sms;

import javax.wireless.messaging.TextMessage;

public class SmsTextMessage implements TextMessage {
	private final String address;
	private String text;

	public SmsTextMessage(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public String getPayloadText() {
		return text;
	}

	public void setPayloadText(String data) {
		text = data;
	}
}
