package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.theme.Palette;

/**
 * One run of text with its own colour, or a drawn icon, optionally set on a chip.
 *
 * <p>A span is a role (the palette names it) or a literal colour, never both: the record fixes
 * that at construction.
 */
public record Span(String text, Palette.Role role, int rgb, int style, IconArt icon, Palette.Role chip) {

    /**
     * ownColour needs a nonzero alpha. tint(int) and chip(String, int) OR in this byte, while
     * rgb() strips it, so rgb() spans do not count as own colour.
     */
    private static final int OWN = 0xFF000000;

    /**
     * A role always wins over a literal colour. Empty text is allowed and is what icon spans use;
     * null text is not.
     */
    public Span {
        if (text == null) {
            throw new IllegalArgumentException("text");
        }
        if (role != null) {
            // A role-painted run carries no literal colour.
            rgb = 0;
        }
    }

    /** A run painted in the given role. Null falls back to body text. */
    public static Span of(String text, Palette.Role role) {
        return new Span(text, role == null ? Palette.Role.TEXT : role, 0, 0, null, null);
    }

    /** A run in a literal RGB colour; any alpha byte is dropped. */
    public static Span rgb(String text, int rgb) {
        // Example: 0x80FF0000 becomes 0xFF0000.
        return new Span(text, null, rgb & 0xFFFFFF, 0, null, null);
    }

    /** A drawn icon with no text. */
    public static Span icon(IconArt icon) {
        if (icon == null) {
            throw new IllegalArgumentException("icon");
        }
        return new Span("", null, 0, 0, icon, null);
    }

    /** A drawn icon placed in a box of {@code iconSize}, clamped to 1..8. */
    @Incubating
    public static Span icon(IconArt icon, int iconSize) {
        if (icon == null) {
            throw new IllegalArgumentException("icon");
        }
        // Example: 12 becomes 8 and 0 becomes 1.
        int room = Math.max(1, Math.min(8, iconSize));
        return new Span("", null, 0, 0, new PlacedIcon(icon, room), null);
    }

    /** A check in the good role or a cross in the bad role. */
    @Incubating
    public static Span mark(boolean pass) {
        return new Span("", pass ? Palette.Role.GOOD : Palette.Role.BAD, 0, 0,
                new ThemedIcon(pass ? Icon.CHECK : Icon.CLOSE, null), null);
    }

    /** An amount written by the currency's own rule, beside the currency's coin icon. */
    @Incubating
    public static Span amount(Currency currency, long amount) {
        if (currency == null) {
            throw new IllegalArgumentException("currency");
        }
        return new Span(currency.text(amount), null, 0, 0, new ThemedIcon(Icon.COIN, currency), null);
    }

    /** Repaints an icon span in a palette role. */
    @Incubating
    public Span tint(Palette.Role role) {
        // Unlike of(), a null role is rejected here rather than falling back to text.
        if (icon == null || role == null) {
            throw new IllegalArgumentException("tint needs an icon span and a role");
        }
        return new Span(text, role, 0, style, icon, chip);
    }

    /** The literal twin of {@link #tint(Palette.Role)}: an icon span repainted in an opaque colour. */
    @Incubating
    public Span tint(int rgb) {
        if (icon == null) {
            throw new IllegalArgumentException("tint needs an icon span");
        }
        return new Span(text, null, OWN | rgb, style, icon, chip);
    }

    /** Text in an opaque literal colour on a chip in the section role. */
    @Incubating
    public static Span chip(String text, int rgb) {
        return new Span(text, null, OWN | rgb, 0, null, Palette.Role.SECTION);
    }

    /**
     * A chip coloured by which third of 1..{@code max} the clamped {@code level} falls in: good,
     * then link, then bad.
     */
    @Incubating
    public static Span level(String text, int level, int max) {
        if (max < 1) {
            throw new IllegalArgumentException("max");
        }
        // Example for max 9: levels 1-3 give 0, 4-6 give 1 and 7-9 give 2. With max 2, level 2
        // gives 3 / 2 = 1, so that range never reaches bad.
        int third = (Math.max(1, Math.min(max, level)) - 1) * 3 / max;
        // Goes to chip(String, Role), so the role fills the chip and the text stays body text.
        return chip(text, third == 0 ? Palette.Role.GOOD : third == 1 ? Palette.Role.LINK : Palette.Role.BAD);
    }

    /** The word in square brackets, painted in a role. */
    @Incubating
    public static Span bracketed(String word, Palette.Role role) {
        return of("[" + word + "]", role);
    }

    /** The word in square brackets, in a literal colour. */
    @Incubating
    public static Span bracketed(String word, int rgb) {
        return rgb("[" + word + "]", rgb);
    }

    /** Body text on a chip in {@code fill}; null falls back to the section role. */
    public static Span chip(String text, Palette.Role fill) {
        return new Span(text, Palette.Role.TEXT, 0, 0, null, fill == null ? Palette.Role.SECTION : fill);
    }

    /**
     * A run of inline key glyphs parsed from a template.
     *
     * @param template the keys template; must not be null or empty
     */
    public static Span keys(String template) {
        // An empty template is rejected as well as null.
        if (template == null || template.isEmpty()) {
            throw new IllegalArgumentException("template");
        }
        return new Span("", null, 0, 0, new InlineKeys(InputLine.parse(template)), null);
    }

    /** This span in bold. */
    public Span bold() {
        // Bit 0 is bold and bit 1 italic. ORing lets repeats and combinations stack.
        return new Span(text, role, rgb, style | 0b01, icon, chip);
    }

    /** This span in italic. */
    public Span italic() {
        return new Span(text, role, rgb, style | 0b10, icon, chip);
    }

    /** Recedes this span inside its line, so a value reads above its parenthetical context. */
    public Span dim() {
        // This drops any literal colour (rgb 0), so ownColour turns false, but the icon and chip
        // are kept.
        return new Span(text, Palette.Role.TEXT_FAINT, 0, style, icon, chip);
    }

    /** True for a drawn icon span. */
    public boolean isIcon() {
        return icon != null;
    }

    /** True for a text-on-chip run. */
    public boolean isChip() {
        return chip != null;
    }

    public boolean dimmed() {
        // Also true for a span made with of(text, TEXT_FAINT).
        return role == Palette.Role.TEXT_FAINT;
    }

    /** Whether this run carries its own colour, with alpha, rather than a theme role. */
    public boolean ownColour() {
        return role == null && (rgb & 0xFF000000) != 0;
    }
}
