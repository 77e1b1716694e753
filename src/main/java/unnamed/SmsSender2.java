package unnamed;

import Main.MORANGE;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender2 implements PairMatcher {

    public final boolean sendSms(String phoneNumber, String text) {
        MessageConnection messageConnection = null;
        try {
            TextMessage textMessage;
            (textMessage = (TextMessage) (messageConnection = (MessageConnection) Connector
                    .open(new StringBuffer()
                            .append("sms://")
                            .append(phoneNumber)
                            .toString()))
                    .newMessage(MessageConnection.TEXT_MESSAGE))
                    .setPayloadText(text);
            messageConnection.send(textMessage);
            // The connection is closed only after the send. A failure here still lands in the
            // catch and returns false, even though the message went out.
            messageConnection.close();
            return true;
        } catch (Exception exception) {
            try {
                // The connection is still null when Connector.open itself failed. A failing close
                // is ignored so the original error is still logged.
                if (messageConnection != null) {
                    messageConnection.close();
                }
            } catch (Exception e) {
            }
            MORANGE.logMessage(
                    new StringBuffer()
                    .append("sendSms: ")
                            .append(exception)
                            .append(" ")
                            .append(phoneNumber)
                            .append(" ")
                            .append(text)
                            .toString());
            return false;
        }
    }
}
