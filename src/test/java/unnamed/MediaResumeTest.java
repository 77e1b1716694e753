package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Test;

/**
 * A file that was coming when the phone was switched off is resumed after the restart: the server offers
 * it again as unfinished, Resume continues it from the place its FTR_<id> record and the part on the phone tell.
 */
public class MediaResumeTest {
	@Test
	public void resumesAFileAfterARestart() throws Exception {
		if (Phone.rms == null) {
			Phone.rms = "target/rms-" + System.nanoTime();
			MediaCameraTest.login();
			MediaChatTest.root = Phone.useFiles();
			MediaChatTest.bob = new Phone.Peer("bob", "bob123");
			ItemScreen.dispatchUrlCommand("mochat:StartChat?userId=2\tnickname=bob");
			Phone.waitForPage(ChatWindow.class);
			MediaChatTest.offer("r1", "movie.bin", 2000000);
			MediaChatTest.act("movie.bin", "Accept");
			Phone.waitFor("the phone's folders", new Phone.Check() { public boolean ok() { return Phone.page() instanceof FileBrowserScreen && Phone.rowsText().contains("c/"); } });
			Phone.chooseRow("c/");
			Phone.waitFor("folder c", new Phone.Check() { public boolean ok() { return Phone.rowsText().contains(".."); } });
			Phone.chooseRow("Save to here");
			final File partial = new File(MediaChatTest.root, "c/movie.bin");
			Phone.waitFor("a part of the file", new Phone.Check() { public boolean ok() { return partial.length() >= 100000; } });
			Phone.key(Phone.SOFT_RIGHT);
			Phone.menu("Exit");
			Phone.answer("Yes");
			Phone.waitFor("the MIDlet to end", new Phone.Check() { public boolean ok() { return org.microemu.MIDletBridge.getCurrentMIDlet() != Phone.app(); } });
			// the phone is off: its connection goes with it and nothing of it runs on
			Phone.app().manager.stop();
			Object connection = Phone.app().manager.connection;
			if (connection != null) {
				((javax.microedition.io.Connection) connection).close();
			}
			final long[] kept = { -1 };
			Phone.waitFor("the file to stop growing", new Phone.Check() {
				public boolean ok() {
					boolean same = kept[0] == partial.length();
					kept[0] = partial.length();
					return same;
				}
			});
			assertTrue(kept[0] < 2000000);
			// a mark in the part already received: a resumed file keeps it, a file fetched again would not
			RandomAccessFile f = new RandomAccessFile(partial, "rw");
			f.write(0x55);
			f.close();
			Phone.restartPhone(MediaResumeTest.class);
			return;
		}
		Phone.start(null);
		Phone.waitFor("the home tabs", new Phone.Check() { public boolean ok() { return Phone.app().loggedIn && Phone.page() instanceof FeedScreen; } });
		MediaChatTest.root = Phone.useFiles();
		Phone.waitFor("the unfinished file in the chat with bob", new Phone.Check() {
			public boolean ok() {
				if (!(Phone.page() instanceof ChatWindow)) {
					ItemScreen.dispatchUrlCommand("mochat:StartChat?userId=2\tnickname=bob");
				}
				return Phone.rowsText().contains("Unfinished receiving: movie.bin");
			}
		});
		Phone.screenshot("target/chat-unfinished.png");
		MediaChatTest.act("movie.bin", "Resume");
		Phone.waitFor("the rest of the file", new Phone.Check() { public boolean ok() { return "Receiving completed".equals(MediaChatTest.status("movie.bin")); } });
		assertTrue(Phone.page() instanceof ChatWindow);
		byte[] expected = MediaChatTest.data("r1", 2000000);
		expected[0] = 0x55;
		assertArrayEquals(expected, Files.readAllBytes(new File(MediaChatTest.root, "c/movie.bin").toPath()));
		assertEquals(1, new File(MediaChatTest.root, "c").list().length);
	}
}
