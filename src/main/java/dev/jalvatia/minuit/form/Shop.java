package dev.jalvatia.minuit.form;

import dev.jalvatia.minuit.wire.Fields;
import dev.jalvatia.minuit.wire.Limits;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * A shop: a cart whose lines are drawn from the catalogue, and a buy button. Names, prices and
 * stock come from the catalogue, never from the viewer.
 *
 * <p>Wire it in as a {@link FormHandler}: a press on a product adds it to the cart, a press on the
 * cart buys what is in it, and everything else goes to {@code rest}. The money sits behind
 * {@link Till}.
 */
public final class Shop implements FormHandler {

    /**
     * The prefix of a cart line's id, put before the offer's id.
     */
    public static final String LINE = "line.";

    /**
     * The longest an offer's id may be, so that its line's id fits in 32.
     */
    public static final int MAX_PRODUCT_ID = 32 - LINE.length();

    private final Function<String, Offer> catalogue;
    private final Till till;
    private final String balanceId;
    private final String cartId;
    private final FormHandler rest;

    /**
     * One thing to buy, as the catalogue set it out. Every amount is server truth the viewer never
     * supplies.
     */
    public record Offer(String id, Text name, Image image, long price, long salePrice, int stock) {

        public Offer {
            // The price must be 0 or more. The sale price and the stock each take -1 for none or 0
            // and up.
            if (price < 0 || salePrice < -1 || stock < -1) {
                throw new IllegalArgumentException(
                        "offer %s: price %d, sale %d, stock %d".formatted(id, price, salePrice, stock));
            }
        }

        /** What the offer costs now, dropped to the sale price while there is one below it. */
        public long unitPrice() {
            // For example, price 100 with sale 80 gives 80, and with sale -1 gives 100.
            return salePrice >= 0 && salePrice < price ? salePrice : price;
        }

        /** Whether the stock is limited. */
        public boolean limited() {
            return stock >= 0;
        }
    }

    /** A cart line: an offer and how many of it. */
    public record Line(Offer offer, int quantity) {}

    /** The outcome of a purchase, each worded for the viewer. */
    public enum Result {
        BOUGHT,
        EMPTY,
        SOLD_OUT,
        NOT_ENOUGH_FUNDS,
        /** The total the viewer confirmed is not what the cart costs now. */
        PRICE_CHANGED,
        /** The till did not take the money. */
        PAY_FAILED;

        /** The line the viewer reads for this result. */
        public Text reason() {
            return switch (this) {
                case BOUGHT -> Text.lit("");
                case EMPTY -> Text.tr("minuit.shop.empty", "Your cart is empty");
                case SOLD_OUT -> Text.tr("minuit.shop.problem.stock", "Not that many in stock");
                case NOT_ENOUGH_FUNDS -> Text.tr("minuit.shop.refused.funds", "Not enough money");
                case PRICE_CHANGED -> Text.tr("minuit.shop.refused.price", "Prices changed: check your cart and confirm again");
                case PAY_FAILED -> Text.tr("minuit.shop.refused.pay", "The payment did not go through");
            };
        }
    }

    /**
     * Where the money is: read when a purchase is attempted, and taken once the purchase is
     * checked.
     */
    public interface Till {
        /** What the viewer can spend right now, in the currency the catalogue prices use. */
        long balance(FormSession on);

        /** Try to take what is owed, reporting whether the money actually moved. */
        Payment pay(FormSession on, List<Line> items, long total);

        /** Told of each refused purchase. */
        default void refused(FormSession on, Result why) {}
    }

    /** A payment's outcome: the money either moved, or it did not and why. */
    public record Payment(boolean done, Text reason) {
        public static final Payment DONE = new Payment(true, null);

        public static Payment failed(Text reason) {
            return new Payment(false, reason);
        }
    }

    /**
     * @param balanceId the balance node, refreshed after each purchase attempt, or null for none
     * @param cartId    the cart node
     * @param rest      handles everything the shop does not, or null for nothing
     */
    public Shop(Function<String, Offer> catalogue, Till till, String balanceId, String cartId, FormHandler rest) {
        this.catalogue = catalogue;
        this.till = till;
        this.balanceId = balanceId;
        this.cartId = cartId;
        // With no rest handler, an empty FormHandler takes whatever the shop passes on.
        this.rest = rest == null ? new FormHandler() {} : rest;
    }

    @Override
    public void pressed(FormSession session, String id) {
        // With no confirmed total, -1 never equals a total, so a cart holding anything is refused
        // as PRICE_CHANGED.
        pressed(session, id, -1L);
    }

    @Override
    public void pressed(FormSession session, String id, long confirmed) {
        if (id.equals(cartId)) {
            buy(session, confirmed);
            return;
        }
        // Only a product outside the cart is looked up in the catalogue.
        Offer offer = "product".equals(session.kind(id)) && !id.startsWith(LINE) ? catalogue.apply(id) : null;
        if (offer == null) {
            rest.pressed(session, id, confirmed);
            return;
        }
        add(session, offer);
    }

    @Override
    public void changed(FormSession session, String id, Value value) {
        // Quantity changes on cart lines are read back when buying.
        if (!id.startsWith(LINE) || !"product".equals(session.kind(id))) {
            rest.changed(session, id, value);
        }
    }

    @Override
    public void closed(FormSession session, CloseReason why) {
        rest.closed(session, why);
    }

    /** Put one more of the offer in the cart, within its stock and 999. */
    public void add(FormSession session, Offer offer) {
        if (!"cart".equals(session.kind(cartId))) {
            System.getLogger("minuit")
                    .log(System.Logger.Level.DEBUG,
                            "product " + offer.id() + " pressed in " + session.form().screenId()
                                    + ", which has no cart " + cartId);
            return;
        }
        String line = LINE + offer.id();
        List<String> ids = session.childIds(cartId);
        if (ids.contains(line)) {
            // Assumes a product's value reads as a Num. At the maximum nothing is sent.
            int now = ((Value.Num) session.value(line)).value();
            int max = offer.limited() ? Math.min(offer.stock(), Limits.QUANTITY) : Limits.QUANTITY;
            if (now < max) {
                session.set(line, new Value.Num(now + 1));
            }
            return;
        }
        // A sold-out offer is never added as a new line.
        if (offer.limited() && offer.stock() < 1) {
            return;
        }
        session.refusal(cartId, Text.lit(""));
        // Rebuilt from the catalogue, so lines whose offer has left it disappear when the cart is
        // shown again.
        List<Line> lines = lines(session);
        lines.add(new Line(offer, 1));
        show(session, lines);
    }

    /**
     * Buy what is in the cart, if {@code confirmed} is still its total. A refusal is shown on the
     * cart and told to the till.
     */
    public Result buy(FormSession session, long confirmed) {
        List<Line> lines = lines(session);
        List<Line> wanted = new ArrayList<>();
        for (Line line : lines) {
            // Lines at quantity 0 are neither checked nor paid for.
            if (line.quantity() > 0) {
                wanted.add(line);
            }
        }
        long balance = till.balance(session);
        // The confirmed total is checked before stock and funds. An empty cart skips it so that it
        // reports EMPTY.
        Result result = !wanted.isEmpty() && total(wanted) != confirmed ? Result.PRICE_CHANGED : check(wanted, balance);
        Text reason = result.reason();
        if (result == Result.BOUGHT) {
            Payment payment = till.pay(session, wanted, total(wanted));
            // A null payment counts as failed. The balance is read again since the till may have
            // changed it.
            if (payment == null || !payment.done()) {
                result = Result.PAY_FAILED;
                reason = payment != null && payment.reason() != null ? payment.reason() : result.reason();
                balance = till.balance(session);
            }
        }
        if (result != Result.BOUGHT) {
            // Lines above the stock drop to it.
            List<Line> kept = new ArrayList<>();
            for (Line line : lines) {
                // Zero-quantity lines stay in the cart. Only lines above their stock are cut down.
                kept.add(line.offer().limited() && line.quantity() > line.offer().stock()
                        ? new Line(line.offer(), line.offer().stock()) : line);
            }
            show(session, kept);
            // The original lines are refreshed so every offer on screen shows its current price
            // and stock.
            refresh(session, lines, balance);
            session.refusal(cartId, reason);
            till.refused(session, result);
            return result;
        }
        session.refusal(cartId, Text.lit(""));
        // Count each purchase.
        byte[] count = session.field(cartId, 16);
        // Field 16 of the cart counts the purchases that succeeded.
        session.field(cartId, 16, Fields.varint(count == null ? 1 : Fields.readVarint(count) + 1));
        List<Line> after = new ArrayList<>();
        for (Line line : wanted) {
            // Re-read after payment so the products on screen show stock that already counts this
            // purchase. The old offer is used if the catalogue no longer has it.
            Offer now = catalogue.apply(line.offer().id());
            after.add(new Line(now == null ? line.offer() : now, 0));
        }
        show(session, List.of());
        refresh(session, after, till.balance(session));
        return Result.BOUGHT;
    }

    /** Whether the lines can be bought with the balance. */
    public static Result check(List<Line> lines, long balance) {
        if (lines.isEmpty()) {
            return Result.EMPTY;
        }
        for (Line line : lines) {
            if (line.offer().limited() && line.quantity() > line.offer().stock()) {
                return Result.SOLD_OUT;
            }
        }
        return total(lines) > balance ? Result.NOT_ENOUGH_FUNDS : Result.BOUGHT;
    }

    /** The lines' total at unit prices, held at {@link Long#MAX_VALUE} instead of overflowing. */
    public static long total(List<Line> lines) {
        long sum = 0L;
        for (Line line : lines) {
            long unit = line.offer().unitPrice();
            // Quantity 0 is handled first so the division below never divides by zero. For
            // example, unit 10 and quantity 3 give 30.
            long part = line.quantity() == 0 ? 0L
                    : unit > Long.MAX_VALUE / line.quantity() ? Long.MAX_VALUE : unit * line.quantity();
            sum = sum > Long.MAX_VALUE - part ? Long.MAX_VALUE : sum + part;
        }
        return sum;
    }

    // The cart's lines as the catalogue has them now, with the quantities on screen.
    private List<Line> lines(FormSession session) {
        List<Line> lines = new ArrayList<>();
        for (String id : session.childIds(cartId)) {
            if (!id.startsWith(LINE)) {
                continue;
            }
            Offer offer = catalogue.apply(id.substring(LINE.length()));
            // Prices come from the catalogue and only the quantity from the screen. A line whose
            // offer is gone is dropped.
            if (offer != null && session.value(id) instanceof Value.Num n) {
                lines.add(new Line(offer, n.value()));
            }
        }
        return lines;
    }

    private void show(FormSession session, List<Line> lines) {
        session.children(cartId, c -> {
            for (Line line : lines) {
                c.product(LINE + line.offer().id(), line.offer().name(), line.offer().image(), line.offer().price());
                if (line.offer().salePrice() >= 0L && line.offer().salePrice() < line.offer().price()) {
                    c.sale(line.offer().salePrice());
                }
                // Quantities are held to 999 on screen, and lines at 0 are still shown.
                c.stock(line.offer().stock()).quantity(Math.min(line.quantity(), Limits.QUANTITY));
            }
        });
    }

    // Update the balance and the catalogue products on screen for the lines' offers.
    private void refresh(FormSession session, List<Line> lines, long balance) {
        if (balanceId != null) {
            // A negative balance is shown as 0.
            session.amount(balanceId, Math.max(0L, balance));
        }
        for (Line line : lines) {
            // Only offers whose own id is a product node on this screen are updated.
            if ("product".equals(session.kind(line.offer().id()))) {
                session.price(line.offer().id(), line.offer().price(), line.offer().salePrice());
                session.stock(line.offer().id(), line.offer().stock());
            }
        }
    }
}
