package dev.jalvatia.minuit.wire;

import java.util.List;

/**
 * The server's hello: its protocol version and the capabilities it offers.
 */
public record ServerHello(int protocol, List<String> caps) {

    public ServerHello {
        // The copy keeps the record immutable, and a null cap throws here.
        caps = List.copyOf(caps);
    }

    public byte[] encode() {
        var out = new ByteWriter().varint(protocol);
        Hello.writeCaps(out, caps);
        return out.toBytes();
    }

    public static ServerHello decode(byte[] bytes) {
        var in = new ByteReader(bytes);
        // Protocol is read before caps, the same order encode writes them.
        return new ServerHello(in.varint(), Hello.readCaps(in));
    }
}
