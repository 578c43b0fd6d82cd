/*
 * Carries the handshake: a protocol number, a version string of at most MAX_VERSION characters,
 * and up to MAX_CAPS capability names of at most MAX_CAP characters each. encode and decode handle
 * these three in that order. writeCaps and readCaps hold the list layout, a count then each name.
 */
package dev.jalvatia.minuit.wire;

import java.util.ArrayList;
import java.util.List;

/** The handshake: each side's protocol, version and capabilities, with their caps checked. */
public record Hello(int protocol, String version, List<String> caps) {

    public static final int PROTOCOL = 1;

    public static final int MAX_VERSION = 32;
    public static final int MAX_CAPS = 64;
    public static final int MAX_CAP = 64;

    public Hello {
        // Copies caps into an immutable list, which also rejects null names.
        caps = List.copyOf(caps);
    }

    public byte[] encode() {
        ByteWriter out = new ByteWriter().varint(protocol).str(version, MAX_VERSION);
        writeCaps(out, caps);
        return out.toBytes();
    }

    public static Hello decode(byte[] bytes) {
        ByteReader in = new ByteReader(bytes);
        // Constructor arguments are evaluated left to right, so the fields are read in wire order.
        return new Hello(in.varint(), in.str(MAX_VERSION), readCaps(in));
    }

    static void writeCaps(ByteWriter out, List<String> caps) {
        if (caps.size() > MAX_CAPS) {
            throw new WireException(caps.size() + " capabilities, cap " + MAX_CAPS);
        }
        out.varint(caps.size());
        for (String cap : caps) {
            out.str(cap, MAX_CAP);
        }
    }

    static List<String> readCaps(ByteReader in) {
        int count = in.varint();
        // The count, negative ones included, is checked before the list is sized from it.
        if (count < 0 || count > MAX_CAPS) {
            throw new WireException(count + " capabilities, cap " + MAX_CAPS);
        }
        List<String> caps = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            caps.add(in.str(MAX_CAP));
        }
        return caps;
    }
}
