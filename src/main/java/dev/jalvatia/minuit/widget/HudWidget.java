package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.theme.Theme;

/**
 * Wrap any component into the HUD layer. The component is drawn shifted from its own position to the part's,
 * sized to follow the component.
 */
public class HudWidget<C extends BaseComponent> extends HudPart {
    public final C component;

    public HudWidget(String modId, String id, HudAnchor anchor, C component) {
        // The starting size comes from the component. update() keeps it in step after that.
        super(modId, id, anchor, component.w, component.h);
        this.component = component;
    }

    @Override
    protected void update(Draw d, float partial) {
        size(component.w, component.h); // re-read each frame: the component may change size
    }

    // The mouse is placed far off-screen so nothing in the component reads as hovered
    @Override
    protected void draw(Draw d, Theme theme, int x, int y, float partial) {
        // The component keeps its own x and y. Only the drawing is translated onto the part.
        int shiftX = x - component.x;
        int shiftY = y - component.y;
        d.push(shiftX, shiftY, 1f);
        // -2^30 is far outside any screen coordinate. The component gets frameTicks() as its
        // partial tick.
        component.draw(d, theme, -1073741824, -1073741824, frameTicks());
        d.pop();
    }
}
