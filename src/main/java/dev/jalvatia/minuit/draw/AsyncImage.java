package dev.jalvatia.minuit.draw;

import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.widget.BaseComponent;

/**
 * An image whose texture may arrive later: pending, ready or failed.
 * <p>
 * {@link #ready} publishes the texture and size before flipping the state, so a reader that
 * sees {@code READY} also sees the texture.
 */
public final class AsyncImage {
    public enum State {PENDING, READY, FAILED}

    private volatile State state;
    private volatile String texture;
    private volatile int width, height;

    private AsyncImage(State state, String texture, int width, int height) {
        this.state = state;
        this.texture = texture;
        this.width = width;
        this.height = height;
    }

    /** @return an image still waiting for its texture */
    public static AsyncImage pending() {
        return new AsyncImage(State.PENDING, null, 0, 0);
    }

    /** @return an image that is already loaded */
    public static AsyncImage of(String texture, int width, int height) {
        return new AsyncImage(State.READY, texture, width, height);
    }

    /** The load finished; the state flips last. */
    public void ready(String texture, int width, int height) {
        // State must stay the last write. Moving it first would let a reader see READY while the
        // texture is still null or the size is still zero.
        this.texture = texture;
        this.width = width;
        this.height = height;
        state = State.READY;
    }

    /** The load gave up ({@link #draw} then stops animating). */
    public void failed() {
        state = State.FAILED;
    }

    public State state() {
        return state;
    }

    /** @return the texture key, or {@code null} until loaded */
    public String texture() {
        return texture;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /**
     * Draws the loaded image, or otherwise an empty well with its edge; a pending image big
     * enough also gets three dots with one lit in turn (none lit with reduced motion).
     *
     * @param d the draw target
     * @param p the theme's color roles
     * @param image the image, or null for a plain well
     * @param x   left edge, screen px
     * @param y   top edge, screen px
     * @param w   draw width, screen px
     * @param h   draw height, screen px
     */
    public static void draw(Draw d, Palette p, AsyncImage image, int x, int y, int w, int h) {
        // The state is read before the texture, matching the order in ready. The null check still
        // covers ready being given a null texture.
        if (image != null && image.state == State.READY && image.texture != null) {
            d.image(image.texture, x, y, w, h, image.width, image.height, 1f);
            return;
        }
        d.fill(x, y, x + w, y + h, p.well());
        Shapes.ring(d, x, y, w, h, 0, p.wellEdge());
        // Failed images never animate. Three 2px dots with 1px gaps span 8px, so anything under 12
        // by 6 gets only the well.
        if (image == null || image.state != State.PENDING || w < 12 || h < 6) return;
        // Each dot is lit for 300 ms in a 900 ms cycle; at clock 1000, lit is 3 % 3 = 0. The value
        // -1 matches no index, so no dot is lit.
        int lit = BaseComponent.reducedMotion() ? -1 : (int) (BaseComponent.clock().getAsLong() / 300 % 3); // index of the lit dot
        // Example: x 0 and w 20 give cx 6, so the dots sit at 6, 9 and 12 and span 6 to 14,
        // centred on 10.
        int cx = x + w / 2 - 4, cy = y + h / 2 - 1;
        for (int i = 0; i < 3; i++) d.fill(cx + i * 3, cy, cx + i * 3 + 2, cy + 2, i == lit ? p.textSoft() : p.textFaint());
    }
}
