package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.Internal;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.theme.Palette;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Translucent partners for the solid themes. The panel fill becomes a
 * dark smoke, the text turns light, and the primary, accent and
 * destructive colors are softened until white text reads on them over
 * the smoke.
 *
 * <p>Each glass palette is registered with a marked partner that keeps
 * the half's own raised and primary colors.
 */
@Internal
public final class GlassPalette {

    private GlassPalette() {
    }

    /** The smoke a glass face is tinted with. */
    static final int SMOKE = 0x0B0D10;
    /** The alpha of the glass surface. */
    static final float ALPHA = 0.60F;
    /** White, the worst-case text color on a glass face. */
    public static final int WORST = 0xFFFFFFFF;

    /** Each glass palette mapped to its marked partner; held weakly. */
    private static final Map<Palette, Palette> MARKS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** The marked partner of a glass palette, or the palette itself when it has none. */
    public static Palette marks(Palette p) {
        // A palette that never came out of of maps to itself. A marked partner is a value, never a
        // key, so it also maps to itself.
        Palette m = MARKS.get(p);
        return m != null ? m : p;
    }

    /** True for a glass palette or its marked partner. */
    public static boolean isGlass(Palette p) {
        // Marked partners are map values, so finding one scans every entry under the map's lock.
        return MARKS.containsKey(p) || MARKS.containsValue(p);
    }

    /**
     * A translucent partner for {@code opaque}, registered together with
     * its marked partner.
     */
    public static Palette of(Palette opaque) {
        Palette glass = glass(opaque);
        // The partner copies the glass palette but takes the raised and primary colors from the
        // opaque half. Its last three fields are 0.
        MARKS.put(glass, new Palette(
                glass.frame(), glass.frameDark(), glass.frameLight(), glass.trim(),
                glass.surface(), glass.surfaceEdge(), glass.section(),
                glass.well(), glass.wellEdge(),
                glass.text(), glass.textSoft(), glass.textFaint(),
                opaque.raised(), opaque.raisedHover(), opaque.raisedText(),
                opaque.primary(), opaque.primaryHover(), opaque.primaryText(),
                glass.accent(), glass.accentDeep(),
                glass.good(), glass.warn(), glass.bad(),
                glass.destructive(), glass.destructiveHover(), glass.destructiveText(),
                glass.track(), glass.disabled(), glass.disabledText(),
                glass.shadow(), glass.link(), glass.backdrop(),
                0, 0, 0));
        return glass;
    }

    /** The derivation from the half to glass; {@link #of} adds the mark. */
    private static Palette glass(Palette opaque) {
        // ALPHA 0.60 rounds to an alpha byte of 153 (0x99) over the smoke 0x0B0D10.
        int surface = smoke(0, ALPHA);
        // This is the smoke face over white, the lightest backdrop. The muted colors below are
        // checked for white text against this worst case.
        int seen = over(surface, 0xFFFFFFFF);
        // Lifting each channel by 24 gives 0x232528 at alpha byte 179. The hover lifts by 48 to
        // 0x3B3D40 at alpha byte 191.
        int raised = smoke(24, 0.70000005F);
        int raisedHover = smoke(48, 0.75F);

        return OfficialPalettes.derive(opaque, new Palette(
                surface, opaque.frameDark(), opaque.frameLight(), opaque.trim(),
                surface, opaque.surfaceEdge(),
                surface, alpha(0x000000, 0.35F),
                opaque.wellEdge(),
                0xFFFFFFFF, 0xFFD0D0D0, opaque.textFaint(),
                raised, raisedHover, 0xFFFFFFFF,
                muted(opaque.primary(), 0, seen), muted(opaque.primary(), 24, seen),
                0xFFFFFFFF, muted(opaque.accent(), 0, seen),
                muted(opaque.accent(), -24, seen),
                opaque.good(), opaque.warn(), opaque.bad(),
                muted(opaque.destructive(), 0, seen),
                muted(opaque.destructive(), 24, seen),
                0xFFFFFFFF,
                alpha(0x000000, 0.40F),
                opaque.disabled(), opaque.disabledText(), opaque.shadow(), opaque.link(),
                opaque.backdrop(), opaque.line(),
                opaque.mark() == 0 ? 0 : muted(opaque.mark(), 0, seen), 0));
    }

    /** Source over at the top's own alpha, what the face will show over this backdrop. */
    public static int over(int top, int under) {
        float a = (top >>> 24) / 255.0F;
        // Both colors are forced opaque, so the result is always fully opaque and only the top's
        // alpha sets the blend.
        return Shapes.mix(under | 0xFF000000, top | 0xFF000000, a);
    }

    private static int smoke(int lift, float alpha) {
        // Each channel is capped at 0xFF, so a large lift saturates instead of spilling into the
        // next channel.
        int r = Math.min(0xFF, 0x0B + lift);
        int g = Math.min(0xFF, 0x0D + lift);
        int b = Math.min(0xFF, 0x10 + lift);
        return alpha(r << 16 | g << 8 | b, alpha);
    }

    /** The same channels with a new top byte. */
    private static int alpha(int rgb, float alpha) {
        // Alpha above 1 is capped. For example, 0.85 rounds to 217 (0xD9).
        int a = Math.round(Math.min(1.0F, alpha) * 255.0F);
        return a << 24 | (rgb & 0xFFFFFF);
    }

    /**
     * The color pulled halfway to mid grey and lifted, at 0.85 alpha, then
     * darkened in up to 20 steps until white text on it over {@code under}
     * reaches 4.6:1.
     */
    private static int muted(int color, int lift, int under) {
        int rgb = 0;
        for (int i = 0; i < 3; i++) {
            int c = (color >> (16 - 8 * i)) & 0xFF;
            // Each channel moves halfway to 128 and is then lifted: 0xFF with lift 24 gives 191 +
            // 24 = 215, and 0x00 gives 64 + 24 = 88. The result is clamped to 0..255.
            rgb |= Math.max(0, Math.min(255, (c + 128) / 2 + lift)) << (16 - 8 * i);
        }
        int face = alpha(rgb, 0.85F);
        // After 20 steps the face is returned as it is, even if the contrast is still under 4.6.
        for (int i = 0; i < 20 && Shapes.contrast(0xFFFFFFFF, over(face, under)) < 4.6; i++) {
            // Each step moves the color a tenth of the way toward black and keeps its alpha byte.
            face = Shapes.mix(face, face & ~0xFFFFFF, 0.10F);
        }
        return face;
    }
}
