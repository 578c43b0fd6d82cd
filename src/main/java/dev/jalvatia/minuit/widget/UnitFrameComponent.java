package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.MotionStyle;
import dev.jalvatia.minuit.draw.AsyncImage;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;

/**
 * A unit row: a head (avatar, skin or item icon), a name with an optional right-aligned tag, and any number of
 * gauges below. The loss trail is opt-in.
 */
@Incubating
public class UnitFrameComponent extends BaseComponent {

    /**
     * Inset of the head from the row's left edge, and of the text from its right edge.
     */
    private static final int PAD = 2;
    private static final int GAP = 3;    // between the head and the text, and between name and tag
    private static final int BAR_H = 4;
    private static final int BAR_GAP = 1;
    private static final int VEIL = 160; // alpha of the veil over an offline or inactive row
    private static final String[] CROWN = {
            "# # #",
            "#####",
            "#####"
    };

    /** One gauge plus its trail. */
    private static final class Bar {
        float value;
        /**
         * An explicit argb of 0 can therefore never be set; it falls back to the ordered ink.
         */
        int color;            // 0: the ink by order
        final BarTrail trail;

        Bar(float value, int color) {
            this.value = value;
            this.color = color;
            // The trail starts at the gauge's first value, so a new gauge has nothing to drain
            // from.
            this.trail = new BarTrail(value);
        }
    }

    private String name;
    private String tag = "";
    private AsyncImage skin;
    private IconArt picture; // an item in place of the head: either this or the skin, never both
    private final List<Bar> bars = new ArrayList<>();
    private boolean leader;
    private boolean selected;
    private boolean offline;
    private boolean down;
    private boolean lossTrail;
    private Runnable onClick;

    @Incubating
    public UnitFrameComponent(Box box, String name) {
        super(box);
        this.name = name == null ? "" : name;
    }

    /** The unit's name; it gets whatever width the tag leaves. */
    @Incubating
    public UnitFrameComponent name(String name) {
        this.name = name == null ? "" : name;
        return this;
    }

    @Incubating
    public String name() {
        return name;
    }

    /** A short right-aligned label, shortened to at most half the text room. */
    @Incubating
    public UnitFrameComponent tag(String tag) {
        this.tag = tag == null ? "" : tag;
        return this;
    }

    /** A player skin for this unit's head. Clears any {@link #picture}. */
    @Incubating
    public UnitFrameComponent skin(AsyncImage skin) {
        this.skin = skin;
        this.picture = null;
        return this;
    }

    /** An item icon for the head. Clears any {@link #skin}. */
    @Incubating
    public UnitFrameComponent picture(IconArt picture) {
        this.picture = picture;
        this.skin = null;
        return this;
    }

    /** Sets gauge {@code index} to {@code value} (0..1: health, mana, hunger, stamina, progress...). Bars take the
     *  roles bad, accent, good by order; {@link #bar(int, float, int)} overrides the ink. */
    @Incubating
    public UnitFrameComponent bar(int index, float value) {
        if (index < 0) {
            return this;
        }
        // Grows the list with empty gauges up to the index. For example, bar(3, v) on an empty
        // frame adds four, and the first three read 0 with their ordered ink.
        while (bars.size() <= index) {
            bars.add(new Bar(0, 0));
        }
        // NaN would pass through min and max unchanged, so any non-finite value is stored as 0
        // instead.
        bars.get(index).value = Float.isFinite(value) ? Math.max(0, Math.min(1, value)) : 0;
        return this;
    }

    @Incubating
    public UnitFrameComponent bar(int index, float value, int argb) {
        bar(index, value);
        // A negative index created no entry above, so reading it here would throw.
        if (index >= 0) {
            bars.get(index).color = argb;
        }
        return this;
    }

    /** The gauge's current value, clamped; 0 out of range. */
    @Incubating
    public float bar(int index) {
        return index >= 0 && index < bars.size() ? bars.get(index).value : 0;
    }

    /** How many gauges the frame holds. */
    @Incubating
    public int barCount() {
        return bars.size();
    }

    /** Let every gauge drain with a delayed trail instead of a hard edge. Off by default. */
    @Incubating
    public UnitFrameComponent lossTrail(boolean on) {
        this.lossTrail = on;
        return this;
    }

    /** The leader's crown above the head; stacks with {@link #selected}. */
    @Incubating
    public UnitFrameComponent leader(boolean leader) {
        this.leader = leader;
        return this;
    }

    /** An accent ring around the row. */
    @Incubating
    public UnitFrameComponent selected(boolean selected) {
        this.selected = selected;
        return this;
    }

    /** The ghost flag: the row stays, veiled over. */
    @Incubating
    public UnitFrameComponent offline(boolean offline) {
        this.offline = offline;
        return this;
    }

    /** The incapacitated state: a solid plate instead of the head, the name faint and every gauge empty. */
    @Incubating
    public UnitFrameComponent down(boolean down) {
        this.down = down;
        return this;
    }

    /** Makes the whole row one pressable target; without it the frame is a display. */
    @Incubating
    public UnitFrameComponent onClick(Runnable onClick) {
        this.onClick = onClick;
        return this;
    }

    @Override
    public UnitFrameComponent active(boolean active) {
        super.active(active);
        return this;
    }

    @Override
    public UnitFrameComponent tooltip(String... lines) {
        super.tooltip(lines);
        return this;
    }

    /** Side of the square head: the row height less 4 px, at least 8. */
    int headSide() {
        // A 20 px row gets a 16 px head. Under 8 px of height the head stays 8 and overhangs the
        // row.
        return Math.max(8, h - 4);
    }

    /** Top of gauge {@code index} when {@code count} of them stack under the name: 5 px tall when alone, 4 when
     *  stacked, one pixel apart. */
    static int barTop(int top, int index, int count) {
        // With three gauges the tops are top, top+5 and top+10. A single gauge only ever uses
        // index 0.
        return top + index * ((count == 1 ? BAR_H + 1 : BAR_H) + BAR_GAP);
    }

    /** A gauge's ink: its own {@link #bar(int, float, int) color}, or else by order: bad, accent, then good for
     *  every further gauge. */
    private int barColor(Palette p, int index) {
        int own = bars.get(index).color;
        if (own != 0) {
            return own;
        }
        switch (index) {
            case 0: return p.bad();
            case 1: return p.accent();
            default: return p.good();
        }
    }

    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        Palette p = theme.palette();
        FrameStyle frame = theme.frame();
        // Decides whether the head is painted in its full look or its dimmed one.
        boolean live = active() && !offline;
        // Hover or keyboard tint under the whole row, only while it is clickable.
        boolean lit = onClick != null && active() && (hovered || keyboardOn());
        if (lit) {
            frame.row(d, p, x, y, w, h, RowLook.tint(p, 1f));
        }
        if (selected) {
            // An accent rim around the row.
            frame.plate(d, p, x, y, w, h, 0, p.accent());
        }
        int side = headSide();
        int hx = x + PAD;
        // A 20 px row with a 16 px head puts the head 2 px below the row's top.
        int hy = y + (h - side) / 2; // the head centres vertically in the row
        // Down: a solid plate, no border, replaces the head.
        if (down) {
            frame.plate(d, p, hx, hy, side, side, FormLook.disabledFace(p), 0);
        } else if (picture != null) {
            // An item sits in a pressed well, inset by one pixel.
            frame.well(d, p, hx, hy, side, side, false);
            ItemArt.fit(d, p, picture, hx + 1, hy + 1, side - 2, p.text(), live);
        } else {
            // The avatar: initials and face colour from the name, or the skin when one is set.
            AvatarComponent.paint(d, theme, AvatarComponent.initialsOf(this.name),
                    AvatarComponent.faceOf(p, this.name), skin, live, hx, hy, side);
        }
        if (leader) {
            // The crown is 5 px wide and 3 tall. With cy two pixels above the head, its bottom row
            // overlaps the head's top pixel.
            int cx = hx + (side - CROWN[0].length()) / 2;
            int cy = hy - 2;
            for (int r = 0; r < CROWN.length; r++) {
                for (int c = 0; c < CROWN[r].length(); c++) {
                    if (CROWN[r].charAt(c) == '#') {
                        d.fill(cx + c, cy + r, cx + c + 1, cy + r + 1, p.warn());
                    }
                }
            }
        }
        // The tag takes at most half the text room, right-aligned; the name is shortened to what is left.
        int left = hx + side + GAP;
        int right = x + w - PAD;
        // Only inactive or down dims the name. An offline name keeps full ink and is veiled below.
        int nameInk = active() && !down ? p.text() : p.textFaint();
        int ty = y + PAD;
        int room = right - left;
        if (!tag.isEmpty()) {
            // The tag is cut to half the room, but the name loses only the tag's real width plus
            // GAP. With room 100 and a 20 px tag, the name gets 77.
            String shownTag = d.ellipsize(tag, Math.max(0, room / 2));
            int tw = d.width(shownTag);
            d.text(shownTag, right - tw + 1, ty, p.textFaint());
            // This can go negative in a narrow row; the clamp below then shortens the name to
            // nothing.
            room -= tw + GAP;
        }
        d.text(d.ellipsize(name, Math.max(0, room)), left, ty, nameInk);

        // Gauges start one pixel below the 8 px name line.
        int barsTop = ty + 8 + 1;
        int count = bars.size();
        // One timestamp per frame, not one per gauge.
        long now = clock().getAsLong();
        MotionStyle motion = motion();
        for (int i = 0; i < count; i++) {
            Bar bar = bars.get(i);
            // The trail is fed 0 too, so with the loss trail on a unit going down drains visibly.
            float value = down ? 0 : bar.value; // a downed unit's gauges read empty
            // The trail is fed every frame; it only animates while the loss trail is on.
            bar.trail.set(value, now, lossTrail ? motion : MotionStyle.NONE);
            int by = barTop(barsTop, i, count);
            int bh = count == 1 ? BAR_H + 1 : BAR_H; // a single gauge is one pixel thicker
            // The frame's bottom edge is y + h. A gauge that would cross it stops drawing for
            // itself and every gauge after it.
            if (by + bh > y + h) {
                break; // more gauges than the frame holds: the rest are not drawn
            }
            int color = barColor(p, i);
            frame.bar(d, p, left, by, Math.max(0, right - left), bh, value, color,
                    bar.trail.at(now, lossTrail ? motion : MotionStyle.NONE), BarTrail.shade(p, color));
        }

        // An offline or inactive row is veiled with the surface colour.
        if (offline || !active()) {
            // The veil is drawn last so it covers the head, crown, text and gauges alike. VEIL is
            // 160 of 255 alpha.
            d.fill(x, y, x + w, y + h, Shapes.alpha(FormLook.surface(p), VEIL));
        }
    }

    boolean clickable() {
        return onClick != null;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only button 0 counts, and only while the row is shown, active and under the pointer.
        if (onClick != null && visible() && active() && button == 0 && isOver(mx, my)) {
            BaseComponent.click();
            onClick.run();
            return true;
        }
        return false;
    }

    @Override
    protected boolean navigable() {
        return onClick != null && active();
    }

    @Override
    protected boolean activate() {
        // The keyboard path uses the same checks as a click, less pointer and button.
        if (onClick != null && active()) {
            BaseComponent.click();
            onClick.run();
            return true;
        }
        return false;
    }
}
