package com.example.plasmaplanner.persistence.database;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Frames one stored payload value. The 47-byte header holds the magic (5 bytes), the type tag
 * (B bytes, S string, L long, D double), the method (0 stored, 8 deflated), the decoded length
 * (8 bytes) and the SHA-256 of the decoded bytes (32 bytes). The body follows, deflated only when
 * that makes it smaller, so a frame is never more than 47 bytes longer than its value.
 */
public final class StoredPayloadCodec {
    private static final byte[] MAGIC = {0, 'W', 'P', 'S', 1};
    private static final int HEADER = 47;
    private static final byte STORED = 0;
    private static final byte DEFLATED = 8;

    private StoredPayloadCodec() {}

    /** Checks the header only, so a 47-byte peek is enough. Shorter input is never framed. */
    public static boolean framed(byte[] data) {
        return data.length >= HEADER && Arrays.equals(data, 0, MAGIC.length, MAGIC, 0, MAGIC.length)
                && "BSLD".indexOf(data[5]) >= 0 && (data[6] == STORED || data[6] == DEFLATED)
                && decodedLength(data) >= 0;
    }

    /** Whether the framed value was a string. */
    public static boolean text(byte[] frame) {
        return frame[5] == 'S';
    }

    /** The decoded byte count. Numbers count the UTF-8 size of their text form, so 123 counts 3. */
    public static long decodedLength(byte[] frame) {
        return ByteBuffer.wrap(frame, 7, 8).getLong();
    }

    /** Frames a Long, Double, String or byte[]. Numbers and strings are kept as UTF-8 text. */
    public static byte[] encode(Object value) {
        byte[] raw = value instanceof byte[] bytes ? bytes : value.toString().getBytes(StandardCharsets.UTF_8);
        char type = value instanceof byte[] ? 'B' : value instanceof String ? 'S' : value instanceof Long ? 'L' : 'D';
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        Deflater deflater = new Deflater();
        boolean deflated;
        try {
            deflater.setInput(raw);
            deflater.finish();
            byte[] buffer = new byte[65536];
            // Stops as soon as the output is no smaller than the raw value, which is then stored.
            while (!deflater.finished() && packed.size() < raw.length)
                packed.write(buffer, 0, deflater.deflate(buffer));
            deflated = deflater.finished() && packed.size() < raw.length;
        } finally {
            deflater.end();
        }
        byte[] body = deflated ? packed.toByteArray() : raw;
        return ByteBuffer.allocate(HEADER + body.length).put(MAGIC).put((byte) type)
                .put(deflated ? DEFLATED : STORED).putLong(raw.length).put(sha256().digest(raw)).put(body).array();
    }

    /** Returns the framed value as the type it was encoded from. */
    public static Object decode(byte[] frame) throws IOException {
        byte[] data;
        try (InputStream decoded = stream(frame)) {
            data = decoded.readAllBytes();
        }
        if (frame[5] == 'B') return data;
        String text = new String(data, StandardCharsets.UTF_8);
        return switch (frame[5]) {
            case 'L' -> Long.parseLong(text);
            case 'D' -> Double.parseDouble(text);
            default -> text;
        };
    }

    public static InputStream stream(byte[] frame) throws IOException {
        return stream(new ByteArrayInputStream(frame), frame.length);
    }

    /**
     * Streams the decoded bytes of a frame that is storedBytes long. Reaching the end fails unless
     * the decoded length, the digest and the stored size all match the header.
     */
    public static InputStream stream(InputStream stored, long storedBytes) throws IOException {
        byte[] header = stored.readNBytes(HEADER);
        if (!framed(header) || header[6] == STORED && storedBytes != HEADER + decodedLength(header))
            throw new IOException("The stored payload frame is invalid.");
        Inflater inflater = header[6] == DEFLATED ? new Inflater() : null;
        return new Decoding(inflater == null ? stored : new InflaterInputStream(stored, inflater), inflater,
                storedBytes, header);
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException missing) {
            throw new IllegalStateException(missing);
        }
    }

    private static final class Decoding extends InputStream {
        private final InputStream body;
        private final Inflater inflater;
        private final long storedBytes;
        private final byte[] header;
        private final MessageDigest digest = sha256();
        private long count;
        private boolean verified;

        Decoding(InputStream body, Inflater inflater, long storedBytes, byte[] header) {
            this.body = body;
            this.inflater = inflater;
            this.storedBytes = storedBytes;
            this.header = header;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int read = body.read(buffer, offset, length);
            if (read > 0) {
                digest.update(buffer, offset, read);
                count += read;
            }
            if (count > decodedLength(header)) throw new IOException("The stored payload is longer than its frame.");
            if (read < 0 && !verified) {
                // A deflated body must be consumed exactly up to the stored size.
                verified = count == decodedLength(header)
                        && MessageDigest.isEqual(digest.digest(), Arrays.copyOfRange(header, 15, HEADER))
                        && (inflater == null || inflater.getBytesRead() == storedBytes - HEADER);
                if (!verified) throw new IOException("The stored payload does not match its frame.");
            }
            return read;
        }

        @Override
        public void close() throws IOException {
            try {
                body.close();
            } finally {
                if (inflater != null) inflater.end();
            }
        }
    }
}
