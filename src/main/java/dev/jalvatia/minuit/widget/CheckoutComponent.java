package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.Objects;
import java.util.function.LongSupplier;

/**
 * The checkout's sums: the balance being spent, the total of the cart, and what
 * would be left — with a sentence in the warning ink when the cart has a problem.
 *
 * <p>The same {@link Cart#problem(long)} check decides both the sentence shown here
 * and, through {@link #sync()}, whether the dialog's confirm action is enabled.
 */
@Incubating
public class CheckoutComponent extends BaseComponent {
  /** The width used by {@link #dialog}. */
  public static final int WIDTH = 180;

  /** Space above and below the rule separating the total from the result. */
  private static final int RULE_GAP = 3;

  // Font height in pixels.
  private static final int FONT_H = 8;

  private final Cart cart;
  private final Currency currency;
  private final LongSupplier balance;
  /** Asked to enable/disable the confirm action. */
  private DialogComponent dialog;
  private int confirmIndex = -1;
  private Words words;

  /** The sums for {@code cart} against {@code balance}; the height is set to fit. Prefer {@link #dialog} for a modal. */
  public CheckoutComponent(Box box, Cart cart, Currency currency, LongSupplier balance) {
    super(box);
    this.cart = Objects.requireNonNull(cart, "cart");
    // A missing currency falls back to Currency.of("", null), so price tags always have a currency
    // to size against.
    this.currency = currency == null ? Currency.of("", null) : currency;
    this.balance = Objects.requireNonNull(balance, "balance");
    // Sized before any theme is known; a row's height comes from the price tag.
    h = preferredHeight(null);
  }

  /**
   * A purchase dialog: the title, this component's sums, and its confirm and cancel actions — with
   * the confirm action greyed for as long as the cart has a {@link Cart.Problem problem}.
   *
   * <p>{@code onConfirm} runs only if the cart still has no problem at the moment of confirming.
   */
  public static DialogComponent dialog(Box area, String title, Cart cart, Currency currency,
      LongSupplier balance, String confirmLabel, String cancelLabel, Runnable onConfirm) {
    CheckoutComponent sums = new CheckoutComponent(new Box("checkout", 0, 0, WIDTH, 0), cart, currency, balance);
    // Checked again at confirm time, because the action's enabled state is only refreshed when the
    // component renders and may be stale.
    DialogComponent dialog = DialogComponent.confirm(area, title, "", confirmLabel, cancelLabel, () -> {
      if (onConfirm != null && cart.problem(balance.getAsLong()) == Cart.Problem.NONE)
        onConfirm.run();
    }, null);
    dialog.content(sums);
    // sync() does nothing until both the dialog and confirmIndex are set.
    sums.dialog = dialog;
    sums.confirmIndex = 1;
    // Sets the confirm action's state before the first frame is drawn.
    sums.sync();
    return dialog;
  }

  @Override
  void words(Words words) {
    this.words = words;
  }

  /** Balance, total, rule, result and a sentence line. */
  private int preferredHeight(Theme t) {
    int row = rowH(t);
    // Example: three rows, two RULE_GAP spaces, the one-pixel rule, then FONT_H + 2 for the
    // sentence line.
    return 3 * row + RULE_GAP * 2 + 1 + FONT_H + 2;
  }

  /** A row is the price tag's height plus two pixels. */
  private int rowH(Theme t) {
    return PriceTag.height(t, currency) + 2;
  }

  /**
   * Keeps the dialog's confirm action in step: on only while the cart has no problem.
   * A no-op without a dialog; called every frame from {@link #render} so changes in the
   * cart or balance are picked up.
   */
  private void sync() {
    if (dialog != null && confirmIndex >= 0)
      dialog.actionActive(confirmIndex, cart.problem(balance.getAsLong()) == Cart.Problem.NONE);
  }

  @Override
  protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
    sync();
    Palette p = t.palette();
    // Inks are chosen against the surface colour made fully opaque.
    int under = p.surface() | 0xff000000;
    int ink = active() ? Ink.on(p, under) : p.disabledText();
    int soft = active() ? Ink.soft(p, under) : p.disabledText();
    int bad = active() ? Ink.readable(p, p.bad(), under, 4.5) : p.disabledText();

    // The balance is read once, so every row and the problem check in this frame use the same
    // value.
    long now = balance.getAsLong();
    long after = cart.after(now);
    int row = rowH(t), band = PriceTag.height(t, currency);
    int top = y;
    row(d, t, BaseComponent.text(null, words, "minuit.shop.balance", "Balance"), now, top, band, soft, ink);
    top += row;
    row(d, t, BaseComponent.text(null, words, "minuit.shop.total", "Total"), cart.total(), top, band, soft, ink);
    top += row + RULE_GAP;
    d.fill(x, top, x + w, top + 1, p.surfaceEdge());
    top += 1 + RULE_GAP;
    // A negative result draws the After amount in the warning ink.
    boolean short_ = after < 0;
    row(d, t, BaseComponent.text(null, words, "minuit.shop.after", "After"), after, top, band, soft,
        short_ ? bad : ink);
    top += row;
    // An exhaustive switch: a new problem kind fails to compile here rather than silently showing nothing.
    String says = switch (cart.problem(now)) {
      case NOT_ENOUGH_FUNDS -> ShopWords.missing(words, currency, cart.shortfall(now));
      case SOLD_OUT -> BaseComponent.text(null, words, "minuit.shop.problem.stock", "Not that many in stock");
      case EMPTY -> BaseComponent.text(null, words, "minuit.shop.empty", "Your cart is empty");
      case NONE -> "";
    };
    if (!says.isEmpty())
      d.textFit(says, x, top + 1, w, bad);
  }

  /** A label centred in the row's band and an amount flush right in the same band. */
  private void row(Draw d, Theme t, String label, long amount, int top, int band, int labelInk, int amountInk) {
    int amountW = PriceTag.width(t, currency, amount);
    // The label is centred vertically in the band and clipped to leave the amount's width plus 4
    // pixels free.
    d.textFit(label, x, top + (band - FONT_H) / 2 + 1, Math.max(0, w - amountW - 4), labelInk);
    PriceTag.drawRight(d, t, currency, amount, x + w, top, band, amountInk);
  }
}
