package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.draw.AsyncImage;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.internal.FitCache;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.function.Function;

/**
 * A player head cropped from a skin: the face at UVs (8,8) with the hat layer at (40,8)
 * drawn over it.
 */
public class PlayerHeadComponent extends BaseComponent {

    private AsyncImage skin;

    public PlayerHeadComponent(Box box, AsyncImage skin) {
        super(box);
        this.skin = skin;
    }

    public PlayerHeadComponent skin(AsyncImage skin) {
        this.skin = skin;
        return this;
    }

    public AsyncImage skin() {
        return skin;
    }

    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        // The head is a square of the shorter side, centred in the box.
        int size = Math.min(w, h);
        draw(d, theme.palette(), skin, x + (w - size) / 2, y + (h - size) / 2, size);
    }

    /**
     * Paint a player head of {@code size} at ({@code x},{@code y}). A skin that is not ready
     * draws the image placeholder instead.
     */
    public static void draw(Draw d, Palette p, AsyncImage skin, int x, int y, int size) {
        // A null skin, or one without a texture, also shows the placeholder.
        if (skin == null || skin.state() != AsyncImage.State.READY || skin.texture() == null) {
            AsyncImage.draw(d, p, skin, x, y, size, size);
            return;
        }
        // A skin that reports less than 64 pixels a side is still addressed as 64, so the fixed
        // face and hat UVs keep their place.
        int texW = Math.max(64, skin.width()), texH = Math.max(64, skin.height());
        d.blitRegion(skin.texture(), x, y, size, size, 8, 8, 8, 8, texW, texH, 1F);
        // The hat is drawn second so it lands over the face.
        d.blitRegion(skin.texture(), x, y, size, size, 40, 8, 8, 8, texW, texH, 1F);
    }

    /**
     * A list row of a player head plus a name. Names are fitted through one cache per
     * renderer.
     */
    public static <T> ListComponent.RowRenderer<T> row(Function<T, AsyncImage> skin,
                                                       Function<T, String> name) {
        // One cache serves every row this renderer draws.
        FitCache names = new FitCache();
        return (d, theme, item, row, hovered, selected) -> {
            Palette p = theme.palette();
            // This leaves 2 pixels above and below the head. The name starts 4 pixels right of the
            // head and is centred as an 8-row line.
            int size = row.h() - 4;
            draw(d, p, skin.apply(item), row.x(), row.y() + 2, size);
            d.text(names.fit(d, item, name.apply(item), row.w() - size - 4).cut(),
                    row.x() + size + 4, row.y() + (row.h() - 8) / 2,
                    selected ? p.text() : p.textSoft());
        };
    }

    /**
     * A grid cell of a larger head plus a centred name.
     */
    public static <T> GridComponent.CellRenderer<T> cell(Function<T, AsyncImage> skin,
                                                         Function<T, String> name) {
        FitCache names = new FitCache();
        return (d, theme, item, cell, hovered, selected) -> {
            Palette p = theme.palette();
            FrameStyle f = theme.frame();
            f.section(d, p, cell.x(), cell.y(), cell.w(), cell.h());
            if (selected || hovered) {
                // The ring sits one pixel outside the cell, in accent when selected and in the
                // well edge on hover.
                Shapes.ring(d, cell.x() - 1, cell.y() - 1, cell.w() + 2, cell.h() + 2,
                        f.corner() + 1, selected ? p.accent() : p.wellEdge());
            }
            // The head keeps 4 pixels on each side and 18 rows for the margin and name, but never
            // shrinks below 8.
            int size = Math.max(8, Math.min(cell.w() - 8, cell.h() - 18));
            draw(d, p, skin.apply(item), cell.x() + (cell.w() - size) / 2, cell.y() + 4, size);
            d.centered(names.fit(d, item, name.apply(item), cell.w() - 6).cut(),
                    cell.x() + cell.w() / 2, cell.y() + cell.h() - 12,
                    selected ? p.text() : p.textSoft());
        };
    }
}
