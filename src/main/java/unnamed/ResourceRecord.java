/*
 * Serializes outgoing records and parses incoming ones, switching on a leading type byte; write
 * takes its arguments from values while read fills readValues. On read, an image batch (type 9)
 * goes into a cache chosen earlier by pairing a key with a cache name in pendingPairs, and its
 * images are decoded as they arrive. Several outgoing types embed display metrics and the
 * image-quality setting from shared state.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class ResourceRecord extends Record {
	/**
	 * Parsed as hexadecimal from the BSI property, so the default "1d" gives 29.
	 */
	public static int typeCode = Integer.parseInt(MORANGE.instance.getPropertyOrDefault("BSI", "1d"), 16);
	// Pairs of (key, cache name) waiting for their media data
	public static Vector pendingPairs = new Vector();

	/**
	 * Consumes the type byte and then a type-specific layout; for an unlisted type nothing more is
	 * read and readValues stays empty.
	 */
	public final Record read (InputStream in) throws IOException {
		type = (byte) in.read();

		readValues = new Vector();

		switch (type) {
			case 1:
			case 2: {
				// Types 1 and 2 take whatever in.available() reports as the rest of the record,
				// kept as one raw byte array.
				byte[] data = new byte[StreamUtil.checkLength(in.available())];

				in.read(data);

				readValues.addElement(data);

				break;
			}

			case 5: {
				readValues.addElement(StringUtil.decodeUtf8(StreamUtil.readBlock(in)));
				readValues.addElement(StringUtil.decodeUtf8(StreamUtil.readBlock(in)));
				readValues.addElement(StreamUtil.readBytes(in));

				break;
			}

			case 9: {
				String key = StringUtil.decodeUtf8(StreamUtil.readBlock(in));

				readValues.addElement(key);

				String pendingUrl = null;

				synchronized (pendingPairs) {
					int idx;

					// The list is flat, so removing at idx twice drops the key and then the cache
					// name that has shifted into its place.
					if ((idx = pendingPairs.indexOf(key)) >= 0) {
						pendingUrl = (String) pendingPairs.elementAt(idx + 1);

						pendingPairs.removeElementAt(idx);
						pendingPairs.removeElementAt(idx);
					}
				}

				Cache cache = null;
				int cachePos = 0;

				if (pendingUrl != null) {
					cache = Cache.open(pendingUrl);

					cache.setPosition(0);
				}

				// Forces a collection before decoding when the remaining input exceeds the
				// recorded free memory.
				if (in.available() > MORANGE.instance.freeMemory) {
					System.gc();
				}

				int count = StreamUtil.readCount(in);
				InputStream sub = StreamUtil.openSubStream(in);
				long now = System.currentTimeMillis();

				// Resulting layout is the batch key, then an image key and its decoded image for
				// each entry that loaded.
				for (int j = 0; j < count; j++) {
					String imgKey = StringUtil.decodeUtf8(StreamUtil.readBlock(sub));
					byte[] imgData = StreamUtil.readBytes(sub);

					try {
						if (cache != null) {
							// Move on to the next cache slot while the current one lacks room
							while (MORANGE.platformBridge != null && cachePos < Cache.MAX_SLOTS && cache.size() < imgData.length) {
								// Flushing before advancing writes out the current slot; the
								// search stops at MAX_SLOTS, and the image is then stored in the
								// last slot reached.
								cache.flush();

								cachePos++;

								cache.setPosition(cachePos);
							}

							cache.store(imgKey, imgData);
						}

						// The third argument is true only when no cache is in use.
						Object image = FormPage.loadImage(imgKey, imgData, (cache == null));
						readValues.addElement(imgKey);
						readValues.addElement(image);
					}
					catch (OutOfMemoryError oom) {
						System.gc();

						MORANGE.logMessage("OI: " + oom);
					}
				}

				if (cache != null) {
					cache.flush();

					// Logs the batch's elapsed milliseconds.
					MORANGE.logMessage("IC: " + (System.currentTimeMillis() - now));
				}

				break;
			}

			case 10: {
				readValues.addElement(StringUtil.decodeUtf8(StreamUtil.readBlock(in)));
				readValues.addElement(StringUtil.decodeUtf8(StreamUtil.readBlock(in)));
				readValues.addElement(StringUtil.decodeUtf8(StreamUtil.readShortBlock(in)));
				readValues.addElement(StreamUtil.readBytes(in));

				break;
			}

			case 11: {
				readValues.addElement(StringUtil.decodeUtf8(StreamUtil.readBlock(in)));
				readValues.addElement(StringUtil.decodeUtf8(StreamUtil.readBytes(in)));

				break;
			}

			case 12: {
				// Single bytes are boxed as Byte, and ints as Integer, so they can be held in the
				// Vector.
				readValues.addElement(new Byte((byte) in.read()));
				break;
			}

			case 13: {
				readValues.addElement(new Byte((byte) in.read()));
				readValues.addElement(new Integer(StreamUtil.readInt(in)));
				readValues.addElement(new Integer(StreamUtil.readInt(in)));

				break;
			}

			case 14: {
				readValues.addElement(new Byte((byte) in.read()));
				readValues.addElement(new Integer(StreamUtil.readInt(in)));
				readValues.addElement(new Integer(StreamUtil.readInt(in)));
				readValues.addElement(StreamUtil.readBytes(in));

				break;
			}

			case 50: {
				readValues.addElement(StoredMessage.readFull(in));

				break;
			}

			case 52: {
				readValues.addElement(StoredMessage.readCompact(in));

				break;
			}
		}

		return this;
	}

	/**
	 * Writes the type byte and then a type-specific layout from values; types not listed below, 52
	 * among them, produce only the type byte.
	 */
	public final void write (OutputStream out) throws IOException {
		out.write(type);

		switch (type) {
			// Expects values as a string, a uid string, a Byte, a Short and a byte array, at
			// indices 0 to 4.
			case 1: {
				StreamUtil.writeBlock(out, StringUtil.encodeUtf8((String) values.firstElement()));

				String uid = (String) values.elementAt(1);
				// Flag value is 8, plus one for a non-empty uid, plus one when enabled: a uid and
				// enabled gives 10, neither gives 8.
				int flags = ((StringUtil.isEmpty(uid)) ? 0 : 1) + ((MORANGE.instance.enabled) ? 1 : 0) + 8;

				out.write(flags);

				// Each following field is a tag byte and then a block; tag 1 appears only with a
				// uid, and tag 9 only when enabled.
				if (!StringUtil.isEmpty(uid)) {
					out.write(1);
					StreamUtil.writeBlock(out, StringUtil.encodeUtf8(uid));
				}

				out.write(2);

				// Width cap is the smaller of imageMaxSize and four fifths of the available width:
				// width 240 with cap 160 gives 160, and with cap 300 gives 192.
				byte[] buf = StreamUtil.encodeShort((short) Math.min(MORANGE.instance.imageMaxSize, ItemScreen.getAvailableWidth() * 4 / 5));

				StreamUtil.writeBlock(out, buf);

				out.write(3);
				StreamUtil.writeBlock(out,
							  new byte[] {Bank.qualityCodes[Bank.qualityIndex]});
				out.write(4);
				StreamUtil.writeBlock(out,
							  new byte[] {((Byte) values.elementAt(2)).byteValue()});

				out.write(8);
				StreamUtil.writeBlock(out, StreamUtil.encodeShort(((Short) values.elementAt(3)).shortValue()));

				if (MORANGE.instance.enabled) {
					out.write(9);
					StreamUtil.writeBlock(out, StringUtil.encodeUtf8(MORANGE.instance.userAgent));
				}

				out.write(10);

				buf = StreamUtil.encodeShort((short) ItemScreen.getAvailableHeight());

				StreamUtil.writeBlock(out, buf);

				out.write(11);
				StreamUtil.writeBlock(out, (byte[]) values.elementAt(4));

				out.write(12);

				buf = StreamUtil.encodeShort((short) Config.maxWidth);

				StreamUtil.writeBlock(out, buf);

				out.write(13);

				buf = StreamUtil.encodeShort((short) Config.maxHeight);

				StreamUtil.writeBlock(out, buf);

				break;
			}

			case 2: {
				((FormPage) values.elementAt(0)).writeSubmit(out);

				break;
			}

			case 3: {
				StreamUtil.writeShortBlock(out, StringUtil.encodeUtf8((String) values.firstElement()));

				break;
			}

			case 5: {
				// Sends 0 instead of the size cap when a platform bridge is present.
				StreamUtil.writeShort(out, ((MORANGE.platformBridge == null) ? MORANGE.instance.imageMaxSize : 0));
				out.write(Bank.qualityCodes[Bank.qualityIndex]);
				StreamUtil.writeBlock(out, StringUtil.encodeUtf8((String) values.elementAt(0)));
				StreamUtil.writeBlock(out, StringUtil.encodeUtf8((String) values.elementAt(1)));

				break;
			}

			case 9: {
				StreamUtil.writeShort(out, ItemScreen.getAvailableWidth() * 4 / 5);
				out.write(Bank.qualityCodes[Bank.qualityIndex]);
				StreamUtil.writeBlock(out, StringUtil.encodeUtf8((String) values.elementAt(0)));
				out.write(((Byte) values.elementAt(1)).byteValue());

				// Entries from index 2 on are Field objects, so five values give a count of 3; all
				// names are written first, then all values in the same order.
				int total = values.size() - 2;

				StreamUtil.writeShort(out, total);

				for (int i = 2; i < values.size(); i++) {
					Field field = (Field) values.elementAt(i);

					StreamUtil.writeBlock(out, StringUtil.encodeUtf8(field.name));
				}

				for (int i = 2; i < values.size(); i++) {
					Field field = (Field) values.elementAt(i);

					StreamUtil.writeShortBlock(out, field.value);
				}

				break;
			}

			case 10: {
				StreamUtil.writeBlock(out, StringUtil.encodeUtf8((String) values.elementAt(0)));
				StreamUtil.writeBlock(out, StringUtil.encodeUtf8((String) values.elementAt(1)));

				break;
			}

			case 11: {
				StreamUtil.writeBlock(out, StringUtil.encodeUtf8((String) values.elementAt(0)));
				StreamUtil.writeBytes(out, StringUtil.encodeUtf8((String) values.elementAt(1)));

				break;
			}

			case 12: {
				StreamUtil.writeBlock(out, StringUtil.encodeUtf8((String) values.elementAt(0)));
				StreamUtil.writeShortBlock(out, StringUtil.encodeUtf8((String) values.elementAt(1)));
				StreamUtil.writeBlock(out, StringUtil.encodeUtf8((String) values.elementAt(2)));
				StreamUtil.writeInt(out, ((Integer) values.elementAt(3)).intValue());
				StreamUtil.writeInt(out, ((Integer) values.elementAt(4)).intValue());
				StreamUtil.writeBytes(out, (byte[]) values.elementAt(5));

				break;
			}

			case 13: {
				StreamUtil.writeBlock(out, StringUtil.encodeUtf8((String) values.elementAt(0)));
				StreamUtil.writeShortBlock(out, StringUtil.encodeUtf8((String) values.elementAt(1)));

				break;
			}

			case 14: {
				StreamUtil.writeBlock(out, StringUtil.encodeUtf8((String) values.elementAt(0)));
				StreamUtil.writeInt(out, ((Integer) values.elementAt(1)).intValue());
				StreamUtil.writeInt(out, ((Integer) values.elementAt(2)).intValue());

				break;
			}

			case 50: {
				StreamUtil.writeShortBlock(out, StringUtil.encodeUtf8((String) values.elementAt(0)));

				out.write(((Byte) values.elementAt(1)).byteValue());

				break;
			}
		}
	}
}
