package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal row of tier markers joined by links, each marked with its
 * roman numeral or icon and optionally labelled underneath.
 *
 * <p>Each rung's {@linkplain State state} is read against {@link #current}:
 * below it {@link State#DONE done}, on it {@link State#CURRENT current},
 * one above {@link State#NEXT}, and further above {@link State#LOCKED locked}.
 */
public class TierLadderComponent extends BaseComponent {

    /** The state of one rung. */
    public enum State { DONE, CURRENT, NEXT, LOCKED }

    /** Marker size when no rung has an icon. */
    public static final int MARKER = 13;

    /** Marker size when rungs have icons. */
    private static final int MARKER_ICON = 18;

    /** Height from which labels get their own room under the markers. */
    public static final int HEIGHT = 24;

    /** Marker size in the compact row. */
    public static final int COMPACT_MARKER = 9;

    public static final int COMPACT_HEIGHT = 11;

    private static final int LEAD_GAP = 3;

    private static final int LABEL_GAP = 3;
    private static final int LINK_GAP = 2;

    // Greedy-subtract table for roman numerals up to 39.
    private static final int[] ROMAN_VALUE = {10, 9, 5, 4, 1};
    private static final String[] ROMAN_TEXT = {"X", "IX", "V", "IV", "I"};

    /**
     * Always at least 1, so the divisions by steps in the render methods never divide by zero.
     */
    private final int steps;
    private final List<String> labels = new ArrayList<>();
    private final List<IconArt> icons = new ArrayList<>();
    private int current;
    private boolean compact;
    private IconArt leadIcon;
    private String leadText;
    private int rowLeft; // set by the last compact render: maps the pointer to a rung for tooltips.
    private int rowCell;

    public TierLadderComponent(Box box, int steps) {
        super(box);
        this.steps = Math.max(1, steps);
    }

    /** Per-rung labels, shown under the markers or, in compact mode, as tooltips. */
    public TierLadderComponent labels(List<String> texts) {
        labels.clear();
        // Null texts become "", so the isEmpty checks in rendering and tooltips never meet null.
        if (texts != null) for (String text : texts) labels.add(text == null ? "" : text);
        return this;
    }

    /**
     * Per-rung drawings, drawn on each marker when they fit. The numeral
     * stands when a rung has no drawing.
     */
    public TierLadderComponent icons(List<? extends IconArt> art) {
        icons.clear();
        // Entries may be null. Such a rung falls back to its numeral.
        if (art != null) icons.addAll(art);
        return this;
    }

    /** Switch to a single inline row; labels move into tooltips. */
    @Incubating
    public TierLadderComponent compact() {
        this.compact = true;
        return this;
    }

    /** An icon and text drawn before the markers. Compact only. */
    @Incubating
    public TierLadderComponent lead(IconArt icon, String label) {
        this.leadIcon = icon;
        // An empty label counts as no lead text.
        this.leadText = label == null || label.isEmpty() ? null : label;
        return this;
    }

    public TierLadderComponent current(int n) {
        // Clamped to [0, steps]. current == steps makes every rung DONE with none CURRENT.
        this.current = Math.max(0, Math.min(steps, n));
        return this;
    }

    public int current() {
        return current;
    }

    public int steps() {
        return steps;
    }

    /** The state of one rung, against {@link #current}. */
    public State state(int i) {
        // Works for any i. Rungs past current + 1 are LOCKED.
        if (i < current) return State.DONE;
        if (i == current) return State.CURRENT;
        return i == current + 1 ? State.NEXT : State.LOCKED;
    }

    @Override
    public TierLadderComponent tooltip(String... lines) {
        super.tooltip(lines);
        return this;
    }

    /** Greedy roman composition: {@code 1 → I}, {@code 4 → IV}, {@code 9 → IX}, {@code 14 → XIV}, {@code 39 → XXXIX}; other numbers stay decimal. */
    public static String roman(int n) {
        // The table stops at X, so 40 and up would need XL. Those numbers, zero and negatives stay
        // decimal.
        if (n < 1 || n > 39) return Integer.toString(n);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < ROMAN_VALUE.length && n > 0; i++) {
            while (n >= ROMAN_VALUE[i]) {
                out.append(ROMAN_TEXT[i]);
                n -= ROMAN_VALUE[i];
            }
        }
        return out.toString();
    }

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        if (w <= 0 || h <= 0) return;
        Palette p = t.palette();
        if (compact) {
            renderCompact(d, t, p);
            return;
        }
        // Leftover width sits at the right: w=100 with 3 steps gives 33px cells and 1px spare.
        int step = w / steps;
        int size = Math.min(icons.isEmpty() ? MARKER : MARKER_ICON, Math.min(step, h));
        // With enough height the markers shrink to leave room for a text line underneath.
        if (!labels.isEmpty() && h >= HEIGHT) size = Math.min(size, h - LABEL_GAP - 8);
        // A label line needs the marker, a 3px gap and 8px of text. At h=24 the marker stays 13
        // and the label fits exactly.
        boolean labelled = !labels.isEmpty() && h >= size + LABEL_GAP + 8;
        // Unlabelled markers are centred vertically. Labelled ones sit at the top.
        int top = y + (labelled ? 0 : (h - size) / 2);
        for (int i = 0; i < steps; i++) {
            int cx = x + step * i + step / 2;
            int lx = cx - size / 2;
            State state = state(i);

            if (i + 1 < steps) {
                // A link runs from one marker's right edge to the next one's left edge. It is
                // drawn as done when the rung to its left is done.
                link(d, p, lx + size, (cx + step - size / 2), top + size / 2, i < current);
            }
            marker(d, t, p, state, i, lx, top, size);

            // Labels are ellipsized to their own cell so they never spill into a neighbour's.
            String label = i < labels.size() ? labels.get(i) : "";
            if (labelled && !label.isEmpty()) {
                String shown = d.ellipsize(label, step);
                // Centres on the text width minus one pixel, never less than zero.
                d.text(shown, cx - Math.max(0, d.width(shown) - 1) / 2, top + size + LABEL_GAP,
                        labelInk(p, state));
            }
        }
    }

    private void renderCompact(Draw d, Theme t, Palette p) {
        int left = x;
        int mid = y + h / 2;
        // Lead icon and text first, the text clipped to leave room for the markers.
        if (leadIcon != null && leadIcon.height() <= h) {
            leadIcon.draw(d, left, y + (h - leadIcon.height()) / 2, p.text(), 1f);
            left += leadIcon.width() + LEAD_GAP;
        }
        if (leadText != null) {
            // Reserves COMPACT_MARKER px per rung before the lead text may use the rest.
            String shown = d.ellipsize(leadText, Math.max(0, x + w - left - steps * COMPACT_MARKER));
            if (!shown.isEmpty()) {
                d.text(shown, left, mid - 4, p.text());
                left += d.width(shown) - 1 + LEAD_GAP;
            }
        }
        // The markers share whatever width the lead left.
        int cell = Math.max(1, (x + w - left) / steps);
        // Keeps a 1px margin above and below. With h of 2 or less nothing is drawn.
        int size = Math.min(COMPACT_MARKER, Math.min(cell, h - 2));
        // Stored before the early return, so tooltips follow the latest layout even when no
        // markers fit.
        this.rowLeft = left;
        this.rowCell = cell;
        if (size <= 0) return;
        int top = y + (h - size) / 2;
        for (int i = 0; i < steps; i++) {
            int cx = left + cell * i + cell / 2;
            int lx = cx - size / 2;
            if (i + 1 < steps) {
                link(d, p, lx + size, cx + cell - size / 2, top + size / 2, i < current);
            }
            marker(d, t, p, state(i), i, lx, top, size);
        }
    }

    @Override
    public List<String> tooltipAt(double mx, double my) {
        List<String> base = super.tooltipAt(mx, my);
        // rowCell is 0 until the first compact render, so the default tooltip is used until then.
        if (!compact || rowCell <= 0 || !isOver(mx, my) || mx < rowLeft) return base;
        // Spare width past the last cell can give i >= steps. That case is rejected below.
        int i = (int) ((mx - rowLeft) / rowCell);
        String label = i < labels.size() ? labels.get(i) : "";
        if (i >= steps || label.isEmpty()) return base;
        List<String> out = new ArrayList<>();
        // The rung's numeral, then its label.
        out.add(roman(i + 1) + "  " + label);
        if (base != null) out.addAll(base);
        return out;
    }

    private void link(Draw d, Palette p, int ax, int bx, int y, boolean done) {
        int gap = LINK_GAP;
        // Draws nothing when the gap between markers leaves no room after 2px on each side.
        if (bx - gap > ax + gap) d.fill(ax + gap, y, bx - gap, y + 1, done ? p.markInk() : p.track());
    }

    // Each state has its own face: done is good, current is primary, next is quiet, locked is disabled.
    private void marker(Draw d, Theme t, Palette p, State state, int i, int lx, int ty, int size) {
        int face = switch (state) {
            case DONE -> p.good();
            case CURRENT -> p.primary();
            case NEXT -> FormLook.quietFace(p);
            case LOCKED -> FormLook.disabledFace(p);
        };
        // The current rung gets a ring one pixel outside the marker.
        if (state == State.CURRENT && size >= 7) {
            // Drawn before the marker plate, whose face then covers the middle and leaves a 1px
            // ring. It is skipped below size 7.
            t.frame().plate(d, p, lx - 1, ty - 1, size + 2, size + 2, 0, p.markInk());
        }
        t.frame().plate(d, p, lx, ty, size, size, face, 0);
        // Locked rungs use disabledText. The others use an ink chosen against their face.
        int ink = state == State.LOCKED ? p.disabledText() : Ink.on(p, face);
        // The rung's icon, when it fits inside the marker.
        IconArt icon = i < icons.size() ? icons.get(i) : null;
        if (icon != null && icon.width() <= size && icon.height() <= size) {
            icon.draw(d, lx + (size - icon.width()) / 2, ty + (size - icon.height()) / 2, ink, 1f);
            return;
        }
        String roman = roman(i + 1);
        // A numeral too wide for the marker is dropped in compact mode and ellipsized otherwise.
        if (d.width(roman) - 1 > size - 2) {
            if (compact) return;
            roman = d.ellipsize(roman, size - 2);
        }
        // The vertical offset assumes 7px-high glyphs.
        d.text(roman, lx + (size - Math.max(0, d.width(roman) - 1)) / 2, ty + (size - 7) / 2, ink);
    }

    private static int labelInk(Palette p, State s) {
        return switch (s) {
            case CURRENT -> p.text();
            case DONE, NEXT -> p.textSoft();
            case LOCKED -> p.disabledText();
        };
    }
}
