/*
 * Checks once whether the Wireless Messaging API classes exist and, if they do, loads the
 * SmsSender2 sender.
 */
package unnamed;

public final class SmsSupport {
    private static PairMatcher messenger;
    /**
     * Holds -1 until first asked, then 1 or 0; once it is 0, isSupported never probes again,
     * though getMessenger still retries.
     */
    private static int supportCache = -1;

    public static boolean isSupported() {
        if (supportCache == -1) {
            supportCache = getMessenger() != null ? 1 : 0;
        }

        return supportCache == 1;
    }

    public static synchronized PairMatcher getMessenger() {
        if (messenger == null) {
            try {
                // Probe for the Wireless Messaging API before loading the implementation class
                Class.forName("javax.wireless.messaging.MessageConnection");
                Class.forName("javax.wireless.messaging.TextMessage");
                messenger = (PairMatcher) Class.forName("unnamed.SmsSender2").newInstance();
            } catch (Throwable e) {
                messenger = null;
            }
        }

        return messenger;
    }
}
