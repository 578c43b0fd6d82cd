package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.internal.GlassPalette;
import dev.jalvatia.minuit.internal.OfficialPalettes;
import dev.jalvatia.minuit.theme.Palette;

public final class Ink {

    /** Minimum contrast for a label to read as a normal body text. */
    public static final double TEXT = 4.5;

    /** Minimum contrast for a mark to read at all - an icon or tally. */
    static final double MARK = 3.0;

    /** Minimum contrast for a text mark where press motion must still read. */
    public static final double CHAT = 3.0;

    /** Low-contrast mark floor where motion carries the state. */
    public static final double CHAT_FLOOR = 2.2;

    /** Lowest non-canvas chat readability floor. */
    public static final double CHAT_DEEP = 2.0;

    private Ink() {}

    /**
     * Flattens a translucent face to the colour it shows, mixing it over the surface laid on
     * white. An opaque face returns unchanged. Alpha 0x80 gives roughly half face, half backdrop.
     */
    static int seen(Palette p, int face) {
        int alpha = face >>> 24;
        if (alpha == 0xFF) return face;
        int under = GlassPalette.over(p.surface(), 0xFFFFFFFF);
        return Shapes.mix(under, face | 0xFF000000, alpha / 255f);
    }

    public static int on(Palette p, int face) {
        return Shapes.textOn(p, seen(p, face));
    }

    public static int soft(Palette p, int face) {
        return Shapes.contrast(p.textSoft(), seen(p, face)) >= TEXT
                ? p.textSoft() : on(p, face);
    }

    static int disabled(Palette p, int face) {
        return readable(p, p.disabledText(), seen(p, face), MARK);
    }

    static int bare(Draw d, Palette p, boolean on) {
        if (!on) return p.disabledText();
        return d.onFace() ? p.text() : 0xFFFFFFFF;
    }

    static int bareShadow(Draw d, Palette p) {
        return d.onFace() ? 0x00000000 : 0xCC000000;
    }

    static boolean official(Palette p) { return OfficialPalettes.is(p); }

    /**
     * Official palettes keep their colours as given and skip the contrast lift.
     */
    public static int readable(Palette p, int color, int under, double least) {
        return official(p) ? color : readable(color, under, least);
    }

    public static int readable(int color, int under, double least) {
        int c = color | 0xFF000000;
        int back = under | 0xFF000000;
        // Steps toward black or white, whichever contrasts more with the opaque backdrop.
        int far = Shapes.contrast(0xFF000000, back) > Shapes.contrast(0xFFFFFFFF, back)
                ? 0xFF000000
                : 0xFFFFFFFF;
        // Mixes in steps of 0.1 and returns the first mix that meets the contrast. If none does,
        // it returns pure black or white.
        for (float t = 0f; t < 1f; t += 0.1f) {
            int mixed = Shapes.mix(c, far, t);
            if (Shapes.contrast(mixed, back) >= least) return mixed;
        }
        return far;
    }
}
