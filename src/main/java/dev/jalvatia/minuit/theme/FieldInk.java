package dev.jalvatia.minuit.theme;

import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.internal.OfficialPalettes;

/**
 * Inks for fields: a dark face for field wells and the text and hint colors read on it.
 */
public final class FieldInk {

    /** The luminance at or below which a face counts as dark. */
    static final double DARK_FACE = 0.06;

    private FieldInk() {
    }

    /**
     * The palette with its well replaced by {@link #face}; the palette itself when the well
     * already is that face.
     */
    static Palette palette(Palette p) {
        int well = face(p);
        // The same instance is returned when nothing changes.
        if (well == p.well()) {
            return p;
        }
        return OfficialPalettes.derive(p, new Palette(
                p.frame(), p.frameDark(), p.frameLight(), p.trim(), p.surface(), p.surfaceEdge(),
                p.section(), well, p.wellEdge(), p.text(), p.textSoft(), p.textFaint(),
                p.raised(), p.raisedHover(), p.raisedText(),
                p.primary(), p.primaryHover(), p.primaryText(),
                p.accent(), p.accentDeep(),
                p.good(), p.warn(), p.bad(),
                p.destructive(), p.destructiveHover(), p.destructiveText(),
                p.track(), p.disabled(), p.disabledText(),
                p.shadow(), p.link(), p.backdrop(),
                p.line(), p.mark(), p.slot()));
    }

    /**
     * The face this palette offers fields: the well itself when it is opaque and dark,
     * otherwise the darker of text and surface, made opaque and darkened toward black until
     * it is dark.
     */
    public static int face(Palette p) {
        int well = p.well();
        if ((well >>> 24) == 0xff && Shapes.luminance(well) <= DARK_FACE) {
            return well; // an opaque well that is already dark is kept
        }
        int ink = Shapes.luminance(p.text()) < Shapes.luminance(p.surface()) ? p.text() : p.surface();
        // The chosen ink is forced opaque before darkening.
        ink |= 0xff000000;
        int face = ink;
        // Each pass moves the face a quarter of the way to black until its luminance is at most
        // DARK_FACE.
        while (Shapes.luminance(face) > DARK_FACE) {
            face = Shapes.mix(face, 0xff000000, 0.25f);
        }
        return face;
    }

    /**
     * The body ink for fields: the lighter of text and surface, made opaque, when it reaches
     * a contrast of 7.0 against {@link #face}; otherwise a near-white.
     */
    static int text(Palette p) {
        int light = Shapes.luminance(p.text()) > Shapes.luminance(p.surface()) ? p.text() : p.surface();
        light |= 0xff000000;
        // Below a contrast of 7.0 against the face, a fixed near-white is used instead.
        return Shapes.contrast(light, face(p)) >= 7.0 ? light : 0xfff5f5f5;
    }

    /** The hint ink: the field text mixed toward the face. */
    static int hint(Palette p) {
        // The hint is the text color moved 45% of the way toward the face.
        return Shapes.mix(text(p), face(p), 0.45f);
    }

}
