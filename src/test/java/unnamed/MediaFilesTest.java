package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The file browser picks a file for the chat's Send > File (filters, preview, Use File, the 5 MB limit). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MediaFilesTest {
	static File root;
	static Phone.Peer bob;

	@BeforeClass
	public static void start() throws Exception {
		MediaCameraTest.login();
		root = Phone.useFiles();
		write("c/photos/pic.png", picture());
		write("c/music/song.wav", new byte[3000]);
		write("e/video/clip.3gp", new byte[2000]);
		write("c/docs/notes.txt", "Notes for Bob".getBytes("UTF-8"));
		write("c/docs/big.bin", new byte[5000001]);
		bob = new Phone.Peer("bob", "bob123");
		ItemScreen.dispatchUrlCommand("mochat:StartChat?userId=2\tnickname=bob");
		Phone.waitForPage(ChatWindow.class);
	}

	static void write(String name, byte[] data) throws Exception {
		File f = new File(root, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
	}

	static byte[] picture() throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
		image.getGraphics().fillOval(5, 5, 20, 20);
		javax.imageio.ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** Send > File in the chat, then the filter. */
	static void pick(String filter) throws Exception {
		Phone.menu("Send");
		Phone.menuChoose("File");
		Phone.menuChoose(filter);
		Phone.waitFor("the file browser", new Phone.Check() { public boolean ok() { return Phone.page() instanceof FileBrowserScreen && Phone.rowsText().length() > 0; } });
	}

	@Test
	public void a_filtersShowOnlyTheirFiles() throws Exception {
		String[][] cases = { { "Image", "pic.png" }, { "Video", "clip.3gp" }, { "Audio", "song.wav" } };
		for (int i = 0; i < cases.length; i++) {
			pick(cases[i][0]);
			Phone.waitFor(cases[i][1], new Phone.Check() { public boolean ok() { return Phone.rowsText().indexOf('.') > 0; } });
			assertEquals(cases[i][1] + "\n", Phone.rowsText());
			Phone.key(Phone.SOFT_RIGHT);
			Phone.waitForPage(ChatWindow.class);
		}
	}

	@Test
	public void b_anyBrowsesFoldersAndSendsThePickedFile() throws Exception {
		pick("Any");
		Phone.chooseRow("c/");
		Phone.waitFor("folder c", new Phone.Check() { public boolean ok() { return Phone.rowsText().contains("docs/"); } });
		Phone.chooseRow("docs/");
		Phone.waitFor("folder docs", new Phone.Check() { public boolean ok() { return Phone.rowsText().contains("notes.txt"); } });
		Phone.chooseRow("notes.txt");
		Phone.waitFor("the preview", new Phone.Check() { public boolean ok() { return Phone.rowsText().contains("Size: 1KB"); } });
		assertTrue(Phone.rowsText().contains("Filename: notes.txt"));
		Phone.screenshot("target/files-preview.png");
		Phone.chooseRow("Use File");
		Phone.waitForPage(ChatWindow.class);
		DataInputStream offer = (DataInputStream) bob.waitFor(31, 3)[1];
		assertEquals(1, offer.readInt());
		offer.readUTF();
		assertEquals("notes.txt", offer.readUTF());
		assertEquals(13, offer.readInt());
		Phone.screenshot("target/files-sent.png");
	}

	@Test
	public void c_aFileOverFiveMegabytesIsRefused() throws Exception {
		pick("Any");
		Phone.waitFor("folder docs", new Phone.Check() { public boolean ok() { return Phone.rowsText().contains("big.bin"); } });
		for (int i = 0; i < 3; i++) {
			Phone.key(Phone.UP);
		}
		Phone.chooseRow("big.bin");
		Phone.waitFor("the preview", new Phone.Check() { public boolean ok() { return Phone.rowsText().contains("Filename: big.bin"); } });
		assertTrue(Phone.rowsText().contains("File is too big."));
		assertFalse(Phone.rowsText().contains("Use File"));
		Phone.chooseRow("Back");
		Phone.waitForPage(FileBrowserScreen.class);
	}

	@Test
	public void d_imagePreviewShowsThePicture() throws Exception {
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitForPage(ChatWindow.class);
		pick("Image");
		Phone.chooseRow("pic.png");
		Phone.waitFor("the preview", new Phone.Check() { public boolean ok() { return Phone.rowsText().contains("Filename: pic.png"); } });
		assertTrue(Phone.rowsText().contains(FieldItem.class.getName()));
		Phone.screenshot("target/files-image-preview.png");
		Phone.chooseRow("Use File");
		DataInputStream offer = (DataInputStream) bob.waitFor(31, 3)[1];
		offer.readInt();
		offer.readUTF();
		assertEquals("pic.png", offer.readUTF());
		assertEquals(new File(root, "c/photos/pic.png").length(), offer.readInt());
	}
}
