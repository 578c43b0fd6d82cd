package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.internal.Fmt;
import dev.jalvatia.minuit.internal.Maths;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A three-part X/Y/Z position editor: three labelled {@link TextFieldComponent}s side-by-side,
 * optionally with a {@code ~} relative toggle and a {@code Here} button that fills the fields from
 * the caller's supplied position. Every edit is pushed to the {@code Consumer<Value>} bound at
 * construction; {@link #value()} reads the current position.
 *
 * <h3>Does NOT</h3>
 * <ul>
 *   <li>Read the player's own position — "Here" is a caller-supplied {@link Supplier}.</li>
 *   <li>Enforce anything beyond the {@link #LIMIT} bound on every axis and the optional
 *       caller-supplied Y range.</li>
 *   <li>Clamp Y on its own — {@link #yRange(double, double)} is an explicit, per-instance opt-in.</li>
 * </ul>
 *
 * <h3>Contract</h3>
 * Typed text is filtered as it is entered (digits and a leading minus, a decimal point only when
 * {@link #decimals(int)} {@code > 0}) and range-clamped before the host sees it.
 */
public class CoordinatesFieldComponent extends BaseComponent {
    /** Largest absolute coordinate accepted on any axis. */
    public static final int LIMIT = 30_000_000;
    private static final int GAP = 4;
    private static final int LABEL_GAP = 3;
    private static final int PART_GAP = 2;

    /** One parsed position. {@code relative} marks every axis with a {@code ~} prefix. */
    public record Value(double x, double y, double z, boolean relative) {
        /** {@code X Y Z} exactly as a command would receive it, whole numbers without a decimal point. */
        public String command() { return part(x) + " " + part(y) + " " + part(z); }
        private String part(double v) {
            // Whole values print without a decimal point, so 5.0 gives "5" and 2.5 stays "2.5";
            // the long cast is exact because every stored value is kept within ±3E07.
            String number = v == Math.rint(v) ? Long.toString((long) v) : Double.toString(v);
            if (!relative) return number;
            // A relative zero prints as a bare "~", so a relative 0 and 3 give "~" and "~3".
            return v == 0 ? "~" : "~" + number;
        }
    }

    private static final String[] AXES = { "X", "Y", "Z" };
    private final Field[] fields = new Field[3];
    private final ButtonComponent relativeButton, hereButton;
    private final Consumer<Value> onChange;

    private Supplier<Value> here;
    private boolean relativeToggle;
    private boolean relative;
    private int decimals;
    private double yMin = Double.NEGATIVE_INFINITY, yMax = Double.POSITIVE_INFINITY;
    private String hereLabel;
    private Words words;

    public CoordinatesFieldComponent(Box box, Consumer<Value> onChange) {
        super(box);
        // A null listener becomes a no-op, so emit() never needs a null check.
        this.onChange = onChange == null ? v -> {} : onChange;
        for (int i = 0; i < 3; i++) {
            int axis = i;
            fields[i] = new Field(AXES[i], text -> typed(axis, text));
            // Every field starts at "0" so value() reads numbers before anything is typed; the
            // filter applied next accepts "0" at any decimals setting.
            fields[i].setText("0");
        }
        applyFilter();
        relativeButton = new ButtonComponent(new Box("relative", 0, 0, 0, 0), "~", () -> {
            relative = !relative;
            emit();
        });
        hereButton = new ButtonComponent(new Box("here", 0, 0, 0, 0), "", this::fillHere);
    }

    /** Decimal places allowed (default {@code 0}). Re-filters any existing text, so this can be set after {@link #value}. */
    public CoordinatesFieldComponent decimals(int decimals) {
        // Decimal places are clamped to 0..3, so decimals(5) behaves as 3.
        this.decimals = Maths.clamp(decimals, 0, 3);
        applyFilter();
        // Reading and writing back clamps and reformats what the fields already hold: "2.5"
        // becomes "2" once decimals drops to 0.
        value(value()); // clamp + reformat whatever is already seeded under the new rule
        return this;
    }

    /** Caller-owned Y clamp; the two ends may be passed in either order. */
    public CoordinatesFieldComponent yRange(double min, double max) {
        yMin = Math.min(min, max);
        yMax = Math.max(min, max);
        value(value());
        return this;
    }

    public CoordinatesFieldComponent relativeToggle(boolean shown) { relativeToggle = shown; return this; }

    /** Supplies the position the {@code Here} button fills the fields from. */
    public CoordinatesFieldComponent here(Supplier<Value> position) {
        here = position;
        return this;
    }

    public CoordinatesFieldComponent hereLabel(String label) { hereLabel = label; return this; }

    @Override public CoordinatesFieldComponent active(boolean active) { super.active(active); return this; }
    @Override public CoordinatesFieldComponent tooltip(String... lines) { super.tooltip(lines); return this; }

    public Value value() {
        // Every read is clamped, so out-of-range text never reaches the listener or a caller.
        return new Value(limit(0, read(0)), limit(1, read(1)), limit(2, read(2)), relative);
    }

    /** Pushes a position in programmatically — clamped, not echoed to the change listener. */
    public CoordinatesFieldComponent value(Value value) {
        // Unlike typing, Here or paste, this path never calls emit().
        relative = value.relative();
        set(0, value.x());
        set(1, value.y());
        set(2, value.z());
        return this;
    }

    /** The Y clamp exposed for callers/tests that want the rule without a live instance. */
    public static double clampY(double y, double min, double max) {
        // Both ends are normalised first: clampY(150, 100, 0) is 100 and clampY(70, 100, 0) is 70.
        return Math.max(Math.min(min, max), Math.min(Math.max(min, max), y));
    }

    /** Parses {@code "x y z"} (spaces, commas, parens or brackets between parts), or {@code null} when not three numbers. */
    public static Value parse(String text, int decimals) {
        if (text == null) return null;
        // All separators collapse to spaces, so "(1, 2, 3)" and "[1 2 3]" both split into three
        // parts.
        String[] parts = text.replace(',', ' ').replace('(', ' ').replace(')', ' ')
                .replace('[', ' ').replace(']', ' ').trim().split("\\s+");
        if (parts.length != 3) return null;
        double[] out = new double[3];
        int tildes = 0;
        for (int i = 0; i < 3; i++) {
            String part = parts[i];
            boolean tilde = part.startsWith("~");
            if (tilde) { tildes++; part = part.substring(1); }
            // A lone "~" reads as a relative zero.
            if (part.isEmpty() && tilde) { out[i] = 0; continue; }
            // Digits are required on both sides of a point, so "1." and ".5" are rejected, as are
            // exponents.
            if (!part.matches("-?\\d+(\\.\\d+)?")) return null;
            double scale = Math.pow(10, Maths.clamp(decimals, 0, 3));
            // Floor, not rounding, trims extra places: with 1 decimal, 2.59 gives 2.5 and -2.55
            // gives -2.6.
            out[i] = Maths.clamp(Math.floor(Double.parseDouble(part) * scale) / scale, -3E07, 3E07);
        }
        // Relative and absolute axes cannot mix; either all three carry "~" or none do.
        if (tildes != 0 && tildes != 3) return null;
        return new Value(out[0], out[1], out[2], tildes == 3);
    }

    /** One numeric edit buffer at rest: minus only at the front and decimals inside the configured depth. */
    static String clean(String text, int decimals) {
        StringBuilder out = new StringBuilder();
        int point = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The minus is kept only at the first input position, so "5-" loses its minus.
            if (c == '-' && i == 0) out.append(c);
            else if (c >= '0' && c <= '9') {
                // out.length() - point counts the point plus the digits after it, so with 2
                // decimals "1.234" becomes "1.23".
                if (point < 0 || out.length() - point <= decimals) out.append(c);
            } else if (c == '.' && decimals > 0 && point < 0) {
                point = out.length();
                out.append(c);
            }
        }
        return out.toString();
    }

    private void applyFilter() {
        boolean dots = decimals > 0;
        for (Field f : fields) {
            f.filter(c -> c >= '0' && c <= '9' || c == '-' || (dots && c == '.'));
            // The length cap is 11 characters with no decimals, and 13 to 15 for 1 to 3 decimals.
            f.maxLength(decimals > 0 ? 12 + decimals : 11);
        }
    }

    private static double number(String text) {
        // Unparsable text such as "" or a lone "-" reads as 0.
        try { return Double.parseDouble(text); } catch (NumberFormatException e) { return 0; }
    }

    private double read(int axis) { return number(fields[axis].text()); }

    private double limit(int axis, double v) {
        double inside = Maths.clamp(v, -3E07, 3E07);
        return axis == 1 ? clampY(inside, yMin, yMax) : inside;
    }

    /** Fixed decimals, with a negative zero shown as {@code 0}. */
    private String format(double v) {
        // Adding 0d turns -0.0 into 0.0; the string check below also maps any "-0" result to "0".
        String s = Fmt.fixed(v + 0d, decimals);
        return s.equals("-0") ? "0" : s;
    }

    private void set(int axis, double v) {
        double scale = Math.pow(10, decimals);
        // The 1e-9 keeps floor from losing a unit to binary error: 0.29 * 100 is
        // 28.999999999999996, which would otherwise floor to 0.28.
        fields[axis].setText(format(limit(axis, Math.floor(v * scale + 1e-9) / scale)));
    }

    private void typed(int axis, String text) {
        // The field is rewritten only when cleaning changed something; the listener always hears
        // the edit.
        String clean = clean(text, decimals);
        if (!clean.equals(text)) fields[axis].setText(clean);
        emit();
    }

    private void emit() { onChange.accept(value()); }

    private void fillHere() {
        // With no supplier, or a supplier that yields null, Here does nothing and emits nothing.
        if (here == null) return;
        Value at = here.get();
        if (at == null) return;
        // Here always fills an absolute position and clears the relative flag.
        value(new Value(at.x(), at.y(), at.z(), false));
        emit();
    }

    private void nudge(int axis, double by) {
        double step = Math.pow(10, -decimals);
        // The current value is snapped to the decimal grid before the step is added. The step is
        // whole units (1, or 10 with Shift) whatever the decimals setting.
        double next = Math.round(read(axis) / step) * step + by;
        set(axis, next);
        emit();
    }

    private int focusedAxis() {
        // -1 means no field is focused; key, character and drag input is then not consumed.
        for (int i = 0; i < 3; i++) if (fields[i].focused()) return i;
        return -1;
    }

    private void only(Field field) {
        for (Field f : fields) f.focused(f == field);
    }

    @Override void words(Words words) {
        this.words = words;
        relativeButton.tooltip(text(null, words, "minuit.coords.relative", "Relative to you (~)"));
        hereButton.tooltip(text(null, words, "minuit.coords.here.tip", "Fill in your position"));
    }

    private void layout() {
        int labelW = 0;
        // One label column fits the widest of X/Y/Z, minus its trailing tracking, so all three
        // fields line up.
        for (String axis : AXES) labelW = Math.max(labelW, TextMeasure.width(axis) - 1);
        labelW += LABEL_GAP;

        int right = x + w;
        if (here != null) {
            String label = text(hereLabel, words, "minuit.coords.here", "Here");
            // The Here button is at most a third of the width.
            int bw = Math.min(w / 3, TextMeasure.width(label) - 1 + 12);
            right -= bw;
            place(hereButton, right, bw);
            hereButton.label(label);
            right -= PART_GAP;
        }
        if (relativeToggle) {
            // The toggle is at least square, and never narrower than 14.
            int bw = Math.max(h, 14);
            right -= bw;
            place(relativeButton, right, bw);
            relativeButton.selected(relative);
            right -= PART_GAP;
        }

        // This adds back the PART_GAP subtracted after the leftmost button, then takes off three
        // label columns and the two GAPs between groups.
        int fieldsW = (right - x) + PART_GAP - 3 * labelW - 2 * GAP;
        // With no buttons, right is x + w, and the formula above would overrun by PART_GAP.
        if (this.here == null && !relativeToggle) fieldsW = w - 3 * labelW - 2 * GAP;
        int each = Math.max(0, fieldsW / 3);

        int at = x;
        for (int i = 0; i < 3; i++) {
            // For example, fieldsW 100 splits as 33, 33, 34.
            int fw = i == 2 ? Math.max(0, fieldsW - 2 * each) : each; // remainder to the last, never lost
            Field f = fields[i];
            f.labelX = at;
            f.x = at + labelW;
            f.y = y;
            f.w = fw;
            f.h = h;
            f.active(active());
            at += labelW + fw + GAP;
        }
    }

    private void place(ButtonComponent button, int bx, int bw) {
        button.x = bx;
        button.y = y;
        button.w = bw;
        button.h = h;
        button.active(active());
    }

    private List<BaseComponent> parts() {
        // Fields come first, then the toggle, then Here; click routing, tooltips and Tab stops
        // follow this order.
        List<BaseComponent> parts = new ArrayList<>(List.of(fields));
        if (relativeToggle) parts.add(relativeButton);
        if (here != null) parts.add(hereButton);
        return parts;
    }

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        layout();
        // When the component itself loses focus, no field stays focused.
        if (!focused()) only(null);
        Palette p = t.palette();
        // Odd heights shift the text down one pixel.
        int textY = RowLook.textY(y, h) + h % 2;
        int ink = active() ? FormLook.soft(p) : p.disabledText();
        for (int i = 0; i < 3; i++) {
            Field f = fields[i];
            if (!f.focused()) { // only fields not being edited are reformatted
                String clean = format(limit(i, read(i)));
                if (!clean.equals(f.text())) f.setText(clean);
            }
            d.text(AXES[i], f.labelX, textY, ink);
            f.draw(d, t, mx, my, delta);
        }
        if (relativeToggle) relativeButton.draw(d, t, mx, my, delta);
        if (here != null) hereButton.draw(d, t, mx, my, delta);
    }

    @Override
    public List<BaseComponent> stops() {
        layout();
        List<BaseComponent> out = new ArrayList<>();
        if (!active() || !visible()) return out;
        for (BaseComponent part : parts()) out.addAll(part.stops());
        return out;
    }

    @Override protected boolean takesFocus() { return true; }

    @Override
    public List<String> tooltipAt(double mx, double my) {
        for (BaseComponent part : parts()) {
            List<String> part_tooltip = part.tooltipAt(mx, my);
            if (part_tooltip != null) return part_tooltip;
        }
        return super.tooltipAt(mx, my);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (!active() || !isOver(mx, my)) return false;
        layout();
        // Focus is cleared first, so a click on a gap or a button leaves no field focused.
        only(null);
        for (BaseComponent part : parts()) {
            if (part.mouseClicked(mx, my, button)) {
                if (part instanceof Field f) only(f);
                return true;
            }
        }
        // A click anywhere in the box is consumed, even when no part took it.
        return true;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        boolean any = false;
        for (BaseComponent part : parts()) any |= part.mouseReleased(mx, my, button);
        return any;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        int axis = focusedAxis();
        return axis >= 0 && fields[axis].mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        int axis = focusedAxis();
        if (axis < 0) return false;
        switch (key) {
            case UP -> nudge(axis, shift ? 10 : 1);
            case DOWN -> nudge(axis, shift ? -10 : -1);
            case PASTE -> { // best effort: a clean triplet replaces; other clipboard text falls through to the field
                Value pasted = parse(TextFieldComponent.clipboard().get(), decimals);
                if (pasted == null) return fields[axis].keyPressed(key, shift);
                // A parsed triplet replaces all three axes and the relative flag, then emits once.
                value(pasted);
                emit();
            }
            default -> { return fields[axis].keyPressed(key, shift); }
        }
        return true;
    }

    @Override
    public boolean charTyped(int codepoint) {
        int axis = focusedAxis();
        return axis >= 0 && fields[axis].charTyped(codepoint);
    }

    /**
     * One per-axis input. Entering it by keyboard makes it the only focused field of the three.
     */
    private final class Field extends TextFieldComponent {
        int labelX;

        Field(String name, Consumer<String> onChange) {
            super(new Box(name, 0, 0, 0, 0), "", onChange);
        }

        @Override
        protected void enter(boolean forward) {
            // Entering this field makes it the only focused one, matching a mouse click.
            CoordinatesFieldComponent.this.only(this);
        }
    }
}
