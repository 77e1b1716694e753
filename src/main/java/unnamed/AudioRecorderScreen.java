/*
 * Drives one shared dialog for recording and replaying audio clips. startRecording and play take
 * the active screen from Config and show alerts whose commands route back to commandAction, which
 * starts, stops, pauses or resumes work through AudioPlayer. A finished recording arrives in
 * onRecorded and is kept as bytes plus a media type. It is wrapped in a stream so it can be played
 * back before Use hands it to the RecordListener. Use and Cancel both end the session through
 * reset.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class AudioRecorderScreen implements CommandListener {

    private InputStream inputStream;
    private String mimeType;
    private Config display;
    private RecordListener recordListener;
    public boolean playing = false;
    private boolean recording = false;
    private byte[] recordedData;

    /**
     * These commands are static and outlive each session, so a label or icon changed during one
     * session stays until a method sets it back, which is why the methods reassign Record and Play
     * text and icons.
     */
    private static final MenuCommand
            recordCommand = new MenuCommand(0, "Record", 1, 0, null),
            playCommand = new MenuCommand(0, "Play", 1, 1, null),
            useCommand = new MenuCommand(0, "Use", 1, 2, null),
            cancelCommand = new MenuCommand(0, "Cancel", 1, 1000, null);

    static {
        recordCommand.icon = Resources.load(Resources.RECORD_ICON);
        useCommand.icon = Resources.load(Resources.USE_ICON);
        cancelCommand.icon = Resources.load(Resources.CANCEL_ICON);
        playCommand.icon = Resources.load(Resources.PLAY_ICON);
    }

    /**
     * Registers itself in the static instance field; getInstance relies on this instead of
     * assigning the result of new.
     */
    private AudioRecorderScreen() {
        instance = this;
    }

    public static synchronized AudioRecorderScreen getInstance() {
        if (instance == null) {
            new AudioRecorderScreen();
        }
        return instance;
    }

    private void showPlayingAlert() {
        Vector vector = new Vector();
        // Turning the shared Play command into Stop means pressing it again during playback
        // reaches the pause branch of commandAction; autoDismiss off keeps the alert up until a
        // command is chosen.
        playCommand.setLabel(Localizer.getString("Stop"));
        playCommand.icon = Resources.load(Resources.STOP_ICON);
        vector.addElement(playCommand);
        vector.addElement(cancelCommand);
        AlertHandle alert = display.showAlert(Localizer.getString("Please set phone to non-silent mode.") + "\n" + Localizer.getString("Playing") + "...", this, vector, 1);
        if (alert != null) {
            alert.autoDismiss = false;
        }
    }

    public final boolean play(InputStream inputStream, String mediaType, int volume) {
        // display must be captured here because stopPlayback, reset and commandAction all use it
        // later.
        display = Config.instance.activeScreen;
        this.inputStream = inputStream;
        mimeType = mediaType;
        playing = true;
        recording = false;
        // The alert is shown before playback starts; if starting fails, stopPlayback replaces it
        // with the Stopped alert and an error follows.
        showPlayingAlert();
        boolean ok = AudioPlayer.getInstance().startPlayback(inputStream, mediaType, volume);
        if (!ok) {
            stopPlayback();
            display.showError(Localizer.getString("Cannot play this audio clip."));
        }
        return ok;
    }

    public final void startRecording(RecordListener listener) {
        recordListener = listener;
        display = Config.instance.activeScreen;
        // Both flags start false, so the first Record press in commandAction flips recording to
        // true and starts capture.
        recording = false;
        playing = false;
        Vector commands = new Vector();
        recordCommand.setLabel(Localizer.getString("Record"));
        recordCommand.icon = Resources.load(Resources.RECORD_ICON);
        commands.addElement(recordCommand);
        commands.addElement(cancelCommand);
        AlertHandle alert = display.showAlert(Localizer.getString("Please set phone to non-silent mode."), this, commands, 0);
        if (alert != null) {
            alert.defaultIndex = 0;
            alert.autoDismiss = false;
        }
    }

    public final void onRecorded(byte[] recorded, String mediaType) {
        // Without a listener, for example after reset cleared it, the result is dropped and no
        // alert is shown.
        if (recordListener == null) {
            return;
        }
        recording = false;
        recordCommand.setLabel(Localizer.getString("Record"));
        recordCommand.icon = Resources.load(Resources.RECORD_ICON);
        recordedData = recorded;
        mimeType = mediaType;
        // Wrapping the bytes lets Play replay the clip; with null data the previous stream stays
        // in place.
        if (recordedData != null) {
            inputStream = new ByteArrayInputStream(recordedData);
        }
        Vector commands = new Vector();
        commands.addElement(recordCommand);
        commands.addElement(playCommand);
        commands.addElement(useCommand);
        commands.addElement(cancelCommand);
        // A null array is reported as "0 bytes recorded."
        display.showAlert(StringUtil.replaceAll(Localizer.getString("%BYTES% bytes recorded."), "%BYTES%", String.valueOf(recorded == null ? 0 : recorded.length)), this, commands, 0);
    }

    public final void stopPlayback() {
        // Nothing has been played or recorded yet, so there is no alert to replace.
        if (inputStream == null) {
            return;
        }
        playing = false;
        playCommand.setLabel(Localizer.getString("Play"));
        playCommand.icon = Resources.load(Resources.PLAY_ICON);
        display.clearAlert();
        Vector commands = new Vector();
        ItemScreen.addToList(commands, playCommand);
        ItemScreen.addToList(commands, cancelCommand);
        // Record and Use are offered only inside a recording session, that is, when startRecording
        // set a listener.
        if (recordListener != null) {
            ItemScreen.addToList(commands, recordCommand);
            ItemScreen.addToList(commands, useCommand);
        }
        display.showAlert(Localizer.getString("Stopped."), this, commands, 0);
    }

    private void reset() {
        recordListener = null;
        recordedData = null;
        mimeType = null;
        inputStream = null;
        AudioPlayer.getInstance().stopRecording();
        AudioPlayer.getInstance().stopPlayback();
        // Requires display to have been set earlier by play or startRecording.
        display.restoreScreen();
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == playCommand) {
            // Play toggles: from stopped it first tries resume and falls back to a full restart
            // from the stored stream at the current volume; from playing it pauses.
            playing = !playing;
            if (playing) {
                if (AudioPlayer.getInstance().resume()) {
                    showPlayingAlert();
                } else {
                    play(inputStream, mimeType, MORANGE.instance.getVolumeLevel());
                }
            } else {
                AudioPlayer.getInstance().pause();
            }
            return;
        }

        if (command == useCommand) {
            // Missing data or media type shows an error and returns before reset, so the session
            // stays open.
            if (recordedData == null || StringUtil.isEmpty(mimeType)) {
                display.showError(Localizer.getString("No audio recorded."));
                return;
            }
            display.clearAlert();
            // After the listener receives the clip, control falls through to reset, which clears
            // the listener and restores the screen.
            if (recordListener != null) {
                recordListener.onRecorded(recordedData, mimeType);
            }
        } else if (command == recordCommand) {
            // A second press only stops capture; the alert changes when onRecorded is called with
            // the result.
            recording = !recording;
            if (recording == true) {
                recordCommand.setLabel(Localizer.getString("Stop"));
                recordCommand.icon = Resources.load(Resources.STOP_ICON);
                Vector cmds = new Vector();
                cmds.addElement(recordCommand);
                cmds.addElement(cancelCommand);
                AlertHandle alert = display.showAlert(Localizer.getString("Recording") + "...", this, cmds, 0);
                if (alert != null) {
                    alert.defaultIndex = 0;
                    alert.autoDismiss = false;
                }
                AudioPlayer.getInstance().startRecording();
                return;
            }
            AudioPlayer.getInstance().stopRecording();
            return;
        } else if (command != cancelCommand) {
            return;
        }

        // both "Use" and "Cancel" end the session
        reset();
    }
    /**
     * Assigned by the private constructor; getInstance is synchronized so concurrent first calls
     * create just one instance.
     */
    private static AudioRecorderScreen instance;
}
