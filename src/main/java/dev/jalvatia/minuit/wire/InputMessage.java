package dev.jalvatia.minuit.wire;

import dev.jalvatia.minuit.form.CloseReason;

import java.util.Arrays;

/**
 * Client → server messages over an open form. {@code session} is the screen's
 * session id; {@code seq} is the client's counter for this screen.
 */
public sealed interface InputMessage
        permits InputMessage.Change, InputMessage.Press, InputMessage.Closed {

    /** The {@code confirmed} value that confirms nothing. */
    long NONE = -1;

    /** Sets a node's value; the value runs to the end of the message. */
    record Change(int session, int seq, String nodeId, byte[] value)
            implements InputMessage {

        /**
         * Copies the array in, so later writes to the caller's array cannot change the message. A
         * null value throws here.
         */
        public Change {
            value = value.clone();
        }

        @Override
        public byte[] value() {
            // Hands out a copy, so callers cannot alter the stored bytes.
            return value.clone();
        }

        /**
         * A record compares arrays by reference, so equals and hashCode are overridden to compare
         * contents. They must agree with each other.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof Change c && c.session == session && c.seq == seq
                    && c.nodeId.equals(nodeId) && Arrays.equals(c.value, value);
        }

        @Override
        public int hashCode() {
            return 31 * (31 * (31 * session + seq) + nodeId.hashCode()) + Arrays.hashCode(value);
        }

        @Override
        public byte[] encode() {
            // The value has no length prefix. The decoder takes every byte that remains.
            return checked(head(session, seq, CHANGE).str(nodeId, Limits.NODE_ID).bytes(value));
        }
    }

    /**
     * Press a button.
     *
     * <p>{@code confirmed} is the sending client's confirmed total for
     * {@code nodeId}, or {@link #NONE} where the client holds no total. A
     * negative value is left off the wire.
     */
    record Press(int session, int seq, String nodeId, long confirmed) implements InputMessage {

        public Press(int session, int seq, String nodeId) {
            this(session, seq, nodeId, NONE);
        }

        @Override
        public byte[] encode() {
            var out = head(session, seq, PRESS).str(nodeId, Limits.NODE_ID);
            // Any negative total is left off the wire and decodes as NONE.
            return checked(confirmed < 0 ? out : out.varlong(confirmed));
        }
    }

    /** The form was closed. */
    record Closed(int session, int seq, CloseReason reason) implements InputMessage {

        @Override
        public byte[] encode() {
            return head(session, seq, CLOSED).u8(reason.wire()).toBytes();
        }
    }

    /**
     * The op byte comes third, after session and seq, in every input message.
     */
    int CHANGE = 0, PRESS = 1, CLOSED = 2;

    int session();

    int seq();

    byte[] encode();

    static InputMessage decode(byte[] bytes) {
        // The cap is checked before any parsing, so an oversized message costs no decode work.
        if (bytes.length > Limits.INPUT_BYTES) {
            throw new WireException(bytes.length + " bytes, cap " + Limits.INPUT_BYTES);
        }
        var in = new ByteReader(bytes);
        int session = in.varint();
        int seq = in.varint();
        int op = in.u8();
        var message = switch (op) {
            // Change consumes the rest of the message, so unlike the other ops it needs no end
            // check.
            case CHANGE -> new Change(session, seq,
                    in.str(Limits.NODE_ID), in.bytes(in.remaining()));
            case PRESS -> {
                var nodeId = in.str(Limits.NODE_ID);
                // The confirmed total is optional on the wire: it is present
                // only if bytes remain after the node id.
                long confirmed = in.remaining() > 0 ? in.varlong() : NONE;
                // NONE is the only negative allowed. A varlong that decodes to any other negative
                // is rejected.
                if (confirmed < NONE) {
                    throw new WireException("confirmed total " + confirmed);
                }
                yield Fields.end(in, new Press(session, seq, nodeId, confirmed));
            }
            case CLOSED -> Fields.end(in,
                    new Closed(session, seq, WireEnums.of(WireEnums.CLOSE_REASONS, in.u8(), "reason")));
            default -> throw new WireException("input op " + op);
        };
        return message;
    }

    private static ByteWriter head(int session, int seq, int op) {
        return new ByteWriter().varint(session).varint(seq).u8(op);
    }

    private static byte[] checked(ByteWriter out) {
        byte[] bytes = out.toBytes();
        if (bytes.length > Limits.INPUT_BYTES) { // encoder and decoder agree
            throw new WireException(bytes.length + " bytes, cap " + Limits.INPUT_BYTES);
        }
        return bytes;
    }
}
