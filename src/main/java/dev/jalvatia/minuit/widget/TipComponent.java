package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.theme.Theme;
import dev.jalvatia.minuit.theme.Themes;

/**
 * A {@link TipPart} line painting another {@link BaseComponent} — the driver behind
 * {@link Tip.Builder#component(BaseComponent)}. The part takes the component's size and draws
 * it translated to the line's origin.
 */
record TipComponent(BaseComponent component) implements TipPart {

    /** Far off-canvas pointer position, so the inner component never sees the mouse. */
    private static final int AWAY = Integer.MIN_VALUE / 2;

    @Override
    public int width(Draw d) {
        // The size is read live from the component on each call.
        return component.w;
    }

    @Override
    public int height(Draw d) {
        return component.h;
    }

    @Override
    public void draw(Draw d, int x, int y, int w, TipInk ink) {
        // Draw the component at the line's origin, falling back to the vanilla theme.
        Theme theme = ink.theme() != null ? ink.theme() : Themes.VANILLA;
        // This shifts by the line origin minus the component's own position, so its corner lands
        // at (x, y). A component at (10, 20) on a line at (50, 60) gives push(40, 40).
        d.push(x - component.x, y - component.y, 1.0F);
        component.draw(d, theme, AWAY, AWAY, 1.0F);
        d.pop();
    }
}
