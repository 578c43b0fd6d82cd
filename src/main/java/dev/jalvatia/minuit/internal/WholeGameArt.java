package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.Insets;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Vanilla GUI art redrawn or recoloured to a theme: widget and hotbar sprites drawn by the
 * theme's {@link FrameStyle}, and container panels, menu grounds, boss bars and panel sprites
 * graded from the vanilla bitmap onto the theme's {@link Palette}.
 */
public final class WholeGameArt {
    /** The sprite atlas folder. */
    private static final String ATLAS = "gui/sprites/";

    /** The factor a smooth style draws widget sprites at; 1 is drawn native. */
    static final int SPRITE_SCALE = 12;
    /** Passed to {@link RasterDraw} with {@link #SPRITE_SCALE}. */
    static final float SPRITE_RAMP = 3f;
    /** How much of a sliced sprite's stretched middle is kept, in GUI pixels. */
    private static final int SPRITE_MIDDLE = 16;

    /** The factor a smooth style draws container panels at. */
    static final int CONTAINER_SCALE = 4;
    /** Passed to {@link RasterDraw} with {@link #CONTAINER_SCALE}. */
    private static final float CONTAINER_RAMP = 1f;

    /** The vanilla container screens whose panel textures are repainted. */
    public static final List<String> CONTAINERS = List.of(
        "inventory", "generic_54", "dispenser", "crafting_table", "furnace", "blast_furnace",
        "smoker", "hopper", "shulker_box", "brewing_stand", "enchanting_table", "anvil",
        "smithing", "grindstone", "stonecutter", "loom", "cartography_table", "crafter",
        "beacon", "villager", "horse", "creative_inventory/tab_items",
        "creative_inventory/tab_inventory", "creative_inventory/tab_item_search").stream()
        .map(name -> "gui/container/" + name + ".png").toList();

    /** The recipe book's panel texture. */
    public static final String RECIPE_BOOK = "gui/recipe_book.png";

    /** The recipe book's buttons, slots and tabs, and the creative inventory's tabs and scroller. */
    public static final List<String> BOOK_SPRITES = bookSprites();

    private static List<String> bookSprites() {
        List<String> out = new ArrayList<>();
        for (String name : new String[]{"filter", "furnace_filter"}) {
            for (String state : new String[]{"_enabled", "_disabled"}) {
                out.add("recipe_book/" + name + state);
                out.add("recipe_book/" + name + state + "_highlighted");
            }
        }
        for (String name : new String[]{"page_forward", "page_backward"}) {
            out.add("recipe_book/" + name);
            out.add("recipe_book/" + name + "_highlighted");
        }
        for (String name : new String[]{
            "slot_craftable", "slot_many_craftable", "slot_uncraftable",
            "slot_many_uncraftable", "tab", "tab_selected",
        }) out.add("recipe_book/" + name);
        for (String side : new String[]{"top", "bottom"}) {
            for (String state : new String[]{"selected", "unselected"}) {
                for (int i = 1; i <= 7; i++) out.add("container/creative_inventory/tab_" + side + "_" + state + "_" + i);
            }
        }
        out.add("container/creative_inventory/scroller");
        out.add("container/creative_inventory/scroller_disabled");
        // This yields 48 names: 8 filter states, 4 page buttons, 6 slots and tabs, 28 creative
        // tabs and 2 scrollers.
        return out.stream().map(name -> ATLAS + name + ".png").toList();
    }

    /** Container sprites drawn over a panel, graded by {@link #onPanel}. */
    public static final List<String> PANEL_SPRITES = List.of(
        "container/anvil/error", "container/anvil/text_field",
        "container/anvil/text_field_disabled", "container/beacon/button",
        "container/beacon/button_disabled", "container/beacon/button_highlighted",
        "container/beacon/button_selected", "container/beacon/cancel",
        "container/beacon/confirm", "container/blast_furnace/burn_progress",
        "container/blast_furnace/lit_progress", "container/brewing_stand/brew_progress",
        "container/brewing_stand/bubbles", "container/brewing_stand/fuel_length",
        "container/cartography_table/error", "container/cartography_table/locked",
        "container/crafter/disabled_slot", "container/crafter/powered_redstone",
        "container/crafter/unpowered_redstone", "container/enchanting_table/enchantment_slot",
        "container/enchanting_table/enchantment_slot_disabled",
        "container/enchanting_table/enchantment_slot_highlighted",
        "container/enchanting_table/level_1", "container/enchanting_table/level_1_disabled",
        "container/enchanting_table/level_2", "container/enchanting_table/level_2_disabled",
        "container/enchanting_table/level_3", "container/enchanting_table/level_3_disabled",
        "container/furnace/burn_progress", "container/furnace/lit_progress",
        "container/grindstone/error", "container/horse/armor_slot",
        "container/horse/chest_slots", "container/horse/llama_armor_slot",
        "container/horse/saddle_slot", "container/inventory/effect_background",
        "container/inventory/effect_background_ambient",
        "container/inventory/effect_background_large",
        "container/inventory/effect_background_small", "container/loom/banner_slot",
        "container/loom/dye_slot", "container/loom/error", "container/loom/pattern",
        "container/loom/pattern_highlighted", "container/loom/pattern_selected",
        "container/loom/pattern_slot", "container/loom/scroller",
        "container/loom/scroller_disabled", "container/smithing/error",
        "container/smoker/burn_progress", "container/smoker/lit_progress",
        "container/stonecutter/recipe", "container/stonecutter/recipe_highlighted",
        "container/stonecutter/recipe_selected", "container/stonecutter/scroller",
        "container/stonecutter/scroller_disabled", "container/villager/discount_strikethrough",
        "container/villager/experience_bar_background", "container/villager/experience_bar_current",
        "container/villager/experience_bar_result", "container/villager/out_of_stock",
        "container/villager/scroller", "container/villager/scroller_disabled",
        "container/villager/trade_arrow", "container/villager/trade_arrow_out_of_stock",
        "recipe_book/button", "recipe_book/button_highlighted").stream()
        .map(name -> ATLAS + name + ".png").toList();

    /** The advancement screen's window. */
    public static final String ADVANCEMENT_WINDOW = "gui/advancements/window.png";

    /** The advancement tabs on each side, plain and selected, and the obtained and unobtained frames. */
    public static final List<String> ADVANCEMENT_SPRITES = advancementSprites();

    private static List<String> advancementSprites() {
        List<String> out = new ArrayList<>();
        for (String[] side : new String[][]{
            {"above", "left", "middle", "right"}, {"below", "left", "middle", "right"},
            {"left", "top", "middle", "bottom"}, {"right", "top", "middle", "bottom"},
        }) {
            // The first entry names the side and the rest name positions along it. Each side gives
            // 3 tabs, plain and selected, for 24 tabs plus 6 frames.
            for (int i = 1; i < side.length; i++) {
                out.add("tab_" + side[0] + "_" + side[i]);
                out.add("tab_" + side[0] + "_" + side[i] + "_selected");
            }
        }
        for (String kind : new String[]{"task", "goal", "challenge"}) {
            out.add(kind + "_frame_obtained");
            out.add(kind + "_frame_unobtained");
        }
        return out.stream().map(name -> ATLAS + "advancements/" + name + ".png").toList();
    }

    /** The colours vanilla draws boss bars in. */
    public static final List<String> BOSS_BAR_COLOURS = List.of("pink", "blue", "red", "green", "yellow", "purple", "white");

    public static String bossBarPath(String colour, String part) {
        // For example, "red" and "progress" give gui/sprites/boss_bar/red_progress.png.
        return ATLAS + "boss_bar/" + colour + "_" + part + ".png";
    }

    /**
     * The empty and full boss bar drawn by the style in the source bar's centre colour, or
     * {@code null} where the source isn't a 182x5 bar or the style borrows.
     */
    public static int[][] bossBar(Theme theme, int w, int h, int[] src) {
        // The centre pixel is read: for a 182x5 bar that is row 2, column 91, index 455. The size
        // tests run first, so a wrong size returns before that index is read. A clear centre gives
        // no colour to draw with.
        if (w != 182 || h != 5 || src[h / 2 * w + w / 2] >>> 24 == 0) return null;
        // The colour is forced opaque, so a partly clear centre still gives a solid bar.
        int colour = 0xFF000000 | src[h / 2 * w + w / 2];
        FrameStyle f = theme.frame();
        Palette p = theme.palette();
        RasterDraw empty = new RasterDraw(w, h);
        f.bar(empty, p, 0, 0, w, h, 0f, colour);
        RasterDraw full = new RasterDraw(w, h);
        f.bar(full, p, 0, 0, w, h, 1f, colour);
        // If either bar borrows, both are dropped, so the empty and full bars always come from the
        // same style.
        return empty.borrowed() || full.borrowed() ? null : new int[][]{empty.pixels(), full.pixels()};
    }

    /** The menu backgrounds and header and footer separators. */
    public static final List<String> MENU_GROUNDS = List.of(
        "menu_background", "inworld_menu_background",
        "menu_list_background", "inworld_menu_list_background",
        "header_separator", "footer_separator",
        "inworld_header_separator", "inworld_footer_separator").stream()
        .map(name -> "gui/" + name + ".png").toList();

    /** The recipe book's overlay plate and its crafting and furnace overlay buttons. */
    public static final List<String> RECIPE_OVERLAYS = recipeOverlays();

    /** The vanilla size of the overlay plate. */
    private static final int OVERLAY_W = 32;
    private static final int OVERLAY_H = 32;

    private static List<String> recipeOverlays() {
        List<String> out = new ArrayList<>();
        out.add("gui/sprites/recipe_book/overlay_recipe.png");
        for (String kind : new String[]{"crafting", "furnace"}) {
            for (String state : new String[]{"", "_highlighted", "_disabled", "_disabled_highlighted"}) {
                out.add("gui/sprites/recipe_book/" + kind + "_overlay" + state + ".png");
            }
        }
        return out;
    }

    /** The nine-slice border of the 32x32 overlay plate, or {@code null} for anything else. */
    public static int[] overlayBorder(String path, int w, int h) {
        // The border is a fixed 4 pixels on every side, and only the 32x32 plate gets it.
        return !path.endsWith("/overlay_recipe.png") || w != OVERLAY_W || h != OVERLAY_H ? null : new int[]{4, 4, 4, 4};
    }

    /**
     * A menu ground recoloured to the theme: a separator's white takes the frame light and its
     * black the well edge; a background's black takes the surface, or the well for a list
     * background, {@linkplain #veil veiled} for legibility. {@code null} where the source holds
     * any other colour.
     */
    public static int[] menuGround(Theme theme, String path, int w, int h, int[] src) {
        Palette p = theme.palette();
        boolean separator = path.endsWith("_separator.png");
        int[] out = new int[w * h];
        // Each pixel keeps its source alpha. The first opaque pixel that is neither pure black nor
        // (on a separator) pure white aborts the whole image.
        for (int i = 0; i < out.length; i++) {
            int a = src[i] >>> 24;
            int rgb = src[i] & 0xFFFFFF;
            if (a == 0) {
                out[i] = 0;
            } else if (separator && rgb == 0xFFFFFF) {
                out[i] = a << 24 | (p.frameLight() & 0xFFFFFF);
            } else if (rgb != 0) {
                return null;
            } else if (separator) {
                out[i] = a << 24 | (p.wellEdge() & 0xFFFFFF);
            } else {
                // A path holding "_list_" veils the well; any other path veils the surface.
                out[i] = veil(path.contains("_list_") ? p.well() : p.surface(), a);
            }
        }
        return out;
    }

    /**
     * The colour and alpha a ground needs so white text reads at 4.6 to 1 over it laid on a mid
     * grey: the colour is darkened first, and the alpha raised in steps of 8 where that isn't
     * enough.
     */
    static int veil(int c, int alpha) {
        // Alpha rises by 8 and is clamped to 255, then 256 ends the loop, so 255 is always tried
        // once. For example: 200, 208, …, 248, 255.
        for (int a = alpha; a <= 255; a = a == 255 ? 256 : Math.min(255, a + 8)) {
            // The passed colour's own alpha is dropped; only the loop's alpha is applied.
            int out = 0xFF000000 | c;
            // The colour gets up to 13 tries, each 15% closer to black, before more alpha is
            // tried.
            for (int step = 0; step <= 12; step++) {
                if (Shapes.contrast(0xFFFFFFFF, Shapes.mix(0xFFA0A0A0, out, a / 255f)) >= 4.6) return a << 24 | (out & 0xFFFFFF);
                out = Shapes.mix(out, 0xFF000000, 0.15f);
            }
        }
        // Opaque black is returned where neither more alpha nor more darkening reaches 4.6 to 1.
        return 0xFF000000;
    }

    /**
     * A recipe-book overlay recoloured to the theme: the plate goes through {@link #onPanel}, a
     * button has vanilla's blue shades folded to greys and graded onto the theme's button face.
     * {@code null} where a button holds any other colour (on a disabled one, other than reddish).
     */
    public static int[] overlay(Theme theme, String path, int w, int h, int[] src) {
        if (w < 1 || h < 1 || h > 256) return null;
        // The plate is panel art, so it takes the panel ramp rather than the button's.
        if (path.endsWith("/overlay_recipe.png")) return onPanel(theme, path, w, h, src);
        if (!gameButton(src, path.contains("_disabled"))) return null;
        Palette p = theme.palette();
        int face = path.contains("_highlighted") ? p.raisedHover() : p.raised();
        int dark = Shapes.mix(face, 0xFF000000, 0.45f);
        int light = Shapes.mix(face, 0xFFFFFFFF, 0.35f);
        // Grey levels 139 and 198 both map to the face, so the whole band between them becomes
        // flat face.
        int[] ramp = {0xFF000000, Shapes.mix(dark, 0xFF000000, 0.3f), dark, face, face, light};
        int[] out = src.clone();
        for (int i = 0; i < out.length; i++) {
            // Each blue vanilla draws the button with, at the grey it stands for.
            int a = out[i] & 0xFF000000;
            int grey = switch (out[i] & 0xFFFFFF) {
                case 0x00031E -> 0x000000;
                case 0x444964 -> 0x555555;
                case 0x5F647F -> 0x373737;
                case 0x8892C9 -> 0x8B8B8B;
                default -> -1;
            };
            // Blues are folded to grey before the grey test, so a folded blue is then graded like
            // any other grey. A reddish pixel on a disabled button matches neither and keeps its
            // source colour.
            if (a != 0 && grey >= 0) out[i] = a | grey;
            if (grey(out[i])) out[i] = ramp(ramp, out[i]);
        }
        return out;
    }

    private WholeGameArt() {}

    /** One generated image: its texture path, size, pixels, nine-slice border and draw factor. */
    public record Sprite(
        /** The texture path it replaces. */
        String path,
        /** Its size in GUI pixels. */
        int w, int h,
        /** Its pixels, top row first. */
        int[] argb,
        /** Left, top, right and bottom of a nine-slice. {@code null} = not sliced. */
        int[] border,
        /** Texels per GUI pixel. {@code 1} = drawn native. */
        int scale) {
        /** A {@link #scale native} sprite. */
        public Sprite(String path, int w, int h, int[] argb, int[] border) {
            this(path, w, h, argb, border, 1);
        }

        /** The texture's own width ({@link #w} at {@link #scale} per pixel). */
        public int texW() {
            // For example, a 20-pixel-wide sprite at scale 12 is 240 texels wide.
            return w * scale;
        }

        /** The texture's own height, rows to match {@link #texW}. */
        public int texH() {
            return h * scale;
        }

        /**
         * The metadata its draw needs, or {@code null}: a nine-slice names its border, and a
         * scaled texture outside the sprite atlas asks for blur.
         */
        public String mcmeta() {
            if (border == null) {
                // Any scaled texture outside gui/sprites/ asks for blur. Native sprites and atlas
                // sprites without a border get no metadata.
                return scale > 1 && !path.startsWith(ATLAS) ? "{\"texture\":{\"blur\":true}}" : null;
            }
            // The nine-slice width and height are in GUI pixels, not texels. The border order is
            // left, top, right, bottom.
            return "{\"gui\":{\"scaling\":{\"type\":\"nine_slice\",\"width\":" + w + ",\"height\":" + h
                + ",\"border\":{\"left\":" + border[0] + ",\"top\":" + border[1]
                + ",\"right\":" + border[2] + ",\"bottom\":" + border[3] + "}}}}";
        }
    }

    private interface Art {
        /** Draws the widget; the caller checks {@link RasterDraw#borrowed} afterward. */
        void draw(RasterDraw d);
    }

    private static final String WIDGET = "gui/sprites/widget/";
    private static final String HUD = "gui/sprites/hud/";

    /** The vanilla panel face and slot shades. */
    private static final int FACE = 0xFFC6C6C6;
    private static final int SLOT_DARK = 0xFF373737;
    private static final int SLOT_FACE = 0xFF8B8B8B;
    private static final int SLOT_LIGHT = 0xFFFFFFFF;

    /** The vanilla panel's bevel width and slot size. */
    private static final int RIM = 4;
    private static final int SLOT = 18;

    /** The pre-atlas 256x256 widget sheet whose button and hotbar cells {@link #legacyWidgets} repaints. */
    public static final String LEGACY_WIDGETS = "gui/widgets.png";

    /** Every widget and HUD sprite the theme's style draws. */
    public static List<Sprite> sprites(Theme theme) {
        List<Sprite> out = new ArrayList<>(widgets(theme));
        out.addAll(hud(theme));
        return out;
    }

    /** Whether the theme's style draws a button itself rather than borrowing. */
    public static boolean paints(Theme theme) {
        if (theme == null) return false;
        Insets bleed = FrameStyle.bleedOf(theme.frame());
        // The button is drawn inside the style's bleed on a 200x20 canvas.
        RasterDraw d = new RasterDraw(200, 20);
        theme.frame().button(d, theme.palette(), bleed.left(), bleed.top(), 200 - bleed.left() - bleed.right(),
            20 - bleed.top() - bleed.bottom(), null, theme.palette().raised(), Shapes.Relief.RAISED);
        return !d.borrowed();
    }

    public static List<Sprite> hud(Theme theme) {
        List<Sprite> out = new ArrayList<>();
        if (paints(theme)) hud(out, theme.frame(), theme.palette());
        return out;
    }

    public static List<Sprite> widgets(Theme theme) {
        // A smooth style renders at SPRITE_SCALE; any other style draws one texel per GUI pixel.
        return theme == null ? List.of() : widgets(theme, theme.frame().smooth() ? SPRITE_SCALE : 1);
    }

    private static List<Sprite> widgets(Theme theme, int s) {
        FrameStyle f = theme.frame();
        Palette p = theme.palette();
        List<Sprite> out = new ArrayList<>();
        Insets bleed = FrameStyle.bleedOf(f);
        for (int state = 0; state < 3; state++) {
            boolean lit = state == 1;
            boolean off = state == 2;
            String name = off ? "button_disabled" : lit ? "button_highlighted" : "button";
            add(out, name, 200, 20, s, true, d -> {
                int x = bleed.left();
                int y = bleed.top();
                int w = 200 - bleed.left() - bleed.right();
                int h = 20 - bleed.top() - bleed.bottom();
                // Styles with a lip or a bleed draw the disabled state through button itself. The
                // others get the flat outline below, with corner radius 3 outside and 2 inside.
                if (off && (f.buttonLip(h) > 0 || !bleed.equals(Insets.NONE))) {
                    f.button(d, p, x, y, w, h, null, p.disabled(), Shapes.Relief.RAISED);
                } else if (off) {
                    // A flat disabled button: a well-edge outline round the disabled face.
                    Shapes.rounded(d, x, y, w, h, 3, p.wellEdge());
                    Shapes.rounded(d, x + 1, y + 1, w - 2, h - 2, 2, p.disabled());
                } else {
                    f.button(d, p, x, y, w, h, null, lit ? p.raisedHover() : p.raised(), Shapes.Relief.RAISED);
                }
            });
        }
        for (boolean lit : new boolean[]{false, true}) {
            String hi = lit ? "_highlighted" : "";
            add(out, "text_field" + hi, 200, 20, s, true, d -> f.field(d, p, 0, 0, 200, 20, lit));
            add(out, "slider" + hi, 200, 20, s, true, d -> f.sliderBar(d, p, 0, 0, 200, 20, lit, true));
            add(out, "slider_handle" + hi, 8, 20, s, true, d -> f.sliderHandle(d, p, 0, 0, 20, lit));
            add(out, "tab" + hi, 130, 24, s, true, d -> f.tab(d, p, 0, 0, 130, 24, false, lit));
            add(out, "tab_selected" + hi, 130, 24, s, true, d -> f.tab(d, p, 0, 0, 130, 24, true, lit));
            add(out, "checkbox" + hi, 20, 20, s, false, d -> f.checkbox(d, p, 0, 0, 20, false, lit, true));
            add(out, "checkbox_selected" + hi, 20, 20, s, false, d -> f.checkbox(d, p, 0, 0, 20, true, lit, true));
        }
        add(out, "scroller_background", 6, 32, s, true, d -> f.scroller(d, p, 0, 0, 32, 0, 0, false));
        add(out, "scroller", 6, 32, s, true, d -> f.scroller(d, p, 0, 0, 32, 0, 32, false));
        // Without the plain button the style borrows its widgets, so none are shipped.
        return !out.isEmpty() && out.get(0).path().endsWith("/button.png") ? out : List.of();
    }

    /**
     * The legacy widget sheet with its button rows repainted to {@code menus} and its hotbar
     * cells to {@code hud}, or {@code null} where the sheet isn't 256x256 or neither theme is set.
     */
    public static int[] legacyWidgets(Theme menus, Theme hud, int w, int h, int[] src) {
        if (w != 256 || h != 256 || menus == null && hud == null) return null;
        int[] out = src.clone();
        if (menus != null) {
            // Drawn at scale 1, each button is exactly 200x20 texels, which matches the sheet's
            // cells.
            for (Sprite s : widgets(menus, 1)) {
                String name = s.path().substring(WIDGET.length());
                // On the 256x256 sheet the disabled row starts at 46, the plain row at 66 and the
                // highlighted row at 86. Each row is 200 wide and 20 high.
                int row = name.equals("button_disabled.png") ? 46
                    : name.equals("button.png") ? 66 : name.equals("button_highlighted.png") ? 86 : -1;
                if (row >= 0) paste(out, s.argb(), 200, 20, 0, row, 20);
            }
        }
        if (hud != null) {
            for (Sprite s : hud(hud)) {
                switch (s.path().substring(HUD.length())) {
                    case "hotbar.png" -> paste(out, s.argb(), 182, 22, 0, 0, 22);
                    // The selection sprite is 24x23. Here 22 of its rows are copied into a 24-row
                    // cell that is cleared first.
                    case "hotbar_selection.png" -> paste(out, s.argb(), 24, 24, 0, 22, 22);
                    case "hotbar_offhand_left.png" -> paste(out, s.argb(), 29, 24, 24, 22, 24);
                    case "hotbar_offhand_right.png" -> paste(out, s.argb(), 29, 24, 53, 22, 24);
                    default -> {}
                }
            }
        }
        return out;
    }

    /** Clears a {@code cell}-row high cell of the 256-wide sheet and copies up to {@code rows} rows of {@code px} into it. */
    private static void paste(int[] atlas, int[] px, int w, int cell, int x, int y, int rows) {
        // The whole cell is cleared first, so rows that px doesn't supply end up clear rather than
        // keeping the sheet's old art. Copying stops at rows or at the end of px, whichever comes
        // first.
        for (int r = 0; r < cell; r++) Arrays.fill(atlas, (y + r) * 256 + x, (y + r) * 256 + x + w, 0);
        for (int r = 0; r < rows && r * w < px.length; r++) System.arraycopy(px, r * w, atlas, (y + r) * 256 + x, w);
    }

    private static void hud(List<Sprite> out, FrameStyle f, Palette p) {
        RasterDraw bar = new RasterDraw(182, 22);
        f.hotbar(bar, p, 0, 0);
        // Without the hotbar there is no ground to test the selection against and no slots to cut,
        // so nothing is added.
        if (bar.borrowed()) return;
        int[] px = bar.pixels();
        out.add(new Sprite(HUD + "hotbar.png", 182, 22, px, null));
        RasterDraw sel = new RasterDraw(24, 23);
        f.hotbarSelection(sel, p, 3, 3);
        // The selection is drawn 3 pixels in from the canvas corner. It is tested against the
        // hotbar pixel at column 23 of the hotbar's top row.
        if (!sel.borrowed()) out.add(new Sprite(HUD + "hotbar_selection.png", 24, 23, standOut(sel.pixels(), px[23]), null));
        // The offhand slots are cut from the hotbar's first and last slot.
        out.add(new Sprite(HUD + "hotbar_offhand_left.png", 29, 24, offhand(px, 0, 0), null));
        // Columns 160 to 181 are the last 22 of the 182-wide bar. Placed 7 across, they end at the
        // right edge of the 29-wide sprite.
        out.add(new Sprite(HUD + "hotbar_offhand_right.png", 29, 24, offhand(px, 160, 7), null));
    }

    /**
     * The selection as drawn where an opaque pixel of it reaches 3 to 1 against the hotbar,
     * otherwise recoloured to white or black, whichever contrasts more.
     */
    private static int[] standOut(int[] sel, int ground) {
        double best = 0;
        // Only fully opaque pixels count toward the 3 to 1 test.
        for (int c : sel) if (c >>> 24 == 0xFF) best = Math.max(best, Shapes.contrast(c, ground));
        if (best >= 3) return sel;
        int ink = Shapes.contrast(0xFFFFFFFF, ground) >= Shapes.contrast(0xFF000000, ground) ? 0xFFFFFFFF : 0xFF000000;
        int[] out = sel.clone();
        // Every non-clear pixel takes the ink but keeps its own alpha, so soft edges stay soft.
        for (int i = 0; i < out.length; i++) if (out[i] >>> 24 != 0) out[i] = out[i] & 0xFF000000 | ink & 0xFFFFFF;
        return out;
    }

    /** A 29x24 offhand sprite holding the 22-wide hotbar column at {@code from}, placed {@code at} across and one row down. */
    private static int[] offhand(int[] bar, int from, int at) {
        int[] out = new int[29 * 24];
        // Bar row y goes to sprite row y + 1, so sprite rows 0 and 23 stay clear.
        for (int y = 0; y < 22; y++) System.arraycopy(bar, y * 182 + from, out, (y + 1) * 29 + at, 22);
        return out;
    }

    /** Draws a widget and adds it as a sprite, sliced where {@code nineSlice}; nothing where the style borrows. */
    private static void add(List<Sprite> out, String name, int w, int h, int scale, boolean nineSlice, Art art) {
        RasterDraw d = canvas(w, h, scale);
        art.draw(d);
        // A borrowed draw adds no sprite; the plain-button check in widgets relies on this.
        if (d.borrowed()) return;
        int[] px = d.pixels();
        String path = WIDGET + name + ".png";
        // A nine-slice at scale 1 keeps its full size, with the border measured from its pixels;
        // only scaled sprites have their middle cut.
        if (!nineSlice) out.add(new Sprite(path, w, h, px, null, scale));
        else if (scale == 1) out.add(new Sprite(path, w, h, px, border(px, w, h)));
        else out.add(nineSlice(path, w, h, px, scale));
    }

    static RasterDraw canvas(int w, int h, int scale) {
        return scale == 1 ? new RasterDraw(w, h) : new RasterDraw(w, h, scale, SPRITE_RAMP);
    }

    /**
     * A scaled widget as a nine-slice: its texel border rounded up to whole pixels, and the
     * repeating middle cut down to {@link #SPRITE_MIDDLE} pixels.
     */
    static Sprite nineSlice(String path, int w, int h, int[] px, int scale) {
        int tw = w * scale;
        int[] t = border(px, tw, h * scale);
        // This is ceiling division. At scale 12 a 5-texel border becomes 1 pixel and a 13-texel
        // border becomes 2, so no edge texel falls into the repeating middle.
        int left = -Math.floorDiv(-t[0], scale);
        int top = -Math.floorDiv(-t[1], scale);
        int right = -Math.floorDiv(-t[2], scale);
        int bottom = -Math.floorDiv(-t[3], scale);
        // Borders that meet or overlap leave no middle. They are split so exactly one pixel stays
        // to repeat: for example, w = 8 gives left 4 and right 3.
        if (left + right >= w) {
            left = w / 2;
            right = w - 1 - left;
        }
        if (top + bottom >= h) {
            top = h / 2;
            bottom = h - 1 - top;
        }
        // For example, a 200-wide button with 2-pixel borders keeps 2 + 16 + 2 = 20 pixels and
        // cuts 180 from its middle.
        int ow = left + Math.min(w - left - right, SPRITE_MIDDLE) + right;
        int oh = top + Math.min(h - top - bottom, SPRITE_MIDDLE) + bottom;
        // These are texel counts. Everything before the right border is copied from the left, the
        // cut is skipped, and then the right border follows. With the 20-of-200 example at scale
        // 12, keepX = 216 and cutX = 2160.
        int keepX = (ow - right) * scale;
        int keepY = (oh - bottom) * scale;
        int cutX = (w - ow) * scale;
        int cutY = (h - oh) * scale;
        int ox = ow * scale;
        int[] out = new int[ox * oh * scale];
        for (int y = 0; y < oh * scale; y++) {
            // Rows below the kept top part are read further down the source, past the cut rows, so
            // the bottom border stays whole.
            int from = (y < keepY ? y : y + cutY) * tw;
            System.arraycopy(px, from, out, y * ox, keepX);
            System.arraycopy(px, from + keepX + cutX, out, y * ox + keepX, right * scale);
        }
        return new Sprite(path, ow, oh, out, new int[]{left, top, right, bottom}, scale);
    }

    /** The border outside the run of columns and rows identical to the middle one: left, top, right, bottom. */
    static int[] border(int[] px, int w, int h) {
        // The border is counted outward from the middle column and row, and only exact ARGB
        // matches extend the run. A uniform image gives all zeros.
        int midX = w / 2;
        int left = midX;
        while (left > 0 && sameColumn(px, w, h, left - 1, midX)) left--;
        int right = midX;
        while (right < w - 1 && sameColumn(px, w, h, right + 1, midX)) right++;
        int midY = h / 2;
        int top = midY;
        while (top > 0 && sameRow(px, w, top - 1, midY)) top--;
        int bottom = midY;
        while (bottom < h - 1 && sameRow(px, w, bottom + 1, midY)) bottom++;
        return new int[]{left, top, w - 1 - right, h - 1 - bottom};
    }

    private static boolean sameColumn(int[] px, int w, int h, int a, int b) {
        for (int y = 0; y < h; y++) if (px[y * w + a] != px[y * w + b]) return false;
        return true;
    }

    private static boolean sameRow(int[] px, int w, int a, int b) {
        for (int x = 0; x < w; x++) if (px[a * w + x] != px[b * w + x]) return false;
        return true;
    }

    /** A container panel repainted to the theme, or {@code null} where no vanilla panel is found. */
    public static int[] container(Theme theme, int w, int h, int[] src) {
        Repaint r = repaint(theme, w, h, src);
        return r == null ? null : r.out();
    }

    /**
     * A container panel as a sprite. A {@linkplain FrameStyle#smooth smooth} style redraws the
     * panel and its slots at {@link #CONTAINER_SCALE}, keeping the repainted source wherever the
     * style didn't draw.
     */
    public static Sprite containerSprite(Theme theme, String path, int w, int h, int[] src) {
        Repaint r = repaint(theme, w, h, src);
        if (r == null) return null;
        FrameStyle f = theme.frame();
        if (!f.smooth()) return new Sprite(path, w, h, r.out(), null);
        int s = CONTAINER_SCALE;
        Palette p = theme.palette();
        RasterDraw hd = new RasterDraw(w, h, s, CONTAINER_RAMP);
        int[] box = r.box();
        // This panel is drawn with the palette's shadow role set to 0.
        f.panel(hd, p.with(Palette.Role.SHADOW, 0), box[0], box[1], box[2], box[3]);
        // Only the slots found in the source are drawn.
        for (int i = 0; i < r.slots().size(); i += 2) {
            f.slot(hd, p, r.slots().get(i), r.slots().get(i + 1), false, false);
        }
        // If the panel or any slot borrowed, the native repaint is returned instead of a scaled
        // one.
        if (hd.borrowed()) return new Sprite(path, w, h, r.out(), null);
        int[] drawn = hd.pixels();
        int tw = w * s;
        int[] out = new int[tw * h * s];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                // Each source pixel becomes an s by s block. Where the style painted it, the block
                // takes the drawn texels; otherwise it repeats the repainted colour. For example,
                // at scale 4 a 100-wide panel is 400 texels across.
                for (int sy = y * s; sy < (y + 1) * s; sy++) {
                    int row = sy * tw;
                    if (r.themed()[i]) System.arraycopy(drawn, row + x * s, out, row + x * s, s);
                    else Arrays.fill(out, row + x * s, row + (x + 1) * s, r.out()[i]);
                }
            }
        }
        // This path lies outside the atlas, so the texture is blurred. Without this step the blur
        // would average in whatever RGB the clear texels hold.
        bleedEdges(out, tw, h * s);
        return new Sprite(path, w, h, out, null, s);
    }

    /** Gives each clear pixel the colour of its most opaque neighbour, so a blurred edge doesn't fringe. */
    private static void bleedEdges(int[] argb, int w, int h) {
        // Reads come from a copy, so a bled colour spreads at most one pixel.
        int[] src = argb.clone();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (src[y * w + x] >>> 24 != 0) continue;
                int best = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = x + dx;
                        int ny = y + dy;
                        if (nx < 0 || ny < 0 || nx >= w || ny >= h) continue;
                        // A neighbour replaces the current best only if it is strictly more
                        // opaque, so ties keep the first in scan order. With no opaque neighbour
                        // the pixel becomes 0.
                        if (src[ny * w + nx] >>> 24 > best >>> 24) best = src[ny * w + nx];
                    }
                }
                // Alpha stays 0; only the hidden RGB changes.
                argb[y * w + x] = best & 0xFFFFFF;
            }
        }
    }

    /** The repainted pixels, which of them the style drew, the panel box (x, y, w, h) and the slot corners as x, y pairs. */
    private record Repaint(int[] out, boolean[] themed, int[] box, List<Integer> slots) {}

    private static Repaint repaint(Theme theme, int w, int h, int[] src) {
        // The panel is seeded on its face just inside the bevel, or one pixel further in where
        // that corner is white.
        if (w < SLOT || h < SLOT || h > 256) return null;
        // Only exact ARGB matches count: (4,4) on the panel face, or (4,4) white with (5,5) on the
        // face.
        int seed = src[RIM * w + RIM] == FACE ? RIM
            : src[RIM * w + RIM] == SLOT_LIGHT && src[(RIM + 1) * w + RIM + 1] == FACE ? RIM + 1 : -1;
        if (seed < 0) return null;
        boolean[] inside = new boolean[w * h];
        // The box holds inclusive corners, hence the +1 for width and height below.
        int[] box = flood(src, w, h, seed, seed, inside);
        int bx = box[0];
        int by = box[1];
        int bw = box[2] - bx + 1;
        int bh = box[3] - by + 1;

        FrameStyle f = theme.frame();
        Palette p = theme.palette();
        RasterDraw panel = new RasterDraw(w, h);
        f.panel(panel, p, bx, by, bw, bh);
        if (panel.borrowed()) return null;
        int[] face = panel.pixels();
        // The greys inside the panel graded onto the theme, the face taken from the drawn panel's centre.
        int[] ramp = {0xFF000000, p.wellEdge(), p.frameDark(), p.well(),
            face[(by + bh / 2) * w + bx + bw / 2], p.frameLight()};

        int[] out = src.clone();
        // Which output pixels the style drew rather than the source.
        boolean[] themed = new boolean[w * h];
        for (int y = by; y < by + bh; y++) {
            for (int x = bx; x < bx + bw; x++) {
                int i = y * w + x;
                int c = src[i];
                // This is the distance to the nearest side of the box; below RIM, the pixel sits
                // in the bevel.
                int edge = Math.min(Math.min(x - bx, y - by), Math.min(bx + bw - 1 - x, by + bh - 1 - y));
                if (!inside[i]) {
                    // A clear pixel in the rim takes the drawn panel; anything else keeps the source.
                    themed[i] = c >>> 24 == 0 && edge < RIM;
                    out[i] = themed[i] ? face[i] : c;
                } else if (edge >= RIM && c != FACE) {
                    if (grey(c)) out[i] = ramp(ramp, c);
                } else {
                    out[i] = face[i];
                    themed[i] = true;
                }
            }
        }

        // Slots are found in the source and redrawn by the style, keeping their coloured pixels.
        RasterDraw slots = new RasterDraw(w, h, out);
        List<Integer> corners = new ArrayList<>();
        // Only positions with a full 18x18 slot inside the box are tested, so isSlot's reads up to
        // x + 17 and y + 17 stay in bounds.
        for (int y = by; y <= by + bh - SLOT; y++) {
            for (int x = bx; x <= bx + bw - SLOT; x++) {
                if (isSlot(src, w, x, y)) {
                    for (int sy = y; sy < y + SLOT; sy++) {
                        // The slot area is first reset to the drawn panel. The style's slot then
                        // goes on top, and coloured source pixels come back last. This order keeps
                        // item art over the themed slot.
                        System.arraycopy(face, sy * w + x, out, sy * w + x, SLOT);
                        Arrays.fill(themed, sy * w + x, sy * w + x + SLOT, true);
                    }
                    f.slot(slots, p, x, y, false, false);
                    keepColours(src, out, themed, w, x, y, bx, by, bw, bh);
                    corners.add(x);
                    corners.add(y);
                }
            }
        }
        // A single borrowed slot drops the whole repaint.
        if (slots.borrowed()) return null;
        // This runs last, so it darkens the face that the ramp already produced.
        darkenSearchField(src, out, w, h);
        return new Repaint(out, themed, new int[]{bx, by, bw, bh}, corners);
    }

    /** The creative search field: x, y, width, height. */
    private static final int[] SEARCH_FIELD = {81, 5, 88, 10};

    private static final int FACE_PROBE = 32;

    /**
     * Darkens the creative search field's face until white text reads at 4.5 to 1 on it, where
     * the source shows the field's dark top edge, face and white bottom edge across its width.
     */
    private static void darkenSearchField(int[] src, int[] out, int w, int h) {
        int x0 = SEARCH_FIELD[0], y0 = SEARCH_FIELD[1], fw = SEARCH_FIELD[2], fh = SEARCH_FIELD[3];
        if (w < x0 + fw || h < y0 + fh) return;
        for (int x = x0; x < x0 + fw; x++) {
            // Nothing is touched unless every column has 0xFF555555 just above the field,
            // 0xFF8B8B8B on its first row and white just below it.
            if (src[(y0 - 1) * w + x] != 0xFF555555 || src[y0 * w + x] != 0xFF8B8B8B
                || src[(y0 + fh) * w + x] != 0xFFFFFFFF) return;
        }
        int ground = out[y0 * w + x0];
        float t = 0f;
        while (t < 1f && Shapes.contrast(0xFFFFFFFF, Shapes.mix(ground, 0xFF000000, t)) < 4.5) t += 0.05f;
        for (int y = y0; y < y0 + fh; y++) {
            for (int x = x0; x < x0 + fw; x++) {
                // Only pixels that were the source face are darkened, so other pixels inside the
                // field keep their colour.
                if (src[y * w + x] == 0xFF8B8B8B) out[y * w + x] = Shapes.mix(out[y * w + x], 0xFF000000, Math.min(1f, t));
            }
        }
    }

    /**
     * Art that sits on a panel, its grey ground graded onto the theme's panel ramp (or a
     * {@linkplain #handleRamp handle's}), or {@code null} where no ground is found or the style
     * borrows.
     */
    public static int[] onPanel(Theme theme, String path, int w, int h, int[] src) {
        if (w < 1 || h < 1 || h > 256) return null;
        // Hover blues are folded to greys first, so a hovered handle grades on the same ramp as a
        // plain one.
        if (isHandle(path)) src = unHover(src);
        boolean[] ground = new boolean[w * h];
        // Each pixel is marked before it is pushed, so a stack of w*h entries never overflows.
        int[] stack = new int[w * h];
        int top = 0;
        int edge = 0;
        int opaque = 0;
        boolean shape = isShape(path);
        boolean frame = isRecipeFrame(path);
        // The recipe-book filter icons only grade greys that sit on a ramp level.
        boolean icon = path.contains("/recipe_book/") && path.contains("filter_");
        for (int i = 0; i < w * h; i++) {
            int x = i % w;
            int y = i / w;
            boolean border = x == 0 || y == 0 || x == w - 1 || y == h - 1;
            if (border) {
                edge++;
                opaque += src[i] >>> 24 != 0 ? 1 : 0;
            }
            // The flood seeds from the border, anywhere in a recipe frame, and in a shape from
            // any pixel beside a clear one.
            if (border || frame || (shape && touchesClear(src, w, h, x, y))) {
                if (isGround(src, w, h, i) && (!icon || isLevel(src[i]))) {
                    ground[i] = true;
                    stack[top++] = i;
                }
            }
        }
        // Outside shapes, more than half the border must be opaque. For example, a 16x16 image has
        // 60 border pixels and needs at least 31 of them opaque.
        if (top == 0 || (!shape && opaque * 2 <= edge)) return null;
        while (top > 0) {
            int i = stack[--top];
            int x = i % w;
            int y = i / w;
            int[] next = {x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1,
                y > 0 ? i - w : -1, y < h - 1 ? i + w : -1};
            for (int n : next) {
                if (n >= 0 && !ground[n] && isGround(src, w, h, n) && (!icon || isLevel(src[n]))) {
                    ground[n] = true;
                    stack[top++] = n;
                }
            }
        }

        FrameStyle f = theme.frame();
        Palette p = theme.palette();
        RasterDraw panel = new RasterDraw(32, 32);
        f.panel(panel, p, 0, 0, 32, 32);
        if (panel.borrowed()) return null;
        // The face is sampled at (16,16), the middle of a 32x32 test panel.
        int face = panel.pixels()[16 * 32 + 16];
        // Progress art tops out at the text colour where that is lighter than the frame light.
        int light = p.frameLight();
        if (isProgress(path) && Shapes.luminance(p.text()) > Shapes.luminance(light)) light = p.text();
        int[] ramp = isHandle(path)
            ? handleRamp(p, path)
            : new int[]{0xFF000000, p.wellEdge(), p.frameDark(), p.well(), face, light};

        int[] out = src.clone();
        for (int i = 0; i < out.length; i++) if (ground[i]) out[i] = ramp(ramp, src[i]);
        // The rim reference is grey 204, about a tenth of the way from the face to the top colour.
        if (frame && path.contains("_uncraftable")) liftRed(out, src, ground, ramp(ramp, 0xFFCCCCCC));
        return out;
    }

    /**
     * Where the uncraftable frame's most common colour falls short of 3 to 1 against the graded
     * rim, moves every coloured pixel toward white or black by as much as that colour needs.
     */
    private static void liftRed(int[] out, int[] src, boolean[] ground, int rim) {
        int ring = 0;
        int most = 0;
        Map<Integer, Integer> count = new HashMap<>();
        for (int i = 0; i < src.length; i++) {
            // Only coloured pixels off the ground are counted. On a tie, the colour that first
            // reached the top count stays.
            if (!ground[i] && coloured(src[i]) && count.merge(src[i], 1, Integer::sum) > most) {
                most = count.get(src[i]);
                ring = src[i];
            }
        }
        if (most == 0 || Shapes.contrast(ring, rim) >= 3) return;
        int toward = Shapes.contrast(0xFFFFFFFF, rim) >= Shapes.contrast(0xFF000000, rim) ? 0xFFFFFFFF : 0xFF000000;
        float t = 0f;
        while (t < 1f && Shapes.contrast(Shapes.mix(ring, toward, t), rim) < 3) t += 0.05f;
        for (int i = 0; i < out.length; i++) {
            if (!ground[i] && coloured(src[i])) {
                // Every coloured pixel moves by the same t and keeps its own alpha, so the frame's
                // shades stay distinct.
                out[i] = src[i] & 0xFF000000 | (Shapes.mix(src[i], toward, Math.min(1f, t)) & 0xFFFFFF);
            }
        }
    }

    /** Art drawn as a control, graded on {@link #handleRamp} rather than the panel's ramp. */
    static boolean isHandle(String path) {
        return path.contains("/scroller")
            || path.contains("/beacon/button")
            || path.endsWith("/cartography_table/locked.png")
            || path.contains("/advancements/tab_") && !path.endsWith("_selected.png")
            || path.contains("/recipe_book/filter_")
            || path.contains("/recipe_book/furnace_filter_")
            || path.contains("/recipe_book/page_")
            || path.endsWith("/recipe_book/tab.png")
            // Only the unselected creative tabs.
            || path.contains("/creative_inventory/tab_") && path.contains("_unselected_");
    }

    /** A button-like ramp around the face the path's state picks: disabled, highlighted or raised. */
    static int[] handleRamp(Palette p, String path) {
        // A filter's "disabled" art is its off state, not a disabled control.
        String state = path.replace("filter_disabled", "filter_off");
        int face = state.contains("_disabled") ? p.disabled()
            : state.contains("_highlighted") ? p.raisedHover() : p.raised();
        int dark = Shapes.mix(face, 0xFF000000, 0.45f);
        int light = Shapes.mix(face, 0xFFFFFFFF, 0.35f);
        // The levels map to black, a deeper dark, dark, midway from dark to face, face, and light.
        return new int[]{0xFF000000, Shapes.mix(dark, 0xFF000000, 0.3f), dark,
            Shapes.mix(dark, face, 0.5f), face, light};
    }

    /** Art whose outline floats over transparency, so its ground is seeded beside clear pixels. */
    static boolean isShape(String path) {
        return path.contains("/advancements/")
            || path.contains("/recipe_book/tab")
            || path.contains("/recipe_book/page_")
            || path.contains("/creative_inventory/tab_");
    }

    /** The recipe-book slot frames, whose ground is seeded anywhere. */
    static boolean isRecipeFrame(String path) {
        return path.contains("/recipe_book/slot_");
    }

    /** Whether the blue channel sits exactly on one of the {@link #LEVELS}. */
    private static boolean isLevel(int c) {
        // Only the blue channel is compared, which matches how ramp reads a grey.
        for (int level : LEVELS) if ((c & 0xFF) == level) return true;
        return false;
    }

    /** Folds vanilla's hover shades back to the plain greys they replace. */
    private static int[] unHover(int[] src) {
        int[] out = src.clone();
        for (int i = 0; i < out.length; i++) {
            int a = out[i] & 0xFF000000;
            int grey = switch (out[i] & 0xFFFFFF) {
                case 0x00073E, 0x444964 -> 0x000000;
                case 0x343E75 -> 0x373737;
                case 0x8892C9 -> 0x8B8B8B;
                case 0xAFB6DA -> 0xC6C6C6;
                default -> -1;
            };
            if (a != 0 && grey >= 0) out[i] = a | grey;
        }
        return out;
    }

    private static boolean touchesClear(int[] src, int w, int h, int x, int y) {
        return x > 0 && src[y * w + x - 1] >>> 24 == 0
            || x < w - 1 && src[y * w + x + 1] >>> 24 == 0
            || y > 0 && src[(y - 1) * w + x] >>> 24 == 0
            || y < h - 1 && src[(y + 1) * w + x] >>> 24 == 0;
    }

    static boolean isProgress(String path) {
        return path.endsWith("/burn_progress.png")
            || path.endsWith("/brew_progress.png")
            || path.endsWith("/bubbles.png");
    }

    /**
     * A grey that belongs to the ground: any grey but white, and white only where its run spans
     * half the art or it touches no coloured pixel.
     */
    private static boolean isGround(int[] src, int w, int h, int i) {
        int c = src[i];
        if (!grey(c)) return false;
        if ((c & 0xFFFFFF) != 0xFFFFFF) return true;
        int x = i % w;
        int y = i / w;
        // For example, in art 20 pixels wide, a horizontal white run of 10 or more counts as
        // ground.
        if (whiteRun(src, w, h, x, y, 1, 0) * 2 >= w || whiteRun(src, w, h, x, y, 0, 1) * 2 >= h) {
            return true;
        }
        // A short white run beside a coloured pixel is part of the icon.
        return (x <= 0 || !coloured(src[i - 1]))
            && (x >= w - 1 || !coloured(src[i + 1]))
            && (y <= 0 || !coloured(src[i - w]))
            && (y >= h - 1 || !coloured(src[i + w]));
    }

    private static int whiteRun(int[] src, int w, int h, int x, int y, int dx, int dy) {
        // The start pixel counts as 1 and the run extends both ways. A pixel counts as white at
        // any non-zero alpha.
        int n = 1;
        for (int a = x + dx, b = y + dy; a < w && b < h && white(src[b * w + a]); a += dx, b += dy) n++;
        for (int a = x - dx, b = y - dy; a >= 0 && b >= 0 && white(src[b * w + a]); a -= dx, b -= dy) n++;
        return n;
    }

    private static boolean white(int c) {
        return c >>> 24 != 0 && (c & 0xFFFFFF) == 0xFFFFFF;
    }

    /** An opaque pixel that isn't grey. */
    private static boolean coloured(int c) {
        return c >>> 24 != 0 && !grey(c);
    }

    /** Puts back a slot's non-grey source pixels away from the panel rim, as not drawn by the style. */
    private static void keepColours(int[] src, int[] out, boolean[] themed,
                                    int w, int x, int y, int bx, int by, int bw, int bh) {
        for (int sy = y; sy < y + SLOT; sy++) {
            for (int sx = x; sx < x + SLOT; sx++) {
                int i = sy * w + sx;
                int edge = Math.min(Math.min(sx - bx, sy - by), Math.min(bx + bw - 1 - sx, by + bh - 1 - sy));
                // A clear source pixel is not grey, so it is put back as well.
                if (edge >= RIM && !grey(src[i])) {
                    out[i] = src[i];
                    themed[i] = false;
                }
            }
        }
    }

    private static boolean isSlot(int[] src, int w, int x, int y) {
        // A vanilla slot: dark top and left edges, white bottom and right edges, the slot face
        // in the middle and in the two off corners.
        if (src[y * w + x] != SLOT_DARK || src[(y + 8) * w + x + 8] != SLOT_FACE
            || src[y * w + x + 17] != SLOT_FACE || src[(y + 17) * w + x] != SLOT_FACE) return false;
        for (int i = 0; i < 17; i++) {
            if (src[y * w + x + i] != SLOT_DARK || src[(y + i) * w + x] != SLOT_DARK
                || src[(y + 17) * w + x + 1 + i] != SLOT_LIGHT || src[(y + 1 + i) * w + x + 17] != SLOT_LIGHT) return false;
        }
        return true;
    }

    /** Floods the opaque pixels reachable from the seed into {@code inside}, returning their bounds (x0, y0, x1, y1). */
    private static int[] flood(int[] src, int w, int h, int x0, int y0, boolean[] inside) {
        int[] box = {x0, y0, x0, y0};
        int[] stack = new int[w * h];
        int top = 0;
        stack[top++] = y0 * w + x0;
        // Each pixel is marked before it is pushed, so it is pushed at most once. Only opaque,
        // 4-connected pixels are joined.
        inside[y0 * w + x0] = true;
        while (top > 0) {
            int i = stack[--top];
            int x = i % w;
            int y = i / w;
            box[0] = Math.min(box[0], x);
            box[1] = Math.min(box[1], y);
            box[2] = Math.max(box[2], x);
            box[3] = Math.max(box[3], y);
            int[] next = {x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1,
                y > 0 ? i - w : -1, y < h - 1 ? i + w : -1};
            for (int n : next) {
                if (n >= 0 && !inside[n] && src[n] >>> 24 != 0) {
                    inside[n] = true;
                    stack[top++] = n;
                }
            }
        }
        return box;
    }

    /**
     * Whether every opaque colour is a grey or one of vanilla's button blues, or, where
     * {@code red}, any reddish hue.
     */
    private static boolean gameButton(int[] src, boolean red) {
        for (int c : src) {
            if (c >>> 24 == 0 || grey(c)) continue;
            int rgb = c & 0xFFFFFF;
            boolean blue = rgb == 0x8892C9 || rgb == 0x00031E || rgb == 0x5F647F || rgb == 0x444964;
            // Reddish means the red channel exceeds both green and blue.
            boolean redish = red && (c >> 16 & 0xFF) > (c >> 8 & 0xFF) && (c >> 16 & 0xFF) > (c & 0xFF);
            if (!blue && !redish) return false;
        }
        return true;
    }

    private static boolean grey(int c) {
        int r = c >> 16 & 0xFF;
        // A clear pixel is never grey, whatever its RGB.
        return c >>> 24 != 0 && r == (c >> 8 & 0xFF) && r == (c & 0xFF);
    }

    /** The grey levels the six colours of a ramp stand for. */
    private static final int[] LEVELS = {0, 55, 85, 139, 198, 255};

    /** Maps a grey onto the ramp between the two colours whose levels it falls between, keeping its alpha. */
    static int ramp(int[] colors, int c) {
        // Only the blue channel is read, so callers pass greys. The segment index stops at 4,
        // which makes 198 to 255 run from colours 4 to 5. For example, grey 100 falls between 85
        // and 139, so t = 15/54 ≈ 0.28 of the way from colours[2] to colours[3]. Grey 139 lands
        // exactly on colours[3].
        int g = c & 0xFF;
        int i = 0;
        while (i < LEVELS.length - 2 && g > LEVELS[i + 1]) i++;
        float t = (float) (g - LEVELS[i]) / (LEVELS[i + 1] - LEVELS[i]);
        int mixed = Shapes.mix(colors[i], colors[i + 1], Math.max(0f, Math.min(1f, t)));
        // The alpha is the ramp colour's alpha scaled by the source's, so a half-clear grey stays
        // half-clear over an opaque ramp.
        int a = (mixed >>> 24) * (c >>> 24) / 255;
        return a << 24 | (mixed & 0xFFFFFF);
    }
}
