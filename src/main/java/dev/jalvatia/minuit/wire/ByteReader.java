/*
 * Reads a frame body front to back through one cursor, `at`, that every read moves forward and
 * nothing rewinds, so values must be read in the order ByteWriter wrote them. Each multi-byte read
 * goes through u8 or an explicit bounds check. Running off the end therefore raises a
 * WireException, not an array index error. Lengths are checked against caps and the remaining data
 * before any buffer is sized from them.
 */
package dev.jalvatia.minuit.wire;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/** Sequential reads of a frame body, leaf encodings, every length checked against caps and the rest of the data. */
public final class ByteReader {

    private final byte[] bytes;
    /**
     * Index of the next unread byte, from 0 up to bytes.length.
     */
    private int at;

    public ByteReader(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Little-endian base-128: each byte gives seven low bits, and a set high bit means another
     * byte follows. Example: 0xAC 0x02 gives 0x2C | (2 << 7) = 300. At most five bytes are
     * accepted, and a fifth byte's bits land from bit 28 up, so the result can come out negative.
     */
    public int varint() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = u8();
            value |= (b & 0x7f) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new WireException("varint longer than 5 bytes");
    }

    /**
     * Same scheme with up to nine bytes and a last shift of 56, so the result holds at most 63
     * bits and is never negative.
     */
    public long varlong() {
        long value = 0;
        for (int shift = 0; shift < 63; shift += 7) {
            int b = u8();
            value |= (long) (b & 0x7f) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new WireException("varlong longer than 9 bytes");
    }

    public int svarint() {
        int raw = varint();
        // Zigzag decoding: even raw values give non-negative results and odd ones negative, so raw
        // 2 gives 1 and raw 3 gives 1 ^ -1 = -2.
        return (raw >>> 1) ^ -(raw & 1);
    }

    public boolean bool() {
        int b = u8();
        // Only 0 and 1 are valid; any other byte is refused rather than taken as true.
        if (b > 1) {
            throw new WireException("bool byte " + b);
        }
        return b == 1;
    }

    public int u8() {
        if (at >= bytes.length) {
            throw new WireException("message ends early");
        }
        return bytes[at++] & 0xff;
    }

    /** A string within {@code maxChars}; the byte length must fit the data too, so no inflated prefix earns a big read. */
    public String str(int maxChars) {
        int length = varint();
        // A UTF-8 code point takes at most four bytes, so more than 4 * maxChars bytes can never
        // decode within the cap. A negative length from a five-byte varint is refused here too.
        if (length < 0 || length > 4 * maxChars) {
            throw new WireException("string of " + length + " bytes, cap " + maxChars + " characters");
        }
        if (length > bytes.length - at) {
            throw new WireException("message ends early");
        }
        String value = new String(bytes, at, length, StandardCharsets.UTF_8);
        at += length;
        // Checked after decoding because the byte cap alone still allows, for example, 4 *
        // maxChars one-byte characters.
        if (value.codePointCount(0, value.length()) > maxChars) {
            throw new WireException("string over " + maxChars + " characters");
        }
        return value;
    }

    public UUID uuid() {
        long[] halves = new long[2];
        for (int i = 0; i < 2; i++) {
            for (int b = 0; b < 8; b++) {
                // Big-endian: the first eight bytes form the most significant half.
                halves[i] = (halves[i] << 8) | u8();
            }
        }
        return new UUID(halves[0], halves[1]);
    }

    /**
     * Reads exactly length bytes with no length prefix of its own, so the caller supplies the
     * count.
     */
    public byte[] bytes(int length) {
        if (length < 0 || length > bytes.length - at) {
            throw new WireException("message ends early");
        }
        byte[] slice = Arrays.copyOfRange(bytes, at, at + length);
        at += length;
        return slice;
    }

    public int remaining() {
        return bytes.length - at;
    }
}
