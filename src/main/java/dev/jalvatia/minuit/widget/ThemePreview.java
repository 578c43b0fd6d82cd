/*
 * Draws a clickable sample of one Theme, the look, inside the page's own theme and fires a
 * Runnable when clicked. The instance render passes its inherited hoverAnim value to the static
 * paint, which draws the look's panel, name, placeholder text bars and a small mocked control. The
 * static paint and paintPalette methods need no instance, so other code can draw the same cells
 * directly. The look, name and selected flag can be changed through fluent setters between frames,
 * while action stays fixed.
 */
package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.RoundShapes;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

public final class ThemePreview extends BaseComponent {

    private Theme look;
    private String name;
    private boolean selected;
    private final Runnable action;

    public ThemePreview(Box box, Theme look, String name, Runnable action) {
        super(box);
        this.look = look;
        this.name = name;
        this.action = action;
    }

    public ThemePreview look(Theme look)    { this.look = look; return this; }
    public Theme look()                     { return look; }
    public ThemePreview name(String name)   { this.name = name; return this; }
    public String name()                    { return name; }
    public ThemePreview selected(boolean selected) { this.selected = selected; return this; }
    public boolean selected()               { return selected; }

    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        // The float hoverAnim selects the glow overload, so the hover ring fades in and out with
        // the animation instead of switching on and off.
        paint(d, theme, look, name, box(), hoverAnim, selected);
    }

    /**
     * Draw a theme preview cell: the previewed theme's own panel with a
     * miniature mocked control, ringed when hovered or selected.
     */
    public static void paint(Draw d, Theme theme, Theme look, String name, Box cell,
                             boolean hovered, boolean selected) {
        // A boolean hover becomes full glow or none.
        paint(d, theme, look, name, cell, hovered ? 1.0f : 0.0f, selected);
    }

    /**
     * Same as above with a hover glow in {@code [0, 1]}; the ring fades in
     * from transparent with the glow and is the primary colour when selected.
     */
    public static void paint(Draw d, Theme theme, Theme look, String name, Box cell,
                             float glow, boolean selected) {
        int x = cell.x(), y = cell.y(), w = cell.w(), h = cell.h();
        // With glow 0 and no selection, no ring is drawn at all.
        if (selected || glow > 0f) {
            int dark = theme.palette().textFaint();
            int ring = selected ? theme.palette().primary()
                    : Shapes.mix(Shapes.alpha(dark, 0), dark, glow);
            int r = look.frame().corner();
            // The ring sits 2 px outside the cell on the left, top and right, but reaches 4 px
            // below it. Its corner radius grows by 2 so it stays parallel to the panel corner, and
            // a square look (r == 0) keeps a square ring.
            RoundShapes.ringFor(look.frame(), d, x - 2, y - 2, w + 4, h + 6, r == 0 ? 0 : r + 2, ring);
        }
        Palette p = look.palette();
        FrameStyle frame = look.frame();
        frame.panel(d, p, x, y, w, h);
        int pad = 7;
        int pxLeft = x + pad;
        int pxTop = y + pad;
        int pxRight = x + w - pad;
        // The mock control is at most 22 px wide or a third of the inner width. For w=80 that is
        // min(22, 66/3)=22, and for w=50 it is 12.
        int mockW = Math.min(22, (w - 2 * pad) / 3);
        d.textFit(name, pxLeft, pxTop, pxRight - pxLeft, p.text());
        // The body width is the space left of the mock minus a 4 px gap. For x=0 and w=80:
        // pxLeft=7, pxRight=73, so bodyW = 73-22-4-7 = 40, and the two bars below are 30 and 20 px
        // long.
        int bodyW = pxRight - mockW - 4 - pxLeft;
        d.fill(pxLeft, pxTop + 12, pxLeft + bodyW * 3 / 4, pxTop + 14, p.textSoft());
        d.fill(pxLeft, pxTop + 17, pxLeft + bodyW / 2, pxTop + 19, p.textFaint());
        // A 7 px well whose accent fill starts 2 px in and ends at half the mock width, drawn
        // above a raised primary-coloured bar.
        frame.well(d, p, pxRight - mockW, pxTop + 11, mockW, 7, false);
        d.fill(pxRight - mockW + 2, pxTop + 13, pxRight - mockW + mockW / 2, pxTop + 15, p.accent());
        frame.raised(d, p, pxRight - mockW, pxTop + 20, mockW, 8, p.primary(), Shapes.Relief.RAISED);
    }

    /**
     * A single-row palette cell: swatches of the look's surface, text and
     * primary colours, followed by its name, drawn in the page's own palette.
     */
    public static void paintPalette(Draw d, Theme theme, Theme look, String name, Box cell,
                                    float glow, boolean selected) {
        Palette page = theme.palette();
        int x = cell.x(), y = cell.y(), w = cell.w(), h = cell.h();
        if (selected || glow > 0f) {
            // Same fade as paint, but always in the page palette and with square corners.
            int ring = selected ? page.primary()
                    : Shapes.mix(Shapes.alpha(page.textFaint(), 0), page.textFaint(), glow);
            Shapes.ring(d, x - 2, y - 2, w + 4, h + 4, 0, ring);
        }
        Palette p = look.palette();
        int[] swatches = {p.surface(), p.text(), p.primary()};
        // Each swatch is a square of side h-2, so a 1 px wellEdge border shows above and below it.
        int s = h - 2;
        // The border strip is three swatches plus 2 px wide, giving 1 px of edge on each side.
        d.fill(x, y, x + swatches.length * s + 2, y + h, page.wellEdge());
        for (int i = 0; i < swatches.length; i++) {
            int sx = x + 1 + i * s;
            // OR-ing in 0xFF000000 forces full alpha, so a translucent palette colour still shows
            // as a solid swatch.
            d.fill(sx, y + 1, sx + s, y + h - 1, swatches[i] | 0xFF000000);
        }
        // Text starts 4 px after the strip. For example, h=12 gives s=10, a 32 px strip and tx =
        // x+36.
        int tx = x + swatches.length * s + 2 + 4;
        // (h-8)/2 centres an 8 px text line vertically. The selected cell's name uses the full
        // text colour.
        d.textFit(name, tx, y + (h - 8) / 2, x + w - tx, selected ? page.text() : page.textSoft());
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only button 0, on an active component with the pointer inside, runs click() and then the
        // action. It returns true so the event counts as handled.
        if (active() && button == 0 && isOver(mx, my)) {
            click();
            action.run();
            return true;
        }
        return false;
    }
}
