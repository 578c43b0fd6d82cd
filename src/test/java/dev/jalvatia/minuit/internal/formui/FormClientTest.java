/*
 * Runs the form protocol end to end in one thread. FormServer's sender feeds bytes straight into
 * the player's FormClient, and the client's sender feeds bytes straight back into the server, so
 * each open, input, patch and close completes before the call that started it returns. Player acts
 * as the client host, building a FormPanel whenever an open arrives and recording panels it is
 * told to hide. Handler records in order every call the server makes to the form's handler.
 */
package dev.jalvatia.minuit.internal.formui;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.form.CloseReason;
import dev.jalvatia.minuit.form.Form;
import dev.jalvatia.minuit.form.FormHandler;
import dev.jalvatia.minuit.form.FormServer;
import dev.jalvatia.minuit.form.FormSession;
import dev.jalvatia.minuit.form.Role;
import dev.jalvatia.minuit.form.Text;
import dev.jalvatia.minuit.form.Value;
import dev.jalvatia.minuit.internal.HostState;
import dev.jalvatia.minuit.widget.SliderComponent;
import dev.jalvatia.minuit.widget.TextFieldComponent;
import dev.jalvatia.minuit.widget.ToggleComponent;
import dev.jalvatia.minuit.wire.Fields;
import dev.jalvatia.minuit.wire.InputMessage;
import dev.jalvatia.minuit.wire.ScreenMessage;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

/** A form opened by the server, shown by the client, answered and closed three ways. */
class FormClientTest {

    /** Records what reaches the server's handler. */
    static final class Handler implements FormHandler {
        /**
         * Entries read as "id=value", "press id" or "closed reason"; tests assert this list in
         * order.
         */
        final List<String> seen = new ArrayList<>();

        /**
         * The value text is the record's toString, for example "Bool[value=true]".
         */
        public void changed(FormSession session, String id, Value value) { seen.add(id + "=" + value); }
        public void pressed(FormSession session, String id) { seen.add("press " + id); }
        public void closed(FormSession session, CloseReason why) { seen.add("closed " + why); }
    }

    /** One player's client, wired to the server as the mod joins them, its screens kept in a list. */
    static final class Player implements FormClient.Host {
        final List<FormPanel> hidden = new ArrayList<>();
        FormClient client;

        public FormPanel show(ScreenMessage.Open open, Consumer<InputMessage> send) {
            // The translator returns each key unchanged and the text measurer counts six pixels
            // per character, so the layout does not depend on game fonts; the panel is sized 480
            // by 360.
            return FormPanel.of(FormClient.theme(open.screenId()), (key, args) -> key, s -> s.length() * 6,
                    480, 360, open, send);
        }

        /**
         * Only panels the client asks the host to hide are recorded here, which lets a test tell a
         * server close from a player close.
         */
        public void hide(FormPanel panel) { hidden.add(panel); }
    }

    static void click(FormPanel panel, String nodeId) {
        // Clicks the centre of the widget's box and asserts the panel took the click.
        Box box = panel.widget(nodeId).box();
        assertTrue(panel.mouseClicked(box.x() + box.w() / 2.0, box.y() + box.h() / 2.0, 0));
    }

    @Test
    void aFormIsShownAnsweredPatchedAndClosedThreeWays() {
        Player player = new Player();
        // The lambda reads player.client only when bytes are sent, so the field may be set on the
        // next line.
        FormServer<Player> server = new FormServer<>((to, bytes) -> to.client.receive(bytes));
        player.client = new FormClient(bytes -> server.receive(player, bytes), player);
        Form form = Form.custom("test:settings").title(Text.lit("Settings"))
                .text(Text.lit("Sound and name"))
                .toggle("sound", Text.lit("Sound"), false)
                .slider("volume", Text.lit("Volume"), 0, 10, 2, 4)
                .field("name", Text.lit("Name"), f -> f.value("Alex"))
                .dropdown("mode", Text.lit("Mode"), List.of(Text.lit("Easy"), Text.lit("Hard")), 0)
                .footer(row -> row.button("save", Text.lit("Save"), Role.PRIMARY))
                .build();
        Handler handler = new Handler();
        // open delivers the form synchronously, so the client already shows its panel when open
        // returns.
        FormSession session = server.open(player, form, handler);
        FormPanel panel = player.client.shown();
        assertEquals(session.id(), panel.session());

        click(panel, "sound");
        click(panel, "save");
        // The toggle started false, so the click reports true; the Save button reports a press.
        assertEquals(List.of("sound=Bool[value=true]", "press save"), handler.seen);

        // A server patch shows on the widget.
        session.set("sound", new Value.Bool(false));
        // The server's patch reaches the widget, and it does not come back to the handler as a
        // change.
        assertFalse(((ToggleComponent) panel.widget("sound")).value());

        assertEquals(2, handler.seen.size());
        // The player closes the screen (its removal closes the panel).
        panel.closingAll();
        // A close started by the player reports PLAYER and clears the shown panel.
        assertEquals("closed PLAYER", handler.seen.get(2));
        assertNull(player.client.shown());

        // On a second form, a slider value off its step (which only a client of its own could send)
        // is not taken, and the slider snaps back; then the server closes the form.
        FormSession second = server.open(player, form, handler);
        FormPanel secondPanel = player.client.shown();
        SliderComponent volume = (SliderComponent) secondPanel.widget("volume");
        volume.value(5);
        // Sends a raw change of 5 straight to the server, bypassing the panel. The server keeps 4
        // and pushes it back, so the local slider returns from 5 to 4.
        server.receive(player, new InputMessage.Change(second.id(), 1, "volume", Fields.svarint(5)).encode());
        assertEquals(new Value.Num(4), second.value("volume"));
        assertEquals(4, volume.value());
        second.close();
        assertEquals("closed SERVER", handler.seen.get(3));
        // Only the panel the server closed was handed to hide; the panel closed by the player
        // earlier was not.
        assertEquals(List.of(secondPanel), player.hidden);

        // A third form is replaced by a fourth.
        server.open(player, form, handler);
        // Opening a form while one is shown closes the old session with REPLACED, before the new
        // panel is shown.
        FormSession fourth = server.open(player, form, handler);
        assertEquals("closed REPLACED", handler.seen.get(4));
        assertEquals(fourth.id(), player.client.shown().session());
        // The fourth form is still open, so no fifth close has been recorded.
        assertEquals(5, handler.seen.size());
    }

    @Test
    void keysHeldByPacingAreSentAfterTheServerAnswersTheEarlierSend() {
        // A one-element array lets the lambda read a time the test can move forward.
        long[] now = {1000};
        // Replaces the clock HostState uses; the finally block restores the system clock so later
        // tests run on real time.
        HostState.clock(() -> now[0]);
        try {
            Player player = new Player();
            FormServer<Player> server = new FormServer<>((to, bytes) -> to.client.receive(bytes));
            player.client = new FormClient(bytes -> server.receive(player, bytes), player);
            Handler handler = new Handler();
            FormSession session = server.open(player,
                    Form.custom("test:name").field("name", Text.lit("Name"), f -> f.value("Al")).build(), handler);
            FormPanel panel = player.client.shown();
            // Clicking focuses the field; the cursor is then moved to position 2, just after "Al".
            click(panel, "name");
            ((TextFieldComponent) panel.widget("name")).moveCursor(2, false);
            panel.charTyped('e'); // sent at once
            panel.charTyped('x'); // held back by pacing
            // This patch confirms the first send; the held "x" must not be lost when it arrives.
            session.set("name", new Value.Str("Ale")); // the server's value for the first send
            // Advancing by exactly FIELD_MS lets the next tick send what pacing held back.
            now[0] += FormPanel.FIELD_MS;
            panel.tick();
            // After the tick, the field shows "Alex" and the server holds "Alex", so the held key
            // was sent on top of the confirmed "Ale".
            assertEquals("Alex", ((TextFieldComponent) panel.widget("name")).text());
            assertEquals(new Value.Str("Alex"), session.value("name"));
        } finally {
            HostState.clock(System::currentTimeMillis);
        }
    }

    @Test
    void aFrameThatDoesNotDecodeIsRefusedAsInvalid() {
        List<byte[]> sent = new ArrayList<>();
        // Collects every frame the client sends, so the test can check what it answers.
        FormClient client = new FormClient(sent::add, new Player());
        // An open for session 7 whose body is cut short.
        assertFalse(client.receive(new byte[] {0, 7, 3}));
        // The reply names session 7, taken from the partial frame, with CloseReason.INVALID.
        assertEquals(new InputMessage.Closed(7, 1, CloseReason.INVALID), InputMessage.decode(sent.get(0)));
        // Not even a session to name: nothing is answered.
        assertFalse(client.receive(new byte[] {(byte) 0x80}));
        assertEquals(1, sent.size());
        assertNull(client.shown());
    }
}
