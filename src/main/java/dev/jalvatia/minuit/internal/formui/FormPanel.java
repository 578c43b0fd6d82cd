/*
 * Turns a server-sent node tree into a themed panel of widgets and keeps both sides in step. A
 * full `rebuild` (measure, then place) lays everything out from the tree of `Live` nodes. `apply`
 * writes server patches into those nodes and either updates a widget in place or triggers a
 * rebuild. Player input leaves through `out` as Change, Press and Closed messages, all numbered by
 * one counter. The `pending`, `sentAt`, `confirmed` and `dirty` maps track unanswered and paced
 * changes, which `tick` sends or rolls back. Product grids, a cart, a checkout dialog and purchase
 * toasts form a shop layer built on the same tree.
 */
package dev.jalvatia.minuit.internal.formui;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.draw.Picture;
import dev.jalvatia.minuit.draw.SpriteIcon;
import dev.jalvatia.minuit.footprint.FootprintRules;
import dev.jalvatia.minuit.footprint.Outcome;
import dev.jalvatia.minuit.form.CloseReason;
import dev.jalvatia.minuit.form.Image;
import dev.jalvatia.minuit.form.Role;
import dev.jalvatia.minuit.form.Size;
import dev.jalvatia.minuit.form.Text;
import dev.jalvatia.minuit.internal.Fmt;
import dev.jalvatia.minuit.internal.Maths;
import dev.jalvatia.minuit.internal.port.Platform;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;
import dev.jalvatia.minuit.widget.BalanceComponent;
import dev.jalvatia.minuit.widget.BaseComponent;
import dev.jalvatia.minuit.widget.ButtonComponent;
import dev.jalvatia.minuit.widget.Cart;
import dev.jalvatia.minuit.widget.CartComponent;
import dev.jalvatia.minuit.widget.CheckoutComponent;
import dev.jalvatia.minuit.widget.Currency;
import dev.jalvatia.minuit.widget.DialogComponent;
import dev.jalvatia.minuit.widget.DropdownComponent;
import dev.jalvatia.minuit.widget.FootprintGridComponent;
import dev.jalvatia.minuit.widget.PanelComponent;
import dev.jalvatia.minuit.widget.PriceTag;
import dev.jalvatia.minuit.widget.Product;
import dev.jalvatia.minuit.widget.ProductCardComponent;
import dev.jalvatia.minuit.widget.ProgressComponent;
import dev.jalvatia.minuit.widget.Rarity;
import dev.jalvatia.minuit.widget.ScrollComponent;
import dev.jalvatia.minuit.widget.ShopFilter;
import dev.jalvatia.minuit.widget.ShopFilterBar;
import dev.jalvatia.minuit.widget.ShopToast;
import dev.jalvatia.minuit.widget.SliderComponent;
import dev.jalvatia.minuit.widget.TabsComponent;
import dev.jalvatia.minuit.widget.TextFieldComponent;
import dev.jalvatia.minuit.widget.TextLayout;
import dev.jalvatia.minuit.widget.TextStyle;
import dev.jalvatia.minuit.widget.ToastSpec;
import dev.jalvatia.minuit.widget.ToggleComponent;
import dev.jalvatia.minuit.wire.Fields;
import dev.jalvatia.minuit.wire.FootprintWire;
import dev.jalvatia.minuit.wire.InputMessage;
import dev.jalvatia.minuit.wire.Limits;
import dev.jalvatia.minuit.wire.ScreenMessage;
import dev.jalvatia.minuit.wire.WireException;
import dev.jalvatia.minuit.wire.WireNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.ToIntFunction;

/**
 * Lays out a server-sent form as a panel, keeps its widgets in step with the
 * server's patches and sends the player's input back.
 */
public final class FormPanel extends PanelComponent {

    /**
     * Below this width rows stack, crowded tabs become a dropdown and short
     * dropdowns become radio toggles.
     */
    public static final int NARROW = 260;

    /** Minimum gap between sends while a slider is dragged. */
    public static final long SLIDER_MS = 100L;

    /** Minimum gap between sends while a field is typed into. */
    public static final long FIELD_MS = 200L;

    /**
     * How long a locally applied value waits for the server's answer before
     * the server's last value is restored.
     */
    public static final long MOVE_MS = 5000L;
    /** Fixed geometry in pixels. */
    private static final int PAD = 8, TITLE = 22, GAP = 4, LINE = 10, CONTROL = 20, SMALL = 16, TAB = 20, HEADER = 14;

    /**
     * The opening message: session, screen id, title, size class and the root node all come from
     * here.
     */
    private final ScreenMessage.Open open;
    /**
     * Mutable copy of the tree; patches and local input write into its fields, and every rebuild
     * reads from it.
     */
    private final Live root;
    /**
     * Set only when the root's last child is a row with id "footer". It is laid out under the
     * scroll pane and left out of the body; otherwise null.
     */
    private final Live footer;

    /** The widget each identified node became. */
    private final Map<String, BaseComponent> byId = new HashMap<>();

    /** Node id to the sequence number of the last change sent for it. */
    private final Map<String, Integer> pending = new HashMap<>();

    /** Node id to when its last change was sent, for pacing. */
    private final Map<String, Long> sentAt = new HashMap<>();

    /**
     * Node id to the server's value, kept while a locally applied change is
     * unanswered.
     */
    private final Map<String, byte[]> confirmed = new HashMap<>();

    /** Node id to the last value, held back by pacing. */
    private final Map<String, Dirty> dirty = new LinkedHashMap<>();

    /** Text width in pixels, used for layout. */
    private final ToIntFunction<String> font;
    /**
     * Text-only Draw built from `font`, so `wrap` can lay text out while no frame is being
     * rendered.
     */
    private final Draw measure;

    /** Where input messages go. */
    private final Consumer<InputMessage> out;

    /**
     * `width` and `maxHeight` come from `fit`; `height` is written by each `rebuild` as chrome
     * plus the shown body height.
     */
    private int width, maxHeight, height;
    /**
     * One counter for every outgoing message, raised before each send so the first message carries
     * 1. `pending` and `payingSeq` store these numbers to compare with a patch's ack.
     */
    private int seq;
    /**
     * Set by `leave` or `silence`; `leave` checks it, so a second close is never reported.
     */
    private boolean quiet;

    /** Set while widgets are rebuilt: value changes then are not sent. */
    private boolean building;

    /**
     * Non-null only while the body is taller than the room left after title and footer; it then
     * holds the body widgets.
     */
    private ScrollComponent scroll;

    /** A change held back by pacing. */
    private record Dirty(Live node, byte[] value, long every) {}

    /**
     * Private so that `of` always sizes and places the panel before it is used.
     */
    private FormPanel(
        Theme theme, Words words, ToIntFunction<String> font,
        ScreenMessage.Open open, Consumer<InputMessage> out
    ) {
        // Position and size start at zero; `fit` sets the real ones.
        super(theme, words, 0, 0);
        this.open = open;
        this.font = font;
        this.measure = new Measure(font);
        this.out = out;
        this.root = new Live(open.root());
        // The footer must be the last child; a footer-like row anywhere else stays part of the
        // body.
        var last = root.children.isEmpty() ? null : root.children.get(root.children.size() - 1);
        this.footer = last != null && last.kind.equals("row") && last.id.equals("footer") ? last : null;
    }

    /** Builds a panel sized for a screen. */
    public static FormPanel of(
        Theme theme, Words words, ToIntFunction<String> font,
        int screenW, int screenH, ScreenMessage.Open open, Consumer<InputMessage> out
    ) {
        var panel = new FormPanel(theme, words, font, open, out);
        // Without this call the panel has no width and no widgets.
        panel.fit(theme, screenW, screenH);
        return panel;
    }

    /** Sets the theme and sizes and centres the panel for the screen. */
    public void fit(Theme theme, int screenW, int screenH) {
        // The size class picks a preferred width: NARROW 200, WIDE 400, anything else 300. On a
        // 250-pixel screen the min gives 234, which is under NARROW, so the narrow layout applies.
        var wanted = open.size() == Size.NARROW ? 200 : open.size() == Size.WIDE ? 400 : 300;
        this.theme = theme;
        this.width = Math.min(wanted, screenW - 2 * PAD);
        this.maxHeight = screenH - 2 * PAD;
        // The first rebuild runs at the origin only to learn the height. Centring needs that
        // height, so a second rebuild places the widgets at their final position.
        left = 0;
        top = 0;
        rebuild();

        left = (screenW - width) / 2;
        // A panel taller than the screen keeps its top at PAD, not a negative offset. For a
        // 240-high screen and a 150-high panel, top = max(8, 45) = 45.
        top = Math.max(PAD, (screenH - height) / 2);
        rebuild();
    }

    /** The session this form belongs to. */
    public int session() {
        // Stamped on every outgoing message and compared with each patch's session in `apply`.
        return open.session();
    }

    public String screenId() {
        return open.screenId();
    }

    /** The widget an identified node became, or null. */
    public BaseComponent widget(String nodeId) {
        return byId.get(nodeId);
    }

    @Override public int width() { return width; }
    @Override public int height() { return height; }

    /**
     * Applies a server patch. A value changed locally after the patch's ack
     * keeps the local value; the server's value is remembered instead.
     */
    public void apply(ScreenMessage.Patch patch) {
        // Patches for an earlier or different session are dropped whole.
        if (patch.session() != session()) {
            return; // patch for another session
        }

        boolean relayout = false;
        for (var set : patch.sets()) {
            // An empty id or an id not found in the tree skips the entry.
            var node = set.nodeId().isEmpty() ? null : root.find(set.nodeId());
            if (node == null) {
                continue;
            }

            // Only the value field of the node's kind takes part in the unanswered-change check;
            // other fields always apply.
            if (set.tag() == Fields.valueTag(node.kind)) {
                var mine = pending.get(set.nodeId());
                // Our last change for this node has a higher seq than the patch acknowledges, so
                // the server has not seen it yet. For example, sent 7 and ack 5 keeps the local
                // value; ack 7 lets the server value through. `computeIfPresent` only refreshes a
                // server value that is already being held (footprint moves).
                if (mine != null && mine > patch.ack()) {
                    confirmed.computeIfPresent(set.nodeId(), (id, old) -> set.value());
                    continue;
                }
                // The server has answered, so the held rollback value and the pending mark go.
                confirmed.remove(set.nodeId());
                pending.remove(set.nodeId());

                // A paced value not yet sent is newer than anything the server knows; writing the
                // server value would undo the player's input.
                if (dirty.containsKey(set.nodeId())) {
                    continue; // a newer held value stands until it is sent
                }
            }

            // Structure changes replace the children and force a rebuild. Undecodable children
            // leave the old ones in place, and the bytes are not stored as a field.
            if (set.tag() == Fields.CHILDREN) {
                try {
                    node.setChildren(WireNode.decodeChildren(set.value()));
                    relayout = true;
                } catch (WireException ignored) {
                }
                continue;
            }

            // Purchase and refusal counters on a cart raise toasts.
            if (node.kind.equals("cart") && set.tag() == Fields.PURCHASES) {
                // These run before the field is stored, so `bought` and `refused` read the old
                // counter as their "before".
                bought(node, set.value(), patch.ack());
            }
            if (node.kind.equals("cart") && set.tag() == Fields.REFUSALS) {
                refused(node, set.value(), patch.ack());
            }
            node.fields.put(set.tag(), set.value());
            // Any one field that cannot be updated in place makes the whole patch end in one
            // rebuild.
            relayout |= !inPlace(node, set.tag());
        }

        // Drops held rollback values whose node has no pending change or one the ack covers. Nodes
        // still waiting keep both entries.
        confirmed.keySet().removeIf(id -> {
            var mine = pending.get(id);
            if (mine != null && mine > patch.ack()) {
                return false; // still unanswered
            }
            pending.remove(id);
            return true; // answered
        });

        if (relayout) {
            rebuild();
        }
    }

    /** Updates the widget for a changed field in place; false means a rebuild is needed. */
    private boolean inPlace(Live node, int tag) {
        // Returns true when the widget was updated in place or no rebuild is needed. A node
        // without a widget of its own needs one when its parent is a cart with a widget, because
        // the cart view draws its lines.
        var w = byId.get(node.id);
        if (w == null) {
            var parent = root.parentOf(node.id);
            if (parent != null && byId.containsKey(parent.id) && parent.kind.equals("cart")) {
                return false;
            }
            // An unplaced node needs no rebuild only when it is a childless leaf that is not a
            // row, column or text and the change is not visibility.
            return node.children.isEmpty()
                && tag != Fields.VISIBLE
                && !node.kind.equals("row") && !node.kind.equals("column") && !node.kind.equals("text");
        }

        if (tag == Fields.FRACTION && w instanceof ProgressComponent bar) {
            // The fraction is sent in thousandths. 1500 is capped to 1.0 and 250 gives 0.25; a
            // negative value passes -1.
            var pm = node.svarint(Fields.FRACTION, -1);
            bar.fraction(pm < 0 ? -1f : Math.min(1000, pm) / 1000f);
            return true;
        }
        if (tag == Fields.VALUE) {
            // The kind check matters because a narrow dropdown's selected radio is a
            // ToggleComponent registered under the dropdown's id; its index value must not be read
            // as a boolean.
            if (w instanceof ToggleComponent t && node.kind.equals("toggle")) {
                t.value(node.bool(Fields.VALUE, false));
                return true;
            }
            if (w instanceof SliderComponent sl) {
                sl.value(node.svarint(Fields.VALUE, 0));
                return true;
            }
            if (w instanceof TextFieldComponent f) {
                f.setText(node.str(Fields.VALUE));
                return true;
            }
            // Other widgets with a value, such as dropdowns and tabs, are rebuilt.
            return false;
        }
        if (tag == Fields.LABEL) {
            var label = node.text(Fields.LABEL);
            if (w instanceof ToggleComponent t && node.kind.equals("toggle")) {
                t.label(say(label));
                return true;
            }
            if (w instanceof ButtonComponent b) {
                b.label(say(label));
                return true;
            }
            return false;
        }
        if (tag == Fields.TOOLTIP) {
            var tip = node.text(Fields.TOOLTIP);
            // A null tooltip clears it, so a patch can remove one.
            w.tooltip(tip == null ? null : List.of(say(tip)));
            return true;
        }
        return false;
    }

    /** Sends paced changes when due and restores values left unanswered for {@link #MOVE_MS}. */
    @Override
    public void tick() {
        long now = BaseComponent.clock().getAsLong();
        // Works on a copy, because sending removes entries from `dirty` while it loops.
        for (var d : List.copyOf(dirty.values())) {
            // A field that lost focus sends at once.
            var w = byId.get(d.node.id);
            // Only fields use FIELD_MS, so only typing is flushed early when focus leaves its
            // widget or the widget is gone; slider drags keep their pace.
            boolean left = d.every == FIELD_MS && (w == null || !w.focused());
            // A node never sent defaults to Long.MIN_VALUE / 2, so it is always due and the
            // subtraction stays in range.
            if (left || now - sentAt.getOrDefault(d.node.id, Long.MIN_VALUE / 2) >= d.every) {
                dirty.remove(d.node.id);
                emit(d.node, d.value);
            }
        }
        boolean snapped = false;
        for (var held : List.copyOf(confirmed.entrySet())) {
            // Waits MOVE_MS from the last send. A missing send time counts as now, so such an
            // entry is kept.
            if (now - sentAt.getOrDefault(held.getKey(), now) < MOVE_MS) {
                continue;
            }
            // Both maps are cleared even when the node has left the tree, so a lost node is not
            // retried.
            var node = root.find(held.getKey());
            confirmed.remove(held.getKey());
            pending.remove(held.getKey());
            if (node != null) {
                // Writes the pieces field, since `confirmed` is only filled by footprint moves.
                node.fields.put(FootprintWire.PIECES, held.getValue()); // back to the server's value
                snapped = true;
            }
        }
        if (snapped) {
            rebuild();
        }
    }

    @Override
    public void closing() {
        // A close from the player's side flushes and reports with the PLAYER reason.
        leave(CloseReason.PLAYER);
    }

    /** Flushes held changes, reports the close and goes silent. */
    void leave(CloseReason why) {
        if (quiet) {
            return;
        }
        // Held values are sent before the close so the server sees the last input. They go out in
        // `dirty`'s insertion order.
        for (var d : List.copyOf(dirty.values())) {
            emit(d.node, d.value);
        }
        dirty.clear();
        quiet = true;
        // The close takes the next seq after any flushed changes.
        out.accept(new InputMessage.Closed(session(), ++seq, why));
    }

    /** Goes silent without reporting a close. */
    void silence() {
        // For ends where no Closed message should go out; it also stops a later `leave` from
        // reporting.
        quiet = true;
    }

    @Override
    public List<Box> textBoxes() {
        var boxes = new ArrayList<>(super.textBoxes());
        // Registers the title strip as a text area, next to the boxes the base panel reports.
        boxes.add(new Box("title", left + PAD, top + PAD - 2, width - 2 * PAD, 10));
        return boxes;
    }

    @Override
    protected void drawBackground(Draw d, int mx, int my) {
        var p = theme.palette();
        theme.frame().panel(d, p, left, top, width, height);

        // The title is fitted to the inner width, and a one-pixel divider is drawn just above the
        // body top.
        d.textFit(say(open.title()), left + PAD, top + PAD, width - 2 * PAD, p.text());
        d.fill(left + PAD, top + TITLE - 3, left + width - PAD, top + TITLE - 2, p.surfaceEdge());
    }

    // ------------------------------------------------------------- I/O

    /**
     * Stores a node's new value and sends it, holding it back while the last
     * send for the node is less than {@code every} ms old.
     */
    private void change(Live node, byte[] value, long every) {
        // The value goes into the tree first, so held values show after a rebuild and survive
        // until sent.
        node.fields.put(Fields.valueTag(node.kind), value);
        // Widgets built during a rebuild may fire their listeners while they are set up; such
        // calls must not reach the server.
        if (building) {
            return; // rebuilding, not player input
        }
        long now = BaseComponent.clock().getAsLong();
        // every <= 0 always sends. With SLIDER_MS, a send at 1000 and a drag at 1050 is held; a
        // tick at 1100 or later sends it.
        if (every <= 0 || now - sentAt.getOrDefault(node.id, Long.MIN_VALUE / 2) >= every) {
            // A value sent now replaces any older held one, which must not go out after it.
            dirty.remove(node.id);
            emit(node, value);
        } else {
            // Only the latest held value per node is kept; an earlier held one is overwritten.
            dirty.put(node.id, new Dirty(node, value, every));
        }
    }

    /** Sends this node's held change, if any. */
    private void flush(String nodeId) {
        // Used by Enter in a text field to skip the rest of the pacing wait.
        var d = dirty.remove(nodeId);
        if (d != null) {
            emit(d.node, d.value);
        }
    }

    private void emit(Live node, byte[] value) {
        // Records the seq and the time so `apply` can match acks and both pacing and rollback can
        // measure age.
        int n = ++seq;
        pending.put(node.id, n);
        sentAt.put(node.id, BaseComponent.clock().getAsLong());
        out.accept(new InputMessage.Change(session(), n, node.id, value));
    }

    private void press(String nodeId) {
        // -1 marks a press that carries no confirmed total; only checkout sends one.
        press(nodeId, -1); // no confirmed total
    }

    private void press(String nodeId, long confirmed) {
        // Presses do not enter `pending`, so they never hold back patched values.
        out.accept(new InputMessage.Press(session(), ++seq, nodeId, confirmed));
    }

    // --------------------------------------------------------- layout

    /**
     * Rebuilds every widget from the current tree, keeping the scroll
     * position, a focused text field and an open checkout dialog.
     */
    private void rebuild() {
        // Finds the id of the focused widget. Inside a scroll pane the pane holds focus, so the
        // focused text field is found by its own flag.
        String focusId = null;
        for (var e : byId.entrySet()) {
            if (e.getValue() == focus() || (scroll != null && focus() == scroll
                && e.getValue() instanceof TextFieldComponent && e.getValue().focused())) {
                focusId = e.getKey();
            }
        }
        // Scroll offset saved before the pane is replaced.
        int at = scroll == null ? 0 : scroll.scroll();
        // Suppresses sends from listeners fired while widgets are built; it is cleared once
        // placing is done.
        building = true;
        widgets.clear();
        byId.clear();
        // Only an open checkout dialog survives; any other overlay, such as an open dropdown list,
        // is closed.
        var keptDialog = overlay != null && overlay == confirming ? overlay : null;
        overlay = null;
        focus(null);

        boolean narrow = width < NARROW;
        int innerW = width - 2 * PAD;
        int bodyTop = top + TITLE + 2;

        // First pass: measure the footer (place is null) to know how much room the body gets. A
        // hidden footer takes none.
        int footerH = footer != null && footer.bool(Fields.VISIBLE, true)
            ? build(footer, 0, 0, innerW, narrow, true, null) : 0;
        // Title, its divider gap and the bottom pad, plus the footer and a gap when there is one.
        int chrome = TITLE + 2 + PAD + (footerH > 0 ? footerH + GAP : 0);

        // Measures the body at full width to decide whether it needs scrolling.
        int content = body(0, 0, innerW, narrow, null);
        int room = maxHeight - chrome;

        java.util.function.Consumer<BaseComponent> place = w -> add(w);
        scroll = null;
        // When the body is too tall it goes into a pane of the remaining height. It is measured
        // again 8 pixels narrower (6 for the bar, 2 spare), because narrower text can wrap into
        // more lines.
        if (content > room) {
            scroll = new ScrollComponent(new Box("body", left + PAD, bodyTop, innerW, room));
            // Re-measure inside the pane minus its bar so wrapping agrees
            // with what will be laid out.
            content = body(left + PAD, bodyTop, innerW - 6 - 2, narrow, null);
            scroll.bottomRoom(2);
            place = scroll::add;
        }
        // The panel shows at most `room` of the body; the rest scrolls.
        int shown = Math.min(content, room);

        if (scroll != null) {
            // Second pass, same width as the measure, now placing widgets into the pane or the
            // panel.
            body(left + PAD, bodyTop, innerW - 6 - 2, narrow, place);
            add(scroll);
            scroll.setScroll(at); // keeps the reader's place
        } else {
            body(left + PAD, bodyTop, innerW, narrow, place);
        }

        if (footerH > 0) {
            // The footer sits just under the shown body, not under the full content height.
            int footerY = bodyTop + shown + GAP;
            build(footer, left + PAD, footerY, innerW, narrow, true, w -> add(w));
        }

        height = chrome + shown;
        building = false;

        // An open checkout dialog is refreshed with the cart's current lines,
        // or dropped if the cart is gone.
        if (keptDialog != null) {
            // The dialog is kept only while its cart node still exists, and its lines are
            // refreshed from the current tree so quantities changed by a patch show.
            var cartNode = root.find(confirmingCart);
            if (cartNode != null && cartNode.kind.equals("cart")) {
                confirmingLines.clear();
                for (var line : cartOf(cartNode).lines()) {
                    confirmingLines.set(line.product(), line.quantity());
                }
                overlay = keptDialog;
            } else {
                confirming = null;
            }
        }

        // Focus returns to a text field with the same id.
        var again = focusId == null ? null : byId.get(focusId);
        if (again != null && again instanceof TextFieldComponent) {
            focus(scroll != null ? scroll : again);
            again.focused(true);
        }
    }

    private int body(int x, int y, int w, boolean narrow, java.util.function.Consumer<BaseComponent> place) {
        // Copies the root's children because the footer is removed; without a footer, removing
        // null changes nothing.
        var nodes = new ArrayList<>(root.children);
        nodes.remove(footer);
        return stack(nodes, x, y, w, narrow, true, place, gap(root));
    }

    /** Spacing between a container's children. */
    private static int gap(Live node) {
        // A negative GAP field is treated as 0.
        return Math.max(0, node.varint(Fields.GAP, GAP));
    }

    /** Nodes top to bottom at their natural heights; returns the total. */
    private int stack(
        List<Live> nodes, int x, int y, int w, boolean narrow, boolean enabled,
        java.util.function.Consumer<BaseComponent> place, int gap
    ) {
        // Hidden children return 0 and add no gap. After the loop the trailing gap is taken off:
        // heights 10, 0, 16 with gap 4 give 14 + 20 = 34, returned as 30.
        int at = 0;
        for (var child : nodes) {
            int h = build(child, x, y + at, w, narrow, enabled, place);
            if (h > 0) {
                at += h + gap;
            }
        }
        return Math.max(0, at - gap);
    }

    /**
     * One node into the widget list, top at y: builds children, remembers
     * identified widgets, and returns the height it took (0 when hidden —
     * hidden children make no gap).
     */
    private int build(
        Live node, int x, int y, int w, boolean narrow, boolean enabled,
        java.util.function.Consumer<BaseComponent> place
    ) {
        // A hidden node adds no widgets and no height.
        if (!node.bool(Fields.VISIBLE, true)) {
            return 0;
        }
        // Enabled is inherited: a disabled container disables every descendant.
        boolean on = enabled && node.bool(Fields.ENABLED, true);
        var label = node.text(Fields.LABEL);

        return switch (node.kind) {
            case "column", "page" -> stack(node.children, x, y, w, narrow, on, place, gap(node));
            case "row" -> row(node, x, y, w, narrow, on, place);
            // LINES caps the wrapped lines; 0 means no limit.
            case "text" -> lines(node.id, label, x, y, w, node.varint(Fields.LINES, 0), place);
            case "tabs" -> tabs(node, x, y, w, narrow, on, place);
            case "section" -> section(node, x, y, w, narrow, on, place);
            case "button" -> button(node, label, x, y, w, on, place);
            case "toggle" -> put(place, node, new ToggleComponent(new Box("", x, y, w, SMALL),
                    say(label), node.bool(Fields.VALUE, false), v -> change(node, Fields.bool(v), 0)), on, SMALL);
            case "field" -> field(node, label, x, y, w, on, place);
            case "slider" -> slider(node, label, x, y, w, on, place);
            case "dropdown" -> dropdown(node, label, x, y, w, narrow, on, place);
            case "progress" -> {
                // An optional one-line label with 2 pixels under it, then an 8-pixel bar.
                int lh = label == null ? 0 : lines("", label, x, y, w, 1, place) + 2;
                var bar = new ProgressComponent(new Box("", x, y + lh, w, 8));
                int pm = node.svarint(Fields.FRACTION, -1);
                bar.fraction(pm < 0 ? -1f : Math.min(1000, pm) / 1000f);
                yield lh + put(place, node, bar, on, 8);
            }
            case "grid" -> grid(node, x, y, w, on, place);
            case "product" -> product(node, x, y, w, on, place);
            case "balance" -> {
                // The wallet shows the cart's total against the balance.
                var wallet = new BalanceComponent(new Box("", x, y, w, SMALL), currency())
                    .amount(node.varlong(Fields.AMOUNT, 0));
                // The first cart in the tree supplies the cost shown against the balance.
                var cart = root.first("cart");
                if (cart != null) {
                    wallet.cost(cartOf(cart).total());
                }
                yield put(place, node, wallet, on, SMALL);
            }
            case "cart" -> cart(node, x, y, w, on, place);
            case "footprints" -> footprints(node, x, y, w, on, place);
            default -> {
                // Unknown kinds show their fallback text and their children.
                var fallback = node.text(Fields.FALLBACK);
                // Kinds this code does not know show their fallback text, then their children
                // stacked under it; a gap is added only when both have height.
                int head = fallback == null ? 0 : lines(node.id, fallback, x, y, w, 0, place);
                int body = stack(node.children, x, y + head + (head > 0 ? GAP : 0), w, narrow, on, place, GAP);
                yield head + (head > 0 && body > 0 ? GAP : 0) + body;
            }
        };
    }

    /**
     * Adds a widget when {@code place} is given; otherwise only measures.
     * Returns the widget's height.
     */
    private int put(
        java.util.function.Consumer<BaseComponent> place, Live node, BaseComponent widget, boolean on, int h
    ) {
        // With place null this is a pure measuring call that leaves no widgets and no id mapping.
        if (place != null) {
            widget.active(on);
            var tip = node.text(Fields.TOOLTIP);
            if (tip != null) {
                widget.tooltip(say(tip));
            }
            place.accept(widget);
            // Only named nodes are findable by `widget`, `inPlace` and focus restore; a later put
            // with the same id replaces the entry.
            if (!node.id.isEmpty()) {
                byId.put(node.id, widget);
            }
        }
        return h;
    }

    /** Weighted columns, or stacked parts when the panel is narrow. */
    private int row(
        Live node, int x, int y, int w, boolean narrow, boolean on,
        java.util.function.Consumer<BaseComponent> place
    ) {
        // Only visible children share the width, so a hidden child leaves no empty column.
        var shown = node.children.stream().filter(c -> c.bool(Fields.VISIBLE, true)).toList();
        if (narrow || shown.isEmpty()) {
            return stack(shown, x, y, w, narrow, on, place, gap(node));
        }
        int gap = gap(node);
        int total = 0;
        for (var c : shown) {
            // Weights below 1 count as 1.
            total += Math.max(1, c.varint(Fields.WEIGHT, 1));
        }
        // The gaps come off before the width is split between weights.
        int room = w - gap * (shown.size() - 1);
        int at = x, used = 0, h = 0;
        for (int i = 0; i < shown.size(); i++) {
            var c = shown.get(i);
            used += Math.max(1, c.varint(Fields.WEIGHT, 1));
            // Each end comes from the running weight sum, so rounding never builds up and the last
            // column ends at x + w. With w 100, gap 4 and weights 1 and 2: room 96, the first
            // column spans 0–32 and the second 36–100.
            int end = x + (int) ((long) room * used / total) + gap * i;
            // Children of a wide row are never laid out narrow, even when they are rows
            // themselves.
            h = Math.max(h, build(c, at, y, end - at, false, on, place));
            at = end + gap;
        }
        // The row is as tall as its tallest child.
        return h;
    }

    private int section(
        Live node, int x, int y, int w, boolean narrow, boolean on,
        java.util.function.Consumer<BaseComponent> place
    ) {
        // Sections start open unless the server says otherwise.
        boolean open = node.bool(Fields.OPEN, true);
        put(place, node, new Fold(new Box("", x, y, w, HEADER), say(node.text(Fields.LABEL)), open, () -> {
            // Folding is local only: OPEN is flipped in the tree and nothing is sent.
            node.fields.put(Fields.OPEN, Fields.bool(!open));
            rebuild();
        }), on, HEADER);
        if (!open) {
            // A closed section takes only its header height.
            return HEADER;
        }
        int inner = 6;
        // Children are indented 6 pixels and placed under the header.
        int body = stack(node.children, x + inner, y + HEADER + GAP, w - inner, narrow, on, place, gap(node));
        return HEADER + (body > 0 ? GAP + body : 0);
    }

    /** A tab bar over the selected page; crowded tabs on a narrow panel become a dropdown. */
    private int tabs(
        Live node, int x, int y, int w, boolean narrow, boolean on,
        java.util.function.Consumer<BaseComponent> place
    ) {
        // Only visible pages count; the selected index refers to this filtered list and is clamped
        // into it.
        var pages = node.children.stream().filter(c -> c.bool(Fields.VISIBLE, true)).toList();
        if (pages.isEmpty()) {
            return 0;
        }
        int selected = Maths.clamp(node.varint(Fields.VALUE, 0), 0, pages.size() - 1);
        var labels = pages.stream().map(c -> say(c.text(Fields.LABEL))).toList();

        int lh;
        int need = 0;
        for (var l : labels) {
            // Estimated bar width: each label's text plus 16 pixels of padding.
            need += font.applyAsInt(l) + 12 + 4;
        }
        int tabs = theme.frame().tabHeight(TAB); // the frame decides the bar's height
        // On a narrow panel whose tabs would overflow, a dropdown of the labels replaces the bar.
        if (narrow && need > w) {
            lh = put(place, node, choice(node, labels, selected, x, y, w, () -> rebuild()), on, TAB);
        } else {
            lh = put(place, node, new TabsComponent(new Box("", x, y, w, tabs), labels, selected, i -> {
                // A tab click sends its index at once and rebuilds to show the new page.
                change(node, Fields.varint(i), 0);
                rebuild();
            }), on, tabs) + 3;
        }
        // Only the selected page is built, so other pages add no widgets and no height.
        int body = build(pages.get(selected), x, y + lh + GAP + 2, w, narrow, on, place);
        return lh + GAP + 2 + body;
    }

    /** A slider snapped to its step; sends are paced. */
    private int slider(
        Live node, Text label, int x, int y, int w, boolean on,
        java.util.function.Consumer<BaseComponent> place
    ) {
        int lh = label == null ? 0 : lines("", label, x, y, w, 1, place);
        int min = node.svarint(Fields.MIN, 0);
        // max is raised to min so the range is never inverted; step is at least 1.
        int max = Math.max(min, node.svarint(Fields.MAX, 0));
        int step = Math.max(1, node.svarint(Fields.STEP, 1));

        // One-element array, so the listener can reach the slider it belongs to.
        var made = new SliderComponent[1];
        made[0] = new SliderComponent(new Box("", x, y + lh, w, SMALL), min, max, node.svarint(Fields.VALUE, min), v -> {
            // Snaps to the nearest step from min and caps at max. With min 0 and step 5, 12 gives
            // round(2.4) × 5 = 10 and 13 gives 15.
            int snapped = Math.min(max, min + Math.round((v - min) / (float) step) * step);
            made[0].value(snapped);
            // Only a real change after snapping is stored and sent, paced by SLIDER_MS.
            if (node.svarint(Fields.VALUE, min) != snapped) {
                change(node, Fields.svarint(snapped), SLIDER_MS);
            }
        });
        return lh + put(place, node, made[0], on, SMALL);
    }

    /**
     * A text field with a length cap and a character filter; Enter sends a
     * held change at once.
     */
    private int field(
        Live node, Text label, int x, int y, int w, boolean on,
        java.util.function.Consumer<BaseComponent> place
    ) {
        int lh = label == null ? 0 : lines("", label, x, y, w, 1, place);
        // The cap is kept between 1 and the wire limit, and that limit is also applied when the
        // text is encoded.
        int max = Maths.clamp(node.varint(Fields.MAX_LENGTH, Limits.FIELD_LENGTH), 1, Limits.FIELD_LENGTH);
        // Charset 1 allows digits only; 2 allows lowercase letters, digits, underscore, dot and
        // hyphen; any other value allows everything except control characters.
        java.util.function.IntPredicate allowed = switch (node.varint(Fields.CHARSET, 0)) {
            case 1 -> c -> c >= '0' && c <= '9';
            case 2 -> c -> (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '.' || c == '-';
            default -> c -> !Character.isISOControl(c);
        };
        var f = new TextFieldComponent(new Box("", x, y + lh, w, 18), node.str(Fields.VALUE),
                s -> change(node, Fields.str(s, Limits.FIELD_LENGTH), FIELD_MS))
            .maxLength(max).filter(allowed)
            .onSubmit(s -> flush(node.id));
        var hint = node.text(Fields.PLACEHOLDER);
        if (hint != null) {
            f.placeholder(say(hint));
        }
        return lh + put(place, node, f, on, 18);
    }

    private int dropdown(
        Live node, Text label, int x, int y, int w, boolean narrow, boolean on,
        java.util.function.Consumer<BaseComponent> place
    ) {
        int lh = label == null ? 0 : lines("", label, x, y, w, 1, place);
        var options = node.options().stream().map(this::say).toList();
        int selected = node.varint(Fields.VALUE, 0);

        // A narrow panel shows up to four options as a column of radio toggles, each SMALL high.
        if (narrow && options.size() <= 4) {
            for (int i = 0; i < options.size(); i++) {
                int i_ = i;
                var radio = new ToggleComponent(new Box("", x, y + lh + i * SMALL, w, SMALL),
                    options.get(i), i == selected,
                    v -> { change(node, Fields.varint(i_), 0); rebuild(); });
                // Only the selected radio is registered under the node's id and gets its tooltip.
                // The others get a blank unnamed node so they do not overwrite that entry.
                put(place, i == selected ? node
                    : new Live(new WireNode("toggle", "", List.of(), List.of())),
                    radio, on, SMALL);
            }
            return lh + options.size() * SMALL;
        }
        return lh + put(place, node,
                choice(node, options, selected, x, y + lh, w, () -> rebuild()), on, 18);
    }

    /**
     * The dropdown shared by dropdown nodes and crowded tabs: picking a line
     * sends its index and runs {@code after}.
     */
    private DropdownComponent choice(
        Live node, List<String> options, int selected, int x, int y, int w, Runnable after
    ) {
        // An out-of-range selection shows an empty label.
        String shown = selected >= 0 && selected < options.size() ? options.get(selected) : "";
        // Opening the dropdown hands its list to the panel as `overlay`.
        var drop = new DropdownComponent(new Box("", x, y, w, 18), shown, x, w, o -> overlay = o);
        List<DropdownComponent.Line> lines = new ArrayList<>();
        for (int i = 0; i < options.size(); i++) {
            int i_ = i;
            lines.add(new DropdownComponent.Entry(options.get(i), "", "", "",
                i == selected ? DropdownComponent.State.SELECTED : DropdownComponent.State.SELECTABLE,
                -1f, List.of(), () -> { change(node, Fields.varint(i_), 0); after.run(); }));
        }
        drop.lines(lines);
        return drop;
    }

    private int button(
        Live node, Text label, int x, int y, int w, boolean on,
        java.util.function.Consumer<BaseComponent> place
    ) {
        // An unreadable role falls back to secondary.
        Role role = Role.PRIMARY;
        // With no ROLE field the button stays PRIMARY.
        var raw = node.fields.get(Fields.ROLE);
        if (raw != null) {
            try {
                role = Fields.readRole(raw);
            } catch (WireException ignored) {
                role = Role.SECONDARY;
            }
        }
        // The press carries only the node id; the server decides what it means.
        var b = new ButtonComponent(new Box("", x, y, w, CONTROL), say(label), () -> press(node.id));
        b.role(switch (role) {
            case HERO -> ButtonComponent.Role.HERO;
            case PRIMARY -> ButtonComponent.Role.PRIMARY;
            case SECONDARY -> ButtonComponent.Role.SECONDARY;
            case DESTRUCTIVE -> ButtonComponent.Role.DESTRUCTIVE;
        });
        return put(place, node, b, on, CONTROL);
    }

    /**
     * Children flow row-major in equal columns; grids holding products use
     * the shop layout.
     */
    private int grid(
        Live node, int x, int y, int w, boolean on,
        java.util.function.Consumer<BaseComponent> place
    ) {
        var cells = node.children.stream().filter(c -> c.bool(Fields.VISIBLE, true)).toList();
        // Any visible product among the cells switches the whole grid to the shop layout.
        if (cells.stream().anyMatch(c -> c.kind.equals("product"))) {
            return cards(node, cells, x, y, w, on, place);
        }
        int columns = java.lang.Math.max(1, node.varint(Fields.COLUMNS, 1));
        var cols = new Box("", x, y, w, CONTROL).columns(columns, PAD / 2);
        // Cells fill rows left to right. 5 cells in 2 columns make 3 rows, 3 × 24 − 4 = 68 pixels
        // high with CONTROL 20 and GAP 4.
        int rows = (cells.size() + columns - 1) / columns;
        for (int i = 0; i < cells.size(); i++) {
            var c = cols[i % columns];
            build(cells.get(i), c.x(), y + (i / columns) * (CONTROL + GAP), c.w(), false, on, place);
        }
        return rows == 0 ? 0 : rows * (CONTROL + GAP) - GAP;
    }

    /**
     * A {@link FootprintGridComponent} of the node's pieces. Moves are applied
     * locally and sent to the server; malformed or oversized data falls back
     * to the node's text.
     */
    private int footprints(
        Live node, int x, int y, int w, boolean on,
        java.util.function.Consumer<BaseComponent> place
    ) {
        int cols = node.varint(FootprintWire.COLS, 0);
        int rows = node.varint(FootprintWire.ROWS, 0);
        java.util.List<FootprintWire.Piece> pieces;
        try {
            // A missing pieces field throws NullPointerException and, like bad bytes, leads to the
            // fallback text.
            pieces = FootprintWire.readPieces(node.fields.get(FootprintWire.PIECES));
        } catch (WireException | NullPointerException malformed) {
            pieces = null;
        }
        // Bad dimensions or too many cells also fall back to the FALLBACK text.
        if (pieces == null || cols < 1 || rows < 1 || cols * rows > FootprintWire.MAX_CELLS) {
            return lines(node.id, node.text(Fields.FALLBACK), x, y, w, 0, place);
        }

        // Keyed by identity, so each placed ItemView maps back to its own piece even when two
        // share an item id.
        var byItem = new java.util.IdentityHashMap<dev.jalvatia.minuit.draw.ItemView, FootprintWire.Piece>();
        var grid = new FootprintGridComponent(new Box("", x, y, cols * 18, rows * 18), cols, rows)
            .rules(new FootprintRules<ItemView>() {
                @Override
                public dev.jalvatia.minuit.footprint.Size size(dev.jalvatia.minuit.draw.ItemView item) {
                    var p = byItem.get(item);
                    // A turned piece swaps its width and height in the grid.
                    return p.turned() ? new dev.jalvatia.minuit.footprint.Size(p.h(), p.w())
                        : new dev.jalvatia.minuit.footprint.Size(p.w(), p.h());
                }
            })
            .turning(node.bool(FootprintWire.TURNING, true))
            .exchanges(true); // pieces may swap places
        // The piece's rarity is an index into Rarity's constants.
        grid.rarity(it -> Rarity.values()[byItem.get(it).rarity()])
            .art(it -> byItem.get(it).image() instanceof Image.Item ? null
                : art(byItem.get(it).image()))
            .tips(it -> {
                var p = byItem.get(it);
                var lines = new java.util.ArrayList<String>();
                lines.add(say(p.name()));
                p.lore().forEach(t -> lines.add(say(t)));
                return lines;
            });
        byte[] blocked = node.fields.get(FootprintWire.BLOCKED);
        // BitSet.valueOf reads bit k of byte j as index 8j + k. Cells count row-major, so cell 9
        // on a 4-column grid blocks column 1, row 2.
        var bad = java.util.BitSet.valueOf(blocked == null ? new byte[0] : blocked); // set bits, low byte first
        // Set bits beyond cols × rows are ignored.
        for (int cell = bad.nextSetBit(0); cell >= 0 && cell < cols * rows; cell = bad.nextSetBit(cell + 1)) {
            grid.model().block(cell % cols, cell / cols, true);
        }
        for (var p : pieces) {
            // Pieces with sprite images stand on an air item, and their art comes from the art
            // callback.
            String id = p.image() instanceof Image.Item item ? item.id() : "minecraft:air";
            var stack = new dev.jalvatia.minuit.draw.ItemView(
                id, (int) java.lang.Math.min(Integer.MAX_VALUE, p.count()), null);
            byItem.put(stack, p);
            try {
                grid.place(stack, p.col(), p.row(), p.turned());
            } catch (IllegalArgumentException | IllegalStateException contract) {
                // a piece that does not fit is skipped
            }
        }
        grid.onMove(m -> {
            // A move with no source cell came from outside the grid and is refused.
            if (m.from() == null) {
                return false; // only moves within the grid
            }
            var moved = byItem.get(m.item());
            var o = m.outcome();
            java.util.List<FootprintWire.Piece> after = new java.util.ArrayList<>();
            // The new layout is computed from the node's current pieces, so it includes earlier
            // unanswered moves.
            for (var p : FootprintWire.readPieces(node.fields.get(FootprintWire.PIECES))) {
                if (p.id().equals(moved.id())) {
                    after.add(placed(p, o.col(), o.row(), m.turned()));
                } else if (o.kind() == Outcome.Kind.SWAP && p.col() + p.row() * cols == o.other()) {
                    // the swapped piece takes the moved piece's old place
                    after.add(placed(p, m.from().col(), m.from().row(), p.turned()));
                } else {
                    after.add(p);
                }
            }
            // putIfAbsent keeps the layout from before the first unanswered move, so a rollback
            // after a chain of moves returns to the server's last state.
            confirmed.putIfAbsent(node.id, node.fields.get(FootprintWire.PIECES)); // the server's layout until answered
            // The move is shown at once; `apply` keeps it over older server values until an ack
            // covers it.
            node.fields.put(FootprintWire.PIECES, FootprintWire.pieces(after));
            // Sent through `emit` so pending and sentAt drive the ack check and the MOVE_MS
            // rollback in `tick`.
            emit(node, FootprintWire.move(new FootprintWire.Move(
                moved.id(), "", o.col(), o.row(), m.turned(), FootprintWire.Mode.MOVE)));
            return true;
        });
        return put(place, node, grid, on, rows * 18);
    }

    /** The piece moved to col, row; width and height swap when turning changes. */
    private static FootprintWire.Piece placed(FootprintWire.Piece p, int col, int row, boolean turned) {
        // A change of turning swaps the size: a 2×1 piece turned becomes 1×2.
        boolean flip = turned != p.turned();
        return new FootprintWire.Piece(p.id(), col, row,
            flip ? p.h() : p.w(), flip ? p.w() : p.h(), turned,
            p.image(), p.count(), p.rarity(), p.argb(), p.name(), p.lore());
    }

    /** A {@link ProductCardComponent}; adding to the cart presses the node. */
    private int product(
        Live node, int x, int y, int w, boolean on,
        java.util.function.Consumer<BaseComponent> place
    ) {
        var card = new ProductCardComponent(new Box("", x, y, w, CARD), productOf(node), currency())
            .balance(balance());
        // Adding to the cart is a press on the product; the server updates quantities by patch.
        card.onBuy(say(Text.tr("minuit.shop.add", "Add to cart")), p -> press(node.id));
        return put(place, node, card, on, CARD);
    }

    /**
     * Fixed product card height, also used for cart-grid row spacing.
     */
    private static final int CARD = 92;

    /** The cart being bought and the press that asked, for the result toast. */
    private Cart paying;
    /**
     * The seq of the checkout press; result counters only count once a patch's ack reaches it.
     */
    private int payingSeq;

    /** The checkout dialog on screen and the lines it confirms, for keeping it live. */
    private BaseComponent confirming;
    private String confirmingCart;
    private Cart confirmingLines;

    /** Selected category tab and search filter per product grid, kept locally. */
    private final Map<String, Integer> shelf = new HashMap<>();
    private final Map<String, ShopFilter> filters = new HashMap<>();

    /** The shop layout: a search bar, category tabs, then the matching product cards. */
    private int cards(
        Live node, List<Live> cells, int x, int y, int w, boolean on,
        java.util.function.Consumer<BaseComponent> place
    ) {
        // Categories in order of first appearance; products with an empty category only show under
        // "All".
        var categories = new ArrayList<String>();
        for (var c : cells) {
            var cat = productOf(c).category();
            if (!cat.isEmpty() && !categories.contains(cat)) {
                categories.add(cat);
            }
        }
        // Unnamed grids are keyed by the identity hash of their Live node.
        String key = node.id.isEmpty() ? "grid@" + System.identityHashCode(node) : node.id;
        var filter = filters.computeIfAbsent(key, k -> new ShopFilter());

        int top = 0;
        if (place != null) {
            // The search field is registered as key#search so `rebuild` can give focus back to it.
            ShopFilterBar.build(x, y, w, filter, words, w1 -> {
                w1.active(on);
                if (w1 instanceof TextFieldComponent) {
                    byId.put(key + "#search", w1);
                }
                place.accept(w1);
            }, o -> overlay = o, () -> rebuild());
        }
        // Bar height counts in measuring and placing alike, so both passes agree.
        top += ShopFilterBar.height() + GAP;

        List<Live> shown = cells;
        if (!categories.isEmpty()) {
            // Index 0 is "All", so the clamp allows categories.size() rather than one less.
            int selected = Maths.clamp(shelf.getOrDefault(key, 0), 0, categories.size());
            var labels = new ArrayList<String>();
            labels.add(say(Text.tr("minuit.shop.all", "All")));
            labels.addAll(categories);
            if (place != null) {
                var tabs = new TabsComponent(new Box("", x, y + top, w, TAB), labels, selected,
                    i -> { shelf.put(key, i); rebuild(); });
                tabs.active(on);
                place.accept(tabs);
            }
            // Tab bar, the 3-pixel gap under it, GAP and 2 more, the same spacing as `tabs`.
            top += TAB + 3 + GAP + 2;
            if (selected > 0) {
                var cat = categories.get(selected - 1);
                shown = cells.stream().filter(c -> productOf(c).category().equals(cat)).toList();
            }
        }
        if (filter.active()) {
            // Identity map back from each Product to its node, since the filter returns Products.
            var byProduct = new java.util.IdentityHashMap<Product, Live>();
            var products = new ArrayList<Product>();
            for (var c : shown) {
                var p = productOf(c);
                byProduct.put(p, c);
                products.add(p);
            }
            // The balance is passed so the filter can judge what is affordable.
            shown = filter.apply(products, balance()).stream().map(byProduct::get).toList();
            if (shown.isEmpty()) {
                if (place != null) {
                    lines("", Text.tr("minuit.shop.none", "Nothing matches"), x, y + top, w, 1, place);
                }
                // No match shows a single notice line in place of the cards.
                return top + SMALL;
            }
        }
        // Product grids default to two columns; plain grids default to one.
        int columns = Math.max(1, node.varint(Fields.COLUMNS, 2));
        var cols = new Box("", x, y, w, CARD).columns(columns, PAD / 2);
        for (int i = 0; i < shown.size(); i++) {
            var c = cols[i % columns];
            build(shown.get(i), c.x(), y + top + (i / columns) * (CARD + GAP), c.w(), false, on, place);
        }
        int rows = (shown.size() + columns - 1) / columns;
        return top + (rows == 0 ? 0 : rows * (CARD + GAP) - GAP);
    }

    /** The price height the current currency needs. */
    private int priceH(Currency currency) {
        return PriceTag.height(theme, currency);
    }

    /**
     * Toasts a finished purchase when the cart's purchase counter rises after
     * our checkout press.
     */
    private void bought(Live cart, byte[] value, int ack) {
        // The stored counter is still the old one, because `apply` stores the new value after this
        // call.
        int before = cart.varint(Fields.PURCHASES, 0);
        int now;
        try {
            now = Fields.readVarint(value);
        } catch (WireException malformed) {
            return;
        }
        // A toast needs a rise, a checkout of our own in flight, and an ack reaching that
        // checkout's press. With press seq 12, ack 11 shows nothing and keeps `paying`.
        if (now > before && paying != null && ack >= payingSeq) {
            Platform.toasts().show("minuit",
                ShopToast.bought(words, say(Text.tr("minuit.shop.bought.title", "Purchase complete")),
                    paying, currency()));
            // Cleared so one checkout gives at most one toast.
            paying = null;
        }
    }

    /**
     * Toasts a refused purchase, with the server's reason, when the cart's
     * refusal counter rises after our checkout press.
     */
    private void refused(Live cart, byte[] value, int ack) {
        int before = cart.varint(Fields.REFUSALS, 0);
        int now;
        try {
            now = Fields.readVarint(value);
        } catch (WireException malformed) {
            return;
        }
        if (now > before && paying != null && ack >= payingSeq) {
            // The refusal reason is read from the cart node; with no REASON the toast body is
            // empty.
            var reason = cart.text(Fields.REASON);
            Platform.toasts().show("minuit",
                ToastSpec.of(say(Text.tr("minuit.shop.refused.title", "Purchase refused")),
                    reason == null ? "" : say(reason))
                    .key("minuit.shop.bought")); // shares the purchase toast's key
            paying = null;
        }
    }

    /**
     * Opens the checkout dialog; confirming presses the cart with the total
     * of the lines shown.
     */
    private void confirm(Live node, Currency currency) {
        // The dialog shows this snapshot; `rebuild` later refreshes `confirmingLines` while the
        // dialog stays open.
        var snapshot = cartOf(node);
        var label = node.text(Fields.LABEL);
        confirmingCart = node.id;
        confirmingLines = snapshot;
        // The dialog covers the whole panel and reads the balance live through a method reference.
        confirming = overlay = CheckoutComponent.dialog(new Box("", left, top, width, height),
            say(Text.tr("minuit.shop.confirm", "Buy these?")),
            snapshot, currency, this::balance,
            label == null ? say(Text.tr("minuit.shop.checkout", "Checkout")) : say(label),
            say(Text.tr("gui.cancel", "Cancel")), () -> {
                overlay = null;
                confirming = null;
                // The press carries the snapshot's total. `seq` was just raised by `press`, so
                // `payingSeq` holds that press's number.
                press(node.id, snapshot.total());
                paying = snapshot;
                payingSeq = seq;
            }).onCancel(() -> { overlay = null; confirming = null; });
        ((DialogComponent) confirming).open(this);
    }

    private int cart(
        Live node, int x, int y, int w, boolean on,
        java.util.function.Consumer<BaseComponent> place
    ) {
        var cart = cartOf(node);
        var currency = currency();
        // Room for at least two lines plus the totals footer.
        int footer = PAD / 2 + priceH(currency) + GAP / 2 + LINE + PAD / 2 + SMALL;
        // At least two line rows, even for an empty or one-line cart.
        int h = CONTROL * Math.max(2, cart.lines().size()) + footer;

        var view = new CartComponent(new Box("", x, y, w, h), cart, currency)
            .balance(balance());
        var checkout = node.text(Fields.LABEL);
        if (checkout != null) {
            view.checkoutLabel(say(checkout));
        }
        // Quantity edits are sent as changes on the product lines.
        view.onChange(() -> {
            for (var line : node.children) {
                if (line.kind.equals("product") && line.fields.containsKey(Fields.QUANTITY)
                    && line.varint(Fields.QUANTITY, 0) != cart.quantity(line.id)) {
                    change(line, Fields.varint(cart.quantity(line.id)), 0);
                }
            }
            rebuild();
        });
        view.onCheckout(() -> confirm(node, currency));
        return put(place, node, view, on, h);
    }

    // ----------------------------------------------------------- reads

    /** The visible product lines under {@code node} that have a quantity. */
    private Cart cartOf(Live node) {
        // Builds a fresh cart from the tree each time; hidden lines and lines with no positive
        // quantity are left out.
        var cart = new Cart();
        for (var line : node.children) {
            int quantity = line.varint(Fields.QUANTITY, 0);
            if (line.kind.equals("product") && quantity > 0 && line.bool(Fields.VISIBLE, true)) {
                cart.set(productOf(line), quantity);
            }
        }
        return cart;
    }

    private Product productOf(Live node) {
        // A missing or unreadable category becomes "".
        var category = node.fields.get(Fields.CATEGORY);
        String cat = "";
        if (category != null) {
            try {
                cat = Fields.readStr(category, Limits.CATEGORY);
            } catch (WireException ignored) {
            }
        }
        var image = node.image(Fields.IMAGE);
        // The sale price defaults to -1 and the stock to -1 when the fields are absent.
        return new Product(node.id, say(node.text(Fields.LABEL)),
            image == null ? null : Picture.of(art(image)),
            node.varlong(Fields.PRICE, 0), node.varlong(Fields.SALE, -1),
            node.svarint(Fields.STOCK, -1), cat);
    }

    /** The currency of the tree's balance node. */
    private Currency currency() {
        // Uses the first balance node in the tree. Without one, the currency has an empty name and
        // no icon.
        var wallet = root.first("balance");
        if (wallet == null) {
            return Currency.of("", null);
        }
        var icon = wallet.image(Fields.IMAGE);
        return Currency.of(say(wallet.text(Fields.LABEL)), icon == null ? null : art(icon));
    }

    /** The balance node's amount; without one, everything is affordable. */
    private long balance() {
        var wallet = root.first("balance");
        // No wallet, or one with no AMOUNT, reads as Long.MAX_VALUE, so nothing is ever
        // unaffordable.
        return wallet == null ? Long.MAX_VALUE : wallet.varlong(Fields.AMOUNT, Long.MAX_VALUE);
    }

    /** The icon an image names. */
    private static IconArt art(Image image) {
        // Every image that is not an item is handled as a sprite.
        if (image instanceof Image.Item item) {
            return ItemView.of(item.id());
        }
        var sprite = (Image.Sprite) image;
        return SpriteIcon.gui(sprite.id(), sprite.w(), sprite.h());
    }

    /**
     * Adds the text wrapped to {@code w} when {@code place} is given and
     * returns its height; {@code cap} limits the lines (0 = no limit).
     */
    private int lines(
        String id, Text text, int x, int y, int w, int cap,
        java.util.function.Consumer<BaseComponent> place
    ) {
        // Null text takes no height and adds no widget.
        if (text == null) {
            return 0;
        }
        var wrapped = wrap(say(text), w, cap);
        // Height is the wrapped line count times LINE: three lines take 30 pixels.
        int h = wrapped.size() * LINE;
        if (place != null) {
            var widget = new Lines(new Box("", x, y, w, h), wrapped, text);
            place.accept(widget);
            // Named text nodes are registered, so `inPlace` finds a widget for them.
            if (!id.isEmpty()) {
                byId.put(id, widget);
            }
        }
        return h;
    }

    /** Wraps text to a width, as plain lines. */
    private List<String> wrap(String text, int w, int cap) {
        // A cap limits the lines through the text style; 0 means unlimited.
        var style = cap > 0 ? TextStyle.DEFAULT.withMaxLines(cap) : TextStyle.DEFAULT;
        List<String> plain = new ArrayList<>();
        // A width below 1 is raised to 1.
        for (var line : TextLayout.lay(measure, text, 0, Math.max(1, w), LINE, style).lines()) {
            plain.add(line.plain());
        }
        return plain;
    }

    /** Pre-wrapped text lines, tinted by the text's style. */
    private final class Lines extends BaseComponent {
        /**
         * Keeps the original Text so the color comes from its style.
         */
        final List<String> lines;
        final Text text;

        Lines(Box box, List<String> lines, Text text) {
            super(box);
            this.lines = lines;
            this.text = text;
        }

        @Override
        protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
            // A disabled block uses the palette's disabled color, whatever its style.
            int c = active() ? FormPanel.this.color(text, theme.palette()) : theme.palette().disabledText();
            for (int i = 0; i < lines.size(); i++) {
                // Each line is one LINE lower, starting 1 pixel below the top.
                d.text(lines.get(i), x, y + 1 + i * LINE, c);
            }
        }
    }

    /** A collapsible section header: click or Enter toggles it. */
    private static final class Fold extends BaseComponent {
        /**
         * A snapshot of the open state; clicking runs `toggle`, which rebuilds, and the rebuild
         * makes a new Fold.
         */
        final String title;
        final boolean open;
        final Runnable toggle;

        Fold(Box box, String title, boolean open, Runnable toggle) {
            super(box);
            this.title = title;
            this.open = open;
            this.toggle = toggle;
        }

        @Override
        protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
            var p = theme.palette();
            int c = !active() ? p.disabledText() : hovered ? p.accent() : p.text();
            var arrow = theme.mark(open ? Icon.CARET : Icon.NEXT);
            // The caret and the title are centred on the header height, with an edge line at the
            // bottom.
            arrow.draw(d, x, Draw.iconTop(y + (h - 8) / 2, arrow.height()), c, 1f);
            int tx = x + arrow.width() + GAP;
            d.textFit(title, tx, y + (h - 8) / 2, x + w - tx, c);
            d.fill(x, y + h - 1, x + w, y + h, p.surfaceEdge());
        }

        @Override
        public boolean mouseClicked(double mx, double my, int button) {
            // Only the left button, on an active header, with the pointer inside.
            return button == 0 && active() && isOver(mx, my) && activate();
        }

        @Override
        protected boolean navigable() {
            // Allows keyboard navigation to reach the header, so Enter can toggle it.
            return true;
        }

        @Override
        protected boolean activate() {
            // A disabled header consumes nothing and does not toggle.
            if (!active()) {
                return false;
            }
            click();
            toggle.run();
            return true;
        }
    }

    /** A Draw that only measures text, for layout outside rendering. */
    private static final class Measure extends Draw {
        /**
         * Draws nothing; it only gives `TextLayout` widths and cuts.
         */
        private final java.util.function.ToIntFunction<String> font;

        Measure(java.util.function.ToIntFunction<String> font) {
            this.font = font;
        }

        @Override public int width(String text) { return font.applyAsInt(text); }

        /** The longest prefix that fits, in whole code points. */
        @Override public String cut(String text, int maxWidth) {
            // Grows the prefix one code point at a time, so surrogate pairs are never split. At 6
            // pixels per character, "abc" cut to 13 gives "ab".
            int end = 0;
            while (end < text.length()) {
                int next = end + Character.charCount(text.codePointAt(end));
                if (font.applyAsInt(text.substring(0, next)) > maxWidth) {
                    break;
                }
                end = next;
            }
            return text.substring(0, end);
        }

        /**
         * Drawing calls do nothing, because this Draw exists only to measure.
         */
        @Override protected void rect(int x0, int y0, int x1, int y1, int argb) { }
        @Override protected void string(String s, int x, int y, int argb) { }
        @Override public void blit(String t, int x, int y, int u, int v, int tw, int th, int sw, int sh, float a) { }
        @Override protected void pushPose(float x, float y, float scale) { }
        @Override protected void popPose() { }
        @Override public void scissor(int x0, int y0, int x1, int y1) { }
        @Override public void endScissor() { }
        @Override public void tooltip(List<String> lines, int x, int y) { }
    }

    /** Resolves text: the local translation first, else the server's fallback wording. */
    String say(Text text) {
        // Null text reads as "", so labels may be absent.
        if (text == null) {
            return "";
        }
        // Literal text is shown as sent, untranslated.
        if (text instanceof Text.Lit lit) {
            return lit.text();
        }
        var tr = (Text.Tr) text;
        // Arguments are resolved recursively, so they may themselves be translations.
        var args = tr.args().stream().map(this::say).toArray();
        String found = words.get(tr.key(), args);
        // A result equal to the key counts as no local translation.
        if (!found.equals(tr.key())) {
            return found; // the local translation is preferred
        }
        try {
            // Otherwise the server's fallback is formatted with the arguments. If formatting
            // throws, the fallback is shown unformatted, never the bare key.
            return Fmt.apply(tr.fallback(), args); // the server's wording, never the raw key
        } catch (RuntimeException malformed) {
            return tr.fallback();
        }
    }

    /** Text color for the text's style. */
    private int color(Text text, Palette p) {
        // Literal text has no style and counts as PLAIN.
        var style = text instanceof Text.Tr tr ? tr.style() : Text.Style.PLAIN;
        return switch (style) {
            case PLAIN -> p.text();
            case MUTED -> p.textSoft();
            case ACCENT -> p.accent();
            case WARN -> p.warn();
            case GOOD -> p.get(Palette.Role.GOOD);
            case BAD -> p.get(Palette.Role.BAD);
        };
    }

}
