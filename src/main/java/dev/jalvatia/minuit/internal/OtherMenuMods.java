package dev.jalvatia.minuit.internal;

/**
 * Detects other menu mods that take over some of Minuit's screens, and the
 * routing predicate built on that.
 */
public final class OtherMenuMods {

    private OtherMenuMods() {
    }

    /** FancyMenu, the menu layout editor. */
    static final String FANCY_MENU = "de.keksuccino.fancymenu.FancyMenu";

    /**
     * The value is null until the first probe, and volatile makes the answer visible to other
     * threads. Concurrent first calls may each run the probe.
     */
    private static volatile Boolean fancyMenu;

    /**
     * Whether {@code kind} is a screen another mod owns: the title and pause
     * screens, when FancyMenu is loaded.
     */
    public static boolean ownScreen(String kind) {
        return ("title".equals(kind) || "pause".equals(kind)) && fancyMenu();
    }

    /** Whether FancyMenu is loaded. Probed once and cached. */
    static boolean fancyMenu() {
        Boolean known = fancyMenu;
        if (known == null) {
            known = present(FANCY_MENU);
            fancyMenu = known;
            if (known) {
                System.getLogger("minuit").log(System.Logger.Level.INFO,
                        "FancyMenu found: the modpack's menu look leaves its title and pause screens to it");
            }
        }
        return known;
    }

    private static boolean present(String className) {
        try {
            // Because initialize is false, FancyMenu's static code does not run. A class that is
            // present but fails to link counts as absent.
            Class.forName(className, false, OtherMenuMods.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
