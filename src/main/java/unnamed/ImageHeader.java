package unnamed;

/** Recognizes image files by their first bytes. */
public final class ImageHeader {
	private static final byte[][] SIGNATURES = {
		{ (byte) 0xFF, (byte) 0xD8, (byte) 0xFF },                       // JPEG
		{ (byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A },          // PNG
		{ 'G', 'I', 'F', '8' },                                          // GIF87a/89a
		{ 'B', 'M' }                                                     // BMP
	};

	/** Whether data holds the start of a JPEG, PNG, GIF or BMP image at offset. */
	public static boolean matches(byte[] data, int offset) {
		for (int i = 0; i < SIGNATURES.length; i++) {
			if (startsWith(data, offset, SIGNATURES[i])) {
				return true;
			}
		}
		return false;
	}

	static boolean startsWith(byte[] data, int offset, byte[] signature) {
		if (data == null || offset < 0 || data.length - offset < signature.length) {
			return false;
		}
		for (int i = 0; i < signature.length; i++) {
			if (data[offset + i] != signature[i]) {
				return false;
			}
		}
		return true;
	}
}
