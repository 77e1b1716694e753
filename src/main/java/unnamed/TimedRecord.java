/*
 * Writes a type byte followed by one of three layouts of strings, a byte and a long taken from
 * values, turning null strings into empty ones; any other type writes only the type byte.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public final class TimedRecord extends Record {

	public final void write (OutputStream out) throws IOException {
		out.write(type);

		switch (type) {
			// Each layout ends with a long unboxed from a Long in values, and the first string
			// always goes in a short block.
			case 1: {
				StreamUtil.writeShortBlock(out, StringUtil.encodeUtf8(StringUtil.nullToEmpty((String) values.elementAt(0))));
				out.write(((Byte) values.elementAt(1)).byteValue());
				StreamUtil.writeBlock(out, StringUtil.encodeUtf8(StringUtil.nullToEmpty((String) values.elementAt(2))));
				StreamUtil.writeLong(out, ((Long) values.elementAt(3)).longValue());

				break;
			}

			case 2: {
				StreamUtil.writeShortBlock(out, StringUtil.encodeUtf8(StringUtil.nullToEmpty((String) values.elementAt(0))));
				StreamUtil.writeLong(out, ((Long) values.elementAt(1)).longValue());

				break;
			}

			case 3: {
				StreamUtil.writeShortBlock(out, StringUtil.encodeUtf8(StringUtil.nullToEmpty((String) values.elementAt(0))));
				StreamUtil.writeBlock(out, StringUtil.encodeUtf8(StringUtil.nullToEmpty((String) values.elementAt(1))));
				out.write(((Byte) values.elementAt(2)).byteValue());
				StreamUtil.writeLong(out, ((Long) values.elementAt(3)).longValue());

				break;
			}
		}
	}
}
