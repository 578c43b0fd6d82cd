/*
 * Builds the showcase stages for the ids in IDS. stage(id, t, flag) switches on the id and returns
 * a SiteScenes.Stage around either a SettingsPanel made from a SettingsTemplate or a hand-laid
 * World panel of widgets. The settings demos back every Setting with a Store map, add them all to
 * a SettingsModel, call begin() once, then build the panel and tick it once. The replay and button
 * demos place widgets at fixed pixel boxes inside a World, whose background can paint a gradient
 * sky, clouds and a dark tint.
 */
package dev.jalvatia.minuit.internal.showcase;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.KeyBinding;
import dev.jalvatia.minuit.KeyPress;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.RoundShapes;
import dev.jalvatia.minuit.theme.Theme;
import dev.jalvatia.minuit.widget.BaseComponent;
import dev.jalvatia.minuit.widget.ButtonComponent;
import dev.jalvatia.minuit.widget.EmptyStateComponent;
import dev.jalvatia.minuit.widget.ListComponent;
import dev.jalvatia.minuit.widget.PanelComponent;
import dev.jalvatia.minuit.widget.RowCard;
import dev.jalvatia.minuit.widget.Setting;
import dev.jalvatia.minuit.widget.SettingsModel;
import dev.jalvatia.minuit.widget.SettingsPanel;
import dev.jalvatia.minuit.widget.SettingsTemplate;
import dev.jalvatia.minuit.widget.TextFieldComponent;
import dev.jalvatia.minuit.widget.TitleCountComponent;
import dev.jalvatia.minuit.widget.ToggleGroupComponent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Demos of minuit's own component widgets in context. */
public final class AppScenes {

    /**
     * Holds exactly the five ids that the switch in stage handles; any other id gets null.
     */
    public static final List<String> IDS = List.of(
            "settingstemplate/small", "settingstemplate/big",
            "justreplay/list", "justreplay/empty", "justreplay/buttons");

    /**
     * Used both as the World panel's two inset arguments and as the last Stage argument.
     */
    private static final int PAD = 6;
    /**
     * W by H (388 by 252) is the size of both settings panels and of their Stages.
     */
    private static final int W = 388;
    private static final int H = 252;
    /**
     * RW by RH is the replay World's size; its Stage is RW + 12 by RH + 12, i.e. 332 by 244, twice
     * PAD more each way.
     */
    private static final int RW = 320;
    private static final int RH = 232;

    private AppScenes() {}

    public static SiteScenes.Stage stage(String id, Theme t) {
        // Defaults the flag to true, so the World backgrounds are painted.
        return stage(id, t, true);
    }

    /** When {@code standInWorld}, the justreplay demos get a stand-in world drawn under them. */
    public static SiteScenes.Stage stage(String id, Theme t, boolean standInWorld) {
        // Unknown ids fall to default and return null, so callers must check the result.
        switch (id) {
            case "settingstemplate/small": return new SiteScenes.Stage(id, t, W, H, 0, 0, -100, -100, PAD).panel(small(t));
            case "settingstemplate/big":   return new SiteScenes.Stage(id, t, W, H, 0, 0, -100, -100, PAD).panel(big(t));
            case "justreplay/list":        return replays(id, t, REPLAYS, standInWorld);
            case "justreplay/empty":       return replays(id, t, List.of(), standInWorld);
            case "justreplay/buttons":     return buttons(id, t, standInWorld);
            default:                       return null;
        }
    }

    // ---- Settings data ----

    private enum Quality { LOW, MEDIUM, HIGH, ULTRA }

    private enum Camera { SMOOTH, SNAPPY, OFF }

    /** One backing map serves the getters and writers of every
     *  {@link SettingsTemplate} setting. */
    private static final class Store {
        /**
         * Read and written by the lambdas of every setting made through this Store, keyed by
         * setting id; a repeated id would overwrite the earlier entry and both settings would
         * share it.
         */
        final Map<String, Object> values = new HashMap<>();

        /**
         * The cast back to T is unchecked because the map holds Object; it holds because only the
         * typed writer and the seeded default put values under that id.
         */
        @SuppressWarnings("unchecked")
        <T> Setting<T> of(SettingsModel model, String id, T def) {
            // Seeds the default before the setting exists, so the getter returns def rather than
            // null until the first write.
            values.put(id, def);
            return model.add(Setting.of(id, def,
                    () -> (T) values.get(id),
                    v -> values.put(id, v)));
        }
    }

    /**
     * All fields are display strings that the row renderer shows as they are, with no parsing.
     */
    private record Replay(String name, String date, String length, String size) {}

    private static final List<Replay> REPLAYS = List.of(
            new Replay("Castle build, day 3", "2026-11-17 21:04", "12:40", "38.2 MB"),
            new Replay("Ender dragon fight",  "2026-11-15 18:22", "6:05",  "21.7 MB"),
            new Replay("Nether highway",      "2026-11-12 14:51", "3:12",  "9.4 MB"),
            new Replay("Server event, spleef","2026-11-09 20:30", "25:58", "77.0 MB"));

    // ---- SettingsTemplate demos ----

    /** Vertigo-style flat list. */
    private static SettingsPanel small(Theme theme) {
        // A new Store and model per call, so each panel owns its values and edits on one never
        // reach another.
        Store store = new Store();
        SettingsModel model = new SettingsModel();
        Setting<Boolean> vertigo = store.of(model, "vertigo", true);
        Setting<Integer> intensity = store.of(model, "intensity", 100);
        Setting<Double> fade = store.of(model, "fade", 2.0);
        Setting<Integer> drop = store.of(model, "drop", 8);
        Setting<Camera> camera = store.of(model, "camera", Camera.SMOOTH);
        Setting<Boolean> third = store.of(model, "third", false);
        // Called only after every setting has been added to the model, and before the template and
        // panel are built.
        model.begin();

        // Each range and unit call configures the row just before it; e.g. intensity starts at 100
        // and steps by 5 over 0 to 150, shown with "%".
        SettingsTemplate t = SettingsTemplate.of("Vertige", model)
                .row(vertigo, "Vertigo")
                .row(intensity, "Intensity").range(0, 150, 5).unit("%")
                .row(fade, "Fade in", "Time to reach full strength").range(0.3, 5.0, 0.1).unit(" s")
                .row(drop, "Minimum drop").range(4, 64, 1).unit(" blocks")
                .row(camera, "Camera")
                .row(third, "Third person");

        // The empty runnable is the panel's last callback, so nothing outside reacts; tick() runs
        // once before the panel is returned.
        SettingsPanel p = t.panel(theme, McScenes.words, W, H, () -> {});
        p.tick();
        return p;
    }

    /** To show a panel with many settings and some sections. */
    private static SettingsPanel big(Theme theme) {
        Store store = new Store();
        SettingsModel model = new SettingsModel();
        SettingsTemplate t = SettingsTemplate.of("Big mod", model);

        // each entry is kind:title[:description]; the first of a section is its name
        String[][] sections = {
                {"General", "b:Enabled:Turns the whole mod on or off", "b:Show tips", "b:Announce updates",
                        "b:Sounds", "b:Auto save", "b:Debug log:Writes more lines to the game log",
                        "t:Server name", "b:Welcome screen"},
                {"Display", "p:Brightness", "d:Scale", "p:Opacity", "q:Quality",
                        "b:Show coordinates", "b:Show biome", "b:Compass", "b:Clock"},
                {"Audio", "p:Volume", "p:Music", "p:Effects", "p:Voices", "p:Ambient",
                        "b:Mute when away", "b:Subtitles", "d:Pitch"},
                {"Controls", "k:Open menu", "k:Quick action", "k:Zoom", "d:Sensitivity",
                        "b:Invert mouse", "b:Hold to zoom", "t:Chat prefix", "b:Toggle sprint"},
                {"Advanced", "q:Cache size", "p:Tick budget", "q:Particles",
                        "b:Experimental:Features that may still change", "b:Telemetry",
                        "b:Server sync", "b:Strict mode", "d:Smoothing"}};

        // Counts rows across all sections, giving ids s0, s1, ... that are unique over the whole
        // panel, which Store needs.
        int n = 0;
        for (String[] sec : sections) {
            t.section(sec[0]);
            for (int i = 1; i < sec.length; i++) {
                // Gives kind, title and an optional description; a title or description holding
                // ':' would be cut at that colon.
                String[] part = sec[i].split(":");
                String title = part[1];
                String desc = part.length > 2 ? part[2] : null;
                String id = "s" + n;
                switch (part[0]) {
                    // Booleans start true except when n % 3 == 1; e.g. "Show tips" is row 1 and
                    // starts false, while "Enabled" (row 0) and "Announce updates" (row 2) start
                    // true.
                    case "b" -> t.row(store.of(model, id, (n % 3 != 1)), title, desc);
                    case "p" -> t.row(store.of(model, id, 80), title, desc).range(0, 100, 5).unit("%");
                    case "d" -> t.row(store.of(model, id, 1.0), title, desc).range(0.5, 2.0, 0.1).unit("x");
                    case "q" -> t.row(store.of(model, id, Quality.HIGH), title, desc);
                    // Every key row gets its own FakeKey; "Zoom" starts on C, the other key rows
                    // on R.
                    case "k" -> t.row(store.of(model, id, new FakeKey(title.equals("Zoom") ? "C" : "R")), title, desc);
                    // Any other kind letter, here only "t", makes a String setting, "[mod]" for
                    // "Chat prefix" and "My server" otherwise.
                    default -> t.row(store.of(model, id, title.equals("Chat prefix") ? "[mod]" : "My server"), title, desc);
                }
                // Incremented after the switch, so the id used above belongs to this row.
                n++;
            }
        }
        model.begin();

        SettingsPanel p = t.panel(theme, McScenes.words, W, H, () -> {});
        p.tick();
        return p;
    }

    /** Stand-in {@link KeyBinding} for the demo controls. */
    private static final class FakeKey implements KeyBinding {
        /**
         * def is what reset restores and isDefault compares against; key is the current name, "G"
         * after any bind whatever the press, and empty after unbind.
         */
        private final String def;
        private String key;

        FakeKey(String def) {
            this.def = def;
            this.key = def;
        }

        @Override public String keyName() { return key; }
        @Override public boolean isDefault() { return key.equals(def); }
        @Override public List<String> conflicts() { return List.of(); }
        @Override public void bind(KeyPress press) { this.key = "G"; }
        @Override public void unbind() { this.key = ""; }
        @Override public void reset() { this.key = def; }
    }

    // ---- JustReplay demo ----

    /**
     * Surface that can draw its own stand-in world as a backdrop.
     */
    private static final class World extends PanelComponent {
        /**
         * Fixed size returned by width() and height() and used to size the painted background.
         */
        private final int w;
        private final int h;
        private final boolean standIn;

        World(Theme theme, int w, int h, boolean standIn) {
            super(theme, SiteScenes.WORDS, PAD, PAD);
            this.w = w;
            this.h = h;
            this.standIn = standIn;
        }

        @Override public int width() { return w; }
        @Override public int height() { return h; }

        /** A fixed pixel cell: these demos lay out by hand. */
        Box place(int x, int y, int bw, int bh) {
            // Each widget box is given in absolute pixels inside this panel, so moving one widget
            // means editing its numbers here.
            return at(new Box("cell", x, y, bw, bh));
        }

        <T extends BaseComponent> T put(T widget) {
            return add(widget);
        }

        @Override
        protected void drawBackground(Draw d, int mx, int my) {
            // With the flag off nothing is painted, so whatever lies under the panel shows
            // through.
            if (!standIn) return; // backdrop stays transparent

            // sky gradient with a few soft clouds
            int x0 = left, y0 = top;
            // Paints one row per pixel; k runs from 0 on the top row to 1 on the bottom, and
            // Math.max keeps h = 1 from dividing by zero. With h = 232, y = 231 gives k = 1.
            for (int y = 0; y < h; y++) {
                float k = (float) y / Math.max(1, h - 1);
                d.fill(x0, y0 + y, x0 + w, y0 + y + 1,
                        mix(-8410922, -11568571, k));
            }
            // Three rounded fills sized from w and h; some start above or left of the panel or run
            // past its bottom, so only parts of them show.
            RoundShapes.fill(d, x0 - w / 8, y0 - h / 6, w / 2, h / 2, h / 4f, -1864784952);
            RoundShapes.fill(d, x0 + w * 5 / 8, y0 - h / 8, w / 2, h * 3 / 5, h / 4f, -2134338888);
            RoundShapes.fill(d, x0 + w / 4, y0 + h * 2 / 3, w / 2, h / 2, h / 4f, 1883188772);
            // dark tint over the whole stand-in
            int dim = Math.round(255 * 0.75f);
            d.fill(x0, y0, x0 + w, y0 + h, (dim << 24) | 0x060A10);
        }
    }

    /** Per-channel lerp for the stand-in's vertical gradient. */
    private static int mix(int a, int b, float k) {
        // Starts opaque so the inputs' alpha bytes are ignored; the loop blends only the bytes at
        // shifts 0, 8 and 16. k = 0 gives a's colour, k = 1 gives b's.
        int out = 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8) {
            int ca = (a >> shift) & 0xFF;
            int cb = (b >> shift) & 0xFF;
            out |= (Math.round(ca + (cb - ca) * k)) << shift;
        }
        return out;
    }

    private static SiteScenes.Stage replays(String id, Theme t, List<Replay> replays, boolean standInWorld) {
        World s = new World(t, RW, RH, standInWorld);

        // header
        s.put(new TitleCountComponent(s.place(8, 6, 200, 12), "Replays").icon(Icon.FILM)
                .count(replays.size() + " replays").onScreen(true));

        // sort + search
        s.put(new ToggleGroupComponent(s.place(8, 22, 120, 18), List.of("Date", "Name", "Size"),
                ToggleGroupComponent.Mode.SINGLE, Set.of(0), on -> {}));
        s.put(new TextFieldComponent(s.place(136, 22, 176, 18), "", x -> {})
                .placeholder("Search replays").leadingIcon(Icon.SEARCH));

        // list, with the empty state taking the list's place when there are no replays
        Box area = s.place(8, 46, 304, 154);
        // Decides both which widget fills the list area and whether Open, Rename and Delete are
        // disabled with "Pick a replay".
        boolean empty = replays.isEmpty();
        if (empty) {
            s.put(new EmptyStateComponent(area, "")
                    .text("No replay yet. Press F8 in game to record one.")
                    .icon(Icon.FILM).card(true));
        } else {
            // Each row is a RowCard: name as title, date and length joined by two spaces as
            // subtitle, size as badge.
            ListComponent<Replay> rows = new ListComponent<>(area, 24,
                    RowCard.renderer(r -> new RowCard(r.name()).icon(Icon.FILM)
                            .subtitle(r.date() + "  " + r.length()).badge(r.size())),
                    r -> {});
            rows.setItems(replays);
            // get(0) is reached only in this branch, where the list has at least one entry.
            rows.selected(replays.get(0));
            s.put(rows);
        }

        // action row, fitted to share the width
        ButtonComponent open = new ButtonComponent(new Box("open", 0, 0, 0, 0), "Open", () -> {})
                .icon(Icon.PLAY).role(ButtonComponent.Role.PRIMARY).disabled(empty, "Pick a replay");
        ButtonComponent rename = new ButtonComponent(new Box("rename", 0, 0, 0, 0), "Rename", () -> {})
                .icon(Icon.PENCIL).disabled(empty, "Pick a replay");
        ButtonComponent delete = new ButtonComponent(new Box("delete", 0, 0, 0, 0), "Delete", () -> {})
                .icon(Icon.TRASH).role(ButtonComponent.Role.DESTRUCTIVE).disabled(empty, "Pick a replay");
        ButtonComponent folder = new ButtonComponent(new Box("folder", 0, 0, 0, 0), "Open folder", () -> {})
                .icon(Icon.FOLDER);
        ButtonComponent back = new ButtonComponent(new Box("back", 0, 0, 0, 0), "Back", () -> {})
                .icon(Icon.BACK);
        // The buttons start with zero boxes; fitRow receives the 304-wide row box and all five
        // before any of them is added to the panel.
        ButtonComponent.fitRow(s.place(8, 206, 304, 20), 4, open, rename, delete, folder, back);
        // Added in the same order they were passed to fitRow.
        for (ButtonComponent b : List.of(open, rename, delete, folder, back)) s.put(b);

        // The Stage adds the same 12 pixels to the World size as the other replay stages.
        return new SiteScenes.Stage(id, t, RW + 12, RH + 12, 0, 0, -100, -100, PAD).panel(s);
    }

    /**
     * Isolated demo: just the two recording buttons.
     */
    private static SiteScenes.Stage buttons(String id, Theme t, boolean standInWorld) {
        // Two 118-wide buttons at x 8 and 134 leave 8 pixels at each side and between them (8 +
        // 118 + 8 = 134, 134 + 118 + 8 = 260).
        World s = new World(t, 260, 36, standInWorld);
        s.put(new ButtonComponent(s.place(8, 8, 118, 20), "Start recording", () -> {})
                .icon(Icon.DOT).role(ButtonComponent.Role.DESTRUCTIVE));
        s.put(new ButtonComponent(s.place(134, 8, 118, 20), "Save last 5 min", () -> {})
                .icon(Icon.SAVE));
        return new SiteScenes.Stage(id, t, 272, 48, 0, 0, -100, -100, PAD).panel(s);
    }
}
