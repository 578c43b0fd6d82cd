/*
 * Runs Shop as a form handler. Presses on product ids add cart lines, and a press on the cart
 * carrying a total pays through the Till only when that total matches what the cart costs by the
 * catalogue. Purse records payments and refusals so the test can follow each step, and the second
 * test checks how a client without the shop gets plain rows.
 */
package dev.jalvatia.minuit.form;

import dev.jalvatia.minuit.wire.Fields;
import dev.jalvatia.minuit.wire.InputMessage;
import dev.jalvatia.minuit.wire.ScreenMessage;
import dev.jalvatia.minuit.wire.WireNode;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** A shop form served through a FormServer, paid through its till. */
class ShopTest {

    /**
     * Matches shopForm: apple at 10 with stock 5, pear at 20 on sale for 15; checkout totals are
     * computed from these offers.
     */
    static final Map<String, Shop.Offer> CATALOGUE = Map.of(
            "apple", new Shop.Offer("apple", Text.lit("Apple"), null, 10, -1, 5),
            "pear", new Shop.Offer("pear", Text.lit("Pear"), null, 20, 15, -1));

    static Form shopForm() {
        return Form.custom("test:shop")
                .balance("wallet", Text.lit("Coins"), 100, null)
                .product("apple", Text.lit("Apple"), null, 10).stock(5)
                .product("pear", Text.lit("Pear"), null, 20).sale(15)
                .cart("cart", Text.lit("Pay"), lines -> { })
                .build();
    }

    /** Holds the money; fails the next payment when asked to. */
    static final class Purse implements Shop.Till {
        /**
         * Starts at 100, the same as the wallet balance in shopForm.
         */
        long coins = 100;
        boolean fail;
        final List<Long> paid = new ArrayList<>();
        final List<Shop.Result> refused = new ArrayList<>();

        public long balance(FormSession on) { return coins; }

        public Shop.Payment pay(FormSession on, List<Shop.Line> items, long total) {
            // A failed payment leaves coins and paid untouched.
            if (fail) return Shop.Payment.failed(Text.lit("bank closed"));
            // Only a successful payment lowers the coins and is recorded.
            coins -= total;
            paid.add(total);
            return Shop.Payment.DONE;
        }

        public void refused(FormSession on, Shop.Result why) { refused.add(why); }
    }

    @Test
    void productsFillTheCartCheckoutPaysAndARefusalIsShown() {
        Purse purse = new Purse();
        Shop shop = new Shop(CATALOGUE::get, purse, "wallet", "cart", null);
        FormServer<String> server = new FormServer<>((player, bytes) -> { });
        FormSession session = server.open("alex", shopForm(), shop);
        int id = session.id();

        server.receive("alex", new InputMessage.Press(id, 1, "apple").encode());
        server.receive("alex", new InputMessage.Press(id, 2, "pear").encode());
        server.receive("alex", new InputMessage.Press(id, 3, "apple").encode());
        // A second press on apple adds to its existing line rather than making a new one, and
        // lines keep the order of their first press.
        assertEquals(List.of("line.apple", "line.pear"), session.childIds("cart"));
        // After two presses, the apple line's quantity is 2.
        assertEquals(new Value.Num(2), session.value("line.apple"));

        // Two apples at 10 and a pear on sale at 15.
        server.receive("alex", new InputMessage.Press(id, 4, "cart", 35).encode());
        // The total 35 = 2 × 10 + 15 matched the claimed total, so it was paid and the cart
        // cleared, and the wallet now shows 100 − 35 = 65.
        assertEquals(List.of(35L), purse.paid);
        assertEquals(List.of(), session.childIds("cart"));
        assertEquals(65, Fields.readVarlong(session.field("wallet", Fields.AMOUNT)));

        purse.fail = true;
        server.receive("alex", new InputMessage.Press(id, 5, "pear").encode());
        // The failed payment is reported as PAY_FAILED, with the purse's reason shown on the cart,
        // and the pear line stays.
        server.receive("alex", new InputMessage.Press(id, 6, "cart", 15).encode());
        assertEquals(List.of(Shop.Result.PAY_FAILED), purse.refused);
        assertEquals(Text.lit("bank closed"), Fields.readText(session.field("cart", Fields.REASON)));
        assertEquals(List.of("line.pear"), session.childIds("cart"));

        // A total the cart no longer costs is refused before any money moves.
        purse.fail = false;
        // The cart still holds one pear at 15, so a claim of 20 is refused as PRICE_CHANGED and
        // nothing more is paid.
        server.receive("alex", new InputMessage.Press(id, 7, "cart", 20).encode());
        assertEquals(Shop.Result.PRICE_CHANGED, purse.refused.get(1));
        assertEquals(List.of(35L), purse.paid);
    }

    @Test
    void aClientWithoutTheShopGetsDowngradedRows() {
        List<byte[]> sent = new ArrayList<>();
        // The predicate returns false only for old, so old is the player who gets downgraded rows.
        FormServer<String> server = new FormServer<String>((player, bytes) -> sent.add(bytes))
                .shopFallback(player -> !player.equals("old"));
        Shop shop = new Shop(CATALOGUE::get, new Purse(), "wallet", "cart", null);
        FormSession session = server.open("old", shopForm(), shop);

        ScreenMessage.Open open = (ScreenMessage.Open) ScreenMessage.decode(sent.get(0));
        // Child 1 is the apple product, right after the wallet balance at child 0.
        WireNode row = open.root().children().get(1);
        assertEquals("row", row.kind());
        assertEquals("fb.apple", row.id());
        // A product becomes a row of its text and a buy button, and the button keeps the product
        // id, so presses still reach Shop.
        assertEquals(List.of("text", "button"), row.children().stream().map(WireNode::kind).toList());
        assertEquals("apple", row.children().get(1).id());

        // The buy button presses the product, and the new cart line comes down downgraded too.
        server.receive("old", new InputMessage.Press(session.id(), 1, "apple").encode());
        ScreenMessage.Patch patch = (ScreenMessage.Patch) ScreenMessage.decode(sent.get(sent.size() - 1));
        ScreenMessage.FieldSet lines = patch.sets().get(0);
        // The cart's new children arrive as one CHILDREN field set.
        assertEquals(Fields.CHILDREN, lines.tag());
        // A cart line (it has a quantity) comes down as its text alone: "Apple: 10".
        WireNode line = WireNode.decodeChildren(lines.value()).get(0);
        assertEquals("text", line.kind());
        // The label equals Form.Nodes.priced of the name and the price 10.
        assertEquals(Form.Nodes.priced(Text.lit("Apple"), 10), Fields.readText(line.field(Fields.LABEL).orElseThrow()));
        // On the server the cart keeps its real line, line.apple.
        assertEquals(List.of("line.apple"), session.childIds("cart"));
    }
}
