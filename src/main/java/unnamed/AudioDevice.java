package unnamed;

import java.io.InputStream;

/** The phone's audio device (MMAPI player and microphone), implemented by AudioRecorder. */
public interface AudioDevice {
	/** Plays a clip with the player screen (Stop/Cancel). */
	boolean play(InputStream istream, String contentType, int volume);

	/** Starts the MMAPI player on a clip. */
	boolean startPlayback(InputStream istream, String contentType, int volume);

	void stopPlayback();

	void pause();

	/** Restarts a paused player; false when there is none. */
	boolean resume();

	void startRecording();

	void stopRecording();

	/** Opens the recorder screen; "Use" hands the clip to the listener. */
	void record(RecordListener recordListener);
}
