package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.theme.Palette;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

/// The border look of a [Tip]: a colour (a theme role, a raw RGB or a rarity hue), an optional
/// category name, a set of [Tip.Decor] looks and whether the item shines.
///
/// A frame is immutable; every modifier returns a new frame.
///
/// ```java
/// private static final TipFrame WRIT = TipFrame.rarity(Rarity.EPIC).named("Decree board");
/// ```
@Incubating
public final class TipFrame {

    /// No role, no rgb and no looks.
    private static final TipFrame PLAIN = new TipFrame(null, 0, null, Set.of(), false);

    private final Palette.Role role;
    private final int rgb;
    private final String name;
    private final Set<Tip.Decor> looks;
    private final boolean shine;

    private TipFrame(Palette.Role role, int rgb, String name, Set<Tip.Decor> looks, boolean shine) {
        this.role = role;
        this.rgb = rgb;
        this.name = name;
        this.looks = looks;
        this.shine = shine;
    }

    /// A bordered frame coloured by a theme [Palette.Role].
    @Incubating
    public static TipFrame of(final Palette.Role role) {
        // A null role throws at once, so a role frame never holds a null role.
        return new TipFrame(Objects.requireNonNull(role, "role"), 0, null, Set.of(Tip.Decor.BORDER), false);
    }

    /// A bordered frame coloured by a raw RGB; any alpha bits are dropped, so pass `0xRRGGBB`.
    @Incubating
    public static TipFrame of(final int rgb) {
        // The mask keeps only the colour bits: 0x80FF3300 is stored as 0xFF3300.
        return new TipFrame(null, rgb & 0xFFFFFF, null, Set.of(Tip.Decor.BORDER), false);
    }

    /// A bordered frame coloured by the hue of an item's rarity.
    @Incubating
    public static TipFrame rarity(final Rarity rarity) {
        final int hue = Objects.requireNonNull(rarity, "rarity").hue();
        return new TipFrame(null, hue, null, Set.of(Tip.Decor.BORDER), false);
    }

    /// No frame and no looks.
    @Incubating
    public static TipFrame plain() {
        // Every call returns the same shared frame; its modifiers return new frames, so it never
        // changes.
        return PLAIN;
    }

    /// Names the item's category. `null` or empty clears the name.
    @Incubating
    public TipFrame named(final String name) {
        // An empty name is stored as null, so equals() treats "" and null as the same frame.
        return new TipFrame(role, rgb, name == null || name.isEmpty() ? null : name, looks, shine);
    }

    /// Replaces the looks the item wears; no arguments means no looks.
    @Incubating
    public TipFrame looks(final Tip.Decor... looks) {
        final EnumSet<Tip.Decor> set = EnumSet.noneOf(Tip.Decor.class);
        // A null look throws; a look given twice is kept once, and the stored set cannot be
        // modified.
        for (final Tip.Decor look : looks) set.add(Objects.requireNonNull(look, "look"));
        return new TipFrame(role, rgb, name, Set.copyOf(set), shine);
    }

    /// Whether the item emits light.
    @Incubating
    public TipFrame shine(final boolean on) {
        return new TipFrame(role, rgb, name, looks, on);
    }

    /// `null` when the frame is not coloured by a role.
    @Incubating
    public Palette.Role role() {
        return role;
    }

    /// `0` when the frame is coloured by a role or is plain.
    @Incubating
    public int rgb() {
        return rgb;
    }

    /// The category name, or `null`.
    @Incubating
    public String name() {
        return name;
    }

    /// The looks worn; never `null`, empty when none.
    @Incubating
    public Set<Tip.Decor> looks() {
        return looks;
    }

    /// Whether the item emits light; see [#shine(boolean)].
    @Incubating
    public boolean shines() {
        return shine;
    }

    @Override
    public boolean equals(final Object o) {
        // Two frames are equal when all five fields match. Looks are compared as sets, so their
        // order does not matter.
        return o instanceof final TipFrame f
            && role == f.role && rgb == f.rgb && Objects.equals(name, f.name)
            && looks.equals(f.looks) && shine == f.shine;
    }

    @Override
    public int hashCode() {
        return Objects.hash(role, rgb, name, looks, shine);
    }

}
