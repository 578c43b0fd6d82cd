package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.Internal;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.draw.RichText;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;
import dev.jalvatia.minuit.widget.DividerComponent;
import dev.jalvatia.minuit.widget.InlineKeys;
import dev.jalvatia.minuit.widget.InputLine;
import dev.jalvatia.minuit.widget.ItemArt;
import dev.jalvatia.minuit.widget.PlacedIcon;
import dev.jalvatia.minuit.widget.Span;
import dev.jalvatia.minuit.widget.TextLayout;
import dev.jalvatia.minuit.widget.TextStyle;
import dev.jalvatia.minuit.widget.ThemedIcon;
import dev.jalvatia.minuit.widget.Tip;
import dev.jalvatia.minuit.widget.TipPart;

/**
 * A measured {@link Tip}: every part resolved to flat parallel arrays of draw ops
 * for the look it was built for, so drawing replays them without wrapping or
 * measuring again.
 *
 * <p>Only the shine animates; its clock is kept per layout.
 */
@Internal
public final class TipLayout {

    /**
     * One body line's vertical pitch.
     */
    public static final int PITCH = 10;
    private static final int DECOR_INSET = 1;
    static final int ICON_ADVANCE = 20;

    static final int HALF_ADVANCE = 10;
    /**
     * Header block height when a leading icon sets its depth.
     */
    static final int HEAD_WITH_ICON = 18;
    /**
     * Header block height for a title-only header.
     */
    static final int HEAD_TEXT = 9;
    /**
     * Header height and frame side for a framed header icon.
     */
    static final int HEAD_FRAMED = 22;
    static final int FRAMED_INSET = 3;
    static final int ROW_GAP = 6;
    /**
     * Title-row badge pill extends this many pixels each side of the text.
     */
    static final int BADGE_PAD = 3;
    public static final int INLINE_ICON = 8;
    static final int CHIP_PAD = 2;
    /**
     * Vertical pitch of a key hint line.
     */
    static final int HINT_PITCH = 14;
    // Op kinds.
    public static final int TEXT = 0, ICON = 1;
    public static final int HALF_ICON = 2;
    public static final int FILL = 3;
    static final int PART = 4;
    static final int HINT = 5;
    static final int RULE = 6;
    /**
     * The head icon's frame: a = box side, colour = ring.
     */
    public static final int ICON_FRAME = 7;
    /**
     * Longest fade at an ornament rule's line ends, in pixels.
     */
    private static final int FADE = 20;
    /**
     * Alpha for dimmed inline icons.
     */
    private static final float DIM_ALPHA = 0.55f;
    // An extent reaching the full layout width.
    private static final int FULL = Integer.MIN_VALUE;
    private final Tip tip;
    private final Theme theme;
    // Theme generation at build: a changed theme invalidates the layout.
    private final int generation;

    private final int scale;

    // The one look this skeleton was measured and its colours resolved for.
    private final ItemTipLook look;
    /**
     * Bottom of the top band relative to the content origin; 0 means no band.
     */
    private final int band;
    // Shine clock start. Reset when replayShine() clears it.
    private long shineFrom = Long.MIN_VALUE;
    private static final long UNSHOWN = Long.MIN_VALUE;
    // A box not drawn for longer than this restarts its shine.
    private static final long SHOWN_GAP = 250;

    /**
     * Time the game-box path last drew the shine, on Redraw.quietClock.
     */
    private long boxDrawn;
    public final int w, h;

    // Parallel op arrays, positions relative to the content origin.
    public final int[] kind, xs, ys, as, bs, colors;
    // Parallel payload, one slot per op: text, icon art, an input line, a custom part,
    // a fill's colour or a rule's centre mark; null where unused.
    public final Object[] objs;

    // Atom kinds for paragraph/row layout. Icons atomise so breaking may separate
    // an icon from the text it labels.
    private static final int WORD = 0, SPACE = 1, A_ICON = 2, A_CHIP = 3, A_KEYS = 4;
    // Extra room above and below a row holding keycaps.
    private static final int CAPS_ABOVE = 3, CAPS_BELOW = 2;

    private TipLayout(Tip tip, Theme theme, int scale, ItemTipLook look, int w, int h, int band, Ops o) {
        this.tip = tip;
        this.band = band;
        this.theme = theme;
        this.generation = ThemeGeneration.get();
        this.scale = scale;
        this.look = look;
        this.w = w;
        this.h = h;
        var n = o.kind.size();
        this.kind = new int[n];
        this.xs = new int[n];
        this.ys = new int[n];
        this.as = new int[n];
        this.bs = new int[n];
        this.colors = new int[n];
        this.objs = o.objs.toArray();
        for (var i = 0; i < n; i++) {
            this.kind[i] = o.kind.get(i);
            var right = o.right.get(i);
            // Right-anchored x offsets become absolute here: with w = 100, an offset of 20 lands
            // at x = 80.
            this.xs[i] = right ? w - o.xs.get(i) : o.xs.get(i);
            this.ys[i] = o.ys.get(i);
            // Fills and rules: a FULL end spans to w, and a right-anchored end is an
            // offset from the right.
            var a = o.as.get(i);
            // For FILL and RULE, a holds an end x and is anchored the same way as x. For other
            // kinds, such as ICON_FRAME's box side, it is a size and passes through unchanged.
            this.as[i] = kind[i] != FILL && kind[i] != RULE ? a : (a == FULL ? w : (right ? w - a : a));
            this.bs[i] = o.bs.get(i);
            this.colors[i] = o.colors.get(i);
        }
    }

    /**
     * True when this skeleton was built for that tip, theme, and pixel scale.
     */
    public boolean matches(Tip other, Theme theme, int pixelScale) {
        // Themes compare by identity, and a changed theme generation invalidates every layout.
        return this.theme == theme
                && scale == pixelScale
                && generation == ThemeGeneration.get()
                && this.tip.equals(other);
    }

    /**
     * True when this skeleton was built for {@code tip}'s <em>render form</em> at that
     * modifier state (see {@link Tip#form}).
     */
    public boolean matches(Tip tip, Theme theme, int pixelScale, boolean modifier) {
        return matches(tip.form(modifier), theme, pixelScale);
    }

    /**
     * True when the layout holds no ops.
     */
    boolean isEmpty() {
        return kind.length == 0;
    }

    /**
     * Width of the laid-out parts.
     */
    @Internal
    public int partsWidth() {
        return w;
    }

    /**
     * Height of the laid-out parts.
     */
    @Internal
    public int partsHeight() {
        return h;
    }

    /**
     * Draws the framed tip at {@code (ox, oy)}.
     */
    public void draw(Draw d, int ox, int oy) {
        draw(d, ox, oy, 0);
    }

    /**
     * Draws the framed tip at {@code (ox, oy)}, growing the frame by {@code expand}
     * on each side.
     */
    public void draw(Draw d, int ox, int oy, int expand) {
        // Frame and decor start 4px in from (ox, oy), and the parts sit at pad plus expand.
        var pad = 4;
        // Up to one pixel of the growth is taken off the decor, so decor and corner mark sit just
        // inside the grown frame. With expand = 3 the frame grows 3 per side and the decor 2, one
        // pixel in from the frame edge.
        var inset = Math.min(expand, DECOR_INSET);
        var out = expand - inset;
        int fx = ox + inset, fy = oy + inset;
        int fw = w + 2 * out, fh = h + 2 * out;

        // Frame and decor, then the shine, then the parts.
        d.nextLayer();
        look.frame(d, ox + pad, oy + pad, w + 2 * expand, h + 2 * expand);
        // The band bottom grows with the frame, so it still ends under the same content line.
        look.decor(d, tip, fx + pad, fy + pad, fw, fh, band > 0 ? band + out : 0);
        if (tip.shine() && TipShine.allowed()) {
            var now = Redraw.quietClock();
            // The clock starts at the first shine draw after the layout is made or replayed,
            // unless keepShine carried one over.
            if (shineFrom == Long.MIN_VALUE) shineFrom = now;
            // The coverage inset follows the frame's corner.
            var frame = look.theme();
            var margin = frame == null ? 1 : Math.max(1, frame.frame().corner());
            TipShine.draw(d, fx, fy, fw + pad * 2, fh + pad * 2, margin, now - shineFrom);
        }

        // The framed path never draws a text shadow, even for a layout built without a theme.
        drawParts(d, ox + pad + expand, oy + pad + expand, false);
        look.cornerMark(d, tip, fx + pad, fy + pad, fw, fh);
    }

    /**
     * Draws the parts at {@code (ox, oy)} inside the game's own tooltip box, dressing
     * the box with {@code dress}'s decor, shine and corner mark when it has one.
     */
    @Internal
    public void drawInGameBox(Draw d, Tip dress, int ox, int oy) {
        var region = dress == null ? null : ItemTipLook.boxAround(ox, oy);
        // With no dress, or no box found around the origin, only the parts are drawn, using the
        // no-theme shadow rule.
        if (region == null) {
            drawParts(d, ox, oy);
            return;
        }
        int bx = region[0], by = region[1], bw = region[2], bh = region[3];
        var top = oy - by;
        // The band starts just above the content, or at -2 when the content starts at the box top.
        var rule = top <= 0 ? -2 : top - 1;
        look.decor(d, dress, bx, by, bw, bh, rule, band > 0 ? top + band : 0);
        // A box not drawn within SHOWN_GAP restarts its shine.
        if (dress.shine() && TipShine.allowed()) {
            var now = Redraw.quietClock();
            // In the game box the clock also restarts when the last draw was more than SHOWN_GAP
            // ago, so a tip shown again later shines from the start.
            if (shineFrom == Long.MIN_VALUE || now - boxDrawn > SHOWN_GAP) shineFrom = now;
            boxDrawn = now;
            var frame = look.theme();
            var margin = frame == null ? 1 : Math.max(1, frame.frame().corner());
            // The shine covers 4px beyond the game box on each side.
            TipShine.draw(d, bx - 4, by - 4, bw + 8, bh + 8, margin, now - shineFrom);
        }
        drawParts(d, ox, oy);
        look.cornerMark(d, dress, bx, by, bw, bh);
    }

    /**
     * True when {@code dress} would draw anything around a box: decor, shine, or a
     * corner mark.
     */
    @Internal
    public static boolean dresses(Tip dress) {
        return dress != null && (!dress.decor().isEmpty() || dress.shine()
                || dress.cornerLetter() != null || dress.cornerIcon() != null);
    }

    /**
     * Breadth the corner mark reaches past the box.
     */
    int markReach() {
        return look.markReach(tip);
    }

    /**
     * Carries the shine clock over from the layout this one replaces.
     */
    public void keepShine(TipLayout old) {
        // Carrying the clock over from itself is skipped.
        if (old != null && old != this) shineFrom = old.shineFrom;
    }

    /**
     * Restarts the shine from the beginning.
     */
    void replayShine() {shineFrom = Long.MIN_VALUE;}

    /**
     * Draws just the parts, translated to {@code (ox, oy)}, with a text shadow when
     * the layout was built without a theme.
     */
    @Internal
    public void drawParts(Draw d, int ox, int oy) {
        drawParts(d, ox, oy, theme == null);
    }

    private void drawParts(Draw d, int ox, int oy, boolean shadow) {
        for (var i = 0; i < kind.length; i++) {
            var x = ox + xs[i];
            var y = oy + ys[i];
            switch (kind[i]) {
                case TEXT -> {
                    // The shadow sits 1px right and down and is drawn first, so the text covers
                    // it.
                    if (shadow) d.styled((String) objs[i], x + 1, y + 1, shadowOf(colors[i]), bs[i]);
                    d.styled((String) objs[i], x, y, colors[i], bs[i]);
                }
                case ICON -> d.icon((IconArt) objs[i], x, y, colors[i]);
                case HALF_ICON -> {
                    if (objs[i] instanceof PlacedIcon placed) {
                        // b = 1 marks a dimmed icon, drawn at DIM_ALPHA.
                        placed.draw(d, x, y, colors[i], bs[i] == 1 ? DIM_ALPHA : 1f);
                        break;
                    }
                    // Other art is drawn at half scale.
                    d.push(x, y, 0.5f);
                    ((IconArt) objs[i]).draw(d, 0, 0, colors[i], bs[i] == 1 ? DIM_ALPHA : 1f);
                    d.pop();
                }
                // A fill's a and b are its right and bottom edges relative to the content origin,
                // not a size.
                case FILL -> d.fill(x, y, ox + as[i], oy + bs[i], colors[i]);
                case HINT -> {
                    var line = (InputLine) objs[i];
                    line.draw(d, look.keyPalette(), look.keyFrame(), x, y, colors[i]);
                }
                // A rule's b is the packed style and label width; its payload is the centre mark
                // colour or null.
                case RULE -> rule(d, x, y, ox + as[i], bs[i], colors[i], (Integer) objs[i]);
                case ICON_FRAME -> look.iconFrame(d, x, y, as[i], colors[i]);
                case PART -> ((TipPart) objs[i]).draw(d, x, y, w, look);
                default -> {}
            }
        }
    }

    private static int shadowOf(int color) {
        // A colour whose alpha is below 4 is treated as opaque, so an RGB-only value still casts a
        // visible shadow.
        var rgb = (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
        // The shadow keeps the alpha and quarters each channel; masking with 0xFC first stops bits
        // shifting into the next channel, so 0xFFFFFFFF gives 0xFF3F3F3F.
        return (rgb & 0xFF000000) | ((rgb & 0xFCFCFC) >> 2);
    }

    /**
     * Measures the render form of the tip for the given modifier state.
     */
    @Internal
    public static TipLayout of(Draw d, Tip customDress, Theme theme, boolean modifier) {
        return of(d, customDress.form(modifier), theme);
    }

    /**
     * Measure and dress an already-derived hold form.
     */
    @Internal
    public static TipLayout of(Draw d, Tip customDress, Theme theme) {
        var look = ItemTipLook.of(theme);
        var o = new Ops();

        var max = customDress.width();
        var cw = 0;
        var y = 0;
        // Painted bottom of the last part.
        var lastInk = 0;
        // Whether the tip has a header: icon, title, badge or subtitle.
        var head = customDress.icon() != null || customDress.title() != null
                || customDress.badge() != null || customDress.subtitle() != null;
        // A framed header icon sets a taller header.
        var framed = customDress.iconFramed() && customDress.icon() != null;
        // A filled header bar in the tip's decor colour.
        var bar = head && customDress.decor().contains(Tip.Decor.BAR);
        var headH = 0;
        var iconX = 0;
        var titleW = 0;
        var badgeW = 0;
        var ropeW = 0;
        java.util.List<String> titleRows = java.util.List.of();
        // Top of the title block when it wraps or has a subtitle under it.
        var rowsTop = 0;
        String subShown = null;
        // A chip rides beside the title only when both are present.
        Atom chip = null;
        var chipBox = 0;
        if (head) {
            if (customDress.titleChip() != null && customDress.title() != null) {
                chip = chip(d, look, customDress.titleChip());
                chipBox = chip.w() + 2 * CHIP_PAD;
            }
            headH = framed ? HEAD_FRAMED
                    : customDress.icon() == null && customDress.subtitle() == null ? HEAD_TEXT
                    : HEAD_WITH_ICON;
            // The title starts after a 20px icon advance, or 26px past a 22px framed icon.
            if (customDress.icon() != null) iconX = framed ? 26 : 20;
            titleW = customDress.title() == null ? 0 : d.styledWidth(customDress.title(), 1);
            badgeW = customDress.badge() == null ? 0 : d.width(customDress.badge()) + 2 * BADGE_PAD;
            var subW = 0;
            if (customDress.subtitle() != null) {
                subShown = d.ellipsize(customDress.subtitle(),
                        Math.max(1, max - iconX));
                subW = d.width(subShown);
            }
            // ropeW is the header's natural width: the icon column, then chip, title and badge
            // with a 6px gap, or the subtitle if that is wider.
            ropeW = iconX + Math.max(chipBox + titleW + (badgeW > 0 ? badgeW + 6 : 0), subW);
            // A long title wraps over up to titleLines() rows.
            if (customDress.title() != null) {
                // Title room leaves out the icon column, the chip, and the badge with 4px of
                // clearance.
                var room = max - iconX - chipBox - (badgeW > 0 ? badgeW + 2 * 2 : 0);
                titleRows = titleRows(d, customDress.title(), Math.max(1, room), customDress.titleLines());
                if (titleRows.size() > 1) {
                    titleW = 0;
                    for (var tr : titleRows) titleW = Math.max(titleW, d.styledWidth(tr, 1));
                    ropeW = iconX + Math.max(chipBox + titleW + (badgeW > 0 ? badgeW + 6 : 0), subW);
                    var blockH = titleRows.size() * PITCH - 2; // 8px caps on the last row
                    // Two title rows make an 18px block plus a pixel above and below, so headH
                    // becomes at least 20 and rowsTop centres the block.
                    headH = Math.max(headH, blockH + 2 * 1);
                    rowsTop = (headH - blockH) / 2;
                }
            }
            // A row for the subtitle, stacked under however many title rows there are.
            if (subShown != null) {
                // The subtitle stacks under at least one title row when there is a title; title
                // plus subtitle is two rows, an 18px block.
                var rowsH = (customDress.title() == null ? 0 : Math.max(1, titleRows.size())) + 1;
                var blockH = rowsH * PITCH - 2;
                headH = Math.max(headH, blockH);
                rowsTop = (headH - blockH) / 2;
            }
            lastInk = headH;
            // Parts start 2px below the header.
            y = headH + 2;
        }
        // Whether no part has been laid out yet; the first text part takes the main text colour.
        var first = !head;
        // End of the top band; -1 means it ends under the first part.
        var band = customDress.decor().contains(Tip.Decor.BAND) && !customDress.parts().isEmpty() && !head ? -1 : 0;

        for (var p : customDress.parts()) {
            if (p instanceof Tip.Text t) {
                // Blank texts add nothing and leave the first-part state and an unresolved band as
                // they were.
                if (t.text().isBlank()) continue;
                var base = first ? look.get(Palette.Role.TEXT) : look.get(Palette.Role.TEXT_SOFT);
                var mid = t.centred() || t.style().align() == TextStyle.Align.CENTER;
                // Centred text is laid out left-aligned and shifted as a block once the layout
                // width is known.
                var ownStyle = mid ? t.style().withAlign(TextStyle.Align.LEFT) : t.style();
                var wrapped = TextLayout.lay(d, RichText.parse(t.text()),
                        max, PITCH, ownStyle);
                // Other alignments are laid out again at the widest line's width, so they align
                // within the text's own block rather than across max.
                if (ownStyle.align() != TextStyle.Align.LEFT) {
                    wrapped = TextLayout.lay(d, RichText.parse(t.text()),
                            wrapped.widest(), PITCH, ownStyle);
                }
                for (var line : wrapped.lines()) {
                    var mark = o.size();
                    var wide = 0;
                    for (var run : line.runs()) {
                        // After the loop, wide is the last run's right edge.
                        wide = run.x() + o.runs(d, look,
                                RichText.ofRuns(java.util.List.of(run.run())),
                                run.x(), y + line.y(), base);
                    }
                    o.centre(mid, mark, wide);
                    cw = Math.max(cw, wide);
                    // A line's ink reaches 8px below its top.
                    lastInk = y + line.y() + 8;
                }
                y += wrapped.height() + PITCH - 8;
            } else if (p instanceof Tip.Line l) {
                var base = look.get(Palette.Role.TEXT);
                var items = atoms(d, look, theme, l.spans(), base);
                var wrap = indent(items, max);
                var rows = wrap(d, items, max, wrap);
                for (var rowI = 0; rowI < rows.size(); rowI++) {
                    var x = rowI == 0 ? 0 : wrap;
                    // Rows holding keycaps get extra room above and below.
                    var bleed = hasCaps(rows.get(rowI));
                    y += bleed ? CAPS_ABOVE : 0;
                    var mark = o.size();
                    var wide = x + o.atoms(rows.get(rowI), x, y);
                    o.centre(l.centred(), mark, wide);
                    cw = Math.max(cw, wide);
                    lastInk = y + 8 + (bleed ? CAPS_BELOW : 0);
                    y += PITCH + (bleed ? CAPS_BELOW : 0);
                }
            } else if (p instanceof Tip.Row r) {
                var base = look.get(Palette.Role.TEXT);
                // The right column gets what is left after a 16px minimum for the left side and a
                // 6px gap, never less than 16.
                var right = rightAtoms(d, look, theme, r.right(), base, Math.max(16, max - 16 - 6));
                var rightWide = 0;
                for (var a : right) rightWide += a.w();
                // The left side gets what the right column leaves, less the 6px gap, with a floor
                // of 16.
                var leftMax = Math.max(16, max - (rightWide > 0 ? rightWide + 6 : 0));
                var left = atoms(d, look, theme, java.util.List.of(r.left()), base);
                var wrap = indent(left, leftMax);
                var rows = wrap(d, left, leftMax, wrap);
                for (var rowI = 0; rowI < rows.size(); rowI++) {
                    var x = rowI == 0 ? 0 : wrap;
                    // The first row also bleeds when the right column holds keycaps, since both
                    // share that line.
                    var bleed = hasCaps(rows.get(rowI)) || (rowI == 0 && hasCaps(right));
                    y += bleed ? CAPS_ABOVE : 0;
                    var wide = x + o.atoms(rows.get(rowI), x, y);
                    if (rowI == 0 && rightWide > 0) {
                        // Right atoms go only on the first row and end flush with the right edge.
                        o.rightAtoms(right, rightWide, y);
                        wide += 6 + rightWide;
                    }
                    cw = Math.max(cw, wide);
                    lastInk = y + 8 + (bleed ? CAPS_BELOW : 0);
                    y += PITCH + (bleed ? CAPS_BELOW : 0);
                }
            } else if (p instanceof Tip.Hint h) {
                var line = InputLine.parse(h.template());
                var wide = line.width();
                var mark = o.size();
                o.add(HINT, 0, y, 0, 0, look.get(h.ink() != null ? h.ink() : Palette.Role.TEXT_SOFT), line, false);
                o.centre(h.centred(), mark, wide);
                cw = Math.max(cw, wide);
                // A hint line's ink reaches 13px down, one short of HINT_PITCH.
                lastInk = y + 13;
                y += HINT_PITCH;
            } else if (p instanceof Tip.Rule rule) {
                var line = look.fill(Palette.Role.LINE);
                // The label width rides above the two style bits.
                var packed = rule.style().ordinal();
                if (!rule.label().isEmpty()) {
                    // Label room leaves 8px of gap and 16px of line.
                    var label = d.ellipsize(rule.label(), Math.max(0, max - 8 - 16));
                    // The gap is sized from one pixel less than the label's advance.
                    var labelW = Math.max(0, d.width(label) - 1);
                    var mark = o.size();
                    o.add(TEXT, 0, y, 0, 0, look.get(Palette.Role.TEXT_SOFT), label, false);
                    o.centre(true, mark, labelW);
                    // The rule runs through the label's middle, with a gap for it.
                    o.add(RULE, 0, y + 4, FULL, packed | labelW << 2, line, null, false);
                    // The layout is made wide enough for the label, its gaps and some line on
                    // either side.
                    cw = Math.max(cw, labelW + 8 + 16);
                    lastInk = y + 8;
                    y += 11;
                } else if (rule.style() == Tip.RuleStyle.ORNAMENT) {
                    // The diamond reaches 2px above and below y + 2, so its ink ends at y + 5.
                    o.add(RULE, 0, y + 2, FULL, packed, line, look.mark(customDress), false);
                    lastInk = y + 5;
                    y += 7 + 1;
                } else {
                    o.add(RULE, 0, y, FULL, packed, line, null, false);
                    lastInk = y + 1;
                    y += 3 + 1;
                }
            } else if (p instanceof Tip.Gap g) {
                y += g.px();
            } else if (p instanceof Tip.Item it) {
                // An item's tooltip lines, the first in the main text colour.
                var lines = itemLines(d, look, it.item());
                for (var i = 0; i < lines.size(); i++) {
                    var base = i == 0 ? look.get(Palette.Role.TEXT) : look.get(Palette.Role.TEXT_SOFT);
                    cw = Math.max(cw, o.runs(d, look, lines.get(i), 0, y, base));
                    lastInk = y + 8;
                    y += PITCH;
                }
            } else if (p instanceof Tip.Custom c) {
                var ph = c.part().height(d);
                cw = Math.max(cw, c.part().width(d));
                o.add(PART, 0, y, 0, 0, 0, c.part(), false);
                lastInk = y + ph;
                y += ph + 2;
            }
            first = false;
            // The band resolves after the first laid-out part, 2px under its ink. If every part is
            // a blank text it stays -1, and Math.max at the end turns that into no band.
            if (band < 0) band = lastInk + 2;
        }

        if (head) {
            // The header widens the layout up to max but never beyond; a longer single title is
            // cut by fitBold.
            cw = Math.max(cw, Math.min(ropeW, max));
            // Single title line: the block top with a subtitle, else centred in the header.
            var titleY = subShown != null ? rowsTop : (headH - 8) / 2;
            // Bar colour, settled first so the title ink can be read against it.
            var inkOf = bar ? look.decorColor(customDress) : 0;
            if (bar && theme == null) {
                // Without a theme the bar is drawn here: one left-anchored and one
                // right-anchored fill.
                o.add(FILL, -2, -2, FULL, headH + 1, inkOf, null, false);
                o.add(FILL, 0, -2, -2, headH + 1, inkOf, null, true);
            }
            if (customDress.icon() != null) {
                if (framed) {
                    // The 22px frame is centred in the header, at 0 unless title rows made the
                    // header taller.
                    var frameY = (headH - HEAD_FRAMED) / 2;
                    var ring = look.decorColor(customDress) != 0 ? look.decorColor(customDress)
                            : look.fill(Palette.Role.LINE);
                    o.add(ICON_FRAME, 0, frameY, 22, 0, ring, null, false);
                    // The art is centred inside the 22px frame.
                    var artX = (HEAD_FRAMED - customDress.icon().width()) / 2;
                    var artY = (HEAD_FRAMED - customDress.icon().height()) / 2;
                    o.add(ICON, artX, frameY + artY, 0, 0, look.get(Palette.Role.TEXT), customDress.icon(), false);
                } else {
                    o.add(ICON, 0, 1, 0, 0, look.get(Palette.Role.TEXT), customDress.icon(), false);
                }
            }
            // Title ink: the tip's own role, then its own colour, then the accent. On a
            // bar it is made readable against the bar colour.
            var ink = customDress.titleInk() != null ? look.get(customDress.titleInk())
                    : customDress.titleRgb() >= 0 ? look.inkOf(customDress.titleRgb())
                    : look.get(Palette.Role.ACCENT);
            // On a bar, a title with no ink of its own starts from the chip ink for the bar colour
            // before readOn adjusts it.
            if (bar) ink = look.readOn(
                    customDress.titleInk() == null && customDress.titleRgb() < 0
                            ? look.chipInk(inkOf) : ink, inkOf);
            if (chip != null) o.atoms(java.util.List.of(chip), iconX, titleRows.size() > 1 ? rowsTop : titleY);
            if (titleRows.size() > 1) {
                for (var i = 0; i < titleRows.size(); i++)
                    o.add(TEXT, iconX + chipBox, rowsTop + i * PITCH, 0, 1, ink, titleRows.get(i), false);
            } else if (customDress.title() != null) {
                // Bold title, cut with dots when it overruns the room left by the badge.
                var titleRoom = cw - iconX - chipBox - (badgeW > 0 ? badgeW + 2 * 2 : 0);
                var title = titleW <= titleRoom ? customDress.title() : fitBold(d, customDress.title(), titleRoom);
                o.add(TEXT, iconX + chipBox, titleY, 0, 1, ink, title, false);
            }
            if (subShown != null) {
                var soft = look.get(Palette.Role.TEXT_SOFT);
                // The subtitle sits one PITCH below each title row, or on the title line when
                // there is no title.
                o.add(TEXT, iconX, titleY + PITCH * (customDress.title() == null ? 0 : Math.max(1, titleRows.size())),
                        0, 0, bar ? look.readOn(soft, inkOf) : soft, subShown, false);
            }
            if (badgeW > 0) {
                // Badge pill, right-anchored: its own fill, else a neutral section fill.
                var filled = customDress.badgeFill() != null || customDress.badgeFillRgb() >= 0;
                var pill = customDress.badgeFill() != null ? look.chipFill(customDress.badgeFill())
                        : customDress.badgeFillRgb() >= 0 ? customDress.badgeFillRgb() | 0xFF000000
                        : look.fill(Palette.Role.SECTION);
                // The pill starts badgeW from the right edge and runs to it, from 2px above the
                // title line to 9 below.
                o.add(FILL, badgeW, titleY - 2, 0, titleY + 9, pill, null, true);
                var badgeInk = customDress.badgeInk() != null ? look.role(customDress.badgeInk(), pill)
                        : filled ? look.chipInk(pill)
                        : look.role(Palette.Role.TEXT_SOFT, pill);
                // The badge text sits BADGE_PAD in from the pill's left edge.
                o.add(TEXT, badgeW - 3, titleY, 0, 0, badgeInk, customDress.badge(), true);
            }
        }

        // Centre lines and segments in their packed column.
        o.applyCentring(cw);
        // A header with a band or bar ends the band just under the header.
        if (head && (customDress.decor().contains(Tip.Decor.BAND) || bar)) band = headH + 2;
        // With a bar, the band recolouring is skipped.
        if (band > 0 && !bar) o.onBand(band, look, look.bandFace(look.decorColor(customDress)));
        // Room for the corner mark below the parts.
        var markBelow = look.markRoom(customDress);
        // Height runs to the last ink plus corner-mark room; a trailing gap or part spacing adds
        // nothing.
        return new TipLayout(customDress, theme, d.pixelScale(), look, cw, lastInk + markBelow, Math.max(0, band), o);
    }

    /**
     * Draws a rule from {@code from} to {@code to} at {@code y}. {@code packed} holds
     * the style ({@link Tip.RuleStyle#ordinal()}) in the two low bits and the label
     * width above; a labelled rule leaves a centred gap for the label.
     */
    private static void rule(Draw d, int from, int y, int to, int packed, int color, Integer mark) {
        // The style ordinal is read from the two low bits, so this packing only holds while
        // RuleStyle has at most four constants.
        var kind = Tip.RuleStyle.values()[packed & 3];
        var labelW = packed >>> 2;
        var dashed = kind == Tip.RuleStyle.DASHED;
        if (kind == Tip.RuleStyle.ORNAMENT) {
            var cx = from + (to - from) / 2;
            // A small diamond at the centre, with the line fading toward it on each side.
            var m = mark == null ? color : mark;
            // Five rows of widths 1, 3, 5, 3, 1 form a diamond centred on (cx, y).
            d.fill(cx, y - 2, cx + 1, y - 1, m);
            d.fill(cx - 1, y - 1, cx + 2, y, m);
            d.fill(cx - 2, y, cx + 3, y + 1, m);
            d.fill(cx - 1, y + 1, cx + 2, y + 2, m);
            d.fill(cx, y + 2, cx + 1, y + 3, m);
            // The diamond covers cx - 2 to cx + 2, and the lines stop short of it on both sides.
            fading(d, from, cx - 4, y, color, true);
            fading(d, cx + 5, to, y, color, false);
        } else if (labelW > 0) {
            // wing is where the label's gap starts; the line stops 4px before it and resumes 4px
            // after the label.
            var wing = from + (to - from - labelW) / 2;
            DividerComponent.line(d, from, wing - 4, y, color, dashed);
            DividerComponent.line(d, wing + labelW + 4, to, y, color, dashed);
        } else {
            DividerComponent.line(d, from, to, y, color, dashed);
        }
    }

    // A one-pixel line that fades to fully transparent at its outer end.
    private static void fading(Draw d, int from, int to, int y, int color, boolean fadeLeft) {
        var n = to - from;
        if (n <= 0) return;
        // The fade is at most FADE pixels and at most half the line, so a 30px line fades over
        // 15px and is solid for 15.
        var span = Math.min(FADE, n / 2);
        // Only alpha ramps; the colour stays the same.
        var clear = color & 0x00FFFFFF;
        if (fadeLeft) {
            d.gradient(from, y, from + span, y + 1, clear, color, clear, color);
            d.fill(from + span, y, to, y + 1, color);
        } else {
            d.fill(from, y, to - span, y + 1, color);
            d.gradient(to - span, y, to, y + 1, color, clear, color, clear);
        }
    }

    // --- row metrics -------------------------------------------------------
    // A measured inline unit: a word, a space, an icon, a chip, or keycaps.
    private record Atom(int kind, String text, int style, int color, Object obj, int w) {
    }

    // Splits spans into atoms: icons, chips, and the words and spaces of text. A URL
    // shows as its short underlined label.
    private static java.util.List<Atom> atoms(Draw d, ItemTipLook look,
                                              dev.jalvatia.minuit.theme.Theme theme,
                                              java.util.List<dev.jalvatia.minuit.widget.Span> spans, int base) {
        var out = new java.util.ArrayList<Atom>();
        for (var s : spans) {
            if (s.isIcon()) {
                out.add(icon(s, look, theme, base));
                // An icon span's text follows the icon as its own word atom in the base ink.
                if (!s.text().isEmpty())
                    out.add(new Atom(WORD, s.text(), s.style(), base, null,
                            d.styledWidth(s.text(), s.style())));
                continue;
            }
            if (s.isChip()) {
                out.add(chip(d, look, s));
                continue;
            }
            var ink = ink(look, s, base);
            var r = s.text();
            for (var i = 0; i < r.length(); ) {
                var space = r.charAt(i) == ' ';
                var j = i;
                while (j < r.length() && r.charAt(j) == ' ' == space) j++;
                // Only a non-space run can start a link. The link may end inside the run, and the
                // rest is read as the next token.
                var end = space ? -1 : RichText.urlEnd(r, i);
                if (end > 0) {
                    var shown = RichText.shortLabel(r.substring(i, end));
                    // Style bit 4 is added on top of the span's own style for the link label.
                    var style = s.style() | 4;
                    out.add(new Atom(WORD, shown, style,
                            look.get(Palette.Role.LINK), null, d.styledWidth(shown, style)));
                    j = end;
                } else {
                    var text = r.substring(i, j);
                    out.add(new Atom(space ? SPACE : WORD, text, s.style(), ink, null, d.styledWidth(text, s.style())));
                }
                i = j;
            }
        }
        return out;
    }

    // Inline icon atom: keycaps take their own width; themed icons resolve against the
    // theme, dimmed icons keep the base ink.
    private static Atom icon(Span s, ItemTipLook look, dev.jalvatia.minuit.theme.Theme theme, int base) {
        if (s.icon() instanceof InlineKeys k)
            return new Atom(A_KEYS, "", 0, base, k.line, k.width() + 1);
        var icon = s.icon() instanceof ThemedIcon t ? t.in(theme) : s.icon();
        // An own colour wins. A role applies only to an icon that is not dimmed; otherwise the
        // base ink is used.
        var ink = s.ownColour() ? look.inkOf(s.rgb())
                : s.role() != null && !s.dimmed() ? look.get(s.role()) : base;
        // Inline icons take 8px plus a 1px gap. The dim flag travels in the style slot and becomes
        // the op's b.
        return new Atom(A_ICON, "", s.dimmed() ? 1 : 0, ink, icon, 8 + 1);
    }

    // A row holding keycaps needs extra vertical room.
    private static boolean hasCaps(java.util.List<Atom> row) {
        for (var a : row) if (a.kind() == A_KEYS) return true;
        return false;
    }

    // A text chip: a filled pill with ink readable on it; dimmed chips use faint ink.
    private static Atom chip(Draw d, ItemTipLook look, Span s) {
        var pill = s.ownColour()
                ? s.rgb() | 0xFF000000
                : look.chipFill(s.dimmed() ? null : s.chip());
        var ink = s.dimmed() ? look.role(Palette.Role.TEXT_FAINT, pill)
                : look.chipInk(pill);
        return new Atom(A_CHIP, s.text(), s.style(), ink, pill,
                d.styledWidth(s.text(), s.style()) + 2 * 2 - 1);
    }

    // Continuation rows hang under the leading non-text atoms, when those take at
    // most half the width.
    private static int indent(java.util.List<Atom> atoms, int max) {
        var x = 0;
        var lead = false;
        for (var a : atoms) {
            // Leading spaces count toward the hang but do not create one on their own. With no
            // word at all, x is the whole line's width.
            if (a.kind() == WORD) break;
            lead |= a.kind() != SPACE;
            x += a.w();
        }
        // Continuation rows hang only when the lead holds an icon, chip or keycaps and takes at
        // most half the width. For example, an icon of 9 plus a space of 3 hangs rows by 12 once
        // max is at least 24.
        return lead && x <= max / 2 ? x : 0;
    }

    // Breaks atoms into rows of at most width; rows after the first hang by hang.
    private static java.util.List<java.util.List<Atom>> wrap(Draw d, java.util.List<Atom> items,
                                                             int width, int hang) {
        // Words wider than a whole row are split into pieces that fit.
        var room = Math.max(16, width - hang);
        var pieces = new java.util.ArrayList<Atom>(items.size());
        var kinds = new java.util.ArrayList<Integer>(items.size());
        for (var a : items) {
            // Words that fit, non-words and one-character words pass through unsplit.
            if (a.kind() != WORD || a.w() <= room || a.text().length() <= 1) {
                pieces.add(a);
                kinds.add(a.kind() == SPACE ? SPACE : WORD);
                continue;
            }
            var s = a.text();
            while (!s.isEmpty()) {
                var n = 1;
                while (n < s.length() && d.styledWidth(s.substring(0, n + 1), a.style()) <= room) n++;
                var head = s.substring(0, n);
                s = s.substring(n);
                // Break kind 2 marks a split piece; consecutive pieces get an empty break between them.
                if (!pieces.isEmpty() && kinds.get(kinds.size() - 1) == 2) {
                    // This zero-width space lets the breaker end a row between two pieces of the
                    // same word.
                    pieces.add(new Atom(SPACE, "", 0, a.color(), null, 0));
                    kinds.add(SPACE);
                }
                pieces.add(new Atom(WORD, head, a.style(), a.color(), null, d.styledWidth(head, a.style())));
                kinds.add(2);
            }
        }
        var w = new int[pieces.size()];
        var kindArr = new int[pieces.size()];
        for (var i = 0; i < w.length; i++) {
            w[i] = pieces.get(i).w();
            kindArr[i] = kinds.get(i);
        }
        // The hanging indent is width minus room, which equals hang unless the 16px floor on room
        // took over.
        var style = dev.jalvatia.minuit.widget.TextStyle.DEFAULT.withHangingIndent(width - room);
        var spans = TextLayout.breakItems(w, kindArr, width, style);
        var rows = new java.util.ArrayList<java.util.List<Atom>>();
        // Each break span is a [start, end) range into pieces.
        for (var span : spans) rows.add(new java.util.ArrayList<>(pieces.subList(span[0], span[1])));
        return rows;
    }

    // Right column of a double-ended row: plain text shrinks to what is left of the budget.
    private static java.util.List<Atom> rightAtoms(Draw d, ItemTipLook look,
                                                   dev.jalvatia.minuit.theme.Theme theme,
                                                   java.util.List<Span> spans, int base, int room) {
        var out = new java.util.ArrayList<Atom>(spans.size());
        var remaining = room;
        for (var s : spans) {
            Atom atom;
            if (s.isIcon()) {
                atom = icon(s, look, theme, base);
                if (!s.text().isEmpty()) {
                    // An icon span with text adds the icon now and its text right after, unshrunk.
                    out.add(atom);
                    remaining -= atom.w();
                    atom = new Atom(WORD, s.text(), s.style(), base, null, d.styledWidth(s.text(), s.style()));
                }
            } else if (s.isChip()) {
                atom = chip(d, look, s);
            } else {
                // Only plain text shrinks; icons and chips keep their width. Once the budget is
                // spent, text is ellipsized to zero room.
                var shown = d.ellipsize(s.text(), Math.max(0, remaining));
                atom = new Atom(WORD, shown, s.style(), ink(look, s, base), null, d.styledWidth(shown, s.style()));
            }
            out.add(atom);
            remaining -= atom.w();
        }
        return out;
    }

    private static int ink(ItemTipLook look, Span span, int fallback) {
        if (span.role() != null) return look.get(span.role());
        return look.inkOf(span.rgb());
    }

    private static RichText spans(ItemTipLook look,
                                  java.util.List<dev.jalvatia.minuit.widget.Span> spans, int fallback) {
        var runs = new java.util.ArrayList<RichText.Run>(spans.size());
        for (var s : spans) {
            var ink = ink(look, s, fallback);
            runs.add(new RichText.Run(s.text(), ink, s.style(), null));
        }
        return RichText.ofRuns(runs);
    }

    private static java.util.List<RichText> itemLines(Draw d, ItemTipLook look, ItemView item) {
        var out = new java.util.ArrayList<RichText>();
        var lines = d.itemTip(item);
        // When no tooltip lines come back, the item's name stands alone; an empty name yields no
        // lines.
        if (lines != null) {
            for (var i = 0; i < lines.size(); i++) {
                var base = i == 0 ? look.get(Palette.Role.TEXT) : look.get(Palette.Role.TEXT_SOFT);
                out.add(spans(look, lines.get(i), base));
            }
        } else {
            var name = ItemArt.name(item);
            if (!name.isEmpty()) out.add(RichText.parse(name));
        }
        return out;
    }

    /* Wraps a bold title into at most lines rows. Falls back to a single line when the
     * title already fits or only one line is allowed. */
    public static java.util.List<String> titleRows(Draw d, String title, int room, int lines) {
        // A title that fits, or a limit of one line, comes back whole even when wider than room.
        if (d.styledWidth(title, 1) <= room || lines <= 1) return java.util.List.of(title);
        var rows = new java.util.ArrayList<String>();
        var style = dev.jalvatia.minuit.widget.TextStyle.DEFAULT.withMaxLines(lines);
        // The title is trimmed and laid out bold (style 1) at PITCH.
        for (var row : TextLayout.lay(d, title.trim(), 1, room, PITCH, style).lines()) rows.add(row.plain());
        return rows;
    }

    // Cuts a bold title to fit room, ending it with dots.
    private static String fitBold(Draw d, String text, int room) {
        var ellipsis = "...";
        var n = text.length();
        while (n > 0 && d.styledWidth(text.substring(0, n) + ellipsis, 1) > room) n--;
        return n == 0 ? "" : text.substring(0, n) + ellipsis;
    }

    // Parallel builder lists, frozen to primitives once measured.
    private static final class Ops {
        public final java.util.List<Integer> kind = new java.util.ArrayList<>();
        public final java.util.List<Integer> xs = new java.util.ArrayList<>();
        public final java.util.List<Integer> ys = new java.util.ArrayList<>();
        public final java.util.List<Integer> as = new java.util.ArrayList<>();
        public final java.util.List<Integer> bs = new java.util.ArrayList<>();
        public final java.util.List<Integer> colors = new java.util.ArrayList<>();
        public final java.util.List<Object> objs = new java.util.ArrayList<>();
        // Right-anchored ops store their offset from the right in xs and are flagged here.
        final java.util.List<Boolean> right = new java.util.ArrayList<>();
        /**
         * Centred segments stored as {first op, end op, width}.
         */
        final java.util.List<int[]> centred = new java.util.ArrayList<>();

        int size() {
            return kind.size();
        }

        // A centred segment records its op range and width; applyCentring shifts it
        // once the layout width is known.
        void centre(boolean on, int mark, int wide) {
            // If nothing was added after mark, no segment is recorded.
            if (on && mark < size()) centred.add(new int[]{mark, size(), wide});
        }

        /* Text and hints starting above the band's end take ink readable on the band;
         * labels on a pill keep theirs. */
        void onBand(int bottom, ItemTipLook look, int band) {
            for (var i = 0; i < size(); i++) {
                var k = kind.get(i);
                // A pill label is recognised only by coming directly after a FILL op. Chip and
                // badge code must therefore add the pill fill immediately before its label.
                var onPill = i > 0 && kind.get(i - 1) == FILL;
                if ((k == TEXT || k == HINT) && !onPill && ys.get(i) < bottom)
                    colors.set(i, look.readOn(colors.get(i), band));
            }
        }

        void applyCentring(int packed) {
            for (var seg : centred) {
                // Each segment moves right by half the spare width and never moves left. With cw =
                // 100 and a 60px segment, every op in it shifts 20px.
                var shift = Math.max(0, (packed - seg[2]) / 2);
                for (var i = seg[0]; i < seg[1]; i++) {
                    // Right-anchored ops keep their place.
                    if (right.get(i)) continue;
                    xs.set(i, xs.get(i) + shift);
                    // FULL ends already reach the layout width and stay put.
                    if (kind.get(i) == FILL && as.get(i) != FULL) as.set(i, as.get(i) + shift);
                }
            }
        }

        // Places a row left to right from x and returns its width.
        int atoms(java.util.List<Atom> items, int x, int top) {
            var x2 = x;
            for (var a : items) {
                place(a, x2, top, false);
                x2 += a.w();
            }
            return x2 - x;
        }

        // Places a right-anchored row starting right pixels from the right edge.
        void rightAtoms(java.util.List<Atom> items, int right, int top) {
            // The first atom starts right pixels from the right edge, and each following one moves
            // toward that edge, so the row ends flush with it.
            var x = right;
            for (var a : items) {
                place(a, x, top, true);
                x -= a.w();
            }
        }

        private void place(Atom a, int x, int top, boolean right) {
            switch (a.kind()) {
                // The dim flag rides in b.
                case A_ICON -> add(HALF_ICON, x, Draw.iconTop(top, 8), 0, a.style(), a.color(), a.obj(), right);
                // A chip: its pill, then its label 2px in.
                case A_CHIP -> {
                    // The pill runs from one pixel above the text line to 9 below. A
                    // right-anchored pill stores its end as start minus width, which becomes start
                    // plus width once offsets turn absolute.
                    add(FILL, x, top - 1, x + (right ? -a.w() : a.w()), top + 9, (Integer) a.obj(), null, right);
                    add(TEXT, x + (right ? -2 : 2), top, 0, a.style(), a.color(), a.text(), right);
                }
                // Keycaps sit 3px above the text line.
                case A_KEYS -> add(HINT, x, top - 3, 0, 0, a.color(), a.obj(), right);
                default -> add(TEXT, x, top, 0, a.style(), a.color(), a.text(), right);
            }
        }

        void add(int kind, int x, int y, int a, int b, int color, Object obj, boolean right) {
            this.kind.add(kind);
            this.xs.add(x);
            this.ys.add(y);
            this.as.add(a);
            this.bs.add(b);
            this.colors.add(color);
            this.objs.add(obj);
            this.right.add(right);
        }

        // Adds one text op per run and returns the line's width.
        int runs(Draw d, ItemTipLook look, RichText row, int x, int y, int base) {
            var pen = x;
            for (var run : row.runs()) {
                // Colour 0 takes the line's base ink.
                var color = run.color() == 0 ? base : look.inkOf(run.color());
                add(TEXT, pen, y, 0, run.style(), color, run.text(), false);
                pen += d.styledWidth(run.text(), run.style());
            }
            return pen - x;
        }
    }
}
