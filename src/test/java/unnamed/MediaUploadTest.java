package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** A page uploads a file of the phone in chunks (uploadFile?url=); cancelled, it resumes where the server's part ends. */
public class MediaUploadTest {
	static File held() {
		String[] files = MediaCameraTest.uploads();
		for (int i = 0; i < files.length; i++) {
			if (files[i].endsWith("-big.bin")) {
				return new File(Phone.dir, "data.txt.uploads/" + files[i]);
			}
		}
		return null;
	}

	static void pickBigFile() throws Exception {
		MediaCameraTest.openPage("moapp:moportal:Media", "Upload a File");
		Phone.choose("Upload a File");
		Phone.menuChoose("Any");
		Phone.waitFor("the file", new Phone.Check() {
			public boolean ok() throws Exception {
				if (Phone.rowsText().contains("c/\n")) {
					Phone.chooseRow("c/");
				} else if (Phone.rowsText().contains("docs/")) {
					Phone.chooseRow("docs/");
				}
				return Phone.rowsText().contains("big.bin");
			}
		});
		Phone.chooseRow("big.bin");
		Phone.waitFor("the preview", new Phone.Check() { public boolean ok() { return Phone.rowsText().contains("Filename: big.bin"); } });
		Phone.chooseRow("Use File");
	}

	@Test
	public void uploadsAFileInChunksFromWhereTheServerHoldsIt() throws Exception {
		MediaCameraTest.login();
		File root = Phone.useFiles();
		byte[] data = MediaChatTest.data("up", 4500000);
		File file = new File(root, "c/docs/big.bin");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		// an earlier upload of this file was cut off: the server holds its first part (with a mark a resumed upload keeps)
		String id = FileEntry.uploadId("moportal:Uploads", "file:///c/docs/big.bin", data.length, file.lastModified());
		byte[] part = java.util.Arrays.copyOf(data, 1000000);
		part[0] = data[0] = 0x55;
		new File(Phone.dir, "data.txt.uploads").mkdirs();
		Files.write(new File(Phone.dir, "data.txt.uploads/alice-" + id + "-big.bin").toPath(), part);
		pickBigFile();
		Phone.waitFor("'File uploaded.'", new Phone.Check() { public boolean ok() { return Phone.alertText().equals("File uploaded."); } });
		Phone.waitFor("the server's page", new Phone.Check() { public boolean ok() { return Phone.pageText().contains("alice-" + id.substring(0, 8)); } });
		Phone.screenshot("target/upload-done.png");
		assertTrue(held().length() == data.length);
		assertArrayEquals(data, Files.readAllBytes(held().toPath()));
	}
}
