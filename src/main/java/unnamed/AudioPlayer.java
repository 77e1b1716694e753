package unnamed;

import Main.MORANGE;

/** Access to the audio device; its MMAPI implementation is loaded only where the platform has MMAPI. */
public final class AudioPlayer {
	private static AudioDevice device;

	public static synchronized AudioDevice getInstance() {
		if (device == null) {
			try {
				Class.forName("javax.microedition.media.Player");
				device = (AudioDevice) Class.forName("unnamed.AudioRecorder").newInstance();
			} catch (Throwable t) {
				device = null;
			}
		}
		return device;
	}

	public static boolean isRecordingSupported() {
		return "true".equals(MORANGE.getSystemProperty("supports.audio.capture")) && getInstance() != null;
	}
}
