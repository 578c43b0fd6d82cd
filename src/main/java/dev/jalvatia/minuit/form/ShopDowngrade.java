package dev.jalvatia.minuit.form;

import dev.jalvatia.minuit.wire.Fields;
import dev.jalvatia.minuit.wire.ScreenMessage;
import dev.jalvatia.minuit.wire.WireNode;

import java.util.List;
import java.util.function.Function;

/**
 * Rewrites {@code product} nodes for clients that do not know them. A product
 * becomes a row with an {@code fb.} id holding a text line of the fallback
 * name and a buy button, or only the text line when tag 21 is present.
 */
final class ShopDowngrade {
    static final String ROW = "fb.";

    private ShopDowngrade() {}

    /**
     * The message with its product nodes replaced by their fallback rows.
     * Open messages rewrite their whole tree; patches rewrite child lists and
     * filter the fields set on product nodes.
     */
    static byte[] message(byte[] bytes, Function<String, String> layoutOf) {
        // Anything that is neither an open nor a patch is returned as the same array, not
        // re-encoded.
        ScreenMessage message = ScreenMessage.decode(bytes);
        if (message instanceof ScreenMessage.Open open) {
            return new ScreenMessage.Open(
                            open.session(),
                            open.screenId(),
                            open.kind(),
                            open.title(),
                            open.size(),
                            node(open.root()))
                    .encode();
        }
        if (message instanceof ScreenMessage.Patch patch) {
            java.util.List<ScreenMessage.FieldSet> sets = new java.util.ArrayList<>();
            for (ScreenMessage.FieldSet set : patch.sets()) {
                // A tag 2 set carries an encoded child list, so each child goes through node()
                // exactly as in an open tree.
                if (set.tag() == Fields.CHILDREN) {
                    sets.add(new ScreenMessage.FieldSet(
                            set.nodeId(),
                            set.tag(),
                            WireNode.encodeChildren(
                                    WireNode.decodeChildren(set.value()).stream()
                                            .map(ShopDowngrade::node)
                                            .toList())));
                } else if (!"product".equals(layoutOf.apply(set.nodeId()))) {
                    // Fields set on nodes whose layout is not product pass through untouched.
                    sets.add(set);
                } else if (set.tag() == Fields.VISIBLE) {
                    // Tag 3 lives on the fallback row, whose id has the fb. prefix, whatever the
                    // product's id starts with.
                    sets.add(new ScreenMessage.FieldSet(ROW + set.nodeId(), set.tag(), set.value()));
                } else if (kept(set.tag())) {
                    // Any other tag on a product is dropped unless it is 4 or 5, which the
                    // fallback button carries under the product's id.
                    sets.add(set);
                }
            }
            return new ScreenMessage.Patch(patch.session(), patch.ack(), sets).encode();
        }
        return bytes; // Other messages pass through unchanged.
    }

    static WireNode node(WireNode node) {
        // Non-product nodes are rebuilt with rewritten children, so products nested at any depth
        // are replaced.
        if (!node.kind().equals("product")) {
            java.util.List<WireNode> kids =
                    node.children().stream().map(ShopDowngrade::node).toList();
            return new WireNode(node.kind(), node.id(), node.fields(), kids);
        }
        // With no fallback the text line is empty.
        Text name = node.fallback().orElse(Text.lit(""));
        WireNode text =
                WireNode.of("text", "", new WireNode.Field(Fields.LABEL, Fields.text(name)));
        // With tag 21 the product becomes a bare text line with an empty id, so its fields are
        // lost.
        if (node.field(Fields.QUANTITY).isPresent()) {
            return text;
        }
        java.util.List<WireNode.Field> flags = new java.util.ArrayList<>();
        java.util.List<WireNode.Field> row = new java.util.ArrayList<>();
        flags.add(new WireNode.Field(Fields.LABEL, Fields.text(Text.tr("minuit.shop.buy", "Buy"))));
        for (WireNode.Field f : node.fields()) {
            // Tag 3 goes on the row only, never on the button.
            if (f.tag() == Fields.VISIBLE) {
                row.add(f);
            } else if (kept(f.tag())) {
                flags.add(f);
            }
        }
        // The button keeps the product's id so patches for tags 4 and 5 still reach it. The row's
        // fb. prefix keeps the two ids distinct.
        WireNode button = new WireNode("button", node.id(), flags, java.util.List.of());
        return new WireNode("row", ROW + node.id(), row, List.of(text, button));
    }

    // The field tags carried over to the fallback button.
    private static boolean kept(int tag) {
        return tag == Fields.VISIBLE || tag == Fields.ENABLED || tag == Fields.TOOLTIP;
    }
}
