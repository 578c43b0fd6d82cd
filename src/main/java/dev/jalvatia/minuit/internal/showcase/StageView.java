package dev.jalvatia.minuit.internal.showcase;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.KeyPress;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.internal.Inspector;
import dev.jalvatia.minuit.theme.Theme;
import dev.jalvatia.minuit.widget.BaseComponent;

import java.util.List;

/**
 * Renders one live {@link SiteScenes.Stage} at its natural size, scaled down to fit the card, and
 * forwards whatever lands on it to the stage, whose pixels are interactive.
 */
final class StageView extends BaseComponent implements Inspector.Host {
    /**
     * Given to the stage as the pointer while it is off the card, so nothing on the stage counts
     * as hovered.
     */
    private static final int AWAY = -10_000;
    private final SiteScenes.Stage stage;
    private final Runnable missed;

    StageView(Box box, SiteScenes.Stage stage, Runnable missed) {
        super(box);
        this.stage = stage;
        this.missed = missed;
    }

    private float scale() {
        // Never above 1, so the stage only shrinks: a 300x180 stage in a 150x100 card gives
        // min(0.5, 0.556) = 0.5.
        return Math.min(1f, Math.min((float) w / stage.w, (float) h / stage.h));
    }

    private float left() { return x + (w - stage.w * scale()) / 2f; }
    private float top() { return y + Math.max(0, (h - stage.h * scale()) / 2f); }

    /** Stage pixel under a screen position. */
    private double inX(double mx) { return (mx - Math.round(left())) / scale(); }
    private double inY(double my) { return (my - Math.round(top())) / scale(); }

    @Override protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        boolean in = isOver(mx, my);
        d.scissor(x, y, x + w, y + h);
        d.push(Math.round(left()), Math.round(top()), scale());
        // Floor rather than a cast, so fractions just left of or above the origin become -1, not
        // 0.
        stage.drawBody(d, in ? (int) Math.floor(inX(mx)) : AWAY, in ? (int) Math.floor(inY(my)) : AWAY);
        d.pop();
        d.endScissor();
    }

    @Override public void inspect(Inspector.Walk walk) {
        // The stage is walked at its drawn origin and scale.
        stage.inspect(walk, Math.round(left()), Math.round(top()), scale());
    }

    @Override public java.util.List<String> tooltipAt(double mx, double my) {
        return isOver(mx, my) ? stage.tooltipAt(inX(mx), inY(my)) : null;
    }
    @Override public Box tooltipAvoids(double mx, double my) { return tipBox(mx, my, false); }
    @Override public Box tooltipRoom(double mx, double my) { return tipBox(mx, my, true); }

    // Maps the stage's tooltip box back to screen pixels.
    private Box tipBox(double mx, double my, boolean room) {
        Box inner = isOver(mx, my) ? stage.tooltipBox(inX(mx), inY(my), room) : null;
        // The stage's box is mapped back through the same rounded origin and scale.
        return inner == null ? null : inner.drawnAt(Math.round(left()), Math.round(top()), scale());
    }

    @Override public void tick() { stage.tick(); }

    @Override public boolean mouseClicked(double mx, double my, int button) {
        if (!visible() || !isOver(mx, my)) return false;
        if (stage.click(inX(mx), inY(my), button)) return true;
        // A left click the stage did not take goes to the missed callback.
        if (missed != null && button == 0) { click(); missed.run(); }
        // Any click over the card is consumed, taken by the stage or not.
        return true;
    }

    @Override public boolean mouseReleased(double mx, double my, int button) {
        // Forwarded wherever the pointer is, so the stage always sees the release.
        stage.release(inX(mx), inY(my), button);
        // Returns false so other widgets still see the release.
        return false;
    }

    @Override public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // Deltas are divided by the scale to move in stage pixels.
        stage.drag(inX(mx), inY(my), button, dx / scale(), dy / scale());
        return false;
    }

    @Override public boolean mouseScrolled(double mx, double my, double amount) {
        return isOver(mx, my) && stage.scroll(inX(mx), inY(my), amount);
    }

    /** Keys belong to whatever the card is showing, so it takes focus on its own. */
    @Override protected boolean takesFocus() { return true; }
    @Override protected boolean passesKeys() { return true; }

    /** Only while the stage asks for raw keys. */
    @Override protected boolean capturesKeys() { return stage.capturing(); }
    @Override public boolean keyCaptured(KeyPress key) { return stage.rawKey(key); }

    @Override public boolean keyPressed(InputKey key, boolean shift) {
        // Tab goes only to stage.tab, never to stage.key.
        if (key == InputKey.TAB) return stage.tab(shift);
        return stage.key(key, shift);
    }

    @Override public boolean charTyped(int codepoint) { return stage.typed(codepoint); }
}
