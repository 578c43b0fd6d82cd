/*
 * Builds the showcase scenes for the Minecraft-facing widgets: item picker, formatted text,
 * toasts, entity previews, item-id tiles and key bindings. The entry point is stage, which maps a
 * scene id to one of the scene builders and passes the result to bench to wrap it in a padded
 * Stage. Each builder creates a Scene, places components with s.place(x, y, w, h) and sets s.h
 * when the content is taller than the default. The builders share the static words field, and the
 * key-binding scene links its DemoBinding rows through one list so that they can detect conflicts.
 * Some buttons write to GameLog, and the toast-leave buttons change global HostState.
 */
package dev.jalvatia.minuit.internal.showcase;

import dev.jalvatia.minuit.KeyBinding;
import dev.jalvatia.minuit.KeyPress;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.client.Toasts;
import dev.jalvatia.minuit.draw.EntityView;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.draw.RichText;
import dev.jalvatia.minuit.draw.SpriteIcon;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.internal.GameLog;
import dev.jalvatia.minuit.internal.HostState;
import dev.jalvatia.minuit.internal.ToastLeave;
import dev.jalvatia.minuit.internal.showcase.SiteScenes.Scene;
import dev.jalvatia.minuit.internal.showcase.SiteScenes.Stage;
import dev.jalvatia.minuit.theme.Theme;
import dev.jalvatia.minuit.widget.ButtonComponent;
import dev.jalvatia.minuit.widget.EntityPreviewComponent;
import dev.jalvatia.minuit.widget.IconTileComponent;
import dev.jalvatia.minuit.widget.ItemLookup;
import dev.jalvatia.minuit.widget.ItemPickerComponent;
import dev.jalvatia.minuit.widget.KeybindFieldComponent;
import dev.jalvatia.minuit.widget.RichTextComponent;
import dev.jalvatia.minuit.widget.ToastComponent;
import dev.jalvatia.minuit.widget.ToastSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * The Minecraft-widget showcase scenes.
 */
public final class McScenes {

  /** Every MC scene id. */
  public static final List<String> ALL = List.of(
      "itempicker/search", "itempicker/empty", "richtext/codes",
      "toast/stack", "toast/real", "entity/turn", "keybind/states");

  /** Item ids served by {@link #LOOKUP}. */
  public static final List<String> ITEMS = List.of(
      "minecraft:stone", "minecraft:granite", "minecraft:diorite", "minecraft:coal_ore",
      "minecraft:iron_ore", "minecraft:gold_ore", "minecraft:diamond_ore", "minecraft:redstone_ore",
      "minecraft:oak_log", "minecraft:birch_log", "minecraft:spruce_log", "minecraft:dirt",
      "minecraft:cobblestone", "minecraft:sand", "minecraft:gravel", "minecraft:glass",
      "minecraft:torch", "minecraft:stick", "minecraft:apple", "minecraft:bread",
      "minecraft:iron_ingot", "minecraft:gold_ingot", "minecraft:diamond", "minecraft:emerald",
      "minecraft:bow", "minecraft:arrow", "minecraft:shears", "minecraft:bucket",
      "minecraft:compass", "minecraft:clock", "minecraft:copper_ingot", "minecraft:lapis_lazuli",
      "minecraft:amethyst_shard", "minecraft:quartz", "minecraft:ender_pearl",
      "minecraft:blaze_rod", "minecraft:slime_ball", "minecraft:glowstone_dust",
      "minecraft:gunpowder", "minecraft:feather",
      "mekanism:ingot_osmium", "mekanism:ingot_steel", "mekanism:ingot_refined_obsidian",
      "mekanism:alloy_infused", "mekanism:alloy_reinforced", "mekanism:basic_control_circuit",
      "mekanism:enriched_diamond", "mekanism:configurator", "mekanism:energy_tablet");

  /**
   * Display names that win over every other source in LOOKUP.name. Map.of accepts at most ten
   * pairs, so adding more entries here means switching to Map.ofEntries, as VANILLA_NAMES does.
   */
  private static final Map<String, String> MODDED_NAMES = Map.of(
      "mekanism:ingot_osmium", "Osmium Ingot",
      "mekanism:ingot_steel", "Steel Ingot",
      "mekanism:ingot_refined_obsidian", "Refined Obsidian Ingot",
      "mekanism:alloy_infused", "Infused Alloy",
      "mekanism:alloy_reinforced", "Reinforced Alloy",
      "mekanism:basic_control_circuit", "Basic Control Circuit",
      "mekanism:enriched_diamond", "Enriched Diamond",
      "mekanism:configurator", "Configurator",
      "mekanism:energy_tablet", "Energy Tablet");

  /**
   * Second source for LOOKUP.name, consulted only when MODDED_NAMES has no entry. It also holds
   * ids that are not in ITEMS, so a name can be resolved for them too.
   */
  private static final java.util.Map<String, String> VANILLA_NAMES = java.util.Map.ofEntries(
      java.util.Map.entry("minecraft:amethyst_shard", "Amethyst Shard"),
      java.util.Map.entry("minecraft:apple", "Apple"),
      java.util.Map.entry("minecraft:arrow", "Arrow"),
      java.util.Map.entry("minecraft:birch_log", "Birch Log"),
      java.util.Map.entry("minecraft:blaze_rod", "Blaze Rod"),
      java.util.Map.entry("minecraft:book", "Book"),
      java.util.Map.entry("minecraft:bow", "Bow"),
      java.util.Map.entry("minecraft:bread", "Bread"),
      java.util.Map.entry("minecraft:bucket", "Bucket"),
      java.util.Map.entry("minecraft:bundle", "Bundle"),
      java.util.Map.entry("minecraft:clock", "Clock"),
      java.util.Map.entry("minecraft:coal_ore", "Coal Ore"),
      java.util.Map.entry("minecraft:cobblestone", "Cobblestone"),
      java.util.Map.entry("minecraft:compass", "Compass"),
      java.util.Map.entry("minecraft:copper_ingot", "Copper Ingot"),
      java.util.Map.entry("minecraft:diamond", "Diamond"),
      java.util.Map.entry("minecraft:diamond_ore", "Diamond Ore"),
      java.util.Map.entry("minecraft:diamond_sword", "Diamond Sword"),
      java.util.Map.entry("minecraft:diorite", "Diorite"),
      java.util.Map.entry("minecraft:dirt", "Dirt"),
      java.util.Map.entry("minecraft:emerald", "Emerald"),
      java.util.Map.entry("minecraft:ender_pearl", "Ender Pearl"),
      java.util.Map.entry("minecraft:feather", "Feather"),
      java.util.Map.entry("minecraft:glass", "Glass"),
      java.util.Map.entry("minecraft:glowstone_dust", "Glowstone Dust"),
      java.util.Map.entry("minecraft:gold_ingot", "Gold Ingot"),
      java.util.Map.entry("minecraft:gold_ore", "Gold Ore"),
      java.util.Map.entry("minecraft:golden_apple", "Golden Apple"),
      java.util.Map.entry("minecraft:granite", "Granite"),
      java.util.Map.entry("minecraft:gravel", "Gravel"),
      java.util.Map.entry("minecraft:gunpowder", "Gunpowder"),
      java.util.Map.entry("minecraft:iron_ingot", "Iron Ingot"),
      java.util.Map.entry("minecraft:iron_ore", "Iron Ore"),
      java.util.Map.entry("minecraft:iron_pickaxe", "Iron Pickaxe"),
      java.util.Map.entry("minecraft:iron_sword", "Iron Sword"),
      java.util.Map.entry("minecraft:lapis_lazuli", "Lapis Lazuli"),
      java.util.Map.entry("minecraft:nether_star", "Nether Star"),
      java.util.Map.entry("minecraft:oak_log", "Oak Log"),
      java.util.Map.entry("minecraft:oak_sapling", "Oak Sapling"),
      java.util.Map.entry("minecraft:quartz", "Nether Quartz"),
      java.util.Map.entry("minecraft:redstone", "Redstone Dust"),
      java.util.Map.entry("minecraft:redstone_ore", "Redstone Ore"),
      java.util.Map.entry("minecraft:sand", "Sand"),
      java.util.Map.entry("minecraft:shears", "Shears"),
      java.util.Map.entry("minecraft:slime_ball", "Slimeball"),
      java.util.Map.entry("minecraft:spruce_log", "Spruce Log"),
      java.util.Map.entry("minecraft:stick", "Stick"),
      java.util.Map.entry("minecraft:stone", "Stone"),
      java.util.Map.entry("minecraft:torch", "Torch"),
      java.util.Map.entry("minecraft:totem_of_undying", "Totem of Undying"));

  /** Fixed lookup: known names first, otherwise derived from the id path. */
  public static final ItemLookup LOOKUP = new ItemLookup() {
    @Override
    public List<String> items() {
      // The same immutable list every time, so the picker's item order is the order of ITEMS.
      return ITEMS;
    }

    @Override
    public List<String> blocks() {
      // The first 16 entries of ITEMS, stone through glass. The slice depends on the order of
      // ITEMS, so reordering that list changes which ids count as blocks.
      return ITEMS.subList(0, 16);
    }

    @Override
    public String name(final String id) {
      // MODDED_NAMES first, then VANILLA_NAMES, then a name built from the id. A mapped id never
      // reaches the string fallback.
      String pinned = MODDED_NAMES.get(id);
      if (pinned != null) {
        return pinned;
      }
      String vanilla = VANILLA_NAMES.get(id);
      if (vanilla != null) {
        return vanilla;
      }
      // The fallback takes everything after the first colon and turns underscores into spaces. For
      // example, "minecraft:red_sand" becomes "red sand", then "Red sand". An id with no colon
      // gives indexOf -1, so the whole id is used. An id with nothing after the colon makes
      // charAt(0) throw.
      String path = id.substring(id.indexOf(':') + 1).replace('_', ' ');
      return Character.toUpperCase(path.charAt(0)) + path.substring(1);
    }

    @Override
    public boolean tagged(final String id, final String tag) {
      // Only the "minecraft:logs" tag is recognised. Any id ending in "_log" matches it, for
      // example the three logs in ITEMS. Every other tag returns false.
      return tag.equals("minecraft:logs") && id.endsWith("_log");
    }
  };

  /** Sample text exercising section and ampersand formatting codes. */
  public static final String RICH = "§lBold§r, §oitalic§r, §nunder§r, §mstruck§r, §kmagic§r. "
      + "§cRed §6gold §eyellow §aGreen §bAqua §9blue §dPink §7grey §8dark. "
      + "&2Ampersand &lworks&r too, \\& kept. Read the [wiki](https://minecraft.wiki) for more.";

  /** Words used by the scene widgets. */
  public static volatile Words words = SiteScenes.WORDS;

  /**
   * Holds only static members and is never instantiated.
   */
  private McScenes() {
  }

  /** Plain in-memory key binding for the demo rows. */
  public static final class DemoBinding implements KeyBinding {

    /** The row label. */
    public final String name;

    /**
     * The key given to the constructor, kept so that isDefault and reset can compare against it
     * and restore it after bind or unbind.
     */
    final KeyPress defaultKey;

    /** Current key, or null when unbound. */
    public KeyPress key;

    /**
     * The list shared by every row of one scene. Each constructor appends to it, and conflicts
     * scans it, so a binding only conflicts with rows built on the same list.
     */
    final List<DemoBinding> all;

    /** Creates the binding, registering it in the shared conflict list. */
    public DemoBinding(final String name, final KeyPress key, final List<DemoBinding> all) {
      this.name = name;
      this.defaultKey = key;
      this.key = key;
      this.all = all;
      // Registering in the constructor puts the row in the conflict list before any caller can use
      // it. Building two bindings on one list is enough to make them see each other.
      all.add(this);
    }

    @Override
    public String keyName() {
      // A null key means unbound. Checking first keeps baseName from reading fields of a null
      // press.
      if (key == null) {
        return "Not bound";
      }
      // The modifier prefix from KeyPress.prefix comes before the base name, so the control-M
      // press in keybindScene shows its control modifier before "M".
      return KeyPress.prefix(key.mods()) + baseName();
    }

    @Override
    public boolean supportsModifiers() {
      return true;
    }

    @Override
    public boolean supportsMultipleModifiers() {
      return true;
    }

    private String baseName() {
      // Mouse codes are zero-based, so a code of 4 falls through to "Button 5". Codes 0 to 2 have
      // their own names.
      if (key.kind() == KeyPress.Kind.MOUSE) {
        return switch (key.code()) {
          case 0 -> "Left Button";
          case 1 -> "Right Button";
          case 2 -> "Middle Button";
          default -> "Button " + (key.code() + 1);
        };
      }
      int c = key.code();
      // Letters and digits are named by their character value, so code 77 gives "M" and code 48
      // gives "0".
      if (c >= 'A' && c <= 'Z' || c >= '0' && c <= '9') {
        return String.valueOf((char) c);
      }
      if (c >= 290 && c <= 301) {
        // Codes 290 to 301 are named F1 to F12 by subtracting 289. For example, 295 gives "F6".
        return "F" + (c - 289);
      }
      return switch (c) {
        case 32 -> "Space";
        case 256 -> "Escape";
        case 257 -> "Enter";
        case 258 -> "Tab";
        case 262 -> "Right Arrow";
        case 263 -> "Left Arrow";
        case 264 -> "Down Arrow";
        case 265 -> "Up Arrow";
        case 340 -> "Left Shift";
        case 341 -> "Left Control";
        case 342 -> "Left Alt";
        case 344 -> "Right Shift";
        case 345 -> "Right Control";
        case 346 -> "Right Alt";
        // Any code not handled above is shown by its number, for example "Key 999".
        default -> "Key " + c;
      };
    }

    @Override
    public boolean isDefault() {
      // Objects.equals lets an unbound row (null key) compare against a non-null default and
      // return false without throwing.
      return Objects.equals(key, defaultKey);
    }

    @Override
    public List<String> conflicts() {
      List<String> names = new ArrayList<>();
      for (DemoBinding other : all) {
        // A row never conflicts with itself, and an unbound row conflicts with nothing. In
        // keybindScene, "Open map" and "Zoom" both hold control-M, so each lists the other.
        if (other != this && key != null && key.equals(other.key)) {
          names.add(other.name);
        }
      }
      // Returns a new list on each call, so callers may keep or change it without touching the
      // bindings.
      return names;
    }

    @Override
    public void bind(final KeyPress key) {
      // Stores a newly built press made from the kind, code and modifiers of the argument, with 0
      // in the third constructor position, instead of keeping the object passed in.
      this.key = new KeyPress(key.kind(), key.code(), 0, key.mods());
    }

    @Override
    public void unbind() {
      this.key = null;
    }

    @Override
    public void reset() {
      // Restores the constructor's key, after which isDefault is true again.
      this.key = defaultKey;
    }
  }

  /** Item picker scene with the given search query. */
  public static Scene pickerScene(final Theme t, final String query) {
    Scene s = new Scene(t, "Items");
    // The picker's item list comes from ItemLookup.game(), and its selection callback does
    // nothing.
    ItemPickerComponent picker = s.put(new ItemPickerComponent(
        s.place(12, 26, 276, 142), words, ItemLookup.game(), id -> { }));
    // Sets the selection before the search, so iron ore is the selected id whatever the query
    // matches.
    picker.selected("minecraft:iron_ore");
    // "itempicker/search" passes an empty query, and "itempicker/empty" passes "zzz".
    picker.search(query);
    return s;
  }

  /** The formatted-text scene: the wrapped sample plus a centred box of at most three lines. */
  public static Scene richScene(final Theme t) {
    Scene s = new Scene(t, "Formatted text");
    // Wraps RICH at the box width of 276 and allows 10 pixels per line. For example, three wrapped
    // lines give richH = 30.
    int richH = 10 * RichText.parse(RICH).wrap(TextMeasure.draw(), 276).size();
    s.put(new RichTextComponent(s.place(12, 26, 276, richH), RICH));
    // The second box starts 8 pixels below the first, at 34 + richH. With richH = 30 that is y =
    // 64.
    s.put(new RichTextComponent(s.place(12, 34 + richH, 276, 10),
        "§9Centred, §lthree§r lines at most")
        .centered()
        .lines(3));
    // The second box ends at 44 + richH, and 10 more pixels of margin give 54 + richH. For
    // example, 84 when richH is 30.
    s.h = 54 + richH;
    return s;
  }

  /** The toast scene: toasts with and without icons at different display times. */
  public static Scene toastScene(final Theme t) {
    Scene s = new Scene(t, "Toasts");
    // Toast boxes are 32 high and 36 apart (24, 60, 96, 132), which leaves a 4-pixel gap between
    // them.
    s.put(new ToastComponent(s.place(12, 24, 160, 32),
        ToastSpec.of("World saved", "Backup 3 of 5").icon(ItemView.of("minecraft:diamond"))));
    String longBody = "Your shop sold twelve diamonds while you were away";
    // The same long body appears twice, with display times of 500 and 2000 milliseconds, so the
    // two states can be compared side by side.
    s.put(new ToastComponent(s.place(12, 60, 160, 32),
        ToastSpec.of("Shop", longBody)
            .icon(SpriteIcon.item("minecraft:item/emerald"))))
        .shownFor(500L);
    s.put(new ToastComponent(s.place(12, 96, 160, 32),
        ToastSpec.of("Shop", longBody)
            .icon(SpriteIcon.item("minecraft:item/emerald"))))
        .shownFor(2000L);
    // The last toast has no icon.
    s.put(new ToastComponent(s.place(12, 132, 160, 32),
        ToastSpec.of("No icon", "Text starts at x = 10")));
    return s;
  }

  /**
   * Real toast scene: one button fires a themed toast through {@link Toasts},
   * the other two switch how toasts leave the screen.
   */
  public static Scene realToastScene(final Theme t) {
    Scene s = new Scene(t, "Real toast");
    s.put(new ButtonComponent(s.place(12, 24, 120, 16), "Show toast", () -> {
      // Shows the toast through the Toasts client API under "minuit", for 2000 milliseconds with a
      // fixed key, rather than drawing it in the scene.
      Toasts.show("minuit", ToastSpec.of("Demo toast", "Fired from the showcase")
          .icon(ItemView.of("minecraft:diamond"))
          .millis(2000)
          .key("minuit-demo-toast"));
      GameLog.info("minuit demo: toast shown themed");
    }));
    s.put(new ButtonComponent(s.place(140, 24, 90, 16), "Leave: fade",
        () -> leave(ToastLeave.FADE)));
    s.put(new ButtonComponent(s.place(236, 24, 90, 16), "Leave: slide",
        () -> leave(ToastLeave.SLIDE)));
    // One row of 16-pixel-high buttons at y = 24, so 52 is enough height.
    s.h = 52;
    return s;
  }

  private static void leave(final ToastLeave mode) {
    // Changes global host state, so the chosen leave mode applies to every toast shown afterwards,
    // not just this scene's.
    HostState.toastLeave(mode);
    GameLog.info("minuit demo: toast leave " + mode.name().toLowerCase(Locale.ROOT));
  }

  /** Entity preview scene with buttons that turn every preview to a fixed yaw. */
  public static Scene entityScene(final Theme t) {
    Scene s = new Scene(t, "Entity preview");
    // Every button lambda captures this list, so a button press reaches all five previews.
    List<EntityPreviewComponent> all = new ArrayList<>();
    all.add(s.put(new EntityPreviewComponent(s.place(12, 26, 80, 120), words,
        EntityView.of("minecraft:pig"))));
    all.add(s.put(new EntityPreviewComponent(s.place(110, 26, 80, 120), words,
        EntityView.player())));
    // The list indexes follow insertion order: 1 is the player, 2 the oak-log block and 4 the
    // horse. Adding or reordering previews above shifts which one these starting angles apply to.
    all.get(1).yaw(150);
    all.add(s.put(new EntityPreviewComponent(s.place(208, 26, 80, 120), words,
        EntityView.block("minecraft:oak_log"))));
    all.get(2).pitch(20);
    all.add(s.put(new EntityPreviewComponent(s.place(12, 158, 80, 120), words,
        EntityView.of("minecraft:ghast"))));
    all.add(s.put(new EntityPreviewComponent(s.place(110, 158, 80, 120), words,
        EntityView.of("minecraft:horse"))));
    all.get(4).yaw(120);
    for (int i = 0; i < 4; i++) {
      // Four buttons for 0, 90, 180 and 270 degrees, at x = 12, 84, 156 and 228 because they are
      // 72 pixels apart. The value is copied to a final local so that the lambda can capture it.
      final int deg = i * 90;
      s.put(new ButtonComponent(s.place(12 + i * 72, 286, 66, 16), deg + " deg", () -> {
        // A press gives every preview the same yaw, which replaces the different starting yaws set
        // above.
        for (EntityPreviewComponent e : all) {
          e.yaw(deg);
        }
        logYaw(deg);
      }));
    }
    // The buttons end at 286 + 16 = 302, and 310 leaves 8 pixels below them.
    s.h = 310;
    return s;
  }

  private static void logYaw(final int deg) {
    GameLog.info("minuit showcase: entity yaw " + deg);
  }

  /** Ids shown in the item-id scene. */
  static final List<String> ID_TABLE = List.of("minecraft:oak_log", "minecraft:light_gray_concrete",
      "minecraft:red_banner", "minecraft:blue_orchid",
      "minecraft:enchanted_golden_apple", "minecraft:creeper_head",
      "minecraft:charcoal", "minecraft:lapis_lazuli", "minecraft:red_sand",
      "minecraft:magenta_stained_glass", "minecraft:spruce_planks",
      "minecraft:snow_block");

  /** Item-id scene: a two-column grid of icon tiles, one per id in {@link #ID_TABLE}. */
  public static Scene idsScene(final Theme t) {
    Scene s = new Scene(t, "Item ids");
    for (int i = 0; i < ID_TABLE.size(); i++) {
      String id = ID_TABLE.get(i);
      // i % 2 picks the column and i / 2 the row. For example, i = 5 lands at x = 12 + 147 = 159
      // and y = 26 + 2 * 44 = 114. The tile label is the id with its namespace removed, and
      // clicking a tile does nothing.
      s.put(new IconTileComponent(s.place(12 + (i % 2) * 147, 26 + (i / 2) * 44,
          135, 40), id.substring(id.indexOf(':') + 1), () -> { }))
          .icon(ItemView.of(id));
    }
    // Twelve ids fill six rows. The last row starts at 26 + 5 * 44 = 246 and ends at 286, and 294
    // adds 8 pixels of margin.
    s.h = 294;
    GameLog.info("minuit showcase: ids scene " + ID_TABLE.size() + " items");
    return s;
  }

  /** Key-binding scene: default, listening, conflicting and changed bindings. */
  public static Scene keybindScene(final Theme t) {
    Scene s = new Scene(t, "Key bindings");
    List<DemoBinding> all = new ArrayList<>();
    // Each row is built on the same list, so conflicts covers all four rows, including the unnamed
    // "Sneak" row below.
    DemoBinding jump = new DemoBinding("Jump", KeyPress.key(32, 0), all);
    KeyPress ctrlM = KeyPress.key(77, 0).with(KeyPress.Modifier.CONTROL);
    DemoBinding map = new DemoBinding("Open map", ctrlM, all);
    DemoBinding zoom = new DemoBinding("Zoom", KeyPress.key(67, 0), all);
    // Zoom keeps C (67) as its default but is set directly to control-M. That makes it non-default
    // and puts it in conflict with "Open map".
    zoom.key = ctrlM;
    s.put(new KeybindFieldComponent(s.place(12, 30, 200, 20), words, jump));
    // a focused field waiting for a key press
    KeybindFieldComponent listening = s.put(new KeybindFieldComponent(
        s.place(12, 56, 200, 20), words, new DemoBinding("Sneak", KeyPress.key(340, 0), all)));
    // The field is put into listening state and given focus, so the scene opens showing a field
    // that waits for a key.
    listening.listening(true);
    s.focus(listening);
    s.put(new KeybindFieldComponent(s.place(12, 82, 200, 20), words, map));
    s.put(new KeybindFieldComponent(s.place(12, 108, 200, 20), words, zoom));
    return s;
  }

  /** Wraps a scene in a padded stage; a negative mouse offset puts the pointer outside it. */
  private static Stage bench(final String id, final Theme t, final Scene scene,
                             final int mxRel, final int myRel) {
    final int left = 57;
    final int top = 24;
    final int pad = 6;
    // The stage is 300 + 12 = 312 wide and scene.h + 12 high. A negative offset moves the pointer
    // to -157, -124, outside the stage. Otherwise the pad is added, so entity/turn's 50, 80
    // becomes 56, 86.
    return new Stage(id, t, 300 + 2 * pad, scene.h + 2 * pad, -left, -top,
        mxRel < 0 ? -100 - left : pad + mxRel, myRel < 0 ? -100 - top : pad + myRel, 6)
            .panel(scene);
  }

  /** Builds an MC-scene stage, or null for non-MC ids. */
  public static Stage stage(final String id, final Theme t) {
    // Each case builds a fresh scene on every call. Any id without a case returns null, so callers
    // have to check the result.
    return switch (id) {
      // The two picker ids differ only in the query string passed to pickerScene.
      case "itempicker/search" -> bench(id, t, pickerScene(t, ""), -1, -1);
      case "itempicker/empty" -> bench(id, t, pickerScene(t, "zzz"), -1, -1);
      case "richtext/codes" -> bench(id, t, richScene(t), -1, -1);
      case "toast/stack" -> bench(id, t, toastScene(t), -1, -1);
      case "toast/real" -> bench(id, t, realToastScene(t), -1, -1);
      // This is the only case that puts the pointer inside the stage.
      case "entity/turn" -> bench(id, t, entityScene(t), 50, 80);
      case "entity/ids" -> bench(id, t, idsScene(t), -1, -1);
      case "keybind/states" -> bench(id, t, keybindScene(t), -1, -1);
      default -> null;
    };
  }
}
