/*
 * Translates between a FormSession and the game's dialog JSON in both directions. dialog and
 * inputs walk the session's current tree with the same Page, so the inputs a dialog offered and
 * the answers read back line up by node id and kind, provided the tree has not changed between
 * showing and answering. confirm builds a separate confirmation dialog for one cart, whose yes
 * button carries the total it showed. All the JSON, including text components and button actions,
 * is built by shared static helpers, and every action's additions carry the session id.
 */
package dev.jalvatia.minuit.form;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import dev.jalvatia.minuit.wire.Fields;
import dev.jalvatia.minuit.wire.InputMessage;
import dev.jalvatia.minuit.wire.Limits;
import dev.jalvatia.minuit.wire.WireException;
import dev.jalvatia.minuit.wire.WireNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The vanilla dialog fallback: what a session shows, as one of the game's own dialog definitions
 * (JSON), for players whose client has no forms; and the dialog's answers, back as the input the
 * session takes.
 *
 * <p>Every action of such a dialog is the custom click action {@link #ACTION}, whose payload holds
 * the dialog's input values under {@link #key}s of their node ids and {@code minuit_session}. A
 * button adds {@code minuit_press}, a cart's checkout {@code minuit_checkout}, the checkout
 * confirmation {@code minuit_press} with {@code minuit_confirmed}, and leaving the dialog
 * {@code minuit_closed}. Every action waits for the server, which shows the next dialog or clears it.
 */
public final class Fallback {

    /** The id of the custom click action every dialog action runs. */
    static final String ACTION = "minuit:form";

    private Fallback() {}

    /** How the game's dialogs reach the players. */
    public interface Dialogs<P> {
        /** Whether the player's client shows forms itself; such a player never gets a dialog. */
        boolean hasForms(P player);

        /** Shows a dialog definition in place of the player's current dialog. */
        void show(P player, String dialog);

        /** Takes the player's dialog away. */
        void clear(P player);
    }

    /** What the session shows now, as a dialog: texts in the body, values as inputs, buttons as actions. */
    public static String dialog(FormSession session) {
        // The walk starts live and outside a cart; hidden or disabled parts drop out as it
        // descends.
        Page page = new Page(session.id());
        page.walk(session.now(), true, false);
        JsonObject dialog = new JsonObject();
        // A multi-action dialog needs at least one action; with no buttons a notice will do.
        dialog.addProperty("type", page.actions.isEmpty() ? "minecraft:notice" : "minecraft:multi_action");
        dialog.add("title", component(session.form().title()));
        dialog.add("body", page.body);
        dialog.add("inputs", page.inputs);
        dialog.addProperty("can_close_with_escape", true);
        dialog.addProperty("after_action", "wait_for_response");
        // Leaving sends the inputs too, then closes the session as the player's doing.
        JsonObject exit = button(Text.tr("gui.done", "Done"), null,
                additions(session.id(), "minuit_closed", true));
        // A notice takes a single action, so Done serves as it; a multi-action dialog takes the
        // list plus a separate exit_action.
        if (page.actions.isEmpty()) {
            dialog.add("action", exit);
        } else {
            dialog.add("actions", page.actions);
            dialog.add("exit_action", exit);
        }
        return dialog.toString();
    }

    /**
     * A dialog answer as the session's input: a change for every value that differs from what the
     * session holds, then the press, then the close, numbered on from {@link FormSession#seq()}.
     */
    public static Iterable<InputMessage> inputs(FormSession session, Map<String, ?> payload) {
        Page page = new Page(session.id());
        // This must walk the tree the same way dialog() did. A node not walked now has its answer
        // ignored, even if the payload holds it.
        page.walk(session.now(), true, false);
        List<InputMessage> out = new ArrayList<>();
        // Numbering goes on from the session: with seq 7, two changes and a press get 8, 9 and 10.
        int seq = session.seq();
        for (String[] input : page.answered) {
            String id = input[0];
            String kind = input[1];
            Object answer = payload.get(key(id));
            // A node the payload does not name keeps its value, so a partial answer changes only
            // what it holds.
            if (answer == null) {
                continue;
            }
            byte[] value;
            try {
                value = FormSession.write(kind, value(kind, answer));
            } catch (NumberFormatException | WireException e) {
                // Not a value of this kind at all: nothing to send.
                continue;
            }
            // Comparing encoded bytes with the stored field sends nothing for an unchanged value,
            // such as a slider still at 70. A node with no stored value always differs.
            if (!Arrays.equals(value, session.field(id, Fields.valueTag(kind)))) {
                out.add(new InputMessage.Change(session.id(), ++seq, id, value));
            }
        }
        // Only a string id counts as a press. minuit_confirmed comes only from the checkout yes,
        // so other presses carry NONE.
        if (payload.get("minuit_press") instanceof String id) {
            long confirmed = payload.get("minuit_confirmed") instanceof Number n ? n.longValue() : InputMessage.NONE;
            out.add(new InputMessage.Press(session.id(), ++seq, id, confirmed));
        }
        // Any non-null minuit_closed closes the form; it is added last, so it follows the changes
        // and any press.
        if (payload.get("minuit_closed") != null) {
            out.add(new InputMessage.Closed(session.id(), ++seq, CloseReason.PLAYER));
        }
        return out;
    }

    /**
     * The checkout confirmation of the session's cart: its lines and total, and a yes that presses the
     * cart with that total; or null when {@code cart} is not a cart of the session.
     */
    public static String confirm(FormSession session, String cart) {
        // The constant comes first, so a null kind simply fails the test.
        if (!"cart".equals(session.kind(cart))) {
            return null;
        }
        JsonArray body = new JsonArray();
        List<Shop.Line> lines = new ArrayList<>();
        // Lines come from the cart's direct children only, in the order the session gives.
        for (String id : session.childIds(cart)) {
            byte[] quantity = session.field(id, Fields.QUANTITY);
            byte[] shown = session.field(id, Fields.VISIBLE);
            // As on the channel: a line is a shown product with a positive quantity.
            if (!"product".equals(session.kind(id)) || quantity == null || Fields.readVarint(quantity) < 1
                    || shown != null && !Fields.readBool(shown)) {
                continue;
            }
            byte[] name = session.field(id, Fields.LABEL);
            byte[] sale = session.field(id, Fields.SALE);
            byte[] stock = session.field(id, Fields.STOCK);
            // A missing sale or stock becomes -1 and a missing label an empty literal. The price
            // is read directly, so every counted product needs one.
            Shop.Offer offer = new Shop.Offer(id, name == null ? Text.lit("") : Fields.readText(name), null,
                    Fields.readVarlong(session.field(id, Fields.PRICE)),
                    sale == null ? -1 : Fields.readVarlong(sale),
                    stock == null ? -1 : Fields.readSvarint(stock));
            Shop.Line line = new Shop.Line(offer, Fields.readVarint(quantity));
            lines.add(line);
            // The tail is literal: a line with quantity 3 shows x3 after the priced name.
            body.add(message(Form.Nodes.priced(offer.name(),
                    offer.unitPrice()), " x" + line.quantity()));
        }
        // The same total the shop checks the press against.
        long total = Shop.total(lines);
        body.add(message(Form.Nodes.priced(Text.tr("minuit.shop.total", "Total"), total), ""));
        byte[] label = session.field(cart, Fields.LABEL);
        // The yes presses the cart itself, and minuit_confirmed carries the total, which inputs()
        // passes on as the press's confirmed amount.
        JsonObject yes = additions(session.id(), "minuit_press", cart);
        yes.addProperty("minuit_confirmed", total);
        JsonObject dialog = new JsonObject();
        dialog.addProperty("type", "minecraft:confirmation");
        dialog.add("title", component(Text.tr("minuit.shop.confirm", "Buy these?")));
        dialog.add("body", body);
        dialog.addProperty("can_close_with_escape", true);
        dialog.addProperty("after_action", "wait_for_response");
        dialog.add("yes", button(label == null ? Text.tr("minuit.shop.checkout", "Checkout") : Fields.readText(label),
                null, yes));
        // No goes back to the form as it stands.
        dialog.add("no", button(Text.tr("gui.cancel", "Cancel"), null, additions(session.id(), null, null)));
        return dialog.toString();
    }

    /**
     * The input key of a node id. Dialog keys take letters, digits and underscores only, so an
     * underscore is doubled and a dot or hyphen becomes an underscore and a letter; no two ids
     * share a key.
     */
    static String key(String id) {
        // Underscores are doubled first so the ones added next stay single. a_b.c-d becomes
        // a__b_dc_hd, and a.b gives a_db while a_db gives a__db.
        return id.replace("_", "__").replace(".", "_d").replace("-", "_h");
    }

    /** A dialog's answer for one node, as the value of its kind. */
    private static Value value(String kind, Object answer) {
        // A payload number rounds, so 69.6 becomes 70. Text that is not an integer throws
        // NumberFormatException, which inputs() catches and skips.
        return switch (kind) {
            // Numbers count as true when non-zero; text counts as true only if it reads true, in
            // any letter case.
            case "toggle" -> new Value.Bool(answer instanceof Number n ? n.intValue() != 0
                    : Boolean.parseBoolean(String.valueOf(answer)));
            case "field" -> new Value.Str(String.valueOf(answer));
            // Slider, dropdown (its option ids are the indexes) and quantity: a whole number.
            default -> new Value.Num(answer instanceof Number n ? (int) Math.round(n.doubleValue())
                    : Integer.parseInt(String.valueOf(answer)));
        };
    }

    /** The form's nodes laid out in the dialog's body, inputs and actions. */
    private static final class Page {
        /**
         * Put into every action's additions so the answer names its session.
         */
        final int session;
        final JsonArray body = new JsonArray();
        final JsonArray inputs = new JsonArray();
        final JsonArray actions = new JsonArray();
        // The id and kind of every node that takes an input, in order.
        final List<String[]> answered = new ArrayList<>();

        Page(int session) {
            this.session = session;
        }

        /** Hidden nodes are left out, and so are the inputs and buttons of disabled ones. */
        void walk(WireNode node, boolean live, boolean inCart) {
            // A hidden node ends the walk here, children included; with no VISIBLE field a node
            // counts as shown.
            if (!bool(node, Fields.VISIBLE, true)) {
                return;
            }
            // A disabled node passes false on as live, so its whole subtree loses inputs and
            // buttons while its texts still show.
            boolean on = live && bool(node, Fields.ENABLED, true);
            String id = node.id();
            switch (node.kind()) {
                case "text", "section", "page" -> text(node, Fields.LABEL);
                case "balance", "footprints" -> text(node, Fields.FALLBACK);
                case "progress" -> {
                    // FRACTION is in thousandths and divides down, so 725 shows as 72%; with no
                    // fraction only the label shows.
                    int perMille = node.field(Fields.FRACTION).map(Fields::readSvarint).orElse(-1);
                    body.add(message(label(node, Fields.LABEL), perMille < 0 ? "" : " " + perMille / 10 + "%"));
                }
                // orElseThrow means an input node without a value throws, but only once it is on
                // and has an id, since input() calls fill after those checks.
                case "toggle" -> input(node, on, "minecraft:boolean", in ->
                        in.addProperty("initial", Fields.readBool(node.field(Fields.VALUE).orElseThrow())));
                case "slider" -> input(node, on, "minecraft:number_range", in -> {
                    in.addProperty("start", node.field(Fields.MIN).map(Fields::readSvarint).orElse(0));
                    in.addProperty("end", node.field(Fields.MAX).map(Fields::readSvarint).orElse(0));
                    // A step of 0 or less becomes 1.
                    in.addProperty("step", Math.max(1, node.field(Fields.STEP).map(Fields::readSvarint).orElse(1)));
                    in.addProperty("initial", Fields.readSvarint(node.field(Fields.VALUE).orElseThrow()));
                });
                case "field" -> input(node, on, "minecraft:text", in -> {
                    in.addProperty("initial", Fields.readStr(node.field(Fields.VALUE).orElseThrow(), Limits.FIELD_LENGTH));
                    in.addProperty("max_length", node.field(Fields.MAX_LENGTH).map(Fields::readVarint).orElse(Limits.FIELD_LENGTH));
                });
                case "dropdown" -> input(node, on, "minecraft:single_option", in -> {
                    int chosen = Fields.readVarint(node.field(Fields.VALUE).orElseThrow());
                    List<Text> options = Fields.readOptions(node.field(Fields.OPTIONS).orElseThrow());
                    JsonArray list = new JsonArray();
                    for (int i = 0; i < options.size(); i++) {
                        JsonObject option = new JsonObject();
                        // Option ids are the indexes as text, which value() parses back into the
                        // chosen number.
                        option.addProperty("id", Integer.toString(i));
                        option.add("display", component(options.get(i)));
                        option.addProperty("initial", i == chosen);
                        list.add(option);
                    }
                    in.add("options", list);
                });
                case "button" -> press(node, on, Fields.LABEL);
                case "product" -> {
                    // inCart holds only for a cart's direct children, so a product deeper down
                    // stays a shelf button.
                    if (inCart && node.field(Fields.QUANTITY).isPresent()) {
                        // A cart line: how many, up to its stock and 999.
                        int stock = node.field(Fields.STOCK).map(Fields::readSvarint).orElse(-1);
                        input(node, on, "minecraft:number_range", in -> {
                            in.addProperty("start", 0);
                            // With stock 5 the range ends at 5; stock -1, which is also what a
                            // missing STOCK gives, ends at the cap.
                            in.addProperty("end", stock < 0 ? Limits.QUANTITY : Math.min(stock, Limits.QUANTITY));
                            in.addProperty("step", 1);
                            in.addProperty("initial", Fields.readVarint(node.field(Fields.QUANTITY).orElseThrow()));
                        }, Fields.FALLBACK);
                    } else {
                        // On the shelf: pressing it puts it in the cart.
                        press(node, on, Fields.FALLBACK);
                    }
                }
                // Containers (rows, columns, tabs, carts) add only their children; images have no
                // place in a dialog.
                default -> { }
            }
            // Children follow the node's own entry, keeping tree order in body, inputs and
            // actions, and a cart's checkout comes after all its children.
            for (WireNode child : node.children()) {
                walk(child, on, node.kind().equals("cart"));
            }
            // Only a live cart with an id gets a checkout, and a reason that is an empty literal
            // counts as no refusal.
            if (node.kind().equals("cart") && on && !id.isEmpty()) {
                // The refusal, if any, then the checkout, which asks for a confirmation first.
                node.field(Fields.REASON).map(Fields::readText)
                        .filter(reason -> !(reason instanceof Text.Lit lit && lit.text().isEmpty()))
                        .ifPresent(reason -> body.add(message(reason, "")));
                actions.add(button(label(node, Fields.LABEL), null, additions(session, "minuit_checkout", id)));
            }
        }

        private void text(WireNode node, int tag) {
            // A missing field adds nothing.
            node.field(tag).ifPresent(text -> body.add(message(Fields.readText(text), "")));
        }

        private void input(WireNode node, boolean on, String type, Consumer<JsonObject> fill) {
            input(node, on, type, fill, Fields.LABEL);
        }

        private void input(WireNode node, boolean on, String type, Consumer<JsonObject> fill,
                int labelTag) {
            // Disabled nodes and nodes without an id get no input, so nothing is recorded for
            // inputs() to read back.
            if (!on || node.id().isEmpty()) {
                return;
            }
            JsonObject in = new JsonObject();
            in.addProperty("type", type);
            in.addProperty("key", key(node.id()));
            in.add("label", component(label(node, labelTag)));
            fill.accept(in);
            inputs.add(in);
            // Recorded in the same order as the inputs, so inputs() builds its changes in dialog
            // order.
            answered.add(new String[] {node.id(), node.kind()});
        }

        private void press(WireNode node, boolean on, int labelTag) {
            if (!on || node.id().isEmpty()) {
                return;
            }
            // The tooltip is optional; button() leaves it out when null.
            Text tooltip = node.field(Fields.TOOLTIP).map(Fields::readText).orElse(null);
            actions.add(button(label(node, labelTag), tooltip, additions(session, "minuit_press", node.id())));
        }
    }

    private static Text label(WireNode node, int tag) {
        // A missing label becomes an empty literal, never null, so component() always gets a Text.
        return node.field(tag).map(Fields::readText).orElse(Text.lit(""));
    }

    private static boolean bool(WireNode node, int tag, boolean otherwise) {
        // The default applies only when the field is missing.
        return node.field(tag).map(Fields::readBool).orElse(otherwise);
    }

    /** A body line: the text, then a literal tail. */
    private static JsonObject message(Text text, String tail) {
        JsonElement contents = component(text);
        // A tail wraps the text as the first child of an empty-text component, as with a progress
        // label followed by " 72%". An empty tail leaves the text bare.
        if (!tail.isEmpty()) {
            JsonObject joined = new JsonObject();
            joined.addProperty("text", "");
            JsonArray extra = new JsonArray();
            extra.add(contents);
            extra.add(tail);
            joined.add("extra", extra);
            contents = joined;
        }
        JsonObject message = new JsonObject();
        message.addProperty("type", "minecraft:plain_message");
        message.add("contents", contents);
        return message;
    }

    /** A dialog button running the custom action with these additions. */
    private static JsonObject button(Text label, Text tooltip, JsonObject additions) {
        JsonObject action = new JsonObject();
        action.addProperty("type", "dynamic/custom");
        // Every button runs the same action id; only the additions tell them apart.
        action.addProperty("id", ACTION);
        action.add("additions", additions);
        JsonObject button = new JsonObject();
        button.add("label", component(label));
        if (tooltip != null) {
            button.add("tooltip", component(tooltip));
        }
        button.add("action", action);
        return button;
    }

    private static JsonObject additions(int session, String name, Object value) {
        JsonObject additions = new JsonObject();
        additions.addProperty("minuit_session", session);
        // Only strings and booleans are written. The numeric total is therefore added by the
        // caller, and a null value leaves just the session id.
        if (value instanceof String s) {
            additions.addProperty(name, s);
        } else if (value instanceof Boolean b) {
            additions.addProperty(name, b);
        }
        return additions;
    }

    /** A text as a game text component: a literal, or a translation with its fallback. */
    private static JsonElement component(Text text) {
        JsonObject out = new JsonObject();
        // Anything but a Lit is taken as a Tr.
        if (text instanceof Text.Lit lit) {
            out.addProperty("text", lit.text());
            return out;
        }
        Text.Tr tr = (Text.Tr) text;
        out.addProperty("translate", tr.key());
        out.addProperty("fallback", tr.fallback());
        // Arguments convert recursively, and with is left out when there are none.
        if (!tr.args().isEmpty()) {
            JsonArray with = new JsonArray();
            tr.args().forEach(arg -> with.add(component(arg)));
            out.add("with", with);
        }
        return out;
    }
}
