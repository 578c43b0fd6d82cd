package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.Feature;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.theme.Theme;
import dev.jalvatia.minuit.widget.ToastArt;
import dev.jalvatia.minuit.widget.ToastSpec;

/**
 * Game toasts: which look the game's popups take, asked through
 * {@link Feature#GAME_TOASTS}, and their art via {@link ToastArt}.
 */
public enum GameToasts {

    GAME,

    VANILLA,

    /** The theme's toasts. */
    THEMED;

    /** The game's popup kinds. */
    public enum Kind { TASK, GOAL, CHALLENGE }

    /**
     * Parsed with parse(), so an unknown name yields null rather than a mode.
     */
    public static final ClientKey<GameToasts> KEY = ClientKey.named("gameToasts", GAME, true, GameToasts::parse)
            .askedAs(Feature.GAME_TOASTS, THEMED);

    /**
     * Volatile, so serve() on one thread is seen by served() on others.
     */
    private static volatile boolean served;

    /** The mode with the given name, ignoring case, or null when none matches. */
    public static GameToasts parse(String name) {
        if (name != null) {
            // Matching ignores case, so "themed" yields THEMED.
            for (GameToasts m : values()) if (m.name().equalsIgnoreCase(name)) return m;
        }
        // A null name and an unmatched name both end here.
        return null;
    }

    /** A game-kind popup's spec, shown for 5000 ms. */
    public static ToastSpec advancement(String frameName, String name, IconArt icon) {
        // The 5000 ms here is also the base that the scaled overload multiplies.
        return ToastSpec.of(frameName, name).icon(icon).millis(5000);
    }

    /**
     * Draws one game-kind popup with the given theme, or the toast area's look
     * when none is given. {@code x,y} is the popup's top-left.
     */
    public static void drawAdvancement(Draw d, Theme theme, ToastSpec spec,
                                       Kind kind, int x, int y, long shownMs) {
        // A null theme falls back to the toast area's look. Only CHALLENGE passes true.
        ToastArt.draw(d, theme != null ? theme : GameArea.TOASTS.look(),
                spec, x, y, shownMs, kind == Kind.CHALLENGE);
    }

    /** {@link #drawAdvancement} with the display time scaled. */
    public static void drawAdvancement(Draw d, Theme theme, ToastSpec spec,
                                       Kind kind, int x, int y, long shownMs,
                                       double multiplier) {
        // Time left is max(0, 5000 × multiplier − shownMs). With multiplier 2 and shownMs 3000
        // that is 7000; with multiplier 0.5 it clamps to 0.
        ToastArt.draw(d, theme != null ? theme : GameArea.TOASTS.look(),
                spec, x, y, shownMs, kind == Kind.CHALLENGE,
                Math.max(0L, (long) (5000.0 * multiplier) - shownMs));
    }

    /** Marks the gameToasts key as served. */
    public static void serve() { served = true; }

    public static boolean served() { return served; }
}
