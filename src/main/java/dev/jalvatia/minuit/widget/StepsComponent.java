package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.FrameStyles;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;

/**
 * A wizard's progress: numbered markers joined by a line, each step drawn by
 * its {@link State}. Clicking a marker, or walking to it with the arrow keys
 * and pressing Enter or Space, steps there when {@link #canGo} allows it.
 *
 * <p>A vertical stepper lists the steps in a column, can scroll, and can open
 * a {@link #body body} component beneath the current step.
 *
 * <p>A horizontal stepper shrinks as it narrows: first it drops the labels,
 * then it draws dots, and finally it shows only the text {@code 3/5} with the
 * current step's name. {@link #labelsShow()} and {@link #compact()} say which
 * of these is in force; a step's whole label stays available on hover.
 */
public class StepsComponent extends BaseComponent {

    /** The marker's side when it carries a number or glyph. */
    public static final int MARKER = 13;
    /** How long a step's body takes to slide open or closed, in milliseconds. */
    private static final int BODY_MS = 150;

    /** The marker's side once the row has degraded to dots. */
    private static final int DOT = 5;
    /** Margin kept around the markers. */
    private static final int RING_ROOM = 2;
    /** The connector's margin from each marker. */
    private static final int LINE_GAP = 2;
    /** The connector's thickness. */
    private static final int LINE_W = 1;
    /** The connector's alpha when it does not lead from a done step. */
    private static final int LINE_REST = 80;
    /** The gap between a marker and the label beneath it. */
    private static final int LABEL_GAP = 3;
    /** The height of a line of text. */
    private static final int LINE_H = 10;
    /** The narrowest cell that shows every label under a horizontal row. */
    private static final int MIN_LABEL_CELL = 26;
    /** The largest corner the focus ring around a marker may have. */
    private static final int MAX_CORNER = 6;
    private static final int REST_EDGE = 112;
    /** The gap between the markers' column and the text beside it. */
    private static final int TEXT_SIDE = 5;
    /** A vertical row's default height without descriptions. */
    private static final int ROW_PLAIN = 21;
    /** A vertical row's default height with descriptions. */
    private static final int ROW_DESC = 28;
    /** The scrollbar track's width. */
    private static final int BAR = 6;

    /** How a step is drawn. */
    public enum State {
        /** Completed - drawn as a check. */
        DONE,
        /** The step the form is on - its number, ringed in the mark ink. */
        CURRENT,
        /** {@link #error Flagged wrong} - drawn as an exclamation mark. */
        ERROR,
        /** Not yet reached - its number, faint. */
        UPCOMING,
        /** Drawn with a dashed ring. */
        OPTIONAL,
        /** Drawn as a lock; cannot be stepped to. */
        LOCKED
    }

    /** The check a done marker wears. */
    private static final String[] CHECK = {
            "......#",
            ".....##",
            "#...##.",
            "##.##..",
            ".###...",
            "..#....",
    };

    /** The padlock a locked marker wears. */
    private static final String[] LOCK = {
            ".###.",
            "#...#",
            "#...#",
            "#####",
            "##.##",
            "##.##",
            "#####",
    };

    /** The exclamation mark an error marker wears. */
    private static final String[] BANG = {
            "###",
            "###",
            "###",
            ".#.",
            "...",
            "###",
            "###",
    };

    /**
     * One message per step; null means no error.
     */
    private final List<String> labels = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    /** One line under each label in a vertical stepper. */
    private final List<String> descriptions = new ArrayList<>();
    /** A per-step override of what the step looks like ({@link #state}); {@code null} derives it. */
    private final List<State> states = new ArrayList<>();
    /** Extra hover lines a state carries. */
    private final List<List<String>> stateTips = new ArrayList<>();
    /** A short figure shown at the row's right edge in a vertical stepper. */
    private final List<String> values = new ArrayList<>();
    /** One component beneath each step; {@code null} is a bare step. */
    private final List<BaseComponent> bodies = new ArrayList<>();
    /** Each body's own width when it was set; 0 lets it take the whole room. */
    private final List<Integer> bodyWidths = new ArrayList<>();
    /** One per step, animating its body open or closed; only the current step's opens. */
    private final List<SurfaceLook.Tween> bodyTweens = new ArrayList<>();
    /** Fades the hover tint of the marker under the pointer. */
    private final RowLook.HoverFade hover = new RowLook.HoverFade();
    /**
     * Both run from 0 to the step count inclusive; reached never drops below current.
     */
    private int current, reached;
    private boolean vertical;
    /** The configured row height, 0 when a vertical stepper picks its own. */
    private int rowHeight;
    private IntPredicate allow;
    private IntConsumer onStep;
    private boolean dirty = true;
    /**
     * -1 forces the first refresh to lay out.
     */
    private int laidW = -1, laidH = -1, laidBody = -1;
    private String[] numbers = new String[0];
    private String[] fitLabels = new String[0];
    /** Descriptions clipped to the text column; empty in a horizontal row. */
    private String[] fitDescs = new String[0];
    /** The values clipped for the right edge; empty in a horizontal row. */
    private String[] fitValues = new String[0];
    private boolean showLabels, dots, textOnly;
    private String summary = "";
    private String currentFit = "";

    /** How many rows the vertical column fits. */
    private int rowsFit;
    /**
     * Its offset is the first shown step.
     */
    private final ScrollBar scroll = new ScrollBar();
    /** The theme's frame style from the last render; places the scrollbar. */
    private FrameStyle frame = FrameStyles.VANILLA;
    /** Whether the scrollbar takes its lane this layout. */
    private boolean bar;
    /** The step the focus ring sits on, {@code -1} when none. */
    private int cursor = -1;
    /** The step a pointer is holding down; it steps on release over the same step. */
    private int held = -1;

    /** The step the cached tip was built for; {@code -2} when it is stale. */
    private int tipFor = -2;
    private List<String> tip;

    public StepsComponent(Box box, List<String> labels) {
        super(box);
        setLabels(labels);
    }

    /** Stacks the steps in a column; only a vertical stepper opens bodies. */
    public StepsComponent vertical(boolean vertical) {
        this.vertical = vertical;
        // Bodies open only when vertical, so switching direction opens or closes them.
        syncBodies();
        dirty = true;
        return this;
    }

    /** A vertical row's height in pixels; 0 picks one from whether descriptions are set. */
    public StepsComponent rowHeight(int rowHeight) {
        // A negative height becomes 0, the automatic one.
        this.rowHeight = Math.max(0, rowHeight);
        dirty = true;
        return this;
    }

    /** A line under each label, drawn in a vertical stepper whose rows have room for it. */
    public StepsComponent descriptions(List<String> texts) {
        descriptions.clear();
        if (texts != null) for (String text : texts)
            descriptions.add(text == null ? "" : text);
        dirty = true;
        return this;
    }

    /**
     * Decides which steps can be stepped to. Without it, and with {@link #onStep}
     * set, any step up to the furthest reached one can be.
     */
    public StepsComponent allow(IntPredicate allow) {
        this.allow = allow;
        return this;
    }

    /** Called when a click or key steps to another step. */
    public StepsComponent onStep(IntConsumer onStep) {
        this.onStep = onStep;
        return this;
    }

    /** Also drops a held press when deactivated. */
    @Override
    public StepsComponent active(boolean active) {
        super.active(active);
        // Otherwise a press held while deactivated could step on release after reactivation.
        if (!active) held = -1;
        return this;
    }

    @Override
    public StepsComponent tooltip(String... lines) {
        super.tooltip(lines);
        return this;
    }

    /** Replaces the steps, clearing every error, state, value and body. */
    public final void setLabels(List<String> names) {
        labels.clear();
        errors.clear();
        states.clear();
        stateTips.clear();
        values.clear();
        bodies.clear();
        bodyWidths.clear();
        bodyTweens.clear();
        // Every per-step list gets one entry per label, so they always keep the same length.
        if (names != null) for (String name : names) {
            labels.add(name == null ? "" : name);
            errors.add(null);
            states.add(null);
            stateTips.add(List.of());
            values.add("");
            bodies.add(null);
            bodyWidths.add(0);
            bodyTweens.add(new SurfaceLook.Tween(BODY_MS, 0f));
        }
        // The current step may equal the step count, which means every step is done and none is
        // current.
        current = Math.max(0, Math.min(labels.size(), current));
        reached = Math.max(0, Math.min(labels.size(), reached));
        // The old cursor may point past the new steps.
        cursor = -1;
        dirty = true;
        tipFor = -2;
        syncBodies();
    }

    /**
     * A component that slides open beneath a step while it is {@link #current},
     * pushing the rows below it down. Only a {@linkplain #vertical} stepper opens
     * bodies. The component's {@code w} and {@code h} are read when it is set.
     */
    @Incubating
    public StepsComponent body(int step, BaseComponent body) {
        if (step < 0 || step >= labels.size()) return this;
        bodies.set(step, body);
        bodyWidths.set(step, body == null ? 0 : body.w);
        // A new body starts closed and slides open, rather than appearing at its old height.
        bodyTweens.get(step).snap(0f);
        syncBodies();
        dirty = true;
        // The body's height can push the current step out of view.
        reveal(current); // Its height changes the rows below it.
        return this;
    }

    /** Moves the current step without the guard and without calling {@link #onStep}. */
    public StepsComponent current(int step) {
        current = Math.max(0, Math.min(labels.size(), step));
        reached = Math.max(reached, current);
        cursor = -1;
        syncBodies();
        reveal(current);
        dirty = true;
        return this;
    }

    /** The step the form is on. */
    public int current() {
        return current;
    }

    /** The furthest step the form has been on. */
    public int reached() {
        return reached;
    }

    /** Marks one step with an error message shown on hover, or clears it with {@code null}. */
    public StepsComponent error(int step, String message) {
        if (step >= 0 && step < errors.size()) {
            errors.set(step, message);
            tipFor = -2;
        }
        return this;
    }

    /**
     * Overrides one step's state, with extra hover lines; {@code null} derives it
     * again. An {@link #error error} still wins over it.
     */
    @Incubating
    public StepsComponent state(int step, State state, String... tip) {
        if (step >= 0 && step < states.size()) {
            states.set(step, state);
            stateTips.set(step, tip == null ? List.of() : List.of(tip));
            tipFor = -2;
        }
        return this;
    }

    /**
     * A short figure drawn at the right edge of the step's row in a vertical
     * stepper; a clipped figure shows whole on hover. Empty removes it.
     */
    @Incubating
    public StepsComponent value(int step, String value) {
        if (step >= 0 && step < values.size()) {
            values.set(step, value == null ? "" : value);
            dirty = true; // The label's room shrinks by the figure's.
            tipFor = -2;
        }
        return this;
    }

    /** How many steps there are. */
    public int stepCount() {
        return labels.size();
    }

    /** The step's appearance: an error beats a per-step {@link #state}, which beats the derived one. */
    public State state(int step) {
        // The step must lie in [0, stepCount()); the lists throw otherwise, which is why canGo
        // checks the range first.
        if (errors.get(step) != null) return State.ERROR;
        if (states.get(step) != null) return states.get(step);
        return step < current ? State.DONE : step == current ? State.CURRENT : State.UPCOMING;
    }

    /**
     * Whether a click or key may step to {@code step}: not the current one, not
     * {@link State#LOCKED}, and allowed by {@link #allow} - or, without it, any
     * reached step when {@link #onStep} is set.
     */
    public boolean canGo(int step) {
        if (step < 0 || step >= labels.size() || step == current) return false;
        if (state(step) == State.LOCKED) return false;
        return allow != null ? allow.test(step) : onStep != null && step <= reached;
    }

    /** The first step the column is scrolled to. */
    public int firstShown() {
        refresh();
        return scroll.offset();
    }

    /** Steps the column fits, only meaningful vertical. */
    int rowsShown() {
        refresh();
        return rowsFit;
    }

    /** The step the focus ring sits on, {@code -1} when none. */
    int cursor() {
        return cursor;
    }

    /** Whether the labels are shown. */
    public boolean labelsShow() {
        refresh();
        return showLabels;
    }

    /** Whether the row has degraded to dots, or to one line of text. */
    public boolean compact() {
        refresh();
        return dots || textOnly;
    }

    /** Whether even the dots do not fit and the row is one line of text. */
    public boolean textOnly() {
        refresh();
        return textOnly;
    }

    private int count() {
        return labels.size();
    }

    private int cellLeft(int step) {
        // Integer division hands the leftover pixels to the cells one by one, so cells tile the
        // row with no gap. With w 100 and 3 steps the edges fall at 0, 33, 66 and 100.
        return x + step * w / Math.max(1, count());
    }

    private int cellRight(int step) {
        return x + (step + 1) * w / Math.max(1, count());
    }

    private int markerSize() {
        return dots ? DOT : MARKER;
    }

    private int rowTop() {
        return y + RING_ROOM;
    }

    /** Where {@code step}'s marker sits this frame. */
    public int markerX(int step) {
        refresh();
        if (vertical) return x + RING_ROOM;
        return (cellLeft(step) + cellRight(step) - markerSize()) / 2;
    }

    /** Where {@code step}'s marker sits this frame; in a vertical stepper, below any open body above it. */
    public int markerY(int step) {
        refresh();
        if (vertical) return y + RING_ROOM
                + (step - scroll.offset()) * stepH() + bodyBelow(scroll.offset(), step);
        if (!dots) return rowTop();
        // On a tall row the dot is centred where a full marker would sit: (13 - 5) / 2 = 4.
        return tallRow() ? rowTop() + 4 : y + Math.max(0, (h - DOT) / 2);
    }

    /** Opens the current step's body, vertically only, and closes every other one. */
    private void syncBodies() {
        for (int i = 0; i < bodyTweens.size(); i++)
            bodyTweens.get(i).go(vertical && i == current && bodies.get(i) != null ? 1f : 0f);
    }

    /** {@code step}'s body fully open: its own height, capped so the panel still fits the step's row. */
    private int bodyH(int step) {
        BaseComponent body = step >= 0 && step < bodies.size() ? bodies.get(step) : null;
        // The cap leaves room for the step's own row inside the panel. With h 100 and rows of 21 a
        // body opens at most 75 pixels.
        return body == null ? 0 : Math.max(0, Math.min(body.h, h - RING_ROOM * 2 - stepH()));
    }

    /** {@code step}'s body as it stands this frame: 0 closed, {@link #bodyH} open, between while animating. */
    private int shownBody(int step) {
        return Math.round(bodyTweens.get(step).value() * bodyH(step));
    }

    /** The space the bodies of {@code [from, to)} push the rows below them by this frame. */
    private int bodyBelow(int from, int to) {
        int sum = 0;
        // Steps past the last body add nothing.
        for (int i = Math.max(0, from); i < to && i < bodies.size(); i++) sum += shownBody(i);
        return sum;
    }

    /** The current step's body while it is fully open with its top inside the panel, or {@code null}. */
    private BaseComponent liveBody() {
        if (!vertical || current < 0 || current >= bodies.size() || bodyH(current) <= 0) return null;
        // Input waits for the full open: mid-animation the body would
        // swallow the rows sliding under the cursor.
        SurfaceLook.Tween tween = bodyTweens.get(current);
        // Only a body that has finished opening gets input.
        if (tween.target() != 1f || tween.moving()) return null;
        BaseComponent body = placeBody(current);
        // A body whose top has scrolled outside the panel takes no input.
        return body.y >= y && body.y < y + h ? body : null;
    }

    /** Places {@code step}'s body beneath its row and returns it. */
    private BaseComponent placeBody(int step) {
        BaseComponent body = bodies.get(step);
        int left = x + RING_ROOM + MARKER + TEXT_SIDE;
        // The scrollbar lane, when shown, is kept clear of the body.
        int room = Math.max(0, x + w - (bar ? ScrollBar.room(frame) : 0) - left);
        // Keeps the body's own width, capped by the room.
        int want = bodyWidths.get(step);
        body.x = left;
        // The body begins right below its step's row.
        body.y = markerY(step) + stepH();
        body.w = want > 0 ? Math.min(want, room) : room;
        return body;
    }

    /** Whether a horizontal row has room for a label under the markers. */
    private boolean tallRow() {
        // A label needs h of at least 13 + 4 + 10 = 27.
        return h >= MARKER + 2 * RING_ROOM + LINE_H;
    }

    /** A vertical stepper's row height - the configured one, or the default for whether descriptions are set. */
    private int stepH() {
        if (rowHeight > 0) return rowHeight;
        return descriptions.isEmpty() ? ROW_PLAIN : ROW_DESC;
    }

    /** The column's scrollbar x. */
    private int barX() {
        return ScrollBar.x(frame, x + w);
    }

    /** The width a vertical row's text gets beside the markers. */
    private int columnTextW() {
        return Math.max(0, w - RING_ROOM - MARKER - TEXT_SIDE - (bar ? 8 : 0));
    }

    /** Recomputes the layout when its inputs changed. */
    private void refresh() {
        int body = vertical ? bodyH(current) : 0;
        // The open body's height is part of the key because it changes how many rows fit.
        if (!dirty && laidW == w && laidH == h && laidBody == body) return;
        dirty = false;
        laidW = w;
        laidH = h;
        laidBody = body;

        int n = count();
        // The arrays are reallocated only when the step count changes; the numbers run from 1.
        if (numbers.length != n) {
            numbers = new String[n];
            fitLabels = new String[n];
            fitDescs = new String[n];
            fitValues = new String[n];
            for (int i = 0; i < n; i++) numbers[i] = Integer.toString(i + 1);
        }
        Draw measure = TextMeasure.draw();

        showLabels = false;
        dots = false;
        textOnly = false;
        bar = false;
        if (vertical) {
            // The last shown row needs only its marker's height, not a whole row, so one row's
            // worth is added before dividing. With h 100, rows of 21 and no body: (100 - 4 + 21 -
            // 13) / 21 = 4 rows.
            rowsFit = Math.max(0, (h - RING_ROOM * 2 + stepH() - MARKER - body) / stepH());
            // No scrollbar when every step fits, or when the panel is narrower than 39.
            bar = rowsFit < n && w >= 39;
            scroll.content(n, rowsFit);
            // A value takes at most two fifths of the text column, and the label
            // is clipped to the room left beside it.
            showLabels = columnTextW() >= 10;
            for (int i = 0; i < n; i++) {
                String value = values.get(i);
                fitValues[i] = value.isEmpty() ? ""
                        : measure.ellipsize(value, columnTextW() * 2 / 5);
                int valueW = fitValues[i].isEmpty() ? 0 : measure.width(fitValues[i]) + TEXT_SIDE;
                // The label gets what is left after the value and its gap.
                fitLabels[i] = measure.ellipsize(labels.get(i), Math.max(0, columnTextW() - valueW));
                // Descriptions may be fewer than steps; the rest stay empty.
                fitDescs[i] = i < descriptions.size()
                        ? measure.ellipsize(descriptions.get(i), columnTextW()) : "";
            }
            return;
        }

        rowsFit = n;
        scroll.content(n, n);
        // With no steps the whole width is one cell, so nothing divides by zero.
        int cell = n == 0 ? w : w / n;
        boolean tall = tallRow();
        // Full markers need cells of at least 17 and a height of at least 15; dots need cells of 7
        // and a height of 5; narrower still gives text only.
        if (cell >= MARKER + 2 * RING_ROOM && h >= MARKER + RING_ROOM) {
            // Labels need a tall row and wide cells; otherwise only the current step's name shows.
            showLabels = tall && cell >= MIN_LABEL_CELL;
        } else if (cell >= DOT + RING_ROOM && h >= DOT) {
            dots = true;
        } else {
            textOnly = true;
        }

        for (int i = 0; i < n; i++) {
            // Two narrower than the cell so adjacent names leave a gap between them.
            fitLabels[i] = measure.ellipsize(labels.get(i), Math.max(0, cellRight(i) - cellLeft(i) - 2));
            fitDescs[i] = "";
            fitValues[i] = ""; // A horizontal row shows no values.
        }
        if (textOnly && n > 0) {
            // "3/5" and the current step's name.
            int shown = Math.min(n, current + 1);
            String name = current < n ? labels.get(current) : "";
            // Nothing at all when even the count does not fit.
            summary = w < TextMeasure.width(shown + "/" + n) ? ""
                    : measure.ellipsize(shown + "/" + n + (name.isEmpty() ? "" : " " + name), w);
        }
        // Empty when the current step equals the step count.
        currentFit = current < n ? measure.ellipsize(labels.get(current), w) : "";
    }

    /** Scrolls the column so {@code step} is shown. */
    private void reveal(int step) {
        refresh();
        if (!vertical || rowsFit <= 0) return;
        // Capped because the current step may equal the step count.
        int target = Math.min(step, count() - 1);
        if (target < scroll.offset()) scroll.offset(target);
        else if (target >= scroll.offset() + rowsFit) scroll.offset(target - rowsFit + 1);
    }

    /** The step under the point, or {@code -1} when there is none. */
    int stepAt(double mx, double my) {
        refresh();
        // A text-only row and an empty stepper have no step to hit.
        if (!isOver(mx, my) || count() == 0 || textOnly) return -1;
        if (vertical) {
            // The scrollbar and the open bodies between rows belong to no step.
            if (bar && mx >= barX()) return -1;
            int top = y + RING_ROOM;
            for (int i = scroll.offset(), end = Math.min(count(), scroll.offset() + rowsFit);
                    i < end; i++) {
                // A point above the row being tested lies in the previous row's open body, which
                // belongs to no step.
                if (my < top) return -1;
                if (my < top + stepH()) return i;
                top += stepH() + shownBody(i);
            }
            return -1;
        }
        // Uses the same proportional split as cellLeft, so a click lands in the cell drawn there.
        int column = (int) Math.floor((mx - x) * count() / w);
        return column >= 0 && column < count() ? column : -1;
    }

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        frame = t.frame();
        refresh();
        Palette p = t.palette();
        // Only a step that can be stepped to lights under the pointer.
        int over = active() && hovered && settled() ? stepAt(mx, my) : -1;
        // canGo is false for -1, so no hover also clears here.
        if (!canGo(over)) over = -1;
        hover.step(over);

        // Runs after hover.step so the fade keeps moving even when nothing is drawn.
        if (count() == 0 || w <= 0 || h <= 0) return;
        if (textOnly) {
            d.text(summary, x, y + Math.max(0, (h - 8) / 2),
                    active() ? Ink.on(p, p.surface()) : p.disabledText());
            return;
        }

        if (vertical) renderColumn(d, t, mx, my, over, hovered && mx >= barX());
        else renderRow(d, t, over);
    }

    /** The horizontal row: markers, the line between them, and the names beneath. */
    private void renderRow(Draw d, Theme t, int over) {
        Palette p = t.palette();
        int size = markerSize();
        int lineY = markerY(0) + (size - LINE_W) / 2;

        // The connectors run between the markers' edges, clear of each marker by LINE_GAP.
        for (int i = 0; i + 1 < count(); i++) {
            int from = markerX(i) + size + LINE_GAP;
            int to = markerX(i + 1) - LINE_GAP;
            // Markers too close together for a visible connector leave it out.
            if (to > from) d.fill(from, lineY, to, lineY + LINE_W, lineInk(p, i));
        }

        for (int i = 0; i < count(); i++) {
            drawMarker(d, t, i, markerX(i), markerY(i), i == over);
        }

        if (!tallRow()) return;
        int labelY = rowTop() + MARKER + LABEL_GAP;
        if (showLabels) {
            for (int i = 0; i < count(); i++) {
                int width = d.width(fitLabels[i]);
                d.text(fitLabels[i], (cellLeft(i) + cellRight(i) - width) / 2, labelY,
                        labelInk(p, i, i == over));
            }
        } else if (current < count()) {
            // Only the current step's name, centred under it but kept inside the row.
            int width = d.width(currentFit);
            int centre = (cellLeft(current) + cellRight(current)) / 2;
            // Centred under the current step but pushed back inside the row at either end.
            int left = Math.max(x, Math.min(x + w - width, centre - width / 2));
            d.text(currentFit, left, labelY, labelInk(p, current, false));
        }
    }

    /** The vertical column: markers on one line, text beside them, open bodies beneath, and the scrollbar. */
    private void renderColumn(Draw d, Theme t, int mx, int my, int over, boolean overBar) {
        Palette p = t.palette();
        int stepH = stepH();
        // The connector runs down the centre of the markers' lane.
        int lineX = x + RING_ROOM + MARKER / 2;
        int textX = x + RING_ROOM + MARKER + TEXT_SIDE;
        int first = scroll.offset();
        int end = Math.min(count(), first + rowsFit);
        for (int i = first; i < end; i++) {
            int top = markerY(i);
            if (i + 1 < count()) {
                int from = top + MARKER + LINE_GAP;
                // Down past this step's open body to the next marker; the last shown row's
                // connector is clipped to the panel.
                int next = top + stepH + shownBody(i) - LINE_GAP;
                // Rows above the last shown one reach the next marker; the last one stops at the
                // panel's bottom.
                int to = i + 1 < end ? next : Math.min(y + h, next);
                if (to > from) d.fill(lineX, from, lineX + LINE_W, to, lineInk(p, i));
            }
            // The hover tint sits beside the marker, under the text.
            if (i == over) {
                // The tint stops short of the scrollbar lane.
                d.fill(textX - RING_ROOM, top, x + w - (bar ? ScrollBar.room(frame) : 0), top + MARKER,
                        RowLook.tint(p, hover.fade()));
            }
            drawMarker(d, t, i, x + RING_ROOM, top, i == over);
            if (showLabels) {
                d.text(fitLabels[i], textX, top + RING_ROOM + (MARKER - LINE_H) / 2,
                        labelInk(p, i, i == over));
                if (!fitValues[i].isEmpty()) {
                    int right = x + w - (bar ? ScrollBar.room(frame) : 0) - RING_ROOM;
                    d.text(fitValues[i], right - d.width(fitValues[i]),
                            top + RING_ROOM + (MARKER - LINE_H) / 2,
                            active() ? Ink.soft(p, p.surface()) : p.disabledText());
                }
                // The description only when the row is tall enough and the line fits inside the panel.
                if (!fitDescs[i].isEmpty()
                        && stepH >= MARKER + LINE_H
                        && top + MARKER + LINE_H <= y + h) {
                    d.text(fitDescs[i], textX, top + MARKER + LINE_W,
                            active() ? Ink.soft(p, p.surface()) : p.disabledText());
                }
            }
        }
        // Bodies after the rows, so no connector draws across them.
        for (int i = first; i < end; i++) {
            int shown = shownBody(i);
            if (shown <= 0) continue;
            BaseComponent body = placeBody(i);
            // Only the live body sees the real pointer; the others get a point far outside so they
            // show no hover.
            boolean live = body == liveBody();
            // Clipped to the panel, and to the part of the body shown so far.
            d.scissor(x, y, x + w, y + h);
            d.scissor(body.x, body.y, body.x + body.w, body.y + shown);
            body.draw(d, t, live ? mx : -100000, live ? my : -100000, 0f);
            d.endScissor();
            d.endScissor();
        }
        if (bar && rowsFit > 0) {
            int barX = barX();
            int trackH = Math.max(1, h - 2);
            scroll.draw(d, t, barX, y + 1, trackH, active() && overBar);
            if (!active()) RowLook.dimBar(d, p, barX, y + 1, BAR, trackH);
        }
    }

    /** The connector's ink between {@code step} and the next. */
    private int lineInk(Palette p, int step) {
        if (!active()) return Shapes.alpha(DataLook.opaque(p.disabledText()), 112);
        if (state(step) == State.DONE)
            return Ink.readable(p, p.markInk(), p.surface(), 3.0);
        return Shapes.alpha(DataLook.opaque(Ink.on(p, p.surface())), LINE_REST);
    }

    /** A step's label ink: soft unless it is the current step or under the pointer; errors in the bad ink. */
    private int labelInk(Palette p, int step, boolean over) {
        if (!active()) return p.disabledText();
        State state = state(step);
        if (state == State.ERROR)
            return Ink.readable(p, p.bad(), p.surface(), 3.0);
        if (state == State.CURRENT || over) return Ink.on(p, p.surface());
        return Ink.soft(p, p.surface());
    }

    /** One step's marker, drawn by its state. */
    private void drawMarker(Draw d, Theme t, int step, int mx, int my, boolean over) {
        Palette p = t.palette();
        int size = markerSize();
        FrameStyle frame = t.frame();
        State state = state(step);
        // Held down over this marker.
        boolean pressed = held == step && over;
        if (!active()) {
            // Inactive markers are all drawn in the disabled ink; done and error ones keep a faint fill.
            int edge = p.disabledText();
            if (state == State.DONE || state == State.ERROR)
                frame.plate(d, p, mx, my, size, size,
                        Shapes.alpha(DataLook.opaque(edge), 80), 0);
            frame.plate(d, p, mx, my, size, size, 0, edge);
            drawGlyph(d, step, state, mx, my, size, edge);
            return;
        }
        switch (state) {
            case DONE -> {
                int face = over ? p.primaryHover() : p.primary();
                frame.plate(d, p, mx, my, size, size, pressed
                        ? Shapes.mix(DataLook.opaque(face), DataLook.back(p), 0.25f) : face, 0);
                drawGlyph(d, step, state, mx, my, size, p.primaryText());
            }
            case CURRENT -> {
                // A faint fill and a ring in the mark ink.
                int ink = Ink.readable(p, p.markInk(), p.surface(), 3.0);
                frame.plate(d, p, mx, my, size, size, Shapes.alpha(ink, 48), 0);
                frame.plate(d, p, mx, my, size, size, 0, ink);
                drawGlyph(d, step, state, mx, my, size, Ink.on(p, p.surface()));
            }
            case ERROR -> {
                int face = over ? p.destructiveHover() : p.destructive();
                frame.plate(d, p, mx, my, size, size, pressed
                        ? Shapes.mix(DataLook.opaque(face), DataLook.back(p), 0.25f) : face, 0);
                drawGlyph(d, step, state, mx, my, size, p.destructiveText());
            }
            case OPTIONAL -> {
                int ink = Ink.soft(p, p.surface());
                if (over) frame.plate(d, p, mx, my, size, size,
                        RowLook.tint(p, pressed ? 1f : hover.fade()), 0);
                dashedRing(d, mx, my, size, over ? ink : Shapes.alpha(DataLook.opaque(ink), REST_EDGE));
                drawGlyph(d, step, state, mx, my, size, ink);
            }
            default -> {
                // UPCOMING and LOCKED: a plain ring, brighter under the pointer.
                int ink = Ink.soft(p, p.surface());
                if (over) frame.plate(d, p, mx, my, size, size,
                        RowLook.tint(p, pressed ? 1f : hover.fade()), 0);
                frame.plate(d, p, mx, my, size, size, 0,
                        over ? ink : Shapes.alpha(DataLook.opaque(ink), REST_EDGE));
                drawGlyph(d, step, state, mx, my, size, ink);
            }
        }
    }

    /** A square ring of one-pixel dashes, one on and one off. */
    private static void dashedRing(Draw d, int x0, int y0, int size, int ink) {
        // Dashes sit at odd offsets only, so the corners stay empty. A 13-pixel marker gets 6
        // dashes per side.
        for (int k = 1; k < size - 1; k += 2) {
            d.fill(x0 + k, y0, x0 + k + 1, y0 + 1, ink);
            d.fill(x0 + k, y0 + size - 1, x0 + k + 1, y0 + size, ink);
            d.fill(x0, y0 + k, x0 + 1, y0 + k + 1, ink);
            d.fill(x0 + size - 1, y0 + k, x0 + size, y0 + k + 1, ink);
        }
    }

    /** The marker's content: a lock, check or exclamation mark for those states, otherwise the step's number. */
    private void drawGlyph(Draw d, int step, State state, int mx, int my, int size, int ink) {
        // A 5-pixel dot is too small for any glyph.
        if (size < MARKER) return; // Dots carry no glyph.
        if (state == State.LOCKED) DataLook.art(d, LOCK, mx + 4, my + 3, ink);
        else if (state == State.DONE) DataLook.art(d, CHECK, mx + 3, my + 4, ink);
        else if (state == State.ERROR) DataLook.art(d, BANG, mx + 5, my + 3, ink);
        else {
            // A number too wide for the marker is left out.
            String glyph = numbers[step];
            int width = d.width(glyph);
            // A number is drawn only when it is at most size - 2 wide, so wide numbers are left
            // out.
            if (width <= size - 2)
                d.text(glyph, mx + (size - width + 1) / 2, my + (size - 8) / 2 + 1, ink);
        }
    }

    /** An open body's own tooltip, else a step's hidden or clipped label and value, state lines and error. */
    @Override
    public List<String> tooltipAt(double mx, double my) {
        if (!visible()) return null;
        BaseComponent open = liveBody();
        if (open != null && open.isOver(mx, my)) {
            List<String> own = open.tooltipAt(mx, my);
            if (own != null) return own;
        }
        int at = stepAt(mx, my);
        if (at < 0) return super.tooltipAt(mx, my);
        String error = errors.get(at);
        // The whole label is offered when labels are hidden or the shown label is clipped.
        boolean cut = !showLabels || !fitLabels[at].equals(labels.get(at));
        boolean valueCut = !values.get(at).isEmpty() && !values.get(at).equals(fitValues[at]);
        List<String> extra = stateTips.get(at);
        if ((error == null || error.isEmpty()) && !cut && !valueCut && extra.isEmpty())
            return super.tooltipAt(mx, my);
        // The tip is rebuilt only for a new step, or after error, state or value changed tipFor to
        // -2.
        if (tipFor != at || tip == null) {
            tipFor = at;
            List<String> lines = new ArrayList<>(2);
            if (cut) lines.add(labels.get(at));
            if (valueCut) lines.add(values.get(at));
            lines.addAll(extra);
            if (error != null && !error.isEmpty()) lines.add(error);
            // An unmodifiable copy, so a caller cannot alter the cached tip.
            tip = List.copyOf(lines);
        }
        return tip;
    }

    /** Whether the stepper takes input now. */
    private boolean accepts() {
        return visible() && active() && settled();
    }

    /** Whether any step can be stepped to. */
    private boolean anyToGo() {
        for (int i = 0; i < count(); i++)
            if (canGo(i)) return true;
        return false;
    }

    /** Steps to {@code step} for a click or key, then tells {@link #onStep}. */
    private void go(int step) {
        BaseComponent.click();
        current = step;
        reached = Math.max(reached, current);
        syncBodies();
        dirty = true;
        reveal(step);
        // The callback runs after current, reached and scroll are updated, so it sees the new
        // step.
        if (onStep != null) onStep.accept(step);
    }

    /** With an open body, the stepper's own stop comes first, then the body's. */
    @Override
    public List<BaseComponent> stops() {
        BaseComponent open = accepts() ? liveBody() : null;
        if (open == null) return super.stops();
        List<BaseComponent> out = new ArrayList<>();
        // The stepper's own stop is listed only while some step can be stepped to.
        if (navigable()) out.add(this);
        out.addAll(open.stops());
        return out;
    }

    @Override
    public void tick() {
        for (int i = 0; i < bodies.size(); i++)
            if (bodies.get(i) != null) bodies.get(i).tick();
    }

    /** Focusable only while some step can be stepped to. */
    @Override
    protected boolean takesFocus() {
        return visible() && active() && anyToGo();
    }

    @Override
    protected boolean navigable() {
        return accepts() && anyToGo();
    }

    /** The focus ring sits on the cursor's marker, or the current one, when it is shown. */
    @Override
    protected Box focusBox() {
        refresh();
        // The current step may equal the step count, so it is capped to the last step; with no
        // steps this is -1 and the whole box is used.
        int on = cursor >= 0 ? cursor : Math.min(current, count() - 1);
        // A marker scrolled out of the column, or a text-only row, rings the whole component.
        if (on < 0 || textOnly || vertical && (on < scroll.offset()
                || on >= scroll.offset() + rowsFit)) return super.focusBox();
        return new Box("marker", markerX(on), markerY(on), markerSize(), markerSize());
    }

    /** Caps the focus ring's corner for the small marker. */
    @Override
    protected int focusCorner() {
        return Math.min(super.focusCorner(), MAX_CORNER);
    }

    /** A press holds a step; releasing over the same step goes there. */
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (!accepts() || button != 0 || !isOver(mx, my)) return false;
        // The scrollbar takes the press before any step or body.
        if (bar && scroll.press(mx, my, barX(), y + 1, Math.max(1, h - 2))) return true;

        BaseComponent open = liveBody();
        if (open != null) {
            // The open body is focused only when the press lands on it.
            open.focused(focused() && open.visible() && open.active()
                    && open.takesFocus() && open.isOver(mx, my));
        }
        if (open != null && open.active() && open.isOver(mx, my)
                && open.mouseClicked(mx, my, button)) return true;
        int at = stepAt(mx, my);
        if (!canGo(at)) return false;
        // The press only holds the step; the step happens on release.
        held = at;
        cursor = at;
        return true;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // The open body hears every release, so a drag inside it can end.
        BaseComponent open = liveBody();
        // The body hears every button's release, even when the stepper then consumes it.
        boolean used = open != null && open.mouseReleased(mx, my, button);
        if (button == 0 && scroll.dragging()) {
            scroll.release();
            return true;
        }
        // Without a held step, the result is whatever the body reported.
        if (button != 0 || held < 0) return used;
        int was = held;
        held = -1;
        // Steps only when released over the held step and it can still be stepped to.
        if (accepts() && stepAt(mx, my) == was && canGo(was)) go(was);
        // The release is consumed even when it does not step, since this stepper took the press.
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (scroll.drag(my)) return true;
        BaseComponent open = liveBody();
        // A drag is consumed while a step is held, even when the body does not use it.
        return open != null && open.mouseDragged(mx, my, button, dx, dy) || held >= 0;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        if (!visible() || !settled() || !isOver(mx, my) || !vertical) return false;
        refresh();

        // The open body scrolls first when the pointer is over it.
        BaseComponent open = liveBody();
        if (open != null && open.isOver(mx, my) && open.mouseScrolled(mx, my, amount))
            return true;

        if (rowsFit >= count()) return false; // Every step fits; nothing to scroll.
        // Only the wheel's direction counts: one step per notch.
        scroll.wheel(amount > 0.0 ? 1.0 : -1.0, 1);
        return true;
    }

    /** Moves the cursor to the next step in direction {@code by} that can be stepped to; stops at the ends. */
    private void walk(int by) {
        int from = cursor >= 0 ? cursor : current;
        // Steps that cannot be stepped to are skipped; with none in that direction the cursor
        // stays.
        for (int i = from + by; i >= 0 && i < count(); i += by) {
            if (canGo(i)) {
                cursor = i;
                reveal(i);
                return;
            }
        }
    }

    /** Steps to the cursor's step. */
    @Override
    protected boolean activate() {
        if (!accepts() || !canGo(cursor)) return false;
        go(cursor);
        // After stepping the ring returns to the current step.
        cursor = -1;
        return true;
    }

    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        // A focused open body gets the key first.
        BaseComponent open = liveBody();
        if (open != null && open.focused() && open.keyPressed(key, shift)) return true;
        // Arrows walk the cursor, Enter or Space steps there, Escape drops the cursor.
        if (!accepts() || count() == 0) return false;
        switch (key) {
            case LEFT, UP -> walk(-1);
            case RIGHT, DOWN -> walk(1);
            case ENTER, SPACE -> {
                return activate();
            }
            case ESCAPE -> {
                // Escape is consumed only when it drops a cursor.
                if (cursor >= 0) cursor = -1;
                else return false;
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(int codepoint) {
        // Typing goes only to a focused open body.
        BaseComponent open = liveBody();
        return open != null && open.focused() && open.charTyped(codepoint);
    }
}
