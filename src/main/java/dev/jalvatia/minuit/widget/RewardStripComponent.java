package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;

/**
 * A terse, read-only reward line: a small label, a run of short entries and a packed row of item
 * slots sharing one quiet well.
 *
 * <p>Entries are build-ordered pieces: {@link #text(String, Palette.Role) text} for words,
 * {@link #amount(Currency, long) amount} for money (drawn through {@link PriceTag}), and
 * {@link #item(ItemView) item} for slot icons. Slots are packed from the right edge at their full
 * 18px; entries that no longer fit are dropped from the end, and hidden slots or entries are
 * announced as a {@code +N} tail whose hover lists them.
 *
 * <p>{@link #claimed(boolean)} greys the strip and draws a tick beside the label; a claimed strip
 * still answers hover tooltips.
 */
@Incubating
public class RewardStripComponent extends BaseComponent implements ItemSource {

    /** Preferred height. */
    public static final int HEIGHT = 24;

    /** The slot footprint. */
    static final int SLOT = 18;
    static final int SLOT_GAP = 2;

    private static final int PAD = 4;

    /** Air between the end of one entry and the start of the next. */
    private static final int GAP = 6;

    /**
     * Alpha of the well-coloured veil laid over claimed or inactive content.
     */
    private static final int VEIL = 0x90;

    private sealed interface Entry permits Text, Amount {}

    private record Text(IconArt icon, String text, Palette.Role role) implements Entry {}

    private record Amount(Currency currency, long amount) implements Entry {}

    private final List<Entry> entries = new ArrayList<>();
    private final List<ItemView> items = new ArrayList<>();
    private String label;
    private Words words;
    private boolean claimed;

    // Per-frame layout, reset at the top of each render.
    private final List<Box> entryBoxes = new ArrayList<>(); // one tip area per drawn entry
    private final List<String> entryFull = new ArrayList<>(); // an entry's full text for its tooltip, or null
    private final List<Box> slotBoxes = new ArrayList<>(); // one tip area per drawn slot
    private Box moreBox; // the slot tail's "+N" label, once one is drawn
    private Box entriesMoreBox; // the entry tail's "+N" (hover lists what didn't fit), once drawn
    private int entriesShown;

    /** A reward strip showing {@code box}, empty until content is added. */
    @Incubating
    public RewardStripComponent(Box box) {
        super(box);
    }

    /** The small heading drawn before the entries. */
    @Incubating
    public RewardStripComponent label(String label) {
        this.label = label;
        return this;
    }

    /** A {@code role}-tinted text entry. */
    @Incubating
    public RewardStripComponent text(String text, Palette.Role role) {
        return text(null, text, role);
    }

    /** A role-tinted text entry led by an optional icon; a null text becomes empty. */
    @Incubating
    public RewardStripComponent text(IconArt icon, String text, Palette.Role role) {
        // A null text is stored as "", so later width and equality checks never see null.
        entries.add(new Text(icon, text == null ? "" : text, role));
        return this;
    }

    /** A money entry drawn through {@link PriceTag}; a null currency adds nothing. */
    @Incubating
    public RewardStripComponent amount(Currency currency, long amount) {
        if (currency != null) entries.add(new Amount(currency, amount));
        return this;
    }

    /** Add one reward slot (a null item is skipped). */
    @Incubating
    public RewardStripComponent item(ItemView item) {
        if (item != null) items.add(item);
        return this;
    }

    /** Drop every entry and every item. */
    @Incubating
    public RewardStripComponent clear() {
        entries.clear();
        items.clear();
        return this;
    }

    /** Mark the reward as taken: the strip greys with a check by the label. */
    @Incubating
    public RewardStripComponent claimed(boolean claimed) {
        this.claimed = claimed;
        return this;
    }

    @Incubating
    public boolean claimed() {
        return claimed;
    }

    /** A defensive copy of the item slots. */
    @Incubating
    public List<ItemView> items() {
        return List.copyOf(items);
    }

    @Override
    public RewardStripComponent active(boolean active) {
        super.active(active); return this;
    }

    @Override
    public RewardStripComponent tooltip(String... lines) {
        super.tooltip(lines); return this;
    }

    @Override
    void words(Words words) { this.words = words; }

    /**
     * How many slots fit in {@code room} px, given the (+N) tail would take {@code moreW} when any
     * are hidden.
     *
     * <p>The rule is {@code n * SLOT + (n − 1) * SLOT_GAP ≤ room} once everything fits, and otherwise
     * {@code n * (SLOT + SLOT_GAP) + moreW ≤ room} (the extra SLOT_GAP is the air between the
     * tail and the first shown slot).
     */
    static int slotsShown(int room, int count, int moreW) {
        int all = count * SLOT + Math.max(0, count - 1) * SLOT_GAP;
        if (all <= room) return count;
        // Example: room 60, four slots, a 12px tail. All four need 4*18 + 3*2 = 78 > 60, so left =
        // 60 - 12 - 2 = 46 and (46 + 2) / 20 = 2 slots, because 2*20 + 12 = 52 fits and 3*20 + 12
        // = 72 does not.
        int left = room - moreW - SLOT_GAP;
        // A tail wider than the room makes left negative, and Java division truncates toward zero,
        // so (-30 + 2) / 20 is -1; the max keeps the result at 0 or more.
        return Math.max(0, Math.min(count, (left + SLOT_GAP) / (SLOT + SLOT_GAP)));
    }

    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        Palette p = theme.palette();
        FrameStyle frame = theme.frame();

        frame.well(d, p, x, y, w, h, false);

        // These are cleared before anything is drawn, so tooltipAt and itemAt only ever see boxes
        // from the latest frame.
        entryBoxes.clear(); entryFull.clear(); slotBoxes.clear();
        moreBox = null; entriesMoreBox = null;

        int ink = RowLook.ink(p, 0, false, true);
        int faint = RowLook.softInk(p, ink);
        int left = x + PAD;
        int right = x + w - PAD + 1;
        // This centres the 8px text line; a height of 24 gives y + 8.
        int textY = y + (h - 8) / 2;

        // The label, then the claimed tick just right of it.
        String head = BaseComponent.text(label, words, "minuit.reward.label", "Reward");
        if (!head.isEmpty()) {
            // The label gets at most a third of the width; a 120px strip gives it 40px.
            String shown = d.ellipsize(head, Math.max(0, w / 3));
            d.text(shown, left, textY, active() ? faint : p.textFaint());
            left += d.width(shown);
            if (claimed) {
                IconArt tick = theme.mark(Icon.CHECK);
                left += SLOT_GAP;
                tick.draw(d, left, y + (h - tick.height()) / 2, active() ? p.good() : faint, 1.0F);
                left += tick.width();
            }
            left += GAP;
        }
        int contentFrom = left; // where the veil starts, so the label band stays readable

        String more = ""; // the slot tail's drawn text — empty when every slot fit
        int shownSlots = items.size();
        if (!items.isEmpty()) {
            int room = right - left;
            // The tail is budgeted at the width of "+" and the full item count, the most it can
            // ever report, so the slots chosen here leave room for the tail drawn below.
            String worst = "+" + items.size();
            shownSlots = slotsShown(room, items.size(), d.width(worst));
            int sy = y + (h - SLOT) / 2;
            int sx = right - SLOT; // pack back-to-front from the right edge
            for (int i = shownSlots - 1; i >= 0; i--) {
                Box slot = new Box("slot", sx, sy, SLOT, SLOT);
                slotBoxes.add(0, slot); // inserting at the front keeps slotBoxes[i] ↔ items[i]
                sx -= SLOT + SLOT_GAP;
            }
            int slotsLeft = shownSlots == 0 ? right : slotBoxes.get(0).x(); // innermost shown slot's left
            if (shownSlots < items.size()) {
                more = "+" + (items.size() - shownSlots);
                int moreW = d.width(more);
                // The slot gap applies only when a shown slot sits to the tail's right. With no
                // slots shown, the tail ends at the band's right edge.
                int moreX = slotsLeft - (shownSlots > 0 ? SLOT_GAP : 0) - moreW;
                moreBox = new Box("more", moreX, y, moreW, h); // full-height band: a fat target
                slotsLeft = moreX;
            }
            // From here on, right marks the end of the entry band rather than the strip's edge.
            right = slotsLeft - GAP; // the text band ends short of the slots
        }

        // Measure the entries without painting to learn how many fit, then paint the fitting run.
        int fits = placeEntries(d, theme, left, right, textY, ink, false);
        if (fits == entries.size()) {
            placeEntries(d, theme, left, right, textY, ink, true);
        } else {
            // Leave room for the tail's number before committing to entries.
            int markW = d.width("+" + entries.size());
            // The drawing pass runs in the narrowed band, so it may place fewer entries than the
            // measuring pass counted. It records that count in entriesShown.
            int end = placeEntries(d, theme, left, right - markW - GAP, textY, ink, true);
            // This must follow the drawing call, because only that call sets entriesShown.
            String mark = "+" + (entries.size() - entriesShown);
            // end already includes the GAP after the last drawn entry, so the tail starts one gap
            // clear of it.
            entriesMoreBox = new Box("more", end, y, d.width(mark), h);
            d.text(mark, end, textY, faint);
        }

        for (int i = 0; i < slotBoxes.size(); i++) {
            Box slot = slotBoxes.get(i);
            // slotBoxes[i] matches items[i], and the shown slots are always the leading items, so
            // the hidden ones are the tail end of the list.
            ItemView item = items.get(i);
            boolean lit = hovered && active() && slot.contains(mx, my);
            SlotComponent.cell(d, theme, slot.x(), slot.y(), item, item.count(), null, lit, false);
        }
        if (!more.isEmpty()) d.text(more, moreBox.x(), textY, faint);

        // Claimed or disabled greys the content, slots included.
        if (claimed || !active()) {
            // With no label, contentFrom is x + PAD, so the veil starts at x + 1, just inside the
            // well. The min stops a wide label from pushing the veil's start past the right edge.
            int from = Math.min(contentFrom - PAD + 1, x + w - 1);
            d.fill(from, y + 1, x + w - 1, y + h - 1, Shapes.alpha(p.well(), VEIL));
        }
    }

    /**
     * Lay out (and, when {@code draw}, paint) the entries from {@code left} up to {@code right}.
     * Returns how many fit when measuring, or the x after the last drawn entry when drawing. An
     * amount too wide to fit is not started; text entries are ellipsized to the room left.
     */
    private int placeEntries(Draw d, Theme theme, int left, int right, int textY, int ink, boolean draw) {
        Palette p = theme.palette();
        int shown = 0;
        for (Entry e : entries) {
            int room = right - left;
            // An entry that would start at or past right is neither drawn nor counted.
            if (room <= 0) break;
            if (e instanceof Amount a) {
                int need = PriceTag.width(theme, a.currency(), a.amount());
                if (need > room) break; // all or nothing — a clipped number never ships
                int drawn = need;
                if (draw) {
                    // The entry advances by the width PriceTag reports having drawn, which the
                    // measuring pass takes to be need.
                    drawn = PriceTag.draw(
                            d, theme, a.currency(), a.amount(), left, y, h, p.valueInk());
                    entryBoxes.add(new Box("amount", left, y, drawn, h));
                    entryFull.add(fullText(a));
                }
                // The separator gap after a completed entry; the trailing one is harmless.
                left += drawn + GAP;
            } else if (e instanceof Text t) {
                int at = left;
                // A null role falls back to the strip's ordinary ink.
                int color = t.role() == null ? ink : p.get(t.role());
                if (t.icon() != null) {
                    // The icon is capped at two pixels under the strip height so it stays inside
                    // the well's edge, and at the room left so it stays inside the band.
                    int side = Math.min(Math.min(t.icon().height(), h - 2), room);
                    if (draw) ItemArt.fit(d, p, t.icon(), at, y + (h - side) / 2, side, color, true);
                    at = Math.min(at + side + SLOT_GAP, right);
                }
                // The text can ellipsize down to nothing but still counts as shown.
                String cut = d.ellipsize(t.text(), Math.max(0, right - at));
                int end = at + d.width(cut);
                if (draw) {
                    d.text(cut, at, textY, color);
                    // The tip box starts at left, so it covers the icon as well as the text.
                    entryBoxes.add(new Box("text", left, y, end - left, h));
                    // Only a trimmed text keeps a full form to reveal.
                    entryFull.add(cut.equals(t.text()) ? null : t.text());
                }
                left = end + GAP;
            }
            shown++;
        }
        // A drawing pass returns an x position, while a measuring pass returns a count.
        if (draw) {
            entriesShown = shown;
            return left;
        }
        return shown;
    }

    private static String fullText(Entry e) {
        if (e instanceof Amount a) return a.currency().text(a.amount()) + " " + a.currency().name();
        return ((Text) e).text();
    }

    /** The item under {@code (mx,my)} offers its name; the tails list hidden items and entries; a
     * trimmed entry offers its full text; otherwise the component's own tooltip. */
    @Override
    public List<String> tooltipAt(double mx, double my) {
        if (!visible() || !isOver(mx, my)) return null;
        for (int i = 0; i < slotBoxes.size(); i++) {
            if (slotBoxes.get(i).contains(mx, my)) return SlotComponent.nameTip(items.get(i));
        }
        if (moreBox != null && moreBox.contains(mx, my)) {
            List<String> names = new ArrayList<>();
            // The shown slots are the first slotBoxes.size() items, so every later item is one the
            // tail hid.
            for (int i = slotBoxes.size(); i < items.size(); i++) {
                ItemView item = items.get(i);
                // A count prefix appears only above one, giving "3 name" but just "name" for a
                // single item.
                names.add((item.count() > 1 ? item.count() + " " : "") + ItemArt.name(item));
            }
            return names;
        }
        if (entriesMoreBox != null && entriesMoreBox.contains(mx, my)) {
            List<String> left = new ArrayList<>();
            // Entries from entriesShown onward are the ones the last drawing pass left out.
            for (int i = entriesShown; i < entries.size(); i++) left.add(fullText(entries.get(i)));
            return left;
        }
        for (int i = 0; i < entryBoxes.size(); i++) {
            // An entry that was drawn whole has a null full text and falls through to the
            // component tooltip.
            if (entryBoxes.get(i).contains(mx, my) && entryFull.get(i) != null) return List.of(entryFull.get(i));
        }
        return super.tooltipAt(mx, my);
    }

    @Override
    public ItemView itemAt(double mx, double my) {
        // Hit tests use the slot boxes from the last render, so nothing answers before the first
        // frame.
        if (!visible()) return null;
        for (int i = 0; i < slotBoxes.size(); i++) {
            if (slotBoxes.get(i).contains(mx, my)) return items.get(i);
        }
        return null;
    }
}
