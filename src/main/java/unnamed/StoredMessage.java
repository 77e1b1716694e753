/*
 * StoredMessage builds message records from a stream in two layouts. readFull reads a key as a
 * short block, a payload, a label and one discarded string, then an optional skipped byte and an
 * optional note. readCompact reads a key, a label, two discarded strings, a flags byte and a note,
 * with no payload. Both stamp the record with the current time.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class StoredMessage {

   public long timestamp;

   public String key;

   public byte[] payload;

   public String label;

   public byte flags;

   public String note;

   public static StoredMessage readFull(InputStream input) throws IOException {
      StoredMessage msg = new StoredMessage();
      msg.key = StringUtil.decodeUtf8(StreamUtil.readShortBlock(input));
      msg.payload = StreamUtil.readBlock(input);
      msg.label = StringUtil.decodeUtf8(StreamUtil.readBlock(input));
      StringUtil.decodeUtf8(StreamUtil.readBlock(input));
      // The trailing byte and the note are optional in this layout and are read only while the
      // stream reports available bytes.
      if (input.available() > 0) {
         input.read();
      }

      if (input.available() > 0) {
         msg.note = StringUtil.decodeUtf8(StreamUtil.readBlock(input));
      }

      msg.timestamp = System.currentTimeMillis();
      if (TimeUtils.isSameDay(System.currentTimeMillis(), msg.timestamp)) {
         TimeUtils.formatHourMinute(msg.timestamp);
      } else {
         TimeUtils.formatDefault(msg.timestamp);
      }
      return msg;
   }

   public static StoredMessage readCompact(InputStream input) throws IOException {
      StoredMessage msg = new StoredMessage();
      msg.key = StringUtil.decodeUtf8(StreamUtil.readShortBlock(input));
      msg.label = StringUtil.decodeUtf8(StreamUtil.readBlock(input));
      StringUtil.decodeUtf8(StreamUtil.readBlock(input));
      StringUtil.decodeUtf8(StreamUtil.readBlock(input));
      // In this layout the flags byte is required; at end of stream read returns -1, which the
      // cast turns into flags -1.
      msg.flags = (byte)input.read();
      msg.note = StringUtil.decodeUtf8(StreamUtil.readBlock(input));
      msg.timestamp = System.currentTimeMillis();
      if (TimeUtils.isSameDay(System.currentTimeMillis(), msg.timestamp)) {
         TimeUtils.formatHourMinute(msg.timestamp);
      } else {
         TimeUtils.formatDefault(msg.timestamp);
      }
      return msg;
   }
}
