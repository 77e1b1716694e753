/*
 * Applies a changed general setting when its item is deselected, choosing the apply routine by the
 * item's key; image quality goes to the 'WebInterface' service when one is registered.
 */
package unnamed;

public final class SettingsListener extends ItemScreen {

    public static SettingsListener instance = new SettingsListener();

    public void notifyItemDeselected(Element item) {
        if (item instanceof ConnectionSetting) {
            if (item.getKey() == "$:CLOCK")
                GeneralSettings.applyClock((ConnectionSetting) item);
            else if (item.getKey() == "$:VOLUME")
                GeneralSettings.applyVolume((ConnectionSetting) item);
            else if (item.getKey() == "$:FONT_SIZE")
                GeneralSettings.applyFontSize((ConnectionSetting) item);
            else if (item.getKey() == "$:IMAGE_QUALITY") {
                    WebBridge bridge =
                            (WebBridge) ServiceRegistry.get("WebInterface");
                    if (bridge != null) bridge.applyImageQuality((ConnectionSetting) item);
            } else
                return;
            // Reached only when one of the four keys matched; other keys and non-ConnectionSetting
            // items return without touching the screen.
            Config screen = Config.instance.activeScreen;
            if (screen instanceof ItemScreen)
                ((ItemScreen) screen).onDone();
        }
    }

}
