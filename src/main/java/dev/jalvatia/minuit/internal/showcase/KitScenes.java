/*
 * Builds the showcase stages for the kit widgets, one per string id, so a host can ask for a stage
 * by name and get a freshly built, self-contained demo. `stage` switches on the id and, for most
 * cases, fills a `SiteScenes.Card` by asking `c.place` for a box and handing the component to
 * `c.put`. It then wraps the card through `card`, which pads it by `PAD` on every side; an id it
 * does not know gives null. The settings, page-stack and tip demos are split into helper methods,
 * as are the cooldown button, HUD view and live player list classes. `planet`, `noise` and `hash`
 * produce the procedural texture wrapped onto the 3D globe. Several demos write to
 * `ScreenScenes.log` so that clamping, fades and save/load round trips can be checked from the
 * log.
 */
package dev.jalvatia.minuit.internal.showcase;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.client.ClientPlayers;
import dev.jalvatia.minuit.draw.AtlasIcon;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Hit3D;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.draw.Mesh3D;
import dev.jalvatia.minuit.internal.HostState;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;
import dev.jalvatia.minuit.widget.AlertComponent;
import dev.jalvatia.minuit.widget.AttitudeComponent;
import dev.jalvatia.minuit.widget.BaseComponent;
import dev.jalvatia.minuit.widget.BreadcrumbComponent;
import dev.jalvatia.minuit.widget.ButtonComponent;
import dev.jalvatia.minuit.widget.CardComponent;
import dev.jalvatia.minuit.widget.ChecklistComponent;
import dev.jalvatia.minuit.widget.ContextMenuComponent;
import dev.jalvatia.minuit.widget.Currency;
import dev.jalvatia.minuit.widget.DialogueComponent;
import dev.jalvatia.minuit.widget.EditableLabelComponent;
import dev.jalvatia.minuit.widget.Effects;
import dev.jalvatia.minuit.widget.FloatingParticlesComponent;
import dev.jalvatia.minuit.widget.GridComponent;
import dev.jalvatia.minuit.widget.HudAnchor;
import dev.jalvatia.minuit.widget.HudCounter;
import dev.jalvatia.minuit.widget.HudLayer;
import dev.jalvatia.minuit.widget.HudPanel;
import dev.jalvatia.minuit.widget.LabeledButtonRowComponent;
import dev.jalvatia.minuit.widget.ListComponent;
import dev.jalvatia.minuit.widget.MenuComponent;
import dev.jalvatia.minuit.widget.MenubarComponent;
import dev.jalvatia.minuit.widget.NoticeComponent;
import dev.jalvatia.minuit.widget.On;
import dev.jalvatia.minuit.widget.PageStackComponent;
import dev.jalvatia.minuit.widget.PlayerListPart;
import dev.jalvatia.minuit.widget.ProgressComponent;
import dev.jalvatia.minuit.widget.Quest;
import dev.jalvatia.minuit.widget.QuestBookComponent;
import dev.jalvatia.minuit.widget.RangeSliderComponent;
import dev.jalvatia.minuit.widget.Rarity;
import dev.jalvatia.minuit.widget.RewardStripComponent;
import dev.jalvatia.minuit.widget.RichTextComponent;
import dev.jalvatia.minuit.widget.Scene3DComponent;
import dev.jalvatia.minuit.widget.ScrollComponent;
import dev.jalvatia.minuit.widget.Setting;
import dev.jalvatia.minuit.widget.SettingsModel;
import dev.jalvatia.minuit.widget.SettingsPanel;
import dev.jalvatia.minuit.widget.SliderComponent;
import dev.jalvatia.minuit.widget.SlotComponent;
import dev.jalvatia.minuit.widget.Span;
import dev.jalvatia.minuit.widget.StepperComponent;
import dev.jalvatia.minuit.widget.TextComponent;
import dev.jalvatia.minuit.widget.TextFieldComponent;
import dev.jalvatia.minuit.widget.TextStyle;
import dev.jalvatia.minuit.widget.Tip;
import dev.jalvatia.minuit.widget.TipCardComponent;
import dev.jalvatia.minuit.widget.TipFrame;
import dev.jalvatia.minuit.widget.TipStat;
import dev.jalvatia.minuit.widget.ToggleComponent;
import dev.jalvatia.minuit.widget.UnitFrameComponent;
import dev.jalvatia.minuit.widget.VanillaHud;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntFunction;

/** Stages for the kit components. */
public final class KitScenes {

    /**
     * Every id here has a matching case in `stage`. A new demo needs both an entry in this list
     * and a case there, or `stage` returns null for it.
     */
    public static final List<String> IDS = List.of(
        "attitude/horizon", "checklist/quest", "rewardstrip/daily",
        "dialogue/answers", "unitframe/party", "tipcard/perks",
        "tipcard/recipe", "editablelabel/name", "notice/variants",
        "labeledbuttonrow/rows", "scene3d/globe", "button/confirm",
        "toggle/caption", "settings/sections", "settings/rows", "pages/stack", "progress/segments",
        "button/cooldown", "hud/panel", "tooltip/kit", "effects/lift", "effects/cells", "effects/more",
        "effects/fade", "overlays/menus", "textstyle/paragraphs", "particles/ambient", "playerlist/tab",
        "stepper/clamp", "rangeslider/clamp", "effects/appear", "hud/counter", "settings/file", "questbook/tabs");

    /**
     * Everything is static, so the class is never instantiated.
     */
    private KitScenes() { }

    /**
     * Margin in pixels left around each card. It is also passed as the last `Stage` argument and
     * as both `SettingsPanel` offsets.
     */
    private static final int PAD = 6;

    /**
     * Sizes the stage to the card plus `PAD` on both sides. For example, the 156 by 84 attitude
     * card becomes a 168 by 96 stage. The remaining constructor arguments are the same for every
     * card stage.
     */
    private static SiteScenes.Stage card(String id, Theme t, SiteScenes.Card c) {
        return new SiteScenes.Stage(id, t, c.cw + PAD * 2, c.ch + PAD * 2, 0, 0, -100, -100, PAD)
            .panel(c);
    }

    /**
     * Each call builds new components, so state captured by the lambdas (counters, the `filled`
     * and `round` cells) belongs to that one stage and starts over on the next call.
     */
    public static SiteScenes.Stage stage(String id, Theme t) {
        switch (id) {
            case "attitude/horizon" -> {
                // Two attitude widgets side by side, 72 pixels apart, one given a positive pair of
                // values and one a negative pair, so both directions show at once.
                SiteScenes.Card c = new SiteScenes.Card(t, 156, 84);
                c.put(new AttitudeComponent(c.place(10, 10, 64, 64)).attitude(12, 20));
                c.put(new AttitudeComponent(c.place(82, 10, 64, 64)).attitude(-18, -45));
                return card(id, t, c);
            }
            case "checklist/quest" -> {
                SiteScenes.Card c = new SiteScenes.Card(t, 224, 70);
                // The placed height is 0. The four goal strings are addressed below by their index
                // in this list, starting at 0.
                ChecklistComponent goals = c.put(
                    new ChecklistComponent(c.place(10, 8, 204, 0),
                        List.of("Talk to the smith", "Mine iron ore",
                            "Smelt 12 iron ingots", "Forge an iron sword")));
                // Goal 0 shows as done, goal 1 as 5 of 12 with a hint, and goal 2 as 0 of 12; goal
                // 3 keeps whatever state the component starts with.
                goals.state(0, ChecklistComponent.State.DONE);
                goals.progress(1, 5, 12).hint(1, "Look below y 64, near caves");
                goals.progress(2, 0, 12);
                goals.onClick(index -> { });
                return card(id, t, c);
            }
            case "rewardstrip/daily" -> {
                SiteScenes.Card c = new SiteScenes.Card(t, 224, 72);
                // One currency object is shared by both strips, so both amounts render with the
                // same emerald item.
                Currency emeralds = Currency.of("Emeralds", ItemView.of("minecraft:emerald"));
                c.put(new RewardStripComponent(c.place(10, 8, 204, 24))
                    .amount(emeralds, 12)
                    .item(ItemView.of("minecraft:golden_apple", 2))
                    .item(ItemView.of("minecraft:experience_bottle", 8)));
                // The second strip sits 32 pixels below the first and is marked claimed, so both
                // states can be compared.
                c.put(new RewardStripComponent(c.place(10, 40, 204, 24))
                    .amount(emeralds, 5)
                    .item(ItemView.of("minecraft:bread", 6))
                    .claimed(true));
                return card(id, t, c);
            }
            case "dialogue/answers" -> {
                SiteScenes.Card c = new SiteScenes.Card(t, 260, 104);
                // Choices are indexed in the order they are added. `seen(1, ...)` applies to the
                // second choice, and `disabled(2, ...)` greys the third one, with the given
                // reason.
                DialogueComponent talk = c.put(new DialogueComponent(c.place(8, 8, 244, 88))
                    .speaker("Sunny").skin(SiteScenes.skin("Sunny"))
                    .text("The mine collapsed last night.\n"
                        + "If you bring me 12 iron ingots, I can shore it up"
                        + " before the next storm.")
                    .reveal(0)
                    .choice(ItemView.of("minecraft:iron_ingot"), "I will bring the iron.", () -> { })
                    .choice("What happened down there?", () -> { })
                    .choice("Can I pay in emeralds instead?", () -> { })
                    .seen(1, true)
                    .disabled(2, true, "You have no emeralds"));
                // The loop body is empty because all the work is in the condition. It advances at
                // most 8 times and stops as soon as the dialogue is offering choices or `advance`
                // returns false. The bound of 8 keeps the loop finite even if neither ever
                // happens.
                for (int i = 0; i < 8 && !talk.choosing() && talk.advance(); i++) {
                    // type it out
                }
                return card(id, t, c);
            }
            case "unitframe/party" -> {
                SiteScenes.Card c = new SiteScenes.Card(t, 240, 64);
                // A 2 by 2 grid of 108 by 22 frames, at x 8 and 124 and y 8 and 34, each showing
                // one state: leader, selected, down and offline. The last two get no click
                // handler.
                c.put(new UnitFrameComponent(c.place(8, 8, 108, 22), "Alex")
                    .skin(SiteScenes.skin("Alex")).tag("12")
                    .bar(0, 0.9f).bar(1, 0.6f).leader(true).onClick(() -> { }));
                c.put(new UnitFrameComponent(c.place(124, 8, 108, 22), "Steve")
                    .skin(SiteScenes.skin("Steve")).tag("9")
                    .bar(0, 0.35f).bar(1, 0.8f).selected(true).onClick(() -> { }));
                c.put(new UnitFrameComponent(c.place(8, 34, 108, 22), "Noor")
                    .skin(SiteScenes.skin("Noor")).tag("11")
                    .bar(0, 0f).bar(1, 0.2f).down(true));
                c.put(new UnitFrameComponent(c.place(124, 34, 108, 22), "Kai")
                    .skin(SiteScenes.skin("Kai")).tag("7")
                    .bar(0, 1f).bar(1, 1f).offline(true));
                return card(id, t, c);
            }
            case "tipcard/perks" -> {
                SiteScenes.Card c = new SiteScenes.Card(t, 284, 54);
                // Both tip cards are placed with zero width and height. The two perks differ only
                // in `owned`, which picks the chip or the cost line inside `perk`.
                c.put(new TipCardComponent(c.place(8, 8, 0, 0),
                    perk("Miner", "iron_pickaxe", "Ores drop one more", true)));
                c.put(new TipCardComponent(c.place(138, 8, 0, 0),
                    perk("Angler", "fishing_rod", "Bites come 20% sooner", false)));
                return card(id, t, c);
            }
            case "tipcard/recipe" -> {
                // A single tip whose body is the furnace recipe component supplied by `DemoTips`.
                SiteScenes.Card c = new SiteScenes.Card(t, 136, 96);
                c.put(new TipCardComponent(c.place(8, 8, 0, 0),
                    Tip.card().title("Furnace")
                        .component(DemoTips.furnaceRecipe()).build()));
                return card(id, t, c);
            }
            case "playerlist/tab" -> {
                SiteScenes.Card c = new SiteScenes.Card(t, 200, 130);
                // The list rebuilds its content every frame from the client's player list; see
                // `LivePlayerList`.
                c.put(new LivePlayerList(c.place(8, 8, 0, 0)));
                return card(id, t, c);
            }
            case "editablelabel/name" -> {
                SiteScenes.Card c = new SiteScenes.Card(t, 184, 47);
                // The validator returns a message for a blank or whitespace-only name and null for
                // any other name, so only empty-looking names are rejected with text.
                c.put(new EditableLabelComponent(c.place(10, 8, 164, 16),
                    "Survival with friends",
                    name -> name.isBlank() ? "A room needs a name" : null));
                return card(id, t, c);
            }
            case "notice/variants" -> {
                SiteScenes.Card c = new SiteScenes.Card(t, 224, 66);
                // Each `AlertComponent.Variant` value is paired with the text at the same
                // position, so `texts` needs at least one entry per variant. Rows are stacked 13
                // pixels apart, each 10 high.
                AlertComponent.Variant[] variants = AlertComponent.Variant.values();
                String[] texts = {"Two players joined", "Backup done",
                    "Disk almost full", "Could not reach the server"};
                for (int i = 0; i < variants.length; i++) {
                    c.put(new NoticeComponent(c.place(10, 8 + i * 13, 204, 10))
                        .show(variants[i], texts[i], 600_000));
                }
                return card(id, t, c);
            }
            case "labeledbuttonrow/rows" -> {
                SiteScenes.Card c = new SiteScenes.Card(t, 260, 84);
                // The first string of each row is its label; the remaining strings become one
                // button each. Rows are placed 24 pixels apart.
                String[][] rows = {
                    {"Time", "Day", "Noon", "Night"},
                    {"Weather", "Clear", "Rain", "Thunder"},
                    {"Difficulty", "Easy", "Normal", "Hard"}};
                for (int i = 0; i < rows.length; i++) {
                    LabeledButtonRowComponent row = c.put(
                        new LabeledButtonRowComponent(c.place(8, 8 + i * 24, 244, 0), rows[i][0])
                            .labelWidth(56));
                    // Starts at 1 to skip the label in column 0, so each row here gets three
                    // buttons.
                    for (int b = 1; b < rows[i].length; b++) {
                        row.add(rows[i][b], () -> { });
                    }
                }
                return card(id, t, c);
            }
            case "scene3d/globe" -> {
                SiteScenes.Card c = new SiteScenes.Card(t, 184, 144);
                // Passing null as the pick handler leaves the globe without a click handler; see
                // `globe`.
                c.put(globe(c.place(8, 8, 168, 128), null));
                return card(id, t, c);
            }
            case "button/confirm" -> {
                SiteScenes.Card c = new SiteScenes.Card(t, 236, 36);
                // A destructive button that asks "Sure?" before acting, with 3000 passed as the
                // confirm window, next to a button that shows a shortcut key.
                c.put(new ButtonComponent(c.place(8, 8, 110, 20), "Delete world", () -> { })
                    .role(ButtonComponent.Role.DESTRUCTIVE)
                    .clickToConfirm("Sure?", 3000));
                c.put(new ButtonComponent(c.place(124, 8, 104, 20), "Open map", () -> { })
                    .shortcut("M"));
                return card(id, t, c);
            }
            case "toggle/caption" -> {
                SiteScenes.Card c = new SiteScenes.Card(t, 220, 62);
                // Two toggles, 25 pixels apart, one starting on and one off, each with a caption
                // under its label.
                c.put(new ToggleComponent(c.place(8, 8, 204, 21), "Allow spectators", true, v -> { })
                    .caption("Players outside the round can watch"));
                c.put(new ToggleComponent(c.place(8, 33, 204, 21), "Late join", false, v -> { })
                    .caption("New players wait for the next round"));
                return card(id, t, c);
            }
            case "settings/sections" -> {
                // Settings panels are not cards, so this stage is built directly with a fixed 388
                // by 252 size instead of going through `card`.
                return new SiteScenes.Stage(id, t, 388, 252, 0, 0, -100, -100, PAD)
                    .panel(sections(t));
            }
            case "settings/rows" -> {
                return new SiteScenes.Stage(id, t, 388, 252, 0, 0, -100, -100, PAD)
                    .panel(rows(t));
            }
            case "pages/stack" -> {
                return pages(id, t);
            }
            case "progress/segments" -> {
                SiteScenes.Card c = new SiteScenes.Card(t, 184, 68);
                // Five segments at 0.6 fill three of them; twelve segments at 0.75 fill nine.
                c.put(new ProgressComponent(c.place(10, 10, 164, 8)).segments(5).fraction(0.6f));
                c.put(new ProgressComponent(c.place(10, 26, 164, 6)).segments(12, 1).fraction(0.75f));
                ProgressComponent cells = c.put(
                    new ProgressComponent(c.place(10, 42, 100, 14)).segments(4, 3).fraction(0.25f));
                // A one-element array, because a lambda can only capture effectively final locals
                // but may change an array's contents. It starts at 1 to match the initial fraction
                // of 0.25.
                int[] filled = {1};
                c.put(new ButtonComponent(c.place(118, 40, 56, 18), "Next", () -> {
                    // Cycles through 0 to 4. From 1, clicks give 2, 3, 4, 0, 1 and so on, and
                    // dividing by 4 shows 0.5, 0.75, 1.0, 0.0 and then 0.25 again.
                    filled[0] = (filled[0] + 1) % 5;
                    cells.fraction(filled[0] / 4f);
                }));
                return card(id, t, c);
            }
            case "button/cooldown" -> {
                SiteScenes.Card c = new SiteScenes.Card(t, 236, 36);
                // Ticks become milliseconds at 50 each, so Fireball cools for 3000 ms and Dash for
                // 1500 ms.
                c.put(new Cooling(c.place(8, 8, 110, 20), "Fireball", 60));
                c.put(new Cooling(c.place(124, 8, 104, 20), "Dash", 30));
                return card(id, t, c);
            }
            case "hud/panel" -> {
                SiteScenes.Card c = new SiteScenes.Card(t, 300, 120);
                // Every theme lookup returns the stage theme, whatever it is asked for.
                HudLayer layer = new HudLayer().themes(any -> t);
                // The third status line is longer than the panel is wide, so it shows how overlong
                // lines are cut.
                layer.add(new HudPanel("minuit", "demo/arena", HudAnchor.TOP_LEFT, 3)
                    .title("Arena").head(SiteScenes.skin("Alex"))
                    .tint(0xFFC0443C)
                    .line(0, "Wave 3 of 5")
                    .line(1, "12 players left")
                    .line(2, "A very long status line that must be cut"));
                // Anchored to the opposite corner with one line and no head or tint, for contrast
                // with the first panel.
                layer.add(new HudPanel("minuit", "demo/plain", HudAnchor.BOTTOM_RIGHT, 1)
                    .title("Plain").line(0, "No head, no tint"));
                // The view covers the whole 300 by 120 card, so the two anchors land on the card's
                // top left and bottom right corners.
                c.put(new HudView(c.place(0, 0, 300, 120), layer));
                return card(id, t, c);
            }
            case "tooltip/kit" -> {
                SiteScenes.Card c = new SiteScenes.Card(t, 236, 78);
                // Each button carries one of the tip recipes below; the slot shows the relic tip
                // on an item.
                c.put(new ButtonComponent(c.place(8, 8, 106, 20), "Stats", () -> { })
                    .tooltip(statsTip()));
                c.put(new ButtonComponent(c.place(122, 8, 106, 20), "Header", () -> { })
                    .tooltip(headerTip()));
                c.put(new ButtonComponent(c.place(8, 30, 106, 20), "Shift for more", () -> { })
                    .tooltip(heldTip()));
                c.put(new ButtonComponent(c.place(122, 30, 106, 20), "Epic ring", () -> { })
                    .tooltip(rareTip()));
                c.put(new SlotComponent(c.place(8, 54, 18, 18))
                    .item(ItemView.of("minecraft:diamond_sword"))
                    .tooltip(relicTip()));
                return card(id, t, c);
            }
            case "effects/lift" -> {
                SiteScenes.Card c = new SiteScenes.Card(t, 236, 110);
                // The card carries no effect of its own; only the button and the slot get the
                // one-pixel hover lift.
                c.put(new CardComponent(c.place(8, 8, 140, 40)).title("Hover me").text("It rises two pixels."));
                // `put` returns the component it was given, so `effect` is attached to the same
                // button that sits on the card.
                c.put(new ButtonComponent(c.place(156, 8, 72, 20), "Lifts", () -> { }))
                    .effect(On.HOVER, Effects.lift(1));
                c.put(new SlotComponent(c.place(156, 30, 18, 18)).item(ItemView.of("minecraft:sand", 3)))
                    .effect(On.HOVER, Effects.lift(1));

                // The view is 46 pixels tall, from y 56 to 102.
                ScrollComponent scroll = c.put(new ScrollComponent(c.place(8, 56, 220, 46)));
                // The children are placed in card coordinates. The last one reaches y 122, past
                // the view's bottom at 102, so the content is taller than the view and can be
                // scrolled; the lifted button sits at the top.
                scroll.add(new ButtonComponent(c.place(12, 60, 196, 18), "Lifted at the top", () -> { }))
                    .effect(On.HOVER, Effects.lift(2));
                scroll.add(new ButtonComponent(c.place(12, 82, 196, 18), "Below", () -> { }));
                scroll.add(new ButtonComponent(c.place(12, 104, 196, 18), "Further down", () -> { }));
                return card(id, t, c);
            }
            case "effects/cells" -> {
                SiteScenes.Card c = new SiteScenes.Card(t, 236, 120);
                // Six items are drawn by the renderer lambda below; the click handler does
                // nothing.
                c.put(new GridComponent<String>(c.place(8, 8, 220, 0), 3, 22, 4, 4,
                        List.of("Lake", "Ridge", "Dune", "Mesa", "Fjord", "Delta"),
                        (d, theme, item, cell, hovered, selected) -> {
                            theme.frame().panel(d, theme.palette(), cell.x(), cell.y(),
                                cell.w(), cell.h());
                            // Subtracting 8 and halving centres an 8-pixel-tall line in the cell;
                            // for example, a 22-pixel cell puts the text 7 pixels below its top.
                            d.text(item, cell.x() + 6, cell.y() + (cell.h() - 8) / 2,
                                theme.palette().text());
                        }, index -> { }))
                    .cellEffect(On.HOVER, Effects.lift(1));

                // Items are set after construction through `setItems`, and the hover effect here
                // is a half-strength tint instead of a lift.
                ListComponent<String> rows = c.put(
                    new ListComponent<String>(c.place(8, 62, 150, 52), 16,
                        (d, theme, item, row, hovered, selected) ->
                            d.text(item, row.x() + 4, row.y() + 4, theme.palette().text()),
                        index -> { }));
                rows.setItems(List.of("Lake", "Ridge", "Dune"));
                rows.cellEffect(On.HOVER, Effects.tint(0.5f));

                TextComponent note = c.put(new TextComponent(c.place(164, 86, 64, 16), "Hello"));
                note.plate(Palette.Role.ACCENT);
                // The same fade length is used for both showing and hiding, so the note takes 300
                // ms each way.
                note.effect(On.APPEAR, Effects.fade().ms(300))
                    .effect(On.DISAPPEAR, Effects.fade().ms(300));
                c.put(new ButtonComponent(c.place(164, 62, 64, 20), "Toggle", () -> {
                    // Which call is made depends on the current visibility, so each click flips
                    // the note.
                    if (note.visible()) {
                        note.disappear();
                    } else {
                        note.appear();
                    }
                }));
                return card(id, t, c);
            }
            case "effects/fade" -> {
                SiteScenes.Card c = new SiteScenes.Card(t, 252, 124);
                // Three columns 80 pixels apart, at x 8, 88 and 168, each fading its note and
                // popup over 90, 150 or 300 ms.
                int[] lengths = {90, 150, 300};
                List<BaseComponent> faders = new ArrayList<>();
                for (int i = 0; i < lengths.length; i++) {
                    int x = 8 + i * 80;
                    int ms = lengths[i];
                    c.put(new TextComponent(c.place(x, 8, 72, 14), ms + " ms"))
                        .align(TextComponent.Align.CENTER);
                    TextComponent note = c.put(new TextComponent(c.place(x, 28, 72, 16), "Hello"));
                    note.plate(Palette.Role.ACCENT);
                    note.effect(On.APPEAR, Effects.fade().ms(ms))
                        .effect(On.DISAPPEAR, Effects.fade().ms(ms));
                    CardComponent popup = c.put(
                        new CardComponent(c.place(x, 52, 72, 44)).title("Popup").text("Fades"));
                    popup.effect(On.APPEAR, Effects.fade().ms(ms))
                        .effect(On.DISAPPEAR, Effects.fade().ms(ms));
                    // For each column the note is added and then the popup, giving six faders with
                    // the first column's note at index 0.
                    faders.add(note);
                    faders.add(popup);
                }
                c.put(new ButtonComponent(c.place(8, 102, 236, 18), "Fade all", () -> {
                    // One direction is chosen from the first fader and applied to all six, so all
                    // of them switch together on each click instead of each flipping on its own.
                    boolean shown = faders.get(0).visible();
                    for (BaseComponent f : faders) {
                        if (shown) {
                            f.disappear();
                        } else {
                            f.appear();
                        }
                    }
                }));
                return card(id, t, c);
            }
            case "overlays/menus" -> {
                SiteScenes.Card c = new SiteScenes.Card(t, 236, 150);
                // The whole card, used as the bounds for both context menus and passed to `on`.
                Box area = c.place(0, 0, 236, 150);

                // The card is passed to the menubar, and also to the breadcrumb and the menus
                // below. The "Recent" entry opens a nested submenu, and the "View" menu holds two
                // check items.
                MenubarComponent bar = c.put(new MenubarComponent(c.place(8, 8, 220, 14), c)
                    .menu("File",
                        ContextMenuComponent.Item.action("Open", () -> { }).icon(Icon.FOLDER),
                        ContextMenuComponent.Item.submenu("Recent",
                            ContextMenuComponent.Item.action("Survival", () -> { }),
                            ContextMenuComponent.Item.action("Creative", () -> { })),
                        ContextMenuComponent.Item.separator(),
                        ContextMenuComponent.Item.action("Quit", () -> { }).icon(Icon.EXIT))
                    .menu("View",
                        ContextMenuComponent.Item.check("Grid", true, on -> { }),
                        ContextMenuComponent.Item.check("Sidebar", false, on -> { })));

                // Six crumbs are given a 110-pixel-wide box.
                BreadcrumbComponent path = c.put(
                    new BreadcrumbComponent(c.place(8, 30, 110, 14), c, index -> { })
                        .crumbs("Worlds", "Survival", "Backups", "Today", "Morning", "Chunk 12"));

                Box thinAt = c.place(8, 54, 100, 18);
                Box roomyAt = c.place(128, 54, 100, 18);
                // The buttons are built before the menus, so their actions read from this array
                // when clicked rather than when built. Both slots are filled before `stage`
                // returns.
                ContextMenuComponent[] menus = new ContextMenuComponent[2];
                // Each menu opens below the box of the button that triggered it.
                c.put(new ButtonComponent(thinAt, "Open menu", () -> menus[0].openBelow(thinAt)));
                c.put(new ButtonComponent(roomyAt, "Open roomy menu", () -> menus[1].openBelow(roomyAt)));
                menus[0] = c.put(new ContextMenuComponent(area, c).items(
                    ContextMenuComponent.Item.check("Grid", true, on -> { }),
                    ContextMenuComponent.Item.action("Rename", () -> { }),
                    ContextMenuComponent.Item.submenu("Sort",
                        ContextMenuComponent.Item.action("Name", () -> { }),
                        ContextMenuComponent.Item.action("Date", () -> { }))).on(area));

                // Same kind of menu as the first, but with a larger icon size of 16, with icons on
                // its entries.
                menus[1] = c.put(new ContextMenuComponent(area, c).iconSize(16).items(
                    ContextMenuComponent.Item.check("Grid", true, on -> { }).icon(Icon.LIST),
                    ContextMenuComponent.Item.submenu("Sort",
                        ContextMenuComponent.Item.action("Name", () -> { })).icon(Icon.SORT)));

                // The breadcrumb's menu is its own component and has to be put on the card
                // separately.
                c.put(path.menu());

                // A 20 by 18 menu button, with a text label placed 6 pixels to its right.
                c.put(new MenuComponent(c.place(8, 100, 20, 18), c)
                    .items(
                        ContextMenuComponent.Item.action("Open", () -> { }).icon(Icon.FOLDER),
                        ContextMenuComponent.Item.separator(),
                        ContextMenuComponent.Item.check("Grid", true, on -> { }),
                        ContextMenuComponent.Item.action("Quit", () -> { }).icon(Icon.EXIT)));
                c.put(new TextComponent(c.place(34, 104, 190, 12), "Menu button"));
                return card(id, t, c);
            }
            case "effects/more" -> {
                SiteScenes.Card c = new SiteScenes.Card(t, 236, 132);
                // Hover effects side by side: a one-pixel outline, a two-pixel outline in the
                // accent colour, and a glow.
                c.put(new ButtonComponent(c.place(8, 10, 70, 20), "Outline", () -> { }))
                    .effect(On.HOVER, Effects.outline(1));
                c.put(new ButtonComponent(c.place(86, 10, 70, 20), "Accent", () -> { }))
                    .effect(On.HOVER, Effects.outline(2).color(Palette.Role.ACCENT));
                c.put(new ButtonComponent(c.place(164, 10, 64, 20), "Glow", () -> { }))
                    .effect(On.HOVER, Effects.glow(2));

                // `grow` is applied on hover to a whole card rather than a button.
                c.put(new CardComponent(c.place(8, 42, 100, 40)).title("Grow").text("On hover"))
                    .effect(On.HOVER, Effects.grow(2));

                TextComponent target = c.put(new TextComponent(c.place(8, 100, 220, 20), "Target"));
                target.plate(Palette.Role.ACCENT);
                // These buttons fire a one-off effect on the target when clicked, instead of
                // attaching an effect to a trigger.
                c.put(new ButtonComponent(c.place(120, 42, 52, 20), "Shake", () -> target.fire(Effects.shake(2))));
                c.put(new ButtonComponent(c.place(176, 42, 52, 20), "Pulse", () -> target.fire(Effects.pulse(4))));
                c.put(new ButtonComponent(c.place(120, 66, 108, 20), "Glow once",
                    () -> target.fire(Effects.glow(3).ms(180))));
                return card(id, t, c);
            }
            case "textstyle/paragraphs" -> {
                // Each paragraph below takes its style from this default through one or more
                // `with` calls.
                TextStyle d = TextStyle.DEFAULT;
                SiteScenes.Card c = new SiteScenes.Card(t, 238, 150);

                // Justified text wrapped into a 222-pixel width.
                c.put(new RichTextComponent(c.place(8, 8, 222, 28),
                    "The river bends twice before the village, where the old mill still"
                        + " turns at night and the baker.")
                    .style(d.withAlign(TextStyle.Align.JUSTIFY)));

                // The newline splits the text into two paragraphs, which are centred with 6 pixels
                // of spacing between them.
                c.put(new RichTextComponent(c.place(8, 40, 222, 32),
                    "The river bends twice before the village.\nThe old mill still turns"
                        + " at night.")
                    .style(d.withAlign(TextStyle.Align.CENTER).withParagraphSpacing(6)));

                // Limited to two lines in an 18-pixel-tall box.
                c.put(new RichTextComponent(c.place(8, 76, 222, 18),
                    "The river bends twice before the village, where the old mill still"
                        + " turns at night and the baker.")
                    .style(d.withMaxLines(2)));

                c.put(new CardComponent(c.place(8, 100, 222, 42))
                    .text("5 a day and 30 a month instead of 2 and 5."));
                return card(id, t, c);
            }
            case "particles/ambient" -> {
                SiteScenes.Card c = new SiteScenes.Card(t, 184, 84);

                // The slot is put first so the particles created next can follow it through
                // `over`.
                SlotComponent gem = c.put(new SlotComponent(c.place(20, 33, 18, 18))
                    .item(ItemView.of("minecraft:diamond")));
                // Fixed seeds here and below give each emitter the same random sequence every time
                // the stage is built.
                c.put(FloatingParticlesComponent.over(gem).every(350L).seed(11));

                // A free-standing emitter of heart sprites cut from a particle texture, covering
                // the right side of the card.
                c.put(new FloatingParticlesComponent(c.place(60, 8, 116, 68),
                    AtlasIcon.whole("minecraft:textures/particle/heart.png", 8))
                    .count(6).lifeMs(1400L).seed(7).every(250L));
                return card(id, t, c);
            }
            case "stepper/clamp" -> {
                SiteScenes.Card c = new SiteScenes.Card(t, 200, 56);
                // Built with 0, 5 and 5. The buttons below push the out-of-range values 99 and -7,
                // and each logs what `value()` reports afterwards, so the clamping can be checked.
                StepperComponent stepper = c.put(new StepperComponent(c.place(8, 8, 90, 18),
                    0, 5, 5, v -> ScreenScenes.log("stepper change " + v)) {
                    @Override
                    public boolean mouseClicked(double mx, double my, int button) {
                        // The value is logged only when the click was consumed, alongside the
                        // change callback's own log line.
                        boolean used = super.mouseClicked(mx, my, button);
                        if (used) {
                            ScreenScenes.log("stepper value " + value());
                        }
                        return used;
                    }
                });
                c.put(new ButtonComponent(c.place(106, 8, 86, 18), "Set 99", () -> {
                    stepper.value(99);
                    ScreenScenes.log("stepper set 99 -> " + stepper.value());
                }));
                c.put(new ButtonComponent(c.place(106, 30, 86, 18), "Set -7", () -> {
                    stepper.value(-7);
                    ScreenScenes.log("stepper set -7 -> " + stepper.value());
                }));
                return card(id, t, c);
            }
            case "rangeslider/clamp" -> {
                SiteScenes.Card c = new SiteScenes.Card(t, 220, 60);
                // The bounds are 0 to 100, starting at 20 to 80, with no change callback and a
                // minimum gap of 10. Only commits are logged.
                RangeSliderComponent range = c.put(new RangeSliderComponent(c.place(8, 8, 204, 20),
                    0, 100, 20, 80, null).minGap(10)
                    .onCommit((lo, hi) -> ScreenScenes.log("range commit " + lo + " " + hi)));
                c.put(new ButtonComponent(c.place(8, 34, 120, 18), "Set -50 to 500", () -> {
                    // Both ends are out of range; the log line shows the low and high values that
                    // were actually kept.
                    range.set(-50, 500);
                    ScreenScenes.log("range set -50 500 -> " + range.low() + " " + range.high());
                }));
                return card(id, t, c);
            }
            case "effects/appear" -> {
                SiteScenes.Card c = new SiteScenes.Card(t, 200, 56);
                TextComponent note = c.put(new TextComponent(c.place(8, 8, 184, 16), "Here again") {
                    @Override
                    public BaseComponent visible(boolean shown) {
                        // The old visibility is read before the superclass call changes it, so the
                        // log fires only on a hidden-to-shown transition and not on a repeated
                        // show.
                        boolean was = visible();
                        super.visible(shown);
                        if (shown && !was) {
                            ScreenScenes.log("appear fade");
                        }
                        return this;
                    }
                });
                note.plate(Palette.Role.ACCENT);
                note.effect(On.APPEAR, Effects.fade().ms(300))
                    .effect(On.DISAPPEAR, Effects.fade().ms(300));
                // These buttons call `visible(boolean)` directly, not `appear` or `disappear`, so
                // they go through the override above.
                c.put(new ButtonComponent(c.place(8, 30, 88, 18), "Hide", () -> note.visible(false)));
                c.put(new ButtonComponent(c.place(104, 30, 88, 18), "Show", () -> note.visible(true)));
                return card(id, t, c);
            }
            case "hud/counter" -> {
                SiteScenes.Card c = new SiteScenes.Card(t, 200, 84);
                HudLayer layer = new HudLayer().themes(any -> t);
                // Starts at 3 with a maximum of 10.
                HudCounter counter = new HudCounter("minuit", "demo/emeralds",
                    HudAnchor.TOP_LEFT, "minecraft:emerald").count(3).max(10);
                layer.add(counter);
                c.put(new HudView(c.place(0, 0, 200, 56), layer));
                c.put(new ButtonComponent(c.place(8, 60, 88, 18), "Add one", () -> {
                    // The count is read back after setting it, so the log shows whatever the
                    // counter kept once the value goes past 10.
                    counter.count(counter.count() + 1);
                    ScreenScenes.log("counter " + counter.count());
                }));
                return card(id, t, c);
            }
            case "settings/file" -> {
                SiteScenes.Card c = new SiteScenes.Card(t, 220, 56);
                TextComponent shown = c.put(
                    new TextComponent(c.place(8, 8, 204, 14), "Not saved yet"));
                // Counts the clicks; the saved values are derived from it.
                int[] round = {0};
                c.put(new ButtonComponent(c.place(8, 30, 204, 18), "Save, then reload", () -> {
                    round[0]++;
                    SettingsModel saved = new SettingsModel();
                    // On click 1 the saved values are fog=false, volume=10 and name="Steve 1"; on
                    // click 2 they are fog=true, volume=20 and name="Steve 2".
                    setting(saved, "fog", round[0] % 2 == 0);
                    setting(saved, "volume", 10 * round[0]);
                    setting(saved, "name", "Steve " + round[0]);
                    HostState.settings().save("minuit-showcase", saved);
                    ScreenScenes.log("settings saved " + values(saved));

                    // The loaded model starts with different defaults (fog true, volume 0, empty
                    // name), so any value that matches the saved one in the shown text came back
                    // through `load` under the same key.
                    SettingsModel loaded = new SettingsModel();
                    setting(loaded, "fog", true);
                    setting(loaded, "volume", 0);
                    setting(loaded, "name", "");
                    HostState.settings().load("minuit-showcase", loaded);
                    ScreenScenes.log("settings loaded " + values(loaded));
                    shown.text(values(loaded));
                }));
                return card(id, t, c);
            }
            case "questbook/tabs" -> {
                SiteScenes.Card c = new SiteScenes.Card(t, 320, 150);
                // Each goal gives two counts after its name. The hint is chained directly after
                // the treasure-room goal.
                Quest raid = new Quest("Raid the bastion")
                    .category("Nether").tag("Lv 32").giver("Piglin brute")
                    .lore("Gold piles high behind the bridges. Wear gold, bring fire"
                        + " resistance, and leave before the brutes wake.")
                    .goal("Brew fire resistance", 3, 3)
                    .goal("Cross the lava bridge", 1, 1)
                    .goal("Loot the treasure room", 2, 4).hint("Chests sit under the gold blocks")
                    .goal("Break the gold blocks", 18, 40)
                    .goal("Defeat piglin brutes", 1, 5)
                    .goal("Return to the portal", 0, 1)
                    .reward(ItemView.of("minecraft:netherite_scrap", 2))
                    .reward(ItemView.of("minecraft:golden_apple", 3));
                // Only the raid has goals and rewards; the other two quests just set a status, one
                // DONE and one FAILED.
                List<Quest> quests = List.of(
                    raid,
                    new Quest("Light the beacon").category("Main story").tag("Lv 8")
                        .status(Quest.Status.DONE),
                    new Quest("Protect the iron farm").category("Village").tag("Lv 6")
                        .status(Quest.Status.FAILED));

                Box at = c.place(6, 6, 308, 138);
                // Horizontal midpoint of the book's box, 154 pixels right of its left edge.
                // Scrolls to the right of it are logged as page scrolls.
                int split = at.x() + at.w() / 2;
                QuestBookComponent book = c.put(new QuestBookComponent(at, quests) {
                    @Override
                    public boolean mouseClicked(double mx, double my, int button) {
                        // The status is captured before the superclass handles the click, so a tab
                        // change is logged only when the click actually changed it.
                        Quest.Status before = status();
                        boolean used = super.mouseClicked(mx, my, button);
                        if (status() != before) {
                            ScreenScenes.log("quest tab " + status());
                        }
                        return used;
                    }

                    @Override
                    public boolean mouseScrolled(double mx, double my, double amount) {
                        boolean used = super.mouseScrolled(mx, my, amount);
                        if (used && mx > split) {
                            ScreenScenes.log("quest page scrolled");
                        }
                        return used;
                    }
                });
                // Opens the book on the raid quest, the one with the full set of details.
                book.show(raid);
                return card(id, t, c);
            }
            default -> {
                // Unknown ids give null; callers should test ids against `IDS` or check for null.
                return null;
            }
        }
    }

    /** Lists each setting as id=value, separated by spaces. */
    private static String values(SettingsModel m) {
        // A space is added only before the second and later entries. For example: "fog=false
        // volume=10 name=Steve 1", in the order the model lists its settings.
        StringBuilder out = new StringBuilder();
        for (Setting<?> s : m.settings()) {
            out.append(out.length() == 0 ? "" : " ").append(s.id()).append('=').append(s.get());
        }
        return out.toString();
    }

    private static <T> Setting<T> setting(SettingsModel m, String id, T initial) {
        // A one-element array acts as a shared mutable cell, so the getter and setter lambdas read
        // and write the same value. The getter casts it back to `T` without a check.
        Object[] value = {initial};
        // `initial` is given both as the setting's starting value and as the cell's first
        // contents.
        Setting<T> s = Setting.of(id, initial, () -> (T) value[0], v -> value[0] = v);
        return m.add(s);
    }

    private static SettingsPanel rows(Theme t) {
        SettingsModel m = new SettingsModel();
        Setting<Integer> stars = setting(m, "stars", 0);
        Setting<Integer> shading = setting(m, "shading", 1);
        Setting<Integer> relief = setting(m, "relief", 3);
        Setting<Integer> mist = setting(m, "mist", 4);
        Setting<Integer> density = setting(m, "density", 40);
        Setting<Boolean> fog = setting(m, "fog", false);
        Setting<Boolean> report = setting(m, "report", true);
        // Called after the last setting is added and before the panel is built; the same order is
        // used in `sections`.
        m.begin();
        // The cast of null to `IntFunction` in the slider call picks one overload of `slider`.
        // `enabledWhen(fog::get)` and `descriptionFrom` both read the fog setting's current value
        // each time, so toggling Fog greys or ungreys the density row and switches the live
        // description.
        return new SettingsPanel(t, McScenes.words, PAD, PAD,
                m, "World options", () -> { }, null)
            .rail(true).density(SettingsPanel.Density.COMFORTABLE)
            .tab("world", Icon.CHIP, "World")
            .columns(2, 0)
            // One-line row.
            .choice(stars, "One line row", null,
                "Auto", "0", "1", "2", "3", "4", "5").oneLine()
            // Stacked row: label over the control.
            .choice(shading, "Stacked row", "The control sits under the text",
                "Flat", "Smooth", "Fancy").stacked()
            // A control that spans columns.
            .choice(relief, "Spans columns on a full-screen page", "One column here: looks like its neighbours",
                "Auto", "Off", "1", "2", "3").spanColumns()
            .choice(mist, "Choice with stops", "Click a cell to pick it",
                "Clear", "Light", "Haze", "Thick", "Dense")
            // A disabled row: enabledWhen greys it until its condition holds.
            .slider(density, "Greyed until Fog is on", "Fog thickness",
                0, 100, 10, (IntFunction) null).enabledWhen(fog::get)
            .toggle(fog, "Fog", "Turns the row above on")
            // Live description: a Supplier<String> replaces the description.
            .toggle(report, "Live description", "Placeholder")
            .descriptionFrom(() -> fog.get()
                ? "Fog is on: it hides the edge of the world and thickens with distance,"
                    + " so no seam shows between the loaded chunks and the sky"
                : "Fog is off");
    }

    /**
     * Eight settings grouped into four named sections under one tab.
     */
    private static SettingsPanel sections(Theme t) {
        SettingsModel m = new SettingsModel();
        Setting<Boolean> caves = setting(m, "caves", true);
        Setting<Integer> height = setting(m, "height", 256);
        Setting<Integer> look = setting(m, "look", 0);
        Setting<Integer> stars = setting(m, "stars", 0);
        Setting<Boolean> waves = setting(m, "waves", true);
        Setting<Integer> level = setting(m, "level", 63);
        Setting<Integer> distance = setting(m, "distance", 12);
        Setting<Boolean> shadows = setting(m, "shadows", false);
        m.begin();

        // `marked` is given a constant supplier of 2. The status row's supplier always returns the
        // same fixed text. `aboveRows` builds a toggle from a box given to it, with 14 passed as
        // its first argument.
        return new SettingsPanel(t, McScenes.words, PAD, PAD, m, "World options",
                () -> { }, null)
            .footer("minuit 3.0.0")
            .tab("world", Icon.CHIP, "World")
            .section("terrain", "Terrain")
            .toggle(caves, "Caves", "Carves caves under the surface")
            .details("Caves cut through every layer down to bedrock."
                + " Without them the world is solid and generates faster.")
            .slider(height, "Height", "The highest block", 128, 384, 16, (IntFunction) null)
            .section("sky", "Sky")
            .choice(look, "Sky look", "Auto follows the time of day",
                "Auto", "Light", "Dark").marked(() -> 2)
            .dropdown(stars, "Stars", "How many stars show",
                List.of("Auto", "Few", "Many"))
            .section("water", "Water")
            .toggle(waves, "Waves", "Moves the surface of the sea")
            .slider(level, "Sea level", (String) null, 32, 96, 1, (IntFunction) null)
            .section("performance", "Performance")
            .status("Chunks loaded", "Counted on the last frame", () -> "1,024 of 1,089")
            .slider(distance, "View distance", "In chunks", 2, 32, 1, (IntFunction) null)
            .toggle(shadows, "Soft shadows", "Costs a few frames")
            .railSections(true)
            .aboveRows(14, box -> new ToggleComponent(box, "World generation on", true, on -> { }));
    }

    /**
     * Used both as the text field's completions and as the source of the first four buttons on the
     * list page.
     */
    private static final List<String> ENTITIES =
        List.of("Piglin", "Pig", "Pillager", "Phantom", "Parrot", "Panda", "Creeper", "Zombie");

    private static final String RIVER =
        "The river bends twice before the village, where the old mill still"
            + " turns at night and the baker.";

    private static SiteScenes.Stage pages(String id, Theme t) {
        SiteScenes.Card c = new SiteScenes.Card(t, 160, 152);
        // Three pages are filled: spawn, list and settings. Children are added to a page by name
        // and placed in card coordinates.
        PageStackComponent pages = c.put(new PageStackComponent(c.place(8, 8, 144, 114)));

        pages.add("spawn", new TextComponent(c.place(8, 8, 144, 16), "Entity to spawn:")
            .plate(Palette.Role.ACCENT));
        // `add` returns the component, so the text field can be kept and updated later by the list
        // page.
        TextFieldComponent entity = pages.add("spawn", new TextFieldComponent(c.place(8, 28, 144, 18),
            "Piglin", v -> { }).placeholder("Entity").completions(() -> ENTITIES));
        // Moves to the list page; each entity button there returns with `back`.
        pages.add("spawn", new ButtonComponent(c.place(8, 50, 60, 16), "List",
            () -> pages.show("list")).icon(Icon.CARET));
        pages.add("spawn", new SliderComponent(c.place(8, 72, 144, 25), 1, 64, 1, v -> { })
            .label(v -> "Amount: " + v).labelAbove(true));

        pages.add("list", new TextComponent(c.place(8, 8, 144, 16), "Pick an entity")
            .plate(Palette.Role.ACCENT));
        // Takes the first four entries: Piglin, Pig, Pillager and Phantom.
        for (int i = 0; i < 4; i++) {
            String who = ENTITIES.get(i);
            pages.add("list", new ButtonComponent(c.place(8, 28 + i * 19, 144, 17), who, () -> {
                // Writes the picked name into the spawn page's field before going back, so the
                // field shows the choice on return.
                entity.setText(who);
                pages.back();
            }));
        }

        pages.add("settings", new TextComponent(c.place(8, 8, 144, 16), "Settings")
            .plate(Palette.Role.ACCENT));
        pages.add("settings", new SliderComponent(c.place(8, 30, 144, 25), 0, 100, 80, v -> { })
            .step(5).label(v -> "Brightness: " + v + "%").labelAbove(true));

        // Three 18-pixel buttons with 4-pixel gaps span x 49 to 111, which is centred in the
        // 160-pixel card.
        c.put(new ButtonComponent(c.place(49, 128, 18, 18), "", pages::back)
            .role(ButtonComponent.Role.SECONDARY).icon(Icon.PREV));
        c.put(new ButtonComponent(c.place(71, 128, 18, 18), "", pages::home)
            .role(ButtonComponent.Role.SECONDARY).icon(Icon.DOT));
        c.put(new ButtonComponent(c.place(93, 128, 18, 18), "",
            () -> pages.show("settings")).role(ButtonComponent.Role.SECONDARY).icon(Icon.NEXT));
        return card(id, t, c);
    }

    /** A button that paints its own cooldown sweep, counting down from a click. */
    private static final class Cooling extends ButtonComponent {
        /**
         * At 50 ms per tick, 60 ticks give 3000 ms. `startedAt` holds the click time, or -1 when
         * no cooldown is running.
         */
        private final long totalMs;
        private long startedAt = -1L;

        Cooling(Box box, String label, int ticks) {
            // The click action has to refer to this button, which cannot be used before `super`
            // runs. A one-slot holder is passed down instead; the lambda given to `super` looks it
            // up only when clicked.
            this(box, label, ticks, new Runnable[1]);
        }

        private Cooling(Box box, String label, int ticks, Runnable[] start) {
            super(box, label, () -> start[0].run());
            this.totalMs = ticks * 50L;
            // Filled in after `super` returns. Starting the cooldown stores the clock, sets the
            // sweep to full and disables the button until `render` sees the time run out.
            start[0] = () -> {
                this.startedAt = BaseComponent.clock().getAsLong();
                cooldown(1f);
                disabled(true);
            };
        }

        @Override
        protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
            // The countdown only moves forward while the button is being rendered, because this is
            // the only place that reads the clock and re-enables it.
            if (startedAt >= 0L) {
                // Remaining time. For example, Fireball 750 ms after the click has 2250 ms left
                // and a sweep of 0.75.
                long left = totalMs - (BaseComponent.clock().getAsLong() - startedAt);
                if (left <= 0L) {
                    // Resets to idle before clearing the sweep and re-enabling, so later frames
                    // skip this block.
                    startedAt = -1L;
                    cooldown(0f);
                    disabled(false);
                } else {
                    cooldown((float) left / totalMs);
                }
            }
            super.render(d, theme, mx, my, hovered);
        }
    }

    /** Draws the HUD layer where the card asks for pixels. */
    private static final class HudView extends BaseComponent {
        /**
         * The layer is supplied by the caller; the `VanillaHud` is created here for this view.
         */
        private final HudLayer layer;
        private final VanillaHud hud = new VanillaHud();

        HudView(Box box, HudLayer layer) {
            super(box);
            this.layer = layer;
            // Give the hud the card as its screen: a corner lands on a corner of the card.
            hud.guiWidth(box.w());
            hud.guiHeight(box.h());
            // Keep the demo about the panels themselves.
            hud.statusBars(false);
            hud.contextualBar(false);
        }

        @Override
        protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
            // Pushes a transform at the component's corner so the HUD's coordinates start at this
            // view. The `finally` pops it even if the layer throws, keeping the draw stack
            // balanced.
            d.push(x, y, 1f);
            try {
                layer.render(d, hud, 0f);
            } finally {
                d.pop();
            }
        }
    }

    // Each tip below is its own function so it reads as one recipe: look at it to
    // learn what goes into a tip.

    /** Header + stat columns + money + a leveled line + tags, in that order. */
    private static Tip statsTip() {
        // Stat rows come first, then the sale price in this currency, then a leveled enchantment
        // line and two coloured chips.
        Currency gold = Currency.of("Gold", ItemView.of("minecraft:gold_nugget"));
        return Tip.card().title("Ember Blade")
            .stat(TipStat.of("Attack", "+7"))
            .stat(TipStat.of("Speed", "-20").icon(Icon.ARROW_UP.glyph16()))
            .stat(TipStat.of("Class", "Warrior").plain().mark(true))
            .stat(TipStat.of("Level", "20").plain().mark(false))
            .money("Sells for", gold, 1250L)
            .line(Span.of("Sharpness ", Palette.Role.TEXT), Span.level("III", 3, 5))
            .tags(Span.chip("Sword", Palette.Role.LINK), Span.chip("Fire", Palette.Role.BAD))
            .build();
    }

    /** The card header: a framed icon, a title, a subtitle and a badge. */
    private static Tip headerTip() {
        // Shows the header parts (framed icon, title, subtitle and a badge with a fill colour)
        // above one soft line.
        return Tip.card().iconFramed(Icon.FLAME.glyph16()).title("Ember Blade").subtitle("Sword")
            .badge("NEW").badgeFill(Palette.Role.GOOD)
            .line(Span.of("Forged in the Nether", Palette.Role.TEXT_SOFT)).build();
    }

    /** Lines after held() show only while shift is held. */
    private static Tip heldTip() {
        // The attack stat is always visible; the fire line comes after `held()`.
        return Tip.card().title("Ember Blade").stat(TipStat.of("Attack", "+7")).held()
            .line(Span.of("Sets the target on fire for 4 seconds.", Palette.Role.TEXT_SOFT))
            .build();
    }

    /** A rarity frame with the shine on. */
    private static Tip rareTip() {
        // A plain tip apart from its epic rarity frame with shine.
        return Tip.card().title("Epic Ring")
            .frame(TipFrame.rarity(Rarity.EPIC).shine(true))
            .line(Span.of("A band of old silver", Palette.Role.TEXT_SOFT)).build();
    }

    /** Everything at once, in reading order. */
    private static Tip relicTip() {
        // The decorations are listed explicitly and a corner mark is set. The item row is added
        // before `held()`, so only the two lore lines after it need shift.
        return Tip.card().title("Relic Blade")
            .frame(TipFrame.rarity(Rarity.EPIC).looks(Tip.Decor.BORDER, Tip.Decor.CORNERS, Tip.Decor.BAND).shine(true))
            .cornerMark("R")
            .line(Span.of("Found in a stronghold", Palette.Role.TEXT_SOFT))
            .item(ItemView.of("minecraft:diamond_sword")).held()
            .line(Span.of("Forged by the stronghold smiths.", Palette.Role.TEXT_SOFT))
            .line(Span.of("Deals extra damage to zombies.", Palette.Role.TEXT_SOFT))
            .build();
    }

    // A live player list: header, one stat column, and the head list between rules,
    // rebuilt every frame.

    /** Rebuilds the tip every frame and swaps it in only when the content changed. */
    private static final class LivePlayerList extends TipCardComponent {
        LivePlayerList(Box box) {
            // Starts with no tip; the first `render` builds one.
            super(box, null);
        }

        private static Tip build() {
            // Reads the listed players through a supplier and adds a bone stat column that is 0
            // for every player, plus a ping column.
            var players = new PlayerListPart(ClientPlayers::listed)
                    // A stat column with a bone icon in red (0xFF5555), 0 for everyone here.
                    .stat(IconArt.item("minecraft:bone"), 0xFF5555, p -> 0)
                    .ping();
            List<Span> info = new ArrayList<>();
            info.add(Span.of(players.count() + " online", Palette.Role.TEXT_SOFT));
            // The own-latency part is added only when there is a local player, so the info line is
            // just the count otherwise.
            if (ClientPlayers.self() != null) {
                info.add(Span.of(" · "
                    + ClientPlayers.self().latency() + " ms",
                    Palette.Role.TEXT_SOFT));
            }
            return Tip.card().center()
                .line(Span.of("Players", Palette.Role.TEXT).bold())
                .line(info.toArray(new Span[0]))
                .rule(Tip.RuleStyle.ORNAMENT)
                .part(players)
                .rule(Tip.RuleStyle.ORNAMENT)
                .build();
        }

        @Override
        protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
            // A rebuild with the same content compares equal, so the tip is only
            // replaced when something changed.
            Tip next = build();
            // On the first frame the current tip is null, and `equals(null)` is false, so the
            // first build is always installed.
            if (!next.equals(tip())) {
                tip(next);
            }
            super.render(d, theme, mx, my, hovered);
        }
    }

    private static Tip perk(String name, String item, String effect, boolean owned) {
        // The item name is prefixed with the namespace, so "iron_pickaxe" becomes
        // "minecraft:iron_pickaxe".
        Tip.Builder b = Tip.card().title(name)
            .line(ItemView.of("minecraft:" + item), Span.of(effect, Palette.Role.TEXT));
        // Owned perks get a green chip; the others get a soft cost line instead.
        b.line(owned ? Span.chip("OWNED", Palette.Role.GOOD)
            : Span.of("Costs 3 skill points", Palette.Role.TEXT_SOFT));
        return b.build();
    }

    /** Flat world map in 0xAARRGGBB, north at the top. */
    public static int[] planet(int w, int h) {
        // Row-major layout: pixel (x, y) is stored at y times w plus x.
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Latitude runs from +90 at the top to -90 at the bottom, sampled at pixel centres.
            // With h 64, row 0 is at about 88.6.
            double lat = 90.0 - (y + 0.5) * 180.0 / h;
            for (int x = 0; x < w; x++) {
                // u spans 0 to 8 across the width, matching the first octave's period of 8.
                // Doubled and quadrupled, it spans 16 and 32, matching those periods, so the left
                // and right edges meet without a seam.
                double u = x * 8.0 / w;
                double v = y * 4.0 / h;
                // The weights add up to 1 and each noise value lies between 0 and 1, so n stays in
                // that range.
                double n = 0.6 * noise(u, v, 8) + 0.3 * noise(u * 2, v * 2, 16)
                    + 0.1 * noise(u * 4, v * 4, 32);
                int argb;
                // The ice cap edge moves between 72 and 82 degrees with n, so the caps have ragged
                // edges.
                if (Math.abs(lat) > 72.0 + n * 10.0) {
                    argb = 0xFFEAF2F6;                              // ice caps
                } else if (n < 0.52) {
                    argb = n < 0.42 ? 0xFF1E4D8C : 0xFF2F6BB0;      // deep sea, shallow sea
                } else if (Math.abs(lat) < 28.0 && n > 0.66) {
                    argb = 0xFFD8C27A;                              // desert
                } else {
                    argb = n > 0.72 ? 0xFF3E7A2E : 0xFF5E9E3A;      // forest, plains
                }
                out[y * w + x] = argb;
            }
        }
        return out;
    }

    /** Value noise that wraps horizontally every {@code period} cells. */
    private static double noise(double u, double v, int period) {
        // Only x wraps, through `floorMod` with `period`; y is used as is.
        int x0 = (int) Math.floor(u);
        int y0 = (int) Math.floor(v);
        double fx = u - x0;
        double fy = v - y0;
        // Smoothstep, 3f squared minus 2f cubed, eases the blend so the gradient is flat at cell
        // edges. For example, f 0.5 gives 0.5 and f 0.25 gives 0.15625.
        double sx = fx * fx * (3 - 2 * fx);
        double sy = fy * fy * (3 - 2 * fy);
        // For example, with period 8 a u of 8.0 hashes cell 0, the same as u 0.0, which makes the
        // texture seamless.
        double a = hash(Math.floorMod(x0, period), y0);
        double b = hash(Math.floorMod(x0 + 1, period), y0);
        double c = hash(Math.floorMod(x0, period), y0 + 1);
        double d = hash(Math.floorMod(x0 + 1, period), y0 + 1);
        // Bilinear blend of the four corner values, first along x and then along y.
        return (a + (b - a) * sx) * (1 - sy) + (c + (d - c) * sx) * sy;
    }

    private static double hash(int x, int y) {
        // The int arithmetic wraps on overflow, which is part of the mixing.
        int n = x * 374761393 + y * 668265263;
        n = (n ^ (n >>> 13)) * 1274126177;
        // Keeps the low 16 bits and divides by 65535, giving a value from 0 to 1 inclusive.
        return ((n ^ (n >>> 16)) & 0xFFFF) / 65535.0;
    }

    /** A textured planet with a ring and a marker. */
    public static Scene3DComponent globe(Box box, Consumer<Hit3D> onPick) {
        // The 128 by 64 texture from `planet` is wrapped on a sphere of radius 1, a ring circle of
        // radius 1.6 is added in series colour 0, and a marker is added in the accent tone.
        Mesh3D world = new Mesh3D().texture(planet(128, 64), 128, 64)
            .texturedSphere(0, 0, 0, 1.0f)
            .circle(0, 0, 0, 1.6f, 0.2f, 1f, 0f, 96,
                Mesh3D.series(0))
            .marker(0, 0, 0, 1.0f, 48.8f, 2.3f, 3,
                Mesh3D.tone(Mesh3D.Tone.ACCENT));
        // Distance 4 and a sun setting are applied, and `texturePicture` is turned on.
        Scene3DComponent scene = new Scene3DComponent(box).mesh(world)
            .sun(1f, 0.4f, 0.8f, 0.12f)
            .distance(4f).texturePicture(true);
        // The click handler is registered only when one is given, as the "scene3d/globe" stage
        // does not give one.
        if (onPick != null) {
            scene.onClick(onPick);
        }
        return scene;
    }
}
