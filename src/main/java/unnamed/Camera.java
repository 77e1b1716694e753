package unnamed;

/** Takes a picture with the phone camera for a page (snapshot?url=): the listener gets the picture bytes and MIME type. */
public final class Camera {
	public static void capture(RecordListener listener) {
		CameraScreen camera = CameraSupport.find();
		if (camera == null) {
			Config.instance.activeScreen.showMessage(Localizer.getString("Your device does not support this function."), 1);
			return;
		}
		camera.capture(listener);
	}
}
