/*
 * A fixed table of 16x16 pixel drawings, each a Glyph built from sixteen strings of sixteen
 * characters, and one lookup from an Icon to its drawing. The drawings are built once when the
 * class loads and are shared by every caller; nothing here changes them afterwards. Fifteen icons
 * map to a drawing and every other icon gets null. The two flight-path drawings are public fields,
 * reached directly rather than through the lookup.
 */
package dev.jalvatia.minuit.draw;

/// The 16x16 glyphs: the larger drawing of an [Icon], for the icons that have one. The icons
/// without a 9x9 base glyph all have one here, so [Icon#glyph()] never comes back empty for them.
final class IconGlyphs16 {
    /**
     * Holds no state; only the static drawings and the lookup are used.
     */
    private IconGlyphs16() {
    }

    /** Two persons, the nearer one larger. */
    private static final Glyph USERS = new Glyph(
            "................",
            "................",
            "....XXX.........",
            "...XXXXX...XXX..",
            "...XXXXX..XXXXX.",
            "...XXXXX..XXXXX.",
            "....XXX...XXXXX.",
            "...........XXX..",
            "..XXXXXXX.......",
            ".XXXXXXXXX.XXX..",
            ".XXXXXXXXXXXXXX.",
            ".XXXXXXXXXXXXXX.",
            ".XXXXXXXXXXXXXX.",
            ".XXXXXXXXXXXXXX.",
            "................",
            "................");

    /** A stack of coins, rims highlighted. */
    private static final Glyph COINS = new Glyph(
            "................",
            ".....XXXXXX.....",
            "...XXhhhhhhXX...",
            "...XXXXXXXXXX...",
            "...1XXXXXXXX1...",
            "...XXhhhhhhXX...",
            "...XXXXXXXXXX...",
            "...1XXXXXXXX1...",
            "...XXhhhhhhXX...",
            "...XXXXXXXXXX...",
            "...1XXXXXXXX1...",
            "...XXhhhhhhXX...",
            "...XXXXXXXXXX...",
            "....11111111....",
            "................",
            "................");

    /** A map pin. */
    private static final Glyph PIN = new Glyph(
            "................",
            ".....XXXXXX.....",
            "....XXXXXXXX....",
            "...XXXX..XXXX...",
            "...XXX....XXX...",
            "...XXX....XXX...",
            "...XXXX..XXXX...",
            "....XXXXXXXX....",
            "....XXXXXXXX....",
            ".....XXXXXX.....",
            "......XXXX......",
            "......XXXX......",
            ".......XX.......",
            ".......XX.......",
            "................",
            "................");

    /** An eye. */
    private static final Glyph EYE = new Glyph(
            "................",
            "................",
            "................",
            ".....XXXXXX.....",
            "...XX......XX...",
            "..X....XX....X..",
            ".X....XXXX....X.",
            "X....XX..XX....X",
            "X....XX..XX....X",
            ".X....XXXX....X.",
            "..X....XX....X..",
            "...XX......XX...",
            ".....XXXXXX.....",
            "................",
            "................",
            "................");

    /** A bullseye target. */
    private static final Glyph TARGET = new Glyph(
            "................",
            ".....XXXXXX.....",
            "...XX......XX...",
            "..X..XXXXXX..X..",
            ".X..X......X..X.",
            ".X.X..XXXX..X.X.",
            "X..X.X....X.X..X",
            "X..X.X.XX.X.X..X",
            "X..X.X.XX.X.X..X",
            "X..X.X....X.X..X",
            ".X.X..XXXX..X.X.",
            ".X..X......X..X.",
            "..X..XXXXXX..X..",
            "...XX......XX...",
            ".....XXXXXX.....",
            "................");

    /** A heart. */
    private static final Glyph HEART = new Glyph(
            "................",
            "................",
            "..XXXX....XXXX..",
            ".XXXXXX..XXXXXX.",
            "XXXhhXXXXXXXXXXX",
            "XXhhXXXXXXXXXXXX",
            "XXXXXXXXXXXXXXXX",
            "XXXXXXXXXXXXXXXX",
            ".XXXXXXXXXXXXXX.",
            "..XXXXXXXXXXXX..",
            "...XXXXXXXXXX...",
            "....XXXXXXXX....",
            ".....XXXXXX.....",
            "......XXXX......",
            ".......XX.......",
            "................");

    /** A two-handed sword, corner to corner. */
    private static final Glyph SWORD_BIG = new Glyph(
            "..............XX",
            ".............XXX",
            "............XXX.",
            "...........XXX..",
            "..........XXX...",
            ".........XXX....",
            "........XXX.....",
            ".......XXX......",
            "..X...XXX.......",
            "..XX.XXX........",
            "...XXXX.........",
            "....XX..........",
            "...XXXX.........",
            "..XX..XX........",
            "XXX.............",
            "XX..............");

    /** A one-handed sword. */
    private static final Glyph SWORD_ONE_HAND = new Glyph(
            "................",
            "................",
            ".............XX.",
            "............XXX.",
            "...........XXX..",
            "..........XXX...",
            ".........XXX....",
            "........XXX.....",
            "...X...XXX......",
            "...XX.XXX.......",
            "....XXXX........",
            ".....XX.........",
            "....XXXX........",
            "...XX..XX.......",
            "..XX............",
            "................");

    /** A shield with a cross. */
    private static final Glyph SHIELD = new Glyph(
            "................",
            ".XXXXXXXXXXXXXX.",
            ".XhhhhhhhhhhhhX.",
            ".XhhhhhXXhhhhhX.",
            ".XhhhhhXXhhhhhX.",
            ".XhhXXXXXXXXhhX.",
            ".XhhXXXXXXXXhhX.",
            ".XhhhhhXXhhhhhX.",
            ".XhhhhhXXhhhhhX.",
            "..XhhhhXXhhhhX..",
            "..XhhhhXXhhhhX..",
            "...XhhhXXhhhX...",
            "....XhhhhhhX....",
            ".....XhhhhX.....",
            "......XXXX......",
            "................");

    /** A bow with a nocked arrow. */
    private static final Glyph BOW = new Glyph(
            "................",
            "....XXXX........",
            "....X..XX.......",
            "....X...XX......",
            "....X....XX.....",
            "....X.....X.....",
            "....X......X....",
            "....X......X.X..",
            "XXXXXXXXXXXXXXX.",
            "....X......X.X..",
            "....X......X....",
            "....X.....X.....",
            "....X....XX.....",
            "....X...XX......",
            "....X..XX.......",
            "....XXXX........");

    /** A star. */
    private static final Glyph STAR = new Glyph(
            "................",
            ".......XX.......",
            ".......XX.......",
            "......XXXX......",
            "......XXXX......",
            "XXXXXXXXXXXXXXXX",
            ".XXXXXXXXXXXXXX.",
            "...XXXXXXXXXX...",
            "....XXXXXXXX....",
            "....XXXXXXXX....",
            "...XXXXXXXXXX...",
            "...XXXX..XXXX...",
            "..XXX......XXX..",
            "..XX........XX..",
            ".X............X.",
            "................");

    /** A water drop. */
    private static final Glyph DROP = new Glyph(
            ".......XX.......",
            ".......XX.......",
            "......XXXX......",
            "......XXXX......",
            ".....XXXXXX.....",
            ".....XXXXXX.....",
            "....XXXXXXXX....",
            "...XXXXXXXXXX...",
            "...XhXXXXXXXX...",
            "..XXhXXXXXXXXX..",
            "..XXhhXXXXXXXX..",
            "..XXXhXXXXXXXX..",
            "...XXXXXXXXXX...",
            "...XXXXXXXXXX...",
            "....XXXXXXXX....",
            "......XXXX......");

    /** A bolt of lightning. */
    private static final Glyph BOLT = new Glyph(
            ".........XXXX...",
            "........XXXX....",
            ".......XXXX.....",
            "......XXXX......",
            ".....XXXX.......",
            "....XXXX........",
            "...XXXXXXXXXX...",
            "..XXXXXXXXXX....",
            ".......XXXX.....",
            "......XXXX......",
            ".....XXXX.......",
            "....XXX.........",
            "...XXX..........",
            "..XX............",
            "..X.............",
            "................");

    /** An arrow in flight, with speed marks behind it. */
    private static final Glyph ARROW_SHOT = new Glyph(
            "................",
            "................",
            "................",
            "................",
            "...........X....",
            "...........XX...",
            "X.X.X.......XX..",
            "...XXXXXXXXXXXX.",
            "X.XXXXXXXXXXXXXX",
            "...XXXXXXXXXXXX.",
            "X.X.X.......XX..",
            "...........XX...",
            "...........X....",
            "................",
            "................",
            "................");

    /** A boot. */
    private static final Glyph BOOTS = new Glyph(
            "................",
            "..XXXXXX........",
            "..XXXXXX........",
            "..XhhhhX........",
            "..XXXXXX........",
            "..XXXXXX........",
            "..XXXXXX........",
            "..XXXXXX........",
            "..XXXXXXX.......",
            "..XXXXXXXXX.....",
            "..XXXXXXXXXXX...",
            "..XXXXXXXXXXXX..",
            "..XXXXXXXXXXXX..",
            "..111111111111..",
            "................",
            "................");

    /** A dotted flight path rising to the upper right, ending in an arrow head. */
    public static final Glyph FLIGHT_PATH = new Glyph(
            "................",
            "...........XXXX.",
            ".............XX.",
            "............X.X.",
            "...........X..X.",
            "..........X.....",
            "................",
            "........X.......",
            "................",
            "......X.........",
            "................",
            "....X...........",
            "................",
            "..X.............",
            ".X..............",
            "................");

    /** The flight path as a stepped solid line with a shaded edge. */
    public static final Glyph FLIGHT_PATH_RETRO = new Glyph(
            "................",
            "..........XXXXX.",
            "..........11XXX.",
            "...........XX1X.",
            "..........XX1.X.",
            ".........XX1..1.",
            "........XX1.....",
            ".......XX1......",
            "......XX1.......",
            ".....XX1........",
            "....XX1.........",
            "...XX1..........",
            "..XX1...........",
            ".XX1............",
            "XX1.............",
            "................");

    /// The 16x16 glyph of `icon`, or null when it has only its 9x9 base glyph.
    static Glyph of(Icon icon) {
        // In each case the label is the Icon constant and the result is the Glyph field of the
        // same name in this class. The shared name is the only link between them.
        return switch (icon) {
            case USERS -> USERS;
            case COINS -> COINS;
            case PIN -> PIN;
            case EYE -> EYE;
            case TARGET -> TARGET;
            case HEART -> HEART;
            case SWORD_BIG -> SWORD_BIG;
            case SWORD_ONE_HAND -> SWORD_ONE_HAND;
            case SHIELD -> SHIELD;
            case BOW -> BOW;
            case STAR -> STAR;
            case DROP -> DROP;
            case BOLT -> BOLT;
            case ARROW_SHOT -> ARROW_SHOT;
            case BOOTS -> BOOTS;
            // Any other Icon, including one added later, falls here and gets null, so a new icon
            // with a 16x16 drawing needs its own case. FLIGHT_PATH and FLIGHT_PATH_RETRO are never
            // returned.
            default -> null;
        };
    }
}
