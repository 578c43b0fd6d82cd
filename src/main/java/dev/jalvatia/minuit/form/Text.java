package dev.jalvatia.minuit.form;

/** A piece of plugin-authored text. Translatable text always carries a fallback. */
public sealed interface Text permits Text.Lit, Text.Tr {

    static Text lit(String text) {
        return new Lit(text);
    }

    static Text tr(String key, String fallback, Text... args) {
        // Translations built here always use the PLAIN style.
        return new Tr(key, fallback, java.util.List.of(args), Style.PLAIN);
    }

    record Lit(String text) implements Text {}

    record Tr(String key, String fallback, java.util.List<Text> args, Style style)
            implements Text {
        public Tr {
            // Copying makes args immutable. List.copyOf throws on null elements.
            args = java.util.List.copyOf(args);
        }
    }

    enum Style {
        PLAIN,
        MUTED,
        ACCENT,
        WARN,
        GOOD,
        BAD;

        /**
         * The ordinal is the wire value, so constants must not be reordered.
         */
        public int wire() {
            return ordinal();
        }

        /** The style as screens encode it: GOOD as ACCENT, BAD as WARN. */
        public int screenWire() {
            return switch (this) {
                case GOOD -> ACCENT.wire();
                case BAD -> WARN.wire();
                default -> wire();
            };
        }
    }
}
