package dev.jalvatia.minuit.client;

import dev.jalvatia.minuit.Internal;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

/**
 * {@link Theme} to the tooltip style {@link Identifier} naming it, and back. Minting is idempotent
 * and capped: once the table is full it is cleared wholesale before the next theme is added.
 */
@Internal
public final class TipStyles {
    private static final String PREFIX = "tip/";
    /** Table size at which all minted ids are dropped. */
    private static final int MAX = 64;

    private static final List<Theme> THEMES = new ArrayList<>();
    private static final List<Identifier> IDS = new ArrayList<>();

    private TipStyles() {}

    /** Register (once) and return the id to feed a tooltip as its style. */
    static Identifier id(Theme theme) {
        int i = indexOf(theme);
        if (i < 0) {
            // At 64 entries everything is dropped and numbering restarts at tip/0, so an earlier
            // id may then name another theme or none.
            if (THEMES.size() >= MAX) { THEMES.clear(); IDS.clear(); }
            i = THEMES.size();
            THEMES.add(theme);
            // The path is the prefix plus the table index; for example the third theme gets
            // minuit:tip/2, which theme() parses back.
            IDS.add(Identifier.fromNamespaceAndPath("minuit", PREFIX + i));
        }
        return IDS.get(i);
    }

    /** The theme a minted id names, else null. */
    public static Theme theme(Identifier style) {
        if (style == null || !"minuit".equals(style.getNamespace()) || !style.getPath().startsWith(PREFIX)) return null;
        try {
            int i = Integer.parseInt(style.getPath().substring(PREFIX.length()));
            // A number past the table, as after a clear, gives null like a non-numeric suffix.
            return i >= 0 && i < THEMES.size() ? THEMES.get(i) : null;
        } catch (NumberFormatException e) { return null; }
    }

    /** Identity first, then equality. */
    private static int indexOf(Theme theme) {
        // The identity pass matches the same instance without equals; indexOf then falls back to
        // equality.
        for (int i = 0; i < THEMES.size(); i++) if (THEMES.get(i) == theme) return i;
        return THEMES.indexOf(theme);
    }
}
