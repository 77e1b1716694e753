package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/** Reads an image file, showing the progress on handle, and scales it to fit a maxSize square. */
public final class ImageLoader {
	public AlertHandle handle;

	/**
	 * enlarge: smaller images are scaled up to maxSize too; copy: a ByteArrayOutputStream that receives the file's bytes, or null.
	 * Returns null when the bytes are no image.
	 */
	public final Image load(InputStream in, int maxSize, boolean enlarge, Object copy) throws IOException {
		ByteArrayOutputStream bytes = copy instanceof ByteArrayOutputStream ? (ByteArrayOutputStream) copy : new ByteArrayOutputStream();
		int total = in.available();
		int read = 0;
		byte[] chunk = new byte[4096];
		int n;
		if (handle != null && total > 0) {
			handle.showProgress = true;
		}
		while ((n = in.read(chunk, 0, chunk.length)) > 0) {
			bytes.write(chunk, 0, n);
			read += n;
			if (handle != null && total > 0) {
				handle.progress = Math.min(100, read * 100 / total);
			}
		}
		if (handle != null) {
			handle.progress = -1;
			handle.showProgress = false;
		}
		Image image = ImageDecoder.decode(bytes.toByteArray());
		if (image == null || maxSize <= 0) {
			return image;
		}
		int width = image.getWidth();
		int height = image.getHeight();
		int longest = Math.max(width, height);
		if (longest == maxSize || (longest < maxSize && !enlarge)) {
			return image;
		}
		int newWidth = Math.max(1, width * maxSize / longest);
		int newHeight = Math.max(1, height * maxSize / longest);
		return scale(image, newWidth, newHeight);
	}

	private static Image scale(Image image, int newWidth, int newHeight) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] row = new int[width];
		int[] scaled = new int[newWidth * newHeight];
		for (int y = 0; y < newHeight; y++) {
			image.getRGB(row, 0, width, 0, y * height / newHeight, width, 1);
			for (int x = 0; x < newWidth; x++) {
				scaled[y * newWidth + x] = row[x * width / newWidth];
			}
		}
		return Image.createRGBImage(scaled, newWidth, newHeight, true);
	}
}
