/*
 * Builds a frame body by appending to a growable buffer, and each method returns this so calls
 * chain in wire order. toBytes copies out everything written so far, and each write mirrors the
 * ByteReader read of the same name.
 */
package dev.jalvatia.minuit.wire;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Sequential writes into a frame body, the leaf encodings {@link ByteReader} reads back. */
public final class ByteWriter {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public ByteWriter varint(int value) {
        // Seven bits per byte, low bits first, with the high bit set while more follow, so 300
        // becomes 0xAC 0x02. The unsigned shift lets a negative int terminate, after five bytes.
        for (; (value & ~0x7f) != 0; value >>>= 7) {
            out.write((value & 0x7f) | 0x80);
        }
        out.write(value);
        return this;
    }

    public ByteWriter varlong(long value) {
        // Negative longs are refused because ByteReader.varlong returns at most 63 bits and could
        // not give them back.
        if (value < 0) {
            throw new WireException("varlong " + value);
        }
        for (; (value & ~0x7fL) != 0; value >>>= 7) {
            out.write((int) (value & 0x7f) | 0x80);
        }
        out.write((int) value);
        return this;
    }

    public ByteWriter svarint(int value) {
        // Zigzag encoding maps 0, -1, 1, -2 to 0, 1, 2, 3, so small negatives stay one byte.
        return varint((value << 1) ^ (value >> 31));
    }

    public ByteWriter bool(boolean value) {
        out.write(value ? 1 : 0);
        return this;
    }

    public ByteWriter u8(int value) {
        out.write(value & 0xff);
        return this;
    }

    public ByteWriter str(String value, int maxChars) {
        // The cap counts code points, as ByteReader.str does, while the prefix written is the
        // UTF-8 byte length.
        if (value.codePointCount(0, value.length()) > maxChars) {
            throw new WireException("string over " + maxChars + " characters");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        varint(bytes.length);
        out.write(bytes, 0, bytes.length);
        return this;
    }

    public ByteWriter uuid(UUID value) {
        long[] halves = {value.getMostSignificantBits(), value.getLeastSignificantBits()};
        for (long half : halves) {
            for (int shift = 56; shift >= 0; shift -= 8) {
                out.write((int) (half >>> shift) & 0xff);
            }
        }
        return this;
    }

    /**
     * Raw bytes with no length prefix; the reader must already know the length.
     */
    public ByteWriter bytes(byte[] value) {
        out.write(value, 0, value.length);
        return this;
    }

    public byte[] toBytes() {
        return out.toByteArray();
    }
}
