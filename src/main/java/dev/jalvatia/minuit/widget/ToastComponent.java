package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.theme.Theme;

/**
 * A toast ({@link ToastSpec}) as a component, painted by {@link ToastArt}.
 *
 * <p>Animation runs on the <em>content clock</em> ({@linkplain #shownMs time on screen}): a counting
 * toast climbs over its {@link ToastSpec.Count#ms} and then holds.
 */
public class ToastComponent extends BaseComponent {
    private ToastSpec toast;
    /**
     * timed is the spec the clock was started for. Comparing it with toast detects a new spec.
     */
    private ToastSpec timed;
    /**
     * -1 means the clock has not started; shownMs() reads 0 until the first paint.
     */
    private long since = -1;

    public ToastComponent(Box box, ToastSpec toast) {
        super(box);
        this.toast = toast;
    }

    // --- setters (fluent, returns self) ---
    public ToastComponent toast(ToastSpec toast) {
        this.toast = toast;
        return this;
    }

    public ToastSpec toast() {
        return toast;
    }

    /** Sets the content clock ({@link #shownMs}) as if the current toast had been shown for {@code ms}. */
    public ToastComponent shownFor(long ms) {
        // Pinning timed to the current spec stops the next render from restarting the clock.
        this.timed = this.toast;
        this.since = clock().getAsLong() - ms;
        return this;
    }

    /** Time on screen — the content clock the {@linkplain ToastSpec.Count count} runs on. */
    public long shownMs() {
        return since < 0 ? 0 : clock().getAsLong() - since;
    }

    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        if (toast == null) return;
        // A new spec restarts the content clock; repainting the same spec resumes it.
        if (toast != timed || since < 0) {
            timed = toast;
            since = clock().getAsLong();
        }
        ToastArt.draw(d, theme, toast, x, y, shownMs());
    }
}
