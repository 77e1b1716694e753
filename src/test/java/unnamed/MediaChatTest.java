package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Pictures and files in a chat with bob (a protocol peer): send a picture, receive a file, save a received picture. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MediaChatTest {
	static File root;
	static Phone.Peer bob;

	@BeforeClass
	public static void start() throws Exception {
		MediaCameraTest.login();
		root = Phone.useFiles();
		new File(root, "c/photos").mkdirs();
		System.setProperty("fileconn.dir.photos", "file:///c/photos/");
		bob = new Phone.Peer("bob", "bob123");
		ItemScreen.dispatchUrlCommand("mochat:StartChat?userId=2\tnickname=bob");
		Phone.waitForPage(ChatWindow.class);
	}

	@Test
	public void a_sendsAPictureFromTheCamera() throws Exception {
		Phone.menu("Send");
		Phone.menuChoose("Picture");
		Phone.waitFor("the viewfinder", new Phone.Check() { public boolean ok() { return "Camera".equals(Phone.current().getTitle()); } });
		Phone.command("Capture");
		DataInputStream in = (DataInputStream) bob.waitFor(31, 1)[1];
		assertEquals(1, in.readInt());
		assertEquals(2, in.read());
		byte[] picture = new byte[in.readInt()];
		in.readFully(picture);
		assertTrue(javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(picture)).getWidth() > 0);
		Phone.waitForPage(ChatWindow.class);
		Phone.screenshot("target/chat-picture-sent.png");
	}

	/** bob offers a file; returns its bytes. */
	static byte[] offer(String id, String name, int size) throws Exception {
		byte[] data = data(id, size);
		bob.send(null, 31, 3, 1, id, name, data);
		return data;
	}

	static byte[] data(String id, int size) {
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			data[i] = (byte) (i * 7 + id.hashCode());
		}
		return data;
	}

	/** Chooses the chat row of the transfer of name and the action in the box it opens. */
	static void act(final String name, String action) throws Exception {
		Phone.waitFor("the transfer " + name, new Phone.Check() { public boolean ok() { return Phone.rowsText().contains(name); } });
		for (int i = 0; i < 10; i++) {
			Phone.key(Phone.UP);
		}
		Phone.chooseRow(name);
		Phone.waitFor("the actions", new Phone.Check() { public boolean ok() { return Phone.alertText().equals(name); } });
		Phone.answer(action);
	}

	/** The status line of the transfer's chat row. */
	static String status(String name) {
		java.util.Vector items = ((ItemScreen) Phone.page()).items;
		for (int i = items.size() - 1; i >= 0; i--) {
			Element row = (Element) items.elementAt(i);
			if (row.getData() instanceof IncomingFileTransfer && ((IncomingFileTransfer) row.getData()).fileName.equals(name)) {
				return String.valueOf(row.getProperty("fullText"));
			}
		}
		return null;
	}

	static IncomingFileTransfer transfer(String name) {
		java.util.Vector items = ((ItemScreen) Phone.page()).items;
		for (int i = items.size() - 1; i >= 0; i--) {
			Object data = ((Element) items.elementAt(i)).getData();
			if (data instanceof IncomingFileTransfer && ((IncomingFileTransfer) data).fileName.equals(name)) {
				return (IncomingFileTransfer) data;
			}
		}
		return null;
	}

	@Test
	public void b_acceptsAFileAndSavesItInAChosenFolder() throws Exception {
		byte[] data = offer("t1", "report.bin", 50000);
		Phone.waitFor("the offer", new Phone.Check() { public boolean ok() { return Phone.rowsText().contains("Incoming file: report.bin (49 KB)"); } });
		Phone.screenshot("target/chat-offer.png");
		act("report.bin", "Accept");
		Phone.waitFor("the phone's folders", new Phone.Check() { public boolean ok() { return Phone.page() instanceof FileBrowserScreen && Phone.rowsText().contains("c/"); } });
		Phone.chooseRow("c/");
		Phone.waitFor("folder c", new Phone.Check() { public boolean ok() { return Phone.rowsText().contains(".."); } });
		Phone.chooseRow("Save to here");
		Phone.waitForPage(ChatWindow.class);
		final File file = new File(root, "c/report.bin");
		Phone.waitFor("the whole file", new Phone.Check() { public boolean ok() { return "Receiving completed".equals(status("report.bin")); } });
		assertArrayEquals(data, Files.readAllBytes(file.toPath()));
		Phone.screenshot("target/chat-received.png");
		act("report.bin", "Dismiss");
		Phone.waitFor("the row to go", new Phone.Check() { public boolean ok() { return transfer("report.bin") == null; } });
	}

	@Test
	public void c_rejectsAFile() throws Exception {
		offer("t2", "spam.bin", 1000);
		act("spam.bin", "Reject");
		DataInputStream in;
		while (!(in = (DataInputStream) bob.waitFor(31, 2)[1]).readUTF().equals("t2")) {
			// the answers to earlier offers
		}
		assertEquals(2, in.read());
		assertEquals("Cancelled", status("spam.bin"));
	}

	@Test
	public void d_stopsAFileWhileItComes() throws Exception {
		offer("t3", "movie.bin", 4900000);
		act("movie.bin", "Accept");
		Phone.waitFor("folder c", new Phone.Check() { public boolean ok() { return Phone.page() instanceof FileBrowserScreen && Phone.rowsText().contains("Save to here"); } });
		Phone.chooseRow("Save to here");
		final File file = new File(root, "c/movie.bin");
		long start = System.currentTimeMillis();
		Phone.waitFor("the first chunks", new Phone.Check() { public boolean ok() { return file.length() > 0; } });
		act("movie.bin", "Stop");
		assertEquals("Cancelled", status("movie.bin"));
		assertTrue(file.length() < 4900000);
		assertEquals(null, FileStore.read(new NameEncoder().encode("FTR_t3")));
	}

	@Test
	public void e_savesAReceivedPicture() throws Exception {
		byte[] picture = MediaFilesTest.picture();
		bob.send("m9", 31, 1, 1, (byte) 2, picture);
		Phone.waitFor("the picture", new Phone.Check() { public boolean ok() { return receivedPicture() != null; } });
		for (int i = 0; i < 30 && ((ItemScreen) Phone.page()).getFocusedItem() != receivedPicture(); i++) {
			Phone.key(i < 15 ? Phone.UP : Phone.DOWN);
		}
		Phone.key(Phone.FIRE);
		Phone.menuChoose("Save Image");
		Phone.waitFor("'Saved at:'", new Phone.Check() { public boolean ok() { return Phone.alertText().startsWith("Saved at: file:///c/photos/"); } });
		Phone.screenshot("target/chat-picture-saved.png");
		String name = Phone.alertText().substring(Phone.alertText().lastIndexOf('/') + 1);
		assertArrayEquals(picture, Files.readAllBytes(new File(root, "c/photos/" + name).toPath()));
	}

	/** A long chat keeps its newest rows within the limit; the file transfers among the oldest rows stay. */
	@Test
	public void f_keepsALongChatWithinItsLimit() throws Exception {
		Phone.waitForPage(ChatWindow.class);
		final java.util.Vector items = ((ItemScreen) Phone.page()).items;
		for (int i = 0; i < 320; i++) {
			bob.send(null, 31, 1, 1, (byte) 0, ("Line " + i).getBytes("UTF-8"));
		}
		Phone.waitFor("the last line", 120000, new Phone.Check() { public boolean ok() { return RoomTest.texts().indexOf("Line 319\n") >= 0; } });
		assertTrue(items.size() + " rows", items.size() <= 303);
		assertTrue(transfer("spam.bin") != null);
	}

	static Element receivedPicture() {
		java.util.Vector items = ((ItemScreen) Phone.page()).items;
		for (int i = 0; i < items.size(); i++) {
			Element e = (Element) items.elementAt(i);
			if (e instanceof FieldItem && e.getCode() != null) {
				return e;
			}
		}
		return null;
	}
}
