/*
 * Drives a FormServer whose players without forms get each form as vanilla dialog JSON through a
 * recording Dialogs, then feeds answers back as maps through receiveDialog. The session id and the
 * pressed button ride in the dialog's action additions, which is how an answer finds its session.
 * The form handler sees only the changes, presses and closes that the server derives from those
 * maps. The second test runs a cart checkout through a confirmation dialog, using the Shop handler
 * and purse from ShopTest.
 */
package dev.jalvatia.minuit.form;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Forms shown as vanilla dialogs to players without forms, answered back through them. */
class FallbackTest {

    /** Records what each player is shown; only "modded" has forms. */
    static final class Recorder implements Fallback.Dialogs<String> {
        /**
         * Dialog JSON in the order shown; an answer that keeps the form open shows a new dialog.
         */
        final List<String> shown = new ArrayList<>();
        /**
         * Players whose dialog was cleared, in order.
         */
        final List<String> cleared = new ArrayList<>();

        /**
         * Only the player named modded counts as having forms, so every other name is served
         * through dialogs.
         */
        public boolean hasForms(String player) { return player.equals("modded"); }
        public void show(String player, String dialog) { shown.add(dialog); }
        public void clear(String player) { cleared.add(player); }
    }

    /** Records what reaches it. */
    static final class Handler implements FormHandler {
        final List<String> seen = new ArrayList<>();

        /**
         * Each event becomes one string, so a test can compare the whole sequence of events with a
         * single list.
         */
        public void changed(FormSession session, String id, Value value) { seen.add(id + "=" + value); }
        public void pressed(FormSession session, String id) { seen.add("press " + id); }
        public void closed(FormSession session, CloseReason why) { seen.add("closed " + why); }
    }

    @Test
    void aPlayerWithoutFormsGetsTheDialogAndItsAnswerReachesTheHandler() {
        Recorder dialogs = new Recorder();
        List<byte[]> channel = new ArrayList<>();
        // The send function only collects frames; a player without forms should never be sent one,
        // so the channel must stay empty.
        FormServer<String> server = new FormServer<String>((player, bytes) -> channel.add(bytes)).fallback(dialogs);
        Form form = Form.custom("test:settings").title(Text.lit("Settings"))
                .toggle("sound", Text.lit("Sound"), false)
                .slider("volume", Text.lit("Volume"), 0, 10, 1, 5)
                .footer(row -> row.button("save", Text.lit("Save"), Role.PRIMARY))
                .build();
        Handler handler = new Handler();
        FormSession session = server.open("vanilla", form, handler);

        assertTrue(channel.isEmpty());
        // The shown JSON equals what Fallback.dialog renders for the session, so the server and
        // the renderer share one format.
        assertEquals(List.of(Fallback.dialog(session)), dialogs.shown);
        JsonObject dialog = JsonParser.parseString(dialogs.shown.get(0)).getAsJsonObject();
        JsonArray inputs = dialog.getAsJsonArray("inputs");
        assertEquals("sound", inputs.get(0).getAsJsonObject().get("key").getAsString());
        // The slider starts at 5 within its range of 0 to 10, step 1.
        assertEquals(5, inputs.get(1).getAsJsonObject().get("initial").getAsInt());
        JsonObject save = dialog.getAsJsonArray("actions").get(0).getAsJsonObject()
                .getAsJsonObject("action").getAsJsonObject("additions");
        // These additions route the answer: minuit_session picks the session and minuit_press
        // names the button.
        assertEquals(session.id(), save.get("minuit_session").getAsInt());
        assertEquals("save", save.get("minuit_press").getAsString());

        // The dialog sends every input; only the one that changed is a change.
        Map<String, Object> answer = new HashMap<>();
        // Sound goes from false to true while volume stays at its initial 5, so only sound counts
        // as a change, followed by the press of save.
        answer.put("minuit_session", session.id());
        answer.put("minuit_press", "save");
        answer.put("sound", true);
        answer.put("volume", 5.0f);
        server.receiveDialog("vanilla", answer);
        assertEquals(List.of("sound=Bool[value=true]", "press save"), handler.seen);
        // Answering re-shows the dialog, so two have been shown.
        assertEquals(2, dialogs.shown.size());

        // Leaving the dialog closes the form as the player's doing.
        server.receiveDialog("vanilla", Map.of("minuit_session", session.id(), "minuit_closed", true));
        // minuit_closed ends the session with CloseReason.PLAYER, clears the player's dialog and
        // removes the session from the server.
        assertEquals("closed PLAYER", handler.seen.get(2));
        assertEquals(List.of("vanilla"), dialogs.cleared);
        assertNull(server.session("vanilla"));
    }

    @Test
    void aCartCheckoutAsksForConfirmationThenPaysTheConfirmedTotal() {
        Recorder dialogs = new Recorder();
        FormServer<String> server = new FormServer<String>((player, bytes) -> { }).fallback(dialogs);
        ShopTest.Purse purse = new ShopTest.Purse();
        FormSession session = server.open("vanilla", ShopTest.shopForm(),
                new Shop(ShopTest.CATALOGUE::get, purse, "wallet", "cart", null));
        int id = session.id();

        // Pressing pear adds one pear line to the cart.
        server.receiveDialog("vanilla", Map.of("minuit_session", id, "minuit_press", "pear"));
        // The cart line's quantity is an input of the next dialog, under its escaped key.
        server.receiveDialog("vanilla", Map.of("minuit_session", id, "line_dpear", 3, "minuit_checkout", "cart"));
        JsonObject confirm = JsonParser.parseString(dialogs.shown.get(dialogs.shown.size() - 1)).getAsJsonObject();
        assertEquals("minecraft:confirmation", confirm.get("type").getAsString());
        JsonObject yes = confirm.getAsJsonObject("yes").getAsJsonObject("action").getAsJsonObject("additions");
        // The yes action carries the total to confirm, 45, so the next answer pays exactly the
        // amount the player saw.
        assertEquals(45, yes.get("minuit_confirmed").getAsLong());

        Map<String, Object> confirmed = new HashMap<>();
        // Numbers stay numbers and everything else becomes a string, the way a dialog answer
        // arrives, so posting the additions back acts as the player pressing yes.
        yes.entrySet().forEach(e -> confirmed.put(e.getKey(), e.getValue().getAsJsonPrimitive().isNumber()
                ? e.getValue().getAsNumber() : e.getValue().getAsString()));
        server.receiveDialog("vanilla", confirmed);
        // 45 was paid once, the cart is empty, and no confirmation is left pending for the wallet.
        assertEquals(List.of(45L), purse.paid);
        assertEquals(List.of(), session.childIds("cart"));
        assertNull(Fallback.confirm(session, "wallet"));
    }
}
