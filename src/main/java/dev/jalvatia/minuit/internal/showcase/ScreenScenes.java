/*
 * Builds the showcase screens and scenes: settings shells in framed and edge-to-edge modes, a
 * shell showing only its bars, a card of buttons in different states, and a set of tags placed in
 * the world. fullScreen picks a builder by key. Both settings shells read one lazily built
 * SettingsModel, so a value changed in one shows in the other. The tags method pairs placement
 * with removal through a static flag, and each tag draws itself through plate, lock or
 * surfacePanel. Events go to GameLog through log, which adds a common prefix.
 */
package dev.jalvatia.minuit.internal.showcase;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.client.WorldAnchor;
import dev.jalvatia.minuit.client.WorldTag;
import dev.jalvatia.minuit.client.WorldTags;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.internal.GameLog;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;
import dev.jalvatia.minuit.widget.BaseComponent;
import dev.jalvatia.minuit.widget.ButtonComponent;
import dev.jalvatia.minuit.widget.FullScreen;
import dev.jalvatia.minuit.widget.FullScreenPanel;
import dev.jalvatia.minuit.widget.ListComponent;
import dev.jalvatia.minuit.widget.PanelComponent;
import dev.jalvatia.minuit.widget.Setting;
import dev.jalvatia.minuit.widget.SettingsModel;
import dev.jalvatia.minuit.widget.SettingsPanel;
import dev.jalvatia.minuit.widget.StackComponent;
import dev.jalvatia.minuit.widget.TextComponent;

import java.util.List;
import java.util.function.Function;
import java.util.function.IntFunction;

/** The five demos for the classes that arrive as a whole screen: the full-screen shell and settings, plus the buttons and the world tags. */
public final class ScreenScenes {

    private ScreenScenes() {}

    /**
     * Adds the fixed demo prefix to each line before handing it to GameLog.info.
     */
    static void log(String line) {
        GameLog.info("minuit demo: " + line);
    }

    // -- full-screen screens -------------------------------------------------

    public static final String FRAMED     = "fullscreen/framed";
    /**
     * BUTTONS and TAGS are keys too, but fullScreen has no case for them and returns null if given
     * one.
     */
    public static final String EDGE       = "fullscreen/edge";
    public static final String BARS       = "fullscreen/bars";
    public static final String BUTTONS    = "button/fill";
    public static final String TAGS       = "worldtag/near";

    /** Build one of the full-screen demos; null for a key it does not own. */
    public static PanelComponent fullScreen(String place, Words words, Theme theme, int w, int h,
                                            Runnable back, Runnable close) {
        // FRAMED and EDGE build the same settings screen and differ only in mode. BARS builds
        // BarsOnly, which takes back but not close. Any other key gives null.
        PanelComponent panel = switch (place) {
            case FRAMED -> settings(FullScreen.Mode.FRAMED, words, theme, w, h, back, close);
            case EDGE   -> settings(FullScreen.Mode.EDGE_TO_EDGE, words, theme, w, h, back, close);
            case BARS   -> new BarsOnly(theme, words, w, h, back);
            default     -> null;
        };
        // Only a panel that was actually built is logged, so a null result leaves no trace.
        if (panel != null) log("opened " + place + " " + w + "x" + h);
        return panel;
    }

    /** The settings model is the point of the demo: the same values, whichever shell is showing them. */
    private static SettingsModel model;

    /**
     * The value lives in a one-element array so the getter and setter lambdas share one mutable
     * cell. The unchecked cast holds because the typed setter only stores values of T. The method
     * returns whatever m.add gives back.
     */
    private static <T> Setting<T> setting(SettingsModel m, String id, T initial) {
        Object[] value = { initial };
        @SuppressWarnings("unchecked")
        Setting<T> s = Setting.of(id, initial, () -> (T) value[0], v -> value[0] = v);
        return m.add(s);
    }

    /**
     * On the first call this builds the model, registers fourteen settings and the change
     * listener, then calls begin. Later calls return the cached instance, so both shells edit the
     * same values.
     */
    private static SettingsModel model() {
        if (model == null) {
            SettingsModel m = new SettingsModel();
            setting(m, "particles", true);
            setting(m, "volume",    0.8F);
            setting(m, "distance",  8);
            setting(m, "quality",   1);
            setting(m, "sync",      false);
            setting(m, "names",     true);
            setting(m, "scale",     2);
            setting(m, "hints",     true);
            setting(m, "mist",      false);
            setting(m, "haze",      true);
            setting(m, "relief",    2);
            setting(m, "dust",      true);
            setting(m, "glow",      false);
            setting(m, "name",      "Alex");
            // On each change the listener logs the count that changesSinceBegin reports.
            m.onChange(() -> log("settings changed " + m.changesSinceBegin()));
            m.begin();
            // The static field is assigned only after setup is complete, so the cache never holds
            // a model whose settings are still being added.
            model = m;
        }
        return model;
    }

    /**
     * Finds a setting by linear search on id and throws IllegalArgumentException carrying that id
     * if none matches. The cast is unchecked, so asking for the wrong T fails only later, where
     * the value is used.
     */
    private static <T> Setting<T> get(SettingsModel m, String id) {
        for (Setting<?> s : m.settings())
            if (s.id().equals(id)) {
                @SuppressWarnings("unchecked")
                Setting<T> typed = (Setting<T>) s;
                return typed;
            }
        throw new IllegalArgumentException(id);
    }

    private static SettingsPanel settings(FullScreen.Mode mode, Words words, Theme theme,
                                          int w, int h, Runnable back, Runnable close) {
        SettingsModel m = model();
        // Volume and distance are kept in typed locals so each slider call gets a Setting<Float>
        // or a Setting<Integer>. The casts on the two formatters select the Function or
        // IntFunction overload. For example, volume 0.8 gives Math.round(80f) = 80, shown as "80
        // %".
        Setting<Float>   volume   = get(m, "volume");
        Setting<Integer> distance = get(m, "distance");
        // The builder chain adds two rail headings, each followed by a tab, and puts groups and
        // rows under them. The sync toggle's enabledWhen supplier always returns false. Close and
        // back are passed in that order.
        SettingsPanel p = SettingsPanel.fullScreen(mode, theme, words, w, h, m, "Settings", close, back)
                .railHeading("GAME").tab("general", Icon.WRENCH, "General")
                .group("World")
                    .toggle(get(m, "particles"), "Particles", "Smoke and sparks around machines")
                    .slider(volume, "Volume", "Of this mod's sounds", 0f, 1f, 0.05f,
                            (Function<Float, String>) v -> Math.round(v * 100) + " %")
                    .slider(distance, "View distance", "Chunks", 2, 16, 1,
                            (IntFunction<String>) v -> v + " chunks")
                    .dropdown(get(m, "quality"), "Quality", "How much detail is drawn",
                            List.of("Low", "Medium", "High", "Ultra"))
                    .toggle(get(m, "sync"), "Server sync", "Needs a server that has the mod").enabledWhen(() -> false)
                .group("Players")
                    .toggle(get(m, "names"), "Show names", "Over each player")
                    .text(get(m, "name"), "Display name", "What others see")
                .railHeading("MORE").tab("display", Icon.PALETTE, "Display")
                    .choice(get(m, "scale"), "Icon size", "In the lists",
                            "Small", "Medium", "Large")
                    .toggle(get(m, "hints"), "Key hints", "At the bottom of full screens");
        // The extra group appears only in edge-to-edge mode. Its relief row is marked spanColumns,
        // and the other rows are labelled as left or right columns.
        if (mode == FullScreen.Mode.EDGE_TO_EDGE)
            p.group("Two columns")
                    .toggle(get(m, "mist"), "Mist", "Left column")
                    .toggle(get(m, "haze"), "Haze", "Right column")
                    .choice(get(m, "relief"), "Relief", "This row spans both columns", "Off", "Low", "High").spanColumns()
                    .toggle(get(m, "dust"), "Dust", "Left column")
                    .toggle(get(m, "glow"), "Glow", "Right column");
        // The key hints are added last, and the panel that the hint chain returns is what the
        // caller receives.
        return p.hint("{Esc}", "Close").hint("{Ctrl}+{F}", "Search").hint("{Tab}", "Next setting");
    }

    /** A screen that shows only the shell's bars. */
    static final class BarsOnly extends FullScreenPanel {
        /**
         * Only a back action is wired here. Close is left to the Esc hint.
         */
        BarsOnly(Theme theme, Words words, int w, int h, Runnable back) {
            super(FullScreen.Mode.EDGE_TO_EDGE, theme, words, w, h);
            title("Bars only");
            look(FullScreen.Look.NONE.barsOnly());
            addBack(back);
            hint("{Esc}", "Close");
        }
    }

    // -- a button that fills ---------------------------------------------------

    /** A download in miniature, so the fill line and the colour change can be watched moving. */
    static final class Download extends ButtonComponent {
        /**
         * Counts this button's ticks from zero and drives its fill.
         */
        private int ticks;
        Download(Box box) {
            super(box, "Download", () -> {});
            // Starts the fill line at empty before the first tick.
            progress(0);
        }
        /**
         * On ticks 1 to 99 the fill is set to ticks/100, so tick 50 gives 0.5. From tick 100 the
         * button is marked done as "Installed". Once the count passes 100, the method returns
         * straight after super.tick.
         */
        @Override public void tick() {
            super.tick();
            if (ticks > 100) return; // stay on 'Installed' until the scene is replaced
            ticks++;
            if (ticks < 100) progress(ticks / 100f);
            else { done("Installed", 0); log("fill done"); }
        }
    }

    /**
     * Lays out a 200 by 128 card with two columns of 88-wide buttons at x 10 and 102, then
     * full-width 180 rows below them. The stage adds 12 to the card's size.
     */
    static SiteScenes.Stage buttons(String id, Theme t) {
        SiteScenes.Card c = new SiteScenes.Card(t, 200, 128);
        c.put(new Download(c.place(10, 8, 88, 20)));
        c.put(new ButtonComponent(c.place(102, 8, 88, 20), "Refresh", () -> {})
                .busy(true));
        c.put(new ButtonComponent(c.place(10, 34, 88, 20), "Update", () -> {})
                .done("Up to date", 0));
        c.put(new ButtonComponent(c.place(102, 34, 88, 20), "Upload", () -> {})
                .failed("Upload failed"));
        // The destructive button runs its action, which logs a confirmation, only after the hold
        // set by holdToConfirm(1500).
        c.put(new ButtonComponent(c.place(10, 64, 180, 20), "Hold to delete", () -> log("hold confirmed"))
                .role(ButtonComponent.Role.DESTRUCTIVE).holdToConfirm(1500));
        // The action logs a line, so the log would show it if the disabled button still ran.
        c.put(new ButtonComponent(c.place(10, 94, 180, 20), "Publish", () -> log("disabled button ran"))
                .disabled(true, "Sign in to publish"));
        return new SiteScenes.Stage(id, t, c.cw + 12, c.ch + 12, 0, 0, -100, -100, 6).panel(c);
    }

    // -- world tags -------------------------------------------------------------

    /** The block whose north face carries the price tag. */
    public static final int TX = 0, TY = -60, TZ = 3;

    /**
     * The namespace shared by every tag here. Removal pairs it with each id in TAG_IDS, so those
     * ids must match the ones used in tags, including plate0 to plate2 from the loop.
     */
    private static final String MOD = "minuit";

    private static final List<String> TAG_IDS = List.of(
            "demo/price", "demo/label", "demo/behind",
            "demo/plate0", "demo/plate1", "demo/plate2", "demo/panel");

    /** True once the tags are in the world, so they are only removed after being placed. */
    private static boolean tagsPlaced;

    /** For the tags there is nothing to see: the proof is standing in the world. */
    static SiteScenes.Stage tagsCard(String id, Theme t) {
        // Shows only text, since the tags themselves are in the world.
        SiteScenes.Card c = new SiteScenes.Titled(t, 82, "Tags in the world",
                "Three tags, three plates and a panel south of spawn.",
                "Close to see them.", "Any other scene clears them.");
        return new SiteScenes.Stage(id, t, c.cw + 12, c.ch + 12, 0, 0, -100, -100, 6).panel(c);
    }

    /** Places the demo tags in the world, or removes them again when {@code on} is false. */
    public static void tags(boolean on) {
        // The off path removes the tags only if they were placed, then clears the flag, so a
        // second call with false does nothing.
        if (!on) {
            if (tagsPlaced) {
                TAG_IDS.forEach(id -> WorldTags.remove(MOD, id));
                tagsPlaced = false;
                log("world tags removed");
            }
            return;
        }
        // The price text sits in an array so the click handler can change what the renderer draws.
        // After a click the tag reads "Sold". The handler returns true for use and attack alike.
        String[] price = { "12 emeralds" };
        WorldTags.add(new WorldTag(MOD, "demo/price",
                WorldAnchor.face(TX, TY, TZ, WorldAnchor.Face.NORTH), 80, 16,
                (d, theme, box, aimed) -> plate(d, theme, box, price[0], aimed)))
            .hint("Buy")
            .onClick(click -> { price[0] = "Sold"; log("price tag clicked " + (click.use() ? "use" : "attack")); return true; });
        // A tag can stand over nothing at all: a coordinate works as well as a face.
        WorldTags.add(new WorldTag(MOD, "demo/label",
                WorldAnchor.point(-2.5, -58.2, 4.5), 84, 16,
                (d, theme, box, aimed) -> plate(d, theme, box, "Over a point", aimed)));
        // A tag can keep its own floor: blocks in the way do not hide it.
        WorldTags.add(new WorldTag(MOD, "demo/behind",
                WorldAnchor.point(2.5, -59.5, 6.5), 84, 16,
                (d, theme, box, aimed) -> plate(d, theme, box, "Seen through", aimed)))
            .seeThrough(true);

        // Three lock plates flush with the wall, east of the price tag.
        for (int i = 0; i < 3; i++) {
            // The loop index is copied to a final local so the lambdas can capture it. The plates
            // stand at x offsets TX+2 to TX+4, and their hints read 12, 16 and 20 emeralds.
            final int half = i;
            WorldTags.add(new WorldTag(MOD, "demo/plate" + i,
                    WorldAnchor.face(TX + 2 + i, TY, TZ, WorldAnchor.Face.NORTH).lift(0.01),
                    16, 16, (d, theme, box, aimed) -> lock(d, theme, box, aimed)))
                .mode(WorldTag.Mode.SURFACE)
                .worldWidth(0.32)                 // smaller than a block, set in from its edges
                .hint("Unlock\n" + (12 + 4 * half) + " emeralds")
                .hideWhileSneaking(true)
                .onClick(click -> { log("plate clicked " + half + " " + (click.use() ? "use" : "attack")); return true; });
        }
        // A whole panel flush with the wall, three blocks west of the price tag.
        WorldTags.add(new WorldTag(MOD, "demo/panel",
                WorldAnchor.face(TX - 3, TY, TZ, WorldAnchor.Face.NORTH).at(0.5, 0.85).lift(0.01),
                surfacePanel(0, 0)))
            .mode(WorldTag.Mode.SURFACE)
            .worldWidth(2)                        // two blocks wide: a panel, not a label
            .range(10);
        // The flag is set only after all seven tags are added.
        tagsPlaced = true;
        // Logs the size of TAG_IDS, which is 7.
        log("world tags placed " + TAG_IDS.size());
    }

    /**
     * A panel, not a label: the same widgets as a screen, a scrolling list and two buttons
     * that change the stock count.
     */
    public static BaseComponent surfacePanel(int x, int y) {
        // The stock count is held in an array shared by the Buy and Sell lambdas. It starts at 5,
        // matching the title's first text.
        int[] stock = { 5 };
        // A padding of 6 on a 120-wide panel leaves 108 inside, the width given to every child.
        StackComponent panel = new StackComponent(new Box("panel", x, y, 120, 100)).padding(6).gap(4);
        TextComponent title = panel.add(new TextComponent(new Box("title", 0, 0, 108, 10), "Stock: 5"));
        // Each row draws its item 4 right and 2 down from the row's corner, in the primary colour
        // when hovered and the text colour otherwise. A clicked row is only logged.
        ListComponent<String> list = panel.add(new ListComponent<>(new Box("list", 0, 0, 108, 46), 12,
                (d, theme, item, row, hovered, selected) ->
                        d.text(item, row.x() + 4, row.y() + 2,
                               hovered ? theme.palette().primary() : theme.palette().text()),
                item -> log("panel row clicked " + item)));
        list.setItems(List.of("Oak planks", "Stone bricks", "Glass", "Torches",
                "Lanterns", "Bookshelves", "Chests", "Ladders"));
        // The horizontal row fits two 52-wide buttons plus a gap of 4, which makes the 108 inner
        // width.
        StackComponent row = panel.add(new StackComponent(new Box("row", 0, 0, 108, 20)).vertical(false).gap(4));
        row.add(new ButtonComponent(new Box("buy", 0, 0, 52, 20), "Buy", () -> {
            stock[0]++; title.text("Stock: " + stock[0]); log("panel buy " + stock[0]); }));
        row.add(new ButtonComponent(new Box("sell", 0, 0, 52, 20), "Sell", () -> {
            // Sell stops at zero, so at 0 the count stays 0 and the title still refreshes.
            stock[0] = Math.max(0, stock[0] - 1); title.text("Stock: " + stock[0]); log("panel sell " + stock[0]); }));
        return panel;
    }

    /**
     * Centres the lock icon in the box with integer division. A 16-wide box and an 8-wide icon put
     * it at box.x() + 4. The icon takes the primary colour while aimed at.
     */
    private static void lock(Draw d, Theme theme, Box box, boolean aimed) {
        IconArt art = theme.mark(Icon.LOCK);
        Palette p = theme.palette();
        art.draw(d, box.x() + (box.w() - art.width()) / 2, box.y() + (box.h() - art.height()) / 2,
                 aimed ? p.primary() : p.raisedText(), 1f);
    }

    /**
     * Draws the theme's frame over the whole box, then fits the text into a box inset by 4 on each
     * side. An 80-wide tag leaves 72 for text.
     */
    private static void plate(Draw d, Theme theme, Box box, String text, boolean aimed) {
        Palette p = theme.palette();
        theme.frame().panel(d, p, box.x(), box.y(), box.w(), box.h());
        d.textIn(text, new Box("text", box.x() + 4, box.y(), box.w() - 8, box.h()),
                 aimed ? p.primary() : p.text());
    }
}
