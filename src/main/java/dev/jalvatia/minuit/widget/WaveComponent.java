package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.internal.Maths;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

/**
 * A live sound meter: a centred row of bars that swing on independent oscillations and rest flat when not live.
 * Feed its {@link #level} from the holder.
 */
public class WaveComponent extends BaseComponent {

    private float level;
    private boolean live;
    private int color;

    public WaveComponent(Box box) {
        super(box);
    }

    /** Whether the bars are moving right now; otherwise they rest flat. */
    public WaveComponent live(boolean live) {
        this.live = live;
        return this;
    }

    public boolean live() {
        return live;
    }

    /** The ink the bars wear: 0 keeps the accent-based default, any other value is taken as given. */
    public WaveComponent color(int color) {
        this.color = color;
        return this;
    }

    public int color() {
        return color;
    }

    /** The current sound level in [0..1], clamped; scales how tall the bars swing. */
    public void level(float value) {
        level = Maths.clamp(value, 0f, 1f);
    }

    public float level() {
        return level;
    }

    /**
     * One bar's half-height in px: the product of two sines with per-bar phases, scaled by the level. At level 0
     * it is always 1 px.
     */
    public static int half(double ticks, int i, float level) {
        double wave = Math.sin(ticks * 0.45 + i * 0.7) * Math.sin(ticks * 0.13 + i * 0.21);
        // |wave| is at most 1, so half runs from 1 to 6 px at level 1. At level 0.5 it peaks at 1
        // + round(2.5) = 4.
        return 1 + (int) Math.round(Math.abs(wave) * 5 * level);
    }

    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        Palette p = theme.palette();
        theme.frame().well(d, p, x, y, w, h, false);
        // The wave advances by one tick per 50 clock units.
        double ticks = BaseComponent.clock().getAsLong() / 50.0;
        // Default ink: the accent mixed toward white, made readable against the well.
        int lit = color != 0 ? color
                : Ink.readable(p, Shapes.mix(p.accent(), 0xFFFFFFFF, 0.35f), Ink.seen(p, p.well()), 3.0);
        int middle = y + h / 2;
        // Each bar is 2 px wide on a 4 px pitch, with a 6 px margin each side. A 60 px wide meter
        // shows 12 bars.
        int bars = (w - 12) / 4;
        // Keeps every bar inside the well and is at least 1. A 10 px high meter caps half at 3.
        int room = Math.max(1, h / 2 - 2);
        for (int i = 0; i < bars; i++) {
            // Not live: every bar rests flat at 1 px.
            int half = Math.min(room, live ? half(ticks, i, level) : 1);
            int bx = x + 6 + i * 4;
            d.fill(bx, middle - half, bx + 2, middle + half,
                    live ? Shapes.mix(p.raisedHover(), lit, half / 6f) : p.wellEdge());
        }
    }
}
