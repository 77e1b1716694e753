package unnamed;

import javax.microedition.lcdui.Image;

/** Native platform services of phones that have them (access points, device ids, native UI); ListenerFactory finds one if present. */
public interface PlatformBridge {
    // the platform runs the app in the background (so it can exit at once when it must not auto-run)
    boolean isPresent();

    // network coverage is available
    boolean isAvailable();

    // the platform allows this login
    boolean isAllowed();

    // access point setting, and the one chosen but not yet applied
    ConnectionSetting getConnection();

    ConnectionSetting getPendingConnection();

    // the connection URL with the platform's transport parameters
    String resolveUrl();

    String getImsi();

    String getImei();

    int getCapabilityFlags();

    int getSoftkeyHeight();

    Image createPlaceholderImage();

    // platform information sent to the server (service 18, record 12)
    byte[] getPayload();

    // places a native call and reports its result
    void submit(ResultListener listener);
}
