package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.theme.Theme;

/**
 * A title flash: a large title on a line above a subtitle, the title drawn through the theme's {@code TitleFont}
 * when it has one. Shown with durations, it fades in, holds and fades out by itself, and is only visible meanwhile.
 */
public class HudTitle extends HudPart {
    private static final int GAP = 4;
    // Title row height when drawn with the default font at scale 2
    private static final int TITLE_H = 16;
    /**
     * Tracks the theme: TITLE_H without a title font, FONT_ROW with one.
     */
    private int titleH = TITLE_H;
    private static final int FONT_CAPS = 20;
    // Title row height when drawn with the theme's title font
    private static final int FONT_ROW = FONT_CAPS + 2;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int SOFT_WHITE = 0xFFE6E6E6;
    private static final int SHADOW = 0xFF3F3F3F;

    private String title = "";
    private String subtitle = "";
    private long fadeIn;
    private long stay;
    private long fadeOut;
    private long startMs = Long.MIN_VALUE;
    private boolean measure;
    private int titleWidth;
    // Title width in the theme's title font, as last drawn
    private int fontTitleWidth;
    private int subtitleWidth;

    public HudTitle(String modId, String id, HudAnchor anchor) {
        super(modId, id, anchor, 1, 1); // resized to its text once measured
        // Hidden whenever nothing is on screen.
        visible = this::active;
    }

    /** Show a title; any empty line is skipped. Durations in milliseconds */
    public HudTitle show(String title, String subtitle, long fadeInMs, long stayMs, long fadeOutMs) {
        this.title = title == null ? "" : title;
        this.subtitle = subtitle == null ? "" : subtitle;
        // Negative durations count as zero.
        fadeIn = Math.max(0, fadeInMs);
        stay = Math.max(0, stayMs);
        fadeOut = Math.max(0, fadeOutMs);
        startMs = BaseComponent.clock().getAsLong();
        measure = true;
        return this;
    }

    /** Take the title off the screen now, mid-flight or not */
    public HudTitle clear() { startMs = Long.MIN_VALUE; return this; }

    /** Whether anything is on the screen this frame */
    public boolean active() {
        // Before any show or after clear, startMs is MIN_VALUE and this is false. With durations
        // 200, 2000 and 500, the title is active for 2700 ms. All-zero durations are never active.
        return startMs != Long.MIN_VALUE && BaseComponent.clock().getAsLong() - startMs < fadeIn + stay + fadeOut;
    }

    // The fade envelope: rising linearly, held full, then falling linearly to nothing
    private float opacity(long elapsed) {
        // Reduced motion skips the fades and shows at full opacity for the whole window.
        if (BaseComponent.reducedMotion()) return 1f;
        // This branch only runs when fadeIn > 0, so a zero fade-in skips it and never divides by
        // zero. The same holds for fadeOut below.
        if (elapsed < fadeIn) return (float) elapsed / fadeIn;
        if (elapsed < fadeIn + stay) return 1f;
        long out = elapsed - fadeIn - stay;
        return out < fadeOut ? 1f - (float) out / fadeOut : 0f;
    }

    @Override
    protected void update(Draw d, float partial) {
        if (fontChanged()) measure = true;
        if (measure) {
            measure = false;
            // With a title font its drawn width is used; the fallback draws the title at scale 2
            titleWidth = titleH == FONT_ROW && !title.isEmpty() ? fontTitleWidth : d.width(title) * 2;
            subtitleWidth = d.width(subtitle);
            boolean both = !title.isEmpty() && !subtitle.isEmpty();
            // Both lines give 16 + 8 + 4 = 28. With a title font it is 22 + 8 + 4 = 34.
            int rows = (title.isEmpty() ? 0 : titleH) + (subtitle.isEmpty() ? 0 : 8) + (both ? GAP : 0);
            // At least one unit in each direction
            size(Math.max(1, Math.max(titleWidth, subtitleWidth)), Math.max(1, rows));
        }
    }

    @Override
    protected void draw(Draw d, Theme theme, int x, int y, float partial) {
        int alpha = Math.round(opacity(BaseComponent.clock().getAsLong() - startMs) * 255);
        // Nearly transparent frames draw nothing.
        if (alpha < 8) return;
        int top = y;
        if (!title.isEmpty()) {
            TitleFont font = theme.frame().titleFont();
            int rowH = font != null ? FONT_ROW : TITLE_H;
            if (rowH != titleH) { // the row height follows whether the theme has a title font
                titleH = rowH;
                measure = true;   // remeasure the part on the next update
            }
            if (font != null) {
                int fw = font.width(title, FONT_CAPS);
                if (fw != fontTitleWidth) { // the part is sized to the title font's width
                    fontTitleWidth = fw;
                    measure = true;
                }
                int fx = x + (w - fw) / 2;
                int fy = top;
                // The shadow sits 2 units down and right. The fallback below offsets by 1 inside a
                // scale-2 push, which also comes to 2.
                font.draw(d, title, fx + 2, fy + 2, Shapes.alpha(SHADOW, alpha), FONT_CAPS);
                font.draw(d, title, fx, fy, Shapes.alpha(WHITE, alpha), FONT_CAPS);
            } else {
                float major = 2; // the title scale
                d.push(x + (w - titleWidth) / 2, top, major);
                d.text(title, 1, 1, Shapes.alpha(SHADOW, alpha));
                d.text(title, 0, 0, Shapes.alpha(WHITE, alpha));
                d.pop();
            }
            top += rowH + GAP;
        }
        if (!subtitle.isEmpty()) {
            int left = x + (w - subtitleWidth) / 2;
            d.text(subtitle, left + 1, top + 1, Shapes.alpha(SHADOW, alpha));
            d.text(subtitle, left, top, Shapes.alpha(SOFT_WHITE, alpha));
        }
    }
}
