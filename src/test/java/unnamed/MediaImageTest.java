package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** View a page's image full screen (viewImage?url=), scroll it and save it (SaveImage=1) on the phone. */
public class MediaImageTest {
	@Test
	public void viewsScrollsAndSavesAnImage() throws Exception {
		MediaCameraTest.openPage("moapp:moportal:Media", "View a Picture");
		File root = Phone.useFiles();
		Phone.choose("View a Picture");
		Phone.waitFor("the image", new Phone.Check() { public boolean ok() { return Phone.page() instanceof ImageViewScreen && ((ImageViewScreen) Phone.page()).imageData != null; } });
		ImageViewScreen view = (ImageViewScreen) Phone.page();
		assertEquals("lake.png", view.fileName);
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.DOWN);
		assertTrue(view.offsetX > 0 && view.offsetY > 0);
		Phone.screenshot("target/image-view.png");
		Phone.menu("Save");
		Phone.waitFor("the phone's folders", new Phone.Check() { public boolean ok() { return Phone.page() instanceof FileBrowserScreen && Phone.rowsText().contains("c/"); } });
		Phone.chooseRow("c/");
		Phone.waitFor("folder c", new Phone.Check() { public boolean ok() { return Phone.rowsText().contains(".."); } });
		Phone.screenshot("target/image-save-folder.png");
		Phone.chooseRow("Save to here");
		Phone.waitFor("'File saved at:'", new Phone.Check() { public boolean ok() { return Phone.alertText().startsWith("File saved at:"); } });
		assertTrue(Phone.page() == view && Phone.alertText().endsWith("/c/"));
		Phone.screenshot("target/image-saved.png");
		assertArrayEquals(view.imageData, Files.readAllBytes(new File(root, "c/lake.png").toPath()));
	}
}
