package unnamed;

import javax.microedition.lcdui.Image;

/** Decodes image bytes (PNG, JPEG, GIF, whatever the phone reads) into an Image; null when the bytes are no image. */
public final class ImageDecoder {
	private static final byte[] PNG_SIGNATURE = { (byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A };

	public static Image decode(byte[] data, int offset, int length) {
		if (data == null || offset < 0 || length <= 0 || offset + length > data.length) {
			return null;
		}
		try {
			return Image.createImage(data, offset, length);
		} catch (Throwable t) {
			return null;
		}
	}

	public static Image decode(byte[] data) {
		return data == null ? null : decode(data, 0, data.length);
	}

	public static boolean isPng(byte[] data, int offset) {
		return ImageHeader.startsWith(data, offset, PNG_SIGNATURE);
	}
}
