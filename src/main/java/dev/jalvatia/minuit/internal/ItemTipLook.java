package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.Internal;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.FrameStyles;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;
import dev.jalvatia.minuit.widget.Ink;
import dev.jalvatia.minuit.widget.PlacedIcon;
import dev.jalvatia.minuit.widget.SeriesColors;
import dev.jalvatia.minuit.widget.Tip;
import dev.jalvatia.minuit.widget.TipInk;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * One item tooltip's look: its frame, decor and inks, taken from a {@link Theme}'s {@link Palette} and
 * {@link FrameStyle}, or the game's stock tooltip when there is no theme.
 */
@Internal
public final class ItemTipLook implements TipInk {

    /**
     * Margin between content and frame on every side; frame, decor, cornerMark and gameBox all
     * grow the box by this.
     */
    public static final int PAD = 4;
    private static final float BAND_MIX = 0.28F;
    private static final int CORNER_MARK = 4;
    private static final int CORNER_SQUARE = 12;

    /** The sixteen chat colours, as bare RGB. */
    static final int[] CHAT = {0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};

    /** The unthemed look. */
    static final ItemTipLook GAME = new ItemTipLook();

    private final Theme theme;
    private final Palette palette;

    private final int face;
    private final int ink;
    private final int soft;

    public ItemTipLook(Theme theme) {
        this.theme = theme;
        Palette p = TipPalettes.of(theme);
        this.palette = p;
        // Forced opaque so contrast checks and the under == face test in role() compare like with
        // like.
        this.face = p.surface() | 0xFF000000;

        this.ink = Ink.on(p, face);
        this.soft = Ink.soft(p, face);
    }

    private ItemTipLook() {
        this.theme = null;
        this.palette = null;
        this.face = 0xFF100010;       // the stock tooltip's face
        this.ink = 0xFFFFFFFF;
        this.soft = 0xFFAAAAAA;
    }

    /** The look for {@code theme}, reused until the theme or its generation changes. */
    static ItemTipLook of(Theme theme) {
        if (theme == null) return GAME;
        // A one-entry cache compared by identity. Alternating between two themes rebuilds each
        // time, and a generation bump rebuilds even for the same theme.
        if (last == null || last.theme != theme || lastGeneration != ThemeGeneration.get()) {
            last = new ItemTipLook(theme);
            lastGeneration = ThemeGeneration.get();
        }
        return last;
    }

    private static ItemTipLook last;
    private static int lastGeneration = -1;

    private static boolean hooked;
    private static ItemTipLook game;
    private static int gameGeneration = -1;
    private static ItemTipLook open;
    private static int line;
    private static boolean boxed;
    private static int boxX, boxY, boxW, boxH;

    public static void hook() { hooked = true; }
    public static boolean hooked() { return hooked; }

    public static ItemTipLook begin(boolean themed) {
        // Per-tip state is cleared before the unthemed early return so nothing leaks from the
        // previous tooltip.
        line = 0;
        open = null;
        boxed = false;
        if (!themed) return null;
        // Kept apart from last so ordinary of() calls never evict the tooltip area's look.
        if (game == null || gameGeneration != ThemeGeneration.get()) {
            game = new ItemTipLook(GameArea.TOOLTIPS.look());
            gameGeneration = ThemeGeneration.get();
        }
        open = game;
        return open;
    }

    @Internal
    public static ItemTipLook begin(Theme theme) {
        line = 0;
        boxed = false;
        open = theme == null ? null : of(theme);
        return open;
    }

    @Override
    public Theme theme() {
        return theme;
    }

    public static ItemTipLook current() { return open; }

    public static void end() {
        open = null;
        line = 0;
        boxed = false;
    }

    public static void box(int x, int y, int w, int h) {
        boxed = true;
        boxX = x;
        boxY = y;
        boxW = w;
        boxH = h;
    }

    /**
     * The recorded box as {@code [x, y, w, h]} when one is set and contains {@code (x, y)}, else null.
     */
    static int[] boxAround(int x, int y) {
        // Edges are inclusive: for box (10, 10, 20, 5), point (30, 15) is inside.
        if (!boxed || x < boxX || y < boxY || x > boxX + boxW || y > boxY + boxH) return null;
        return new int[]{boxX, boxY, boxW, boxH};
    }

    public void frame(Draw d, int x, int y, int w, int h) {
        if (theme == null) { gameBox(d, x, y, w, h); return; }
        theme.frame().popup(d, palette, x - PAD, y - PAD, w + PAD * 2, h + PAD * 2);
    }

    /**
     * Draws {@code tip}'s decor on the frame, with the band starting two pixels above {@code y}.
     */
    void decor(Draw d, Tip tip, int x, int y, int w, int h, int bandEnd) {
        decor(d, tip, x, y, w, h, -2, bandEnd);
    }

    /**
     * Draws {@code tip}'s decor on the frame: {@code BAND} tints the rows from {@code bandTop} to {@code bandEnd}
     * (relative to {@code y}), {@code BAR} fills them solid on themed frames, {@code GLOW} rings the frame,
     * {@code BORDER} outlines it and {@code CORNERS} puts a small square at each corner.
     */
    void decor(Draw d, Tip tip, int x, int y, int w, int h, int bandTop, int bandEnd) {
        int color = decorColor(tip);
        // decorColor gives 0 only for a tip with no decor. Otherwise it always returns an opaque
        // colour.
        if (color == 0) return;
        // The outer rectangle: with w 100, ow is 108.
        int ox = x - PAD, oy = y - PAD, ow = w + PAD * 2, oh = h + PAD * 2;
        FrameStyle frame = theme != null ? theme.frame() : null;
        Palette pal = palette;
        // The band is drawn only when there are header rows, that is bandEnd above 0.
        if (tip.decor().contains(Tip.Decor.BAND) && bandEnd > 0) {
            int band = bandFace(color);
            if (frame != null) frame.plate(d, pal, ox + 2, y + bandTop, ow - 4, bandEnd - bandTop, band, 0);
            else d.fill(ox + 2, y + bandTop, ox + ow - 2, y + bandEnd, band);
        }
        // BAR has no unthemed fallback, so the game look draws nothing for it.
        if (tip.decor().contains(Tip.Decor.BAR) && bandEnd > 0) {
            if (frame != null) frame.plate(d, pal, ox + 2, y + bandTop, ow - 4, bandEnd - bandTop, color, 0);
        }
        if (tip.decor().contains(Tip.Decor.GLOW)) {
            // Two translucent rings around the frame, the outer one fainter.
            int outer = Shapes.alpha(color, 0x40), inner = Shapes.alpha(color, 0x70);
            if (frame != null) {
                frame.ringAround(d, pal, ox, oy, ow, oh, 2, outer);
                frame.ringAround(d, pal, ox, oy, ow, oh, 1, inner);
            } else {
                Shapes.band(d, ox - 2, oy - 2, ow + 4, oh + 4, 0, 2, outer);
                Shapes.band(d, ox - 1, oy - 1, ow + 2, oh + 2, 0, 1, inner);
            }
        }
        if (tip.decor().contains(Tip.Decor.BORDER)) {
            // One pixel in, over the frame's own edge.
            if (frame != null) frame.panelEdge(d, pal, ox, oy, ow, oh, 1, color);
            else Shapes.ring(d, ox + 1, oy + 1, ow - 2, oh - 2, 0, color);
        }
        if (tip.decor().contains(Tip.Decor.CORNERS)) {
            // Inset by part of the frame's corner size, so the squares sit on the frame's corners.
            int margin = (frame != null ? frame.corner() : 0) * 29 / 100 - 1, s = CORNER_MARK;
            for (int cx : new int[]{ox + margin, ox + ow - margin - s})
                for (int cy : new int[]{oy + margin, oy + oh - margin - s}) {
                    if (frame != null) frame.plate(d, pal, cx, cy, s, s, color, 0);
                    else d.fill(cx, cy, cx + s, cy + s, color);
                }
        }
    }

    /**
     * {@code tip}'s corner mark on a themed frame: a small plate centred near the box's bottom-right corner,
     * holding the tip's corner icon or, without one, its corner letter.
     */
    void cornerMark(Draw d, Tip tip, int x, int y, int w, int h) {
        if (theme == null || !hasMark(tip)) return;
        int fill = mark(tip), s = CORNER_SQUARE;
        // With s 12, bx is x+w-4, so the plate spans x+w-4 to x+w+8. It is centred 2 pixels inside
        // the outer frame's right edge at x+w+4.
        int bx = x + w + PAD - 2 - s / 2, by = y + h + PAD - 2 - s / 2;
        theme.frame().plate(d, palette, bx, by, s, s, fill, 0);
        int ink = chipInk(fill);
        if (tip.cornerIcon() != null)
            new PlacedIcon(tip.cornerIcon(), 8).draw(d, bx + (s - 8) / 2, by + (s - 8) / 2, ink, 1f);
        else d.styled(tip.cornerLetter(), bx + (s - d.width(tip.cornerLetter()) + 1) / 2, by + 2, ink, 0);
    }

    /** Whether {@code tip} asks for a corner mark, by letter or by icon. */
    private static boolean hasMark(Tip tip) {
        return tip.cornerLetter() != null || tip.cornerIcon() != null;
    }

    /** How far the corner mark reaches past the box, or 0 when none is drawn. */
    int markReach(Tip tip) {
        return theme != null && hasMark(tip) ? CORNER_MARK : 0;
    }

    /** The room to keep for the corner mark, or 0 when none is drawn. */
    int markRoom(Tip tip) {
        return theme != null && hasMark(tip) ? CORNER_MARK : 0;
    }

    /** {@code role}'s colour in the theme's palette, using the palette's dedicated accessors where it has them. */
    private int paletteColor(Palette.Role role) {
        return switch (role) {
            case MARK -> palette.markInk();
            case SLOT -> palette.slotFace();
            case VALUE -> palette.valueInk();
            case LINK -> palette.linkInk();
            default -> palette.get(role);
        };
    }

    /**
     * The frame around a placed icon: the theme's icon frame, or a plain ring in {@code ring} without a theme.
     */
    void iconFrame(Draw d, int x, int y, int size, int ring) {
        if (theme != null) theme.frame().iconFrame(d, palette, x, y, size);
        else Shapes.ring(d, x, y, size, size, 0, ring);
    }

    /**
     * {@code tip}'s decor colour, lifted to 3:1 on the face, or 0 for none. A palette role resolves against the
     * theme's palette, or the game's own inks without a theme.
     */
    int decorColor(Tip tip) {
        if (tip.decor().isEmpty()) return 0;
        Palette.Role role = tip.decorRole();
        // A null role means the tip gave bare RGB.
        int rgb = role == null ? tip.decorRgb()
                : theme != null ? paletteColor(role) : gameInk(role);
        // Decor colours may arrive as bare RGB, so make them opaque before measuring contrast.
        return SeriesColors.reach(rgb | 0xFF000000, face, 0.0, 3.0) | 0xFF000000;
    }

    /** The band's fill: the face mixed with a little of the decor colour. */
    int bandFace(int decor) {
        return Shapes.mix(face, decor, BAND_MIX) | 0xFF000000;
    }

    /**
     * The corner mark's fill: the decor colour when one is set, else the accent, lifted to 3:1 on the face.
     */
    int mark(Tip tip) {
        int decor = decorColor(tip);
        if (decor != 0) return decor;
        int accent = theme != null ? palette.accent() : gameInk(Palette.Role.ACCENT);
        return SeriesColors.reach(accent | 0xFF000000, face, 0.0, 3.0) | 0xFF000000;
    }

    /**
     * {@code ink} if it already holds 4.5:1 on {@code under}, else the nearest shade of it that does.
     */
    int readOn(int ink, int under) {
        // The exact colour is kept when it already reads at 4.5:1.
        return Shapes.contrast(ink, under) >= 4.5 ? ink
            : SeriesColors.reach(ink, under, 0.0, 4.5) | 0xFF000000;
    }

    /** The stock tooltip's face and its two-tone border. */
    static final int GAME_FACE = 0xF0100010, GAME_BORDER_TOP = 0x505000FF, GAME_BORDER_BOTTOM = 0x5028007F;

    /** The stock tooltip box, for looks without a theme. */
    private static void gameBox(Draw d, int x, int y, int w, int h) {
        // Worked example with PAD 4: x moves 3 left and w grows by 6, and the one-pixel edges
        // below add one more on each side. A box at x 10, w 100 then covers 6 to 114, the same PAD
        // margin as the themed frame.
        x -= PAD - 1;
        y -= PAD - 1;
        w += (PAD - 1) * 2;
        h += (PAD - 1) * 2;
        // Order matters: the face goes down first, then the stripes and bands last so they sit on
        // top of it.
        d.fill(x, y - 1, x + w, y, GAME_FACE);                              // top edge
        d.fill(x, y + h, x + w, y + h + 1, GAME_FACE);                      // bottom edge
        d.fill(x, y, x + w, y + h, GAME_FACE);                              // center
        d.fill(x - 1, y, x, y + h, GAME_FACE);                              // left edge
        d.fill(x + w, y, x + w + 1, y + h, GAME_FACE);                      // right edge
        d.gradient(x, y + 1, x + 1, y + h - 1, GAME_BORDER_TOP, GAME_BORDER_TOP,
            GAME_BORDER_BOTTOM, GAME_BORDER_BOTTOM);                        // left stripe
        d.gradient(x + w - 1, y + 1, x + w, y + h - 1, GAME_BORDER_TOP, GAME_BORDER_TOP,
            GAME_BORDER_BOTTOM, GAME_BORDER_BOTTOM);                        // right stripe
        d.fill(x, y, x + w, y + 1, GAME_BORDER_TOP);                        // top band
        d.fill(x, y + h - 1, x + w, y + h, GAME_BORDER_BOTTOM);             // bottom band
    }

    /**
     * {@code role}'s ink, readable on {@code under}: 4.5:1, or 3:1 for {@link Palette.Role#TEXT_FAINT}.
     * {@code under} 0 means the face; a translucent {@code under} is first composited over the face.
     */
    int role(Palette.Role role, int under) {
        // under 0 means the face. Translucent values are mixed over the face by their alpha, so
        // 0x80000000 is about half face, half black. Alpha 0 with a non-zero RGB is taken as bare
        // opaque RGB.
        int u = under >>> 24;
        under = under == 0 ? face
            : u != 0 && u != 255 ? Shapes.mix(face, under | 0xFF000000, u / 255f) : under | 0xFF000000;
        double least = role == Palette.Role.TEXT_FAINT ? 3.0 : 4.5;
        // Without a theme the game ink is kept exactly when it already reads, so stock colours
        // stay stock.
        if (theme == null) {
            int rgb = gameInk(role);
            return Shapes.contrast(rgb | 0xFF000000, under) >= least
                ? rgb : SeriesColors.reach(rgb, under, 0.0, least) | 0xFF000000;
        }
        // The cached ink and soft were measured on the face only, so they serve only when under is
        // exactly the face.
        if (under == face) {
            if (role == Palette.Role.TEXT) return ink;
            if (role == Palette.Role.TEXT_SOFT) return soft;
        }
        int want = paletteColor(role);
        return Shapes.contrast(want | 0xFF000000, under) >= least
            ? want | 0xFF000000 : SeriesColors.reach(want, under, 0.0, least) | 0xFF000000;
    }

    /**
     * {@code role}'s fill colour. {@link Palette.Role#LINE} is lifted to 3:1 on the face; other roles are the
     * palette's colour, or a faint white without a theme.
     */
    int fill(Palette.Role role) {
        // Only LINE is lifted. Other roles come back as the palette has them, and the unthemed
        // fill is translucent.
        return role == Palette.Role.LINE ? SeriesColors.reach(
                theme != null ? palette.get(role) : 0xFF6A58B8, face, 0.0, 3.0)
            : theme != null ? paletteColor(role) : 0x30FFFFFF;
    }

    /** The game look's key palette, built once from the stock base with the game face and inks set in. */
    private static Palette gameKeys;

    /**
     * The palette keys and trays draw with: the theme's own, or for the game look the stock base recoloured to
     * its face.
     */
    Palette keyPalette() {
        if (theme != null) return palette;
        // Built lazily on first use and shared by every game look. A missing base caches nothing,
        // so the build is tried again on the next call.
        if (gameKeys == null) {
            Palette base = TipPalettes.gameKeysBase();
            if (base == null) return palette;
            gameKeys = Palette.builder(base).set(Palette.Role.SURFACE, 0xFF100010).set(Palette.Role.RAISED, 0xFF2C2440)
                    .set(Palette.Role.WELL_EDGE, 0xFF5A4C8C).set(Palette.Role.TEXT, 0xFFFFFFFF)
                    .set(Palette.Role.TEXT_SOFT, 0xFFAAAAAA).set(Palette.Role.DISABLED_TEXT, 0xFF555555).build();
        }
        return gameKeys;
    }

    /** The frame style keys draw with: the theme's, or {@link FrameStyles#SLATE} without a theme. */
    FrameStyle keyFrame() {
        return theme != null ? theme.frame() : FrameStyles.SLATE;
    }

    /**
     * {@code role}'s opaque fill for a chip; {@code null} gives the palette's section colour, or a dark grey
     * without a theme.
     */
    int chipFill(Palette.Role role) {
        if (role == null)
            return theme != null ? palette.section() | 0xFF000000 : 0xFF373737;
        return (theme != null ? paletteColor(role) : gameInk(role)) | 0xFF000000;
    }

    /** White or near-black, whichever contrasts more with {@code fill}. */
    int chipInk(int fill) {
        // -1 is opaque white; a tie picks white.
        return Shapes.contrast(-1, fill) >= Shapes.contrast(0xFF101010, fill) ? 0xFFFFFFFF : 0xFF101010;
    }

    /** The game's own colour per role, for looks without a theme. */
    private static int gameInk(Palette.Role role) {
        // The default white covers TEXT and any role not listed.
        return switch (role) {
            case PRIMARY, LINK -> 0xFF55FFFF;
            case ACCENT, ACCENT_DEEP -> 0xFFFFAA00;
            case GOOD -> 0xFF55FF55;
            case WARN -> 0xFFFFFF55;
            case BAD, DESTRUCTIVE -> 0xFFFF5555;
            case TEXT_SOFT -> 0xFFAAAAAA;
            case TEXT_FAINT, DISABLED_TEXT -> 0xFF555555;
            default -> 0xFFFFFFFF;
        };
    }

    @Override
    public int get(Palette.Role role) { return role(role, 0); }

    @Override
    public boolean themed() { return theme != null; }

    /** Counts a line and returns the primary ink. */
    public int nextInk() {
        // line is static and shared by every look; begin and end reset it.
        line += 1;
        return ink;
    }

    /**
     * A text colour's ink on the face: fixed tones first, the chat colours through their family ramp (cached per
     * colour), and any other colour as is if it reads at 3:1, else lifted to it.
     */
    public int inkOf(int rgb) {
        // Alpha is ignored, so 0xFFFF5555 and 0x00FF5555 get the same ink.
        int c = rgb & 0xFFFFFF;
        int fixed = themeInk(c);
        if (fixed != 0) return fixed;
        for (int i = 0; i < CHAT.length; i++)
            if (CHAT[i] == c) {
                // The cache lives per look, so a rebuilt look recomputes. Lifted inks are opaque
                // and so never 0.
                if (chatInks[i] == 0) chatInks[i] = chatInk(c);
                return chatInks[i];
            }
        // Colours outside the chat set are lifted alone, to 3:1.
        return reads(c, face) ? c | 0xFF000000 : SeriesColors.lift(c, face, 3.0);
    }

    /** Cached inks for {@link #CHAT}, 0 until computed. */
    private final int[] chatInks = new int[ItemTipLook.CHAT.length];

    /** The fixed ink for {@code c}, or 0 when it has none: black stays black, and a theme uses its own white and grey. */
    private int themeInk(int c) {
        // Black is fixed even without a theme. Its result is non-zero, so inkOf returns before the
        // chat lookup.
        if (c == 0) return 0xFF000000;
        if (theme == null) return 0;
        return c == 0xFFFFFF ? ink : c == 0xAAAAAA ? soft : 0;
    }

    /** The contrast a chat colour is lifted to: 2 for dark, saturated colours, 3 otherwise. */
    private static double target(int rgb) {
        double[] lab = SeriesColors.oklab(rgb | 0xFF000000);
        // For example, lightness 0.4 with chroma 0.2 targets 2:1; lightness 0.6 targets 3:1.
        return lab[0] < 0.5 && Math.hypot(lab[1], lab[2]) >= 0.15 ? 2.0 : 3.0;
    }

    /** The least lightness step between neighbouring lifted colours of one family, and the hue span of a family. */
    static final double CHAT_GAP = 0.07;
    private static final double FAMILY_HUE = 40;

    /**
     * A chat colour's ink, lifted together with its family (the greys, or the colours within {@link #FAMILY_HUE}
     * degrees of its hue) so that the family keeps its order of lightness on the face.
     */
    private int chatInk(int c) {
        double[] lab = SeriesColors.oklab(c | 0xFF000000);
        // Chroma under 0.02 counts as grey; greys and colours never share a family.
        boolean grey = Math.hypot(lab[1], lab[2]) < 0.02;
        List<Integer> family = new ArrayList<>();
        for (int rgb : CHAT) {
            double[] k = SeriesColors.oklab(rgb | 0xFF000000);
            if ((Math.hypot(k[1], k[2]) < 0.02) != grey) continue;
            if (!grey) {
                double arc = Math.toDegrees(Math.atan2(k[2], k[1]) - Math.atan2(lab[2], lab[1]));
                // This folds the hue difference into -180 to 180; a 350 degree difference counts
                // as 10.
                if (Math.abs(((arc % 360) + 540) % 360 - 180) > FAMILY_HUE) continue;
            }
            family.add(rgb);
        }
        // Darkest first. The sort is stable, and c always joins its own family, so indexOf below
        // finds it.
        family.sort(Comparator.comparingDouble(e -> SeriesColors.oklab(e | 0xFF000000)[0]));
        int n = family.size();
        double[] orig = new double[n], want = new double[n];
        boolean[] set = new boolean[n];
        int[] ink = new int[n];
        for (int i = 0; i < n; i++) {
            int e = family.get(i);
            orig[i] = SeriesColors.oklab(e | 0xFF000000)[0];
            // Fixed members (black, a theme's white and grey) keep their ink and are never moved
            // by the passes.
            int iv = themeInk(e);
            set[i] = iv != 0;
            ink[i] = set[i] ? iv : SeriesColors.lift(e, face, target(e));
            want[i] = SeriesColors.oklab(ink[i])[0];
        }
        // From the top down, pull lifted members back below the next lighter one, but not under their own floor.
        for (int i = n - 2; i >= 0; i--) {
            // Fixed members and members that were not lifted stay put.
            if (set[i] || want[i] <= orig[i] + 1e-9) continue;
            // The floor is the lift to at most 2.2:1, and never below the original lightness.
            double bar = Math.max(
                SeriesColors.oklab(SeriesColors.lift(family.get(i), face, Math.min(target(family.get(i)), 2.2)))[0],
                orig[i]);
            double d = Math.min(want[i], want[i + 1] - CHAT_GAP);
            want[i] = Math.max(d, bar);
        }
        // From the bottom up, keep each member at least CHAT_GAP above a fixed or lifted one below it.
        for (int i = 1; i < n; i++) {
            boolean below = set[i - 1] || want[i - 1] > orig[i - 1] + 1e-9;
            // Capped at 0.99 so the lightness stays inside the range.
            if (!set[i] && below && want[i] < want[i - 1] + CHAT_GAP) want[i] = Math.min(0.99, want[i - 1] + CHAT_GAP);
        }
        int at = family.indexOf(c);
        // When the lightness is unchanged, the lifted ink is returned as computed.
        if (set[at] || Math.abs(want[at] - SeriesColors.oklab(ink[at])[0]) < 1e-9) return ink[at];
        // Same hue and chroma at the adjusted lightness.
        return Math.abs(want[at] - orig[at]) < 1e-9 ? c | 0xFF000000 : SeriesColors.atLightness(c, want[at]);
    }

    /**
     * Both sides are made opaque, so callers may pass bare RGB.
     */
    static boolean reads(int rgb, int face) {
        return Shapes.contrast(rgb | 0xFF000000, face | 0xFF000000) >= 3.0;
    }

    /** The opaque face the inks are read on. */
    public int face() { return face; }

    /** The primary ink on the face. */
    int ink() { return ink; }

    /** The soft ink on the face. */
    int soft() { return soft; }
}
