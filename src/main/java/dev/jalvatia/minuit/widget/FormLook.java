package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

/**
 * The colours and pixel glyphs the form controls share.
 */
public final class FormLook {

    static final int FONT_H = 8;

    /** The contrast a readable colour must reach against the surface under it. */
    static final double READABLE = 4.5;

    /** The alpha a disabled field's hint is drawn at. */
    private static final int DISABLED_HINT_ALPHA = 176;

    /** The field background used under light field text. */
    private static final int DARK_FIELD = 0xFF16161C;

    /** The field background used under dark field text. */
    private static final int LIGHT_FIELD = 0xFFF2F2F2;

    /** The side, in dots, of the radio glyphs. */
    public static final int RADIO_ART = 9;

    private FormLook() {}

    /** The colour made fully opaque. */
    public static int solid(int color) {
        // Sets the alpha byte to 0xFF and keeps the RGB: 0x00112233 becomes 0xFF112233.
        return color | 0xFF000000;
    }

    /** The palette's surface colour, opaque. */
    public static int surface(Palette p) {
        return solid(p.surface());
    }

    /**
     * The first shade stepping from {@code wanted} toward {@code fallback} that reaches
     * {@link #READABLE} against {@code under}, or {@code fallback} when none does.
     */
    static int readable(int wanted, int fallback, int under) {
        int from = solid(wanted);
        int to = solid(fallback);
        // Tries mixes of 0, 0.15, 0.30, 0.45, 0.60 and 0.75 toward the fallback. Past that it
        // jumps straight to the fallback.
        for (float toward = 0f; toward < 0.8f; toward += 0.15f) {
            int color = Shapes.mix(from, to, toward);
            if (Shapes.contrast(color, under) >= READABLE) return color;
        }
        return to;
    }

    /**
     * A control's idle edge: the palette's well edge where it reaches 2.0 against the surface, else
     * a half mix of the text colour and the surface.
     */
    public static int edge(Palette p) {
        int surface = surface(p);
        // The well edge is returned with its own alpha; only the test uses the opaque form.
        return Shapes.contrast(solid(p.wellEdge()), surface) >= 2.0
                ? p.wellEdge()
                : Shapes.mix(solid(p.text()), surface, 0.5f);
    }

    /**
     * The edge a hovered control wears: the text colour, or -1 where it stands less than 1.5 off the
     * idle edge.
     */
    public static int hoverEdge(Palette p) {
        int text = solid(p.text());
        // -1 means no distinct hover edge; callers must check for it before drawing.
        return Shapes.contrast(text, solid(edge(p))) < 1.5 ? -1 : text;
    }

    /** The face of a disabled control, the surface mixed thirty per cent toward the disabled text. */
    public static int disabledFace(Palette p) {
        return Shapes.mix(surface(p), solid(p.disabledText()), 0.3f);
    }

    /** Draw the ring a field's control carries while its error shows. */
    static void invalidRing(Draw d, Theme t, int x, int y, int w, int h) {
        t.frame().ringAround(d, t.palette(), x, y, w, h, 1, alertEdge(t.palette()));
    }

    /**
     * The colour an alert border is drawn in: the {@code bad} colour where it reaches 1.5 against
     * the surface, else the {@link #alert} text colour.
     */
    static int alertEdge(Palette p) {
        int bad = solid(p.bad());
        // Edges need only 1.5 against the surface, below the 4.5 that text needs.
        return Shapes.contrast(bad, surface(p)) >= 1.5 ? bad : alert(p);
    }

    /** A quiet face: the raised colour where it stands 1.25 off the surface, else the surface mixed toward text. */
    static int quietFace(Palette p) {
        int surface = surface(p);
        int raised = solid(p.raised());
        return Shapes.contrast(raised, surface) >= 1.25 ? raised : Shapes.mix(surface, solid(p.text()), 0.18f);
    }

    /** The alert text colour, stepped from {@code bad} toward the text colour until it reads on the surface. */
    static int alert(Palette p) {
        return readable(p.bad(), p.text(), surface(p));
    }

    /** The soft ink against the surface. */
    static int soft(Palette p) {
        return Ink.soft(p, surface(p));
    }

    /** Whether a blinking caret is lit right now; reduced motion keeps it lit. */
    static boolean caretShown(long since) {
        if (BaseComponent.reducedMotion()) return true;
        long age = BaseComponent.clock().getAsLong() - since;
        // A clock reading before since counts as lit. Otherwise the caret is on for the first 500
        // of every 1000 clock units.
        return age < 0 || age % 1000 < 500;
    }

    /** Draw the check mark centred in a square of the given side, scaled to whole cells. */
    public static void tick(Draw d, int x, int y, int size, int color) {
        // A side of 16 gives cell 2 and inset 1; a side of 8 gives cell 1 and inset 0. The
        // half-cell drop lowers the mark within the square.
        int cell = Math.max(1, (size - 2) / CHECK_ART);
        int inset = (size - CHECK_ART * cell) / 2;
        pixels(d, CHECK, x + inset, y + inset + (cell + 1) / 2, cell, color);
    }

    /** Draw a horizontal dash centred in a square of the given side. */
    public static void dash(Draw d, int x, int y, int size, int color) {
        int thick = Math.max(1, size / 5);
        // Thickness takes the side's parity so the dash centres exactly: a side of 11 gives 2,
        // which is raised to 3.
        if ((size - thick) % 2 != 0) thick++;
        int inset = Math.max(2, size / 4);
        int cy = y + (size - thick) / 2;
        d.fill(x + inset, cy, x + size - inset, cy + thick, color);
    }

    /** The field background: dark under light field text, light under dark field text. */
    static int fieldBack(Palette p, FrameStyle frame) {
        // Field text above 0.3 luminance is treated as light and gets the dark background.
        return Shapes.luminance(solid(frame.fieldText(p))) > 0.3 ? DARK_FIELD : LIGHT_FIELD;
    }

    /**
     * The ink of a disabled field's text: the disabled text colour where it stands at least as far
     * off the field text as the hint does, else the hint faded.
     */
    static int fieldDisabled(Palette p, FrameStyle frame) {
        int text = frame.fieldText(p);
        int hint = frame.fieldHint(p);
        return Shapes.contrast(p.disabledText(), text) >= Shapes.contrast(hint, text)
                ? p.disabledText()
                : Shapes.alpha(hint, DISABLED_HINT_ALPHA);
    }

    /** Draw a glyph, one unit per '#'. */
    public static void pixels(Draw d, String[] art, int x, int y, int color) {
        pixels(d, art, x, y, 1, color);
    }

    /** Draw a glyph at {@code at} units per '#', one fill per run of set dots in a row. */
    public static void pixels(Draw d, String[] art, int x, int y, int at, int color) {
        for (int row = 0; row < art.length; row++) {
            String line = art[row];
            int start = -1;
            // Runs one past the end so a run touching the right edge is closed by the virtual
            // unset dot.
            for (int col = 0; col <= line.length(); col++) {
                boolean on = col < line.length() && line.charAt(col) == '#';
                if (on && start < 0) start = col;
                else if (!on && start >= 0) {
                    // One fill per run, so "###.###" costs two fills, not six.
                    d.fill(x + start * at, y + row * at, x + col * at, y + (row + 1) * at, color);
                    start = -1;
                }
            }
        }
    }

    /** The ring of a radio glyph. */
    public static final String[] RADIO_RING = {
            "..#####..",
            ".#.....#.",
            "#.......#",
            "#.......#",
            "#.......#",
            "#.......#",
            "#.......#",
            ".#.....#.",
            "..#####.."};

    /** The area inside a radio glyph's ring. */
    public static final String[] RADIO_INSIDE = {
            ".........",
            "..#####..",
            ".#######.",
            ".#######.",
            ".#######.",
            ".#######.",
            ".#######.",
            "..#####..",
            "........."};
    public static final String[] RADIO_DOT = {
            ".###.",
            "#####",
            "#####",
            "#####",
            ".###."};
    private static final String[] CHECK = {
            "......#",
            ".....##",
            "#...##.",
            "##.##..",
            ".###...",
            "..#....",
            "......."};

    /**
     * Must equal the side of CHECK, or tick() will scale and centre it wrongly.
     */
    private static final int CHECK_ART = 7;

}
