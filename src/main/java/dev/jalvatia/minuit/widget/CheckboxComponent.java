package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.PressStyle;
import dev.jalvatia.minuit.theme.Theme;

import java.util.List;
import java.util.function.Consumer;

/**
 * A checkbox with a right-hand label; the whole box is the hit target. Toggles on
 * click or on activation. The box itself is drawn by the theme's
 * {@link FrameStyle#checkbox checkbox}.
 *
 * <h3>Three states</h3>
 * A box is {@code State.OFF}, {@code State.ON}, or {@code State.MIXED}.
 *
 * <p>{@link #activate} steps OFF to ON and ON to OFF; a MIXED box steps to ON.
 * {@code onChange} is called with whether the box is now ON.
 *
 * <h3>Chips</h3>
 * With {@link #chip chip} set the box is drawn as a rounded chip instead: raised
 * while OFF, in the primary colour with a check mark while ON.
 */
public class CheckboxComponent extends BaseComponent {

    /** The space between the box and its label. */
    private static final int LABEL_GAP = 4;

    /** Below this side the box is not drawn at all. */
    private static final int MIN_SIDE = 5;

    private String label;
    private final Consumer<Boolean> onChange;
    private State state;
    /** The label did not fit, so it is cut: the tooltip gets it whole. */
    private boolean cut;
    private boolean chip;

    /** The states a box can be in. */
    public enum State {
        OFF,
        ON,
        MIXED
    }

    /** The check mark of an ON chip, pixel by pixel. */
    private static final String[] CHECK = {
            "......#",
            ".....##",
            "#...##.",
            "##.##..",
            ".###...",
            "..#....",
    };

    public CheckboxComponent(Box box, String label, boolean checked, Consumer<Boolean> onChange) {
        super(box);
        this.label = label == null ? "" : label;
        this.state = checked ? State.ON : State.OFF;
        // May be null; activate() checks for it before calling.
        this.onChange = onChange;
    }

    public CheckboxComponent label(String label) { this.label = label == null ? "" : label; return this; }

    /** The label text. */
    public String label() { return label; }

    /** Which of the three this box stands on. */
    public State state() { return state; }

    /** Set the {@linkplain #state() state}. {@code null} is {@code State.OFF}. */
    public CheckboxComponent state(State state) { this.state = state == null ? State.OFF : state; return this; }

    /** {@code true} only on {@code State.ON}. */
    public boolean checked() { return state == State.ON; }

    /** Set {@code State.ON} / {@code State.OFF}. */
    public CheckboxComponent checked(boolean checked) { this.state = checked ? State.ON : State.OFF; return this; }

    @Override
    public CheckboxComponent active(boolean active) { super.active(active); return this; }

    @Override
    public CheckboxComponent tooltip(String... lines) { super.tooltip(lines); return this; }

    /** Draw this box as a chip. */
    @Incubating
    public CheckboxComponent chip(boolean chip) { this.chip = chip; return this; }

    /**
     * The width a chip needs to show {@code label} whole at height {@code h}:
     * the padding on both sides, the check mark and its gap, and the label.
     */
    @Incubating
    public static int chipWidth(String label, int h) {
        // The check mark's width is counted even when the chip is OFF, so the same width fits the
        // label in both states. For "ab" at h 16 this is the label width + 7 + 2 + 16.
        return TextMeasure.width(label == null ? "" : label) + CHECK[0].length() + 2 + 2 * chipPad(h);
    }
    /**
     * At least 4 pixels, otherwise half the height: h 16 gives 8.
     */
    private static int chipPad(int h) { return Math.max(4, h / 2); }

    /** Draws the chip form: a rounded rect with an edge, the check mark when ON, and the label. */
    private void renderChip(Draw d, Palette pal, boolean hovered) {
        // Only ON shows as on; a MIXED chip draws like OFF.
        boolean on = state == State.ON;

        // The radius is half the height, capped at 6. focusCorner uses the same value.
        int r = Math.max(0, Math.min(h / 2, 6));
        int face = !active() ? pal.disabled()
                : on ? (hovered ? pal.primaryHover() : pal.primary())
                     : (hovered ? pal.raisedHover() : pal.raised());
        int edge = !active() ? pal.disabledText()
                : on ? PressStyle.selectedEdge(pal) : pal.surfaceEdge();
        Shapes.rounded(d, x, y, w, h, r, edge);
        // The face is inset by one pixel, so the edge shows as a one-pixel border.
        Shapes.rounded(d, x + 1, y + 1, w - 2, h - 2, Math.max(0, r - 1), face);

        int ink = !active() ? pal.disabledText()
                : on ? pal.primaryText() : pal.raisedText();
        int pad = chipPad(h);
        int left = x + pad;

        if (on) {
            // The mark is 6 rows tall and is centred on the chip's height.
            DataLook.art(d, CHECK, left, y + (h - CHECK.length) / 2, ink);
            left += CHECK[0].length() + 2;
        }

        int room = x + w - pad - left;
        // cut is recorded during painting so tooltipAt can offer the whole label. An empty label
        // is never cut.
        cut = label.isEmpty() ? false : TextMeasure.width(label) > room;
        if (room > 0 && !label.isEmpty()) d.textFit(label, left, RowLook.textY(y, h), room, ink);
    }

    /** The side of the drawn box: the theme's side for this height, no larger than the bounds. */
    private int side() {
        return Math.min(Math.min(w, h), FrameStyle.checkboxSide(h));
    }

    @Override
    protected void render(Draw d, Theme theme, int mouseX, int mouseY, boolean hovered) {
        Palette pal = theme.palette();
        FrameStyle frame = theme.frame();

        if (chip) {
            renderChip(d, pal, hovered && active());
            return;
        }

        int side = side();
        // Below 5 pixels nothing is drawn at all.
        if (side < MIN_SIDE) {
            // nothing is drawn, so any label counts as cut
            cut = !label.isEmpty();
            return;
        }
        int top = y + (h - side) / 2;

        boolean hot = hovered && active();
        frame.checkbox(d, pal, x, top, side, state, hot, active());

        int left = x + side + LABEL_GAP;
        int room = x + w - left;
        // The label is drawn only when the box is at least 8 tall, but cut is worked out from the
        // width alone.
        cut = label.isEmpty() ? false : TextMeasure.width(label) > room;
        if (room > 0 && !label.isEmpty() && h >= 8)
            d.textFit(label, left, RowLook.textY(y, h), room,
                    active() ? pal.text() : pal.disabledText());
    }

    /** The set tooltip, or else the whole label when it was cut. */
    @Override
    public java.util.List<String> tooltipAt(double mouseX, double mouseY) {
        if (!isOver(mouseX, mouseY)) return null;
        // A tooltip that was set wins over the cut label.
        if (tooltipLines() != null) return tooltipLines();
        return cut ? java.util.List.of(label) : null;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only button 0 toggles the box.
        return button == 0 && isOver(mouseX, mouseY) && activate();
    }

    @Override
    protected boolean navigable() {
        return visible() && active() && settled();
    }

    @Override
    protected boolean activate() {
        if (!visible() || !active()) return false;
        BaseComponent.click();
        // ON steps to OFF; OFF and MIXED step to ON
        state = state == State.ON ? State.OFF : State.ON;
        // onChange fires only from activation; state() and checked() change the state silently.
        if (onChange != null) onChange.accept(state == State.ON);
        return true;
    }

    /** A chip's focus ring follows its rounded corners; a box's is square. */
    @Override
    protected int focusCorner() {
        // Matches the chip's corner radius in renderChip.
        return chip ? Math.min(h / 2, 6) : 0;
    }
}
