package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.theme.Theme;

import java.util.Arrays;
import java.util.List;

/**
 * Crafting recipe view: a 3x3 grid, an arrow, and a result slot. Cells show items with stack sizes,
 * empty cells stay as empty sockets, and the hovered cell is highlighted.
 *
 * <p>{@link Incubating @Incubating}: the API shape may change.
 */
@Incubating
public class RecipeComponent extends BaseComponent implements ItemSource {

    /**
     * Each cell is 18 px.
     */
    private static final int GRID = 3 * 18; // 54: the input block
    private static final int GAP = 4;
    private static final int ARROW_W = 22;
    private static final int ARROW_H = 15; // the arrow bitmap's exact height
    /**
     * 54 + 4 + 22 + 4 + 26 = 110. The 26 is the result slot's size.
     */
    public static final int WIDTH = GRID + GAP + ARROW_W + GAP + 26;
    public static final int HEIGHT = GRID;

    private final ItemView[] ingredients; // 9 cells, null = empty socket
    private ItemView result;

    public RecipeComponent(Box box) {
        // The box's width and height are ignored; the size is fixed.
        super(box.x(), box.y(), WIDTH, HEIGHT);
        ingredients = new ItemView[9];
    }

    /** Fills the 3x3 grid rowwise; extra entries are ignored, missing cells stay empty. */
    @Incubating
    public RecipeComponent ingredients(ItemView... cells) {
        return ingredients(Arrays.asList(cells));
    }

    /** @see #ingredients(ItemView...) */
    @Incubating
    public RecipeComponent ingredients(List<ItemView> cells) {
        for (int i = 0; i < ingredients.length; i++) {
            // Cells beyond the given list are set to null, so a shorter list also clears old
            // entries.
            ingredients[i] = i < cells.size() ? cells.get(i) : null;
        }
        return this;
    }

    @Incubating
    public RecipeComponent result(ItemView result) {
        this.result = result;
        return this;
    }

    @Incubating
    public ItemView result() {
        return result;
    }

    /** The ingredient at grid cell (0..8, rowwise), or null for an empty socket. */
    @Incubating
    public ItemView ingredient(int cell) {
        // Only 0..8 are valid; any other index throws ArrayIndexOutOfBoundsException.
        return ingredients[cell];
    }

    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        // Highlight the hovered cell.
        int hi = hovered ? cellAt(mx, my) : -1;
        for (int i = 0; i < ingredients.length; i++) {
            ItemView item = ingredients[i];
            SlotComponent.cell(d, theme, cellX(i), cellY(i), item, item == null ? 0 : item.count(),
                    null, i == hi, false);
        }
        // Centres the arrow vertically: (54 - 15) / 2 = 19 px down.
        ProcessComponent.arrow(d, arrowX(), y + (GRID - ARROW_H) / 2, ARROW_W, ARROW_H,
                theme.palette().track(), 0, ARROW_W);
        SlotComponent.largeCell(d, theme, resultX(), resultY(), result,
                result == null ? 0 : result.count(), hi == 9);
    }

    @Override
    public ItemView itemAt(double mx, double my) {
        int cell = cellAt(mx, my);
        return cell < 0 ? null : cell == 9 ? result : ingredients[cell];
    }

    @Override
    public List<String> tooltipAt(double mx, double my) {
        List<String> named = SlotComponent.nameTip(itemAt(mx, my));
        return named != null ? named : super.tooltipAt(mx, my);
    }

    /** Grid cell under the cursor: 0..8 for the ingredients, 9 for the result, -1 for nothing. */
    private int cellAt(double mx, double my) {
        if (!isOver(mx, my)) {
            return -1;
        }
        int rx = resultX(), ry = resultY();
        // The 26 px result square is tested first and returns 9 before the grid test runs.
        if (mx >= rx && mx < rx + 26 && my >= ry && my < ry + 26) {
            return 9;
        }
        int col = (int) Math.floor((mx - x) / 18.0);
        int row = (int) Math.floor((my - y) / 18.0);
        // Points beside the grid, such as over the arrow, give -1.
        return col < 0 || col >= 3 || row < 0 || row >= 3 ? -1 : row * 3 + col;
    }

    private int cellX(int i) {
        return x + (i % 3) * 18;
    }

    private int cellY(int i) {
        return y + (i / 3) * 18;
    }

    private int arrowX() {
        return x + GRID + GAP;
    }

    private int resultX() {
        return arrowX() + ARROW_W + GAP;
    }

    private int resultY() {
        // (54 - 26) / 2 = 14 px down, centring the result slot on the grid.
        return y + (GRID - 26) / 2;
    }
}
