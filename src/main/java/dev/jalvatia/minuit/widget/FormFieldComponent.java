package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.List;
import java.util.Objects;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

/**
 * A label above a control, with an optional description and error wrapped beneath it. The field
 * sizes itself to that content unless it was built with a positive height.
 */
public class FormFieldComponent extends BaseComponent {

    private static final int LABEL_H = 11;
    private static final int LINE_H = 10;
    private static final int MESSAGE_GAP = 2;
    private static final String MARK = " *";

    /** The alert glyph drawn before an error's first line, one dot per '#'. */
    private static final String[] ALERT = {
            "...#...",
            "..#.#..",
            "..#.#..",
            ".#...#.",
            ".#.#.#.",
            "#.....#",
            "###.###"};
    private static final int ALERT_W = 7;
    private static final int ALERT_GAP = 3;

    private final PanelComponent host;
    private final BaseComponent control;
    /**
     * The box height at construction. At zero or below, layout() keeps h equal to the content
     * height; otherwise h is never changed here.
     */
    private final int givenH;
    private String label;
    private boolean required;
    private String description = "";
    private String error = "";
    private boolean reserve;
    private Supplier<String> validator;
    private boolean checked;
    private IntConsumer onResize;

    private List<String> descriptionLines = List.of();
    private List<String> errorLines = List.of();
    /**
     * The width the lines were last wrapped for. -1 matches no width, so setting it forces the
     * next wrap() to rebuild even when the width is unchanged.
     */
    private int wrappedW = -1;
    /**
     * Set by drawLabel during render, so tooltipAt reports the cut as of the last drawn frame.
     */
    private boolean labelCut;

    public FormFieldComponent(Box box, PanelComponent host, String label, BaseComponent control) {
        super(box);
        this.host = Objects.requireNonNull(host, "host");
        this.control = control;
        this.label = label == null ? "" : label;
        this.givenH = box.h();
        // Runs now so a self-sizing field has its height before it is first stacked.
        layout();
    }

    /** Set the field's label, empty for none. */
    public FormFieldComponent label(String label) {
        this.label = label == null ? "" : label;
        return this;
    }

    /**
     * Mark the field required with an asterisk after its label, drawn in the alert colour while the
     * field is active and in the disabled text colour otherwise.
     */
    public FormFieldComponent required(boolean required) {
        this.required = required;
        return this;
    }

    /** Whether the field is marked required. */
    public boolean isRequired() {
        return required;
    }

    /** Set the hint wrapped under the field's input, above any error. */
    public FormFieldComponent description(String description) {
        this.description = description == null ? "" : description;
        this.wrappedW = -1;
        layout();
        return this;
    }

    /** Set the check that {@link #validate()} runs on this field, its message shown as the error. */
    public FormFieldComponent validator(java.util.function.Supplier<String> validator) {
        this.validator = validator;
        return this;
    }

    /**
     * Reserve the error line below the field at all times, so messages appearing and clearing change
     * no heights and nothing further down the column moves.
     */
    public FormFieldComponent reserveError(boolean reserve) {
        this.reserve = reserve;
        layout();
        return this;
    }

    /** Set the callback fired with the field's new height when its size changes, for the column to restack. */
    public FormFieldComponent onResize(IntConsumer onResize) {
        this.onResize = onResize;
        return this;
    }

    @Override
    public FormFieldComponent active(boolean active) {
        super.active(active);
        if (control != null) control.active(active);
        return this;
    }

    /** Show or hide the whole field, its label, and its input with it. */
    public FormFieldComponent show(boolean show) {
        visible(show);
        if (control != null) control.visible(show);
        return this;
    }

    @Override
    public FormFieldComponent tooltip(String... lines) {
        super.tooltip(lines);
        return this;
    }

    /** The field's label, empty when it has none. */
    public String label() {
        return label;
    }

    /** The wrapped input, or null when the field is a pure wrapper. */
    public BaseComponent control() {
        return control;
    }

    /** The validation message shown under the field, empty when it is valid. */
    public String error() {
        return error;
    }

    /** Whether the field currently carries an error. */
    public boolean hasError() {
        return !error.isEmpty();
    }

    /** Set the error message shown under the field, empty to clear it. */
    public void setError(String message) {
        String clean = message == null ? "" : message;
        // An unchanged message does nothing, so tick() can re-set the same error every frame
        // without rewrapping or firing onResize.
        if (!clean.equals(error)) {
            this.error = clean;
            this.wrappedW = -1;
            layout();
        }
    }

    /**
     * Run the validator and show its verdict. A disabled or hidden field has its message cleared
     * instead and counts as valid.
     *
     * @return true when the field is valid
     */
    public boolean validate() {
        // Set even when the guard below clears the message, so tick() keeps re-checking once the
        // field is active and visible again.
        checked = true;
        if (!active() || !visible()) {
            setError(null);
        } else if (validator != null) {
            // A validator returning null or empty clears the error through setError.
            setError(validator.get());
        }
        return error.isEmpty();
    }

    /** Forget validation and clear the message, for entering a form to fill. */
    public void reset() {
        checked = false;
        setError(null);
    }

    /** Move keyboard focus to the wrapped control when it is visible and active. */
    public void focusControl() {
        if (control == null || !control.visible() || !control.active()) return;
        host.cursorTo(control);
    }

    /** The field's full height, label, control, optional description, and wrapped error included. */
    public int height() {
        return contentH();
    }

    private int labelH() {
        return label.isEmpty() ? 0 : LABEL_H;
    }

    private int controlH() {
        return control != null && control.visible() ? control.h : 0;
    }

    private int messageW() {
        // Floored at 1 so wrapping never gets a zero or negative width.
        return Math.max(1, w);
    }

    private void wrap() {
        if (wrappedW == w) return;
        wrappedW = w;
        descriptionLines = description.isEmpty()
                ? List.of()
                : TextMeasure.wrapAll(description, messageW());
        errorLines = error.isEmpty()
                ? List.of()
                : TextMeasure.wrapAll(error, Math.max(1, messageW() - ALERT_W - ALERT_GAP));
    }

    private int contentH() {
        wrap();
        // With reserve on, an absent error still takes one line, so the height is the same with or
        // without a message.
        int errorH = errorLines.isEmpty() ? (reserve ? LINE_H : 0) : errorLines.size() * LINE_H;
        int under = descriptionLines.size() * LINE_H + errorH;
        // The gap is added only when something sits under the control. For example, one
        // description line and two error lines give 2 + 30 below the label and control.
        return labelH() + controlH() + (under > 0 ? MESSAGE_GAP + under : 0);
    }

    private void layout() {
        if (control != null) {
            // The control is re-pinned under the label on every layout, so moving or resizing the
            // field carries the control with it.
            control.x = x;
            control.y = y + labelH();
            control.w = w;
        }
        // onResize fires only when a self-sized height actually changes; fixed-height fields never
        // fire it.
        if (givenH <= 0) {
            int h = contentH();
            if (h != this.h) {
                this.h = h;
                if (onResize != null) onResize.accept(h);
            }
        }
    }

    @Override
    public boolean isOver(double mx, double my) {
        // Only the label row counts as the field's own area; the control handles its own.
        return visible() && settled() && !label.isEmpty()
                && mx >= x && mx < x + w && my >= y && my < y + LABEL_H;
    }

    /** Re-run a touched field's validator and track the column's height. */
    @Override
    public void tick() {
        // Live re-validation starts only after the first validate(), so untouched fields show no
        // errors while being filled.
        if (checked && validator != null && active() && visible()) setError(validator.get());
        layout();
    }

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        // Lays out first so the control position and wrapped lines match the box being drawn.
        layout();
        Palette p = t.palette();
        int top = y;
        if (!label.isEmpty()) {
            drawLabel(d, p, top);
            top += LABEL_H;
        }
        if (control != null && control.visible()) {
            // The control paints itself; an alert ring around it marks the error.
            if (!error.isEmpty()) FormLook.invalidRing(d, t, control.x, control.y, control.w, control.h);
            top += control.h;
        }
        int soft = active() ? Ink.soft(p, FormLook.surface(p)) : p.disabledText();
        top += MESSAGE_GAP;
        for (int i = 0; i < descriptionLines.size(); i++) {
            d.textFit(descriptionLines.get(i), x, top + 1, w, soft);
            top += LINE_H;
        }
        if (!errorLines.isEmpty()) {
            int alert = active() ? FormLook.alert(p) : p.disabledText();
            // The glyph is drawn once, beside the first error line.
            FormLook.pixels(d, ALERT, x, top + 1, alert);
            for (int i = 0; i < errorLines.size(); i++) {
                d.textFit(errorLines.get(i), x + ALERT_W + ALERT_GAP, top + 1, w - ALERT_W - ALERT_GAP, alert);
                top += LINE_H;
            }
        }
    }

    private void drawLabel(Draw d, Palette p, int top) {
        // The asterisk's width is taken from the label's room so the mark always fits; room is
        // never negative.
        int mark = required ? TextMeasure.width(MARK) : 0;
        int room = Math.max(0, w - mark);
        labelCut = TextMeasure.width(label) > room;
        int ink = active() ? p.text() : p.disabledText();
        d.textFit(label, x, top + 1, room, ink);
        if (required) {
            // The mark follows the label's end, or the clip edge when the label is cut.
            int after = labelCut ? (x + room) : (x + TextMeasure.width(label));
            d.text(MARK, after, top + 1, active() ? FormLook.alert(p) : p.disabledText());
        }
    }

    /** The set tooltip lines when there are any, else the full label when it was cut. */
    @Override
    public List<String> tooltipAt(double mx, double my) {
        if (!isOver(mx, my)) return null;
        // Tooltip lines set on the field take precedence over the cut-label tooltip.
        if (tooltipLines() != null) return tooltipLines();
        return labelCut ? List.of(label) : null;
    }

    /** A press on the label moves focus to the field's control. */
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only the left button, over the label row, on an active field.
        if (button != 0 || !isOver(mx, my) || !active()) return false;
        focusControl();
        return true;
    }

}
