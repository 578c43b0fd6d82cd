package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A <b>complete cart</b>: a {@link ListComponent} of lines over a footer showing the
 * running <b>total</b>, a one-line problem text and the <b>checkout</b> button.
 *
 * <h2>One list does the scrolling</h2>
 * The lines are a {@code ListComponent<Product>}. Each row carries its own
 * {@link StepperComponent stepper} and remove {@link ButtonComponent} through
 * {@link ListComponent#rowWidgets}; the room the fixed footer needs is taken off the
 * height the list is given, so a short cart scrolls and keeps its button.
 *
 * <h2>Stock and balance</h2>
 * The stepper's ceiling is {@link Cart#maxQuantity(Product) what is in stock}. The
 * checkout button is disabled while the cart {@link Cart#problem(long) cannot be bought}
 * against the {@link #balance}, and the reason stands between the total and the button.
 *
 * <h2>Keyed, not counted</h2>
 * The lines are rebuilt only when the {@code Product}s themselves change; otherwise the
 * steppers are re-valued in place.
 *
 * <h2>Contract</h2>
 * The balance is pushed in with {@link #balance}. {@link #cart()} is the contents to send
 * off, and {@link #refresh} is the call to make once the cart has changed from outside.
 * {@link #onStockVeto} is told whenever a requested quantity overshoots the stock.
 */
@Incubating
public class CartComponent extends BaseComponent {

    /** Height of one cart line. */
    public static final int ROW = 20;

    private static final int PAD = 4;
    private static final int GAP = 4;
    private static final int PIC = 16;
    private static final int STEPPER_W = 46;
    private static final int STEPPER_H = 16;
    private static final int REMOVE_W = 16;
    private static final int BUTTON_H = 20;
    private static final int LINE = 10;
    private static final int FONT_H = 8;

    private final Cart cart;
    private final Currency currency;
    /**
     * Long.MAX_VALUE stands for no limit until balance() is called; the checkout gate, the
     * button's state and the problem text all read this field.
     */
    private long balance = Long.MAX_VALUE;

    private final ListComponent<Product> list;
    private final ButtonComponent checkout;

    private Runnable onChange = () -> {};
    private Runnable onCheckout = () -> {};
    private StepperComponent.VetoListener onStockVeto;
    private Words words;
    private String checkoutLabel;
    private String emptyText;
    /** Theme last rendered with; used to measure the prices. */
    private Theme theme;

    public CartComponent(Box box, Cart cart, Currency currency) {
        super(box);
        this.cart = Objects.requireNonNull(cart, "cart");
        this.currency = currency == null ? Currency.of("", null) : currency;

        // No theme has been rendered yet, so the footer is measured with a null theme here;
        // place() measures it again with the real one. The list always keeps room for at least one
        // row.
        this.list = new ListComponent<>(
                new Box("lines", box.x(), box.y(), box.w(), Math.max(ROW, box.h() - footerH(null))),
                ROW, this::drawLine, p -> {});
        list.fit(false);
        list.rowWidgets(this::lineWidgets);

        this.checkout = new ButtonComponent(
                new Box("checkout", box.x(), box.y() + box.h() - BUTTON_H, box.w(), BUTTON_H), "Checkout", () -> {
                    // The cart is checked again at the moment of the press, so onCheckout never
                    // runs on a cart with a problem, even if the button's active state is a frame
                    // old.
                    if (cart.problem(balance) == Cart.Problem.NONE) onCheckout.run();
                });
        checkout.role(ButtonComponent.Role.PRIMARY);
        // Fills the list from the cart. This must come after the list exists, because refresh()
        // reads and replaces its items.
        refresh();
    }

    // ---- wiring ----------------------------------------------------------

    /** What the buyer holds in those units. Default: unlimited. */
    public CartComponent balance(long balance) { this.balance = balance; return this; }

    /** Fires whenever a quantity or line changes. */
    public CartComponent onChange(Runnable onChange) {
        // A null handler becomes a no-op, so callers never need to null-check onChange or
        // onCheckout.
        this.onChange = onChange == null ? () -> {} : onChange;
        return this;
    }

    /** Fires when checkout is pressed on a cart that can be bought; gated on
     *  {@link Cart#problem(long)}, so the handler cannot be handed one that cannot. */
    public CartComponent onCheckout(Runnable onCheckout) {
        this.onCheckout = onCheckout == null ? () -> {} : onCheckout;
        return this;
    }

    /** Told when a stepper's step is refused because it would overshoot the stock.
     *  The stepper refuses the value either way; this only explains the refusal. */
    public CartComponent onStockVeto(StepperComponent.VetoListener onStockVeto) {
        // May be null. It is read when a line's widgets are built, so only rows built after this
        // call get it.
        this.onStockVeto = onStockVeto;
        return this;
    }

    /** The button's face. Overrides {@code minuit.shop.checkout}; it always arrives literally,
     *  whatever the selected locale has instead. */
    public CartComponent checkoutLabel(String checkoutLabel) {
        this.checkoutLabel = checkoutLabel;
        return this;
    }

    /** The line shown when the cart holds nothing, overriding
     *  {@code minuit.shop.empty}; it always arrives literally,
     *  whatever the selected locale has instead. */
    public CartComponent emptyText(String emptyText) { this.emptyText = emptyText; return this; }

    /** The {@link Words} the texts are looked up in. */
    @Override
    void words(Words words) { this.words = words; }

    /**
     * Rebuild or re-value the lines to match the cart. The rows are rebuilt only when
     * the {@link Product}s change; otherwise only the steppers' values are updated.
     */
    public void refresh() {
        List<Product> lines = new ArrayList<>();
        for (Cart.Line line : cart.lines()) lines.add(line.product());

        // This compares whole Product lists, so a changed order counts as a change too. It relies
        // on Product equality.
        if (!lines.equals(list.items())) {
            list.setItems(lines);
            // Rows built anew take their quantity from lineWidgets, so they need no re-valuing
            // here.
            return;
        }

        // same lines: only a quantity may have moved, so update the steppers in place
        for (int i = 0; i < lines.size(); i++)
            for (BaseComponent w : list.widgetsOf(i))
                if (w instanceof StepperComponent stepper)
                    stepper.value(cart.quantity(lines.get(i).id()));
    }

    /** The lines, in order. */
    public Cart cart() { return cart; }

    /** The checkout button. */
    public ButtonComponent checkoutButton() { return checkout; }

    // ---- the lines -------------------------------------------------------

    private List<BaseComponent> lineWidgets(Product p, int index, Box row) {
        // The remove button sits flush right and is centred in the row: (20 - 16) / 2 = 2 pixels
        // down.
        int removeX = row.x() + row.w() - REMOVE_W;
        // refresh() runs before onChange, so a listener already sees the rebuilt rows.
        ButtonComponent remove = new ButtonComponent(
                new Box("remove", removeX, row.y() + (ROW - REMOVE_W) / 2, REMOVE_W, REMOVE_W), "",
                () -> { cart.remove(p.id()); refresh(); onChange.run(); })
                .icon(Icon.TRASH).style(ButtonComponent.Style.GHOST);
        remove.tooltip(BaseComponent.text(null, words, "minuit.shop.remove", "Remove"));

        int qty = cart.quantity(p.id());
        // The floor is 1, so a line never reaches zero here; the trash button removes it. The
        // ceiling is the larger of stock and the current quantity, so an over-stock quantity is
        // not clamped away. With stock 3 and quantity 5 the range is 1..5, and canStep then lets
        // the value only fall until it reaches 3.
        StepperComponent stepper = new StepperComponent(
                new Box("quantity", stepperX(row), row.y() + (ROW - STEPPER_H) / 2, STEPPER_W, STEPPER_H),
                1, Math.max(Cart.maxQuantity(p), qty), qty,
                v -> { cart.set(p, v); onChange.run(); });
        // stepping down is always allowed; stepping up only as far as the stock
        stepper.canStep((from, to) -> to < from || to <= Cart.maxQuantity(p));
        // Without a listener the stepper still refuses the step; it just gives no reason.
        if (onStockVeto != null) stepper.onVeto(onStockVeto);

        return List.of(stepper, remove);
    }

    /** The width of the widest line total as it is actually written. */
    private int priceRoom() {
        // Uses the widest total of all lines, so every stepper stands in one column. It measures
        // with the theme from the last render, which is null before the first one.
        int room = 0;
        for (Cart.Line line : cart.lines())
            room = Math.max(room,
                    PriceTag.width(theme, currency, Cart.lineTotal(line)));
        return room;
    }

    private int stepperX(Box row) {
        // Right to left: remove, gap, price room, gap, stepper. In a 200-wide row at x 0 with a
        // price room of 30: 200 - 16 - 4 - 30 - 4 - 46 = 100.
        return row.x() + row.w() - REMOVE_W - GAP - priceRoom() - GAP - STEPPER_W;
    }

    /**
     * One line: the picture, the name, then the stepper with its line-total price to
     * its right, then the remove button.
     */
    private void drawLine(Draw d, Theme t, Product p, Box row, boolean hovered, boolean zebra) {
        Palette palette = t.palette();
        // Forcing alpha to opaque gives the contrast picks below a solid background to measure
        // against.
        int face = palette.well() | 0xFF000000;
        int ink = active() ? Ink.on(palette, face) : palette.disabledText();
        int whisper = active() ? Ink.soft(palette, face) : palette.disabledText();
        int qty = cart.quantity(p.id());
        // a line the stock can no longer fill is flagged on its name
        boolean short_ = p.limited() && qty > p.stock();

        if (p.picture() != null) {
            p.picture().draw(d, t, row.x(), row.y() + (ROW - PIC) / 2, PIC, PIC, active());
        }

        // move the stepper to the left of the room the widest price needs
        int stepperX = stepperX(row);
        // Line totals change as quantities change, so the stepper column is moved on every paint.
        // indexOf relies on Product equality and takes the first match.
        for (BaseComponent w : list.widgetsOf(list.items().indexOf(p)))
            if (w instanceof StepperComponent s) s.x = stepperX;

        // the name is cut short of the stepper
        int nameX = row.x() + PIC + GAP;
        // Clamped at 0 when the stepper reaches past the name's start.
        int nameRoom = Math.max(0, stepperX - GAP - nameX);
        // With ROW 20 and FONT_H 8 the text sits at row.y + 7. A short line uses the bad colour,
        // picked to keep a 4.5 contrast against the well.
        d.textFit(p.name(), nameX, row.y() + (ROW - FONT_H) / 2 + 1, nameRoom,
                short_ && active() ? Ink.readable(palette, palette.bad(), face, 4.5) : ink);

        // the line total, right-aligned against the remove button
        int height = PriceTag.height(t, currency);
        long total = Cart.lineTotal(new Cart.Line(p, qty));
        PriceTag.drawRight(d, t, currency, total,
                row.x() + row.w() - REMOVE_W - GAP,
                row.y() + (ROW - height) / 2, height, whisper);
    }

    // ---- the footer ------------------------------------------------------

    /** Space between the total and the problem line. */
    private static final int RULE_GAP = 2;

    /** The height the footer needs: the total, the problem line and the button. */
    private int footerH(Theme t) {
        // Total band, rule gap, problem line, then the button, with a pad above and below the
        // text. With a 10-pixel price band: 4 + 10 + 2 + 10 + 4 + 20 = 50.
        return PAD + PriceTag.height(t, currency) + RULE_GAP + LINE
                + PAD + BUTTON_H;
    }

    /** Lays the list and the checkout button out in the current bounds. */
    private void place() {
        // Called before painting, hit-testing and focus walking, so children always use the
        // current bounds and theme.
        list.x = x;
        list.y = y;
        list.w = w;
        list.heightGiven(Math.max(ROW, h - footerH(theme)));
        list.active(active());

        checkout.x = x;
        checkout.w = w;
        checkout.y = y + h - BUTTON_H;
        checkout.label(BaseComponent.text(checkoutLabel, words, "minuit.shop.checkout", "Checkout"));
        // The button is active only when the whole cart is active and the cart can be bought.
        checkout.active(active() && cart.problem(balance) == Cart.Problem.NONE);
    }

    // ---- paint -----------------------------------------------------------

    /** Why the cart cannot be bought, as words — or empty, when it can. */
    public String problemText() {
        return switch (cart.problem(balance)) {
            // EMPTY gets no text because the empty message already fills the list area.
            case NONE, EMPTY -> "";
            case SOLD_OUT -> BaseComponent.text(null, words, "minuit.shop.problem.stock", "Not that many in stock");
            case NOT_ENOUGH_FUNDS -> ShopWords.missing(words, currency, cart.shortfall(balance));
        };
    }

    @Override
    protected void render(Draw d, Theme t, int mouseX, int mouseY, boolean hovered) {
        // The theme is stored before place(), because the footer height and the price room are
        // measured with it.
        theme = t;
        place();
        Palette p = t.palette();

        // An empty cart draws its well and message in the list's area instead of the list.
        if (cart.isEmpty()) {
            t.frame().well(d, p, list.x, list.y, list.w, list.h, false);
            String msg = BaseComponent.text(emptyText, words, "minuit.shop.empty", "Your cart is empty");
            RowLook.drawEmpty(d, p, msg, active(), list.x, list.y, list.w, list.h);
        } else {
            list.draw(d, t, mouseX, mouseY, delta);
        }

        // footer: the total, then whatever is wrong with buying it, then the button
        int body = p.surface() | 0xFF000000;
        int ink = active() ? Ink.on(p, body) : p.disabledText();
        int whisper = active() ? Ink.soft(p, body) : p.disabledText();
        int bad = active() ? Ink.readable(p, p.bad(), body, 4.5) : p.disabledText();

        int band = PriceTag.height(t, currency);
        int totalY = list.y + list.h + PAD;

        String label = BaseComponent.text(null, words, "minuit.shop.total", "Total");
        d.text(label,
                x + PAD, totalY + (band - FONT_H) / 2 + 1, whisper);

        // the total turns bad when the balance cannot cover it
        boolean afford = cart.problem(balance) != Cart.Problem.NOT_ENOUGH_FUNDS;
        // Right-aligned to the inner pad, in the bad colour only for a shortfall; a stock problem
        // leaves the total in ordinary ink.
        PriceTag.drawRight(d, t, currency, cart.total(),
                x + w - PAD, totalY, band, afford ? ink : bad);

        String problem = problemText();
        if (!problem.isEmpty()) {
            // The problem line sits below the price band and the rule gap, cut to the width inside
            // the pads.
            d.textFit(problem, x + PAD, totalY + band + RULE_GAP + 1, w - 2 * PAD, bad);
        }

        checkout.draw(d, t, mouseX, mouseY, delta);
    }

    // ---- interaction -----------------------------------------------------

    @Override
    public List<String> tooltipAt(double mx, double my) {
        // The button is asked first, so where it overlaps the list, the button's tooltip wins.
        if (checkout.isOver(mx, my)) return checkout.tooltipAt(mx, my);
        // An empty cart draws no rows, so the list is not asked.
        return !cart.isEmpty() && list.isOver(mx, my) ? list.tooltipAt(mx, my) : null;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (!visible() || !active()) return false;
        // Lays out again before hit-testing, in case the bounds moved since the last frame.
        place();
        if (checkout.isOver(mx, my)) return checkout.mouseClicked(mx, my, button);
        return !cart.isEmpty() && list.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Both children always get the release, so a press begun in either one ends. Storing the
        // first result keeps || from skipping the list.
        boolean used = checkout.mouseReleased(mx, my, button);
        return list.mouseReleased(mx, my, button) || used;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        return list.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        return visible() && list.isOver(mx, my) && list.mouseScrolled(mx, my, amount);
    }

    @Override
    public void tick() { list.tick(); }

    /** The list's stops, then the checkout button's. */
    @Override
    public List<BaseComponent> stops() {
        // Laid out first, so the stops carry the current positions.
        place();
        List<BaseComponent> out = new ArrayList<>(list.stops());
        out.addAll(checkout.stops());
        return out;
    }
}
