package dev.jalvatia.minuit.internal;

import java.util.EnumMap;
import java.util.Map;

/**
 * Every {@link GuiPart} a skin may repaint, as hand-authored data.
 *
 * <p>Each entry names art that ships in the game's own jars: which texture,
 * where the piece sits on it, how large it is, and how its border is cut.
 * {@link #ATLAS} resolves GUI atlas sprites; {@link #WIDGETS} and
 * {@link #LEGACY_WIDGETS} resolve literal regions of texture files.
 */
public final class PartTable {

    /**
     * One art source: a named atlas sprite drawn whole, or literal texture
     * pixels that are nine-sliced.
     */
    public sealed interface Art permits Sprite, Region, Framed {
    }

    /** GUI-atlas sprite id, e.g. {@code minecraft:widget/button}. */
    public record Sprite(String id) implements Art {
    }

    /** Literal pixels: texture path plus the piece's origin, size, texture size and border. Nine-sliced on resize. */
    public record Region(
            String texture, int u, int v,
            int w, int h,
            int texW, int texH,
            int left, int top, int right, int bottom) implements Art {

        /**
         * One border applies to all four sides.
         */
        public Region(String texture, int u, int v, int w, int h, int texW, int texH, int border) {
            this(texture, u, v, w, h, texW, texH, border, border, border, border);
        }

        /** Separate horizontal and vertical borders. */
        public Region(String texture, int u, int v, int w, int h, int texW, int texH, int borderX, int borderY) {
            // borderX sets left and right, and borderY sets top and bottom.
            this(texture, u, v, w, h, texW, texH, borderX, borderY, borderX, borderY);
        }
    }

    /**
     * A sliced frame around a tiled centre: {@code frame} supplies the border
     * and corner pieces, {@code fill} the slice the centre repeats at its own
     * size.
     */
    public record Framed(Region frame, Region fill) implements Art {
    }

    /**
     * resolve returns null for parts a table has no row for. WIDGETS, for example, has no tooltip,
     * scroller or text field.
     */
    public static final PartTable ATLAS = new PartTable(atlas());
    public static final PartTable WIDGETS = new PartTable(widgets());
    /** {@link #WIDGETS} with sliders drawn from {@code widgets.png} and no tabs. */
    public static final PartTable LEGACY_WIDGETS = new PartTable(legacyWidgets());

    private final Map<GuiPart, Art> rows;

    private PartTable(Map<GuiPart, Art> rows) {
        this.rows = rows;
    }

    /** The art for {@code part}, or {@code null} when this table has none. */
    public Art resolve(GuiPart part) {
        return rows.get(part);
    }

    private static Map<GuiPart, Art> widgets() {
        String widgets = "minecraft:textures/gui/widgets.png";
        String slider = "minecraft:textures/gui/slider.png";
        String checkbox = "minecraft:textures/gui/checkbox.png";
        String tab = "minecraft:textures/gui/tab_button.png";
        Map<GuiPart, Art> m = new EnumMap<>(GuiPart.class);
        // Button states are stacked 20-pixel rows at v 46, 66 and 86. Borders of 20 sideways and 4
        // vertically leave a 160x12 centre on the 200x20 piece.
        m.put(GuiPart.BUTTON_DISABLED, new Region(widgets, 0, 46, 200, 20, 256, 256, 20, 4));
        m.put(GuiPart.BUTTON, new Region(widgets, 0, 66, 200, 20, 256, 256, 20, 4));
        m.put(GuiPart.BUTTON_HIGHLIGHTED, new Region(widgets, 0, 86, 200, 20, 256, 256, 20, 4));
        // This is the same 18x18 square as WELL, but cut with a 1-pixel border instead of 3.
        m.put(GuiPart.SLOT, new Region("minecraft:textures/gui/container/inventory.png", 7, 83, 18, 18, 256, 256, 1));
        m.put(GuiPart.HOTBAR, new Region(widgets, 0, 0, 182, 22, 256, 256, 1));
        m.put(GuiPart.HOTBAR_SELECTION, new Region(widgets, 0, 22, 24, 24, 256, 256, 4));
        // Checkbox states form a 2x2 grid of 20-pixel cells on a 64x64 sheet. Border 0 makes the
        // whole piece the centre cell, so it repeats at its own size.
        m.put(GuiPart.CHECKBOX, new Region(checkbox, 0, 0, 20, 20, 64, 64, 0));
        m.put(GuiPart.CHECKBOX_HIGHLIGHTED, new Region(checkbox, 20, 0, 20, 20, 64, 64, 0));
        m.put(GuiPart.CHECKBOX_SELECTED, new Region(checkbox, 0, 20, 20, 20, 64, 64, 0));
        m.put(GuiPart.CHECKBOX_SELECTED_HIGHLIGHTED, new Region(checkbox, 20, 20, 20, 20, 64, 64, 0));
        // Slider rows are stacked 20 pixels apart, at v 0 to 60.
        m.put(GuiPart.SLIDER, new Region(slider, 0, 0, 200, 20, 256, 256, 20, 4));
        m.put(GuiPart.SLIDER_HIGHLIGHTED, new Region(slider, 0, 20, 200, 20, 256, 256, 20, 4));
        m.put(GuiPart.SLIDER_HANDLE, new Region(slider, 0, 40, 200, 20, 256, 256, 20, 4));
        m.put(GuiPart.SLIDER_HANDLE_HIGHLIGHTED, new Region(slider, 0, 60, 200, 20, 256, 256, 20, 4));
        /* Tabs have no bottom border. */
        m.put(GuiPart.TAB_SELECTED, new Region(tab, 0, 0, 130, 24, 256, 256, 2, 2, 2, 0));
        // Tab states are stacked 24-pixel rows, at v 0 to 72.
        m.put(GuiPart.TAB_SELECTED_HIGHLIGHTED, new Region(tab, 0, 24, 130, 24, 256, 256, 2, 2, 2, 0));
        m.put(GuiPart.TAB, new Region(tab, 0, 48, 130, 24, 256, 256, 2, 2, 2, 0));
        m.put(GuiPart.TAB_HIGHLIGHTED, new Region(tab, 0, 72, 130, 24, 256, 256, 2, 2, 2, 0));
        container(m);
        return m;
    }

    /**
     * The container GUI's chrome: a 176x166 frame sliced 7/7/5/7 around a
     * centre tiled from the 15x8 slice at (80,8), plus the slot well.
     */
    private static void container(Map<GuiPart, Art> m) {
        String inventory = "minecraft:textures/gui/container/inventory.png";
        // The panel tiles this slice inside its frame, and SECTION uses it as a Region of its own
        // with border 0, drawn as repeated 15x8 copies. It must sit on the frame's texture.
        Region fill = new Region(inventory, 80, 8, 15, 8, 256, 256, 0);
        // The borders are in constructor order: left 7, top 7, right 5, bottom 7.
        m.put(GuiPart.PANEL, new Framed(new Region(inventory, 0, 0, 176, 166, 256, 256, 7, 7, 5, 7), fill));
        m.put(GuiPart.SECTION, fill);
        m.put(GuiPart.WELL, new Region(inventory, 7, 83, 18, 18, 256, 256, 3));
    }

    /**
     * {@link #WIDGETS} for sheets without {@code slider.png} or tab art: a
     * separate table rather than a branch inside the resolver.
     */
    private static Map<GuiPart, Art> legacyWidgets() {
        String widgets = "minecraft:textures/gui/widgets.png";
        // widgets() builds a fresh map on every call, so the changes below do not reach WIDGETS.
        Map<GuiPart, Art> m = widgets();
        /* Sliders are drawn from the button rows: the track from the disabled
           row, the handle from the normal and highlighted rows with 4-pixel borders. */
        m.put(GuiPart.SLIDER, new Region(widgets, 0, 46, 200, 20, 256, 256, 20, 4));
        // The track and the highlighted track both use the disabled button row.
        m.put(GuiPart.SLIDER_HIGHLIGHTED, new Region(widgets, 0, 46, 200, 20, 256, 256, 20, 4));
        // The handle gets 4-pixel side borders, not the 20 the buttons use.
        m.put(GuiPart.SLIDER_HANDLE, new Region(widgets, 0, 66, 200, 20, 256, 256, 4, 4));
        m.put(GuiPart.SLIDER_HANDLE_HIGHLIGHTED, new Region(widgets, 0, 86, 200, 20, 256, 256, 4, 4));
        /* No tab art here. */
        m.remove(GuiPart.TAB_SELECTED);
        m.remove(GuiPart.TAB_SELECTED_HIGHLIGHTED);
        m.remove(GuiPart.TAB);
        m.remove(GuiPart.TAB_HIGHLIGHTED);
        return m;
    }

    /** Atlas sprites by id, plus the literal container chrome. */
    private static Map<GuiPart, Art> atlas() {
        Map<GuiPart, Art> m = new EnumMap<>(GuiPart.class);
        m.put(GuiPart.BUTTON, new Sprite("minecraft:widget/button"));
        m.put(GuiPart.BUTTON_HIGHLIGHTED, new Sprite("minecraft:widget/button_highlighted"));
        m.put(GuiPart.BUTTON_DISABLED, new Sprite("minecraft:widget/button_disabled"));
        m.put(GuiPart.TAB, new Sprite("minecraft:widget/tab"));
        m.put(GuiPart.TAB_HIGHLIGHTED, new Sprite("minecraft:widget/tab_highlighted"));
        m.put(GuiPart.TAB_SELECTED, new Sprite("minecraft:widget/tab_selected"));
        m.put(GuiPart.TAB_SELECTED_HIGHLIGHTED, new Sprite("minecraft:widget/tab_selected_highlighted"));
        m.put(GuiPart.TOOLTIP_BACKGROUND, new Sprite("minecraft:tooltip/background"));
        m.put(GuiPart.TOOLTIP_FRAME, new Sprite("minecraft:tooltip/frame"));
        m.put(GuiPart.SLOT, new Sprite("minecraft:container/slot"));
        m.put(GuiPart.HOTBAR, new Sprite("minecraft:hud/hotbar"));
        m.put(GuiPart.HOTBAR_SELECTION, new Sprite("minecraft:hud/hotbar_selection"));
        m.put(GuiPart.CHECKBOX, new Sprite("minecraft:widget/checkbox"));
        m.put(GuiPart.CHECKBOX_HIGHLIGHTED, new Sprite("minecraft:widget/checkbox_highlighted"));
        m.put(GuiPart.CHECKBOX_SELECTED, new Sprite("minecraft:widget/checkbox_selected"));
        m.put(GuiPart.CHECKBOX_SELECTED_HIGHLIGHTED, new Sprite("minecraft:widget/checkbox_selected_highlighted"));
        m.put(GuiPart.SLIDER, new Sprite("minecraft:widget/slider"));
        m.put(GuiPart.SLIDER_HIGHLIGHTED, new Sprite("minecraft:widget/slider_highlighted"));
        m.put(GuiPart.SLIDER_HANDLE, new Sprite("minecraft:widget/slider_handle"));
        m.put(GuiPart.SLIDER_HANDLE_HIGHLIGHTED, new Sprite("minecraft:widget/slider_handle_highlighted"));
        m.put(GuiPart.SCROLLER, new Sprite("minecraft:widget/scroller"));
        m.put(GuiPart.SCROLLER_BACKGROUND, new Sprite("minecraft:widget/scroller_background"));
        m.put(GuiPart.TEXT_FIELD, new Sprite("minecraft:widget/text_field"));
        m.put(GuiPart.TEXT_FIELD_HIGHLIGHTED, new Sprite("minecraft:widget/text_field_highlighted"));
        // The container chrome stays as literal regions in the atlas table too.
        container(m);
        return m;
    }
}
