package unnamed;

import java.io.IOException;
import java.io.InputStream;

/** Reads an InputStream through a buffer, so that small reads do not each reach the file system. */
public final class BufferedInput extends InputStream {
	private final InputStream in;
	private final byte[] buffer = new byte[4096];
	private int position;
	private int count;

	public BufferedInput(InputStream in) {
		this.in = in;
	}

	private boolean fill() throws IOException {
		position = 0;
		count = in.read(buffer, 0, buffer.length);
		if (count < 0) {
			count = 0;
			return false;
		}
		return true;
	}

	public final int read() throws IOException {
		if (position >= count && !fill()) {
			return -1;
		}
		return buffer[position++] & 0xFF;
	}

	public final int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (position >= count) {
			if (len >= buffer.length) {
				return in.read(b, off, len);
			}
			if (!fill()) {
				return -1;
			}
		}
		int n = Math.min(len, count - position);
		System.arraycopy(buffer, position, b, off, n);
		position += n;
		return n;
	}

	public final long skip(long n) throws IOException {
		if (n <= 0) {
			return 0;
		}
		int buffered = count - position;
		if (buffered >= n) {
			position += (int) n;
			return n;
		}
		position = count;
		return buffered + in.skip(n - buffered);
	}

	public final int available() throws IOException {
		return (count - position) + in.available();
	}

	public final void close() throws IOException {
		in.close();
	}
}
