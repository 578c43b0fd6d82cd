package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.draw.AsyncImage;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.internal.ReelMath;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.List;
import java.util.Random;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import java.util.stream.IntStream;

/**
 * Case opening reel: build a strip of cards, spin to a predetermined landing, one call. Once it
 * lands, the prize stays framed under the marker.
 *
 * <pre>{@code
 * reel.spin(chest.drop(random));
 * reel.onLand(card -> fanfare())   // the land moment is an event
 * }</pre>
 */
public class ReelComponent<T> extends BaseComponent {

    /** Decorate a card at draw time (rarity stripe, label, etc.), drawn after the card's own contents. */
    public interface CardDecorator<T> {
        void draw(Draw d, Theme t, T card, Box cardBounds, boolean isPrize);
    }

    // inputs
    private final List<T> cards;
    private final Function<T, String> label;
    private Function<T, AsyncImage> image;
    private Function<T, AsyncImage> head;
    private CardDecorator<T> decorator;
    private ToIntFunction<Palette> ringColor = Palette::accent;
    private boolean muted;
    private Consumer<T> onLand = t -> {
    };
    private int cardW = 96, cardH = 62, gap = 6;
    private long delay;
    private int noRepeat = 3;
    // runtime
    /** The runtime spinning state {@link #state()} captures and {@link #restore(Spin)} re-seats. */
    public record Spin(List<Integer> strip, int landing, long start, boolean landed) {
    }

    private List<Integer> strip;
    private int landing;
    /**
     * -1 means never dealt. The reel then shows the idle feed at offset 0.
     */
    private long start = -1;
    /**
     * The strip position that last played a tick, so each card passing the marker ticks once.
     */
    private int lastTick = -1;
    private boolean landed;

    public ReelComponent(Box box, List<T> cards, Function<T, String> label) {
        super(box);
        // Rejected because the idle feed's floorMod and result() both need at least one card.
        if (cards.isEmpty()) throw new IllegalArgumentException("a reel needs at least one card");
        this.cards = List.copyOf(cards);
        this.label = label;
        // The identity strip means state() before any spin still has a non-empty strip.
        this.strip = IntStream.range(0, this.cards.size()).boxed().toList();
    }

    // builders

    public ReelComponent<T> image(Function<T, AsyncImage> image) {
        this.image = image;
        return this;
    }

    /** Shows a player head for each card, overriding {@link #image(Function)}. */
    public ReelComponent<T> head(Function<T, AsyncImage> skin) {
        this.head = skin;
        return this;
    }

    /** Draws extra things onto each card; see {@link CardDecorator}. */
    public ReelComponent<T> decorate(CardDecorator<T> decorator) {
        this.decorator = decorator;
        return this;
    }

    /** The colour of the ring around the prize card, and of the marker once a card has landed. */
    public ReelComponent<T> ringColor(ToIntFunction<Palette> role) {
        this.ringColor = role;
        return this;
    }

    /** Silences the reel's tick and landing sounds; the drawing is unchanged. */
    public ReelComponent<T> muted(boolean muted) {
        this.muted = muted;
        return this;
    }

    // spinning state, serialisable

    public Spin state() {
        return new Spin(strip, landing, start, landed);
    }

    /**
     * Re-seats a {@link #state() captured} spin: strip, landing, start time and land flag all set
     * from the snapshot. A null snapshot or one with an empty strip is ignored. When re-seating on a
     * fresh instance, set the {@link #card(int, int, int) card dimensions} first, as with the
     * original. The tick bookkeeping is recomputed from the current clock.
     */
    public ReelComponent<T> restore(Spin s) {
        // An empty strip is ignored because result() indexes into it.
        if (s == null || s.strip().isEmpty()) return this;
        this.strip = List.copyOf(s.strip());
        this.landing = s.landing();
        this.start = s.start();
        this.landed = s.landed();
        // Works out which card is already under the marker, so a restored spin doesn't tick for it
        // again. The result depends on step(), hence the note about card dimensions.
        this.lastTick = start >= 0 && clock().getAsLong() >= start
                ? ReelMath.under(ReelMath.offset(progress(), landing, step()), step()) : -1;
        return this;
    }

    /** The land moment is an event: receives the prize when the reel stops. */
    public ReelComponent<T> onLand(Consumer<T> listener) {
        this.onLand = listener;
        return this;
    }

    /** Card dimensions and gap in pixels. */
    public ReelComponent<T> card(int width, int height, int gap) {
        this.cardW = width;
        this.cardH = height;
        this.gap = gap;
        return this;
    }

    /** Minimum distance on the strip before a card repeats. */
    public ReelComponent<T> noRepeatWithin(int cards) {
        // Clamped to at least 1.
        this.noRepeat = Math.max(1, cards);
        return this;
    }

    /** Waits this many milliseconds before the spin starts. */
    public ReelComponent<T> delay(long ms) {
        this.delay = Math.max(0, ms);
        return this;
    }

    // spin

    /** Spin until the given card index sits under the marker, seeded: the same seed recreates the strip. */
    public ReelComponent<T> spin(int cardIndex, long seed) {
        if (cardIndex < 0 || cardIndex >= cards.size()) throw new IndexOutOfBoundsException(cardIndex);
        ReelMath.Strip s = ReelMath.strip(cards.size(), cardIndex, new Random(seed), noRepeat);
        this.strip = s.cards();
        this.landing = s.landing();
        // A start in the future holds the reel at progress 0 until the delay passes.
        this.start = clock().getAsLong() + delay;
        // Reset so the first card under the marker ticks.
        this.lastTick = -1;
        this.landed = false;
        return this;
    }

    /** Spin until the given card index sits under the marker, freshly seeded. */
    public ReelComponent<T> spin(int cardIndex) {
        return spin(cardIndex, new Random().nextLong());
    }

    /** Spin to a prize from the roll: the prize is the roll, never repicked after the fact. */
    public ReelComponent<T> spin(Random rng) {
        // The prize index is drawn before the seed, so the same Random state gives the same prize
        // and strip.
        return spin(rng.nextInt(cards.size()), rng.nextLong());
    }

    public boolean spinning() {
        return start >= 0 && !landed;
    }

    /** The card the strip stopped on, or null mid flight. */
    public T result() {
        // Maps the landing slot on the strip to a card index in cards.
        return landed ? cards.get(strip.get(landing)) : null;
    }

    // render

    private int step() {
        return cardW + gap;
    }

    private double progress() {
        return start >= 0 && clock().getAsLong() >= start
                ? ReelMath.progress(clock().getAsLong() - start, reducedMotion()) : 0;
    }

    /** Advances the spin from {@link #tick()} as well as from drawing, so it lands even when not drawn. */
    @Override
    public void tick() {
        update();
    }

    void update() {
        if (start < 0 || landed || clock().getAsLong() < start) return;
        double t = progress();
        // No ticks are played under reduced motion.
        if (!reducedMotion() && t < 1.0) {
            int under = ReelMath.under(ReelMath.offset(t, landing, step()), step());
            if (under != lastTick) {
                lastTick = under;
                if (!muted) sound().tick((float) t);
            }
        }
        // Fires once, because update() returns early once landed is set.
        if (t >= 1.0) {
            landed = true;
            if (!muted) sound().land();
            // result() is non-null here since landed was just set.
            onLand.accept(result());
        }
    }

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        // Also run from drawing, so landing is not delayed when tick() is slow.
        update();
        Palette p = t.palette();
        FrameStyle f = t.frame();
        f.well(d, p, x, y, w, h, false);

        double offset = start < 0 ? 0 : ReelMath.offset(progress(), landing, step());
        int cx = x + w / 2, top = y + (h - cardH) / 2;
        int half = w / 2 - 2;
        d.scissor(x + 2, y + 2, x + w - 2, y + h - 2);
        // One extra card on each side covers cards cut by the scissor. Example: w 200 (half 98),
        // step 102, offset 0 gives first -2 and last 2.
        int first = (int) Math.floor((offset - half) / step()) - 1;
        int last = (int) Math.ceil((offset + half) / step()) + 1;
        boolean dealt = start >= 0;
        for (int i = first; i <= last; i++) {
            // Card i is centred on the marker when i * step equals the offset.
            int sx = (int) Math.round(cx - cardW / 2.0 + i * step() - offset);
            // Indices outside the strip are an endless looking feed of the pool itself, so the
            // idle reel reads as alive; the prize still only ever comes from the dealt strip.
            boolean inStrip = dealt && i >= 0 && i < strip.size();
            boolean prize = landed && inStrip && i == landing;
            T card = cards.get(inStrip ? strip.get(i) : Math.floorMod(i, cards.size()));
            f.section(d, p, sx, top, cardW, cardH);
            if (prize) Shapes.ring(d, sx - 1, top - 1, cardW + 2, cardH + 2, f.corner() + 1, ringColor.applyAsInt(p));
            // Caption sits under the art, or is centred when the card has none.
            int caption = top + cardH - 13;
            if (head != null) {
                // The head is never smaller than 8 px.
                int sz = Math.max(8, cardH - 22);
                PlayerHeadComponent.draw(d, p, head.apply(card), sx + (cardW - sz) / 2, top + 5, sz);
            } else if (image != null) {
                // A 16:9 box. For a 96 by 62 card: aw = min(88, 42 * 16 / 9 = 74) = 74, and ah =
                // 74 * 9 / 16 = 41.
                int aw = Math.min(cardW - 8, (cardH - 20) * 16 / 9), ah = aw * 9 / 16;
                AsyncImage.draw(d, p, image.apply(card), sx + (cardW - aw) / 2, top + 5, aw, ah);
            } else caption = top + (cardH - 8) / 2;
            String text = d.ellipsize(label.apply(card), cardW - 6);
            d.centered(text, sx + cardW / 2, caption, prize ? p.text() : p.textSoft());
            if (decorator != null) decorator.draw(d, t, card, new Box("card", sx, top, cardW, cardH), prize);
        }
        d.endScissor();

        // marker: the only static thing on the strip
        int m = landed ? ringColor.applyAsInt(p) : p.primary();
        // Marker bars run above and below the card row, with 6 px caps at the top and bottom
        // edges.
        d.fill(cx - 1, y + 1, cx + 1, top - 1, m);
        d.fill(cx - 1, top + cardH + 1, cx + 1, y + h - 1, m);
        d.fill(cx - 3, y + 1, cx + 3, y + 3, m);
        d.fill(cx - 3, y + h - 3, cx + 3, y + h - 1, m);
    }
}
