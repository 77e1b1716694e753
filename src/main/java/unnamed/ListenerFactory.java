package unnamed;

/** Finds the native platform bridge; plain MIDP phones have none. */
public final class ListenerFactory {
    public static final String BRIDGE_CLASS = "morange.platform.I";

    public static PlatformBridge create() {
        try {
            return (PlatformBridge) Class.forName(BRIDGE_CLASS).newInstance();
        } catch (Throwable t) {
            return null;
        }
    }
}
