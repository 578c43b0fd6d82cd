package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.AmountFormat;
import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.internal.Accent;
import dev.jalvatia.minuit.internal.GlassFrame;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.FrameStyles;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * A bare catalog tile: the item art in a well with its {@link Currency} price along the bottom, no card and no
 * buttons. A click picks the product; a shift-click picks it in bulk when a bulk handler is wired. Locked cells show
 * a lock mark and list their reasons in the tooltip; sold-out cells read "Sold out" in place of the price.
 *
 * @see Product
 * @see Currency
 */
@Incubating
public class ProductCellComponent extends BaseComponent {

    /** Item art is this square inside the cell. */
    private static final int ITEM = 16;

    /** Margin above the item art. */
    private static final int PAD = 3;

    private final Currency currency;
    private Product product;
    /**
     * null means unlocked, while an empty array means locked with no reasons. Only the lock mark
     * shows then.
     */
    private String[] lockedWhy;
    private boolean selected;
    private Mark mark = Mark.TINT;
    private Consumer<Product> onPick;
    private BiConsumer<Product, Integer> onPickMany;
    private int many;
    private Words words;
    private Theme lastTheme;

    /**
     * How the player's own selection shows on a selected cell.
     */
    public enum Mark {
        /** A ring drawn with the frame style's panel edge; on bedrock frames a lip is added along the bottom. */
        RING,

        /** A one-pixel outline ring in the selection color. */
        OUTLINE,

        /** The selection color washed across the cell. The default. */
        TINT
    }

    /**
     * A filled product cell showing {@code product}, priced in {@code currency}.
     *
     * @param box the cell's home footprint
     * @param product the product to show, or {@code null} for a blank cell
     * @param currency the currency the product is priced in, or {@code null} for a blank one
     */
    public ProductCellComponent(Box box, Product product, Currency currency) {
        super(box);
        this.product = product == null ? Product.of("", "", null, 0) : product;
        this.currency = currency == null ? Currency.of("", null) : currency;
    }

    /**
     * Show another product.
     *
     * @param product the product, or {@code null} for a blank cell
     * @return this
     */
    public ProductCellComponent product(Product product) {
        this.product = product == null ? Product.of("", "", null, 0) : product;
        return this;
    }

    /** @return the product shown */
    public Product product() {
        return product;
    }

    /**
     * Lock the cell with the reasons it cannot be taken (one per line): a lock in the corner, a dimmed price, no
     * pick, and the reasons in the tooltip.
     *
     * @param why the reasons, one per tooltip line (none shows only the lock)
     * @return this
     */
    public ProductCellComponent locked(String... why) {
        // A null argument still locks the cell, just with no reasons.
        lockedWhy = why == null ? new String[0] : why;
        return this;
    }

    /**
     * Clear any lock.
     *
     * @return this
     */
    public ProductCellComponent unlocked() {
        lockedWhy = null;
        return this;
    }

    /**
     * Declare the single pick: a click hands the product here, as does a shift-click when no
     * {@link #onPickMany bulk} handler is wired.
     *
     * @param onPick called with the clicked product
     * @return this
     */
    public ProductCellComponent onPick(Consumer<Product> onPick) {
        this.onPick = onPick;
        return this;
    }

    /**
     * Declare the bulk pick: a shift-click hands the product plus {@code count} to {@code onPickMany}; plain clicks
     * go to {@link #onPick}, when wired.
     *
     * @param count the bulk amount
     * @param onPickMany called with the product and the count on a shift-click
     * @return this
     */
    public ProductCellComponent onPickMany(int count, BiConsumer<Product, Integer> onPickMany) {
        // The count is passed through unchanged to onPickMany; it is also the number shown in the
        // shift hint.
        many = count;
        this.onPickMany = onPickMany;
        return this;
    }

    /**
     * Choose the {@link Mark} that shows the player's own selection (default {@link Mark#TINT}; {@code null} keeps the
     * default). Shows only while the cell is {@link #selected(boolean) selected}.
     *
     * @param mark the selection mark
     * @return this
     */
    public ProductCellComponent mark(Mark mark) {
        this.mark = mark == null ? Mark.TINT : mark;
        return this;
    }

    /**
     * Whether this cell carries the player's selection.
     *
     * @param selected whether this cell is selected
     * @return this
     */
    public ProductCellComponent selected(boolean selected) {
        this.selected = selected;
        return this;
    }

    /**
     * The gate behind the look, pick, and tooltip: {@link State#SOLD_OUT} wins a dry shelf, {@link State#LOCKED}
     * holds any lock, {@link State#AVAILABLE} otherwise.
     *
     * @return the current gating state
     */
    public State state() {
        if (product.soldOut()) {
            return State.SOLD_OUT;
        }
        // Sold-out is checked first, so a locked, empty shelf reports SOLD_OUT.
        return lockedWhy != null ? State.LOCKED : State.AVAILABLE;
    }

    @Override
    void words(Words words) {
        this.words = words;
    }

    /** @return the localized "Sold out" text */
    private String soldOutText() {
        return text(null, words, "minuit.shop.sold_out", "Sold out");
    }

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        if (w <= 0 || h <= 0) {
            return;
        }
        lastTheme = t;
        Palette p = t.palette();
        FrameStyle frame = t.frame();
        State state = state();
        // Hover lighting, picking and full-color art all require the cell to be both active and
        // AVAILABLE.
        boolean live = active() && state == State.AVAILABLE;

        boolean over = active() && isOver(mx, my);
        frame.well(d, p, x, y, w, h, false, over && live);

        boolean raised = bedrock(frame);
        // Only bedrock frames repaint the face as lit on hover. This color also feeds the relief
        // bevel.
        int face = raised && over && live ? litWell(p) : p.well();
        boolean tinted = selected && mark == Mark.TINT;

        // The inner face: the selection tint, or the hover-lit well on bedrock frames.
        if (tinted) {
            int color = live ? p.primary() : p.disabledText();
            // The well is mixed 30 percent toward the selection color, both opaque. The tint
            // replaces the face so the bevel shades over it.
            face = Shapes.mix(p.well() | 0xFF000000, color | 0xFF000000, 0.3f);
            // The fill stays inside a one-pixel border so the well's frame edge stays visible.
            d.fill(x + 1, y + 1, x + w - 1, y + h - 1, face);
        } else if (raised && over && live) {
            d.fill(x + 1, y + 1, x + w - 1, y + h - 1, face);
        }
        if (raised) {
            // Drawn after the face fill so the bevel sits on top of whichever face was painted.
            relief(d, p, face);
        }
        // TINT already shows the selection, so only OUTLINE and RING draw an edge.
        if (selected && !tinted) {
            int color = live ? p.primary() : p.disabledText();
            if (mark == Mark.OUTLINE) {
                Shapes.ring(d, x, y, w, h, 0, color);
            } else {
                frame.panelEdge(d, p, x, y, w, h, 1, color);
                if (raised && h >= 5) {
                    // The lip needs at least five rows; it fills the bottom band that the bevel
                    // also uses.
                    lip(d, color | 0xFF000000);
                }
            }
        }

        IconArt art = product.picture() == null ? null : product.picture().art();
        ItemArt.fit(d, p, art, x + (w - ITEM) / 2, y + PAD, ITEM, p.text(), live);

        // The price band starts one pixel below the art and stops one pixel above the bottom. For
        // h = 30 that is band = y + 20 and room = 9.
        int band = y + PAD + ITEM + 1;
        int room = y + h - band - 1;
        if (state == State.SOLD_OUT) {
            String text = soldOutText();
            // A sold-out cell shows only the text, which may shrink down to 0.6 of its size.
            d.textShrink(text, x + 2, band, w - 4, room, 0.6f, p.disabledText());
        } else {
            int priceFace = p.well() | 0xFF000000;
            boolean dim = !active() || state == State.LOCKED;
            // A locked or inactive cell uses the disabled color. Otherwise the accent is made
            // readable against the opaque well.
            int ink = dim ? p.disabledText() : Shapes.readable(p.accent(), priceFace);
            int glyph = dim ? ink : SeriesColors.reach(p.accent(), priceFace, 0.0, 3.0);
            long price = product.unitPrice();
            int width = PriceTag.width(t, currency, price);
            // The full tag needs two pixels clear on each side; anything wider falls back to the
            // compact figure.
            if (width <= w - 4) {
                PriceTag.draw(d, t, currency, price, x + (w - width) / 2, band, room, ink, glyph);
            } else {
                // Too narrow for the full tag: only the compact figure, shrunk to fit.
                d.textShrink(AmountFormat.compact(price), x + 2, band, w - 4, room, 0.5f, ink);
            }
        }

        if (state == State.LOCKED) {
            IconArt lock = t.mark(Icon.LOCK);
            int lx = x + w - lock.width() - 2;
            // A new layer keeps the lock above the item art drawn earlier.
            d.nextLayer();
            lock.draw(d, lx, y + 2, p.text(), 1f);
        }
    }

    /**
     * The bevel on a raised (bedrock) cell: a lighter band along the top and a band mixed toward the well edge along
     * the bottom, two rows deep on a cell at least ten tall, one below. Nothing on cells under five pixels tall.
     *
     * @param d the active draw stream
     * @param p the active palette
     * @param face the live well face (tinted or lit, when those drew)
     */
    private void relief(Draw d, Palette p, int face) {
        // Cells under five tall get no bevel. The two bands would otherwise overlap the interior.
        if (h < 5) {
            return;
        }
        int rows = h >= 10 ? 2 : 1;
        boolean dark = Accent.dark(p);
        // -1 is opaque white, so the top band lightens, less strongly on dark palettes.
        d.fill(x + 1, y + 1, x + w - 1, y + 1 + rows, Shapes.mix(face, -1, dark ? 0.12f : 0.25f));
        d.fill(x + 1, y + h - 1 - rows, x + w - 1, y + h - 1, Shapes.mix(face, p.wellEdge(), 0.45f));
    }

    /**
     * The selection lip along the bottom of a bedrock cell: one or two rows (two on a cell at least ten tall), with
     * stepped shoulders at both ends on cells large enough to hold them.
     *
     * @param d the active draw stream
     * @param color the lip color
     */
    private void lip(Draw d, int color) {
        int rows = h >= 10 ? 2 : 1;
        if (rows == 2) {
            d.fill(x + 1, y + h - 3, x + w - 1, y + h - 2, color);
        }
        // This bottom row is inset one pixel further on each side than the row above it, which
        // gives the lip rounded ends.
        d.fill(x + 2, y + h - 2, x + w - 2, y + h - 1, color);

        // Stepped shoulders rising at each end.
        if (w >= 8 && h >= 9) {
            d.fill(x + 1, y + h - 5, x + 2, y + h - 4, color);
            d.fill(x + w - 2, y + h - 5, x + w - 1, y + h - 4, color);
            d.fill(x + 1, y + h - 4, x + 3, y + h - 3, color);
            d.fill(x + w - 3, y + h - 4, x + w - 1, y + h - 3, color);
        }
    }

    /**
     * The hover-lit well face: mixed toward white by 0.077 on dark palettes, toward black by 0.088 on light ones.
     *
     * @param p the active palette
     * @return the lit well color
     */
    private static int litWell(Palette p) {
        boolean dark = Accent.dark(p);
        // -1 is opaque white and 0xFF000000 opaque black, so hover lightens dark wells and darkens
        // light ones.
        return Shapes.mix(p.well(), dark ? -1 : 0xFF000000, dark ? 0.077f : 0.088f);
    }

    /** @return whether this frame style (or the base under a glass frame) is bedrock */
    private static boolean bedrock(FrameStyle style) {
        // A glass frame is judged by the style it wraps.
        FrameStyle shape = style instanceof GlassFrame g ? g.base() : style;
        return FrameStyles.isBedrock(shape);
    }

    /**
     * The rich tip: the product name, then "Sold out" for a dry shelf, or the stock, the icon-led price, and either
     * the lock reasons or the pick hints. An explicit tip card or tooltip replaces it.
     *
     * @param mx the cursor x in pixels
     * @param my the cursor y in pixels
     * @return the tip, or {@code null} when the cursor is not over the cell
     */
    @Override
    public Tip tipAt(double mx, double my) {
        if (!isOver(mx, my)) {
            return null;
        }
        // An explicit tip card or tooltip replaces the rich tip entirely.
        if (tipCard != null || tooltipLines() != null) {
            return super.tipAt(mx, my);
        }
        Tip.Builder tip = Tip.card().title(product.name());
        if (state() == State.SOLD_OUT) {
            tip.line(soldOutText());
            // A sold-out tip stops after this line: no stock, price, reasons or hints.
            return tip.build();
        }

        if (product.limited()) {
            tip.line(ShopWords.stock(words, product.stock()));
        }
        String name = currency.name().isEmpty() ? "" : " " + currency.name();
        tip.line(currency.icon(lastTheme), Span.of(currency.text(product.unitPrice()) + name, Palette.Role.ACCENT));
        // Lock reasons replace the pick hints, since a locked cell cannot be picked.
        if (lockedWhy != null) {
            for (String why : lockedWhy) {
                tip.line(why);
            }
        } else if (onPick != null || onPickMany != null) {
            // Pick hints appear only when a pick handler is wired.
            tip.rule();
            if (onPick != null) {
                tip.hint(ShopWords.add(words, "{mouse:left}", 1));
            }
            if (onPickMany != null) {
                tip.hint(ShopWords.add(words, "{Shift}", many));
            }
        }

        return tip.build();
    }

    /**
     * The plain tooltip lines: the product name, then "Sold out", or the price with the currency name followed by any
     * lock reasons.
     */
    @Override
    public List<String> tooltipAt(double mx, double my) {
        if (!isOver(mx, my)) {
            return null;
        }
        List<String> lines = new ArrayList<>();
        lines.add(product.name());
        if (state() == State.SOLD_OUT) {
            lines.add(soldOutText());
        } else {
            // The price line matches the rich tip's text, without the icon.
            lines.add(currency.text(product.unitPrice()) + (currency.name().isEmpty() ? "" : " " + currency.name()));
            if (lockedWhy != null) {
                lines.addAll(List.of(lockedWhy));
            }
        }
        return lines;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only the left button (0) picks. The click is consumed even when no handler is wired.
        if (visible() && active() && button == 0 && isOver(mx, my) && state() == State.AVAILABLE) {
            pick();
            return true;
        }
        return false;
    }

    /** Routes a shift-pick to the bulk handler when one is wired, otherwise to the single pick. */
    private void pick() {
        // Shift only routes to bulk when a bulk handler exists; otherwise a shift-click falls
        // through to the single pick.
        if (onPickMany != null && heldKeys().shift()) {
            onPickMany.accept(product, many);
        } else if (onPick != null) {
            onPick.accept(product);
        }
    }

    @Override
    protected boolean navigable() {
        // Unlike mouseClicked, navigation also requires at least one wired handler.
        return visible() && active() && state() == State.AVAILABLE && (onPick != null || onPickMany != null);
    }

    @Override
    protected boolean activate() {
        // Runs the same pick as a left click, under the stricter navigable() gate.
        if (!navigable()) {
            return false;
        }
        pick();
        return true;
    }

    /**
     * The cell's gating state behind {@link ProductCellComponent#state()} and the render's read of it.
     */
    public enum State {
        /** In stock and not locked: enabled and pickable. */
        AVAILABLE,

        /** Held by a {@link #locked(String...) lock}: a lock mark, a dimmed price, and no pick. */
        LOCKED,

        /** Out of stock ({@link Product#soldOut}): "Sold out" in place of the price and no pick, locked or not. */
        SOLD_OUT
    }
}
