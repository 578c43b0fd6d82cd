/*
 * A collapsible container widget. A left click on its header strip flips the open state, and that
 * state decides whether children are drawn, get input and count toward the height. Children keep
 * absolute screen coordinates, so fit() must run after any change to the state or the child list
 * to reset h from their extents. Clicks, drags, scrolls, keys, tooltips, ticks and panel closing
 * are all passed on to the children, and children can hold focus only while the section itself is
 * focused.
 */
package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;

// Collapsible grouping. Closed, it shows only a disclosure header; open,
// it also shows its children and grows its height to hold them.
public class SectionComponent extends BaseComponent {
    /**
     * Header strip height in pixels, which is also the whole height when closed.
     */
    public static final int HEADER = 14;

    private String title;
    private boolean open;
    private final List<BaseComponent> children = new ArrayList<>();
    private Runnable onToggle = () -> {};

    public SectionComponent(Box box, String title, boolean open) {
        // The height starts at HEADER, and fit() then settles it from the open state.
        super(box.x(), box.y(), box.w(), HEADER);
        this.title = title;
        this.open = open;
        fit();
    }

    public SectionComponent title(String title) { this.title = title; return this; }
    public String title() { return title; }

    // Sets the state and refits the height without firing onToggle.
    public SectionComponent open(boolean open) {
        if (this.open != open) {
            this.open = open;
            fit();
        }
        return this;
    }

    public boolean open() { return open; }

    public SectionComponent onToggle(Runnable onToggle) {
        this.onToggle = onToggle;
        return this;
    }

    // Children are positioned in absolute screen coordinates.
    public <W extends BaseComponent> W add(W widget) {
        // The child's y and h are read by fit() at this moment, so the child should be positioned
        // before it is added.
        children.add(widget);
        fit();
        return widget;
    }

    /**
     * Callers get a copy and cannot change the section's own list.
     */
    public List<BaseComponent> children() { return List.copyOf(children); }

    // Like open(boolean), but fires onToggle when the state changes.
    public void setOpen(boolean value) {
        if (open != value) {
            open = value;
            fit();
            // The listener runs after fit(), so it already sees the new height.
            onToggle.run();
        }
    }

    // Children are placed in absolute coordinates, so moving the section
    // carries them along.
    public void moveTo(int top) {
        // For example, moving from y=40 to top=100 gives shift 60, and every child moves down 60,
        // so h stays the same.
        int shift = top - y;
        y = top;
        for (BaseComponent child : children) {
            child.y += shift;
        }
    }

    private void fit() {
        // With y=100 and one child at y=120, h=20 while open, bottom = max(114, 142) = 142 and h =
        // 42; closed, h = 14.
        int bottom = y + HEADER;
        if (open) {
            for (BaseComponent child : children) {
                bottom = Math.max(bottom, child.y + child.h + 2);
            }
        }
        h = bottom - y;
    }

    private boolean onHeader(double mx, double my) {
        // Half-open hit test over the full width and the header's 14 rows only.
        return mx >= x && mx < x + w && my >= y && my < y + HEADER;
    }

    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        Palette p = theme.palette();
        // Only the header strip lights up, not the children's area.
        boolean lit = hovered && onHeader(mx, my);
        // Hovered header gets a translucent raised background.
        if (lit) Shapes.rounded(d, x, y, w, HEADER, 3, Shapes.alpha(p.raised(), 160));
        // Disclosure glyph: a small filled triangle, pointing down when open
        // and right when closed.
        int ink = active() ? (lit ? p.text() : p.textSoft()) : p.disabledText();
        // With HEADER = 14, cy is y + 7.
        int cy = y + HEADER / 2;
        if (open) {
            // Open: rows 5, 3 and 1 pixels wide, stacked downward from cy - 1.
            d.fill(x + 4, cy - 1, x + 9, cy, ink);
            d.fill(x + 5, cy, x + 8, cy + 1, ink);
            d.fill(x + 6, cy + 1, x + 7, cy + 2, ink);
        } else {
            // Closed: columns 5, 3 and 1 pixels tall, stepping rightward.
            d.fill(x + 5, cy - 2, x + 6, cy + 3, ink);
            d.fill(x + 6, cy - 1, x + 7, cy + 2, ink);
            d.fill(x + 7, cy, x + 8, cy + 1, ink);
        }
        TitleFont font = theme.frame().titleFont();
        // The title font is used only if the title fits in w - 15 (13 left inset, 2 right);
        // otherwise textFit clips it. The title is centred on cap height: with capHeight 7, (14 -
        // 7 + 1) / 2 = 4.
        if (font != null && font.width(title) <= w - 15) font.draw(d, title, x + 13, y + (HEADER - font.capHeight() + 1) / 2, ink);
        else d.textFit(title, x + 13, y + 3, w - 15, ink);
        if (open) {
            d.fill(x + 2, y + HEADER, x + w - 2, y + HEADER + 1, p.surfaceEdge());
            // Children cannot keep focus while the section itself is unfocused.
            if (!focused()) {
                // Runs on every frame while the section is unfocused.
                children.forEach(child -> child.focused(false));
            }
            for (BaseComponent child : children) child.draw(d, theme, mx, my, delta);
        }
    }

    @Override
    public List<String> tooltipAt(double mx, double my) {
        // A child's tooltip takes priority over the section's own lines.
        if (!isOver(mx, my)) return null;
        BaseComponent child = tipChild(mx, my);
        return child != null ? child.tooltipAt(mx, my) : tooltipLines();
    }

    @Override
    public Box tooltipAvoids(double mx, double my) {
        return tipBox(mx, my, false);
    }

    @Override
    public Box tooltipRoom(double mx, double my) {
        return tipBox(mx, my, true);
    }

    // Delegates to the child whose tooltip is showing, if any.
    private Box tipBox(double mx, double my, boolean room) {
        BaseComponent child = isOver(mx, my) ? tipChild(mx, my) : null;
        return child != null ? child.tooltipBox(mx, my, room) : null;
    }

    private BaseComponent tipChild(double mx, double my) {
        if (!open) return null;
        // Scans from the last child back, so a later-added child, drawn on top, wins.
        for (int i = children.size() - 1; i >= 0; i--) {
            BaseComponent child = children.get(i);
            if (child.visible() && child.tooltipAt(mx, my) != null) return child;
        }
        return null;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (!visible() || !active() || !isOver(mx, my)) return false;
        if (onHeader(mx, my)) {
            // Other buttons on the header are not consumed.
            if (button != 0) return false;
            click();
            setOpen(!open);
            return true;
        }
        if (!open) return false;
        // Focus moves to the focusable child under the click, if any.
        for (BaseComponent child : children) {
            child.focused(focused() && child.visible() && child.active()
                    && child.takesFocus() && child.isOver(mx, my));
        }
        // Iterates over a copy, so a click handler may change the children without breaking the
        // loop.
        for (BaseComponent child : List.copyOf(children)) {
            if (child.visible() && child.mouseClicked(mx, my, button)) return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        boolean any = false;
        // Every child gets the release, even when the section is closed or the pointer is outside.
        // `|=` avoids short-circuiting, so no child is skipped.
        for (BaseComponent child : children) any |= child.mouseReleased(mx, my, button);
        return any;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (open) {
            for (BaseComponent child : children) {
                // Unlike scrolling, drags are not limited to the section's bounds.
                if (child.visible() && child.mouseDragged(mx, my, button, dx, dy)) return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        if (open && isOver(mx, my)) {
            for (BaseComponent child : children) {
                if (child.visible() && child.mouseScrolled(mx, my, amount)) return true;
            }
        }
        return false;
    }

    @Override
    protected boolean takesFocus() {
        // The section is focusable only when it is open and at least one child is focusable.
        return open && children.stream().anyMatch(BaseComponent::takesFocus);
    }

    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        for (BaseComponent child : children) {
            // Only focused children see keys, and the first one to consume the key stops the loop.
            if (child.focused() && child.keyPressed(key, shift)) return true;
        }
        return false;
    }

    @Override
    public boolean charTyped(int codepoint) {
        for (BaseComponent child : children) {
            if (child.focused() && child.charTyped(codepoint)) return true;
        }
        return false;
    }

    @Override
    public void tick() {
        // Children tick even while the section is closed; the copy keeps the loop stable if the
        // list changes.
        for (BaseComponent child : List.copyOf(children)) child.tick();
    }

    @Override
    protected void panelClosed() {
        // Uses a copy for the same reason as tick().
        for (BaseComponent child : List.copyOf(children)) child.panelClosed();
    }
}
