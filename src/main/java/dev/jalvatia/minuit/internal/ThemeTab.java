/*
 * Places and draws the small tab that opens the theme screen beside a panel. at() puts it above
 * the panel, to its left, or inside the panel's header when the panel sits too near the top-left
 * corner for either, and isOver() and draw() both follow that same placement. face() fills the tab
 * with the theme's own palette icon if it has one, otherwise the word "minuit", turned on a side
 * tab, or a bitmap logo when the canvas cannot turn text.
 */
package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Internal;
import dev.jalvatia.minuit.draw.AtlasIcon;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;
import dev.jalvatia.minuit.widget.ItemArt;

@Internal public final class ThemeTab {

    public static final int ACROSS = 37;
    /**
     * OUT is the tab's depth away from the panel and FOOT how much of that depth overlaps the
     * panel edge.
     */
    public static final int OUT = 16, FOOT = 3;
    static final int INSET = 6;
    static final String WORD = "minuit";

    private ThemeTab() {}

    public static boolean inHeader(Box panel) {
        // True only when both x and y are below 13 (OUT minus FOOT), leaving no room for the tab
        // outside the panel.
        return panel.x() < OUT - FOOT && panel.y() < OUT - FOOT;
    }

    public static Box at(Box panel) {
        if (inHeader(panel))
            return new Box("theme tab", panel.x() + INSET,
                    panel.y() + 5, ACROSS, OUT - FOOT);
        // Above the panel the 16-high tab starts 13 rows up, so its last 3 rows overlap the
        // panel's top; otherwise it hangs off the left the same way, e.g. a panel at (40, 8) gets
        // a 16 by 37 tab at (27, 14).
        if (panel.y() >= OUT - FOOT)
            return new Box("theme tab", panel.x() + INSET, panel.y() - OUT + FOOT,
                    ACROSS, OUT);
        return new Box("theme tab", panel.x() - OUT + FOOT, panel.y() + INSET,
                OUT, ACROSS);
    }

    public static boolean isOver(Box panel, double mx, double my) {
        return at(panel).contains(mx, my)
                && (inHeader(panel) || !panel.contains(mx, my));
    }

    public static Box onEdge(int left, int top) {
        // Sits wholly above the given top edge: 13 high, with its last row just above top.
        return new Box("theme tab", left + INSET, top - OUT + FOOT, ACROSS, OUT - FOOT);
    }

    public static void drawOnEdge(Draw canvas, Theme theme, Box tab, boolean over) {
        theme.frame().panel(canvas, theme.palette(), tab.x(), tab.y(), tab.w(), tab.h());
        face(canvas, theme, tab.x() + 1, tab.y() + 1, tab.w() - 2, tab.h() - 2, true, over, 1);
    }

    public static void draw(Draw canvas, Theme theme, Box panel, int mx, int my) {
        Box tab = at(panel);
        if (inHeader(panel)) {
            drawOnEdge(canvas, theme, tab, isOver(panel, mx, my));
            return;
        }
        Palette palette = theme.palette();
        theme.frame().panel(canvas, palette, tab.x(), tab.y(), tab.w(), tab.h());
        boolean above = tab.y() < panel.y();
        int w = above ? tab.w() : tab.w() - FOOT;
        int h = above ? tab.h() - FOOT : tab.h();
        // Leaves out the FOOT overlap: a 37 by 16 tab above gets a 35 by 12 face, and a 16 by 37
        // side tab a 12 by 35 face.
        face(canvas, theme, tab.x() + 1, tab.y() + 1,
                above ? w - 2 : w - 1, above ? h - 1 : h - 2, above, isOver(panel, mx, my), 0);
    }

    private static final IconArt LOGO = new AtlasIcon(
            "minuit:textures/gui/theme_tab.png", 0, 0, 11, 11, 11, 11);

    private static void face(Draw canvas, Theme theme, int faceX, int faceY,
                             int faceW, int faceH, boolean above, boolean over, int lift) {
        Palette palette = theme.palette();
        IconArt themed = theme.icon(Icon.PALETTE);
        // Any icon other than the two built-in glyphs means the theme supplies its own, which is
        // fitted to the shorter face side and centered.
        if (themed != Icon.PALETTE.glyph() && themed != Icon.PALETTE.glyph16()) {
            float scale = ItemArt.scale(canvas, themed,
                    Math.min(faceW, faceH));
            int w = Math.round(themed.width() * scale);
            int h = Math.round(themed.height() * scale);
            int ink = over ? palette.accent() : palette.text();
            if (scale == 1f) canvas.icon(themed, faceX + (faceW - w) / 2,
                    faceY + (faceH - h) / 2, ink);
            else {
                canvas.push(faceX + (faceW - w) / 2, faceY + (faceH - h) / 2, scale);
                themed.draw(canvas, 0, 0, ink, 1f);
                canvas.pop();
            }
            return;
        }
        if (above) {
            canvas.text(WORD, faceX + (faceW - canvas.width(WORD) + 1) / 2,
                    faceY + (faceH - 7) / 2 - lift, over ? palette.accent() : palette.text());
        } else if (canvas.pushTurnedPose(faceX + (faceW - 7) / 2,
                faceY + (faceH + canvas.width(WORD) - 1) / 2,
                -(float) Math.PI / 2f, 1f, 1f)) {
            canvas.text(WORD, 0, 0, over ? palette.accent() : palette.text());
            canvas.popTurned();
        } else {
            // turned text unsupported: fall back to the logo
            LOGO.draw(canvas, faceX + (faceW - LOGO.width()) / 2,
                    faceY + (faceH - LOGO.height()) / 2, 0, over ? 1f : 0.8f);
        }
    }
}
