package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.internal.GameFacts;
import dev.jalvatia.minuit.internal.HostState;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

/// A help tab for a mod's settings screen: external links and a debug-info copy button. Built
/// once and added to each screen, so the look and the wording are shared.
@Incubating
public final class HelpPage {

    /// The external links the page can offer. Only the links given a URL get a button.
    public enum Link {
        DONATE,
        DISCORD,
        WIKI,
        BUG_REPORT
    }

    private final String modName;
    private final String version;
    /**
     * An EnumMap lists buttons in declaration order (DONATE, DISCORD, WIKI, BUG_REPORT), whatever
     * order link() was called in.
     */
    private final Map<Link, String> links = new EnumMap<>(Link.class);
    /**
     * With no settings given, the text reports "none".
     */
    private Supplier<Map<String, String>> changed = Map::of;

    /// The page for a mod, named and numbered in the debug text.
    public HelpPage(String modName, String version) {
        this.modName = modName;
        this.version = version;
    }

    /// Gives one of the page's buttons a destination. A null or blank URL is ignored.
    public HelpPage link(Link link, String url) {
        if (url != null && !url.isBlank()) {
            // Linking the same button again replaces its URL.
            links.put(link, url);
        }
        return this;
    }

    /// The settings that are off their defaults, listed in the copied text. The map is copied
    /// now, so later changes to it don't show.
    public HelpPage changed(Map<String, String> settings) {
        // The LinkedHashMap copy keeps the given map's order in the listing.
        Map<String, String> copy = new LinkedHashMap<>(settings);
        return changed(() -> copy);
    }

    /// The same, resolved each time the text is asked for rather than when the page is built.
    public HelpPage changed(Supplier<Map<String, String>> settings) {
        this.changed = settings;
        return this;
    }

    /// The text the copy button leaves on the clipboard: the mod and its version, the game
    /// version, the loader, the library version for other mods, and the changed settings.
    public String debugInfo() {
        StringBuilder b = new StringBuilder();
        b.append(modName).append(' ').append(version).append('\n');
        b.append("Minecraft ").append(GameFacts.game()).append('\n');
        b.append(GameFacts.loader()).append('\n');
        // The library's own page leaves out this line, since its first line already names it.
        if (!"minuit".equals(modName)) {
            b.append("minuit ").append("3.0.1").append('\n');
        }
        // The supplier runs each time the text is built.
        Map<String, String> changed = this.changed.get();
        if (changed.isEmpty()) {
            b.append("Changed settings: none\n");
        } else {
            b.append("Changed settings:\n");
            changed.forEach((k, v) -> b.append("  ").append(k).append(" = ").append(v).append('\n'));
        }
        return b.toString();
    }

    /// Adds the help tab to a settings panel: a button per link, the debug copy button and the
    /// version. Returns the panel.
    public SettingsPanel addTo(SettingsPanel page, Words words) {
        page.tab("help", words.get("minuit.help.tab"));
        String open = words.get("minuit.help.open");
        links.forEach((link, url) -> {
            // Word keys come from the constant, so BUG_REPORT looks up "minuit.help.bug_report"
            // and "minuit.help.bug_report_tip".
            String name = link.name().toLowerCase(Locale.ROOT);
            page.action(
                    words.get("minuit.help." + name), words.get("minuit.help." + name + "_tip"), open, () -> HostState.links().open(url));
        });
        page.action(
                words.get("minuit.help.debug"), words.get("minuit.help.debug_tip"), words.get("minuit.help.copy"),
                () -> TextFieldComponent.clipboard().set(debugInfo()));
        page.status(words.get("minuit.help.version"), "", () -> modName + " " + version);
        return page;
    }
}
