package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.function.Function;

/**
 * Ready-made renderers for item-shaped content in lists, grids, carousels and tables.
 *
 * <p>Each takes a function from the model to its {@link ItemView} and an optional caption function;
 * without a caption the stack's own display name from {@link ItemArt} is used. Labels are fitted or
 * ellipsized to one line, never wrapped.
 */
public final class ItemRenderers {

    /** Space between the art and the caption in a row. */
    private static final int GAP = 4;
    /** Height reserved for a tile's caption line. */
    private static final int LABEL_H = 10;
    /** Largest art zoom in a grid cell. */
    private static final int MAX_CELL_ZOOM = 3;
    /** Largest art zoom in a carousel slide. */
    private static final int MAX_SLIDE_ZOOM = 4;

    private ItemRenderers() {}

    /**
     * A list row: the item art as a square of up to 16px at the left edge, the caption after it,
     * fitted to the width left before the row's text inset.
     */
    public static <T> ListComponent.RowRenderer<T> row(
            Function<T, ItemView> item, Function<T, String> name) {
        return (d, t, value, box, hovered, selected) ->
                drawRow(d, t, value, box, hovered, selected, item, name);
    }

    /**
     * A grid cell: art centred at up to 3x, the caption as one centred line under it once the cell
     * is at least 30px tall.
     */
    public static <T> GridComponent.CellRenderer<T> cell(
            Function<T, ItemView> item, Function<T, String> name) {
        return (d, t, value, box, hovered, selected) ->
                drawTile(d, t, value, box, hovered, selected, item, name, MAX_CELL_ZOOM);
    }

    /** A carousel slide: {@link #cell}'s layout up to 4x, selection always off. */
    public static <T> CarouselComponent.SlideRenderer<T> slide(
            Function<T, ItemView> item, Function<T, String> name) {
        return (d, t, value, box, hovered) ->
                drawTile(d, t, value, box, hovered, false, item, name, MAX_SLIDE_ZOOM);
    }

    /** A table cell: {@link #row}'s layout. */
    public static <T> TableComponent.CellRenderer<T> tableCell(
            Function<T, ItemView> item, Function<T, String> name) {
        return (d, t, value, box, hovered, selected) ->
                drawRow(d, t, value, box, hovered, selected, item, name);
    }

    /** The consumer's caption, or else the stack's own display name. */
    private static <T> String label(T value, ItemView view, Function<T, String> name) {
        // Only a null caption falls back to the display name; an empty string gives no caption at
        // all.
        String given = name == null ? null : name.apply(value);
        return given != null ? given : ItemArt.name(view);
    }

    private static <T> void drawRow(Draw d, Theme t, T value, Box box, boolean hovered,
            boolean selected, Function<T, ItemView> item, Function<T, String> name) {
        Palette p = t.palette();
        ItemView view = item.apply(value);
        int ink = RowLook.ink(p, RowLook.face(p, true, true, selected, hovered, 1f), selected, true);
        // The art is at most 16px and keeps a 1px margin in shorter rows.
        int room = Math.min(16, box.h() - 2);
        int left = box.x() + 2;
        if (view != null && room > 0) {
            int top = box.y() + (box.h() - room) / 2;
            int side = ItemArt.fit(d, p, view, left, top, room, ink, true);
            // Decorations are drawn only when the art came out at the full 16px.
            if (side == 16) ItemArt.decorations(d, view, left, top);
            // The text starts after the reserved room, whatever side fit() actually drew.
            left += room + GAP;
        }
        String text = label(value, view, name);
        // The text keeps a 2px inset from the right edge; when no width is left, nothing is drawn.
        int textW = box.right() - 2 - left;
        if (!text.isEmpty() && textW > 0) {
            d.textFit(text, left, RowLook.textY(box.y(), box.h()), textW, ink);
        }
    }

    private static <T> void drawTile(Draw d, Theme t, T value, Box box, boolean hovered,
            boolean selected, Function<T, ItemView> item, Function<T, String> name, int maxZoom) {
        Palette p = t.palette();
        ItemView view = item.apply(value);
        int ink = RowLook.ink(p, RowLook.face(p, true, true, selected, hovered, 1f), selected, true);
        String text = label(value, view, name);
        // The caption needs at least 30px of height; otherwise the art gets the whole cell.
        boolean labelled = !text.isEmpty() && box.h() >= 30;
        // Example: a labelled 60x60 cell leaves min(58, 48) = 48, so zoom is 3; a labelled 40x40
        // cell leaves 28, so zoom is 1.
        int artRoom = Math.min(box.w() - 2, box.h() - 2 - (labelled ? LABEL_H : 0));
        if (view != null && artRoom > 0) {
            int zoom = Math.max(1, Math.min(maxZoom, artRoom / 16));
            if (artRoom >= 16) {
                int side = 16 * zoom;
                int left = box.x() + (box.w() - side) / 2;
                // The 1px top margin matches the 2px taken from the art room.
                int top = box.y() + 1 + (artRoom - side) / 2;
                if (zoom == 1) {
                    view.draw(d, left, top, ink, 1f);
                    ItemArt.decorations(d, view, left, top);
                } else {
                    // The transform scales around the art's corner, so the stack and its
                    // decorations are drawn at 0,0.
                    d.push(left, top, zoom);
                    view.draw(d, 0, 0, ink, 1f);
                    ItemArt.decorations(d, view, 0, 0);
                    d.pop();
                }
            } else {
                // Too short for a whole item: fit the art into the room there is.
                ItemArt.fit(d, p, view, box.x() + (box.w() - artRoom) / 2, box.y() + 1, artRoom, ink, true);
            }
        }
        if (labelled) {
            // One line flush to the bottom edge, ellipsized rather than wrapped.
            int y = box.bottom() - LABEL_H;
            String shown = d.ellipsize(text, box.w() - 4);
            // The line is centred by the width of the ellipsized text, not the full caption.
            d.text(shown, box.x() + (box.w() - d.width(shown)) / 2, y, ink);
        }
    }
}
