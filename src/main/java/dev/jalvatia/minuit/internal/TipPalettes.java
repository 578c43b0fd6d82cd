package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Resolves the {@link Palette} a tip is drawn with for a given {@link Theme}, kept separate from
 * the theme itself. The lookup and the game-keys base are installable.
 */
public final class TipPalettes {

    private TipPalettes() {
    }

    // The installed Theme lookup; until one is installed the fallback derivation answers.
    private static volatile Function<Theme, Palette> lookup
            = TipPalettes::fallback;
    /**
     * Both fields are volatile, so an install on another thread is seen by the next read.
     */
    private static volatile Supplier<Palette> gameKeysBase;

    /** A {@link Palette} for {@code theme}, resolved by the installed lookup. */
    public static Palette of(Theme theme) {
        return lookup.apply(theme);
    }

    /** Installs the lookup that resolves a theme's palette. */
    public static void install(Function<Theme, Palette> full) {
        // full must not be null, since of() calls it without a check.
        lookup = full;
    }

    /** The game-keys base palette, or {@code null} when none is installed — see
     *  {@link #installGameKeysBase}. */
    public static Palette gameKeysBase() {
        // The field is read once, so a concurrent install cannot slip in between the null check
        // and get().
        Supplier<Palette> base = gameKeysBase;
        return base == null ? null : base.get();
    }

    /** Installs the supplier of the game-keys base palette. */
    public static void installGameKeysBase(Supplier<Palette> base) {
        gameKeysBase = base;
    }

    /** The default derivation for a theme's tip palette. */
    public static Palette fallback(Theme theme) {
        // theme must be non-null. A surface luminance below 0.18 counts as dark.
        Palette p = theme.palette();
        // Dark surfaces keep their palette; lighter ones derive a Glass palette.
        return Shapes.luminance(p.surface()) < 0.18 ? p : GlassPalette.of(p);
    }
}
