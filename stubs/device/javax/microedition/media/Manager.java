/* Stand-in: replaces MicroEmulator 2.0.4's Manager, whose createPlayer(String) returns null for every locator, so that
 * capture://audio and capture://video give the stand-in microphone and camera (CapturePlayer), and clips play on the
 * stand-in speaker (SpeakerPlayer) where the host has no sound device, AMR clips (which Java Sound cannot play) on any host.
 * Everything else behaves as in MicroEmulator 2.0.4.
 * It must come before the MicroEmulator jar on the class path. */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {
	public static final String TONE_DEVICE_LOCATOR = "device://tone";

	private static final PCTone pcTone = new PCTone();

	public static String[] getSupportedContentTypes(String protocol) {
		return new String[0];
	}

	public static String[] getSupportedProtocols(String contentType) {
		return new String[0];
	}

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (locator == null) {
			throw new IllegalArgumentException("locator");
		}
		if (locator.startsWith("capture://")) {
			return new CapturePlayer(locator);
		}
		return null;
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if ("audio/amr".equals(type) || javax.sound.sampled.AudioSystem.getMixerInfo().length == 0 && ("audio/x-wav".equals(type) || "audio/basic".equals(type)
				|| "audio/mpeg".equals(type) || "audio/midi".equals(type))) {
			return new SpeakerPlayer(stream, type);
		}
		if ("audio/x-wav".equals(type) || "audio/basic".equals(type) || "audio/mpeg".equals(type)) {
			SampledAudioPlayer player = new SampledAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		if ("audio/midi".equals(type)) {
			MidiAudioPlayer player = new MidiAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		return null;
	}

	public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
		pcTone.play(note, duration, volume);
	}
}
