/*
 * Builds a complete PNG in memory: the signature, an IHDR chunk with the size and format, one IDAT
 * chunk holding every row deflated together, and an empty IEND. Each pixel is reordered from ARGB
 * to the file's RGBA bytes. chunk frames each piece with its length, its type and a CRC.
 */
package dev.jalvatia.minuit.internal;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/** Encodes ARGB pixels as a PNG file (8-bit RGBA, no filtering), for the art minuit writes into packs. */
public final class PngWriter {
    /**
     * The fixed eight bytes every PNG file begins with.
     */
    private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    private PngWriter() {
    }

    /** The PNG bytes of a {@code w} by {@code h} image whose pixels are {@code argb}, row by row. */
    public static byte[] encode(int w, int h, int[] argb) {
        try {
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            file.write(SIGNATURE);

            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream hd = new DataOutputStream(header);
            hd.writeInt(w);
            hd.writeInt(h);
            hd.writeByte(8);  // bits per channel
            hd.writeByte(6);  // colour type: RGBA
            hd.writeByte(0);  // deflate
            hd.writeByte(0);  // adaptive filtering, every row filter 0 here
            hd.writeByte(0);  // not interlaced
            chunk(file, "IHDR", header.toByteArray());

            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
                // Each row is one filter-type byte followed by four bytes per pixel, so w = 2
                // gives 9 bytes; the one buffer is reused for every row.
                byte[] row = new byte[1 + w * 4];
                for (int y = 0; y < h; y++) {
                    // Filter type 0 stores the bytes unchanged, so no per-row prediction is
                    // computed.
                    row[0] = 0;
                    for (int x = 0; x < w; x++) {
                        // argb must hold at least w * h pixels in row-major order, with pixel (x,
                        // y) at y * w + x; a shorter array throws ArrayIndexOutOfBoundsException.
                        int c = argb[y * w + x];
                        int at = 1 + x * 4;
                        row[at] = (byte) (c >> 16);
                        row[at + 1] = (byte) (c >> 8);
                        row[at + 2] = (byte) c;
                        // Alpha moves from the top byte to the last place, so 0x80FF0000 is
                        // written as FF 00 00 80.
                        row[at + 3] = (byte) (c >>> 24);
                    }
                    z.write(row);
                }
            }
            // Read only after the try has closed z, because closing finishes the deflate stream
            // and writes its trailer; reading earlier would give truncated data.
            chunk(file, "IDAT", pixels.toByteArray());
            chunk(file, "IEND", new byte[0]);
            return file.toByteArray();
        } catch (IOException e) {
            // Only in-memory streams are written, which never fail.
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream file, String type, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(file);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        // The length counts only the data, while the CRC covers the type and the data but not the
        // length, as the PNG format requires.
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
