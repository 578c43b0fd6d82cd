package dev.jalvatia.minuit.draw;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.theme.Theme;

/**
 * A catalogue of icons, defined as tiny 9x9 bitmaps ({@link Glyph}). Icons without a base bitmap take their glyph
 * from the 16x16 set ({@link #glyph16()}).
 */
public enum Icon {
    /**
     * Each glyph is nine row strings of nine characters, matching the 9x9 size in the class
     * comment.
     */
    MIC(new Glyph("...XXX...", "...XXX...", "...XXX...", ".X.XXX.X.", ".X.XXX.X.", "..X...X..", "...XXX...", "....X....", "..XXXXX..")),
    CLOSE(new Glyph("XX.....XX", "XXX...XXX", ".XXX.XXX.", "..XXXXX..", "...XXX...", "..XXXXX..", ".XXX.XXX.", "XXX...XXX", "XX.....XX")),
    BACK(new Glyph("....X....", "...XX....", "..XXX....", ".XXXXXXXX", "XXXXXXXXX", ".XXXXXXXX", "..XXX....", "...XX....", "....X....")),
    CHECK(new Glyph(".........", ".......XX", "......XXX", "X....XXX.", "XX..XXX..", "XXXXXX...", ".XXXX....", "..XX.....", ".........")),
    WARN(new Glyph("....X....", "...XXX...", "..XXXXX..", "..XX.XX..", ".XXX.XXX.", ".XXX.XXX.", "XXXXXXXXX", "XXXX.XXXX", "XXXXXXXXX")),
    PREV(new Glyph("......X..", ".....XX..", "....XXX..", "...XXXX..", "..XXXXX..", "...XXXX..", "....XXX..", ".....XX..", "......X..")),
    NEXT(new Glyph("..X......", "..XX.....", "..XXX....", "..XXXX...", "..XXXXX..", "..XXXX...", "..XXX....", "..XX.....", "..X......")),
    LOCK(new Glyph("..XXXXX..", ".XX...XX.", ".XX...XX.", ".XX...XX.", "XXXXXXXXX", "XXXXXXXXX", "XXXX.XXXX", "XXXX.XXXX", "XXXXXXXXX")),
    PLUS(new Glyph(".........", "...XXX...", "...XXX...", ".XXXXXXX.", ".XXXXXXX.", ".XXXXXXX.", "...XXX...", "...XXX...", ".........")),
    TRASH(new Glyph("...XXX...", "XXXXXXXXX", ".XXXXXXX.", ".XX.X.XX.", ".XX.X.XX.", ".XX.X.XX.", ".XX.X.XX.", ".XXXXXXX.", ".........")),
    REFRESH(new Glyph("..XXX....", ".X...X.X.", "X.....XX.", "X....XXX.", "X........", "X.....X..", ".X...X...", "..XXX....", ".........")),
    REFRESH_ALT(new Glyph("....XXX..", ".X.X...X.", ".XX.....X", ".XXX....X", "........X", "..X.....X", "...X...X.", "....XXX..", ".........")),
    SHUFFLE(new Glyph(".......X.", "XXX..XXXX", "...X.X.X.", "...X.X...", "....X....", "...X.X...", "...X.X.X.", "XXX..XXXX", ".......X.")),
    PLAY(new Glyph("XX.......", "XXXX.....", "XXXXXX...", "XXXXXXXX.", "XXXXXXXXX", "XXXXXXXX.", "XXXXXX...", "XXXX.....", "XX.......")),
    STOP(new Glyph(".........", ".XXXXXXX.", ".XXXXXXX.", ".XXXXXXX.", ".XXXXXXX.", ".XXXXXXX.", ".XXXXXXX.", ".XXXXXXX.", ".........")),
    EAR(new Glyph(".........", "..XXXX...", ".X....X..", ".X.XX.X..", "....X.X..", "...X..X..", "...X.X...", ".X..X....", "..XX.....")),
    SPEAKER(new Glyph("....X....", "...XX...X", "XXXXX.X.X", "XXXXX..XX", "XXXXX..X.", "XXXXX..XX", "XXXXX.X.X", "...XX...X", "....X....")),
    CHIP(new Glyph("..X.X.X..", ".XXXXXXX.", "XXXXXXXXX", ".XX...XX.", "XXX.X.XXX", ".XX...XX.", "XXXXXXXXX", ".XXXXXXX.", "..X.X.X..")),
    GLOBE(new Glyph("..XXXXX..", ".X..X..X.", "XXXXXXXXX", "X..X.X..X", "X..X.X..X", "X..X.X..X", "XXXXXXXXX", ".X..X..X.", "..XXXXX..")),
    BUG(new Glyph(".X.....X.", "..X...X..", "...XXX...", "..XXXXX..", "XXXXXXXXX", "..XXXXX..", "XXXXXXXXX", "..XXXXX..", ".X.XXX.X.")),
    FLAME(new Glyph("....X....", "...XX....", "...XXX...", "..XXXX.X.", "..XX.XXX.", ".XX..XXX.", ".XX...XX.", "..XX.XX..", "...XXX...")),
    DOWNLOAD(new Glyph("...XXX...", "...XXX...", "...XXX...", ".XXXXXXX.", "..XXXXX..", "...XXX...", "....X....", "X.......X", "XXXXXXXXX")),
    PALETTE(new Glyph("........X", ".......XX", "......XX.", ".....XX..", "...XX....", "..XXX....", ".XXX.....", ".XX......", ".........")),
    FOLDER(new Glyph(".........", "XXXX.....", "X..XXXXXX", "X.......X", "XXXXXXXXX", "X.......X", "X.......X", "X.......X", "XXXXXXXXX")),
    EXIT(new Glyph("XXXXX....", "X...X....", "X...X.X..", "X...X.XX.", "X.XXXXXXX", "X...X.XX.", "X...X.X..", "X...X....", "XXXXX....")),
    CARET(new Glyph(".........", ".........", ".........", "XXXXXXXXX", ".XXXXXXX.", "..XXXXX..", "...XXX...", "....X....", ".........")),
    /** A small solid dot. */
    DOT(new Glyph(".........", "...XXX...", ".XXXXXXX.", ".XXXXXXX.", ".XXXXXXX.", ".XXXXXXX.", ".XXXXXXX.", "...XXX...", ".........")),
    /** A sun with eight rays. */
    SUN(new Glyph(".........", "....X....", "..X...X..", "...hXh...", ".X.XXX.X.", "...hXh...", "..X...X..", "....X....", ".........")),
    /** A crescent moon. */
    MOON(new Glyph(".........", "...XXXX..", "..XXX....", ".XXX.....", ".XXX.....", ".XXX.....", "..XXX....", "...XXXX..", ".........")),
    PAUSE(new Glyph(".........", ".XXX.XXX.", ".XXX.XXX.", ".XXX.XXX.", ".XXX.XXX.", ".XXX.XXX.", ".XXX.XXX.", ".XXX.XXX.", ".........")),
    LIST(new Glyph("XXXXXXXXX", "XXXXXXXXX", ".........", "XXXXXXXXX", "XXXXXXXXX", ".........", "XXXXXXXXX", "XXXXXXXXX", ".........")),
    /** Triangle over bar (eject). */
    EJECT(new Glyph(".........", "....X....", "...XXX...", "..XXXXX..", ".XXXXXXX.", "XXXXXXXXX", ".........", "XXXXXXXXX", "XXXXXXXXX")),
    /** Power: broken circle with stem. */
    POWER(new Glyph("....X....", ".XX.X.XX.", "XX..X..XX", "X...X...X", "X.......X", "X.......X", "XX.....XX", ".XX...XX.", "..XXXXX..")),
    /** A cog (settings). */
    SETTINGS(new Glyph("...XXX...", ".X.XXX.X.", "..XXXXX..", "XXX...XXX", "XXX...XXX", "XXX...XXX", "..XXXXX..", ".X.XXX.X.", "...XXX...")),
    ARROW_UP(new Glyph("....X....", "...XXX...", "..XXXXX..", ".XXXXXXX.", "...XXX...", "...XXX...", "...XXX...", "...XXX...", "...XXX...")),
    ARROW_DOWN(new Glyph("...XXX...", "...XXX...", "...XXX...", "...XXX...", "...XXX...", ".XXXXXXX.", "..XXXXX..", "...XXX...", "....X....")),
    ARROW_LEFT(new Glyph(".........", "...X.....", "..XX.....", ".XXXXXXXX", "XXXXXXXXX", ".XXXXXXXX", "..XX.....", "...X.....", ".........")),
    ARROW_RIGHT(new Glyph(".........", ".....X...", ".....XX..", "XXXXXXXX.", "XXXXXXXXX", "XXXXXXXX.", ".....XX..", ".....X...", ".........")),
    /** Speaker with one wave (volume down). */
    VOLUME_DOWN(new Glyph(".........", "....X....", "...XX....", "XXXXX.X..", "XXXXX.X..", "XXXXX.X..", "...XX....", "....X....", ".........")),
    VOLUME_UP(new Glyph(".........", "....X....", "...XX...X", "XXXXX.X.X", "XXXXX.X.X", "XXXXX.X.X", "...XX...X", "....X....", ".........")),
    /** A crossed-out speaker (mute). */
    MUTE(new Glyph(".........", "....X....", "...XX....", "XXXXX.X.X", "XXXXX..X.", "XXXXX.X.X", "...XX....", "....X....", ".........")),
    /** A triangle and bar, skip toward the end. */
    SKIP_END(new Glyph(".X.....XX", ".XX....XX", ".XXX...XX", ".XXXX..XX", ".XXXXX.XX", ".XXXX..XX", ".XXX...XX", ".XX....XX", ".X.....XX")),
    /** A bar and triangle, skip toward the start. */
    SKIP_START(new Glyph("XX.....X.", "XX....XX.", "XX...XXX.", "XX..XXXX.", "XX.XXXXX.", "XX..XXXX.", "XX...XXX.", "XX....XX.", "XX.....X.")),
    /** Two right triangles. */
    FAST_FORWARD(new Glyph(".........", "X....X...", "XX...XX..", "XXX..XXX.", "XXXX.XXXX", "XXX..XXX.", "XX...XX..", "X....X...", ".........")),
    REWIND(new Glyph(".........", "...X....X", "..XX...XX", ".XXX..XXX", "XXXX.XXXX", ".XXX..XXX", "..XX...XX", "...X....X", ".........")),
    /** A share arrow. */
    SHARE(new Glyph(".........", ".....X...", ".....XX..", "....XXXX.", "...XXXXXX", "..XXXXXX.", ".XX..XX..", ".X...X...", ".........")),
    /** Stacked bars beside a down arrow. */
    SORT(new Glyph("XXXX..X..", "XXXX..X..", "......X..", "XXX...X..", "XXX...X..", "......X..", "XX..XXXXX", "XX...XXX.", "......X..")),
    /** Open padlock. */
    UNLOCK(new Glyph("..XXXXX..", ".XX...XX.", ".XX...XX.", ".XX......", "XXXXXXXXX", "XXXXXXXXX", "XXXX.XXXX", "XXXX.XXXX", "XXXXXXXXX")),
    /** A clipboard. */
    CLIPBOARD(new Glyph("...XXX...", "XXXX.XXXX", "X.XXXXX.X", "X.......X", "X.XXXXX.X", "X.......X", "X.XXX...X", "X.......X", "XXXXXXXXX")),
    /** A wrench. */
    WRENCH(new Glyph(".....X...", "....XX..X", "....XXXXX", "....XXXX.", "...XXX...", "..XXX....", ".XXX.....", "XXX......", "XX.......")),
    /** A coin with a highlighted rim. */
    COIN(new Glyph("..XXXXX..", ".XXXXXXX.", "XXhhhhhXX", "XXhXXXhXX", "XXhXXXhXX", "XXhXXXhXX", "XXhhhhhXX", ".XXXXXXX.", "..XXXXX..")),
    /** A magnifying glass (search). */
    SEARCH(new Glyph("..XXX....", ".X...X...", "X.....X..", "X.....X..", "X.....X..", ".X...X...", "..XXX.X..", "......XX.", ".......XX")),

    // ---- icons without a 9x9 base glyph; they draw their 16x16 glyph ----
    /** Two persons (users). */
    USERS(null),
    /** Coins. */
    COINS(null),
    /** Signal-strength bars. */
    SIGNAL(new Glyph(".........", ".......XX", ".......XX", ".....XXXX", ".....XXXX", "...XXXXXX", "...XXXXXX", ".XXXXXXXX", ".XXXXXXXX")),
    /** Battery. */
    BATTERY(new Glyph("...XXX...", ".XXXXXXX.", ".X.....X.", ".X.....X.", ".X.....X.", ".X.....X.", ".X.....X.", ".X.....X.", ".XXXXXXX.")),
    /** A terminal console window. */
    TERMINAL(new Glyph("XXXXXXXXX", "XXXXXXXXX", "X.......X", "X.X.....X", "X..X....X", "X.X.....X", "X...XXX.X", "X.......X", "XXXXXXXXX")),
    /** A map pin (location). */
    PIN(null),
    /** An eye. */
    EYE(null),
    /** A bullseye target. */
    TARGET(null),
    /** A heart. */
    HEART(null),
    /** A two-handed sword. */
    SWORD_BIG(null),
    /** A one-handed sword. */
    SWORD_ONE_HAND(null),
    /** A shield. */
    SHIELD(null),
    /** A bow. */
    BOW(null),
    /** A star. */
    STAR(null),
    /** A water drop. */
    DROP(null),
    /** A bolt of lightning. */
    BOLT(null),
    /** An arrow shot. */
    ARROW_SHOT(null),
    /** Boots. */
    BOOTS(null),
    // ---- custom bitmap icons ----
    /** A pencil (edit). */
    PENCIL(new Glyph("......XX.", ".....X.XX", "....X.XX.", "...X.XX..", "..X.XX...", ".X.XX....", "XXXX.....", "XXX......", ".........")),
    /** A floppy disk (save). */
    SAVE(new Glyph("XXXXXXXX.", "X.X..X.X.", "X.X..X..X", "X.XXXX..X", "X.......X", "X.XXXXX.X", "X.X...X.X", "X.X...X.X", "XXXXXXXXX")),
    /** A filmstrip (video). */
    FILM(new Glyph("XXXXXXXXX", "X.X...X.X", "XXX...XXX", "X.X...X.X", "XXXXXXXXX", "X.X...X.X", "XXX...XXX", "X.X...X.X", "XXXXXXXXX"));

    /**
     * Null for the icons that have only a 16x16 glyph; glyph() and glyph16() fall back across this
     * field and the cache below.
     */
    private final Glyph glyph;
    /** Lazily-resolved 16x16 sibling; see {@link #glyph16()}. */
    private Glyph glyph16;

    Icon(Glyph glyph) {
        this.glyph = glyph;
    }

    /** The 9x9 base glyph; icons without one return their {@link #glyph16()}. */
    public Glyph glyph() {
        // Returns null only when the icon has neither a base glyph nor a 16x16 source.
        return glyph != null ? glyph : glyph16();
    }

    /**
     * The 16x16 variant from {@link IconGlyphs16}, or the base glyph when there is none. Cached lazily.
     * {@link Incubating @Incubating}.
     *
     * @return the 16x16 glyph, or the base glyph
     */
    @Incubating
    public Glyph glyph16() {
        // The cache is read once into a local so the null check and the returned value see the
        // same reference.
        Glyph g = glyph16;
        if (g == null) {
            // When neither this call nor the base glyph yields a glyph, g stays null and nothing
            // is cached, so the lookup runs again on every call.
            g = IconGlyphs16.of(this);
            if (g == null) {
                // No dedicated 16x16 source: use the base glyph.
                g = glyph;
            }
            // The fallback base glyph is cached as well, so afterwards glyph16 == glyph for icons
            // without a 16x16 source. That is why this field cannot answer hasGlyph16().
            glyph16 = g;
        }
        return g;
    }

    /**
     * Up-resolve: return a copy of {@code theme} whose icons that still show their base {@link #glyph()} use their
     * 16x16 {@link #glyph16()} instead. Icons with {@link #hasGlyph16 no 16x16 variant} or with another art are
     * unchanged. The inverse of {@link #withGlyphs9(Theme)}. {@link Incubating @Incubating}.
     *
     * @param theme the theme whose icons should be up-resolved
     * @return a copy of {@code theme} with the 16x16 glyphs
     */
    @Incubating
    public static Theme withGlyphs16(Theme theme) {
        // If no icon qualifies, the same theme instance is returned rather than a copy.
        Theme out = theme;
        for (Icon icon : values()) {
            // Without a 16x16 variant, glyph16() is the base glyph itself, so a swap would change
            // nothing.
            if (!icon.hasGlyph16()) continue;            // no 16x16 variant; leave it alone
            // Reads from the input theme, not from out; each pass writes only the slot of the icon
            // it just read.
            Object current = theme.icon(icon);
            // Reference comparison: only a slot holding this exact Glyph instance is replaced.
            // Custom art or an equal but separate Glyph stays as set. For an icon with no base
            // glyph, glyph() is glyph16(), so the swap puts back the same object.
            if (current == icon.glyph()) out = out.withIcon(icon, icon.glyph16());
        }
        return out;
    }

    /**
     * Down-resolve: return a copy of {@code theme} whose icons showing their 16x16 {@link #glyph16()} use the 9x9
     * base glyph again. The inverse of {@link #withGlyphs16(Theme)}. {@link Incubating @Incubating}.
     *
     * @param theme the theme whose icons should be restored to their 9x9 base glyph
     * @return a copy of {@code theme} with the 9x9 base glyphs
     */
    @Incubating
    public static Theme withGlyphs9(Theme theme) {
        Theme out = theme;
        for (Icon icon : values()) {
            // An icon with no base glyph has no 9x9 glyph to put back. The raw field is used
            // because glyph() would return the 16x16 glyph instead.
            if (icon.glyph == null || !icon.hasGlyph16()) continue; // no base glyph or no 16x16 variant: untouched
            Object current = theme.icon(icon);
            // Again a reference check, so a slot replaced by other art is not reverted. Running
            // withGlyphs16 then this leaves a theme's default glyph slots as they were.
            if (current == icon.glyph16()) out = out.withIcon(icon, icon.glyph);
        }
        return out;
    }

    /**
     * @return {@code true} if this icon has a dedicated 16x16 {@link #glyph16() glyph}. {@link Incubating @Incubating}.
     */
    @Incubating
    public boolean hasGlyph16() {
        // Asks IconGlyphs16 on every call instead of using the cache, since the cache also holds
        // the base-glyph fallback.
        return IconGlyphs16.of(this) != null;
    }
}
