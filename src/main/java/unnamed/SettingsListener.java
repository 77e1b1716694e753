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
                    WebBridge f =
                            (WebBridge) ServiceRegistry.get("WebInterface");
                    if (f != null) f.applyImageQuality((ConnectionSetting) item);
            } else
                return;
            Config s = Config.instance.activeScreen;
            if (s instanceof ItemScreen)
                ((ItemScreen) s).onDone();
        }
    }

}
