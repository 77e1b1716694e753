package unnamed;

/** Start-up of the phone-link module: tel:, sms: and autosms: links and the "ContactInterface" service. */
public final class Placeholder {
    public Placeholder() {
        PhoneLinkHandler.ensureInstance();
    }
}
