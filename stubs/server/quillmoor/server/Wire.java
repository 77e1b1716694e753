// Stand-in replacement for the gone Quillmoor server: byte encodings, PNG art.
package quillmoor.server;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/** Big-endian primitives: str8/str16 = u8/u16 length + UTF-8, bin32 = i32 length + bytes, var = LEB128 length + bytes. */
final class Wire {
    private Wire() {}

    static byte[] utf8(String s) { return (s == null ? "" : s).getBytes(StandardCharsets.UTF_8); }
    static String str(byte[] b) { return b == null ? "" : new String(b, StandardCharsets.UTF_8); }

    static final class Out {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();
        Out u8(int v) { b.write(v); return this; }
        Out i16(int v) { b.write(v >> 8); b.write(v); return this; }
        Out i32(int v) { i16(v >> 16); return i16(v); }
        Out i64(long v) { i32((int) (v >> 32)); return i32((int) v); }
        Out raw(byte[] d) { b.write(d, 0, d.length); return this; }
        Out str8(String s) { byte[] d = utf8(s); if (d.length > 255) d = java.util.Arrays.copyOf(d, 255); return u8(d.length).raw(d); }
        Out str16(String s) { return bin16(utf8(s)); }
        Out bin16(byte[] d) { return i16(d.length).raw(d); }
        Out bin32(byte[] d) { return i32(d.length).raw(d); }
        Out varint(int v) { while ((v & ~0x7f) != 0) { b.write((v & 0x7f) | 0x80); v >>>= 7; } b.write(v); return this; }
        Out var(byte[] d) { return varint(d.length).raw(d); }
        Out var(String s) { return var(utf8(s)); }
        /** TLV list: u8 count, count x (u8 id, str16 value); values given as id, byte[]|String|Integer pairs. */
        Out tlv(Object... kv) {
            u8(kv.length / 2);
            for (int i = 0; i < kv.length; i += 2) { u8((Integer) kv[i]); bin16(val(kv[i + 1])); }
            return this;
        }
        byte[] bytes() { return b.toByteArray(); }
    }

    static byte[] val(Object o) {
        if (o instanceof byte[]) return (byte[]) o;
        if (o instanceof Integer) return new Out().i32((Integer) o).bytes();
        if (o instanceof Short) return new Out().i16((Short) o).bytes();
        if (o instanceof Long) return new Out().i64((Long) o).bytes();
        if (o instanceof Byte) return new byte[] {(Byte) o};
        return utf8(String.valueOf(o));
    }

    static final class In {
        final byte[] d; int p; final int end;
        In(byte[] d) { this(d, 0, d.length); }
        In(byte[] d, int off, int end) { this.d = d; this.p = off; this.end = end; }
        int avail() { return end - p; }
        private void need(int n) throws IOException { if (n < 0 || p + n > end) throw new EOFException("short record"); }
        int u8() throws IOException { need(1); return d[p++] & 0xff; }
        int u16() throws IOException { return (u8() << 8) | u8(); }
        int i32() throws IOException { return (u16() << 16) | u16(); }
        long i64() throws IOException { return ((long) i32() << 32) | (i32() & 0xffffffffL); }
        byte[] raw(int n) throws IOException { need(n); byte[] r = java.util.Arrays.copyOfRange(d, p, p + n); p += n; return r; }
        byte[] bin16() throws IOException { return raw(u16()); }
        byte[] bin32() throws IOException { return raw(i32()); }
        String str8() throws IOException { return str(raw(u8())); }
        String str16() throws IOException { return str(bin16()); }
        int varint() throws IOException { int v = 0, s = 0, c; do { c = u8(); v |= (c & 0x7f) << s; s += 7; } while ((c & 0x80) != 0); return v; }
        byte[] var() throws IOException { return raw(varint()); }
        String varStr() throws IOException { return str(var()); }
        byte[] rest() throws IOException { return raw(avail()); }
    }

    // ---- art: tiny PNG encoder (RGB, no AWT needed) ----

    /** A size x size picture: a disc in a colour derived from seed on a light background, shape by kind. */
    static byte[] picture(String seed, int w, int h, int kind) {
        w = Math.max(4, Math.min(w, 400)); h = Math.max(4, Math.min(h, 400));
        int hash = seed.hashCode(), fg = 0x404040 | (hash & 0xbfbfbf), bg = 0xf4f4f4;
        int[] px = new int[w * h];
        int cx = w / 2, cy = h / 2, r = Math.min(w, h) * 2 / 5;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int dx = x - cx, dy = y - cy;
                boolean in;
                if (kind == 1) in = Math.abs(dx) + Math.abs(dy) < r;               // diamond: tabs
                else if (kind == 2) in = ((x / Math.max(1, w / 8)) + (y / Math.max(1, h / 8))) % 2 == 0; // checks: photos
                else in = dx * dx + dy * dy < r * r || (dy > r / 2 && Math.abs(dx) < r * 4 / 5 && y < h - 1); // avatar
                px[y * w + x] = in ? fg : bg;
            }
        return png(w, h, px);
    }

    /** A sound: a tone of hz for ms, 8 kHz 8-bit mono WAV. */
    static byte[] tone(int hz, int ms) {
        int n = 8 * ms;
        Out o = new Out().raw(utf8("RIFF")).raw(le(36 + n)).raw(utf8("WAVEfmt ")).raw(le(16)).raw(new byte[] {1, 0, 1, 0})
                .raw(le(8000)).raw(le(8000)).raw(new byte[] {1, 0, 8, 0}).raw(utf8("data")).raw(le(n));
        byte[] pcm = new byte[n];
        for (int i = 0; i < n; i++) pcm[i] = (byte) (128 + (int) (60 * Math.sin(2 * Math.PI * hz * i / 8000)));
        return o.raw(pcm).bytes();
    }

    private static byte[] le(int v) { return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)}; }

    static byte[] png(int w, int h, int[] rgb) {
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0, o = 0; y < h; y++) {
            raw[o++] = 0;
            for (int x = 0; x < w; x++) { int c = rgb[y * w + x]; raw[o++] = (byte) (c >> 16); raw[o++] = (byte) (c >> 8); raw[o++] = (byte) c; }
        }
        Deflater z = new Deflater();
        z.setInput(raw); z.finish();
        ByteArrayOutputStream zs = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!z.finished()) zs.write(buf, 0, z.deflate(buf));
        z.end();
        Out o = new Out().raw(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(o, "IHDR", new Out().i32(w).i32(h).u8(8).u8(2).u8(0).u8(0).u8(0).bytes());
        chunk(o, "IDAT", zs.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return o.bytes();
    }

    private static void chunk(Out o, String type, byte[] data) {
        byte[] t = utf8(type);
        CRC32 crc = new CRC32(); crc.update(t); crc.update(data);
        o.i32(data.length).raw(t).raw(data).i32((int) crc.getValue());
    }
}
