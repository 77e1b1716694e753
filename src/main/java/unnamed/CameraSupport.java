package unnamed;

import Main.MORANGE;

/** Finds the phone camera; its MMAPI implementation is loaded only where the platform captures video. */
public final class CameraSupport {
	private static CameraScreen camera;
	private static boolean probed;

	/** The camera, or null where there is none. */
	public static synchronized CameraScreen find() {
		if (!probed) {
			probed = true;
			if ("true".equals(MORANGE.getSystemProperty("supports.video.capture"))) {
				try {
					Class.forName("javax.microedition.media.control.VideoControl");
					camera = (CameraScreen) Class.forName("unnamed.CameraScreen").newInstance();
				} catch (Throwable t) {
					camera = null;
				}
			}
		}
		return camera;
	}
}
