package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.IntFunction;

/**
 * A banner that lists the fields currently showing errors: a heading, one row per field, and a +N
 * line when rows overflow.
 */
public class FormSummaryComponent extends BaseComponent {

    public static final int LINE = 11;
    private static final int PAD = 4;
    private static final int FACE_ALPHA = 48;
    private static final int HOVER_ALPHA = 40;
    private static final int ALERT_W = 7;
    private static final int ALERT_GAP = 3;

    /** The alert glyph drawn before the heading, one dot per '#'. */
    private static final String[] ALERT = {
            "...#...",
            "..#.#..",
            "..#.#..",
            ".#...#.",
            ".#.#.#.",
            "#.....#",
            "###.###"};

    private final PanelComponent host;
    private final List<FormFieldComponent> fields = new ArrayList<>();
    /**
     * Parallel lists: rows.get(i) is the text for wrong.get(i), both in field order.
     */
    private final List<FormFieldComponent> wrong = new ArrayList<>();
    private final List<String> rows = new ArrayList<>();
    /** The translation key of the heading, pluralised by the error count. */
    private static final String TITLE_KEY = "minuit.form.problems";

    private IntFunction<String> title;
    private Words words;
    private String titleText = "";
    private int cursor;
    /** The shown row count the +N text was built for, so it is rebuilt only when that changes. */
    private int moreFor = -1;
    private String moreLabel = "";
    /**
     * Set once the banner is entered by keyboard; only then does the focus box narrow to the
     * highlighted row.
     */
    private boolean keyed;

    /** The heading: the custom title, else the translated plural, else English. */
    private String titleFor(int n) {
        if (title != null) return title.apply(n);
        if (words != null) {
            String found = words.plural(TITLE_KEY, n, n);
            // A result equal to the key is taken as a missing translation.
            if (!found.equals(TITLE_KEY)) return found;
        }
        return n == 1 ? "1 problem to fix" : n + " problems to fix";
    }

    @Override
    void words(Words words) {
        this.words = words;
        refresh();
    }

    public FormSummaryComponent(Box box, PanelComponent host, Collection<FormFieldComponent> fields) {
        super(box);
        this.host = Objects.requireNonNull(host, "host");
        if (fields != null) this.fields.addAll(fields);
    }

    /** Set the banner's heading from the number of fields listed, replacing the default "N problems to fix". */
    public FormSummaryComponent title(java.util.function.IntFunction<String> title) {
        // A null title is ignored and the previous heading source is kept.
        if (title != null) {
            this.title = title;
            refresh();
        }
        return this;
    }

    public FormSummaryComponent add(FormFieldComponent field) {
        fields.add(field);
        refresh();
        return this;
    }

    /** Run every field's validator, returning whether they all passed, for validating on submit. */
    public boolean validateAll() {
        boolean ok = true;
        // Uses &= rather than && so every field validates and shows its message, even after a
        // failure.
        for (FormFieldComponent field : fields) ok &= field.validate();
        refresh();
        return ok;
    }

    /** Focus the control of the first invalid field. */
    public void focusFirst() {
        // wrong keeps field order, so this is the first failing field as added.
        if (!wrong.isEmpty()) wrong.get(0).focusControl();
    }

    /** The text of every listed error row. */
    public List<String> errors() {
        // A copy, so callers cannot change the listed rows.
        return List.copyOf(rows);
    }

    /** The highlighted row. */
    int cursor() {
        return cursor;
    }

    /** The box of error row {@code i}, inset by {@link #PAD} on both sides. */
    Box rowBox(int i) {
        return new Box("row" + i, x + PAD, rowY(i), Math.max(0, w - PAD * 2), LINE);
    }

    /** The top of error row {@code i}, below the heading line and {@link #PAD}. */
    private int rowY(int i) {
        // With y at 0, row 0 starts at 4 + 11 = 15 and row 2 at 37.
        return y + PAD + LINE + i * LINE;
    }

    /** The whole rows that fit below the heading line. */
    private int rowsFit() {
        // A height of 60 fits (60 - 8 - 11) / 11 = 3 rows.
        return Math.max(0, (h - PAD * 2 - LINE) / LINE);
    }

    private void refresh() {
        // Nothing to rebuild when the erroring fields and their messages are unchanged.
        boolean same = true;
        int i = 0;
        for (FormFieldComponent field : fields) {
            if (field.hasError()) {
                // Each erroring field must sit at the same index with the same text. The i < size
                // test guards both lists, which always have the same length.
                same = same && i < wrong.size() && wrong.get(i) == field
                        && rows.get(i).equals(textOf(field));
                i++;
            }
        }
        // A matching prefix is not enough: i must also reach the old count, or fields have stopped
        // erroring.
        if (same && i == wrong.size()) return;

        wrong.clear();
        rows.clear();
        for (FormFieldComponent field : fields) {
            if (field.hasError()) {
                wrong.add(field);
                rows.add(textOf(field));
            }
        }
        titleText = titleFor(wrong.size());
        // The error count changed, so the +N text must be rebuilt.
        moreFor = -1;
        // Keeps the highlight within the list. When the list is empty, the min gives -1 and the
        // max lifts it to 0.
        cursor = Math.max(0, Math.min(cursor, wrong.size() - 1));
    }

    /** The row text, prefixed with the field's label when it has one. */
    private static String textOf(FormFieldComponent field) {
        return field.label().isEmpty() ? field.error() : field.label() + ": " + field.error();
    }

    /** Track fields arriving with an error, and failed validations that set theirs. */
    @Override
    public void tick() {
        refresh();
    }

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        // Nothing is drawn without errors, or when the box cannot hold the heading line.
        if (wrong.isEmpty() || h < PAD + LINE + PAD) return;
        Palette p = t.palette();
        int alert = FormLook.alert(p);
        t.frame().plate(d, p, x, y, w, h, Shapes.alpha(p.bad(), FACE_ALPHA), FormLook.alertEdge(p));
        FormLook.pixels(d, ALERT, x + PAD, y + PAD + 1, alert);
        int tx = x + PAD + ALERT_W + ALERT_GAP;
        d.textFit(titleText, tx, y + PAD, x + w - PAD - tx, alert);
        // When not every row fits, the last slot shows the +N line instead.
        int fit = rowsFit();
        // With 5 errors and 3 slots, 2 rows show and the third slot reads "+3".
        int shown = wrong.size() > fit ? Math.max(0, fit - 1) : wrong.size();
        int hover = hovered && active() ? rowAt(mx, my) : -1;
        int ink = active() ? p.text() : p.disabledText();
        for (int i = 0; i < shown; i++) {
            int row = rowY(i);
            if (i == hover) {
                d.fill(x + PAD - 2, row, x + w - PAD + 2, row + LINE,
                        Shapes.alpha(p.text(), HOVER_ALPHA));
            }
            d.textFit(rows.get(i), tx, RowLook.textY(row, LINE), x + w - PAD - tx, ink);
        }
        // With no slots at all, there is nowhere to put the +N line.
        if (shown < wrong.size() && fit > 0) {
            if (shown != moreFor) {
                moreFor = shown;
                moreLabel = "+" + (wrong.size() - shown);
            }
            d.textFit(moreLabel, tx, RowLook.textY(rowY(shown), LINE), x + w - PAD - tx,
                    Ink.soft(p, FormLook.surface(p)));
        }
    }

    /** The shown row the point lands in, -1 over the heading, the +N line, or past the list. */
    private int rowAt(double mx, double my) {
        if (mx < x + PAD - 2 || mx >= x + w - PAD + 2) return -1;
        // Points above row 0 floor to a negative row; the my test below rejects them.
        int row = (int) Math.floor((my - rowY(0)) / LINE);
        int fit = rowsFit();
        int shown = wrong.size() > fit ? Math.max(0, fit - 1) : wrong.size();
        return my >= rowY(0) && row < shown ? row : -1;
    }

    /** The banner only takes the pointer while it lists errors. */
    @Override
    public boolean isOver(double mx, double my) {
        return !wrong.isEmpty() && super.isOver(mx, my);
    }

    @Override
    public List<String> tooltipAt(double mx, double my) {
        if (!isOver(mx, my)) return null;
        // A cut row shows its full text.
        int row = rowAt(mx, my);
        if (row >= 0
                && TextMeasure.width(rows.get(row)) > w - PAD * 2 - ALERT_W - ALERT_GAP) {
            return List.of(rows.get(row));
        }
        return tooltipLines();
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (!visible() || !active() || button != 0 || !isOver(mx, my)) return false;
        int row = rowAt(mx, my);
        if (row >= 0) {
            click();
            cursor = row;
            wrong.get(row).focusControl();
        }
        // Any click inside the banner is consumed, even off the rows.
        return true;
    }

    @Override
    protected boolean navigable() {
        return visible() && active() && settled() && !wrong.isEmpty();
    }

    @Override
    protected void enter(boolean forward) {
        keyed = true;
    }

    /** Move the highlighted row with the up and down keys. */
    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        if (!navigable()) return false;
        switch (key) {
            case UP -> cursor = Math.max(0, cursor - 1);
            // navigable() needs a non-empty list, so the upper bound is never -1.
            case DOWN -> cursor = Math.min(wrong.size() - 1, cursor + 1);
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Move the focus to the control of the field the highlighted error names. */
    @Override
    protected boolean activate() {
        if (!navigable()) return false;
        click();
        // Clamped in case the list shrank after the cursor was last set.
        wrong.get(Math.min(cursor, wrong.size() - 1)).focusControl();
        return true;
    }

    @Override
    protected Box focusBox() {
        // Rows past the fitting slots are off the banner, so the whole box is used instead.
        return keyed && !wrong.isEmpty() && cursor < rowsFit() ? rowBox(cursor) : super.focusBox();
    }

    @Override
    protected int focusCorner() {
        return 0;
    }
}
