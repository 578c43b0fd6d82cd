package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;

/**
 * A compact <em>page-N-of-M</em> control: a pressable previous and next button bracketing a centered
 * {@code N/M} label, each stepping the page.
 *
 * <p>The current page is read through an {@link IntSupplier}, the page count through another, and a
 * step calls {@code show(newPage)}: this component never holds the index, it queries the caller each
 * frame. The buttons wrap around the ends. When {@code pages} reports {@code 1} or fewer there is
 * nothing to page, so the control renders nothing and offers no focus stops.</p>
 */
public class PagerComponent extends BaseComponent {

    /**
     * Read each time they are needed and never cached, so the caller owns the page state.
     */
    private final IntSupplier page;
    private final IntSupplier pages;
    private final IntConsumer show;

    // Reused every frame; their boxes are re-assigned in place() as the control resizes.
    private final ButtonComponent prev;
    private final ButtonComponent next;

    private IntFunction<String> label;

    /**
     * @param box   the strip's box; the previous/next buttons are square (side {@code box.h}) at its
     *              ends
     * @param page  the current page (0-based), read live each frame to render the label
     * @param pages the page count, read live each frame
     * @param show  called with the new (wrapped) page on a step
     */
    public PagerComponent(Box box, IntSupplier page, IntSupplier pages, IntConsumer show) {
        super(box);
        this.page = page;
        this.pages = pages;
        this.show = show;
        // The zero boxes are placeholders; place() sets the real geometry before every draw, click
        // and stops call.
        this.prev = new ButtonComponent(new Box("prev", 0, 0, 0, 0), "", () -> turn(-1)).icon(Icon.PREV);
        this.next = new ButtonComponent(new Box("next", 0, 0, 0, 0), "", () -> turn(1)).icon(Icon.NEXT);
    }

    /** Supplies the centered label from the 0-based current page; a null result falls back to the
     *  default {@code "N/M"}. A supplied label is ellipsized to the room between the buttons. */
    @Incubating
    public PagerComponent label(IntFunction<String> label) {
        this.label = label;
        return this;
    }

    /** The rendered middle label: the supplied text when set, else the {@code N/M} fallback. */
    private String labelText() {
        String own = label == null ? null : label.apply(page.getAsInt());
        // The fallback is 1-based: page 0 of 3 reads "1/3".
        return own != null ? own : (page.getAsInt() + 1) + "/" + pages.getAsInt();
    }

    /** A single page has nothing to turn and a zero page nothing to show: then the pager renders
     *  nothing. */
    private boolean shown() {
        // A count of 1, 0 or less hides the pager and removes its focus stops.
        return pages.getAsInt() > 1;
    }

    private void turn(int dir) {
        // Example with 5 pages: stepping back from 0 gives floorMod(-1, 5) = 4, and stepping on
        // from 4 gives floorMod(5, 5) = 0.
        int count = pages.getAsInt();
        // floorMod wraps around both ends.
        show.accept(Math.floorMod(page.getAsInt() + dir, count));
    }

    /**
     * Lays the two buttons out as squares of side {@code h} at the strip's left and right ends and
     * passes this component's active state on to them.
     */
    private void place() {
        int side = h;
        prev.x = x;
        // Example with x = 10, w = 100, h = 20: prev spans 10 to 30 and next spans 90 to 110.
        next.x = x + w - side;
        for (ButtonComponent b : List.of(prev, next)) {
            b.y = y;
            b.w = side;
            b.h = h;
            // An inactive pager makes both buttons inactive as well.
            b.active(this.active());
        }
    }

    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        if (!shown()) {
            return; // single page (or none): nothing to draw
        }
        place();
        prev.draw(d, theme, mx, my, delta);
        next.draw(d, theme, mx, my, delta);
        // A supplied label is not bounded by the caller, so keep it from overrunning the end buttons.
        String text = labelText();
        if (label != null) {
            // The room is the width minus both buttons and 8 more, clamped at zero: w = 100, h =
            // 20 gives 52.
            text = d.ellipsize(text, Math.max(0, w - 2 * h - 8));
        }
        // The default N/M text is not ellipsized.
        d.centered(text, x + w / 2, RowLook.textY(y, h),
                theme.palette().textSoft());
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (!this.shown() || !this.active()) {
            return false;
        }
        place(); // the buttons follow the current bounds before hit-testing
        return prev.mouseClicked(mx, my, button) || next.mouseClicked(mx, my, button);
    }

    /**
     * Uses | rather than || so both buttons see the release even when the first reports it
     * handled.
     */
    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Broadcast to both children: a release off the press target must still end a pending press.
        return prev.mouseReleased(mx, my, button) | next.mouseReleased(mx, my, button);
    }

    /** Both buttons when the pager is shown and active; none otherwise. */
    @Override
    public List<BaseComponent> stops() {
        if (!this.shown() || !this.active()) {
            return List.of();
        }
        place();
        // Returns a fresh mutable list on each call.
        return new ArrayList<>(List.of(prev, next));
    }
}
