/*
 * Builds a bytes-type element from a field stream. StreamUtil.readFields hands each field to
 * readField, which appends field ids 1 to 20 to buffer and passes any other id to Element. Once
 * reading ends, the chunks become data in the order they arrived.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ByteStreamReader extends Element implements Selectable, FieldSink {
	public byte[] data;
	private ByteArrayOutputStream buffer;

	private ByteStreamReader(ItemScreen parent) {
		super(parent, 0);
	}

	public ByteStreamReader(ItemScreen parent, InputStream input) throws IOException {
		this(parent);
		super.setType(Element.TYPE_BYTES);
		// buffer has to exist before readFields runs, because readField writes into it. It is
		// dropped once data has been built.
		buffer = new ByteArrayOutputStream();
		StreamUtil.readFields(input, this);
		data = StreamUtil.toByteArray(buffer);
		buffer = null;
	}

	public final void readField(byte fieldId, byte[] value) throws IOException {
		// fields 1..20 carry raw data chunks
		if (fieldId < 1 || fieldId > 20) {
			super.readField(fieldId, value);
		} else {
			buffer.write(value);
		}
	}
}
