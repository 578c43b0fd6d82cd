package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.internal.OfficialPalettes;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.SeriesPalette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.Arrays;

/**
 * The look the data widgets share: the {@linkplain SeriesPalette series colours}, the plot face they sit on, the inks that read
 * on it, and small pixel drawing helpers.
 */
final class DataLook {
	private DataLook() {
	}

	static final int COLOURS = 8;

	/** The {@code order}-th series colour of the theme's palette. */
	static int seriesColour(Theme theme, int order) {
		return SeriesColors.color(theme.palette(), order);
	}

	/** The {@code order}-th colour of {@code scheme}, drawn against the theme's palette. */
	static int seriesColour(Theme theme, SeriesPalette scheme, int order) {
		return SeriesColors.color(theme.palette(), scheme, order);
	}

	/** The colour with full alpha. */
	static int opaque(int argb) {
		// OR-ing sets alpha to 0xFF whatever it was.
		return argb | 0xFF000000;
	}

	/** The plot face behind the data: opaque, or a translucent {@link Palette#surface} would read the background through. */
	static int back(Palette p) {
		return opaque(p.surface());
	}

	/** The face the plot area is filled with. */
	static int plotFace(Palette p) {
		return back(p);
	}

	private static Palette plotFrom, plotPalette;

	/**
	 * A palette for drawing inside the plot: {@code p} with the surface in the slot after the section colour, derived through
	 * {@link OfficialPalettes#derive} and cached for the last palette seen.
	 */
	static synchronized Palette plotPalette(Palette p) {
		// An identity check, not equals. synchronized keeps plotFrom and plotPalette updated as a
		// pair.
		if (plotFrom != p) {
			plotPalette = OfficialPalettes.derive(p, new Palette(p.frame(), p.frameDark(), p.frameLight(), p.trim(),
			    p.surface(),
			    p.surfaceEdge(), p.section(), p.surface(), p.wellEdge(), p.text(), p.textSoft(), p.textFaint(), p.raised(),
			    p.raisedHover(), p.raisedText(), p.primary(), p.primaryHover(), p.primaryText(), p.accent(), p.accentDeep(),
			    p.good(), p.warn(), p.bad(), p.destructive(), p.destructiveHover(), p.destructiveText(), p.track(),
			    p.disabled(), p.disabledText(), p.shadow(), p.link(), p.backdrop(), p.line(), p.mark(), p.slot()));
			plotFrom = p;
		}
		return plotPalette;
	}

	/** The plain ink on the plot face, the disabled text colour while inactive. */
	static int ink(Palette p, boolean active) {
		return active ? bestInk(p, back(p)) : p.disabledText();
	}

	/** The soft ink on the plot face, the disabled text colour while inactive. */
	static int softInk(Palette p, boolean active) {
		return active ? Ink.soft(p, back(p)) : p.disabledText();
	}

	/** The ink that holds against {@code under}. */
	static int bestInk(Palette p, int under) {
		return Ink.on(p, under);
	}

	/** The colour adjusted to read against the plot face at a contrast of 3. */
	static int readable(Palette p, int colour) {
		return Ink.readable(p, colour, back(p), 3.0);
	}

	/** A faint wash of the plot face's ink. */
	static int wash(Palette p) {
		return Shapes.alpha(opaque(bestInk(p, back(p))), 40);
	}

	/** A colour mixed with the plot face. */
	static int faded(Palette p, int colour) {
		return Shapes.mix(opaque(colour), back(p), 0.55F);
	}

	/** The angle of a direction, in turns: 0 at twelve o'clock, increasing clockwise. */
	static double turnOf(double x, double y) {
		// With y growing downward, (0, -1) gives 0, (1, 0) gives 0.25, (0, 1) gives 0.5 and (-1,
		// 0) gives -0.25, shifted to 0.75.
		double turn = Math.atan2(x, -y) / (2 * Math.PI);
		return turn < 0 ? turn + 1 : turn;
	}

	/**
	 * Fills a row-major side x side grid of cells, each an index into {@code palette} (negative or transparent cells stay empty).
	 * Same-colour runs in a row become one rect, extended downward when the row above had the identical run.
	 */
	static void cells(Draw d, int x, int y, int side, int[] cells, int[] palette) {
		// The three arrays are the thread's scratch, grown only while a bigger grid wants the room.
		int[][] s = CELL_SCRATCH.get();
		// A row holds at most side runs, so side + 1 slots are enough.
		if (s[1].length < side + 1) {
			s[1] = new int[side + 1];
			s[2] = new int[side + 1];
		}
		int[] out = s[0], above = s[1], below = s[2];
		int m = 0, am = 0, i = 0;
		for (int row = 0; row < side; row++) {
			int bm = 0, p = 0, cur = 0, from = 0;
			// gx reaches side as a transparent sentinel (got 0), which flushes the row's last run.
			for (int gx = 0; gx <= side; gx++) {
				int got = 0;
				if (gx < side) {
					int cell = cells[i++];
					// A negative index reads as transparent, without indexing the palette.
					got = cell < 0 ? 0 : palette[cell];
				}
				if (got != cur) {
					// Only colours with nonzero alpha become rects. cur starts at 0, so the first
					// change emits nothing.
					if (cur >>> 24 != 0) {
						int x0 = x + from, x1 = x + gx;
						// Above-runs are in ascending x0 because each row emits left to right, so
						// p only moves forward within a row.
						while (p < am && out[above[p] * 5] < x0)
							p++; // the first above-run not starting left of x0
						int join = p < am ? above[p] : -1;
						// Joins only on the same x0, x1 and colour; it then extends that rect's
						// bottom edge (rects are x0, y0, x1, y1, colour).
						if (join >= 0 && out[join * 5] == x0 && out[join * 5 + 2] == x1 && out[join * 5 + 4] == cur)
							out[join * 5 + 3] = y + row + 1; // extend the identical run above
						else {
							// Storing back into s[0] lets later calls on this thread reuse the
							// grown list.
							if ((m + 1) * 5 > out.length)
								out = s[0] = Arrays.copyOf(out, out.length * 2);
							int r = m++;
							out[r * 5] = x0;
							out[r * 5 + 1] = y + row;
							out[r * 5 + 2] = x1;
							out[r * 5 + 3] = y + row + 1;
							out[r * 5 + 4] = cur;
							join = r;
						}
						// Every visible run records its rect, new or extended, so the next row can
						// continue it.
						below[bm++] = join;
					}
					cur = got;
					from = gx;
				}
			}
			// The old above-list is reused as the next row's below-list; bm, not clearing, marks
			// its used length.
			int[] swap = above;
			above = below;
			below = swap;
			am = bm;
		}
		if (m > 0)
			d.fills(out, m);
	}
	// Per-thread scratch: the rect list (five ints per rect) and the two row run lists.
	private static final ThreadLocal<int[][]> CELL_SCRATCH = ThreadLocal.withInitial(() -> new int[][]{new int[256 * 5],
	    new int[0], new int[0]});

	/** A 1px outline of the rect. */
	static void outline(Draw d, int x, int y, int w, int h, int colour) {
		// Top and bottom span the full width; the sides skip the corner rows so no pixel is filled
		// twice.
		d.fill(x, y, x + w, y + 1, colour);
		d.fill(x, y + h - 1, x + w, y + h, colour);
		d.fill(x, y + 1, x + 1, y + h - 1, colour);
		d.fill(x + w - 1, y + 1, x + w, y + h - 1, colour);
	}

	/** Pixel art from text rows, one fill per {@code '#'}. */
	static void art(Draw d, String[] rows, int x, int y, int colour) {
		for (int row = 0; row < rows.length; row++) {
			String line = rows[row];
			for (int col = 0; col < line.length(); col++)
				if (line.charAt(col) == '#')
					d.fill(x + col, y + row, x + col + 1, y + row + 1, colour);
		}
	}

	/** A read-out: one decimal, whole once it runs to the hundreds. */
	static String number(double value) {
		if (value != value)
			return "-"; // no value
		return ChartComponent.plain(value, Math.abs(value) >= 100 ? 0 : 1, true);
	}

	/**
	 * A tick drawn as 1px dots along {@code (sx, sy)} from {@code (cx, cy)}, between {@code from} and {@code to}; with a 1px drop
	 * shadow when {@code shadow} is not 0.
	 */
	static void tick(Draw d, double cx, double cy, double sx, double sy, double from, double to, int ink, int shadow) {
		// Steps are normalised by the larger component, so each dot moves at most 1px per axis.
		// E.g. (0.6, 0.8) from 10 to 20 gives count round(8) + 1 = 9 and steps of (0.75, 1).
		double big = Math.max(Math.abs(sx), Math.abs(sy));
		int count = (int) Math.round((to - from) * big) + 1;
		// Dots start at the outer end, to, and walk inward.
		double ox = cx + sx * to, oy = cy + sy * to;
		double stepX = sx / big, stepY = sy / big;
		// A zero shadow skips pass 0.
		for (int pass = shadow == 0 ? 1 : 0; pass < 2; pass++) // shadow first, then the ink over it - drop, not outline
		{
			int shift = pass == 0 ? 1 : 0, colour = pass == 0 ? shadow : ink;
			for (int k = 0; k < count; k++) {
				// The shadow pass is offset 1px right and down.
				int px = (int) Math.round(ox - stepX * k) + shift, py = (int) Math.round(oy - stepY * k) + shift;
				d.fill(px, py, px + 1, py + 1, colour);
			}
		}
	}
}
