// Stand-in for the game (client resources): translation in the current language.
package net.minecraft.client.resources.language;

import java.util.IllegalFormatException;

import net.minecraft.locale.Language;

public final class I18n {
    private I18n() {}

    /** The key's text in the current language (the key itself when it has none), formatted with the args. */
    public static String get(String key, Object... args) {
        String text = Language.getInstance().getOrDefault(key);
        if (args.length == 0) return text;
        try {
            return String.format(text, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + text;
        }
    }

    public static boolean exists(String key) {
        return Language.getInstance().has(key);
    }
}
