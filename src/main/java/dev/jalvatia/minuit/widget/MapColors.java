/*
 * Turns a packed map colour byte into an opaque ARGB int: it looks up a base colour, then scales
 * each channel by the shade's factor.
 */
package dev.jalvatia.minuit.widget;

/**
 * The game's map palette: a map colour byte names a base colour ({@code packed >> 2}) and one of four
 * shades ({@code packed & 3}).
 */
public final class MapColors {
    /** The base colours, by id, as 0xRRGGBB; id 0 is no colour (the map shows through). */
    private static final int[] BASE = {
            0x000000, 0x7FB238, 0xF7E9A3, 0xC7C7C7, 0xFF0000, 0xA0A0FF, 0xA7A7A7, 0x007C00,
            0xFFFFFF, 0xA4A8B8, 0x976D4D, 0x707070, 0x4040FF, 0x8F7748, 0xFFFCF5, 0xD87F33,
            0xB24CD8, 0x6699D8, 0xE5E533, 0x7FCC19, 0xF27FA5, 0x4C4C4C, 0x999999, 0x4C7F99,
            0x7F3FB2, 0x334CB2, 0x664C33, 0x667F33, 0x993333, 0x191919, 0xFAEE4D, 0x5CDBD5,
            0x4A80FF, 0x00D93A, 0x815631, 0x700200, 0xD1B1A1, 0x9F5224, 0x95576C, 0x706C8A,
            0xBA8524, 0x677535, 0xA04D4E, 0x392923, 0x876B62, 0x575C5C, 0x7A4958, 0x4C3E5C,
            0x4C3223, 0x4C522A, 0x8E3C2E, 0x251610, 0xBD3031, 0x943F61, 0x5C191D, 0x167E86,
            0x3A8E8C, 0x562C3E, 0x14B485, 0x646464, 0xD8AF93, 0x7FA796,
    };
    /** How much of the base colour each shade keeps, out of 255: darker, dark, normal, darkest. */
    private static final int[] SHADE = {180, 220, 255, 135};

    private MapColors() {
    }

    /** The opaque ARGB of a map colour byte (signed or not), or 0 for base 0 and ids past the palette. */
    public static int argb(int packed) {
        // Masking maps a signed byte onto 0 to 255, so -128 becomes 128: that is base 32 with
        // shade 0, which keeps 180/255.
        int p = packed & 0xFF;
        int base = p >> 2;
        if (base == 0 || base >= BASE.length) return 0;
        int c = BASE[base];
        int m = SHADE[p & 3];
        // Integer scaling truncates: packed 4 is base 1 (0x7FB238) at shade 0, so red 127 becomes
        // 127*180/255 = 89.
        int r = (c >> 16 & 0xFF) * m / 255;
        int g = (c >> 8 & 0xFF) * m / 255;
        int b = (c & 0xFF) * m / 255;
        // Alpha is always set, so 0 is returned only for no colour.
        return 0xFF000000 | r << 16 | g << 8 | b;
    }
}
