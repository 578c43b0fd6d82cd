package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.List;
import java.util.function.IntConsumer;

/**
 * A grid of colour samples, one picked as a unit, for answers drawn from a fixed set of
 * colours.
 *
 * <p>The swatches are plain fills, so translating a named colour into a palette entry is the
 * caller's job; {@link #DYES} is one ready-made palette.
 *
 * <p>The value is an index rather than a colour, since two slots may hold the same colour.
 */
public class SwatchPickerComponent extends BaseComponent {
    /**
     * The sixteen dye colours, white first and black last.
     */
    public static final int[] DYES = {
            0xFFF9FFFE, 0xFFF9801D, 0xFFC74EBD, 0xFF3AB3DA,
            0xFFFED83D, 0xFF80C71F, 0xFFF38BAA, 0xFF474F52,
            0xFF9D9D97, 0xFF169C9C, 0xFF8932B8, 0xFF3C44AA,
            0xFF835432, 0xFF5E7C16, 0xFFB02E26, 0xFF1D1D21,
    };

    /** The side of one swatch. */
    public static final int SIDE = 12;

    // Space between swatches.
    private static final int GAP = 3;

    /** How many swatches across, when no width says otherwise. */
    private static final int DEFAULT_COLUMNS = 8;

    private final int givenW;

    private final int givenH;

    private final int[] colours;

    private final IntConsumer onPick;

    private int selected;

    private int columns = DEFAULT_COLUMNS;

    private String[] names;

    /**
     * @param box the region; a size pins the grid, 0 fits it
     * @param colours one fill per swatch, painted in order
     * @param selected the starting pick, or {@code -1} for none
     * @param onPick told the picked index whenever the pick changes
     */
    public SwatchPickerComponent(Box box, int[] colours, int selected, IntConsumer onPick) {
        super(box);
        givenW = box.w();
        givenH = box.h();
        // Cloned, so later changes to the caller's array do not alter the grid; null gives an
        // empty grid.
        this.colours = colours == null ? new int[0] : colours.clone();
        // A null callback becomes a no-op, so pick never has to check for one.
        this.onPick = onPick == null ? i -> { } : onPick;
        // An out-of-range starting pick becomes -1 rather than failing.
        this.selected = selected >= 0 && selected < this.colours.length ? selected : -1;
        fit();
    }

    /** The swatches to a row, when the width does not already say; at least one. */
    public SwatchPickerComponent columns(int columns) {
        this.columns = Math.max(1, columns);
        fit();
        return this;
    }

    /**
     * Name each swatch, indexed like {@link #colours}, for its tooltip:
     * {@code names[2]} captions {@code colours[2]}.
     */
    public SwatchPickerComponent names(String... names) {
        this.names = names;
        return this;
    }

    @Override
    public SwatchPickerComponent active(boolean active) {
        super.active(active);
        return this;
    }

    /** The picked index, or {@code -1} if nothing is selected. */
    public int selected() { return selected; }

    /** The picked colour, or {@code 0} (transparent) while nothing is picked. */
    public int colour() { return selected < 0 ? 0 : colours[selected]; }

    /** Programmatic selection; out of range clears the pick. */
    public SwatchPickerComponent select(int index) {
        // Sets the pick silently: no click sound and no onPick call.
        this.selected = index >= 0 && index < colours.length ? index : -1;
        return this;
    }

    private int cols() {
        if (givenW <= 0) {
            // With a free width, columns are capped by the swatch count. The floor of 1 keeps
            // rows() from dividing by zero on an empty grid.
            return Math.min(columns, Math.max(1, colours.length));
        }
        // Subtracts the 2-pixel border and adds back one GAP, since the last swatch has none after
        // it. Width 62 gives (60 + 3) / 15 = 4 columns.
        return Math.max(1, (w - 2 + GAP) / (SIDE + GAP));
    }

    private int rows() {
        return (colours.length + cols() - 1) / cols();
    }

    // Solve each free axis from the content so sizing and hit-testing share one cell pitch.
    private void fit() {
        if (givenW <= 0) {
            // One pixel of border each side and no trailing gap: 8 columns give 8 × 15 - 3 + 2 =
            // 119.
            w = cols() * (SIDE + GAP) - GAP + 2;
        }
        if (givenH <= 0) {
            h = rows() * (SIDE + GAP) - GAP + 2;
        }
    }

    /** The swatch cell under {@code (mx, my)}, or {@code -1} off the grid. */
    int indexAt(double mx, double my) {
        if (!isOver(mx, my)) {
            return -1;
        }
        // A point in the gap after a swatch maps to that swatch's cell. The col check below drops
        // points past the last column that are still inside the box.
        int col = (int) Math.floor((mx - x) / (double) (SIDE + GAP));
        int row = (int) Math.floor((my - y) / (double) (SIDE + GAP));
        int i = row * cols() + col;
        return col >= cols() || i < 0 || i >= colours.length ? -1 : i;
    }

    private int left(int i) { return x + 1 + i % cols() * (SIDE + GAP); }

    private int top(int i) { return y + 1 + i / cols() * (SIDE + GAP); }

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        // Re-solved every frame so a columns change shows up; pinned axes are never written.
        fit();
        Palette p = t.palette();
        FrameStyle frame = t.frame();
        int hover = active() && hovered ? indexAt(mx, my) : -1;
        int edge = active() ? FormLook.edge(p) : FormLook.disabledFace(p);
        for (int i = 0; i < colours.length; i++) {
            // A swatch is a square plate, so it rides the plate's look like every other face.
            int colour = colours[i] | 0xFF000000;
            if (!active()) {
                // Washed toward the surface rather than hidden, so the grid stays readable.
                colour = Shapes.mix(FormLook.surface(p), colour, 0.35f);
            }
            frame.plate(d, p, left(i), top(i), SIDE, SIDE, colour, edge);
            if (i == selected) {
                frame.ringAround(d, p, left(i), top(i), SIDE, SIDE, 1,
                        active() ? FormLook.solid(p.text()) : p.disabledText());
            } else if (i == hover) {
                frame.ringAround(d, p, left(i), top(i), SIDE, SIDE, 1,
                        Shapes.mix(FormLook.surface(p), FormLook.solid(p.text()), 0.5f * hoverAnim));
            }
        }
    }

    // Ring the selected swatch, or the first when nothing is picked.
    @Override
    protected Box focusBox() {
        // With no pick, focus rings the first swatch.
        int i = Math.max(0, selected);
        if (colours.length == 0) {
            return box();
        }
        return new Box("swatch", left(i) - 1, top(i) - 1, SIDE + 2, SIDE + 2);
    }

    // The swatch's own name where the caller gave one, else the default tooltip.
    @Override
    public List<String> tooltipAt(double mx, double my) {
        int i = indexAt(mx, my);
        if (i >= 0 && names != null && i < names.length && names[i] != null) {
            return List.of(names[i]);
        }
        return super.tooltipAt(mx, my);
    }

    private void pick(int index) {
        // Re-picking the same index makes no click and sends no callback.
        if (index == selected) {
            return;
        }
        selected = index;
        click();
        onPick.accept(index);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (!active() || button != 0) {
            return false;
        }
        int i = indexAt(mx, my);
        if (i < 0) {
            return false;           // in the box, off every swatch
        }
        pick(i);
        return true;
    }

    // Reachable by keyboard while active and holding any swatch.
    @Override
    protected boolean navigable() {
        return active() && colours.length > 0;
    }

    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        if (!active() || colours.length == 0) {
            return false;
        }
        boolean arrow = key == InputKey.LEFT || key == InputKey.RIGHT
                || key == InputKey.UP || key == InputKey.DOWN;
        if (selected < 0 && arrow) {
            pick(0);                // with no pick, any arrow takes the first swatch
            return true;
        }
        int n = colours.length;
        int cols = cols();
        int i = selected;
        int next = switch (key) {
            // LEFT and RIGHT stop at the row ends instead of wrapping. UP from the top row goes
            // negative and is refused.
            case LEFT  -> i % cols == 0 ? -1 : i - 1;
            case RIGHT -> i % cols == cols - 1 || i + 1 >= n ? -1 : i + 1;
            case UP    -> i - cols;
            case DOWN  -> i + cols >= n ? -1 : i + cols;
            case HOME  -> 0;
            case END   -> n - 1;
            default    -> -1;
        };
        if (next < 0) {
            // Returning false lets an unhandled key travel on to the parent.
            return false;
        }
        pick(next);
        return true;
    }

    @Override
    protected boolean activate() {
        // Activation only picks when nothing is picked yet; an existing pick is left alone.
        if (active() && colours.length != 0 && selected < 0) {
            pick(0);
            return true;
        }
        return false;
    }

}
