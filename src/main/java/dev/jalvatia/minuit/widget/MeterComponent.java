package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.internal.Maths;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

/**
 * A horizontal level meter on a dB scale: {@link #FLOOR_DB} at the left, full scale at the right,
 * mapped linearly in dB. Feed it RMS amplitudes (16-bit full scale is 32767). It shows the level as
 * a fill, a peak tick that holds for a second and then falls back, and an optional gate level as a
 * tick. The caller owns the sampling and the reset.
 */
public class MeterComponent extends BaseComponent {
    /** The bottom of the scale; anything quieter than this paints as an empty meter. */
    public static final double FLOOR_DB = -60.0;

    private float level;
    private float peak;
    private long peakAt;
    private float gate = -1;

    public MeterComponent(Box box) {
        super(box);
    }

    private boolean live;

    public MeterComponent live(boolean live) {
        this.live = live;
        return this;
    }

    public boolean live() {
        return live;
    }

    /**
     * Map a linear RMS amplitude to its fill fraction on the dB scale.
     *
     * @param rms amplitude (16-bit full scale is 32767)
     * @return the fill fraction 0 to 1
     */
    public static float position(double rms) {
        if (rms <= 0) return 0;
        // Full scale 32767 gives 0 dB and fill 1; 3277 gives about -20 dB and fill (−20+60)/60 ≈
        // 0.67; 32.767 gives -60 dB and fill 0.
        double db = 20 * Math.log10(rms / 32767.0);
        return (float) Maths.clamp((db - FLOOR_DB) / -FLOOR_DB, 0.0, 1.0);
    }

    /**
     * Feed the current level: {@code rms} drives the fill and the peak tick, {@code gateRms} places
     * the gate tick (none when not positive).
     */
    public void level(double rms, double gateRms, long now) {
        level = position(rms);
        gate = gateRms > 0 ? position(gateRms) : -1;
        // A new high holds for 1000 units of now, a second when fed milliseconds. After that the
        // peak falls by 0.04 per call and never drops below the current level.
        if (level >= peak) {
            peak = level;
            peakAt = now;
        } else if (now - peakAt > 1000) {
            peak = Math.max(level, peak - 0.04f);
        }
    }

    public void reset() {
        level = 0;
        // Reset leaves the gate and peakAt as they were; the gate tick stays until the next
        // level() call.
        peak = 0;
    }

    /** Whether the last level reached the gate. */
    public boolean aboveGate() {
        return gate >= 0 && level >= gate;
    }

    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        var p = theme.palette();
        theme.frame().well(d, p, x, y, w, h, live);

        // The fill is inset 2 px on each side of the well.
        int inner = w - 4;
        int top = y + 2;
        int bottom = y + h - 2;
        int filled = Math.round(level * inner);
        int color = !live ? p.disabledText()
                : aboveGate() ? p.good() : p.textFaint();
        if (filled > 0) d.fill(x + 2, top, x + 2 + filled, bottom, color);

        // faint ruler ticks every 5 pixels, drawn over the fill
        for (int sx = x + 2 + 4; sx < x + 2 + inner; sx += 5) {
            d.fill(sx, top, sx + 1, bottom, Shapes.alpha(p.well(), 160));
        }
        if (live && peak > 0) {
            // Clamped to inner − 1, so a full-scale peak is still drawn inside the well.
            int px = x + 2 + Math.min(inner - 1, Math.round(peak * inner));
            d.fill(px, top, px + 1, bottom, p.text()); // the held peak
        }
        if (gate >= 0) {
            int gx = x + 2 + Math.round(gate * inner);
            d.fill(gx, y, gx + 1, y + h, p.warn());    // the gate level
        }
    }
}
