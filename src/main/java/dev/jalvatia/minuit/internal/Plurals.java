package dev.jalvatia.minuit.internal;

import java.util.Locale;

/**
 * Picks the plural category of a count for one language. English has {@code one} and {@code other},
 * Polish adds {@code few} and {@code many}, Arabic and Welsh also use {@code zero} and {@code two}.
 *
 * <p>Only cardinal counting is modelled, and the rules are hard-coded per language.
 */
public final class Plurals {
    /**
     * Holds only static methods, so no instances are made.
     */
    private Plurals() {}

    /** The plural category for whole number n in language (a tag such as {@code en} or {@code pt-BR}). */
    public static String category(String language, long count) {
        // Sign is ignored, so -3 takes the same form as 3. mod10 and mod100 are the last one and
        // two digits, so 112 gives 2 and 12.
        long n = Math.abs(count), mod10 = n % 10, mod100 = n % 100;
        // base() lowercases the tag, cuts off any region and maps null to "en", so a null language
        // gets the default rule and never reaches isPortugal.
        return switch (base(language)) {
            // No grammatical number: one form regardless of count.
            case "ja", "zh", "ko", "vi", "th", "id", "ms", "lzh" -> "other";
            // Zero counts as "one" here, and any nonzero multiple of a million, such as 2_000_000,
            // is "many".
            case "fr" ->
                n <= 1 ? "one" : (n != 0 && n % 1_000_000 == 0) ? "many" : "other";
            // A pt-PT or pt_PT tag makes zero "other"; every other pt tag, pt-BR included, treats
            // zero as "one" like French.
            case "pt" ->
                isPortugal(language)
                    ? (n == 1 ? "one" : (n != 0 && n % 1_000_000 == 0) ? "many" : "other")
                    : (n <= 1 ? "one" : (n != 0 && n % 1_000_000 == 0) ? "many" : "other");
            // 21 is "one" but 11 is not; 22 to 24 are "few" but 12 to 14 are "many"; 25 and 100
            // are "many".
            case "ru", "uk", "be" ->
                (mod10 == 1 && mod100 != 11) ? "one"
                    : (mod10 >= 2 && mod10 <= 4 && (mod100 < 12 || mod100 > 14)) ? "few" : "many";
            // Same as Russian except that "one" is exactly 1, so 21 and 31 are "many".
            case "pl" ->
                n == 1 ? "one"
                    : (mod10 >= 2 && mod10 <= 4 && (mod100 < 12 || mod100 > 14)) ? "few" : "many";
            case "cs", "sk" ->
                n == 1 ? "one" : (n >= 2 && n <= 4) ? "few" : "other";
            // Uses the last two digits above 2, so 103 is "few", 111 is "many", and 100 and 102
            // fall through to "other".
            case "ar" ->
                n == 0 ? "zero"
                    : n == 1 ? "one"
                    : n == 2 ? "two"
                    : mod100 >= 3 && mod100 <= 10 ? "few"
                    : mod100 >= 11 ? "many"
                    : "other";
            case "lt" ->
                (mod10 == 1 && (mod100 < 11 || mod100 > 19)) ? "one"
                    : (mod10 >= 2 && (mod100 < 11 || mod100 > 19)) ? "few" : "other";
            // Zero wins first, so 10, 11 and 20 are "zero", 21 is "one" and 22 is "other".
            case "lv" ->
                (mod10 == 0 || (mod100 >= 11 && mod100 <= 19)) ? "zero"
                    : (mod10 == 1 && mod100 != 11) ? "one" : "other";
            // 0, 2 to 19 and also 101 to 119 are "few", while 20 and 120 are "other".
            case "ro" ->
                n == 1 ? "one" : (n == 0 || (mod100 >= 1 && mod100 <= 19)) ? "few" : "other";
            case "mk", "is" ->
                (mod10 == 1 && mod100 != 11) ? "one" : "other";
            case "hr", "sr", "bs" ->
                (mod10 == 1 && mod100 != 11) ? "one"
                    : (mod10 >= 2 && mod10 <= 4 && (mod100 < 12 || mod100 > 14)) ? "few" : "other";
            // Uses the last two digits only, so 101 is "one" and 102 is "two".
            case "sl" ->
                mod100 == 1 ? "one" : mod100 == 2 ? "two" : (mod100 == 3 || mod100 == 4) ? "few" : "other";
            case "he" -> n == 1 ? "one" : n == 2 ? "two" : "other";
            case "ga" ->
                n == 1 ? "one"
                    : n == 2 ? "two"
                    : (n >= 3 && n <= 6) ? "few"
                    : (n >= 7 && n <= 10) ? "many"
                    : "other";
            case "cy" ->
                n == 0 ? "zero"
                    : n == 1 ? "one"
                    : n == 2 ? "two"
                    : n == 3 ? "few"
                    : n == 6 ? "many"
                    : "other";
            // Any language not listed above gets the two-form rule: 1 is "one", everything else
            // "other".
            default -> n == 1 ? "one" : "other";
        };
    }

    private static boolean isPortugal(String language) {
        String l = language.toLowerCase(Locale.ROOT);
        // Either separator matches and case is ignored, so "pt-PT" and "pt_pt" both count.
        return l.endsWith("_pt") || l.endsWith("-pt");
    }

    private static String base(String language) {
        if (language == null) {
            return "en";
        }
        String lower = language.toLowerCase(Locale.ROOT);
        int cut = lower.indexOf('_');
        // An underscore is searched first, then a hyphen, so "zh_TW" and "pt-BR" give "zh" and
        // "pt"; a tag with neither is kept whole.
        return cut < 0 ? (cut = lower.indexOf('-')) < 0 ? lower : lower.substring(0, cut) : lower.substring(0, cut);
    }
}
