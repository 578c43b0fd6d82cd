// Stand-in for the game (Minecraft): the current language's translations.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.VanillaPackResources;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.FormattedCharSequence;

public abstract class Language {
    public static final String DEFAULT = "en_us";

    private static volatile Language instance;

    /** The injected language, or en_us read from {@code assets/<ns>/lang/en_us.json} on the class path. */
    public static Language getInstance() {
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                if (instance == null) {
                    instance = of(loadFrom(new MultiPackResourceManager(PackType.CLIENT_RESOURCES,
                            List.of(new VanillaPackResources())), DEFAULT));
                }
                l = instance;
            }
        }
        return l;
    }

    public static void inject(Language language) { instance = language; }

    /** Every namespace's {@code lang/<code>.json}, lower packs first so higher ones win. */
    public static Map<String, String> loadFrom(ResourceManager manager, String code) {
        Map<String, String> out = new HashMap<>();
        for (String ns : manager.getNamespaces()) {
            Identifier file = Identifier.tryBuild(ns, "lang/" + code + ".json");
            if (file == null) continue;
            for (Resource r : manager.getResourceStack(file)) {
                try (InputStream in = r.open()) {
                    loadFromJson(in, out::put);
                } catch (IOException | RuntimeException e) {
                    org.slf4j.LoggerFactory.getLogger("minecraft").warn("Skipped language file {} ({})", file, e.toString());
                }
            }
        }
        return out;
    }

    /**
     * The game's version rewrites numeric format specifiers such as %d or %.1f to %s and fails on
     * a value that is not a JSON primitive; this stub keeps every string as written and silently
     * skips non-primitive values.
     */
    public static void loadFromJson(InputStream in, java.util.function.BiConsumer<String, String> output) {
        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            if (e.getValue().isJsonPrimitive()) output.accept(e.getKey(), e.getValue().getAsString());
        }
    }

    public static Language of(Map<String, String> table) {
        Map<String, String> copy = Map.copyOf(table);
        return new Language() {
            @Override public String getOrDefault(String key, String fallback) { return copy.getOrDefault(key, fallback); }
            @Override public boolean has(String key) { return copy.containsKey(key); }
        };
    }

    public String getOrDefault(String key) { return getOrDefault(key, key); }

    public abstract String getOrDefault(String key, String fallback);

    public abstract boolean has(String key);

    /**
     * Always false here; the game's client language answers from the selected language's
     * definition.
     */
    public boolean isDefaultRightToLeft() { return false; }

    /** The text's code points with their styles, left to right. */
    public FormattedCharSequence getVisualOrder(FormattedText text) {
        // Each code point is passed on as it is, so section-sign formatting codes arrive as
        // ordinary characters; the game reads them as style changes and does not emit them.
        return sink -> text.visit((style, run) -> {
            int i = 0;
            while (i < run.length()) {
                int cp = run.codePointAt(i);
                if (!sink.accept(i, style, cp)) return Optional.of(Boolean.FALSE);
                i += Character.charCount(cp);
            }
            return Optional.empty();
        }, Style.EMPTY).isEmpty();
    }

    public List<FormattedCharSequence> getVisualOrder(List<FormattedText> lines) {
        return lines.stream().map(this::getVisualOrder).toList();
    }
}
