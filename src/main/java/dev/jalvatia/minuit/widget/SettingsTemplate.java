package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.KeyBinding;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.theme.Theme;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.DoubleFunction;
import java.util.function.Function;
import java.util.function.IntFunction;

/**
 * A settings page described as data rather than a list of builder calls.
 *
 * <p>Rows take settings the settings model already owns (a setting from another model is refused) and the
 * rest is declarative:</p>
 *
 * <pre>{@code
 * var page = SettingsTemplate.of("Gold", model)
 *     .section("minuit.cat.base")
 *     .row(model.spawn, "Spawn rate", "Chance to spawn")
 *     .row(model.amount, "Amount")
 *     .range(0, 10_000, 100)
 *     .unit(" gold")
 *     .details("Percentage of spawn")
 *     .row(model.offset, "Offset")
 *     .range(-500, 500, 10)
 *     .section("minuit.cat.low")
 *     .row(model.chance, "Chance", "1 in 1000").range(0, 100, 1).unit("%")
 *     .panel(theme, words, screenW, screenH, this::onClose);
 * }</pre>
 *
 * <p>The row kind comes from the default value's class. An {@code Integer} is a number with no decimals, a
 * {@code Float} or {@code Double} has decimals, an enum is a choice, a {@code boolean} is a toggle, a
 * string is a text field and a {@link KeyBinding} is a key row. Numbers additionally take {@link #range},
 * enums take {@link #labels} to turn constant names into words, and any row takes {@link #details} for the
 * notes under it.</p>
 *
 * <p>On a big page several sections get a section rail; on a small page they are group labels. The page is
 * realised through {@link #panel(Theme, Words, int, int, Runnable)}.</p>
 */
@Incubating
public final class SettingsTemplate {
    private final String title;
    private final SettingsModel model;
    private final List<Section> sections = new ArrayList<>();
    /** The row {@link #range}/{@link #unit}/{@link #labels}/{@link #details} attach to. */
    private Entry last;

    private SettingsTemplate(String title, SettingsModel model) {
        // A null title is stored as an empty string, so later code never has to check it for null.
        this.title = title == null ? "" : title;
        this.model = Objects.requireNonNull(model, "model");
    }

    /** A template over one settings {@code model}. */
    public static SettingsTemplate of(String title, SettingsModel model) {
        return new SettingsTemplate(title, model);
    }

    /** Start a named section; rows declared after this go under it. */
    public SettingsTemplate section(String title) {
        sections.add(new Section(title == null ? "" : title));
        // This clears the current row, so range, unit, labels or details called straight after
        // section() fail instead of attaching to a row in the previous section.
        last = null;
        return this;
    }

    /** A row titled {@code title}, its kind taken from the setting's default value. */
    public SettingsTemplate row(Setting<?> setting, String title) {
        return row(setting, title, null);
    }

    /** A row with {@code desc} shown on hover. */
    public SettingsTemplate row(Setting<?> setting, String title, String desc) {
        Objects.requireNonNull(setting, "setting");
        // Only the model's own settings are accepted, because Cancel restores values through
        // model.undoChanges() and would not put back a setting that belongs to another model.
        if (!model.settings().contains(setting)) {
            throw new IllegalArgumentException("setting " + setting.id()
                    + " is not in this template's model");
        }
        // Work out the kind now, so a type with no row fails when it is declared rather than on the
        // frame the page first opens.
        kind(setting);
        // Rows declared before any section() go into one untitled section, which is created only
        // when the first row needs it.
        if (sections.isEmpty()) {
            sections.add(new Section(""));
        }
        last = new Entry(setting, title, desc);
        sections.get(sections.size() - 1).entries.add(last);
        return this;
    }

    /**
     * Bound the last number row.
     *
     * @throws IllegalArgumentException if the range is inverted or {@code step} is not positive
     */
    public SettingsTemplate range(double min, double max, double step) {
        Entry e = last("range");
        // The kind check happens here, when the row is declared, so calling range on a toggle or
        // choice row fails at once.
        if (!(e.setting.defaultValue() instanceof Number)) {
            throw new IllegalStateException("range: " + e.setting.id() + " is not a number");
        }
        // The conditions are written negated so that NaN is rejected as well as inverted bounds.
        // Equal bounds also fail: range(5, 5, 1) throws.
        if (!(max > min) || !(step > 0)) {
            throw new IllegalArgumentException("range: " + min + " .. " + max + " by " + step);
        }
        e.min = min;
        e.max = max;
        e.step = step;
        return this;
    }

    /** A unit suffix on the last number row, like {@code "%"} or {@code " gold"}. */
    public SettingsTemplate unit(String unit) {
        // This is not checked against the row kind. Only number rows ever read the unit.
        last("unit").unit = unit == null ? "" : unit;
        return this;
    }

    /**
     * Turn an enum row's constants into words. Without this the constant's name is shown as it is written,
     * with underscores becoming spaces and the initial capitalised.
     */
    public <E extends Enum<E>> SettingsTemplate labels(Function<E, String> label) {
        Entry e = last("labels");
        if (!(e.setting.defaultValue() instanceof Enum)) {
            throw new IllegalStateException("labels: " + e.setting.id() + " is not an enum");
        }
        // The row chose its choice widget from the default value's runtime class, so the constants
        // handed to the label are of that enum.
        e.labels = v -> label.apply((E) v);
        return this;
    }

    /** Notes shown under the last row. */
    public SettingsTemplate details(String text) {
        // A null or empty text shows nothing, because add() skips it.
        last("details").details = text;
        return this;
    }

    /** The number of rows this page holds, section headings excluded. */
    public int rows() {
        int n = 0;
        for (Section s : sections) {
            n += s.entries.size();
        }
        return n;
    }

    /**
     * Realise the page as a centred {@link SettingsPanel}: toggles for booleans, sliders for numbers,
     * dropdowns for choices, text boxes for words, and a keybinding recorder for key bindings. Small
     * pages are one scrolling column with group labels between the rows; a big page of several sections
     * gets a section rail, and a big page of one section a name filter.
     */
    public SettingsPanel panel(Theme theme, Words words, int screenW, int screenH,
            Runnable close) {
        Objects.requireNonNull(close, "close");
        SettingsPanel panel = new SettingsPanel(theme, words, SettingsPanel.left(screenW),
                SettingsPanel.top(screenH), model, title, close, null);
        fill(panel, close);
        return panel.centredIn(screenW, screenH);
    }

    /** Fill an already-opened {@code panel}, for callers that place it themselves. */
    void fill(SettingsPanel panel, Runnable close) {
        // Sections without rows are dropped here, so an empty section() gets no heading and does
        // not count towards titled.
        List<Section> shown = new ArrayList<>();
        for (Section s : sections) {
            if (!s.entries.isEmpty()) {
                shown.add(s);
            }
        }
        boolean titled = shown.size() > 1;
        // Each heading counts as a row when there is more than one section. For example, two
        // sections of three rows give 6 + 2 = 8, which is still small; a seventh row makes it 9
        // and brings in the rail.
        boolean small = rows() + (titled ? shown.size() : 0) <= 8;
        panel.tab("settings", title);
        // A small page is one scrolling column: the heading already names it, and a rail over two or
        // three sections is a sidebar to build and remember for no gain. Several sections are a
        // rail, a page of many is one search over everything.
        if (!small && titled) {
            panel.railSections(true);
        } else if (!small) {
            panel.search(true);
        }
        int index = 0;
        for (Section s : shown) {
            if (titled && small) {
                panel.group(s.title);
            } else if (titled) {
                // Section ids are "s0", "s1", and so on, counted over shown sections only, so a
                // dropped empty section leaves no gap in the numbering.
                panel.section("s" + index, s.title);
            }
            index++;
            for (Entry e : s.entries) {
                add(panel, e);
            }
        }
        panel
                .resetAllButton()
                .bottomButton(words(panel, "minuit.settings.done", "Done"), null, close)
                .bottomButton(
                        words(panel, "minuit.settings.cancel", "Cancel"),
                        words(panel, "minuit.settings.cancel_tip",
                                "Closes and puts back every setting as it was when the page opened"),
                        () -> {
                            // Values are restored before close runs, so anything close reads
                            // already sees the values as they were when the page opened.
                            model.undoChanges();
                            close.run();
                        });
    }

    private static void add(SettingsPanel panel, Entry e) {
        Object def = e.setting.defaultValue();
        String desc = e.desc;
        switch (kind(e.setting)) {
            case TOGGLE -> panel.toggle((Setting<Boolean>) e.setting, e.title, desc);
            case NUMBER -> {
                // min is only null when range() was never called. A number row without a range
                // passes declaration and fails here, when the panel is filled.
                if (e.min == null) {
                    throw new IllegalStateException(
                            "number row " + e.setting.id() + " needs range(min, max, step)");
                }
                double min = e.min, max = e.max, step = e.step;
                String unit = e.unit;
                // Integer bounds are cut towards zero, and a step below 1 becomes 1. For example,
                // range(0.5, 10.9, 0.5) gives 0 to 10 in steps of 1.
                if (def instanceof Integer) {
                    panel.slider(
                            (Setting<Integer>) e.setting,
                            e.title,
                            desc,
                            (int) min,
                            (int) max,
                            Math.max(1, (int) step),
                            (IntFunction<String>) v -> v + unit);
                } else if (def instanceof Float) {
                    // Print as many decimals as the step carries; the full binary expansion of 0.1f
                    // reads as a bug.
                    int places = places(step);
                    panel.slider(
                            (Setting<Float>) e.setting,
                            e.title,
                            desc,
                            (float) min,
                            (float) max,
                            (float) step,
                            (Function<Float, String>) v -> String.format(Locale.ROOT, "%." + places + "f", v) + unit);
                } else {
                    // kind() only returns NUMBER for Integer, Float or Double, so this branch is
                    // the Double one.
                    int places = places(step);
                    panel.slider(
                            (Setting<Double>) e.setting,
                            e.title,
                            desc,
                            min,
                            max,
                            step,
                            (DoubleFunction<String>) v -> String.format(Locale.ROOT, "%." + places + "f", v) + unit);
                }
            }
            case CHOICE -> {
                // Without labels(), a constant is shown through sentence(): EXEMPLARY_JUDGE
                // becomes "Exemplary judge".
                Function<Object, String> label = e.labels != null ? e.labels : SettingsTemplate::sentence;
                panel.choice((Setting) e.setting, e.title, desc, (Function) label);
            }
            case TEXT -> panel.text((Setting<String>) e.setting, e.title, desc);
            case KEY -> panel.keybind((Setting<KeyBinding>) e.setting, e.title, desc);
        }
        if (e.details != null && !e.details.isEmpty()) {
            panel.details(e.details);
        }
    }

    private enum Kind {
        TOGGLE,
        NUMBER,
        CHOICE,
        TEXT,
        KEY
    }

    /**
     * Which row a setting turns into, from its default value, so the page needs no second list of
     * kinds that could drift from the settings.
     */
    private static Kind kind(Setting<?> setting) {
        // A null default matches none of the checks and ends in the exception below.
        Object def = setting.defaultValue();
        if (def instanceof Boolean) {
            return Kind.TOGGLE;
        }
        if (def instanceof Integer || def instanceof Float || def instanceof Double) {
            return Kind.NUMBER;
        }
        if (def instanceof Enum) {
            return Kind.CHOICE;
        }
        if (def instanceof String) {
            return Kind.TEXT;
        }
        if (def instanceof KeyBinding) {
            return Kind.KEY;
        }
        throw new IllegalArgumentException(
                "setting " + setting.id() + ": no row for "
                        + (def == null ? "a null default" : def.getClass().getSimpleName()));
    }

    /**
     * Decimal places a slider step is written with, between zero and four. A step of 0.125 is three
     * places.
     */
    static int places(double step) {
        // Going through Double.toString keeps 0.1 as "0.1" (scale 1) rather than its full binary
        // value. stripTrailingZeros gives 100.0 a scale of -2, which max() raises to 0; a step of
        // 0.00001 is capped at 4 places.
        BigDecimal d = new BigDecimal(Double.toString(step)).stripTrailingZeros();
        return Math.max(0, Math.min(4, d.scale()));
    }

    /** {@code EXEMPLARY_JUDGE} becomes {@code Exemplary judge}, when no label was supplied. */
    private static String sentence(Object constant) {
        String name = ((Enum<?>) constant).name().replace('_', ' ').toLowerCase(Locale.ROOT);
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    private Entry last(String call) {
        if (last == null) {
            throw new IllegalStateException(call + ": declare a row first");
        }
        return last;
    }

    private static String words(SettingsPanel panel, String key, String fallback) {
        String text = panel.words == null ? null : panel.words.get(key);
        // A lookup that returns the key itself counts as untranslated and falls back to the
        // English text.
        return text != null && !text.equals(key) ? text : fallback;
    }

    private static final class Section {
        final String title;
        final List<Entry> entries = new ArrayList<>();

        Section(String title) {
            this.title = title;
        }
    }

    private static final class Entry {
        final Setting<?> setting;
        final String title, desc;
        /**
         * These are boxed so that null can mean range() was never called. range() always sets all
         * three together.
         */
        Double min, max, step;
        String unit = "";
        String details;
        Function<Object, String> labels;

        Entry(Setting<?> setting, String title, String desc) {
            this.setting = setting;
            this.title = title;
            this.desc = desc;
        }
    }
}
