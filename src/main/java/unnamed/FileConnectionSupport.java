/*
 * Checks whether the device reports a file-connection API version, and lazily creates one shared
 * MediaCallbacks object, FileBrowserScreen, by reflection, so that class is loaded only when the
 * API is present.
 */
package unnamed;

import Main.MORANGE;

public final class FileConnectionSupport {
    private static MediaCallbacks implementation;

    public static boolean isSupported() {
        if (!StringUtil.isEmpty(MORANGE.getSystemProperty("microedition.io.file.FileConnection.version")))
            return true;
        return false;
    }

    public static  MediaCallbacks getConnection() {
        return loadConnection(false);
    }

    public static synchronized MediaCallbacks loadConnection(boolean showError) {
        if (implementation == null) {
            // load the implementation class by name
            try {
                // Probing this class first makes a device without the API throw here, before
                // FileBrowserScreen is loaded; the failure leaves the field null, so a later call
                // tries again.
                Class.forName("javax.microedition.io.file.FileConnection");
                implementation = (MediaCallbacks) Class.forName("unnamed.FileBrowserScreen").newInstance();
            } catch (Throwable t) {
                implementation = null;
                if (showError)
                    Config.instance.activeScreen.showMessage(Localizer.getString("Your device does not support this function."), 1);
            }
        }

        return implementation;
    }
}
