package dev.jalvatia.minuit.draw;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.Internal;
import dev.jalvatia.minuit.MotionStyle;
import dev.jalvatia.minuit.internal.DrawStats;
import dev.jalvatia.minuit.internal.GuiPart;
import dev.jalvatia.minuit.internal.ImageSource;
import dev.jalvatia.minuit.internal.Inspector;
import dev.jalvatia.minuit.internal.LayoutFindings;
import dev.jalvatia.minuit.internal.Masks;
import dev.jalvatia.minuit.internal.Redraw;
import dev.jalvatia.minuit.theme.Skin;
import dev.jalvatia.minuit.theme.Theme;
import dev.jalvatia.minuit.theme.Themes;
import dev.jalvatia.minuit.widget.BaseComponent;
import dev.jalvatia.minuit.widget.CutTips;
import dev.jalvatia.minuit.widget.Ink;
import dev.jalvatia.minuit.widget.OverlayLayer;
import dev.jalvatia.minuit.widget.Span;
import dev.jalvatia.minuit.widget.TextLayout;
import dev.jalvatia.minuit.widget.TextStyle;
import dev.jalvatia.minuit.widget.Tip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

/**
 * The drawing sink widgets render through.
 *
 * <p>Coordinates are in the current pose, as set up by [push]; [atX], [atY] and
 * [atScale] track where that pose lands on the surface.</p>
 */
public abstract class Draw {

    protected static final int TOOLTIP_WIDTH = 190;

    /** The suffix that marks cut text. */
    public static final String ELLIPSIS = "...";

    /** The theme this draw paints from; null falls back to the default theme. */
    private Theme theme;

    /** See [onFace]. */
    private boolean onFace;

    public Theme theme() {
        // A null theme is never stored in place of the default. Clearing it with useTheme(null)
        // brings back the default theme.
        return theme != null ? theme : Themes.defaultTheme();
    }

    /** Replaces the theme for this draw, returning the previous (save/restore pair). */
    public Theme useTheme(Theme theme) {
        // Callers keep the returned value and pass it back once they are done. That way nested
        // theme changes unwind in order.
        Theme before = this.theme;
        this.theme = theme;
        return before;
    }

    /** Whether this draw paints on a face. */
    public boolean onFace() { return onFace; }

    /** As [#onFace]. Returns the previous value, for a save/restore pair. */
    public boolean onFace(boolean onFace) {
        boolean before = this.onFace;
        this.onFace = onFace;
        return before;
    }

    /** One filled axis-aligned rectangle in current-pose coordinates. */
    protected abstract void rect(int x0, int y0, int x1, int y1, int argb);

    /** Unstyled single-line text at a point in current-pose coordinates. */
    protected abstract void string(String text, int x, int y, int argb);

    /** Width of [text] in pixels under the current glyph metrics. */
    public abstract int width(String text);

    /** Whether this surface is live. */
    public boolean partActive = true;

    /** The skin parts cut their grooves with; null when unset. */
    public Skin cascadeSkin;

    /** A part's hover mix (0..1). */
    public float partHover;
    // ─── cut tooltips ───────────────────────────────────────────────────────────────────────────
    //
    // A [#text] whose string ends in `"..."` is a CUT label; its full text is what was registered
    // for it through [#ellipsize] or [#cutOf].

    /** The per-surface cut-tooltip batch; null keeps cut tips unbooked. */
    public CutTips cuts;

    /** Muting depth: above 0, cut text is neither scrolled nor noted. */
    public int cutsMuted;

    /** Turns off cut scrolling and cut tips. */
    public boolean cutsOff;

    /** The component being painted; its motion drives cut scrolling and it owns the child clips it opens. */
    public BaseComponent cutComponent;

    /** Whether the pointer is over the cut text being painted, so it scrolls without a pointer test. */
    public boolean cutHovered;

    /** Shown cut text to its full text; LRU-bounded to 512 entries. */
    private static final Map<String, String> CUTS = new java.util.LinkedHashMap<>(64, 0.75f, true) {
        // The map is built in access order (the third constructor argument is true), so a get also
        // moves its entry to the youngest end. Past 512 entries, the least recently shown cut
        // loses its full text and its tip.
        @Override protected boolean removeEldestEntry(java.util.Map.Entry<String, String> eldest) {
            return size() > 512;
        }
    };

    /** Paints an item by id at a point; nothing by default. */
    public void item(String itemId, int x, int y) {
    }

    /** Paints `item` at a point; nothing by default. */
    public void item(ItemView item, int x, int y) {
    }

    /** Paints an item's count tag over its slot when the count is above one. */
    public void itemDecorations(ItemView item, int x, int y) {
        // A count of 0 or 1 passes null, which paints no tag at all.
        itemDecorations(item, x, y, item.count() <= 1 ? null : Integer.toString(item.count()));
    }

    /**
     * As {@link #itemDecorations(ItemView, int, int)} but with an explicit
     * pre-formatted tag, painted shadow first at the slot's bottom right.
     */
    public void itemDecorations(ItemView item, int x, int y, String count) {
        if (count == null || count.isEmpty()) return;
        // The tag is right-aligned to x + 17. With a count "12" of width 11, it starts at x + 6.
        int left = x + 17 - width(count);
        int shadow = faded(0xFF3F3F3F);
        // Only the shadow's faded alpha is tested. Both layers share the same draw alpha, so if
        // the shadow fades out, so does the front text.
        if (!readable(shadow)) return;
        string(count, left + 1, y + 10, shadow);
        string(count, left, y + 9, faded(0xFFFFFFFF));
    }

    /** Shows an item's hover tooltip, returning whether it did; false by default. */
    public boolean itemTooltip(ItemView item, int mx, int my) {
        return false;
    }

    /** Paints a [Tip], returning whether it did; false by default. EXPERIMENTAL. */
    @Incubating
    public boolean tip(Tip tip, int mx, int my, Theme theme, Box area) {
        return false;
    }

    /** Rows a surface shows for an item's tooltip, or null. EXPERIMENTAL. */
    @Incubating
    public List<List<Span>> itemTip(ItemView item) {
        return null;
    }

    /** Paints sprite `sprite` of atlas `atlas` stretched into the box, through [#image]. */
    public void sprite(String atlas, String sprite, int x, int y, int w, int h, float alpha) {
        image(SpriteIcon.file(atlas, sprite), x, y, w, h, w, h, alpha);
    }

    /** Paints `view` as an entity in the box; true when it did. */
    public boolean entity(EntityView view, int x0, int y0, int x1, int y1, float yaw, float pitch) {
        return EntitySketch.draw(this, view, x0, y0, x1, y1, yaw, pitch);
    }

    /** The raw pixels of a texture, or null where the surface keeps none. */
    public ImageSource.Pixels texels(String texture) {
        return null;
    }

    /** Paints a ring arc through [RingArt]. EXPERIMENTAL. */
    @Incubating
    public final void ring(int cx, int cy, int radius, int thickness,
                           double startDeg, double sweepDeg, int argb) {
        RingArt.draw(this, cx, cy, radius, thickness, startDeg, sweepDeg, 0, 0, argb);
    }

    /** As [#ring], dashed `on`/`off`. EXPERIMENTAL. */
    @Incubating
    public final void ringDashed(int cx, int cy, int radius, int thickness,
                                 double startDeg, double sweepDeg, int on, int off, int argb) {
        RingArt.draw(this, cx, cy, radius, thickness, startDeg, sweepDeg, on, off, argb);
    }

    /** A straight solid line `width` pixels thick. EXPERIMENTAL. */
    @Incubating
    public void line(int x0, int y0, int x1, int y1, int width, int argb) {
        stroke(x0, y0, x1, y1, width, 0, 0, 0f, argb);
    }

    /** A straight line with sub-pixel endpoints and width, painted as one turned rect where the surface can, else as a [#line]. EXPERIMENTAL. */
    @Incubating
    public final void segment(float x0, float y0, float x1, float y1, float width, int argb) {
        // The turned path only runs for a positive width on a surface that draws segments. Any
        // other width falls through and still draws at least a one-pixel line.
        if (!(width <= 0f) && drawsSegments() && rotatedRect(x0, y0, x1, y1, width, faded(argb))) {
            if (DrawStats.ENABLED && DrawStats.target == this) DrawStats.fills++;
            return;
        }
        // The fallback passes the unfaded ink, because fill fades it once inside stroke.
        line(Math.round(x0), Math.round(y0), Math.round(x1), Math.round(y1), Math.max(1, Math.round(width)), argb);
    }

    /** Paints `count` segments: five floats `x0,y0,x1,y1,width` each in `coords`, one ink each in `inks`; batched through [#turnedRects] where the surface can. EXPERIMENTAL. */
    @Incubating
    public final void segments(float[] coords, int[] inks, int count) {
        if (count > 1 && drawsSegments()) {
            // The buffer only grows, to the larger of count and double its old size, and is reused
            // across calls.
            if (fadedInks.length < count) {
                fadedInks = new int[Math.max(count, fadedInks.length * 2)];
            }
            for (int i = 0; i < count; i++) {
                fadedInks[i] = faded(inks[i]);
            }
            // If the surface refuses the batch, every segment is repainted one by one from the
            // original inks. Each call to segment fades its own ink.
            if (turnedRects(coords, fadedInks, count)) {
                if (DrawStats.ENABLED && DrawStats.target == this) {
                    DrawStats.fills += count;
                }
                return;
            }
        }
        // This loop also covers count 0 or 1 and surfaces without segment support. The coordinates
        // are read five floats per segment.
        for (int i = 0, at = 0; i < count; i++, at += 5) {
            segment(coords[at], coords[at + 1], coords[at + 2], coords[at + 3], coords[at + 4], inks[i]);
        }
    }

    /** Reused buffer for [#segments]' faded inks. */
    private int[] fadedInks = new int[0];

    /** Paints a batch of already-faded segments; false when the surface cannot. EXPERIMENTAL. */
    @Incubating
    protected boolean turnedRects(float[] coords, int[] inks, int count) {
        return false;
    }

    /** Whether this surface paints [#segment] as turned rects. */
    @Incubating
    public boolean drawsSegments() { return false; }

    /** One turned rect of `width` from the point to the far point, painted as a unit rect under a turned pose. Reports whether it did. EXPERIMENTAL. */
    @Incubating
    protected boolean rotatedRect(float x0, float y0, float x1, float y1, float width, int argb) {
        // Segments shorter than 0.001 have no direction, so they return false and fall back to the
        // integer line.
        float dx = x1 - x0, dy = y1 - y0;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < 0.001f) return false;
        // half is the half width divided by the length, so (dy, -dx) * half is a normal exactly
        // width/2 long. Example: from (0,0) to (10,0) at width 4, len is 10 and half is 0.2. The
        // origin is (0,-2), and the unit rect scaled 10 by 4 covers y -2..2.
        float half = width / 2f / len;
        // Origin half the width to one side of the start point; the unit rect scales to length by width.
        if (!pushTurned(x0 + dy * half, y0 - dx * half, (float) Math.atan2(dy, dx), len, width)) return false;
        rect(0, 0, 1, 1, argb);
        popPose();
        return true;
    }

    /** Pushes a turned and scaled pose, closed by [#popPose]; false when the surface cannot. */
    protected boolean pushTurned(float x, float y, float radians, float sx, float sy) {
        return false;
    }

    /** As [#pushTurned], for callers outside the draw. Not design API. */
    @Internal
    public final boolean pushTurnedPose(float x, float y, float radians, float sx, float sy) {
        return pushTurned(x, y, radians, sx, sy);
    }

    /** Restores the turned pose the paired [#pushTurnedPose] opened. */
    @Internal
    public final void popTurned() {
        popPose();
    }

    /** As [#line], dashed: `on` pixels on, `off` off, starting at `phase`. EXPERIMENTAL. */
    @Incubating
    public void dashedLine(int x0, int y0, int x1, int y1, int width, int on, int off, float phase, int argb) {
        stroke(x0, y0, x1, y1, width, Math.max(1, on), Math.max(0, off), phase, argb);
    }

    /** As [#line] through the first `count` vertices, closed when asked. EXPERIMENTAL. */
    @Incubating
    public void polyline(int[] xs, int[] ys, int count, boolean closed, int width, int argb) {
        int n = Math.min(count, Math.min(xs.length, ys.length));
        for (int i = 0; i + 1 < n; i++)
            line(xs[i], ys[i], xs[i + 1], ys[i + 1], width, argb);
        if (closed && n > 2) line(xs[n - 1], ys[n - 1], xs[0], ys[0], width, argb);
    }

    /**
     * The one painted line ([#line]/[#dashedLine]): a Bresenham walk whose consecutive dabs along
     * the major axis merge into one fill per run. Dashed only when both `dashOn` and `dashOff`
     * are positive; dab `i` sits at `phase + i * length / steps` along the dash pattern.
     */
    private void stroke(int x0, int y0, int x1, int y1, int width,
                        int dashOn, int dashOff, float phase, int color) {
        // A zero or negative width paints nothing. off centres the pen on the path: width 3 gives
        // off 1, so a dab at x covers x-1..x+2.
        if (width <= 0) return;
        boolean dashed = dashOn > 0 && dashOff > 0;
        // If the line is not dashed, period is never used to wrap the phase or to test dabs.
        int period = dashOn + dashOff;
        // A non-finite phase starts at zero; a negative one wraps into the period.
        if (!Float.isFinite(phase)) phase = 0f;
        else if (phase < 0f && dashed) phase = phase % period + period;
        int dx = Math.abs(x1 - x0), dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1;
        boolean xMajor = dx >= dy;
        int steps = Math.max(dx, dy);
        // per is the distance along the line covered by one step. For dx 3 and dy 4 there are 4
        // steps of 1.25 each, so the dash pattern follows true length rather than the major-axis
        // count.
        float per = steps == 0 ? 0f : (float) Math.hypot(dx, dy) / steps;
        int off = width / 2;
        int err = dx - dy;
        int x = x0, y = y0;
        boolean open = false;
        int rx0 = 0, ry0 = 0, rx1 = 0, ry1 = 0;
        // The loop runs steps + 1 times, so both endpoints are dabbed. A zero-length line paints
        // one width-by-width square.
        for (int i = 0; i <= steps; i++) {
            boolean on = !dashed || (phase + i * per) % period < dashOn;
            // The run ends at a gap or where the walk steps across the minor axis.
            if (open && (!on || (xMajor ? y != ry1 : x != rx1))) {
                fill(Math.min(rx0, rx1) - off, Math.min(ry0, ry1) - off,
                        Math.max(rx0, rx1) - off + width, Math.max(ry0, ry1) - off + width, color);
                open = false;
            }
            if (on) {
                // A run keeps its first and latest dab. Their bounding box, widened by the pen,
                // becomes one fill instead of one per pixel.
                if (!open) { rx0 = x; ry0 = y; open = true; }
                rx1 = x; ry1 = y;
            }
            int e2 = 2 * err;
            if (e2 > -dy) { err -= dy; x += sx; }
            if (e2 < dx) { err += dx; y += sy; }
        }
        // The last open run is only flushed after the loop, because the loop flushes only on a gap
        // or a minor-axis step.
        if (open) {
            fill(Math.min(rx0, rx1) - off, Math.min(ry0, ry1) - off,
                    Math.max(rx0, rx1) - off + width, Math.max(ry0, ry1) - off + width, color);
        }
    }

    /** A four-corner gradient with the draw's alpha folded into each corner ([#faded]). */
    public final void gradient(int x0, int y0, int x1, int y1,
                               int topLeft, int topRight, int bottomLeft, int bottomRight) {
        // An empty or inverted box paints nothing and is not counted in the stats.
        if (x1 <= x0 || y1 <= y0) return;
        if (DrawStats.ENABLED && DrawStats.target == this) {
            DrawStats.gradients++;
        }
        shaded(x0, y0, x1, y1,
                faded(topLeft), faded(topRight), faded(bottomLeft), faded(bottomRight));
    }

    /**
     * Paints an already-faded gradient: one [#vertical] when only the vertical varies, a turned
     * [#vertical] when only the horizontal varies and the surface can turn, else one
     * [#vertical] strip per column.
     */
    protected void shaded(int x0, int y0, int x1, int y1,
                          int topLeft, int topRight, int bottomLeft, int bottomRight) {
        if (topLeft == topRight && bottomLeft == bottomRight) {
            vertical(x0, y0, x1, y1, topLeft, bottomLeft);
            return;
        }
        // Turned a quarter to the left about the bottom-left corner, so the vertical gradient runs left to right.
        if (topLeft == bottomLeft && topRight == bottomRight
                && pushTurned(x0, y1, -1.5707964f, 1f, 1f)) {
            vertical(0, 0, y1 - y0, x1 - x0, topLeft, topRight);
            popPose();
            return;
        }
        int w = x1 - x0;
        for (int col = 0; col < w; col++) {
            // u runs 0 at the left column and 1 at the right, so w = 3 gives 0, 0.5 and 1. A
            // one-column box uses only the left colours.
            float u = w == 1 ? 0f : (float) col / (w - 1);
            vertical(x0 + col, y0, x0 + col + 1, y1,
                    Shapes.mix(topLeft, topRight, u), Shapes.mix(bottomLeft, bottomRight, u));
        }
    }

    /** One filled rect with the draw's alpha folded in; empty rects paint nothing. */
    public final void fill(int x0, int y0, int x1, int y1, int argb) {
        if (x1 <= x0 || y1 <= y0) return;
        if (DrawStats.ENABLED && DrawStats.target == this) {
            DrawStats.fills++;
        }
        // The inspector records the ink as given, before the draw alpha is folded in.
        if (Inspector.inks != null && Inspector.target == this) {
            Inspector.inks.add(argb);
        }
        rect(x0, y0, x1, y1, faded(argb));
    }

    /** Fills a batch of five-int `x0,y0,x1,y1,argb` rects: empty ones are dropped and the rest faded in place, then replayed through [#rects]. EXPERIMENTAL. */
    @Incubating
    public final void fills(int[] rects, int count) {
        // Kept rects are compacted to the front of the caller's array, faded, and the rest is left
        // stale. kept never passes i, so a write never lands on a rect still to be read.
        int kept = 0;
        for (int i = 0, at = 0; i < count; i++, at += 5) {
            int argb = rects[at + 4];
            if (rects[at + 2] <= rects[at] || rects[at + 3] <= rects[at + 1]) continue;
            if (DrawStats.ENABLED && DrawStats.target == this) {
                DrawStats.fills++;
            }
            if (Inspector.inks != null && Inspector.target == this) {
                Inspector.inks.add(argb);
            }
            int to = kept++ * 5;
            rects[to] = rects[at];
            rects[to + 1] = rects[at + 1];
            rects[to + 2] = rects[at + 2];
            rects[to + 3] = rects[at + 3];
            rects[to + 4] = faded(argb);
        }
        if (kept > 0) rects(rects, kept);
    }

    /** Paints `count` already-faded five-int `x0,y0,x1,y1,argb` rects; the default paints each through [#rect]. */
    @Incubating
    protected void rects(int[] rects, int count) {
        for (int i = 0, at = 0; i < count; i++, at += 5) {
            rect(rects[at], rects[at + 1], rects[at + 2], rects[at + 3], rects[at + 4]);
        }
    }

    /** A vertical gradient, painted one row at a time. */
    protected void vertical(int x0, int y0, int x1, int y1, int top, int bottom) {
        int h = y1 - y0;
        if (DrawStats.ENABLED && DrawStats.target == this) {
            // A vertical gradient counts as h fills because it paints h one-row rects.
            DrawStats.fills += h;
        }
        for (int row = 0; row < h; row++) {
            // v reaches exactly 1 on the last row. For h = 1, only the top colour is used.
            float v = h == 1 ? 0f : (float) row / (h - 1);
            rect(x0, y0 + row, x1, y0 + row + 1, Shapes.mix(top, bottom, v));
        }
    }

    /** Makes a color with (near) zero alpha opaque; any other alpha survives. */
    private static int textColor(int color) {
        // Alpha values 0 to 3 count as "no alpha given", so 0x00RRGGBB reads as opaque. Values
        // from 4 up are kept as given.
        return (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
    }

    /** [#text] over a quarter-strength copy one pixel down and right. EXPERIMENTAL. */
    @Incubating
    public final void shadowText(String text, int x, int y, int color) {
        int ink = textColor(color);
        // The 0xFCFCFC mask clears the two low bits of every channel before the shift, so no bits
        // spill into the next channel. White 0xFFFFFF becomes 0x3F3F3F, and the alpha byte is
        // kept.
        text(text, x + 1, y + 1, (ink & 0xFF000000) | ((ink & 0xFCFCFC) >> 2));
        text(text, x, y, ink);
    }

    /** One line of text at a point; `color` carries ARGB, a (near) zero alpha draws opaque. */
    public final void text(String text, int x, int y, int color) {
        if (DrawStats.ENABLED && DrawStats.target == this) {
            DrawStats.texts++;
        }
        if (Inspector.inks != null && Inspector.target == this) {
            Inspector.inks.add(color);
        }
        // Ink that faded out paints nothing.
        int argb = faded(textColor(color));
        // The 0xFC000000 test matches textColor: any faded alpha below 4 is treated as invisible.
        if (!readable(argb)) return;
        // A hovered cut line is painted by scrolled instead of here, and is then neither painted
        // again nor booked as a tip.
        if (cutsMuted == 0 && text.endsWith(ELLIPSIS) && scrolled(text, x, y, argb)) return;
        string(text, x, y, argb);
        // Only lines that really were painted get booked. The noted width is the width of the
        // shown (cut) string.
        if (cutsMuted == 0 && text.endsWith(ELLIPSIS)) noteCut(text, x, y, width(text));
    }

    /** Paints a hovered cut line scrolled through its full text under a clip; false when it does not. */
    private boolean scrolled(String shown, int x, int y, int argb) {
        if (cuts == null || cutsOff) return false;
        // Only strings registered through cutOf or ellipsize can scroll. Text that merely ends in
        // "..." returns false here.
        String full = fullOf(shown);
        if (full == null) return false;
        int room = width(shown);
        if (!cutHovered && !cuts.pointerOver(this, x, y, room)) return false;
        // The painted component's motion decides; without one, the global settings do.
        MotionStyle style = cutComponent != null ? cutComponent.motion()
                : MotionStyle.resolve(BaseComponent.reducedMotion(), BaseComponent.playerMotion(), null, BaseComponent.screenMotion());
        if (style == MotionStyle.NONE) return false;
        // width(full) - room is how far the full text overflows the label. Redraw.quietClock
        // drives the offset, and Redraw.ask follows so frames keep coming while it scrolls.
        float offset = CutScroll.offsetOf(full, width(full) - room, Redraw.quietClock());
        // Keep frames coming while the line scrolls.
        Redraw.ask();
        // The 9-pixel clip is one text line high, starting at the line's top.
        scissor(x, y, x + room, y + 9);
        // The offset snaps to the pixel grid so glyphs stay crisp.
        push(-snap(offset, pixelScale()), 0, 1f);
        string(full, x, y, argb);
        pop();
        endScissor();
        cuts.scrolled(full);
        if (LayoutFindings.enabled()) cuts.note(this, x, y, room, shown, full);
        return true;
    }

    /** A cut label just painted: books its cut tip, or records it as a layout finding. */
    private void noteCut(String shown, int x, int y, int w) {
        String full = fullOf(shown);
        if (full == null) return;
        if (cuts != null && !cutsOff) {
            cuts.add(this, x, y, w, shown, full);
        } else if (LayoutFindings.enabled()) {
            if (cuts != null) cuts.note(this, x, y, w, shown, full);
            else CutTips.loose(this, x, y, w, shown, full);
        }
    }

    /** Notes a laid line whose last run is the ellipsis as a cut label. */
    public final void laidCut(TextLayout.Line line, int x, int y) {
        List<TextLayout.Placed> runs = line.runs();
        // Only a last run that is exactly the ellipsis marks a laid line as cut.
        if (cutsMuted == 0 && !runs.isEmpty() && ELLIPSIS.equals(runs.get(runs.size() - 1).run().text()))
            noteCut(line.plain(), x + line.left(), y + line.y(), line.width());
    }

    /** Registers the full text a cut string stands for; nothing registers for an empty or uncut string. */
    public static void cutOf(String shown, String full) {
        // Nothing is stored for an empty shown string or one identical to its full text, so fullOf
        // returns null for both.
        if (shown.isEmpty() || shown.equals(full)) return;
        synchronized (CUTS) {
            CUTS.put(shown, full);
        }
    }

    /** The full text registered for a cut string, or null. */
    static String fullOf(String cut) {
        // Even a get reorders an access-ordered LinkedHashMap, so reads must hold the same lock as
        // writes.
        synchronized (CUTS) {
            return CUTS.get(cut);
        }
    }

    /** Whether `argb` keeps visible alpha. */
    private static boolean readable(int argb) {
        return (argb & 0xFC000000) != 0;
    }

    /** `text` horizontally centered on `cx`. */
    public final void centered(String text, int cx, int y, int color) {
        text(text, cx - width(text) / 2, y, color);
    }

    /** The top for an icon of `iconHeight` centered on a text line starting at `textTop`. */
    public static int iconTop(int textTop, int iconHeight) {
        // Example: textTop 10 and iconHeight 9 give 10 + 3 - 4 = 9. Odd and even heights share the
        // (h - 1) / 2 rounding.
        return textTop + 3 - (iconHeight - 1) / 2;
    }

    /** An icon in `color`. */
    public final void icon(IconArt icon, int x, int y, int color) {
        icon.draw(this, x, y, color, 1f);
    }

    /** [#text] ellipsized to a max width. */
    public final void textFit(String text, int x, int y, int maxWidth, int color) {
        text(ellipsize(text, maxWidth), x, y, color);
    }

    /** [#text] ellipsized to a max width, anchored on its right edge. */
    public final void textFitRight(String text, int right, int y, int maxWidth, int color) {
        String cut = ellipsize(text, maxWidth);
        text(cut, right - width(cut), y, color);
    }

    /** [#textFit] vertically centered in `box`. */
    public final void textIn(String text, Box box, int color) {
        // Text is taken as 8 pixels high. A box of height 20 gives (20 - 8) / 2 + 1 = 7, and a box
        // 8 or shorter gets no extra pixel.
        textFit(text, box.x(), box.y() + (box.h() - 8) / 2 + (box.h() > 8 ? 1 : 0), box.w(), color);
    }

    /**
     * `text` cut to `maxWidth` and marked with [#ELLIPSIS] when it does not fit, unchanged when
     * it does; empty when not even the ellipsis fits. A cut registers the full text for its tip.
     */
    public final String ellipsize(String text, int maxWidth) {
        return ellipsize(text, maxWidth, text);
    }

    /** As [#ellipsize], registering `full` as the text a cut stands for. */
    public final String ellipsize(String text, int maxWidth, String full) {
        String shown;
        // Text that fits is returned unchanged. It registers nothing only when it also equals
        // full.
        if (width(text) <= maxWidth) shown = text;
        else if (width(ELLIPSIS) > maxWidth) shown = "";
        else shown = cut(text, Math.max(0, maxWidth - width(ELLIPSIS))).stripTrailing() + ELLIPSIS;
        if (!shown.isEmpty() && !shown.equals(full)) synchronized (CUTS) { CUTS.put(shown, full); }
        return shown;
    }

    /**
     * Paints `text` inside `maxWidth`, shrunk to fit but not below `floor`, ellipsized past that,
     * vertically centered in `height`. Above a pixel scale of 2 the scale snaps to whole device
     * pixels, as does the origin.
     */
    public final void textShrink(String text, int x, int y, int maxWidth, int height,
                                 float floor, int color) {
        // scale is the fraction of the natural width that fits. maxWidth 50 for text 100 wide
        // gives 0.5, and Math.max stops a zero width from dividing by zero.
        float scale = Math.min(1f, (float) maxWidth / Math.max(1, width(text)));
        String shown = text;
        if (scale < floor) {
            scale = floor;
            // At the floor, the room is measured in unscaled units. maxWidth 60 at scale 0.75
            // ellipsizes to 80.
            shown = ellipsize(text, (int) (maxWidth / scale));
        }
        if (scale >= 1f) {
            text(shown, x, y + (height - 8) / 2, color);
            return;
        }
        int gs = pixelScale();
        if (gs > 2) {
            // The scale is floored to whole device pixels, with the floor itself rounded as the
            // lower bound. For gs 4, scale 0.6 and floor 0.5, both give 0.5. The text is then
            // ellipsized again, because the snapped scale changes the room it has.
            scale = Math.max((float) Math.round(floor * gs) / gs,
                    (float) Math.floor(scale * gs) / gs);
            shown = ellipsize(text, (int) (maxWidth / scale));
        }
        push(snap(x, gs), snap(y + (height - 8f * scale) / 2f, gs), scale);
        text(shown, 0, 0, color);
        pop();
    }

    /** The width [#textShrink] paints `text` at. EXPERIMENTAL. */
    @Incubating
    public final int shrunkWidth(String text, int maxWidth, float floor) {
        // This must follow the exact steps of textShrink, or the reported width will not match
        // what is painted.
        float scale = Math.min(1f, (float) maxWidth / Math.max(1, width(text)));
        String fit = text;
        if (scale < floor) {
            scale = floor;
            fit = ellipsize(text, (int) (maxWidth / scale));
        }
        if (scale >= 1f) return width(fit);
        int gs = pixelScale();
        if (gs > 2) {
            scale = Math.max((float) Math.round(floor * gs) / gs,
                    (float) Math.floor(scale * gs) / gs);
            fit = ellipsize(text, (int) (maxWidth / scale));
        }
        // The width is rounded up and capped at maxWidth, so callers never reserve more than they
        // offered.
        return Math.min(maxWidth, (int) Math.ceil(width(fit) * scale));
    }

    /** Small text at three-quarter scale, ellipsized to `box` and vertically centered in it. */
    public final void small(String text, Box box, int color) {
        small(text, box, color, 0.75F, 0);
    }

    /** `scale` rounded to whole device pixels above gui scale 2; unchanged at or below it. */
    public static float crispScale(int guiScale, float scale) {
        if (guiScale <= 2) return scale;
        // Example: gui scale 3 and scale 0.75 give round(2.25) / 3, which is about 0.667, so each
        // unit covers a whole number of device pixels.
        return (float) Math.round(guiScale * scale) / guiScale;
    }

    /** Rounds a coordinate to the device pixel grid; unchanged when `guiScale` is zero or less. */
    public static float snap(float v, int guiScale) {
        // Example: v 10.4 at gui scale 2 gives round(20.8) / 2 = 10.5.
        return guiScale <= 0 ? v : (float) Math.round(v * guiScale) / guiScale;
    }

    /** As [#small] at an explicit scale, snapping the vertical origin at `guiScale`. */
    public final void small(String text, Box box, int color, float scale, int guiScale) {
        // The box width is divided by the scale, so the ellipsis is measured in unscaled glyph
        // units.
        String shown = ellipsize(text, (int) (box.w() / scale));
        push(box.x(), snap(box.y() + (box.h() - 8f * scale) / 2f, guiScale), scale);
        text(shown, 0, 0, color);
        pop();
    }

    /** Right-anchored small text, ellipsized to `maxWidth` and vertically centered in `h`. */
    public final void smallRight(String text, int right, int y, int maxWidth, int h, int color,
                                 float scale, int guiScale) {
        String shown = ellipsize(text, (int) (maxWidth / scale));
        float width = width(shown) * scale;
        // The left edge uses the scaled width, so the text ends at right on the surface.
        push(snap(right - width, guiScale), snap(y + (h - 8f * scale) / 2f, guiScale), scale);
        text(shown, 0, 0, color);
        pop();
    }

    /** [#wrapped] at `scale` into `box`, at most `lines` lines. */
    public final void smallWrapped(String text, Box box, int lines, int color, float scale) {
        push(box.x(), box.y(), scale);
        // The line height stays 8 on the surface at any scale: scale 0.75 gives 10 local units.
        wrapped(text, 0, 0, (int) (box.w() / scale), lines, (int) (8 / scale), color);
        pop();
    }

    /** Word-wraps `text` to `maxWidth` through [TextLayout#lay], without breaking long words. */
    public final List<String> wrap(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        // Empty text yields no lines, while any non-empty text yields at least what the layout
        // returns. Widths below 1 are laid at 1.
        if (text.isEmpty()) return lines;
        TextStyle style = TextStyle.DEFAULT.withBreakLongWords(false);
        for (TextLayout.Line line : TextLayout.lay(this, text, 0, Math.max(1, maxWidth), 9, style).lines()) {
            lines.add(line.plain());
        }
        return lines;
    }

    /** Wraps `text` to `maxWidth` with the default text style; at least one line for a positive width, none otherwise. */
    public final List<String> wrapAll(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        if (maxWidth <= 0) return lines;
        for (TextLayout.Line line : TextLayout.lay(this, text, 0, maxWidth, 9,
                                                   TextStyle.DEFAULT).lines()) {
            lines.add(line.plain());
        }
        // A positive width always returns at least one line, even for empty text.
        if (lines.isEmpty()) lines.add("");
        return lines;
    }

    /** Paints `text` wrapped - at most `maxLines` rows, ellipsizing the last - and returns the lines painted. */
    public final int wrapped(String text, int x, int y, int maxWidth, int maxLines, int lineHeight, int color) {
        List<String> lines = wrap(text, maxWidth);
        int drawn = Math.min(lines.size(), maxLines);
        for (int i = 0; i < drawn; i++) {
            String line = lines.get(i);
            // The ellipsis is appended before cutting, so the last row is marked even when it
            // would fit. Its tip registers the whole input text.
            if (i == drawn - 1 && lines.size() > maxLines) line = ellipsize(line + ELLIPSIS, maxWidth, text);
            text(line, x, y + i * lineHeight, color);
        }
        return drawn;
    }

    /**
     * Paints already-faded text in `style` bits: 1 bold, 4 underline, 8 strikethrough,
     * 0x10 obfuscated. Bold draws each glyph twice, one pixel apart.
     */
    protected void styledString(String text, int x, int y, int argb, int style) {
        String shown = (style & 0x10) != 0 ? obfuscate(text) : text;
        boolean bold = (style & 1) != 0;
        if (!bold) {
            string(shown, x, y, argb);
        } else {
            int pen = x;
            int cp;
            // Bold steps by code point, so surrogate pairs stay whole. Each glyph is painted
            // twice, one pixel apart, and the pen advances an extra pixel to match styledWidth.
            for (int i = 0; i < shown.length(); i += Character.charCount(cp)) {
                cp = shown.codePointAt(i);
                String glyph = new String(Character.toChars(cp));
                string(glyph, pen, y, argb);
                string(glyph, pen + 1, y, argb);
                pen += width(glyph) + 1;
            }
        }
        int w = styledWidth(text, style);
        if ((style & 4) != 0) {
            // The underline sits on row y + 9 and the strikethrough on row y + 4, each one pixel
            // high.
            rect(x, y + 9, x + w, y + 10, argb);
        }
        if ((style & 8) != 0) {
            rect(x, y + 4, x + w, y + 5, argb);
        }
    }

    /** Text in `style` bits (see [#styledString]); style 0 is plain [#text]. */
    public final void styled(String text, int x, int y, int color, int style) {
        if (style == 0) {
            text(text, x, y, color);
        } else {
            int argb = faded(textColor(color));
            if (readable(argb)) {
                styledString(text, x, y, argb, style);
            }
        }
    }

    /** The width of `text` in `style`; bold adds a pixel per code point. */
    public int styledWidth(String text, int style) {
        int w = width(text);
        return (style & 1) != 0 ? w + text.codePointCount(0, text.length()) : w;
    }

    /** Replaces each non-space glyph with a random printable one of the same width, when one turns up. */
    private String obfuscate(String text) {
        StringBuilder out = new StringBuilder();
        Random random = new Random();
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            String glyph = new String(Character.toChars(cp));
            int target = width(glyph);
            String pick = glyph;
            // Spaces (code point 32) are kept. Other glyphs try up to 16 random characters from
            // 33..126 of equal width, and keep the original if none matches.
            if (cp != 32) {
                for (int tries = 0; tries < 16; tries++) {
                    String candidate = String.valueOf((char) (33 + random.nextInt(94)));
                    if (width(candidate) == target) {
                        pick = candidate;
                        break;
                    }
                }
            }
            out.append(pick);
        }
        return out.toString();
    }

    /** Paints one [RichText] as a single line, runs without a color in `defaultColor`. */
    public final void rich(RichText text, int x, int y, int defaultColor) {
        rich(text, x, y, defaultColor, defaultColor);
    }

    /** As [#rich], links in `linkColor`. */
    public final void rich(RichText text, int x, int y, int defaultColor, int linkColor) {
        rich(text, x, y, defaultColor, linkColor, 0);
    }

    /** As [#rich]; a nonzero `under` adjusts run colors to read against it. */
    public final void rich(RichText text, int x, int y, int defaultColor, int linkColor, int under) {
        rich(text, x, y, defaultColor, linkColor, under, null, linkColor);
    }

    /** As [#rich]; the link equal to `hot` paints in `hotColor`. */
    public final void rich(RichText text, int x, int y, int defaultColor, int linkColor, int under,
                           String hot, int hotColor) {
        int pen = x;
        for (RichText.Run run : text.runs()) {
            richRun(run, pen, y, defaultColor, linkColor, under, hot, hotColor, 0);
            // The advance uses the run's own style. Link underlining does not change width, so the
            // next run lines up either way.
            pen += styledWidth(run.text(), run.style());
        }
    }

    /**
     * Paints one run; links always underline. A positive `stretch` extends the run's underline
     * and strikethrough that many pixels past its glyphs.
     */
    private void richRun(RichText.Run run, int x, int y, int defaultColor, int linkColor, int under,
                         String hot, int hotColor, int stretch) {
        int color;
        if (run.link() != null) color = run.link().equals(hot) ? hotColor : linkColor;
        else if (run.color() == 0) color = defaultColor;
        else color = under == 0 ? run.color() : Ink.readable(run.color(), under, 4.5);
        // Bit 4 is forced onto links here only. The width and stretch measures keep run.style().
        int style = run.link() != null ? run.style() | 4 : run.style();
        int argb = faded(textColor(color));
        if (!readable(argb)) return;
        styledString(run.text(), x, y, argb, style);
        if (stretch > 0) {
            int x0 = x + styledWidth(run.text(), run.style());
            if ((style & 4) != 0) rect(x0, y + 9, x0 + stretch, y + 10, argb);
            if ((style & 8) != 0) rect(x0, y + 4, x0 + stretch, y + 5, argb);
        }
    }

    /** Paints every line of a laid-out text. EXPERIMENTAL. */
    @Incubating
    public final void laid(TextLayout layout, int x, int y, int defaultColor, int linkColor) {
        laid(layout, x, y, defaultColor, linkColor, 0);
    }

    /** As [#laid]; a nonzero `under` adjusts run colors to read against it. EXPERIMENTAL. */
    @Incubating
    public final void laid(TextLayout layout, int x, int y, int defaultColor, int linkColor, int under) {
        for (TextLayout.Line line : layout.lines()) {
            laidLine(line, x, y, defaultColor, linkColor, under, null, linkColor);
        }
    }

    /** Paints one laid line, then notes it when cut ([#laidCut]). */
    public final void laidLine(TextLayout.Line line, int x, int y, int defaultColor, int linkColor,
                               int under, String hot, int hotColor) {
        List<TextLayout.Placed> runs = line.runs();
        for (int i = 0; i < runs.size(); i++) {
            TextLayout.Placed p = runs.get(i);
            RichText.Run run = p.run();
            // A blank linked or underlined run stretches its decoration up to the next run
            // when that one continues the same link or underline.
            int stretch = 0;
            if (i + 1 < runs.size() && run.text().isBlank()
                    && (run.link() != null || (run.style() & 4) != 0)) {
                RichText.Run next = runs.get(i + 1).run();
                // Example: next run at x 40, this blank run at x 30 and 4 wide give a stretch of
                // 6. The decoration then closes the gap between the two words.
                if (Objects.equals(next.link(), run.link())
                        && (run.link() != null || (next.style() & 4) != 0))
                    stretch = runs.get(i + 1).x() - p.x() - styledWidth(run.text(), run.style());
            }
            richRun(run, x + p.x(), y + line.y(), defaultColor, linkColor, under, hot, hotColor, stretch);
        }
        laidCut(line, x, y);
    }

    /** The longest prefix of `text` that fits in `maxWidth`. */
    public abstract String cut(String text, int maxWidth);

    /** A slice of `texture` at `u,v` of `regionW x regionH` painted at a point; `texW x texH` is the texture's full size. */
    public abstract void blit(String texture, int x, int y, int u, int v,
                              int regionW, int regionH, int texW, int texH, float alpha);

    /** Whether `texture` resolves to art on this surface; true by default. EXPERIMENTAL. */
    @Incubating
    public boolean hasTexture(String texture) {
        return true;
    }

    /** Paints `texture` whole into a `w x h` box through [#blitRegion]. */
    public void image(String texture, int x, int y, int w, int h, int texW, int texH,
                      float alpha) {
        blitRegion(texture, x, y, w, h, 0, 0, texW, texH, texW, texH, alpha);
    }

    /** As [#image] tinted with `argb`; a white tint paints plain at its alpha. EXPERIMENTAL. */
    @Incubating
    public void imageTinted(String texture, int x, int y, int w, int h, int texW, int texH,
                            int argb) {
        // A white tint changes no colour, so only its alpha is used: 0x80FFFFFF paints at 128 /
        // 255.
        if ((argb & 0x00FFFFFF) == 0x00FFFFFF) {
            image(texture, x, y, w, h, texW, texH, (argb >>> 24) / 255f);
        } else {
            blitTinted(texture, x, y, w, h, 0, 0, texW, texH, texW, texH, argb);
        }
    }

    /** As [#blitRegion] tinted with `argb`; the default uses only its alpha. EXPERIMENTAL. */
    @Incubating
    public void blitTinted(String texture, int x, int y, int w, int h, int u, int v,
                           int regionW, int regionH, int texW, int texH, int argb) {
        blitRegion(texture, x, y, w, h, u, v, regionW, regionH, texW, texH, (argb >>> 24) / 255f);
    }

    /**
     * Paints `count` tinted tiles of `texture`: `boxes` holds eight ints per tile,
     * `x,y,w,h` destination and `u,v,regionW,regionH` source. EXPERIMENTAL.
     */
    @Incubating
    public void blitTintedTiles(String texture, int[] boxes, int count, int texW, int texH, int argb) {
        for (int n = 0, at = 0; n < count; n++, at += 8) {
            blitTinted(texture, boxes[at], boxes[at + 1], boxes[at + 2], boxes[at + 3],
                    boxes[at + 4], boxes[at + 5], boxes[at + 6], boxes[at + 7], texW, texH, argb);
        }
    }

    /** As [#sprite] tinted with `argb`; the default uses only its alpha. EXPERIMENTAL. */
    @Incubating
    public void spriteTinted(String atlas, String sprite, int x, int y, int w, int h,
                             int argb) {
        sprite(atlas, sprite, x, y, w, h, (argb >>> 24) / 255f);
    }

    /** Paints a source region into a `w x h` box by scaling it under a pushed pose. */
    public void blitRegion(String texture, int x, int y, int w, int h, int u, int v,
                           int regionW, int regionH, int texW, int texH, float alpha) {
        // One uniform scale comes from the width ratio, and h does not enter it. Example: w 32 for
        // regionW 16 scales by 2, so the painted height is regionH times 2.
        push(x, y, (float) w / Math.max(1, regionW));
        blit(texture, 0, 0, u, v, regionW, regionH, texW, texH, alpha);
        pop();
    }

    /** Whether this surface tints through masks. EXPERIMENTAL. */
    @Incubating
    public boolean tints() { return false; }

    /** The mask to tint `texture` through, or null when the surface does not tint. EXPERIMENTAL. */
    @Incubating
    protected String maskOf(String texture) {
        return tints() ? Masks.of(texture) : null;
    }

    /** The surface's gui scale, or 0 when there is none. */
    public int guiScale() {
        return 0;
    }

    /** Device pixels per unit at the active pose ([#guiScale] times the push scale), 0 without a gui scale. EXPERIMENTAL. */
    @Incubating
    public final int pixelScale() {
        int gs = guiScale();
        // This is device pixels per pose unit, never below 1 when a gui scale exists. Gui scale 2
        // at pose scale 0.75 gives round(1.5) = 2.
        return gs <= 0 ? 0 : Math.max(1, Math.round(gs * atScale));
    }

    /** Paints a [GuiPart]; true when it did, false by default. */
    public boolean guiPart(GuiPart part, int x, int y, int w, int h, float alpha) {
        return false;
    }

    /** Moves later paints one layer up; nothing by default. */
    public void nextLayer() {
    }

    /** The composed opacity folded into every paint. */
    private float alpha = 1f;

    /** Below this alpha items are not shown ([#itemShown]). */
    public static final float ITEM_ALPHA_FLOOR = 0.5f;

    private float[] alphas = new float[8];

    private int alphaDepth;

    /** The active pose's origin on the surface. */
    private float atX;

    private float atY;

    /** Multiplies `alpha` into the active opacity until the matching [#popAlpha]. EXPERIMENTAL. */
    @Incubating
    public final void pushAlpha(float alpha) {
        // The stack doubles when full and keeps the opacity from before each push.
        if (alphaDepth == alphas.length) alphas = java.util.Arrays.copyOf(alphas, alphas.length * 2);
        alphas[alphaDepth++] = this.alpha;
        // The pushed value is clamped to 0..1 before multiplying, so nesting can only fade
        // further.
        this.alpha *= Math.max(0f, Math.min(1f, alpha));
    }

    /** As [#pushAlpha] but `alpha` replaces the active opacity instead of multiplying it. */
    public final void pushAlphaAt(float alpha) {
        // pushAlpha(1f) saves the current opacity without changing it, so popAlpha can restore it
        // after the replacement.
        pushAlpha(1f);
        this.alpha = Math.max(0f, Math.min(1f, alpha));
    }

    /** Restores the opacity before the matching [#pushAlpha]. EXPERIMENTAL. */
    @Incubating
    public final void popAlpha() {
        // A pop with nothing pushed leaves the opacity as it is.
        if (alphaDepth > 0) alpha = alphas[--alphaDepth];
    }

    /** The composed opacity. EXPERIMENTAL. */
    @Incubating
    public final float alpha() {
        return alpha;
    }

    /** `argb` with [#alpha] folded into its alpha byte. EXPERIMENTAL. */
    @Incubating
    public final int faded(final int argb) {
        if (alpha >= 1f) return argb;
        // The alpha byte is scaled and rounded: 0xFF at 0.5 becomes 128 (0x80). The RGB bits are
        // untouched.
        return (Math.round((argb >>> 24) * alpha) << 24) | (argb & 0x00FFFFFF);
    }

    /** Whether items show at the current alpha - at or above [#ITEM_ALPHA_FLOOR]. */
    protected final boolean itemShown() {
        return alpha >= ITEM_ALPHA_FLOOR;
    }

    /** `alpha` times the active opacity. EXPERIMENTAL. */
    @Incubating
    protected final float faded(final float alpha) {
        return alpha * this.alpha;
    }

    /** The active pose's uniform scale. */
    private float atScale = 1;

    /** Saved `atX, atY, atScale` triples, one per [#push]. */
    private float[] saved = new float[24];

    private int depth;

    /** Pushes the pose to `(x, y)` at `scale` until the matching [#pop]. */
    public final void push(float x, float y, float scale) {
        // The saved array holds three floats per level and doubles when the next triple would not
        // fit.
        if (depth * 3 + 3 > saved.length) saved = java.util.Arrays.copyOf(saved, saved.length * 2);
        int at = depth++ * 3;
        saved[at] = atX;
        saved[at + 1] = atY;
        saved[at + 2] = atScale;
        // The origin moves by the old scale before the scale is multiplied. Example: at (10,0)
        // scale 2, push(5, 0, 0.5) gives atX 20 and atScale 1.
        atX += atScale * x;
        atY += atScale * y;
        atScale *= scale;
        pushPose(x, y, scale);
    }

    /** Pops the pose a [#push] opened. */
    public final void pop() {
        // The tracked pose only unwinds while there are saved levels, but popPose is always
        // forwarded to the renderer.
        if (depth > 0) {
            depth--;
            atX = saved[depth * 3];
            atY = saved[depth * 3 + 1];
            atScale = saved[depth * 3 + 2];
        }
        popPose();
    }

    /** Pushes a translate-and-scale pose on the renderer. */
    protected abstract void pushPose(float x, float y, float scale);

    /** Pops the pose the paired [#pushPose] opened. */
    protected abstract void popPose();

    /** The active pose's origin on the surface. */
    public final float atX() {
        return atX;
    }

    /** As [#atX]. */
    public final float atY() {
        return atY;
    }

    /** A pose x coordinate on the surface, rounded. */
    protected final int screenX(int x) {
        // The pose is mapped to the surface with the tracked origin and scale, then rounded to
        // whole pixels.
        return Math.round(atX + atScale * x);
    }

    /** As [#screenX]. */
    protected final int screenY(int y) {
        return Math.round(atY + atScale * y);
    }

    /** The active pose's scale. */
    public final float atScale() {
        return atScale;
    }

    /** Runs `draw` in surface coordinates (the pose undone) with cut notes muted. */
    protected final void unscaled(Runnable draw) {
        cutsMuted++;
        try {
            // At the identity pose no inverse is pushed.
            if (atX == 0f && atY == 0f && atScale == 1f) {
                draw.run();
                return;
            }
            // The inverse goes through pushPose directly, so atX, atY and atScale still describe
            // the outer pose. cutsMuted stays raised even if draw throws.
            pushPose(-atX / atScale, -atY / atScale, 1f / atScale);
            try {
                draw.run();
            } finally {
                popPose();
            }
        } finally {
            cutsMuted--;
        }
    }

    /** The overlay layer overlays queue into, or null to paint them at once. */
    private OverlayLayer layer;

    /** The active overlay layer, or null. */
    public final OverlayLayer layer() {
        return layer;
    }

    /** Sets the overlay layer. */
    public final void layer(OverlayLayer layer) {
        this.layer = layer;
    }

    /** Queues an overlay on the layer, or without one paints it at once. */
    public final OverlayLayer.Entry overlay(BaseComponent target, int mx, int my,
                                            OverlayLayer.Painter painter) {
        // With a layer, the entry is queued and painted later. Without one, it paints now at an
        // offset of 0, 0 and scale 1.
        if (layer != null) return layer.add(this, target, painter);
        OverlayLayer.Entry e = new OverlayLayer.Entry(target, painter, 0, 0, 1f);
        OverlayLayer.paint(this, e, mx, my);
        return e;
    }

    /** Clips later paints to the rectangle until [#endScissor]. */
    public abstract void scissor(int x0, int y0, int x1, int y1);

    /** Ends the clip a [#scissor] opened. */
    public abstract void endScissor();

    /** The child-clip stack: four surface-space floats per clip, with its owner beside. */
    private float[] childClips = new float[16];

    private BaseComponent[] childClipOwners = new BaseComponent[4];

    private int childClipDepth;

    /** A [#scissor] that also records its rectangle and [#cutComponent] as owner on the child-clip stack. EXPERIMENTAL. */
    @Incubating
    public final void clipChildren(int x0, int y0, int x1, int y1) {
        scissor(x0, y0, x1, y1);
        if (childClipDepth == childClipOwners.length) {
            childClipOwners = java.util.Arrays.copyOf(childClipOwners, childClipDepth * 2);
            // Clips use four floats each, so the float array grows to four times the new owner
            // capacity: depth * 2 * 4.
            childClips = java.util.Arrays.copyOf(childClips, childClipDepth * 8);
        }
        int at = childClipDepth * 4;
        // The rectangle is stored in surface coordinates so it stays valid under later pushes.
        // childClip converts it back.
        childClips[at] = atX + atScale * x0;
        childClips[at + 1] = atY + atScale * y0;
        childClips[at + 2] = atX + atScale * x1;
        childClips[at + 3] = atY + atScale * y1;
        childClipOwners[childClipDepth++] = cutComponent;
    }

    /** Pops the child clip a [#clipChildren] opened. EXPERIMENTAL. */
    @Incubating
    public final void endClipChildren() {
        // The owner slot is cleared on pop so the stack keeps no reference to the component.
        if (childClipDepth > 0) childClipOwners[--childClipDepth] = null;
        endScissor();
    }

    /** Whether the innermost child clip is `owner`'s. */
    public final boolean clipsChildrenOf(BaseComponent owner) {
        // A null owner never matches, even though clips opened without a cut component store null.
        return childClipDepth > 0 && owner != null && childClipOwners[childClipDepth - 1] == owner;
    }

    /** One edge (0..3: x0, y0, x1, y1) of the innermost child clip in current-pose coordinates. */
    public final int childClip(int side) {
        // Call this only with a child clip open: at depth zero the index is negative and the array
        // access throws.
        float v = childClips[(childClipDepth - 1) * 4 + side];
        // Even sides are x and odd sides are y. Example: atX 10, atScale 2 and a stored 30 give
        // (30 - 10) / 2 = 10.
        return Math.round((v - ((side & 1) == 0 ? atX : atY)) / atScale);
    }

    /** Shows a tooltip of `lines` at a point. */
    public abstract void tooltip(List<String> lines, int x, int y);
}
