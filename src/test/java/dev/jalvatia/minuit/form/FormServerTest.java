/*
 * Checks FormServer's input limit using an injected clock, and its drop counting, where bad frames
 * of every kind add up until the form is closed as INVALID. Also checks that requireForms refuses
 * a client without forms on the server side, without sending anything.
 */
package dev.jalvatia.minuit.form;

import dev.jalvatia.minuit.wire.Fields;
import dev.jalvatia.minuit.wire.InputMessage;
import dev.jalvatia.minuit.wire.ScreenMessage;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.jupiter.api.Assertions.*;

/** The rules the form jobs rest on: the per-second input limit and the drops that end a form. */
class FormServerTest {

    /**
     * A single toggle, on, is the only field that input can target.
     */
    static Form toggles() {
        return Form.custom("test:rules").toggle("on", Text.lit("On"), false).build();
    }

    @Test
    void inputIsLimitedPerClockSecond() {
        // The clock moves from 1000 to 2000 later, which crosses into the next second.
        AtomicLong clock = new AtomicLong(1_000);
        FallbackTest.Handler handler = new FallbackTest.Handler();
        FormServer<String> server = new FormServer<>((player, bytes) -> { }, clock::get);
        FormSession session = server.open("alex", toggles(), handler);

        int seq = 0;
        for (int i = 0; i < FormServer.PER_SECOND + 5; i++) {
            // Alternating values make every change differ from the last one, so each accepted
            // change reaches the handler; the last five are over the limit.
            server.receive("alex", new InputMessage.Change(session.id(), ++seq, "on", Fields.bool(i % 2 == 0)).encode());
        }
        // Only PER_SECOND of the PER_SECOND + 5 changes reach the handler.
        assertEquals(FormServer.PER_SECOND, handler.seen.size());
        // The next second has room again.
        clock.set(2_000);
        server.receive("alex", new InputMessage.Change(session.id(), ++seq, "on", Fields.bool(true)).encode());
        assertEquals(FormServer.PER_SECOND + 1, handler.seen.size());
    }

    @Test
    void tooManyDropsCloseTheFormAsInvalidOnce() {
        List<byte[]> sent = new ArrayList<>();
        FallbackTest.Handler handler = new FallbackTest.Handler();
        // The fixed clock keeps every frame within one second.
        FormServer<String> server = new FormServer<>((player, bytes) -> sent.add(bytes), () -> 0L);
        FormSession session = server.open("alex", toggles(), handler);

        // Undecodable frames, stale sessions and presses on a toggle are all drops.
        server.receive("alex", new byte[] {(byte) 0xff});
        server.receive("alex", new InputMessage.Press(session.id() + 1, 1, "on").encode());
        server.receive("alex", new InputMessage.Press(session.id(), 1, "on").encode());
        // The three drops above already count, so the loop starts at 3 and stops one short of
        // DROPS.
        for (int i = 3; i < FormServer.DROPS; i++) {
            server.receive("alex", new byte[0]);
        }
        assertTrue(session.isOpen());
        // The DROPS-th drop closes the form.
        server.receive("alex", new byte[0]);
        assertFalse(session.isOpen());
        assertEquals(List.of("closed INVALID"), handler.seen);
        // The client is told of the close, with reason INVALID.
        assertEquals(new ScreenMessage.Close(session.id(), CloseReason.INVALID),
                ScreenMessage.decode(sent.get(sent.size() - 1)));
        assertNull(server.session("alex"));
        int before = sent.size();
        // After the close, further frames send nothing, so the form is closed only once.
        server.receive("alex", new byte[0]);
        assertEquals(before, sent.size());
    }

    @Test
    void aClientThatCannotShowFormsIsRefusedUnsupported() {
        FallbackTest.Handler handler = new FallbackTest.Handler();
        List<byte[]> sent = new ArrayList<>();
        FormServer<String> server = new FormServer<String>((player, bytes) -> sent.add(bytes))
                .requireForms(player -> false);
        FormSession session = server.open("vanilla", toggles(), handler);
        // open returns an already closed session, the handler hears UNSUPPORTED, and nothing is
        // sent.
        assertFalse(session.isOpen());
        assertEquals(List.of("closed UNSUPPORTED"), handler.seen);
        assertTrue(sent.isEmpty());
        // The wire never carries UNSUPPORTED.
        byte[] close = new ScreenMessage.Close(1, CloseReason.UNSUPPORTED).encode();
        // Decoding a Close that carries UNSUPPORTED throws, so that reason never crosses the wire.
        assertThrows(dev.jalvatia.minuit.wire.WireException.class, () -> ScreenMessage.decode(close));
    }
}
