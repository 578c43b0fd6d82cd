package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.client.MinuitClient;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;
import dev.jalvatia.minuit.theme.ThemeChoice;
import dev.jalvatia.minuit.theme.Themes;

/**
 * One area of the game and the look it currently wears.
 *
 * <p>An area follows the main pick, is off, or picks a theme of its own; a new area follows the
 * main pick.
 */
public enum GameArea {

    MENUS("Menus"),
    INVENTORIES("Inventories"),
    HUD("Hud"),
    CHAT("Chat"),
    PLAYER_LIST("PlayerList"),
    TOOLTIPS("Tooltips"),
    TOASTS("Toasts");

    /**
     * One area's pick.
     *
     * <ul>
     *     <li>{@linkplain #MAIN} follows the main pick.</li>
     *     <li>{@linkplain #off} turns the area off. Only areas the whole-game switch covers can
     *         be off; the others follow the main pick instead.</li>
     *     <li>anything else names a theme.</li>
     * </ul>
     */
    public record Pick(ThemeChoice choice, boolean off) {

        /** Follow the main pick. */
        public static final Pick MAIN = new Pick(null, false);

        /** Turn the area off. */
        public static final Pick OFF = new Pick(null, true);

        /** Follow a theme, or the main pick for null. */
        public static Pick of(ThemeChoice choice) {
            return choice == null ? MAIN : new Pick(choice, false);
        }

        /** Reads a stored pick; null for a value that names no theme. */
        static Pick read(Object plain) {
            // "main" and "off" are checked first, so these two words never name a theme.
            if ("main".equals(plain)) {
                return MAIN;
            }
            if ("off".equals(plain)) {
                return OFF;
            }
            ThemeChoice choice = ClientConfigFile.choiceOf(plain);
            return choice == null ? null : new Pick(choice, false);
        }

        static Object write(Pick pick) {
            // A theme choice wins over the off flag when both are set.
            return pick.choice != null ? ClientConfigFile.plainOf(pick.choice)
                    : pick.off ? "off" : "main";
        }
    }

    /** This area's config entry. */
    public final ClientKey<Pick> key;

    GameArea(String name) {
        // one config key per area, named after it
        this.key = new ClientKey<>("area" + name, Pick.MAIN, true, Pick::read, Pick::write);
    }

    /** whether this area is drawn with sprites. */
    public boolean drawsSprites() {
        return this == MENUS || this == INVENTORIES || this == HUD;
    }

    /** The areas the whole-game switch covers. */
    public boolean wholeGame() {
        return this != TOOLTIPS && this != TOASTS;
    }

    /**
     * values() copies the array on every call, so it is taken once.
     */
    private static final GameArea[] ALL = values();

    /** Resolved themes per area, rebuilt when the theme generation changes. */
    private static volatile Theme[] themes;
    private static volatile int generation = -1;

    /**
     * The theme this area currently wears, or null when the area is off or is covered by the
     * whole-game switch and that switch is off.
     */
    public Theme theme() {
        int now = ThemeGeneration.get();
        Theme[] all = themes;
        // All areas are resolved together when the generation moves. The whole-game switch is read
        // only here, so flipping it shows once the generation changes.
        if (all == null || generation != now) {
            all = new Theme[ALL.length];
            boolean on = MinuitClient.wholeGame();
            for (GameArea a : ALL) {
                all[a.ordinal()] = a.resolve(on);
            }
            themes = all;
            generation = now;
        }
        return all[ordinal()];
    }

    /**
     * The look to draw with: the area's theme, or main when {@link #theme} is null.
     */
    public Theme look() {
        Theme theme = theme();
        // Falls back to main even for an area that is off.
        return theme != null ? theme : main();
    }

    /** What to colour with. Null when the area has no theme. */
    public Palette palette() {
        Theme theme = theme();
        return theme == null ? null : theme.palette();
    }

    private Theme resolve(boolean wholeGameOn) {
        // An area the switch covers is off whatever its own pick says.
        if (wholeGame() && !wholeGameOn) {
            return null;
        }
        Pick pick = MinuitClient.areaPick(this);
        if (pick != null && pick.choice != null) {
            return Themes.resolve(Themes.registered("minuit"), pick.choice);
        }
        // an off pick only turns off areas the whole-game switch covers; the others follow main
        return pick != null && pick.off && wholeGame() ? null : main();
    }

    /** The theme registered under the id {@code minuit}. */
    public static Theme main() {
        return Themes.byId("minuit");
    }
}
