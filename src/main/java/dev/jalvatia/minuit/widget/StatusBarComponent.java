package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

/**
 * A flat strip of marks, readouts and gauges: items laid in from the left and from the right, with an optional
 * centred text.
 */
public class StatusBarComponent extends BaseComponent {

    /** Space between the bar's edges and its first and last items. */
    public static final int PAD = 2;
    /** Space between neighbouring items. */
    public static final int GAP = 4;
    /** Line height of the small font. */
    private static final int FONT_H = 8;

    /** What one slot carries: one of a mark, a readout, or a gauge. */
    @Incubating
    public static final class Item {
        /**
         * Exactly one of these is set, by the factories below; width and drawItem test text, then
         * level, then art or icon.
         */
        private final IconArt art;
        private final Icon icon;
        private final Supplier<String> text;
        private final DoubleSupplier level;

        private Item(IconArt art, Icon icon, Supplier<String> text, DoubleSupplier level) {
            this.art = art;
            this.icon = icon;
            this.text = text;
            this.level = level;
        }
    }

    private final List<Item> left = new ArrayList<>();
    private final List<Item> right = new ArrayList<>();
    private Supplier<String> center = () -> "";

    /**
     * 0 stands for unset and falls back to the palette in render, so a colour of exactly 0 cannot
     * be chosen.
     */
    private int ink;
    private int fill;

    @Incubating
    public StatusBarComponent(Box box) {
        super(box);
    }

    @Incubating
    public static Item icon(Icon icon) {
        return new Item(null, icon, null, null);
    }

    @Incubating
    public static Item icon(IconArt art) {
        return new Item(art, null, null, null);
    }

    @Incubating
    public static Item text(String text) {
        return new Item(null, null, () -> text, null);
    }

    @Incubating
    public static Item text(Supplier<String> text) {
        return new Item(null, null, text, null);
    }

    @Incubating
    public static Item meter(DoubleSupplier level) {
        return new Item(null, null, null, level);
    }

    @Incubating
    public StatusBarComponent left(Item... items) {
        // List.of rejects a null item with a NullPointerException before anything is added.
        left.addAll(List.of(items));
        return this;
    }

    @Incubating
    public StatusBarComponent right(Item... items) {
        right.addAll(List.of(items));
        return this;
    }

    @Incubating
    public StatusBarComponent center(String text) {
        center = () -> text;
        return this;
    }

    @Incubating
    public StatusBarComponent center(Supplier<String> text) {
        center = text == null ? () -> "" : text;
        return this;
    }

    @Incubating
    public StatusBarComponent ink(int argb) {
        ink = argb;
        return this;
    }

    @Incubating
    public StatusBarComponent meterFill(int argb) {
        fill = argb;
        return this;
    }

    /** The height a mark can fill: the bar's height less a pixel on each side. */
    private int room() {
        // At least 1, so a bar 2 pixels tall or less still gives marks some room.
        return Math.max(1, h - 2);
    }

    /** A gauge's height: two thirds of the room, at least 4. */
    private int meterH() {
        // A 14-pixel bar has room 12 and gauges 8 tall; the floor of 4 can exceed the room in a
        // very short bar.
        return Math.max(4, room() * 2 / 3);
    }

    private IconArt art(Item item, Theme t) {
        return item.icon != null ? t.mark(item.icon) : item.art;
    }

    private static String text(Item item) {
        String out = item.text.get();
        return out == null ? "" : out;
    }

    /** The width an item draws, without the gap after it. */
    private int width(Draw d, Theme t, Item item) {
        if (item.text != null) {
            return d.width(text(item));
        }
        if (item.level != null) {
            // Twice as wide as tall, plus the one-pixel nub: a gauge 8 tall is 17 wide.
            return meterH() * 2 + 1;
        }
        IconArt art = art(item, t);
        // An item with no art takes no width but still gets the gap after it.
        return art == null ? 0 : Math.round(art.width() * ItemArt.scale(d, art, room()));
    }

    private void drawItem(Draw d, Theme t, Item item, int x, int ink, int fill) {
        if (item.text != null) {
            d.text(text(item), x, this.y + (h - FONT_H) / 2, ink);
            return;
        }

        if (item.level != null) {
            int bh = meterH();
            int bw = bh * 2;
            int by = this.y + (h - bh) / 2;
            float value = (float) Math.max(0, Math.min(1, item.level.getAsDouble()));
            t.frame().bar(d, t.palette(), x, by, bw, bh, value, fill);
            // a one-pixel nub on the gauge's right end, in the marks' ink
            int nub = Math.max(1, bh / 4);
            d.fill(x + bw, by + nub, x + bw + 1, by + bh - nub, ink);
            return;
        }

        ItemArt.inRow(d, t.palette(), art(item, t), x, this.y, h, room(), ink, active());
    }

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        Palette p = t.palette();
        int ink = this.ink != 0 ? this.ink : p.text();
        int fill = this.fill != 0 ? this.fill : p.good();

        int at = x + PAD;
        for (Item item : left) {
            drawItem(d, t, item, at, ink, fill);
            at += width(d, t, item) + GAP;
        }

        // laid in from the right edge, last item first
        int end = x + w - PAD;
        // Walking backwards keeps the list's order reading left to right, with the last item
        // against the right edge.
        for (int i = right.size() - 1; i >= 0; i--) {
            Item item = right.get(i);
            // This local shadows the bar's width until the loop ends; the centred text below reads
            // the field again.
            int w = width(d, t, item);
            drawItem(d, t, item, end - w, ink, fill);
            end -= w + GAP;
        }

        String c = center.get();
        // Nothing keeps the centre text clear of the side items; it is drawn last, so it lies over
        // them where they meet.
        if (c != null && !c.isEmpty()) {
            d.text(c, x + (w - d.width(c)) / 2, this.y + (h - FONT_H) / 2, ink);
        }
    }
}
