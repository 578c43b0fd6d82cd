package dev.jalvatia.minuit.theme;

import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.internal.DelegatingFrameStyle;
import dev.jalvatia.minuit.internal.GlassFrame;
import dev.jalvatia.minuit.internal.GlassPalette;

/**
 * A frame style that draws its base style's parts faded to an opacity. Smooth base styles
 * are drawn live under a pushed alpha; others are flattened once and replayed through
 * {@link Faded}. The palette helpers adjust text inks so they keep their contrast over the
 * faded face, whether it lands on a bright or a black backdrop.
 */
final class FaceStyle extends DelegatingFrameStyle {

    private static final int WHITE = 0xffffffff;
    private static final int BLACK = 0xff000000;
    /** Contrast floor for faint and disabled text. */
    private static final double FAINT = 3.0;

    /** Black at the given percent of full alpha, clamped to 0..100. */
    static int dim(int percent) {
        // The percent is clamped before scaling, so 50 gives alpha round(127.5)=128 and 150 gives
        // 255.
        return Shapes.alpha(BLACK, Math.round(255 * Math.max(0, Math.min(100, percent)) / 100f));
    }

    /** The dimming black composited over white. */
    static int bright(int dimPercent) {
        return GlassPalette.over(dim(dimPercent), WHITE);
    }

    private final float opacity;

    FaceStyle(FrameStyle base, float opacity) {
        super(base);
        this.opacity = opacity;
    }

    /** Run one part of the base style under the opacity; nothing is drawn at zero or below. */
    private void smooth(Draw d, Runnable part) {
        // pushAlpha and popAlpha are paired in finally, so an exception thrown by the part still
        // restores the alpha.
        if (opacity <= 0f) {
            return;
        }
        d.pushAlpha(opacity);
        try {
            part.run();
        } finally {
            d.popAlpha();
        }
    }

    @Override public void panel(Draw d, Palette p, int x, int y, int w, int h) {
        // A smooth base style is drawn live under the alpha. Other styles are flattened and
        // replayed from the Faded cache.
        if (base.smooth()) {
            smooth(d, () -> base.panel(d, p, x, y, w, h));
            return;
        }
        // The key pins the base, the palette and the size, because the cached plan is reused for
        // every later call with an equal key. x and y are left out because the part is flattened
        // at the origin and translated on replay.
        Faded.draw(d, x, y, opacity, java.util.Arrays.asList("face-panel", base, p, w, h),
                r -> base.panel(r, p, 0, 0, w, h));
    }

    @Override public void header(Draw d, Palette p, int x, int y, int w, int h) {
        if (base.smooth()) {
            smooth(d, () -> base.header(d, p, x, y, w, h));
            return;
        }
        Faded.draw(d, x, y, opacity, java.util.Arrays.asList("face-header", base, p, w, h),
                r -> base.header(r, p, 0, 0, w, h));
    }

    @Override public void section(Draw d, Palette p, int x, int y, int w, int h) {
        if (base.smooth()) {
            smooth(d, () -> base.section(d, p, x, y, w, h));
            return;
        }
        Faded.draw(d, x, y, opacity, java.util.Arrays.asList("face-section", base, p, w, h),
                r -> base.section(r, p, 0, 0, w, h));
    }

    @Override
    public void panelEdge(Draw d, Palette p, int x, int y, int w, int h, int thickness, int color) {
        if (base.smooth()) {
            smooth(d, () -> base.panelEdge(d, p, x, y, w, h, thickness, color));
            return;
        }
        Faded.draw(d, x, y, opacity, java.util.Arrays.asList("face-edge", base, p, w, h, thickness, color),
                r -> base.panelEdge(r, p, 0, 0, w, h, thickness, color));
    }

    /** The palette with text inks held over the faded face on a dimmed bright backdrop and on black. */
    static Palette palette(Palette p, FrameStyle frame, float opacity, int dimPercent) {
        return paletteOver(p, frame, opacity, bright(dimPercent));
    }

    /** As {@link #palette}, for callers that already have the bright backdrop color. */
    static Palette paletteOver(Palette p, FrameStyle frame, float opacity, int bright) {
        int solid = face(frame, p);
        // The face's own alpha is scaled by the opacity. An opaque face at opacity 0.5 gets alpha
        // round(255*0.5)=128.
        int face = Shapes.alpha(solid, Math.round((solid >>> 24) * opacity));
        // The faded face is composited over both backdrops, so the chosen inks must read on either
        // one.
        int onWhite = GlassPalette.over(face, bright);
        int onBlack = GlassPalette.over(face, BLACK);
        return p.with(Palette.Role.TEXT, ink(p.text(), 4.5, onWhite, onBlack))
                .with(Palette.Role.TEXT_SOFT, ink(p.textSoft(), 4.5, onWhite, onBlack))
                .with(Palette.Role.TEXT_FAINT, ink(p.textFaint(), FAINT, onWhite, onBlack))
                .with(Palette.Role.DISABLED_TEXT, ink(p.disabledText(), FAINT, onWhite, onBlack));
    }

    /** The color the frame's panel paints at the center of a 64x64 panel. */
    static int face(FrameStyle frame, Palette p) {
        // The plan holds cells of five ints starting at index 1: x0, y0, x1, y1, color. A cell
        // covers the 64x64 center (32,32) when x0<=32<x1 and y0<=32<y1.
        int[] plan = GlassFrame.flatten(r -> frame.panel(r, p, 0, 0, 64, 64));
        for (int i = 1; i < plan.length; i += 5) {
            if (plan[i] <= 32 && 32 < plan[i + 2] && plan[i + 1] <= 32 && 32 < plan[i + 3]) {
                return plan[i + 4]; // the first cell covering the center
            }
        }
        return p.surface(); // no cell covers the center
    }

    /** The lower of the text's contrasts against both backdrops. */
    private static double worst(int text, int onWhite, int onBlack) {
        return Math.min(Shapes.contrast(text, onWhite), Shapes.contrast(text, onBlack));
    }

    /**
     * The ink held to {@code target} contrast on both backdrops. Ink that already clears it
     * stays; otherwise it is mixed step by step toward its own pole (white or black), then
     * toward the other, and failing both the better pole is used only if it beats the ink.
     */
    private static int ink(int text, double target, int onWhite, int onBlack) {
        // Text must clear the target by 0.1 to be kept as it is. The pole fallback below only
        // needs the bare target.
        if (worst(text, onWhite, onBlack) >= target + 0.1) {
            return text;
        }
        int mid = Shapes.mix(onWhite, onBlack, 0.5f);
        // An ink at least as bright as the backdrops' midpoint is pushed toward white first, and a
        // darker ink toward black first.
        int own = Shapes.luminance(text) >= Shapes.luminance(mid) ? WHITE : BLACK;
        for (int side : new int[] {own, own == WHITE ? BLACK : WHITE}) {
            int c = text;
            // This tries at most 40 mixes per pole, each moving the ink 15% of the way toward the
            // pole.
            for (int step = 0; step < 40; step++) {
                if (worst(c, onWhite, onBlack) >= target + 0.1) {
                    return c;
                }
                c = Shapes.mix(c, side, 0.15f);
            }
            if (worst(side, onWhite, onBlack) >= target) {
                return side;
            }
        }
        int best = worst(WHITE, onWhite, onBlack) >= worst(BLACK, onWhite, onBlack) ? WHITE : BLACK;
        return worst(best, onWhite, onBlack) > worst(text, onWhite, onBlack) ? best : text; // never made worse
    }
}
