/*
 * Builds a tree of wire nodes describing a screen and wraps it in an open message for a session.
 * Builder and Column share Nodes, a self-typed base whose content methods append a node with
 * tagged byte fields to a list, while modifiers rewrite one field of the node added last, so a
 * modifier has to follow its node directly. Grouping methods run a consumer against a fresh Column
 * and attach the nodes it added as children. build() checks the screen id, appends the footer row,
 * wraps everything in a root column, checks id uniqueness across the whole tree and round-trips an
 * encode and decode so that bad forms fail at the builder.
 */
package dev.jalvatia.minuit.form;

import dev.jalvatia.minuit.wire.Fields;
import dev.jalvatia.minuit.wire.FootprintWire;
import dev.jalvatia.minuit.wire.Limits;
import dev.jalvatia.minuit.wire.ScreenMessage;
import dev.jalvatia.minuit.wire.WireNode;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * A form to open: its entry point is the builder, the slot after {@link Builder#build()} is
 * {@link #open(int)} to hand to a server.
 *
 * <pre>{@code
 * Form form = Form.menu("myapp:settings", Text.lit("Settings"), Text.lit("Pick one."))
 *         .button("general", Text.lit("General"), Role.PRIMARY)
 *         .button("close", Text.lit("Close"), Role.SECONDARY)
 *         .build();
 * }</pre>
 *
 * Non-empty node ids must be unique in the form. Wrap nodes in {@link Builder#tabs},
 * {@link Builder#section}, {@link Builder#row} or {@link Builder#cart} to group them.
 */
public final class Form {

    private final String screenId;
    private final Kind kind;
    private final Text title;
    private final Size size;
    /**
     * The root is always a "column" with an empty id, holding the body nodes in order and then the
     * footer row, if one was set.
     */
    private final WireNode root;
    /**
     * Id of the row that build() appends for the footer; uniqueness is checked over the whole
     * tree, so with a footer set, no other node may use this id.
     */
    public static final String FOOTER = "footer";

    private Form(String screenId, Kind kind, Text title, Size size, WireNode root) {
        this.screenId = screenId;
        this.kind = kind;
        this.title = title;
        this.size = size;
        this.root = root;
    }

    // --- builders ---

    public static Builder custom(String screenId) {
        // Starts with an empty literal title, NORMAL size and no nodes.
        return new Builder(screenId, Kind.CUSTOM);
    }

    public static Builder menu(String screenId, Text title, Text body) {
        // The body becomes a text node with an empty id, the first child of the root, ahead of
        // anything chained afterwards.
        return new Builder(screenId, Kind.MENU).title(title).text(body);
    }

    /** A confirmation, pre-filled: a body, a <em>yes</em> and a <em>no</em> button are the form. */
    public static Form notice(String screenId, Text title, Text body, Text yes, Text no) {
        // Built at once: the handler sees presses on the ids "yes" and "no", and the body text has
        // an empty id, so neither can collide with the footer's ids.
        return new Builder(screenId, Kind.NOTICE).title(title).size(Size.NARROW).text(body)
                .footer(r -> r.button("yes", yes, Role.PRIMARY).button("no", no, Role.SECONDARY))
                .build();
    }

    // --- accessors ---

    public String screenId() { return screenId; }
    public Kind kind() { return kind; }
    public Text title() { return title; }
    public Size size() { return size; }

    WireNode root() { return root; }

    /**
     * The session id only goes into the message; build() calls this with 1 solely to validate the
     * encoding.
     */
    public ScreenMessage.Open open(int session) {
        return new ScreenMessage.Open(session, screenId, kind, title, size, root);
    }

    // --- the tree ---

    private static final Pattern SCREEN_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    /**
     * Where children are appended: the form itself, a section, a row, a tab page. Its
     * modifiers modify what was just added here.
     */
    @SuppressWarnings("unchecked")
    public static class Nodes<B extends Nodes<B>> {

        /**
         * Kept in insertion order; its last element is what every modifier targets.
         */
        final List<WireNode> nodes = new ArrayList<>();

        private B self() {
            // Column and Builder each name themselves as B, so for them the cast returns the right
            // type for chaining.
            return (B) this;
        }

        private B add(String kind, String id, List<WireNode.Field> fields, List<WireNode> children) {
            nodes.add(new WireNode(kind, id, fields, children));
            return self();
        }

        /**
         * Takes alternating tag and value pairs, e.g. (LABEL, a, VALUE, b) yields two fields in
         * that order; an odd count fails on i + 1 and wrong types fail on the casts.
         */
        private static List<WireNode.Field> fields(Object... tagValue) {
            List<WireNode.Field> fields = new ArrayList<>();
            for (int i = 0; i < tagValue.length; i += 2) {
                fields.add(new WireNode.Field((Integer) tagValue[i], (byte[]) tagValue[i + 1]));
            }
            return fields;
        }

        /**
         * The nodes the consumer appends to this throwaway Column become the children of whatever
         * node the caller adds next.
         */
        static List<WireNode> children(Consumer<Column> body) {
            Column column = new Column();
            body.accept(column);
            return column.nodes;
        }

        // --- content ---

        public B text(Text body) {
            // Empty ids are skipped by the uniqueness check, so any number of unnamed texts may
            // appear.
            return text("", body);
        }

        public B text(String id, Text body) {
            return add("text", id, fields(Fields.LABEL, Fields.text(body)), List.of());
        }

        public B toggle(String id, Text label, boolean value) {
            return add("toggle", id,
                    fields(Fields.LABEL, Fields.text(label), Fields.VALUE, Fields.bool(value)), List.of());
        }

        public B slider(String id, Text label, int min, int max, int step, int value) {
            // The value must land on a step from min: with min 0, max 10 and step 3, a value of 9
            // passes, while 10 fails because 10 % 3 is 1.
            if (max < min || step < 1 || value < min || value > max || (value - min) % step != 0) {
                throw new IllegalArgumentException("slider " + id + ": " + value + " in [" + min + ", " + max + "] by " + step);
            }
            return add("slider", id, fields(Fields.LABEL, Fields.text(label), Fields.VALUE, Fields.svarint(value),
                            Fields.MIN, Fields.svarint(min), Fields.MAX, Fields.svarint(max),
                            Fields.STEP, Fields.svarint(step)),
                    List.of());
        }

        public B field(String id, Text label, Consumer<FieldSpec> spec) {
            FieldSpec f = new FieldSpec();
            spec.accept(f);
            List<WireNode.Field> list = fields(Fields.LABEL, Fields.text(label),
                    Fields.VALUE, Fields.str(f.value, Limits.FIELD_LENGTH));
            if (f.placeholder != null) {
                list.add(new WireNode.Field(Fields.PLACEHOLDER, Fields.text(f.placeholder)));
            }
            // MAX_LENGTH is always written, by default Limits.FIELD_LENGTH, whereas CHARSET is
            // written only when it is not ANY, so its absence means ANY; the constant's ordinal is
            // what goes on the wire.
            list.add(new WireNode.Field(Fields.MAX_LENGTH, Fields.varint(f.maxLength)));
            if (f.charset != Charset.ANY) {
                list.add(new WireNode.Field(Fields.CHARSET, Fields.varint(f.charset.ordinal())));
            }
            return add("field", id, list, List.of());
        }

        public B dropdown(String id, Text label, List<Text> options, int value) {
            // The value indexes the options, so an empty options list always fails here.
            if (value < 0 || value >= options.size()) {
                throw new IllegalArgumentException("dropdown " + id + ": option " + value + " of " + options.size());
            }
            return add("dropdown", id,
                    fields(Fields.LABEL, Fields.text(label), Fields.VALUE, Fields.varint(value),
                            Fields.OPTIONS, Fields.options(options)), List.of());
        }

        public B button(String id, Text label, Role role) {
            return add("button", id, fields(Fields.LABEL, Fields.text(label), Fields.ROLE, Fields.role(role)), List.of());
        }

        public B button(String id, Text label, Role role, Image image) {
            return add("button", id, fields(Fields.LABEL, Fields.text(label), Fields.ROLE, Fields.role(role),
                    Fields.IMAGE, Fields.image(image)), List.of());
        }

        /** A negative {@code fraction} is sent as -1. */
        public B progress(String id, Text label, float fraction) {
            // For example, 0.25f is sent as 250 and 1.7f as 1000; see perMille.
            return add("progress", id,
                    fields(Fields.LABEL, Fields.text(label), Fields.FRACTION, Fields.svarint(perMille(fraction))), List.of());
        }

        public B image(String id, Image image) {
            return add("image", id, fields(Fields.IMAGE, Fields.image(image)), List.of());
        }

        // --- shop components ---

        public B product(String id, Text name, Image image, long price) {
            if (price < 0) {
                throw new IllegalArgumentException("product " + id + ": price " + price);
            }
            // Ids that already start with "line." are exempt from the length limit; the others
            // must leave room for the prefix.
            if (!id.startsWith("line.") && id.length() > Shop.MAX_PRODUCT_ID) {
                // the cart line id is derived from it
                throw new IllegalArgumentException("product id " + id + " is " + id.length()
                        + " characters, at most " + Shop.MAX_PRODUCT_ID + " so that its cart line id "
                        + "line." + id + " fits");
            }
            List<WireNode.Field> list = fields(Fields.LABEL, Fields.text(name), Fields.PRICE, Fields.varlong(price),
                    Fields.FALLBACK, Fields.text(priced(name, price)));
            if (image != null) {
                list.add(new WireNode.Field(Fields.IMAGE, Fields.image(image)));
            }
            return add("product", id, list, List.of());
        }

        /** Puts the last product on sale at {@code price}. */
        public B sale(long price) {
            // Reads the current price back out of the last product's encoded fields; last() throws
            // unless the newest node is a product.
            long list = Fields.readVarlong(last("product").field(Fields.PRICE).orElseThrow());
            // A sale must be strictly below the list price: with a price of 100, a sale at 80
            // passes, while 100 or -1 fails.
            if (price < 0 || price >= list) {
                throw new IllegalArgumentException("sale " + price + " of " + list);
            }
            Text name = Fields.readText(last("product").field(Fields.LABEL).orElseThrow());
            // Each call rebuilds the last node, so after both calls the product holds one SALE
            // field and one FALLBACK field, now naming the sale price.
            modify(Fields.SALE, Fields.varlong(price));
            return modify(Fields.FALLBACK, Fields.text(priced(name, price)));
        }

        /** Values below -1 are sent as -1. */
        public B stock(int stock) {
            // Called only for its check that the newest node is a product.
            last("product");
            // For example, -5 is sent as -1, and 0 or more as given.
            return modify(Fields.STOCK, Fields.svarint(Math.max(-1, stock)));
        }

        public B category(String category) {
            last("product");
            return modify(Fields.CATEGORY, Fields.str(category, Limits.CATEGORY));
        }

        /** The quantity of the last product, 0 to 999. */
        public B quantity(int quantity) {
            // The range is checked before the kind check, so an out-of-range quantity fails with
            // IllegalArgumentException even when the last node is not a product.
            if (quantity < 0 || quantity > Limits.QUANTITY) {
                throw new IllegalArgumentException("quantity " + quantity);
            }
            last("product");
            return modify(Fields.QUANTITY, Fields.varint(quantity));
        }

        public B balance(String id, Text currency, long amount, Image icon) {
            List<WireNode.Field> list = fields(Fields.LABEL, Fields.text(currency), Fields.AMOUNT, Fields.varlong(amount),
                    Fields.FALLBACK, Fields.text(priced(currency, amount)));
            if (icon != null) {
                list.add(new WireNode.Field(Fields.IMAGE, Fields.image(icon)));
            }
            return add("balance", id, list, List.of());
        }

        /** A cart with its checkout label and its lines. */
        public B cart(String id, Text checkout, Consumer<Column> lines) {
            // The consumer's nodes become the cart's children, its lines.
            return add("cart", id, fields(Fields.LABEL, Fields.text(checkout)), children(lines));
        }

        private WireNode last(String kind) {
            // Only the newest node counts: after a product then a text, sale() fails even though a
            // product exists.
            if (nodes.isEmpty() || !nodes.get(nodes.size() - 1).kind().equals(kind)) {
                throw new IllegalStateException("the last node is not a " + kind);
            }
            return nodes.get(nodes.size() - 1);
        }

        /** "Name: 100". */
        static Text priced(Text name, long amount) {
            // For example, a name of "Apple" and an amount of 100 give "Apple: 100" with the
            // default pattern under that translation key.
            return Text.tr("minuit.shop.priced", "%s: %s", name, Text.lit(Long.toString(amount)));
        }

        // --- grouping ---

        public B section(String id, Text title, boolean open, Consumer<Column> body) {
            return add("section", id, fields(Fields.LABEL, Fields.text(title), Fields.OPEN, Fields.bool(open)),
                    children(body));
        }

        public B row(Consumer<Column> body) {
            // A row has an empty id and no fields, so it is never part of the uniqueness check.
            return add("row", "", List.of(), children(body));
        }

        public B tabs(String id, Consumer<Tabs> pages) {
            Tabs tabs = new Tabs();
            pages.accept(tabs);
            // VALUE starts at 0, the first page; each page becomes a direct child of the tabs
            // node.
            return add("tabs", id, fields(Fields.VALUE, Fields.varint(0)), tabs.pages);
        }

        // --- footprint grid ---

        /** A grid of {@code cols} x {@code rows} cells, at most 1024, with its pieces. */
        public B footprints(String id, int cols, int rows, List<FootprintWire.Piece> pieces) {
            // For example, 32 by 32 is accepted, while 40 by 30 is 1200 cells and is rejected.
            if (cols < 1 || rows < 1 || cols * rows > FootprintWire.MAX_CELLS) {
                throw new IllegalArgumentException("footprints " + id + ": " + cols + "x" + rows + ", at most 1024 cells");
            }
            return add("footprints", id,
                    fields(FootprintWire.COLS, Fields.varint(cols), FootprintWire.ROWS, Fields.varint(rows),
                            FootprintWire.TURNING, Fields.bool(true),
                            FootprintWire.PIECES, FootprintWire.pieces(pieces),
                            Fields.FALLBACK, Fields.text(FootprintWire.listed(pieces))),
                    List.of());
        }

        /** Cells no piece may cover, packed to bytes, one bit per cell. */
        public B blocked(BitSet cells) {
            last("footprints");
            // BitSet.toByteArray puts bit i in byte i / 8 at position i % 8 and drops trailing
            // zero bytes, so an empty set sends no bytes.
            return modify(FootprintWire.BLOCKED, cells.toByteArray());
        }

        /** Whether pieces may be turned. */
        public B turning(boolean allowed) {
            last("footprints");
            return modify(FootprintWire.TURNING, Fields.bool(allowed));
        }

        // --- modifiers on the last node ---

        public B weight(int weight) {
            // This and the following modifiers do not check the kind of the node; they apply to
            // whatever was added last.
            return modify(Fields.WEIGHT, Fields.varint(weight));
        }

        public B tooltip(Text tooltip) {
            return modify(Fields.TOOLTIP, Fields.text(tooltip));
        }

        public B enabled(boolean enabled) {
            return modify(Fields.ENABLED, Fields.bool(enabled));
        }

        public B visible(boolean visible) {
            return modify(Fields.VISIBLE, Fields.bool(visible));
        }

        public B fallback(Text fallback) {
            return modify(Fields.FALLBACK, Fields.text(fallback));
        }

        /**
         * Throws if nothing has been added; in a Builder the footer lives outside this list, so it
         * cannot be the target.
         */
        private B modify(int tag, byte[] value) {
            if (nodes.isEmpty()) {
                throw new IllegalStateException("no node to modify");
            }
            // The last node is removed and rebuilt with every field except the tag, plus the new
            // value at the end, so repeated calls keep a single field for that tag and the last
            // value wins.
            WireNode last = nodes.remove(nodes.size() - 1);
            List<WireNode.Field> replaced = new ArrayList<>();
            for (WireNode.Field f : last.fields()) {
                if (f.tag() != tag) {
                    replaced.add(f);
                }
            }
            replaced.add(new WireNode.Field(tag, value));
            nodes.add(new WireNode(last.kind(), last.id(), replaced, last.children()));
            return self();
        }
    }

    /** A container of child nodes. */
    public static final class Column extends Nodes<Column> {
    }

    /** The pages of one {@code tabs}; {@link #page} fills and returns, chainable. */
    public static final class Tabs {

        final List<WireNode> pages = new ArrayList<>();

        public Tabs page(String id, Text label, Consumer<Column> body) {
            // A page carries only its label; its body nodes become its children.
            pages.add(new WireNode("page", id, List.of(new WireNode.Field(Fields.LABEL, Fields.text(label))), Nodes.children(body)));
            return this;
        }
    }

    /** What a field admits. */
    public enum Charset {
        /**
         * The ordinal is what field() sends, so the order of the constants is part of the
         * encoding.
         */
        ANY, DIGITS, ID_SAFE
    }

    public static final class FieldSpec {
        /**
         * Defaults: an empty value, no placeholder, the full Limits.FIELD_LENGTH and any
         * character.
         */
        String value = "";
        Text placeholder;
        int maxLength = Limits.FIELD_LENGTH;
        Charset charset = Charset.ANY;

        public FieldSpec value(String value) { this.value = value; return this; }
        public FieldSpec placeholder(Text placeholder) { this.placeholder = placeholder; return this; }
        public FieldSpec maxLength(int maxLength) {
            // Accepts 1 through Limits.FIELD_LENGTH inclusive.
            if (maxLength < 1 || maxLength > Limits.FIELD_LENGTH) throw new IllegalArgumentException("maxLength " + maxLength);
            this.maxLength = maxLength;
            return this;
        }
        public FieldSpec charset(Charset charset) { this.charset = charset; return this; }
    }

    /** The root column plus the form-wide decoration. */
    public static final class Builder extends Nodes<Builder> {

        private final String screenId;
        private final Kind kind;
        private Text title = Text.lit("");
        private Size size = Size.NORMAL;
        /**
         * Null means no footer; calling footer() again replaces the earlier one.
         */
        private List<WireNode> footer;

        Builder(String screenId, Kind kind) {
            this.screenId = screenId;
            this.kind = kind;
        }

        public Builder title(Text title) {
            this.title = title;
            return this;
        }

        public Builder size(Size size) {
            this.size = size;
            return this;
        }

        /** The buttons after the content: a {@code row} with the id {@code footer}. */
        public Builder footer(Consumer<Column> row) {
            // The footer's nodes are built as soon as this is called, not at build().
            this.footer = Nodes.children(row);
            return this;
        }

        public Form build() {
            // The length is checked before the pattern: "myapp:settings" matches, while
            // "MyApp:settings" fails on the capitals and a string without a colon fails outright.
            if (screenId.length() > Limits.SCREEN_ID || !SCREEN_ID.matcher(screenId).matches()) {
                throw new IllegalArgumentException("screen id " + screenId);
            }
            // Works on a copy, so adding the footer row leaves the builder's own list untouched.
            List<WireNode> body = new ArrayList<>(nodes);
            if (footer != null) {
                body.add(new WireNode("row", FOOTER, List.of(), footer));
            }
            WireNode root = new WireNode("column", "", List.of(), body);
            // Covers the footer, tab pages, section bodies and cart lines, because the recursion
            // descends into every child.
            uniqueIds(root, new HashSet<>());
            Form form = new Form(screenId, kind, title, size, root);
            // Fails here, at the builder, if the form does not encode and decode.
            ScreenMessage.decode(form.open(1).encode());
            return form;
        }

        private static void uniqueIds(WireNode node, Set<String> seen) {
            // Depth-first and sharing one set across the whole tree, so the same id in two
            // separate sections is still rejected.
            if (!node.id().isEmpty() && !seen.add(node.id())) {
                throw new IllegalArgumentException("node id " + node.id() + " twice");
            }
            node.children().forEach(child -> uniqueIds(child, seen));
        }
    }

    /** Negative: -1; otherwise capped at 1 and scaled to per-mille. */
    static int perMille(float fraction) {
        // For example, 0.4567f gives 457, 1.5f gives 1000 and -0.2f gives -1; a NaN is not below
        // zero, and Math.round of NaN gives 0.
        return fraction < 0 ? -1 : Math.round(Math.min(1f, fraction) * 1000f);
    }
}
