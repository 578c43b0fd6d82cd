package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.theme.Palette;

/**
 * The rarity ladder: each rung carries a palette role, a pip count and a fixed
 * 0xRRGGBB hue.
 */
public enum Rarity {

    /**
     * Common has no role, so color() falls back to 0 for it unless a host colour is given.
     */
    COMMON(null, 0, 0xAAAAAA),
    UNCOMMON(Palette.Role.GOOD, 1, 0x55FF55),
    RARE(Palette.Role.LINK, 2, 0x6B8CFF),
    EPIC(Palette.Role.ACCENT, 3, 0xC050FF),
    LEGENDARY(Palette.Role.WARN, 4, 0xFFAA00);

    private final Palette.Role role;
    private final int pips;
    private final int hue;

    Rarity(Palette.Role role, int pips, int hue) {
        this.role = role;
        this.pips = pips;
        this.hue = hue;
    }

    /** The fixed 0xRRGGBB hue of this rarity. */
    @Incubating
    public int hue() { return hue; }

    /** The palette role of this rarity, or null for common. */
    @Incubating
    public Palette.Role role() { return role; }

    /** Slots filled on a pip meter: common 0, legendary 4. */
    @Incubating
    public int pips() { return pips; }

    /**
     * The host's own colour when {@code argb} is non-zero (an RGB value with no alpha
     * is made opaque), otherwise the palette's colour for this rarity's role, or 0
     * when it has none.
     */
    @Incubating
    public int color(Palette p, int argb) {
        // An argb of 0 always means "no host colour", so fully transparent black cannot be
        // requested. Bare RGB gains full alpha: 0x55FF55 becomes 0xFF55FF55.
        if (argb != 0) return (argb >>> 24) == 0 ? argb | 0xFF000000 : argb;
        return role == null ? 0 : p.get(role);
    }
}
