package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.AmountFormat;
import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.SpriteIcon;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;

/**
 * An upright fluid-column gauge: a well filled from the bottom in
 * proportion to amount / capacity. The contents draw as a tiled
 * {@link #sprite sprite} or a {@link #fill flat color} with optional
 * {@link #striped stripes}; optional ticks measure the tank, and hovering
 * shows the name and the exact amount ({@link #tooltipAt}).
 */
@Incubating
public class TankGaugeComponent extends BaseComponent {
	private static final int TICK_LEN = 3; // tick mark length in px

	private final long capacity;
	private final String unit; // unit words appended to the readout, e.g. "mB"
	private long amount;
	private long tickEvery;
	private int fill;
	private boolean striped;
	private SpriteIcon sprite;
	private String name = ""; // first tooltip line; empty = none

	/**
	 * @param capacity the full-vessel amount (at least 1)
	 * @param unit     unit words for the readout; null = none
	 */
	public TankGaugeComponent(Box box, long capacity, String unit) {
		super(box);
		// A capacity of at least 1 keeps scaled from dividing by zero.
		this.capacity = Math.max(1, capacity);
		this.unit = unit == null ? "" : unit;
	}

	/** Filled amount in the capacity's units (clamped to the well). */
	public TankGaugeComponent amount(long amount) {
		// The amount is clamped to 0..capacity, so the level never leaves the well.
		this.amount = Math.max(0, Math.min(capacity, amount));
		return this;
	}

	/** The flat fill colour, also the tint of a {@link #sprite} when set;
	 *  0 = the skin accent (and an untinted sprite). */
	public TankGaugeComponent fill(int argb) {
		this.fill = argb;
		return this;
	}

	/** Stripe the flat fill with faint dark lines every 3 px; a sprite
	 *  fill wins over this. */
	public TankGaugeComponent striped() {
		this.striped = true;
		return this;
	}

	/** The fluid texture, tiled in 16-px squares over the filled part.
	 *  Wins over the flat {@link #fill}. */
	public TankGaugeComponent sprite(SpriteIcon sprite) {
		this.sprite = sprite;
		return this;
	}

	/** Units between the well's inner ticks; 0 = none. Crowded ticks are
	 *  spaced at least one pixel apart. */
	public TankGaugeComponent ticks(long units) {
		this.tickEvery = Math.max(0, units);
		return this;
	}

	/** The name shown as the tooltip's first line; null or empty = the
	 *  readout alone. */
	public TankGaugeComponent name(String name) {
		this.name = name == null ? "" : name;
		return this;
	}

	/** Hover shows the name (when set) then the exact amount / capacity
	 *  with the unit. */
	@Override
	public List<String> tooltipAt(double mx, double my) {
		if (!isOver(mx, my)) return null;
		java.util.List<String> lines = new java.util.ArrayList<>();
		if (!name.isEmpty()) lines.add(name);
		lines.add(dev.jalvatia.minuit.AmountFormat.exact(amount, capacity, unit));
		return lines;
	}

	@Override
	protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
		Palette p = theme.palette();
		theme.frame().well(d, p, x, y, w, h, false);
		// The inner opening is the well less a 1-px border on every side.
		int ix = x + 1, iy = y + 1, iw = w - 2, ih = h - 2; // inner opening
		int lvl = scaled(amount, ih);
		if (lvl > 0) {
			int top = iy + ih - lvl;
			int color = fill != 0 ? fill : p.accent();
			if (sprite != null) {
				d.scissor(ix, top, ix + iw, iy + ih);
				// Tiles are laid upward from the bottom. The one that crosses the surface is
				// clipped by the scissor, and the top - 16 bound keeps it in the loop.
				for (int ty = iy + ih - 16; ty > top - 16; ty -= 16)
					for (int tx = ix; tx < ix + iw; tx += 16)
						d.spriteTinted(sprite.atlas(), sprite.sprite(), tx, ty,
							16, 16, fill != 0 ? color : 0xFFFFFFFF);
				d.endScissor();
			} else {
				d.fill(ix, top, ix + iw, iy + ih, color);
				if (striped)
					for (int sy = iy + ih - 2; sy >= top; sy -= 3)
						d.fill(ix, sy, ix + iw, sy + 1, 0x40000000);
			}
		}
		if (tickEvery > 0) {
			// at least one pixel per tick
			long step = Math.max(tickEvery, (capacity + Math.max(1, ih) - 1) / Math.max(1, ih));
			// No tick is drawn at full capacity.
			for (long t = step; t < capacity; t += step) {
				int ty = iy + ih - scaled(t, ih);
				d.fill(ix, ty, ix + TICK_LEN, ty + 1, p.textSoft());
			}
		}
	}

	private int scaled(long v, int px) {
		// The maths is done in double so that v * px cannot overflow a long. With amount 250,
		// capacity 1000 and px 48, the level is 12.
		return (int) Math.min(px, (long) ((double) v * px / capacity));
	}
}
