package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.internal.RadialMath;
import dev.jalvatia.minuit.internal.Redraw;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

/**
 * A radial menu: a ring of item slots around the centre, aimed by direction. Click-to-select is the default,
 * hold-to-select picks when the held key goes up. Several pages are flipped by the side cards, the arrow keys
 * or the mouse wheel.
 *
 * @param <T> the slot payload
 */
public final class RadialComponent<T> extends BaseComponent {
    /** Draws one item into its slot. */
    @FunctionalInterface
    public interface Renderer<T> {
        /** The item, drawn in its slot's box; {@code hot} when it is aimed at. */
        void draw(Draw d, Theme theme, T item, Box slot, boolean hot);
    }

    /**
     * The items list is a copy made by the builder.
     */
    private record Page<T>(String title, List<T> items, Renderer<T> renderer) {}

    /** A release this soon after opening, with nothing aimed at, cancels. */
    private static final long TAP_MS = 150;
    private static final long SLIDE_MS = 160;
    private static final int CARD_W = 52;
    private int cardH = 20; // Rebound to theme.frame().buttonHeight() during render.
    private static final int GAP = 2;

    private static final int LIFT = 3;
    /** Minimum contrast of the resting ring fill against the surface. */
    private static final double REST_CONTRAST = 1.15;

    private final int radius, slotW, slotH;
    private final float deadZone;
    /** {@code page} is a valid index whenever the list is non-empty. */
    private final List<Page<T>> pages;
    private final Function<T, String> label;
    private final Function<T, IconArt> icon;
    private final Supplier<String> centerLabel;
    private final BooleanSupplier keyDown;
    private final Consumer<T> onPick;
    private final Runnable onCancel;
    private final Consumer<T> onHover;
    private final IntConsumer onPage;
    private final boolean dim;

    private int page;
    /**
     * -1 means nothing is aimed at.
     */
    private int selected = -1;
    /**
     * 0 is the left card, 1 the right card, -1 none.
     */
    private int hoveredCard = -1;
    private long openedAt;
    private boolean closed;
    /**
     * ±1 while the title slides after a flip, 0 once it has settled.
     */
    private int slideDir;
    private long slideStart;

    /**
     * Each run is {startX, endX exclusive, y, code}. A runsKey of MIN_VALUE forces a rebuild on
     * the first render.
     */
    private final List<int[]> runs = new ArrayList<>();
    private long runsKey = Long.MIN_VALUE;

    /** The caption band's outer height in pixels. */
    private static final int STRIP_H = 15;

    private RadialComponent(Builder<T> b) {
        super(b.area);
        this.radius = b.radius;
        this.slotW = b.slotW;
        this.slotH = b.slotH;
        this.deadZone = b.deadZone;
        // An immutable snapshot, so later builder calls do not affect this menu.
        this.pages = List.copyOf(b.pages);
        this.label = b.label;
        this.icon = b.icon;
        this.centerLabel = b.centerLabel;
        this.keyDown = b.keyDown;
        this.onPick = b.onPick;
        this.onCancel = b.onCancel;
        this.onHover = b.onHover;
        this.onPage = b.onPage;
        this.dim = b.dim;
        // Wraps any start index: -1 with 3 pages starts on page 2.
        this.page = pages.isEmpty() ? 0 : Math.floorMod(b.startPage, pages.size());
        // Arms the tap window from construction.
        open();
    }

    public static <T> Builder<T> builder(Box area, int radius) {
        return new Builder<>(area, radius);
    }

    /** Re-arms the menu and clears the selection. */
    public void open() {
        openedAt = BaseComponent.clock().getAsLong();
        closed = false;
        selected = -1;
    }

    /** The current page's index, 0-based; {@link #turnPage(int)}, the side cards, keys and wheel change it. */
    public int page() {
        return page;
    }

    /** What the cursor is aimed at, or null when nothing is. */
    public T selected() {
        List<T> items = items();
        return selected >= 0 && selected < items.size() ? items.get(selected) : null;
    }

    private List<T> items() {
        return pages.isEmpty() ? List.of() : pages.get(page).items();
    }

    // Geometry, centred in the component's box.

    private int cx() {
        return x + w / 2;
    }

    private int cy() {
        return y + h / 2;
    }

    private int inner() {
        // Inner and outer are the radius minus and plus half the larger slot side. Radius 60 with
        // 44x24 slots gives 38 and 82.
        return radius - Math.max(slotW, slotH) / 2;
    }

    private int outer() {
        return radius + Math.max(slotW, slotH) / 2;
    }

    /** A slot's box: the advance starts at {@code -90} degrees so slot 0 reads up. */
    private Box slot(int i, int n, boolean hot) {
        // Screen y points down, so angles advance clockwise. With n = 4, the slots sit up, right,
        // down and left. A hot slot moves LIFT pixels outward.
        double angle = Math.toRadians(-90 + i * (360.0 / n));
        double mid = (inner() + outer()) / 2.0 + (hot ? LIFT : 0);
        int ox = cx() + (int) Math.round(mid * Math.cos(angle));
        int oy = cy() + (int) Math.round(mid * Math.sin(angle));
        return new Box("slot", ox - slotW / 2, oy - slotH / 2, slotW, slotH);
    }

    private Box card(int side) {
        // Cards sit 8 px beyond the lifted ring; side 0 is on the left.
        int reach = outer() + LIFT + 8;
        int left = side == 0 ? cx() - reach - CARD_W : cx() + reach;
        return new Box("card", left, cy() - cardH / 2, CARD_W, cardH);
    }

    private void aim(int mx, int my) {
        int before = selected;
        hoveredCard = -1;
        if (pages.size() > 1) {
            for (int side = 0; side < 2; side++)
                if (card(side).contains(mx, my)) hoveredCard = side;
        }
        int n = items().size();
        double dx = mx - cx(), dy = my - cy();
        // A hovered card or the dead zone clears the aim. onHover fires only on a change to a real
        // item, never when the aim is lost.
        if (hoveredCard >= 0 || n == 0 || RadialMath.inDeadZone(dx, dy, radius, deadZone))
            selected = -1;
        else selected = RadialMath.sector(dx, dy, n);
        if (selected != before && selected >= 0) onHover.accept(items().get(selected));
    }

    private void turn(int dir) { // dir -1 comes from the left card
        if (pages.size() <= 1) return;
        page = RadialMath.pageStep(page, -dir, pages.size());
        selected = -1;
        slideDir = dir;
        slideStart = BaseComponent.clock().getAsLong();
        BaseComponent.sound().tap();
        onPage.accept(page);
    }

    /** Closes the menu: picks the aimed item, or cancels when nothing is aimed at or a card is hovered. */
    public void release() {
        // Guards against a second pick or cancel: each open() allows exactly one of them.
        if (closed) return;
        closed = true;
        T item = selected();
        if (hoveredCard < 0 && item != null) onPick.accept(item);
        else onCancel.run();
    }

    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        // The side cards follow the theme's button height.
        cardH = theme.frame().buttonHeight();
        // Aiming is recomputed every frame, so hold mode follows the cursor without clicks.
        aim(mx, my);
        Palette p = theme.palette();
        if (dim) d.fill(x, y, x + w, y + h, p.shadow());
        List<T> items = items();
        int n = items.size();
        // Null only with no pages; then n is 0 and the loop never calls it.
        Renderer<T> renderer = pages.isEmpty() ? null : pages.get(page).renderer();

        ring(d, p, n);
        for (int i = 0; i < n; i++) {
            boolean hot = i == selected;
            renderer.draw(d, theme, items.get(i), slot(i, n, hot), hot);
        }

        disc(d, p);
        T item = selected();
        String middle = item != null ? label.apply(item) : centerLabel.get();
        // Ellipsize to the dead zone's diameter.
        int room = (int) (radius * deadZone * 2) - 4;
        String shown = d.ellipsize(middle, room);
        d.centered(shown, cx(), cy() - 4, item != null ? p.text() : p.bad());

        strip(d, theme);

        if (pages.size() > 1) {
            for (int side = 0; side < 2; side++) { // left card, then right card
                Box card = card(side);
                theme.frame()
                        .button(d, p, card.x(), card.y(), card.w(), card.h(), null,
                        side == hoveredCard ? p.raisedHover() : p.raised(), Shapes.Relief.RAISED);
                // The neighbouring page's title, centred when it fits.
                Page<T> other = pages.get(Math.floorMod(page + (side == 0 ? -1 : 1), pages.size()));
                int fit = Math.min(d.width(other.title()), card.w() - 6);
                d.textIn(
                        other.title(),
                        new Box("card", card.x() + (card.w() - fit) / 2, card.y(), card.w() - 6, card.h()),
                        Shapes
                                .textFor(p, p.raisedText(), side == hoveredCard ? p.raisedHover() : p.raised()));
            }
        }
        // Hold mode: the key is polled every frame; once it is up, the menu picks or cancels.
        if (keyDown != null && !closed && !keyDown.getAsBoolean()) releaseOrTap();
    }

    private void ring(Draw d, Palette p, int n) {
        // The pixel runs are cached by item count, selection and centre.
        long key = ((long) n << 48) ^ ((long) (selected + 1) << 40) ^ ((long) cx() << 20) ^ cy();
        if (key != runsKey) {
            runsKey = key;
            runs.clear();
            int reach = outer() + LIFT;
            for (int py = cy() - reach; py <= cy() + reach; py++) {
                int start = 0, code = -1;
                // The extra column past the reach uses code -1, which flushes the row's last run.
                for (int px = cx() - reach; px <= cx() + reach + 1; px++) {
                    int c = px > cx() + reach
                            ? -1
                            : RadialMath.ring(
                            px + 0.5 - cx(), py + 0.5 - cy(), n, inner(), outer(), GAP, selected, LIFT);
                    if (c != code) {
                        // Code -1 lies outside the ring and is never stored.
                        if (code != -1) runs.add(new int[]{start, px, py, code});
                        start = px;
                        code = c;
                    }
                }
            }
        }

        // The resting fill walks from the surface toward the text colour until it stands out.
        int rest = p.surface() | 0xFF000000;
        // At most 25 steps of 0.04. A surface that already stands out is kept as is.
        for (float t = 0.04f; Shapes.contrast(rest, p.surface() | 0xFF000000) < REST_CONTRAST && t <= 1; t += 0.04f)
            rest = Shapes.mix(p.surface() | 0xFF000000, p.text() | 0xFF000000, t);
        for (int[] run : runs) {
            // A code packs slot * 4 + part: part 1 is the edge, 2 the shadow, anything else the
            // face.
            boolean hot = run[3] / 4 == selected;
            int face = hot ? p.primary() : rest;
            int color =
                    switch (run[3] % 4) {
                        case 1 -> hot ? Shapes.bevelDark(face) : p.surfaceEdge();
                        case 2 -> p.shadow();
                        default -> face;
                    };
            d.fill(run[0], run[2], run[1], run[2] + 1, color);
        }
    }

    /** The centre disc in the theme's well colour, inside a one-pixel edge, filled by scanlines. */
    private void disc(Draw d, Palette p) {
        // Capped at inner() - 3 so the disc stays clear of the slots. The edge colour fills radius
        // r, then the well fills r - 1, leaving a one-pixel rim.
        double r = Math.min(radius * deadZone, inner() - 3);
        discFill(d, r, p.wellEdge());
        discFill(d, r - 1, p.well());
    }

    private void discFill(Draw d, double r, int color) {
        for (int row = (int) -Math.ceil(r); row < Math.ceil(r); row++) {
            // Each row is sampled at its pixel centre, and the half-width is rounded.
            double dy = row + 0.5;
            if (Math.abs(dy) >= r) continue;
            int half = (int) Math.round(Math.sqrt(r * r - dy * dy));
            d.fill(cx() - half, cy() + row, cx() + half, cy() + row + 1, color);
        }
    }

    /** The caption band above the ring: the current page's title, slid on flip, flanked by arrows. */
    private void strip(Draw d, Theme theme) {
        Palette p = theme.palette();
        if (pages.size() <= 1) return;
        String title = pages.get(page).title();
        int titleW = d.width(title);
        int stripY = cy() - outer() - LIFT - 16;
        int bandW = titleW + 40;
        // The band behind the title.
        theme.frame().section(d, p, cx() - bandW / 2, stripY - 3, bandW, STRIP_H);

        // k runs from 0 to 1 over SLIDE_MS; reduced motion jumps straight to 1. While below 1,
        // another frame is requested.
        float k = BaseComponent.reducedMotion() ? 1 : RadialMath.slide(slideStart, Redraw.quietClock(), SLIDE_MS);
        if (k < 1) Redraw.ask();
        // A titleW of 40, k of 0.5 and direction 1 shift the title by 0.5 * (20 + 40) = 30 px.
        int shift = slideDir == 0 ? 0 : Math.round(slideDir * (1 - k) * (titleW / 2f + 40));
        if (k >= 1) slideDir = 0;
        // Clips the sliding title to the band; the arrows are drawn unclipped and move with it.
        d.scissor(cx() - bandW / 2, stripY - 3, cx() + bandW / 2, stripY - 3 + STRIP_H);
        d.centered(title, cx() + shift, stripY, p.text());
        d.endScissor();
        if (pages.size() > 1) {
            int gap = titleW / 2 + 12;
            d.text("<", cx() + shift - gap - 4, stripY, p.textSoft());
            d.text(">", cx() + shift + gap, stripY, p.textSoft());
        }
    }

    /** The held key went up, or a click landed: pick or cancel. */
    private void releaseOrTap() {
        if (closed) return;
        // A quick release with nothing aimed at and no card hovered cancels right away.
        if (selected < 0 && hoveredCard < 0 && BaseComponent.clock().getAsLong() - openedAt < TAP_MS) {
            closed = true;
            onCancel.run();
            return;
        }
        release();
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // In click mode a left click re-arms the menu.
        if (keyDown == null && button == 0) closed = false;
        if (closed || button != 0) return false;
        aim((int) mx, (int) my);
        if (hoveredCard >= 0) {
            // A card click flips the page and never picks.
            turn(hoveredCard == 0 ? -1 : 1);
            return true;
        }
        if (keyDown == null) releaseOrTap();
        return true;
    }

    /**
     * Flips one page toward the next ({@code dir > 0}) or previous ({@code dir < 0}). A no-op for a single page,
     * for {@code dir == 0}, or after a hold-mode menu closed.
     */
    public boolean turnPage(int dir) {
        // A closed click-mode menu can still flip pages.
        if ((closed && keyDown != null) || pages.size() <= 1 || dir == 0) return false;
        turn(dir > 0 ? 1 : -1);
        return true;
    }

    /** Right flips to the next page, left to the previous. */
    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        if (key != InputKey.LEFT && key != InputKey.RIGHT) return false;
        return turnPage(key == InputKey.RIGHT ? 1 : -1);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        if ((closed && keyDown != null) || pages.size() <= 1 || amount == 0) return false;
        // Positive amounts flip back, the same as the left card.
        turn(amount > 0 ? -1 : 1); // up flips back
        return true;
    }

    public static final class Builder<T> {
        private final Box area;
        private final int radius;

        private final List<Page<T>> pages = new ArrayList<>();
        private int slotW = 44, slotH = 24;
        private float deadZone = 0.45f;
        private int startPage;
        private Function<T, String> label = String::valueOf;
        private Function<T, IconArt> icon;
        private Supplier<String> centerLabel = () -> "";
        private BooleanSupplier keyDown;
        private Consumer<T> onPick = t -> {};
        private Runnable onCancel = () -> {};
        private Consumer<T> onHover = t -> {};
        private IntConsumer onPage = i -> {};
        private boolean dim = true;

        private Builder(Box area, int radius) {
            this.area = area;
            this.radius = radius;
        }

        /** Adds a page drawn by {@code renderer}. */
        public Builder<T> page(String title, List<T> items, Renderer<T> renderer) {
            // Copies the items, so a null list or a null item fails here.
            pages.add(new Page<>(title, List.copyOf(items), renderer));
            return this;
        }

        /** Adds a page drawn as icons, or labels where an item has no icon, in one ink. */
        public Builder<T> page(String title, List<T> items) {
            return page(title, items, (d, theme, item, slot, hot) -> {
                int color = hot ? theme.palette().primaryText() : theme.palette().text();
                // Without an icon function every item shows its label; an item whose icon is null
                // falls back to its label.
                IconArt glyph = icon == null ? null : icon.apply(item);
                if (glyph == null) d.textIn(label.apply(item),
                        new Box("label", slot.x() + 2, slot.y(), slot.w() - 4, slot.h()), color);
                else d.icon(glyph, slot.x() + (slot.w() - glyph.width()) / 2,
                        slot.y() + (slot.h() - glyph.height()) / 2, color);
            });
        }

        /** Icons for the {@link #page(String, List) default page renderer}. */
        public Builder<T> icon(Function<T, IconArt> icon) {
            this.icon = icon;
            return this;
        }

        /** The box each item's renderer draws into (default 44x24). */
        public Builder<T> slot(int width, int height) {
            slotW = width;
            slotH = height;
            return this;
        }

        /** The centre dead zone as a fraction of the radius (default 0.45); it also bounds the centre label. */
        public Builder<T> deadZone(float fraction) {
            deadZone = fraction;
            return this;
        }

        /** The initial page's index (wrapped to the page count). */
        public Builder<T> startPage(int index) {
            startPage = index;
            return this;
        }

        /** Item labels for the centre readout and the default renderer. */
        public Builder<T> label(Function<T, String> name) {
            label = name;
            return this;
        }

        /** The no-selection centre readout, computed each frame. */
        public Builder<T> centerLabel(Supplier<String> text) {
            centerLabel = text;
            return this;
        }

        /** Hold-to-select: the supplier reports whether the key is still down, polled every frame. */
        public Builder<T> holdToSelect(BooleanSupplier down) {
            keyDown = down;
            return this;
        }

        /** Click-to-select (the default): a click picks or cancels. */
        public Builder<T> clickToSelect() {
            keyDown = null;
            return this;
        }

        /** Called once with the picked item. */
        public Builder<T> onPick(Consumer<T> action) {
            onPick = action;
            return this;
        }

        /** Called once when the menu is dismissed without a pick. */
        public Builder<T> onCancel(Runnable action) {
            onCancel = action;
            return this;
        }

        /** Observes each newly aimed-at item. */
        public Builder<T> onHover(Consumer<T> action) {
            onHover = action;
            return this;
        }

        /** Observes page flips with the new page index. */
        public Builder<T> onPage(IntConsumer action) {
            onPage = action;
            return this;
        }

        /** Dim the scene behind the ring - on by default. */
        public Builder<T> dim(boolean on) {
            dim = on;
            return this;
        }

        public RadialComponent<T> build() {
            return new RadialComponent<>(this);
        }
    }
}
