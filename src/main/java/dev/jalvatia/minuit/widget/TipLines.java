package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.draw.ItemView;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/// The plain-text lines of a [Tip], as a read-only list.
///
/// ```java
/// final TipLines lines = TipLines.of(tip);
/// ```
final class TipLines extends AbstractList<String> {

    private final List<String> lines;
    private ItemView item;
    /// Built lazily from the item when the lines were made from one.
    private Tip tip;

    TipLines(final Tip tip, final List<String> lines) {
        this.tip = tip;
        this.lines = lines;
    }

    /// Lines for an item: just its name, if it has one. The tip is built only when asked for.
    static TipLines item(final ItemView item, final String name) {
        // A null or empty name gives no lines. The item is kept so tip() can build the tip later.
        final TipLines out = new TipLines(null, name == null || name.isEmpty() ? List.of() : List.of(name));
        out.item = item;
        return out;
    }

    static TipLines of(final Tip tip) {
        final List<String> plain = new ArrayList<>();
        if (tip.title() != null) plain.add(tip.title());
        // The title comes first, then each text part in order. An item part adds its name only
        // while no line exists yet.
        for (final Tip.Part part : tip.parts()) {
            if (part instanceof final Tip.Text t) plain.add(t.text());
            else if (part instanceof final Tip.Item i && plain.isEmpty()) plain.add(ItemArt.name(i.item()));
        }
        // The copy cannot be modified, and AbstractList rejects writes, so the lines stay
        // read-only.
        return new TipLines(tip, List.copyOf(plain));
    }

    /// The tip these lines came from, built from the item on first ask.
    Tip tip() {
        // Built on the first call, then cached. A tip given to the constructor is returned as is.
        if (tip == null) tip = Tip.item(item);
        return tip;
    }

    @Override
    public String get(final int index) {
        return lines.get(index);
    }

    @Override
    public int size() {
        return lines.size();
    }

}
