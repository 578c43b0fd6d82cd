/*
 * Encodes and decodes the server-to-client messages for a form: opening it with a whole node tree,
 * patching single node fields, and closing it. Each message starts with a varint op and then the
 * session id. Encoding goes through ByteWriter and decoding through ByteReader, with the decoder
 * switching on the op. Both directions cap the whole message at Limits.SCREEN_BYTES. Field sets
 * keep raw value bytes, but a children-list value is parsed when the set is built, so a bad list
 * fails on both the sending and the receiving side.
 */
package dev.jalvatia.minuit.wire;

import dev.jalvatia.minuit.form.CloseReason;
import dev.jalvatia.minuit.form.Kind;
import dev.jalvatia.minuit.form.Size;
import dev.jalvatia.minuit.form.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Server → client messages that drive an open form. Every message carries
 * the session id; op 0 opens, 1 patches and 2 closes.
 */
public sealed interface ScreenMessage
        permits ScreenMessage.Open, ScreenMessage.Patch, ScreenMessage.Close {

    /** Opens a form. */
    record Open(int session, String screenId, Kind kind, Text title, Size size, WireNode root)
            implements ScreenMessage {

        @Override
        public byte[] encode() {
            // The write order here (op, session, screen id, kind, title, size, root) must match
            // the argument order in decode's OPEN branch.
            var out = new ByteWriter().varint(OPEN).varint(session)
                    .str(screenId, Limits.SCREEN_ID).u8(kind.wire());
            // The 1 matches the argument decode passes to Fields.readText for the title.
            Fields.writeText(out, title, 1);
            out.u8(size.wire());
            root.write(out);
            return checked(out.toBytes());
        }
    }

    /** Changed fields only, riding one session. */
    record Patch(int session, int ack, List<FieldSet> sets) implements ScreenMessage {

        public Patch {
            // List.copyOf takes an unmodifiable snapshot and throws on null elements.
            sets = List.copyOf(sets);
        }

        @Override
        public byte[] encode() {
            // The same cap is enforced by Fields.count on decode, so a patch that encodes here
            // always passes that count check.
            if (sets.size() > Limits.PATCH_SETS) {
                throw new WireException(sets.size() + " field sets, cap " + Limits.PATCH_SETS);
            }
            var out = new ByteWriter().varint(PATCH).varint(session).varint(ack)
                    .varint(sets.size());
            for (FieldSet set : sets) {
                // Each value is length-prefixed, so the decoder can slice it without knowing the
                // tag's format.
                out.str(set.nodeId(), Limits.NODE_ID).varint(set.tag())
                        .varint(set.value.length).bytes(set.value);
            }
            return checked(out.toBytes());
        }
    }

    /**
     * One field's new value. A tag 2 value is a children list and must decode
     * as one.
     */
    record FieldSet(String nodeId, int tag, byte[] value) {
        public FieldSet {
            // Tag 0 and negative tags are rejected, the same rule WireNode.Field applies.
            if (tag < 1) {
                throw new WireException("field tag " + tag);
            }
            // The array is cloned before validation, so the caller cannot change the bytes after
            // they have been checked.
            value = value.clone();
            if (tag == Fields.CHILDREN) {
                // decodeChildren starts at depth 2 with a fresh node budget.
                WireNode.decodeChildren(value); // a children list that cannot parse fails here
            }
        }

        @Override
        public byte[] value() {
            // Returning a copy keeps the stored bytes immutable; equals and hashCode below compare
            // array contents, not identity.
            return value.clone();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof FieldSet s && s.nodeId.equals(nodeId) && s.tag == tag
                    && Arrays.equals(s.value, value);
        }

        @Override
        public int hashCode() {
            return 31 * (31 * nodeId.hashCode() + tag) + Arrays.hashCode(value);
        }
    }

    /** Closes the form. */
    record Close(int session, CloseReason reason) implements ScreenMessage {
        @Override
        public byte[] encode() {
            return new ByteWriter().varint(CLOSE).varint(session)
                    .u8(reason.wire()).toBytes();
        }
    }

    int OPEN = 0, PATCH = 1, CLOSE = 2;

    /** The message's encoded bytes. */
    byte[] encode();

    static ScreenMessage decode(byte[] bytes) {
        if (bytes.length > Limits.SCREEN_BYTES) {
            throw new WireException(bytes.length + " bytes, cap " + Limits.SCREEN_BYTES);
        }
        var in = new ByteReader(bytes);
        // Java evaluates constructor arguments left to right, so the reads in the Open call follow
        // wire order.
        int op = in.varint();
        var message = switch (op) {
            case OPEN -> new Open(
                    in.varint(),
                    in.str(Limits.SCREEN_ID),
                    WireEnums.of(Kind.values(), in.u8(), "kind"),
                    Fields.readText(in, 1),
                    WireEnums.of(Size.values(), in.u8(), "size"),
                    WireNode.read(in, new WireNode.Budget(), 1));
            case PATCH -> {
                int session = in.varint();
                int ack = in.varint();
                // The count is bounded before it sizes the ArrayList, so a huge varint cannot
                // force a large allocation.
                int count = Fields.count(in, Limits.PATCH_SETS, "field sets");
                var sets = new ArrayList<FieldSet>(count);
                for (int i = 0; i < count; i++) {
                    // Building each FieldSet validates its tag and any children list during
                    // decoding.
                    sets.add(new FieldSet(
                            in.str(Limits.NODE_ID),
                            in.varint(),
                            in.bytes(in.varint())));
                }
                yield new Patch(session, ack, sets);
            }
            case CLOSE -> new Close(in.varint(),
                    WireEnums.of(WireEnums.CLOSE_REASONS, in.u8(), "reason"));
            default -> throw new WireException("screen op " + op);
        };
        // Fields.end is applied once to whichever message the switch built, so every op gets the
        // same end-of-input check.
        return Fields.end(in, message);
    }

    private static byte[] checked(byte[] bytes) {
        if (bytes.length > Limits.SCREEN_BYTES) { // encoder and decoder agree
            throw new WireException(bytes.length + " bytes, cap " + Limits.SCREEN_BYTES);
        }
        return bytes;
    }
}
