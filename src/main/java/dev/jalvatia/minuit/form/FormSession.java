package dev.jalvatia.minuit.form;

import dev.jalvatia.minuit.wire.Fields;
import dev.jalvatia.minuit.wire.FootprintWire;
import dev.jalvatia.minuit.wire.InputMessage;
import dev.jalvatia.minuit.wire.Limits;
import dev.jalvatia.minuit.wire.ScreenMessage;
import dev.jalvatia.minuit.wire.WireException;
import dev.jalvatia.minuit.wire.WireNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * The server's record of one open form: the current field values of its nodes, the input it
 * accepts, and the patches it sends to the viewer.
 */
public final class FormSession {

    /**
     * Only these kinds take a press; a press on any other kind is dropped in accept().
     */
    private static final Set<String> PRESSABLE = Set.of("button", "product", "cart");
    // Lower-case letters, digits, underscore, dot and hyphen only.
    private static final Pattern ID_SAFE = Pattern.compile("[a-z0-9_.-]*");

    private final int id;
    private final Form form;
    private final FormHandler handler;
    private final Consumer<byte[]> send;
    private final Map<String, Slot> slots = new HashMap<>();

    /**
     * Sequence of the last accepted input. Input at or below it is discarded, and every patch
     * carries it.
     */
    private int lastSeq;
    private boolean open = true;
    // The footprints grid whose move the handler is answering, and whether it set the grid's pieces.
    private String moving;
    private boolean answered;

    FormSession(int id, Form form, FormHandler handler, Consumer<byte[]> send) {
        this.id = id;
        this.form = form;
        this.handler = handler;
        this.send = send;
        index(form.root(), null);
    }

    public int id() {
        return id;
    }

    public Form form() {
        return form;
    }

    public boolean isOpen() {
        return open;
    }

    /** The node's current value, or null for an unknown node or a node with no value. */
    public Value value(String nodeId) {
        Slot slot = slots.get(nodeId);
        if (slot == null) {
            return null;
        }
        // Each kind keeps its value under its own tag, so a node of a kind with no value tag reads
        // as null here.
        byte[] raw = slot.fields.get(Fields.valueTag(slot.kind));
        return raw == null ? null : read(slot.kind, raw);
    }

    /** Set the node's value and patch the change to the viewer. {@code value} must fit the kind. */
    public void set(String nodeId, Value value) {
        Slot slot = require(nodeId);
        patch(nodeId, Fields.valueTag(slot.kind), write(slot.kind, value));
    }

    /** Change a label's text. */
    public void text(String nodeId, Text text) {
        patch(nodeId, Fields.LABEL, Fields.text(text));
    }

    /** Set a progress bar's fill, as a fraction. */
    public void progress(String nodeId, float fraction) {
        patch(nodeId, Fields.FRACTION, Fields.svarint(Form.perMille(fraction)));
    }

    /** Switch a node on or off. Its input is rejected while off. */
    public void enabled(String nodeId, boolean enabled) {
        patch(nodeId, Fields.ENABLED, Fields.bool(enabled));
    }

    /** Show or hide a node. Its input is rejected while hidden. */
    public void visible(String nodeId, boolean visible) {
        patch(nodeId, Fields.VISIBLE, Fields.bool(visible));
    }

    /** Set the number shown on a node. */
    public void amount(String nodeId, long amount) {
        patch(nodeId, Fields.AMOUNT, Fields.varlong(amount));
    }

    /**
     * Set what is left of an offer: how many can still be bought. -1 for not limited, 0 for sold
     * out.
     */
    public void stock(String nodeId, int stock) {
        // Anything below -1 is sent as -1, so -5 reads as not limited.
        patch(nodeId, Fields.STOCK, Fields.svarint(Math.max(-1, stock)));
    }

    /**
     * Change an offer's price, and the price inside its name.
     *
     * <p>{@code salePrice} is -1 for none. It is used only when it is below {@code price}, so a
     * sale never raises a price.
     */
    public void price(String nodeId, long price, long salePrice) {
        // For example, price 100 with sale 80 gives 80, with sale 120 gives 100, and with sale -1
        // gives 100.
        long unit = salePrice >= 0 && salePrice < price ? salePrice : price;
        patch(nodeId, Fields.PRICE, Fields.varlong(price));
        patch(nodeId, Fields.SALE, Fields.varlong(unit));
        // The name is rebuilt from field 6 each time, so repeated calls never stack one price on
        // another.
        byte[] name = require(nodeId).fields.get(Fields.LABEL);
        if (name != null) {
            patch(
                    nodeId,
                    Fields.FALLBACK,
                    Fields.text(Form.Nodes.priced(Fields.readText(name), unit)));
        }
    }

    /**
     * Show why input was refused. Pass a {@link Text#lit literal} "" to clear the refusal.
     */
    public void refusal(String nodeId, Text reason) {
        // Only an empty literal clears. An empty translated text counts as a refusal.
        boolean clear = reason instanceof Text.Lit lit && lit.text().isEmpty();
        byte[] now = require(nodeId).fields.get(Fields.REASON);
        // Clearing a refusal that was never set or is already clear sends nothing.
        if (clear && (now == null || Arrays.equals(now, Fields.text(reason)))) {
            return;
        }
        patch(nodeId, Fields.REASON, Fields.text(reason));
        if (!clear) {
            // Count each refusal.
            byte[] count = require(nodeId).fields.get(Fields.REFUSALS);
            // The count rises only on a real refusal, never on a clear.
            patch(nodeId, Fields.REFUSALS, Fields.varint(count == null ? 1 : Fields.readVarint(count) + 1));
        }
    }

    /**
     * Replace a node's children in place and patch them to the viewer.
     */
    public void children(String nodeId, Consumer<Form.Column> body) {
        Slot slot = require(nodeId);
        List<WireNode> kids = Form.Nodes.children(body);
        // Round-trip the encoding so bad children throw here, before anything changes.
        byte[] value = WireNode.encodeChildren(kids);
        WireNode.decodeChildren(value);
        // What will stand once the patch lands, built on the copy so a throw changes nothing.
        Map<String, Slot> kept = new HashMap<>(slots);
        // The old subtree's ids are removed first so the new children may reuse them.
        forget(slot.kids, kept);
        // Every id still standing anywhere on the screen. A new child that repeats one throws.
        Set<String> seen = new HashSet<>(kept.keySet());
        for (WireNode kid : kids) {
            unique(kid, seen, nodeId);
        }
        // Drop the ids of the old children.
        slots.keySet().retainAll(kept.keySet());
        slot.kids = kids;
        for (WireNode kid : kids) {
            index(kid, slot);
        }
        // The local state changes even when closed, so now() stays true. Only the send is skipped.
        if (open) {
            send.accept(new ScreenMessage.Patch(id, lastSeq, List.of(
                            new ScreenMessage.FieldSet(nodeId, 2, value)))
                    .encode());
        }
    }

    /** The ids that stand directly inside a node, in order. */
    List<String> childIds(String nodeId) {
        List<String> ids = new ArrayList<>();
        for (WireNode kid : require(nodeId).kids) {
            // Children without an id have no slot and cannot be addressed, so they are left out.
            if (!kid.id().isEmpty()) {
                ids.add(kid.id());
            }
        }
        return ids;
    }

    /** Write a field of the node's own by raw tag, for the parts the named setters do not reach. */
    void field(String nodeId, int tag, byte[] value) {
        patch(nodeId, tag, value);
    }

    /** The raw value of one field, or null when the node has none. */
    byte[] field(String nodeId, int tag) {
        Slot slot = slots.get(nodeId);
        return slot == null ? null : slot.fields.get(tag);
    }

    /** The kind of the node, or null for an unknown node. */
    String kind(String nodeId) {
        Slot slot = slots.get(nodeId);
        return slot == null ? null : slot.kind;
    }

    private void forget(List<WireNode> nodes, Map<String, Slot> from) {
        for (WireNode node : nodes) {
            // A node with no id has no slot, so its declared children are walked. A node with a
            // slot is walked through its current kids, which catches replaced subtrees.
            Slot slot = node.id().isEmpty() ? null : from.remove(node.id());
            forget(slot == null ? node.children() : slot.kids, from);
        }
    }

    private static void unique(WireNode node, Set<String> seen, String under) {
        // Nodes without an id never clash. The first repeat throws and names the parent being
        // replaced.
        if (!node.id().isEmpty() && !seen.add(node.id())) {
            throw new IllegalArgumentException("node id " + node.id() + " twice under " + under);
        }
        node.children().forEach(child -> unique(child, seen, under));
    }

    /**
     * Collapse or reopen a section.
     */
    public void fold(String nodeId, boolean open) {
        patch(nodeId, Fields.OPEN, Fields.bool(open));
    }

    /**
     * Set the pieces on a footprints grid and the text listing them.
     */
    public void pieces(String nodeId, List<FootprintWire.Piece> pieces) {
        patch(nodeId, FootprintWire.PIECES, FootprintWire.pieces(pieces));
        patch(nodeId, Fields.FALLBACK, Fields.text(FootprintWire.listed(pieces)));
    }

    /** Close the screen from our side and tell the viewer. */
    public void close() {
        // Runs once. A second close sends nothing and does not tell the handler again.
        if (open) {
            open = false;
            send.accept(new ScreenMessage.Close(id, CloseReason.SERVER).encode());
            handler.closed(this, CloseReason.SERVER);
        }
    }

    /** The screen went away underneath us: make it true on our side too. */
    void end(CloseReason why) {
        // Unlike close(), nothing is sent, since the viewer already knows. The handler is still
        // told only once.
        if (open) {
            open = false;
            handler.closed(this, why);
        }
    }

    private void patch(String nodeId, int tag, byte[] value) {
        Slot slot = require(nodeId);
        // The value is stored even when the screen is closed, so value() and now() keep reflecting
        // it.
        slot.fields.put(tag, value);
        // Setting the pieces of the grid being moved on answers the move.
        if (tag == 20 && nodeId.equals(moving)) {
            answered = true;
        }
        if (open) {
            send.accept(new ScreenMessage.Patch(id, lastSeq, List.of(
                            new ScreenMessage.FieldSet(nodeId, tag, value)))
                    .encode());
        }
    }

    private Slot require(String nodeId) {
        Slot slot = slots.get(nodeId);
        if (slot == null) {
            throw new IllegalArgumentException("no node " + nodeId + " in " + form.screenId());
        }
        return slot;
    }

    /** Run one event through the session. Returns false when it was discarded. */
    boolean accept(InputMessage input) {
        // Sequence numbers must rise strictly, so repeated or reordered input is dropped.
        if (!open || input.seq() <= lastSeq) {
            return false;
        }
        // The sequence is taken before the checks below, so a refused press or change still uses
        // up its number.
        lastSeq = input.seq();
        if (input instanceof InputMessage.Closed closed) {
            open = false;
            handler.closed(this, closed.reason());
            return true;
        }
        if (input instanceof InputMessage.Press press) {
            Slot slot = slots.get(press.nodeId());
            if (slot == null || !PRESSABLE.contains(slot.kind) || !live(slot)) {
                return false;
            }
            handler.pressed(this, press.nodeId(), press.confirmed());
            return true;
        }
        if (input instanceof InputMessage.Change change) {
            Slot slot = slots.get(change.nodeId());
            if (slot != null && slot.kind.equals("footprints")) {
                return moved(slot, change);
            }
            // A change on an unknown node, a node without a value or a node that is off is dropped.
            int tag = slot == null ? Fields.VALUE : Fields.valueTag(slot.kind);
            if (slot == null || !slot.fields.containsKey(tag) || !live(slot)) {
                return false;
            }
            Value value = checked(slot, change.value());
            if (value == null) {
                // Out of range or the wrong shape: snap back to what we hold, and say nothing.
                patch(change.nodeId(), tag, slot.fields.get(tag));
                return false;
            }
            // Stored without patch(), so the viewer is not echoed the change it just made. write()
            // re-encodes it in the server's own form.
            slot.fields.put(tag, write(slot.kind, value));
            handler.changed(this, change.nodeId(), value);
            return true;
        }
        // Only Closed, Press and Change are handled. Any other input is a programming error.
        throw new IllegalStateException(String.valueOf(input));
    }

    /**
     * A move on a footprints grid, judged by the handler. Refused or unanswered, the piece snaps
     * back.
     */
    private boolean moved(Slot slot, InputMessage.Change change) {
        if (!live(slot)) {
            return false;
        }
        FootprintWire.Move move;
        try {
            move = FootprintWire.readMove(change.value());
        } catch (WireException e) {
            // An unreadable move snaps the grid back to the pieces the server holds.
            patch(change.nodeId(), FootprintWire.PIECES, slot.fields.get(FootprintWire.PIECES));
            return false;
        }
        // A target grid must be a live footprints grid on this screen.
        if (!move.targetGrid().isEmpty()) {
            Slot target = slots.get(move.targetGrid());
            if (target == null || !target.kind.equals("footprints") || !live(target)) {
                patch(change.nodeId(), FootprintWire.PIECES, slot.fields.get(FootprintWire.PIECES));
                return false;
            }
        }
        moving = change.nodeId();
        answered = false;
        try {
            // If the handler throws, the finally clears moving, but no snap-back happens and the
            // exception propagates.
            handler.moved(this, change.nodeId(), move);
        } finally {
            moving = null;
        }
        // The move counts as answered only if the handler called pieces(), or a tag-20 field, on
        // this grid.
        if (!answered) {
            patch(change.nodeId(), FootprintWire.PIECES, slot.fields.get(FootprintWire.PIECES));
        }
        // True even when the piece snapped back, because the handler saw the move.
        return true;
    }

    /**
     * A node is off when it or any of its parents is hidden or disabled.
     */
    private static boolean live(Slot slot) {
        // Nodes without an id that set field 3 or 4 are in this chain too, so they gate their
        // subtree.
        for (Slot at = slot; at != null; at = at.parent) {
            if (!flag(at, 3) || !flag(at, 4)) {
                return false;
            }
        }
        return true;
    }

    // An absent flag counts as true.
    private static boolean flag(Slot slot, int tag) {
        byte[] raw = slot.fields.get(tag);
        return raw == null || Fields.readBool(raw);
    }

    /** What the viewer sent, held to the range and shape the screen gave it, or null to discard. */
    private Value checked(Slot slot, byte[] raw) {
        try {
            Value value = read(slot.kind, raw);
            if (value instanceof Value.Num n) {
                if (slot.kind.equals("slider")) {
                    // Min and max default to 0, and the step to at least 1. For example, with min
                    // 0, max 100 and step 5, the value 35 passes and 37 is discarded.
                    int min = svarint(slot, Fields.MIN, 0);
                    int max = svarint(slot, Fields.MAX, 0);
                    int step = Math.max(1, svarint(slot, Fields.STEP, 1));
                    return n.value() < min || n.value() > max || (n.value() - min) % step != 0 ? null : n;
                }
                // A quantity is held to the stock, and to 999.
                if (slot.kind.equals("product")) {
                    // Stock -1 allows up to 999. Stock 5 allows 0 to 5.
                    int stock = svarint(slot, Fields.STOCK, -1);
                    int max = stock < 0 ? Limits.QUANTITY : Math.min(stock, Limits.QUANTITY);
                    return n.value() < 0 || n.value() > max ? null : n;
                }
                if (slot.kind.equals("dropdown")) {
                    // The number of options comes from field 17 as the node holds it now.
                    return n.value() < 0 || n.value() >= Fields.readOptions(slot.fields.get(Fields.OPTIONS)).size()
                            ? null
                            : n;
                }
                // A tab index is held to the number of pages.
                return n.value() < 0 || n.value() >= slot.pages ? null : n;
            }
            // A Bool has no range and passes as read.
            if (!(value instanceof Value.Str s)) {
                return value;
            }
            return fits(slot, s.value()) ? s : null;
        } catch (WireException e) {
            return null;
        }
    }

    private static boolean fits(Slot slot, String text) {
        byte[] max = slot.fields.get(Fields.MAX_LENGTH);
        // Length is counted in code points, so a surrogate pair counts as one. The default limit
        // is 256.
        if (text.codePointCount(0, text.length()) > (max == null ? Limits.FIELD_LENGTH : Fields.readVarint(max))) {
            return false;
        }
        // No control characters.
        if (text.codePoints().anyMatch(Character::isISOControl)) {
            return false;
        }
        byte[] charset = slot.fields.get(Fields.CHARSET);
        int set = charset == null ? 0 : Fields.readVarint(charset);
        boolean allMatch =
                switch (set) {
                    // Charset 1 allows ASCII digits only. Any value other than 1 or 2 allows any
                    // text.
                    case 1 -> text.chars().allMatch(c -> c >= '0' && c <= '9');
                    case 2 -> ID_SAFE.matcher(text).matches();
                    default -> true;
                };
        return allMatch;
    }

    private static int svarint(Slot slot, int tag, int otherwise) {
        byte[] raw = slot.fields.get(tag);
        return raw == null ? otherwise : Fields.readSvarint(raw);
    }

    private static Value read(String kind, byte[] raw) {
        return switch (kind) {
            case "toggle" -> new Value.Bool(Fields.readBool(raw));
            case "slider" -> new Value.Num(Fields.readSvarint(raw));
            case "field" -> new Value.Str(Fields.readStr(raw, Limits.FIELD_LENGTH));
            case "dropdown", "tabs", "product" -> new Value.Num(Fields.readVarint(raw));
            // Kinds without a value throw WireException, which checked() turns into a discard.
            default -> throw new WireException("no value for " + kind);
        };
    }

    static byte[] write(String kind, Value value) {
        // A kind and value that do not pair throw, which set() passes on to its caller. Sliders
        // are signed, and the other numeric kinds use unsigned varints.
        if (value instanceof Value.Bool b && kind.equals("toggle")) {
            return Fields.bool(b.value());
        }
        if (value instanceof Value.Num n && kind.equals("slider")) {
            return Fields.svarint(n.value());
        }
        if (value instanceof Value.Num num
                && (kind.equals("dropdown") || kind.equals("tabs") || kind.equals("product"))) {
            // A choice or a quantity is a varint.
            return Fields.varint(num.value());
        }
        if (value instanceof Value.Str s && kind.equals("field")) {
            return Fields.str(s.value(), Limits.FIELD_LENGTH);
        }
        throw new IllegalArgumentException(value + " does not fit a " + kind);
    }

    int seq() {
        return lastSeq;
    }

    /**
     * What the screen currently shows, as a tree: the form as declared with every patched value
     * and every replaced set of children applied.
     */
    WireNode now() {
        return now(form.root());
    }

    private WireNode now(WireNode node) {
        // Nodes without an id keep their declared fields even when they have a gating slot, since
        // that slot is never registered.
        Slot slot = node.id().isEmpty() ? null : slots.get(node.id());
        // Replaced children stand in for the declared ones.
        List<WireNode> children = (slot == null ? node.children() : slot.kids).stream()
                .map(this::now)
                .toList();
        if (slot == null) {
            return new WireNode(node.kind(), node.id(), node.fields(), children);
        }
        // The fields come out in tag order because Slot.fields is a TreeMap.
        List<WireNode.Field> fields = slot.fields.entrySet().stream()
                .map(e -> new WireNode.Field(e.getKey(), e.getValue()))
                .toList();
        return new WireNode(node.kind(), node.id(), fields, children);
    }

    private void index(WireNode node, Slot parent) {
        Slot slot = parent;
        boolean gate = node.field(Fields.VISIBLE).isPresent() || node.field(Fields.ENABLED).isPresent();
        // Nodes with neither an id nor a gate get no slot. Their children attach to the nearest
        // slot above them.
        if (!node.id().isEmpty() || gate) {
            // A node that sets visibility or enablement gates its subtree even without an id.
            slot = new Slot(node.kind(), parent, node.children().size(), node.children());
            for (WireNode.Field f : node.fields()) {
                slot.fields.put(f.tag(), f.value());
            }
            if (!node.id().isEmpty()) {
                // A gating slot without an id is reachable only through its children's parent
                // links.
                slots.put(node.id(), slot);
            }
        }
        for (WireNode child : node.children()) {
            index(child, slot);
        }
    }

    private static final class Slot {
        final String kind;
        final Slot parent;
        // The number of declared children, the bound a tab selection is held to.
        final int pages;
        final Map<Integer, byte[]> fields = new TreeMap<>();
        // What stands under it now: the declared children until children() replaces them.
        List<WireNode> kids;

        Slot(String kind, Slot parent, int pages, List<WireNode> kids) {
            this.kind = kind;
            this.parent = parent;
            this.pages = pages;
            this.kids = kids;
        }
    }
}
