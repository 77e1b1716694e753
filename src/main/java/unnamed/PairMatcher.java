/*
 * Contract for sending one SMS text to a phone number, returning a success flag.
 */
package unnamed;

public interface PairMatcher {
	boolean sendSms(String phoneNumber, String text);
}
