package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Record a sound for a page (recordAudio?url=) and play a clip from the server (playAudio?url=). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MediaAudioTest {
	static void waitForAlert(String text) throws Exception {
		waitForAlert(text, 20000);
	}

	static void waitForAlert(final String text, long ms) throws Exception {
		Phone.waitFor("'" + text + "'", ms, new Phone.Check() { public boolean ok() { return Phone.alertText().contains(text); } });
	}

	@Test
	public void a_recordsPlaysAndUploadsASound() throws Exception {
		MediaCameraTest.openPage("moapp:moportal:Media", "Record a Sound");
		Phone.choose("Record a Sound");
		waitForAlert("Please set phone to non-silent mode.");
		Phone.answer("Record");
		waitForAlert("seconds left");
		Phone.screenshot("target/audio-recording.png");
		Phone.waitFor("more than a second recorded", new Phone.Check() {
			public boolean ok() {
				String t = Phone.alertText();
				return Integer.parseInt(t.substring(t.indexOf('[') + 1, t.indexOf(" seconds left"))) < 29;
			}
		});
		Phone.answer("Stop");
		waitForAlert("bytes recorded.");
		int bytes = Integer.parseInt(Phone.alertText().substring(0, Phone.alertText().indexOf(' ')));
		assertTrue(bytes > 6 + 32 * 50); // AMR 12.2 kbit/s, as a phone records: more than a second
		Phone.answer("Play");
		waitForAlert("Playing...");
		waitForAlert("Stopped.");
		Phone.screenshot("target/audio-played.png");
		Phone.answer("Use");
		Phone.waitFor("the server's answer", new Phone.Check() { public boolean ok() { return Phone.pageText().contains("We received:"); } });
		String[] files = MediaCameraTest.uploads();
		assertEquals(1, files.length);
		assertTrue(files[0].endsWith(".amr") && Phone.pageText().contains(files[0]));
		assertEquals(bytes, new File(Phone.dir, "data.txt.uploads/" + files[0]).length());
	}

	@Test
	public void b_cancelUploadsNothing() throws Exception {
		MediaCameraTest.openPage("moapp:moportal:Media", "Record a Sound");
		Phone.choose("Record a Sound");
		waitForAlert("Please set phone to non-silent mode.");
		Phone.answer("Cancel");
		assertEquals("", Phone.alertText());
		assertEquals(1, MediaCameraTest.uploads().length);
	}

	@Test
	public void c_playsAClipFromTheServer() throws Exception {
		MediaCameraTest.openPage("moapp:moportal:Media", "Listen");
		Phone.choose("Listen");
		waitForAlert("Playing...");
		Phone.screenshot("target/audio-playing.png");
		waitForAlert("Stopped.");
	}

	@Test
	public void d_recordingStopsAfterThirtySecondsUploadsAndPlaysBack() throws Exception {
		MediaCameraTest.openPage("moapp:moportal:Media", "Record a Sound");
		Phone.choose("Record a Sound");
		waitForAlert("Please set phone to non-silent mode.");
		Phone.answer("Record");
		waitForAlert("seconds left");
		long start = System.currentTimeMillis();
		waitForAlert("bytes recorded.", 40000);
		long took = System.currentTimeMillis() - start;
		int bytes = Integer.parseInt(Phone.alertText().substring(0, Phone.alertText().indexOf(' ')));
		assertTrue(took > 28000 && bytes > 6 + 1600 * 29 && bytes < 6 + 1600 * 32);
		Phone.answer("Use");
		Phone.waitFor("the server's answer", new Phone.Check() { public boolean ok() { return Phone.pageText().contains("We received:"); } });
		String[] files = MediaCameraTest.uploads();
		java.util.Arrays.sort(files);
		String file = files[files.length - 1];
		assertEquals(bytes, new File(Phone.dir, "data.txt.uploads/" + file).length());
		Phone.choose(file);
		waitForAlert("Playing...");
		start = System.currentTimeMillis();
		waitForAlert("Stopped.", 40000);
		took = System.currentTimeMillis() - start;
		assertTrue(took > 28000 && took < 33000);
	}
}
