package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.AmountFormat;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.TextMeasure;

import java.util.function.DoubleFunction;

/**
 * A toast as data: what to paint, painted by {@link ToastArt}.
 *
 * @param title {@code String} the headline; {@code null} becomes empty.
 * @param body {@code String} the supporting text; empty shows the title alone.
 * @param icon {@code IconArt} the icon drawn at the card's left; {@code null} for none.
 * @param millis {@code int} how long it stays (clamped to at least 500ms).
 * @param key {@code String} replace-by-key id.
 * @param stacked {@code boolean} a wrapping body shows the title over two body lines instead of crossfading.
 * @param count {@code ToastSpec.Count} a counting number under the title; {@code null} for none.
 * @param variant {@code AlertComponent.Variant} semantic tone; {@code null} for neutral.
 * @param width {@code int} card width in pixels, at least {@link ToastArt#MIN_W}; {@code 0} is the standard {@link ToastArt#W}.
 * @param keyHint {@code InputLine} a row painted under the text; {@code null} for none.
 * @param accent {@code int} the card's accent ARGB passed to the frame tint; {@code 0} for the theme accent.
 */
public record ToastSpec(String title, String body, IconArt icon, int millis, String key, boolean stacked,
        Count count, AlertComponent.Variant variant, int width, InputLine keyHint, int accent) {

    /** Duration of the count's roll-up. */
    public static final int COUNT_MS = 1200;
    /**
     * Display time used by of() and reward().
     */
    public static final int DEFAULT_MS = 5000;

    public ToastSpec(String title, String body, IconArt icon, int millis, String key,
                     boolean stacked, Count count, AlertComponent.Variant variant) {
        // width 0 means the standard W, and accent 0 means the theme accent.
        this(title, body, icon, millis, key, stacked, count, variant, 0, null, 0);
    }

    public ToastSpec(String title, String body, IconArt icon, int millis, String key,
                     boolean stacked, Count count, AlertComponent.Variant variant, int width) {
        this(title, body, icon, millis, key, stacked, count, variant, width, null, 0);
    }

    /**
     * A number that rolls up to {@code amount} over {@code ms}, then holds.
     *
     * @param amount {@code double} the number it rolls up to.
     * @param unit {@code String} the label after it; empty for no label.
     * @param ms {@code int} roll-up duration in ms; {@code 0} shows the number immediately.
     * @param format {@code DoubleFunction<String>} formats the current value; defaults to {@link AmountFormat#compact compact} of the rounded value.
     */
    @Incubating
    public record Count(double amount, String unit, int ms,
                        DoubleFunction<String> format) {
        public Count {
            // The unit check is isEmpty, so null must become "" to mean no label.
            unit = unit == null ? "" : unit;
            // A negative duration becomes 0, which shows the final number at once.
            ms = Math.max(0, ms);
            // The default rounds before formatting, so a fractional amount shows as a whole
            // number.
            format = format == null ? v -> AmountFormat.compact(Math.round(v)) : format;
        }

        public Count(long to, String unit, int ms) {
            this(to, unit, ms, null);
        }

        /** {@link #amount} rounded to a whole number. */
        public long to() {
            return Math.round(amount);
        }

        /**
         * The number showing {@code shownMs} into the roll-up: cubic ease-out over the value, formatted
         * through {@link #format} and followed by {@link #unit}.
         */
        public String textAt(long shownMs) {
            // ms == 0 skips the division. Otherwise f is clamped to [0, 1], so times before the
            // start and after the end are both safe.
            float f = ms == 0 ? 1f : Math.min(1f, Math.max(0f, shownMs / (float) ms));
            // Example: ms 1200 and shownMs 600 give f = 0.5, eased = 1 - 0.125 = 0.875, and an
            // amount of 1000 shows 875.
            float eased = 1f - (1f - f) * (1f - f) * (1f - f);
            // the end shows the exact amount rather than the eased float
            double now = f >= 1f ? amount : amount * eased;
            String n = format.apply(now);
            // A single space separates the number from a non-empty unit.
            return unit.isEmpty() ? n : n + " " + unit;
        }
    }

    public ToastSpec(String title, String body, IconArt icon, int millis, String key) {
        // This chain ends in the canonical constructor with width 0, no key hint and accent 0.
        this(title, body, icon, millis, key, false, null);
    }

    public ToastSpec(String title, String body, IconArt icon, int millis, String key,
                     boolean stacked, Count count) {
        this(title, body, icon, millis, key, stacked, count, null);
    }

    public ToastSpec {
        title = title == null ? "" : title;
        body = body == null ? "" : body;
        // Every wither goes through this constructor, so millis(100) is stored as 500.
        millis = Math.max(500, millis);
        // 0 or below means the standard width. 1 to 95 rises to MIN_W, so width(50) gives 96.
        width = width <= 0 ? 0 : Math.max(ToastArt.MIN_W, width);
    }

    /**
     * A plain toast shown for {@link #DEFAULT_MS}.
     *
     * @param title {@code String} the headline.
     * @param body {@code String} the supporting text.
     * @return the configured spec.
     */
    public static ToastSpec of(String title, String body) {
        return new ToastSpec(title, body, null, DEFAULT_MS, null);
    }

    /**
     * A reward toast: a title and icon over a number counting up.
     *
     * @param title {@code String} the headline.
     * @param icon {@code IconArt} the icon.
     * @param amount {@code long} whole amount the count finishes on.
     * @param unit {@code String} label after the number (empty for none).
     * @return the configured spec.
     */
    @Incubating
    public static ToastSpec reward(String title, IconArt icon, long amount, String unit) {
        // The body is empty, so the count layout shows the title over the number alone.
        return of(title, "").icon(icon).count(amount, unit);
    }

    /**
     * Fractional reward, as {@link #reward(String, IconArt, long, String)}.
     *
     * @param title {@code String} the headline.
     * @param icon {@code IconArt} the icon.
     * @param amount {@code double} the amount the count finishes on.
     * @param decimals {@code int} decimals shown.
     * @param unit {@code String} label after the number (empty for none).
     * @return the configured spec.
     */
    @Incubating
    public static ToastSpec reward(String title, IconArt icon, double amount, int decimals, String unit) {
        return of(title, "").icon(icon).count(amount, decimals, unit);
    }

    public ToastSpec icon(IconArt icon) {
        // Each wither builds a new instance, and ToastComponent treats a new instance as a new
        // toast that restarts its clock.
        return new ToastSpec(title, body, icon, millis, key, stacked, count, variant, width, keyHint, accent);
    }

    public ToastSpec millis(int ms) {
        return new ToastSpec(title, body, icon, ms, key, stacked, count, variant, width, keyHint, accent);
    }

    public ToastSpec key(String key) {
        return new ToastSpec(title, body, icon, millis, key, stacked, count, variant, width, keyHint, accent);
    }

    /**
     * Sets the semantic tone (its badge art and accent).
     *
     * @param variant {@code AlertComponent.Variant} semantic tone, or {@code null} for neutral.
     * @return the configured spec.
     */
    @Incubating
    public ToastSpec variant(AlertComponent.Variant variant) {
        return new ToastSpec(title, body, icon, millis, key, stacked, count, variant, width, keyHint, accent);
    }

    /**
     * Sets the card's own accent color, used for the frame tint.
     *
     * @param argb {@code int} the color; {@code 0} keeps the theme accent.
     * @return the configured spec.
     */
    @Incubating
    public ToastSpec accent(int argb) {
        return new ToastSpec(title, body, icon, millis, key, stacked, count, variant, width, keyHint, argb);
    }

    /**
     * Card width override; {@code 0} restores the standard {@link ToastArt#W}.
     *
     * @param width {@code int} card width in px ({@code 0} is the standard).
     * @return the configured spec.
     */
    @Incubating
    public ToastSpec width(int width) {
        return new ToastSpec(title, body, icon, millis, key, stacked, count, variant, width, keyHint, accent);
    }

    /**
     * The card's painted width: the explicit {@link #width} or the standard {@link ToastArt#W}.
     *
     * @return {@code int} card width in pixels.
     */
    @Incubating
    public int cardWidth() {
        return width == 0 ? ToastArt.W : width;
    }

    /**
     * The card's painted height, including a key hint; see {@link ToastArt#height}.
     *
     * @return {@code int} card height in pixels.
     */
    @Incubating
    public int cardHeight() {
        // Always counts the key hint, while a themeless draw leaves it out and paints at H.
        return ToastArt.height(TextMeasure.draw(), this, true);
    }

    /**
     * The key hint row painted under the text. {@code null}/empty clears it.
     *
     * @param template {@code String} the template for {@link InputLine#parse}, or {@code null}/empty to clear the hint.
     * @return the configured spec.
     */
    @Incubating
    public ToastSpec keyHint(String template) {
        // An empty template clears the hint instead of parsing an empty line.
        InputLine hint = template == null || template.isEmpty() ? null : InputLine.parse(template);
        return new ToastSpec(title, body, icon, millis, key, stacked, count, variant, width, hint, accent);
    }

    /**
     * A body wrapping to two or more lines shows the title over the body instead of crossfading.
     *
     * @param stacked {@code boolean} whether title and body are shown together.
     * @return the configured spec.
     */
    @Incubating
    public ToastSpec stacked(boolean stacked) {
        return new ToastSpec(title, body, icon, millis, key, stacked, count, variant, width, keyHint, accent);
    }

    /**
     * Adds a number counting up to {@code to} over {@link #COUNT_MS}.
     *
     * @param to {@code long} target whole value for the animated count.
     * @param unit {@code String} suffix shown after the number.
     * @return the configured spec.
     */
    @Incubating
    public ToastSpec count(long to, String unit) {
        // The default Count format rounds the value to a whole number.
        return new ToastSpec(title, body, icon, millis, key, stacked, new Count(to, unit, COUNT_MS), variant, width, keyHint, accent);
    }

    /**
     * Counts toward a fractional target with a fixed number of decimals.
     *
     * @param to {@code double} target value for the animated count.
     * @param decimals {@code int} decimals shown.
     * @param unit {@code String} suffix shown after the number.
     * @return the configured spec.
     */
    @Incubating
    public ToastSpec count(double to, int decimals, String unit) {
        // decimals goes only to the formatter. The amount itself is kept unrounded.
        return new ToastSpec(title, body, icon, millis, key, stacked,
                new Count(to, unit, COUNT_MS, v -> AmountFormat.compact(v, decimals)),
                variant, width, keyHint, accent);
    }
}
