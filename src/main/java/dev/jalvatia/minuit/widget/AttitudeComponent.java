package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

/**
 * Artificial horizon: sky over ground, a pitch ladder and an aircraft symbol,
 * rolled and shifted by the set pitch and roll.
 */
@Incubating
public class AttitudeComponent extends BaseComponent {

	private static final int SKY = 0xFF3A6EA5, GROUND = 0xFF7A5230, LADDER = 0xFFFFFFFF,
			LADDER_SOFT = 0xC0FFFFFF, MAX_RUNGS = 40, LABEL_MARGIN = 9;
	/** Rung labels 0 to 90, built once so a render never allocates. */
	private static final String[] LABELS = new String[10];
	static {
		for (int i = 0; i < LABELS.length; i++)
			LABELS[i] = Integer.toString(i * 10);
	}

	private float pitch, roll;
	private float range = 30f;
	private int sky = SKY, ground = GROUND;
	private boolean bare;
	private boolean rungLabels = true, craftMark = true;
	private int clipW, clipH; // 0 means the whole inner box
	private float fov; // conformal mode, 0 when off
	private int layerH;

	@Incubating
	public AttitudeComponent(Box box) {
		super(box);
	}

	/** Sets pitch and roll in degrees; non-finite values become zero. */
	@Incubating
	public AttitudeComponent attitude(float pitchDegrees, float rollDegrees) {
		this.pitch = Float.isFinite(pitchDegrees) ? pitchDegrees : 0f;
		this.roll = Float.isFinite(rollDegrees) ? rollDegrees : 0f;
		return this;
	}

	@Incubating
	public float pitch() {
		return pitch;
	}

	@Incubating
	public float roll() {
		return roll;
	}

	/**
	 * Degrees of pitch filling half the window, clamped to 1..180, so the default
	 * shows -30 to +30.
	 */
	@Incubating
	public AttitudeComponent pitchRange(float degrees) {
		range = Float.isFinite(degrees) ? Math.max(1f, Math.min(180f, degrees)) : 30f;
		return this;
	}

	/** Sky and ground colors, 0xAARRGGBB; drawn grey while inactive. */
	@Incubating
	public AttitudeComponent colors(int sky, int ground) {
		this.sky = sky;
		this.ground = ground;
		return this;
	}

	/**
	 * Draws only the lines and marks, in theme ink with shadows, without sky,
	 * ground or bezel.
	 */
	@Incubating
	public AttitudeComponent bare(boolean bare) {
		this.bare = bare;
		return this;
	}

	/**
	 * Shows only this much of the horizon around the center and crops the rest
	 * with a scissor. Zero or less on an axis uses the whole inner box.
	 */
	@Incubating
	public AttitudeComponent clip(int width, int height) {
		this.clipW = Math.max(0, width);
		this.clipH = Math.max(0, height);
		return this;
	}

	/** Numeric labels at both ends of each rung. */
	@Incubating
	public AttitudeComponent rungLabels(boolean on) {
		this.rungLabels = on;
		return this;
	}

	/** Whether the aircraft symbol is drawn at the center. */
	@Incubating
	public AttitudeComponent craftMark(boolean on) {
		this.craftMark = on;
		return this;
	}

	/**
	 * Projects the horizon and rungs through a camera with this vertical field of
	 * view (degrees) and layer height (pixels) instead of a fixed pixel scale.
	 * Invalid values turn the projection off.
	 */
	@Incubating
	public AttitudeComponent conformal(float fovDegrees, int layerHeight) {
		// Both field-of-view bounds are exclusive. Anything outside them, or a layer height of 0
		// or less, turns the projection off.
		boolean ok = Float.isFinite(fovDegrees) && fovDegrees > 1f && fovDegrees < 175f && layerHeight > 0;
		this.fov = ok ? fovDegrees : 0f;
		this.layerH = ok ? layerHeight : 0;
		return this;
	}

	/**
	 * Pixels from the window center to where a point {@code relDegrees} above
	 * horizontal lands, negative upward: a tangent projection when a field of view
	 * is set, otherwise a fixed degree scale.
	 */
	static float offset(float relDegrees, float perDeg, float fov, int layerH) {
		if (fov <= 0f) return -relDegrees * perDeg;
		double rel = Math.max(-89, Math.min(89, relDegrees));
		// Tangent projection over half the layer height. With fov 60 and layer 200, 30 degrees
		// lands at -100. The clamp to ±89 keeps tan finite.
		return (float) (-Math.tan(Math.toRadians(rel)) / Math.tan(Math.toRadians(fov / 2.0)) * layerH / 2.0);
	}

	@Override
	protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
		if (w < 4 || h < 4)
			return;
		Palette p = theme.palette();
		// The visible window: the box minus its one-pixel rim, cropped further by clip().
		int cw = clipW > 0 ? Math.min(clipW, w - 2) : w - 2;
		int ch = clipH > 0 ? Math.min(clipH, h - 2) : h - 2;
		int x0 = x + (w - cw) / 2, y0 = y + (h - ch) / 2;
		int x1 = x0 + cw, y1 = y0 + ch;
		float cx = (x0 + x1) / 2f, cy = (y0 + y1) / 2f;
		// Pixels per degree: a 60-pixel-tall window at range 30 gives 1.
		float perDeg = (y1 - y0) / 2f / range;

		// Fold pitch into [-90, 90]; a flipped pitch with roll turned 180 is the same
		// orientation.
		float pitch = (float) (this.pitch - 360.0 * Math.floor((this.pitch + 180.0) / 360.0)), roll = this.roll;
		if (Math.abs(pitch) > 90f) {
			pitch = Math.copySign(180f, pitch) - pitch;
			roll += 180f;
		}
		double r = Math.toRadians(roll);
		float sin = (float) Math.sin(r), cos = (float) Math.cos(r);
		// Horizon and ladder share the same projection.
		float off = offset(-pitch, perDeg, fov, layerH);
		// The horizon center moves along the rolled vertical axis, not straight down.
		float hx = cx + off * sin, hy = cy + off * cos;

		d.scissor(x0, y0, x1, y1);
		if (!bare) {
			int sky = active() ? this.sky : grey(this.sky), ground = active() ? this.ground : grey(this.ground);
			for (int px = x0; px < x1; px++) {
				float c = px + 0.5f; // Column center.
				// Near cos = 0 the slope division below would blow up, so the column is split by
				// side instead.
				if (Math.abs(cos) < 1e-4f) { // Rolled 90 degrees: the horizon is vertical.
					d.fill(px, y0, px + 1, y1, (c - hx) * sin > 0 ? ground : sky);
					continue;
				}
				// The row where this column crosses the horizon line through (hx, hy), clamped to
				// the window.
				int split = Math.round(hy - (c - hx) * sin / cos);
				split = Math.max(y0, Math.min(y1, split));
				// Past 90 degrees of roll (cos < 0) the picture is upside down, so sky and ground
				// swap.
				int above = cos > 0 ? sky : ground, below = cos > 0 ? ground : sky;
				d.fill(px, y0, px + 1, split, above);
				d.fill(px, split, px + 1, y1, below);
			}
		}
		// Bare lines take theme ink and a shadow; otherwise white over the painted sky.
		int ink = bare ? Ink.bare(d, p, true) : LADDER;
		int soft = bare ? Ink.bare(d, p, true) : LADDER_SOFT;
		int shadow = bare ? Ink.bareShadow(d, p) : 0;
		// The horizon: a line through its center, long enough to cross the window.
		float span = Math.max(x1 - x0, y1 - y0);
		stroke(d, Math.round(hx - cos * span), Math.round(hy + sin * span),
				Math.round(hx + cos * span), Math.round(hy - sin * span), false, ink, shadow);

		// 10-degree rungs within reach of the current pitch, up to 90 either way:
		// dashed below the horizon, longer every 20 degrees.
		float reach = fov > 0f ? Math.min(80f, fov * 0.75f) : range * 1.5f;
		// The first multiple of 10 at or above pitch - reach. With pitch 5 and reach 45, ceil(-4)
		// gives -40.
		int first = (int) Math.ceil((pitch - reach) / 10f) * 10;
		int rungs = 0;
		for (int deg = first; deg <= pitch + reach && rungs < MAX_RUNGS; deg += 10) {
			// 0 is the horizon itself; beyond ±90 there is no rung.
			if (deg == 0 || Math.abs(deg) > 90)
				continue;
			rungs++;
			float o = offset(deg - pitch, perDeg, fov, layerH);
			float rx = cx + o * sin, ry = cy + o * cos;
			float half = (deg % 20 == 0 ? 0.22f : 0.12f) * (x1 - x0);
			int ax = Math.round(rx - cos * half), ay = Math.round(ry + sin * half), bx = Math.round(rx + cos * half),
					by = Math.round(ry - sin * half);
			stroke(d, ax, ay, bx, by, deg < 0, soft, shadow);
			if (rungLabels) {
				// |deg| is at most 90 here, so the index stays within 0..9.
				String text = LABELS[Math.abs(deg) / 10];
				endLabel(d, text, ax - d.width(text) - 2, ay - 4, x0, y0, x1, y1, ink, shadow);
				endLabel(d, text, bx + 3, by - 4, x0, y0, x1, y1, ink, shadow);
			}
		}
		d.endScissor();

		// Aircraft symbol at the box center, scaled with the window.
		if (craftMark) {
			int mark = active() ? p.get(Palette.Role.ACCENT) : p.disabledText();
			// Drawn after the scissor ends and centered on the box, so the mark isn't cropped by
			// clip().
			int mcx = Math.round(x + w / 2f), mcy = Math.round(y + h / 2f);
			int wing = Math.max(3, (x1 - x0) / 5), gap = Math.max(2, wing / 2);
			if (shadow != 0) craftMark(d, mcx + 1, mcy + 1, wing, gap, shadow);
			craftMark(d, mcx, mcy, wing, gap, mark);
		}
		if (!bare) {
			// Bezel: a one-pixel frame in the well edge color.
			int edge = p.get(Palette.Role.WELL_EDGE);
			d.fill(x, y, x + w, y + 1, edge);
			d.fill(x, y + h - 1, x + w, y + h, edge);
			d.fill(x, y + 1, x + 1, y + h - 1, edge);
			d.fill(x + w - 1, y + 1, x + w, y + h - 1, edge);
		}
	}

	/**
	 * Draws a rung's end label inside the window, with breathing room off the edge.
	 */
	private static void endLabel(Draw d, String text, int x, int y, int x0, int y0, int x1, int y1, int color,
			int shadow) {
		int mx = x + d.width(text) / 2, my = y + 4; // Label center.
		// A label whose center is within LABEL_MARGIN of a window edge is skipped rather than
		// drawn cut off.
		if (mx - x0 < LABEL_MARGIN || x1 - mx < LABEL_MARGIN || my - y0 < LABEL_MARGIN || y1 - my < LABEL_MARGIN)
			return;
		if (shadow != 0)
			d.text(text, x + 1, y + 1, shadow);
		d.text(text, x, y, color);
	}

	/**
	 * A one-pixel line, solid or dashed 3 on, 2 off, with an optional shadow one
	 * pixel down and right.
	 */
	private static void stroke(Draw d, int ax, int ay, int bx, int by, boolean dashed, int color, int shadow) {
		if (shadow != 0) segment(d, ax + 1, ay + 1, bx + 1, by + 1, dashed, shadow);
		segment(d, ax, ay, bx, by, dashed, color);
	}

	private static void segment(Draw d, int ax, int ay, int bx, int by, boolean dashed, int color) {
		if (dashed) d.dashedLine(ax, ay, bx, by, 1, 3, 2, 0, color);
		else d.line(ax, ay, bx, by, 1, color);
	}

	/** The aircraft symbol: two wings with downturned inner tips and a center dot. */
	private static void craftMark(Draw d, int mcx, int mcy, int wing, int gap, int color) {
		// Wings, each with a three-pixel downturned inner tip.
		d.fill(mcx - gap - wing, mcy, mcx - gap, mcy + 1, color);
		// The right wing starts at gap + 1, so its tip column at mcx + gap mirrors the left one.
		d.fill(mcx + gap + 1, mcy, mcx + gap + 1 + wing, mcy + 1, color);
		d.fill(mcx - gap, mcy, mcx - gap + 1, mcy + 3, color);
		d.fill(mcx + gap, mcy, mcx + gap + 1, mcy + 3, color);
		// Center dot.
		d.fill(mcx, mcy, mcx + 1, mcy + 1, color);
	}

	/** Rec. 601 luma grey of a color, keeping its alpha. */
	private static int grey(int argb) {
		// The weights sum to 1000, so white stays 255.
		int lum = ((argb >> 16 & 255) * 299 + (argb >> 8 & 255) * 587 + (argb & 255) * 114) / 1000;
		return (argb & 0xFF000000) | lum << 16 | lum << 8 | lum;
	}
}
