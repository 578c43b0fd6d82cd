package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.Feature;

/**
 * Which look item tooltips use.
 */
public enum ItemTips {
    GAME,
    VANILLA,
    THEMED;

    public static final ClientKey<ItemTips> KEY = ClientKey.named("itemTips", GAME, true, ItemTips::parse)
        .askedAs(Feature.GAME_TOOLTIPS, THEMED);

    /** The value whose name matches {@code name}, ignoring case, or null. */
    public static ItemTips parse(String name) {
        // Matching ignores case; a null or unknown name gives null.
        if (name != null) for (ItemTips m : values()) if (m.name().equalsIgnoreCase(name)) return m;
        return null;
    }
}
