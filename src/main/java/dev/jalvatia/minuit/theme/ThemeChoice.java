package dev.jalvatia.minuit.theme;

import dev.jalvatia.minuit.internal.Accent;

import java.util.Locale;

/**
 * A theme selection: a family, its chroma, the variant it is shown in, and an accent.
 *
 * <p>Family and chroma are trimmed and lowercased. An unknown accent id is stored as empty.
 *
 * @param family  the {@link ThemeFamily} id; must not be blank
 * @param chroma  the {@link ThemeFamily.Chroma} id, empty if blank
 * @param variant the variant, {@link Variant#AUTO} if {@code null}
 * @param accent  the accent id, empty when unknown
 */
public record ThemeChoice(String family, String chroma, ThemeChoice.Variant variant, String accent) {

    /** The chroma id marking an own chroma. */
    public static final String OWN_CHROMA = "@own";

    /** A choice with no accent. */
    public ThemeChoice(final String family, final String chroma, final Variant variant) {
        this(family, chroma, variant, "");
    }


    public ThemeChoice {
        // A null or blank family becomes empty and is rejected, so null throws
        // IllegalArgumentException rather than NullPointerException.
        family = blankTo(family, "");
        if (family.isEmpty()) {
            throw new IllegalArgumentException("a theme choice needs a family");
        }
        chroma = blankTo(chroma, "");
        variant = variant == null ? Variant.AUTO : variant;
        // The stored accent is the id returned by Accent.byId, not the text passed in. Anything it
        // doesn't find becomes empty.
        accent = Accent.byId(accent) == null ? "" : Accent.byId(accent).id();
    }

    /** Whether the chroma is {@link #OWN_CHROMA}. */
    public boolean ownChroma() {
        // This relies on the constructor trimming and lowercasing, so " @OWN " also counts.
        return OWN_CHROMA.equals(chroma);
    }

    /** This choice with the given accent. */
    public ThemeChoice withAccent(final String id) {
        return new ThemeChoice(family, chroma, variant, id);
    }

    /** The trimmed, lowercased value, or {@code otherwise} when it is null or blank. */
    private static String blankTo(final String value, final String otherwise) {
        return value == null || value.isBlank() ? otherwise : value.trim().toLowerCase(Locale.ROOT);
    }

    /** Which side of a chroma's palettes to use. */
    public enum Variant {

        LIGHT,

        DARK,

        GLASS,

        AUTO;

        /** The variant whose id matches {@code text}, ignoring case and surrounding space; {@link #AUTO} otherwise. */
        public static Variant parse(final String text) {
            if (text != null) {
                for (final Variant variant : values()) {
                    // Null, blank or unknown text all parse to AUTO, the same as "auto" itself.
                    if (variant.id().equals(text.trim().toLowerCase(Locale.ROOT))) {
                        return variant;
                    }
                }
            }
            return AUTO;
        }

        /** The variant's name in lowercase. */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

    }

}
