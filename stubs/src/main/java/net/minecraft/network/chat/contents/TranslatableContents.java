// Stand-in for the game (Minecraft): a translation key with arguments, resolved through Language.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public final class TranslatableContents implements ComponentContents {
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() { return key; }
    public String getFallback() { return fallback; }
    public Object[] getArgs() { return args; }

    /** The translated pattern split at its %s / %n$s places, arguments put in. */
    private List<FormattedText> decompose() {
        // The pattern is split again on every visit; the game's class caches the parts until the
        // language changes.
        Language language = Language.getInstance();
        String pattern = fallback != null ? language.getOrDefault(key, fallback) : language.getOrDefault(key);
        List<FormattedText> parts = new ArrayList<>();
        int next = 0;
        int start = 0;
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) { i++; continue; }
            if (i > start) parts.add(FormattedText.of(pattern.substring(start, i)));
            char n = pattern.charAt(i + 1);
            if (n == '%') {
                parts.add(FormattedText.of("%"));
                i += 2;
            } else if (n == 's') {
                parts.add(arg(next++));
                i += 2;
            } else {
                int j = i + 1;
                while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
                if (j > i + 1 && j + 2 < pattern.length() + 1 && pattern.startsWith("$s", j)) {
                    parts.add(arg(Integer.parseInt(pattern.substring(i + 1, j)) - 1));
                    i = j + 2;
                } else {
                    // An unknown sequence such as %d is kept as a literal '%' here, while the game
                    // treats it as a format error and shows the whole pattern untranslated.
                    parts.add(FormattedText.of("%"));
                    i++;
                }
            }
            start = i;
        }
        if (start < pattern.length()) parts.add(FormattedText.of(pattern.substring(start)));
        return parts;
    }

    private FormattedText arg(int index) {
        // An index outside the arguments gives empty text here, whereas the game treats it as a
        // format error and shows the raw pattern.
        if (index < 0 || index >= args.length) return FormattedText.of("");
        Object a = args[index];
        if (a instanceof Component c) return c;
        return FormattedText.of(a == null ? "null" : a.toString());
    }

    @Override public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        for (FormattedText part : decompose()) {
            Optional<T> r = part.visit(consumer);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        for (FormattedText part : decompose()) {
            Optional<T> r = part.visit(consumer, style);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && Objects.equals(t.fallback, fallback)
                && Arrays.equals(t.args, args);
    }

    @Override public int hashCode() { return Objects.hash(key, fallback, Arrays.hashCode(args)); }

    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
