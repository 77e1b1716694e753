package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Take a picture with the camera for a page (snapshot?url=) and upload it. */
public class MediaCameraTest {
	/** Starts logged in as alice and opens the server page url, waiting until it shows text. */
	static void openPage(String url, final String text) throws Exception {
		login();
		ItemScreen.dispatchUrlCommand(url);
		Phone.waitFor(text, new Phone.Check() { public boolean ok() { return Phone.pageText().contains(text) && !Config.instance.isMenuOpen(); } });
	}

	/** Starts logged in as alice, once, and waits for the home tabs. */
	static void login() throws Exception {
		if (Phone.app() == null) {
			Phone.startInEnglish(new String[] { "USERNAME: alice", "PASSWORD: alice123", "SaveImage: 1" });
			Phone.waitFor("the home tabs", new Phone.Check() { public boolean ok() { return Phone.app().loggedIn && Phone.page() instanceof FeedScreen; } });
		}
	}

	/** The files the server keeps for uploads. */
	static String[] uploads() {
		String[] files = new File(Phone.dir, "data.txt.uploads").list();
		return files == null ? new String[0] : files;
	}

	@Test
	public void takesAPictureAndTheServerReceivesIt() throws Exception {
		openPage("moapp:moportal:Media", "Take a Photo");
		Phone.choose("Take a Photo");
		Phone.waitFor("the viewfinder", new Phone.Check() { public boolean ok() { return "Camera".equals(Phone.current().getTitle()); } });
		Phone.screenshot("target/camera-viewfinder.png");
		Phone.command("Capture");
		Phone.waitFor("the server's answer", new Phone.Check() { public boolean ok() { return Phone.pageText().contains("We received:"); } });
		Phone.screenshot("target/camera-uploaded.png");
		String[] files = uploads();
		assertTrue(files.length == 1 && files[0].startsWith("alice-") && files[0].endsWith(".png"));
		assertTrue(Phone.pageText().contains(files[0]));
		byte[] png = java.nio.file.Files.readAllBytes(new File(Phone.dir, "data.txt.uploads/" + files[0]).toPath());
		assertTrue(javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(png)).getWidth() > 0);
	}
}
