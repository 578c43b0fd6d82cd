package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.theme.Palette;

import java.util.ArrayList;
import java.util.List;

/// A value next to the label saying what it measures, optionally with an icon and a pass/fail mark.
///
/// ```java
/// tip.text(TipStat.of("Yield", "158").iconAfter(IconArt.ITEM));
/// tip.text(TipStat.of("Skill", "3").icon(IconArt.NAV).good());
/// ```
///
/// Immutable; [#spans()] allocates on each call.
@Incubating
public final class TipStat {

    private final String label;
    private final String value;
    private final IconArt icon;
    /// null ⇒ the icon is not given a tint of its own.
    private final Palette.Role iconTint;
    private final boolean iconAfter;
    private final boolean valueFirst;
    /// null ⇒ the ink follows the value's sign.
    private final Palette.Role ink;
    /// null ⇒ no mark.
    private final Boolean mark;

    private TipStat(final String label, final String value, final IconArt icon, final Palette.Role iconTint,
                    final boolean iconAfter, final boolean valueFirst, final Palette.Role ink, final Boolean mark) {
        this.label = label;
        this.value = value;
        this.icon = icon;
        this.iconTint = iconTint;
        this.iconAfter = iconAfter;
        this.valueFirst = valueFirst;
        this.ink = ink;
        this.mark = mark;
    }

    /// A stat with no icon. `null` reads as empty.
    @Incubating
    public static TipStat of(final String label, final String value) {
        // Stored as "" so that spans() can call isEmpty() without a null check.
        return new TipStat(label == null ? "" : label, value == null ? "" : value, null, null, false, false, null, null);
    }

    /// The icon before the text, untinted.
    @Incubating
    public TipStat icon(final IconArt icon) {
        // Clears any earlier tint and places the icon before the text, even after iconAfter().
        return new TipStat(label, value, icon, null, false, valueFirst, ink, mark);
    }

    /// The icon before the text, tinted with the given role.
    @Incubating
    public TipStat icon(final IconArt icon, final Palette.Role tint) {
        return new TipStat(label, value, icon, tint, false, valueFirst, ink, mark);
    }

    /// The icon after the text, untinted.
    @Incubating
    public TipStat iconAfter(final IconArt icon) {
        // The icon after the text never carries a tint; any earlier tint is dropped.
        return new TipStat(label, value, icon, null, true, valueFirst, ink, mark);
    }

    /// The value before the label.
    @Incubating
    public TipStat valueFirst() {
        return new TipStat(label, value, icon, iconTint, iconAfter, true, ink, mark);
    }

    /// The value reads as a gain regardless of its sign.
    @Incubating
    public TipStat good() {
        // good(), bad() and plain() all set the same field, so the last one called wins.
        return new TipStat(label, value, icon, iconTint, iconAfter, valueFirst, Palette.Role.GOOD, mark);
    }

    /// The value reads as a loss regardless of its sign.
    @Incubating
    public TipStat bad() {
        return new TipStat(label, value, icon, iconTint, iconAfter, valueFirst, Palette.Role.BAD, mark);
    }

    /// The value is drawn in plain text ink regardless of its sign.
    @Incubating
    public TipStat plain() {
        return new TipStat(label, value, icon, iconTint, iconAfter, valueFirst, Palette.Role.TEXT, mark);
    }

    /// Adds a pass or fail mark after the stat.
    @Incubating
    public TipStat mark(final boolean pass) {
        return new TipStat(label, value, icon, iconTint, iconAfter, valueFirst, ink, pass);
    }

    /// The default quality rule: a leading `+` is a gain, a leading `-` or `−` before a digit is a
    /// loss, anything else is plain text.
    @Incubating
    public static Palette.Role signInk(final String value) {
        if (value == null || value.isEmpty()) return Palette.Role.TEXT;
        final char c = value.charAt(0);
        if (c == '+') return Palette.Role.GOOD;
        // Both the ASCII hyphen and U+2212 count as minus. "-3" is a loss, while "-" alone or "-x"
        // is plain. A lone "+" still counts as a gain.
        if (c == '-' || c == '\u2212') {
            return value.length() > 1 && Character.isDigit(value.charAt(1)) ? Palette.Role.BAD : Palette.Role.TEXT;
        }
        return Palette.Role.TEXT;
    }

    /// The spans this stat draws as; empty text spans are dropped.
    @Incubating
    public List<Span> spans() {
        final List<Span> out = new ArrayList<>(6);
        // Icons are drawn as 8-sized spans.
        final Span art = icon == null ? null
            : iconTint == null ? Span.icon(icon, 8) : Span.icon(icon, 8).tint(iconTint);
        if (art != null && !iconAfter) {
            out.add(art);
            out.add(Span.of(" ", Palette.Role.TEXT));
        }
        // An explicit ink from good(), bad() or plain() takes precedence over the sign rule.
        final Span v = Span.of(value, ink != null ? ink : signInk(value));
        final Span l = Span.of(label, Palette.Role.TEXT_SOFT);
        // the separating space only when both label and value have text
        final boolean both = !label.isEmpty() && !value.isEmpty();
        out.add(valueFirst ? v : l);
        if (both) out.add(Span.of(" ", Palette.Role.TEXT));
        out.add(valueFirst ? l : v);
        if (art != null && iconAfter) {
            out.add(Span.of(" ", Palette.Role.TEXT));
            out.add(art);
        }
        if (mark != null) {
            out.add(Span.of(" ", Palette.Role.TEXT));
            out.add(Span.mark(mark));
        }
        // Icon and chip spans are kept even though they have no text. Single-space spans are not
        // empty, so they stay. Example: label "" and value "5" with a leading icon gives icon, "
        // ", "5".
        out.removeIf(s -> !s.isIcon() && !s.isChip() && s.text().isEmpty());
        return out;
    }

}
