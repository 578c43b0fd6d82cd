package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;

/**
 * A mixed strip of widgets on one line, such as a filter strip of buttons. It lays its visible children out left to
 * right and takes part in navigation as if it were flat, so focus walks to each child rather than stopping at the row.
 */
final class WidgetRow extends BaseComponent {
    static final int GAP = 2;

    private final List<BaseComponent> widgets;

    WidgetRow(List<BaseComponent> widgets) {
        super(0, 0, 0, 0);
        // Copying the list means later changes to the caller's list do not change the row; add or
        // remove through widgets() instead.
        this.widgets = new ArrayList<>(widgets);
        // Laid out once here so the row has a size before it is first drawn or asked for focus
        // stops.
        layout();
    }

    List<BaseComponent> widgets() {
        return widgets;
    }

    void layout() {
        int height = 0;
        for (BaseComponent widget : widgets) {
            if (widget.visible()) {
                height = Math.max(height, widget.h);
            }
        }
        int at = x;
        for (BaseComponent widget : widgets) {
            if (!widget.visible()) {
                continue;
            }
            widget.x = at;
            // Each visible child is centred on the tallest one. For example, a row 14 high puts a
            // 10-high child 2 below the row's top.
            widget.y = y + (height - widget.h) / 2;
            at += widget.w + GAP;
        }
        // The trailing gap is dropped. For example, children 20 and 30 wide give 20 + 2 + 30 = 52.
        // With no visible child this is max(0, -2) = 0.
        this.w = Math.max(0, at - x - GAP);
        this.h = height;
    }

    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        // Laid out again every frame, so children that changed size or visibility take their new
        // places.
        layout();
        for (BaseComponent widget : widgets) {
            widget.draw(d, theme, mx, my, delta);
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        layout();
        for (BaseComponent widget : widgets) {
            // The first visible child under the cursor that uses the click wins. Hidden children
            // never receive it.
            if (widget.visible() && widget.isOver(mx, my) && widget.mouseClicked(mx, my, button)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        boolean used = false;
        for (BaseComponent widget : widgets) {
            // Every child hears the release, wherever the cursor is, so a press that began on one
            // child ends even if the cursor left it. The |= operator never skips a child.
            used |= widget.mouseReleased(mx, my, button);
        }
        return used;
    }

    @Override
    public List<String> tooltipAt(double mx, double my) {
        BaseComponent widget = under(mx, my);
        return widget != null ? widget.tooltipAt(mx, my) : null;
    }

    @Override
    public Box tooltipAvoids(double mx, double my) {
        return tipBox(mx, my, false);
    }

    @Override
    public Box tooltipRoom(double mx, double my) {
        return tipBox(mx, my, true);
    }

    private Box tipBox(double mx, double my, boolean room) {
        BaseComponent widget = under(mx, my);
        return widget != null ? widget.tooltipBox(mx, my, room) : null;
    }

    /** The child the cursor rests on, or {@code null} if it rests on none. */
    private BaseComponent under(double mx, double my) {
        for (BaseComponent widget : widgets) {
            if (widget.visible() && widget.isOver(mx, my)) {
                return widget;
            }
        }
        return null;
    }

    @Override
    public Tip tipAt(double mx, double my) {
        for (BaseComponent widget : widgets) {
            if (widget.visible() && widget.isOver(mx, my)) {
                return widget.tipAt(mx, my);
            }
        }
        return null;
    }

    /** Navigation passes through a row, so its children act as if they were in the tab order flat. */
    @Override
    public java.util.List<BaseComponent> stops() {
        layout();
        List<BaseComponent> stops = new ArrayList<>();
        for (BaseComponent widget : widgets) {
            // Each child supplies its own stops, so a row nested in a row flattens too. Hidden or
            // inactive children add none.
            if (widget.visible() && widget.active()) {
                stops.addAll(widget.stops());
            }
        }
        return stops;
    }

    @Override
    public void tick() {
        for (BaseComponent widget : widgets) {
            widget.tick();
        }
    }
}
