package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

/**
 * A loading placeholder: dim plates ("bones") in the shapes of the content they
 * stand for, with a highlight band sweeping across.
 *
 * <p>The bones are frame plates filled with the text colour at a low alpha; the
 * sweep draws brighter plates of the same colour, clipped to a band with fainter
 * ends. The sweep stops when the component is inactive or motion is reduced.
 *
 * <p>Five arrangements:
 * <ul>
 *   <li>{@link #lines} - stacked text-line bars;
 *   <li>{@link #block} - one slab across the whole frame;
 *   <li>{@link #head} - a centred square slab;
 *   <li>{@link #row} - an icon square, then two stacked lines {@link #GAP} px
 *   beside it; only the square when the frame is too small for the lines;
 *   <li>{@link #card} - a picture slab over two lines; only the slab when the
 *   frame is too short for both.
 * </ul>
 * Line widths follow a fixed cycle, so the layout is deterministic.
 */
public class SkeletonComponent extends BaseComponent {
    /** Height of one text-line bone. */
    private static final int BONE_LINE = 6;
    /** Line pitch. */
    private static final int LINE_STEP = 10;
    /** The first line's inset from the top of its area. */
    private static final int LINE_TOP = 1;
    /** The gap between a row's icon square and its text, and between a card's picture and its text. */
    private static final int GAP = 4;
    /** One full sweep of the highlight, in ms. */
    private static final int PERIOD_MS = 1400;
    /** Width of the brightest part of the sweep. */
    private static final int BAND = 18;
    /** Width of each fainter end of the sweep. */
    private static final int EDGE = 6;
    /** The sweep moves in steps of this many px. */
    private static final int STEP = 2;
    /** Bone fill alpha. */
    private static final int BASE_ALPHA = 38;
    /** Alpha of the sweep's bright part. */
    private static final int BAND_ALPHA = 36;
    /** Alpha of the sweep's fainter ends. */
    private static final int EDGE_ALPHA = 16;
    /** Bone fill alpha while inactive. */
    private static final int DISABLED_ALPHA = 20;

    private enum Kind { LINES, BLOCK, HEAD, ROW, CARD }

    /** Per-line bar widths (% of the available width), cycled. */
    private static final int[] WIDTHS = {100, 94, 98, 88, 96, 91};
    /** Width (%) of the last line of a multi-line block. */
    private static final int LAST_LINE = 62;

    private final Kind kind;
    /**
     * Only lines, rows and cards read this line count.
     */
    private final int wanted;
    private boolean shimmer = true;

    /** Quartets [offsetX, offsetY, w, h], frame-relative, rebuilt in layout()
     *  when the size changes. */
    private int[] bones = new int[0];
    /**
     * A -1 start cannot match, so the first layout() runs even for a 0×0 frame.
     */
    private int laidW = -1;
    private int laidH = -1;

    private SkeletonComponent(Box box, Kind kind, int wanted) {
        super(box);
        this.kind = kind;
        this.wanted = wanted;
    }

    /** Up to {@code count} stacked text-line bones; lines that do not fit are dropped. */
    public static SkeletonComponent lines(Box box, int count) {
        return new SkeletonComponent(box, Kind.LINES, Math.max(0, count));
    }

    /** One slab across the whole frame. */
    public static SkeletonComponent block(Box box) {
        return new SkeletonComponent(box, Kind.BLOCK, 1);
    }

    /** A centred square slab. */
    public static SkeletonComponent head(Box box) {
        return new SkeletonComponent(box, Kind.HEAD, 1);
    }

    /** An icon square beside two stacked text lines. */
    public static SkeletonComponent row(Box box) {
        return new SkeletonComponent(box, Kind.ROW, 2);
    }

    /** A picture slab over two text lines. */
    public static SkeletonComponent card(Box box) {
        return new SkeletonComponent(box, Kind.CARD, 2);
    }

    /** Turn the sweeping highlight on or off; it is on by default. */
    public SkeletonComponent shimmer(boolean shimmer) {
        this.shimmer = shimmer;
        return this;
    }

    @Override
    public SkeletonComponent active(boolean active) {
        super.active(active);
        return this;
    }

    /** How many bones are currently laid out. */
    int boneCount() {
        layout();
        return bones.length / 4;
    }

    /** Bone {@code index}'s box, screen-absolute. */
    Box boneBox(int index) {
        layout();
        int o = index * 4;
        // Bones are stored relative to the frame, so moving the frame needs no new layout.
        return new Box("bone" + index, x + bones[o], y + bones[o + 1], bones[o + 2], bones[o + 3]);
    }

    /** Does the highlight currently sweep? */
    public boolean shimmering() {
        return shimmer && active() && !reducedMotion();
    }

    /** The sweep's left edge relative to the frame, in {@link #STEP} px steps;
     *  it starts fully left of the frame and ends fully right of it. */
    public int bandAt() {
        // Example w = 100: travel 100 + 2 * 30 = 160, so raw runs from -30 to 129. At -30 the 30
        // px band ends at column 0; at 129 it starts past column 100.
        int travel = Math.max(1, w) + 2 * (BAND + 2 * EDGE);
        long now = clock().getAsLong();
        // The modulo happens first and the product stays long. floorDiv then rounds negative
        // positions down too, for example -29 to -30.
        int raw = (int) (now % PERIOD_MS * travel / PERIOD_MS) - BAND - 2 * EDGE;
        return Math.floorDiv(raw, STEP) * STEP;
    }

    private void layout() {
        // Only the size is checked, because kind and wanted are final. Position is added when
        // drawing.
        if (w == laidW && h == laidH) return;
        laidW = w;
        laidH = h;
        switch (kind) {
            case BLOCK -> bones = new int[]{0, 0, w, h};
            case HEAD -> {
                int side = Math.min(w, h);
                // Example 40×20: a 20 px square at (10, 0).
                bones = new int[]{(w - side) / 2, (h - side) / 2, side, side};
            }
            case ROW -> layoutRow();
            case CARD -> layoutCard();
            default -> bones = linesIn(0, 0, w, h, wanted);
        }
    }

    /** Icon square, then the text lines beside it, vertically centred. With
     *  less than 8 px of width for the text or less than 8 px of height, only
     *  the square. */
    private void layoutRow() {
        // Example w 100, h 20: side 20, text width 76, text block 18 at y 1. Lines sit at y 2 and
        // 12, 76 and 47 px wide.
        int side = Math.min(h, w);
        int icon = side + GAP;
        int textW = w - icon;
        if (textW < 8 || h < 8) {
            bones = new int[]{0, (h - side) / 2, side, side};
            return;
        }
        int block = lineBlock(wanted);
        // The top is clamped at zero and the height at the frame, so a block taller than the frame
        // is cut from the bottom.
        int[] text = linesIn(icon, Math.max(0, (h - block) / 2), textW, Math.min(h, block), wanted);
        bones = new int[4 + text.length];
        bones[1] = (h - side) / 2;
        bones[2] = bones[3] = side;
        System.arraycopy(text, 0, bones, 4, text.length);
    }

    /** Picture slab over the text block, both across the whole frame width.
     *  When the picture would be under 8 px tall, the whole frame is the picture. */
    private void layoutCard() {
        // Example w 80, h 60: text 18, picture 38 tall. Lines sit at y 43 and 53, 80 and 49 px
        // wide.
        int textH = lineBlock(wanted);
        int pic = h - textH - GAP;
        if (pic < 8) {
            bones = new int[]{0, 0, w, h};
            return;
        }
        int[] text = linesIn(0, pic + GAP, w, textH, wanted);
        bones = new int[4 + text.length];
        bones[0] = 0;
        bones[1] = 0;
        bones[2] = w;
        bones[3] = pic;
        System.arraycopy(text, 0, bones, 4, text.length);
    }

    /** The height {@code lines} text bones span, insets included. */
    private static int lineBlock(int lines) {
        // One line spans 8 px; three span 28.
        return lines <= 0 ? 0 : (lines - 1) * LINE_STEP + BONE_LINE + 2 * LINE_TOP;
    }

    /** Text bones from the top of the given area, as many as fit; widths cycle
     *  through {@link #WIDTHS}, and the last of several lines is shorter. */
    private static int[] linesIn(int boxX, int boxY, int boxW, int boxH, int lines) {
        // Example height 18: 1 + (18 - 7) / 10 = 2 lines. Below 7 px no line fits.
        int fit = boxH < BONE_LINE + LINE_TOP ? 0 : 1 + (boxH - BONE_LINE - LINE_TOP) / LINE_STEP;
        int count = boxW <= 0 ? 0 : Math.min(lines, fit);
        int[] out = new int[count * 4];
        for (int i = 0; i < count; i++) {
            // A single line uses WIDTHS[0], the full width. The last of several lines is 62%.
            int percent = i == count - 1 && count > 1 ? LAST_LINE : WIDTHS[i % WIDTHS.length];
            int o = i * 4;
            out[o] = boxX;
            out[o + 1] = boxY + LINE_TOP + i * LINE_STEP;
            // At least 1 px, so a very narrow area still keeps its bone.
            out[o + 2] = Math.max(1, boxW * percent / 100);
            out[o + 3] = BONE_LINE;
        }
        return out;
    }

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        // An empty frame draws nothing and skips layout.
        if (w <= 0 || h <= 0) return;
        layout();
        Palette p = t.palette();
        FrameStyle frame = t.frame();
        int ink = p.text();
        int dim = Shapes.alpha(ink, active() ? BASE_ALPHA : DISABLED_ALPHA);
        boolean sweep = shimmering();
        // The band position is turned into a screen column here.
        int band = sweep ? x + bandAt() : 0;
        int leading = EDGE + BAND + EDGE;            // full sweep width, both faint ends included
        for (int b = 0; b + 3 < bones.length; b += 4) {
            int bx = x + bones[b];
            int by = y + bones[b + 1];
            int bw = bones[b + 2];
            int bh = bones[b + 3];
            // Zero-sized bones are skipped rather than drawn.
            if (bw <= 0 || bh <= 0) continue;
            frame.plate(d, p, bx, by, bw, bh, dim, 0);
            if (!sweep) continue;
            // Faint end, bright middle, faint end.
            glint(d, frame, p, bx, by, bw, bh, band, band + EDGE, Shapes.alpha(ink, EDGE_ALPHA));
            glint(d, frame, p, bx, by, bw, bh, band + EDGE, band + EDGE + BAND, Shapes.alpha(ink, BAND_ALPHA));
            glint(d, frame, p, bx, by, bw, bh, band + EDGE + BAND, band + leading, Shapes.alpha(ink, EDGE_ALPHA));
        }
    }

    /** One part of the sweep over one bone: the bone's plate in {@code color},
     *  clipped to the columns {@code from} to {@code to}. */
    private static void glint(Draw d, FrameStyle frame, Palette p, int bx, int by, int bw, int bh,
            int from, int to, int color) {
        int l = Math.max(bx, from);
        int r = Math.min(bx + bw, to);
        // When the band part misses the bone, nothing is drawn.
        if (l >= r) return;
        d.scissor(l, by, r, by + bh);
        // The whole plate is drawn and then clipped, so the highlight keeps the bone's own
        // outline.
        frame.plate(d, p, bx, by, bw, bh, color, 0);
        d.endScissor();
    }
}
