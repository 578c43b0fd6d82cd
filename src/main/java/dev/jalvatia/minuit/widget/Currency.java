package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.theme.Theme;

import java.util.function.LongFunction;

/**
 * A currency for a wallet readout: its name, the {@link IconArt piece} drawn beside it and the way
 * its {@code long} amount is voiced. {@link #of} plus {@link #format(java.util.function.LongFunction)}
 * builds one in place.
 *
 * <p><b>Does NOT:</b> own an amount or formatter state — a value is stateless and safe to
 * share.</p>
 *
 * <p><b>Extension point:</b> none — it's data, not behaviour.</p>
 */
public record Currency(String name, IconArt icon, LongFunction<String> format) {
    /** A {@code null} name becomes empty; a {@code null} format falls back to {@link #grouped}. */
    public Currency {
        name = name == null ? "" : name;
        // A null format falls back to grouped, so text() never meets a null function.
        format = format == null ? Currency::grouped : format;
    }

    /** A currency with amounts in comma-separated groups of three. */
    public static Currency of(String name, IconArt icon) {
        return new Currency(name, icon, null);
    }

    /** The same currency with its amount voiced another way. */
    public Currency format(LongFunction<String> format) {
        return new Currency(name, icon, format);
    }

    /** {@code amount} in this currency's format. */
    public String text(long amount) {
        return format.apply(amount);
    }

    /**
     * The icon to draw: the configured {@link IconArt} verbatim, or, with none configured,
     * the theme's {@link Icon#COIN} mark (the plain coin glyph without a theme).
     */
    public IconArt icon(Theme theme) {
        if (icon != null) return icon;
        // A theme's coin mark wins over the bare glyph when a theme is given.
        return theme != null ? theme.mark(Icon.COIN) : Icon.COIN.glyph();
    }

    /** {@code 1,250,000}-style digit grouping, sign kept in front. */
    public static String grouped(long amount) {
        String digits = Long.toString(amount);
        // The sign is skipped by offset rather than negation, so Long.MIN_VALUE groups correctly.
        int start = amount < 0 ? 1 : 0;
        // The capacity leaves room for one comma per three characters.
        StringBuilder out = new StringBuilder(digits.length() + digits.length() / 3);
        out.append(digits, 0, start);
        int len = digits.length() - start;
        for (int i = 0; i < len; i++) {
            // A comma goes before each digit that starts a group of three counted from the right:
            // "1250000" gets commas before positions 1 and 4, giving "1,250,000".
            if (i > 0 && (len - i) % 3 == 0) out.append(',');
            out.append(digits.charAt(start + i));
        }
        return out.toString();
    }
}
