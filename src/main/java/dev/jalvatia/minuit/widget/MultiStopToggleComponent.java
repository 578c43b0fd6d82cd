package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.MotionStyle;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.internal.Bounce;
import dev.jalvatia.minuit.internal.Maths;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.Arrays;
import java.util.function.IntConsumer;

/**
 * N-position snapping switch: 2 to 5 mutually exclusive options as icons in a
 * groove, one chosen, dragged or clicked to. It shares the knob of
 * {@link ToggleComponent} but is a separate primitive.
 *
 * <p>The groove always fits its widest icon, so changing the icons changes the
 * width. The label starts after the groove, wherever that ends.
 */
@Incubating
public class MultiStopToggleComponent extends BaseComponent {

	public static final int MIN_STOPS = 2;
	public static final int MAX_STOPS = 5;

	/** The cell's side when no stop has an icon; also the knob's size. */
	private static final int BARE = 8;

	private String label;
	private final IntConsumer onChange;
	private final IconArt[] icons;
	/** Per-stop accent colors, or {@code null} when every stop is plain. */
	private int[] accents;

	private int value;
	/**
	 * The knob's place along the groove, in stops: the old stop's position while
	 * it glides or drops, the final one once it lands, the drag's anywhere while
	 * it is held. A float rather than a stop index because it is animated.
	 */
	private float knob;
	/** The stop the current motion started from. */
	private float flipFrom;
	/** When the current flip started; {@code -1} means none has happened. */
	private long flipAt = -1;
	/** Pressed and not yet released. */
	private boolean held;
	/** A press that moved past {@link #DRAG_SLOP}: the knob follows the pointer. */
	private boolean dragging;
	/** Where the press started: hovering a stop is not dragging it. */
	private double pressX;
	/** How far the pointer has to travel before it is a drag rather than a click. */
	private static final int DRAG_SLOP = 2;

	public MultiStopToggleComponent(Box box, String label, int stops, int value, IntConsumer onChange) {
		super(box);
		// Outside 2 to 5 stops the constructor throws. The stop count is fixed from here on,
		// because the icon array is final and sized by it.
		if (stops < MIN_STOPS || stops > MAX_STOPS) {
			throw new IllegalArgumentException("stops must be " + MIN_STOPS + " to " + MAX_STOPS + ", got " + stops);
		}
		this.label = label == null ? "" : label;
		this.onChange = onChange;
		this.icons = new IconArt[stops];
		// An out-of-range start is clamped, not rejected. The knob starts on it, so nothing
		// animates on the first frame.
		this.value = Maths.clamp(value, 0, stops - 1);
		this.knob = this.value;
	}

	/** Changes the label; the label starts after the groove, so it moves. */
	@Incubating
	public MultiStopToggleComponent label(String label) {
		this.label = label == null ? "" : label;
		return this;
	}

	/** @return the label */
	@Incubating
	public String label() {
		return label;
	}

	/**
	 * Sets the icons, in stop order. A {@code null} leaves that stop a hole: its
	 * slot stays where it is and nothing is drawn. Extra icons are ignored;
	 * missing ones are null.
	 */
	public MultiStopToggleComponent icons(IconArt... icons) {
		for (int i = 0; i < this.icons.length; i++) {
			this.icons[i] = i < icons.length ? icons[i] : null;
		}
		return this;
	}

	/** As {@link #icons(IconArt...)}, for the bundled named ones. A null {@link Icon} is shorthand for a hole. */
	public MultiStopToggleComponent icons(Icon... icons) {
		var art = new IconArt[icons.length];
		for (int i = 0; i < icons.length; i++) {
			art[i] = icons[i] == null ? null : icons[i].glyph();
		}
		return icons(art);
	}

	/**
	 * Gives each stop an accent color for the groove, blended between stops as
	 * the knob moves. A zero accent leaves that stop plain; all zero clears them.
	 *
	 * @param argb the accent for each stop, in stop order; missing ones stay plain
	 * @return this
	 */
	public MultiStopToggleComponent stopAccents(int... argb) {
		// The array always has one slot per stop: longer input is cut, and shorter input leaves
		// trailing zeros.
		accents = new int[icons.length]; // 0 = no accent
		System.arraycopy(argb, 0, accents, 0, Math.min(argb.length, accents.length));
		// Null is the "no accents" case that accentAt tests first.
		if (Arrays.stream(accents).allMatch(c -> c == 0)) accents = null;
		return this;
	}
	
	/**
	 * Blends the accents of the two stops the knob stands between, at the same
	 * place the knob is.
	 *
	 * @param at    the knob's place along the axis, in stops
	 * @param plain fallback base for stops with no accent
	 * @return the accent under the knob, 0 when no stop has one
	 */
	private int accentAt(float at, int plain) {
		if (accents == null) return 0;
		// At 1.25, lo is 1, hi is 2 and the blend weight is 0.25. On the last stop, lo and hi are
		// the same stop.
		int lo = Maths.clamp((int) Math.floor(at), 0, stopCount() - 1);
		int hi = Math.min(lo + 1, stopCount() - 1);

		int a = accents[lo] == 0 ? plain : accents[lo];
		int b = accents[hi] == 0 ? plain : accents[hi];
		return Shapes.mix(a, b, Maths.clamp(at - lo, 0, 1));
	}

	/** @return how many stops there are */
	public int stopCount() {
		return icons.length;
	}

	/**
	 * @return the value: an index into the stops
	 */
	public int value() {
		return value;
	}

	/** Moves the knob out of turn; no callback. */
	public void set(int stop) {
		value = Maths.clamp(stop, 0, stopCount() - 1);
		knob = value;
		flipAt = -1; // a jump, not a flip: nothing to animate
	}

	// ---------------------------------------------------------------- geometry

	/**
	 * The square a stop's icon sits in: the largest icon plus one pixel on each
	 * side, or {@link #BARE} when no stop has an icon.
	 */
	public int cell() {
		int side = 0;
		for (var icon : icons) {
			if (icon != null) side = Math.max(side, Math.max(icon.width(), icon.height()));
		}
		// A 7 by 5 icon gives a cell of 9 and a pitch of 11. With three stops, that makes a groove
		// 33 wide.
		return side == 0 ? BARE : side + 2;
	}

	/** A stop's square plus one pixel on each side. */
	private int pitch() {
		return cell() + 2;
	}

	/** The groove's width: every stop its slot. */
	public int grooveWidth() {
		return stopCount() * pitch();
	}

	/** The groove's height: a pixel over and under the square that holds the icon. */
	public int grooveHeight() {
		return cell() + 2;
	}

	private int grooveY() {
		return y + (h - grooveHeight()) / 2;
	}

	// ---------------------------------------------------------------- behavior

	/**
	 * Moves to a stop: clicks, starts the knob's motion from where it is and
	 * tells the callback. Does nothing for the current stop.
	 */
	private void moveTo(int stop) {
		stop = Maths.clamp(stop, 0, stopCount() - 1);
		// Key presses past either end clamp back to the current stop, so they do nothing: no click
		// and no callback.
		if (stop == value) return;

		click();
		// Departing from the drawn knob lets a new move start mid-glide without a jump.
		flipFrom = knob;
		flipAt = clock().getAsLong();
		// The value changes before the callback, so the callback sees the new stop through
		// value().
		value = stop;
		onChange.accept(stop);
	}

	/**
	 * Which stop a pointer x is over, or {@code -1} outside the groove.
	 */
	private int stopAt(double mx) {
		// The offset past the groove's one-pixel left rim. With x at 0 and pitch 11, a pointer at
		// 12.5 gives 11, which is stop 1.
		int rel = (int) Math.floor(mx) - x - 1;

		if (rel < 0 || mx >= x + grooveWidth())
			return -1;

		return Maths.clamp(rel / pitch(), 0, stopCount() - 1);
	}

	// ------------------------------------------------------------------ render

	@Override
	protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
		Palette p = theme.palette();
		int cell = cell();
		int pitch = pitch();
		int gw = grooveWidth();
		int gh = grooveHeight();
		int gy = grooveY();
		long since = flipAt < 0 ? -1 : clock().getAsLong() - flipAt;

		// Keeps a later animated frame from starting at a stale stop.
		if (since < 0)
			flipFrom = value; // no flip: nothing is in flight, nothing has left

		// With no flip, or during a drag, the knob is not animated.
		switch (since < 0 || dragging ? MotionStyle.NONE : motion()) {
			case NONE -> knob = dragging ? knob : value; // a drag owns the knob: it is not glided to a new last stop
			case BOUNCY -> { // travels the true distance between the stops, in pixels, along the bounce curve
				// From stop 0 to stop 2 with pitch 11, the run is 22 pixels. The pixels moved are
				// turned back into stops.
				int run = Math.round(Math.abs(value - flipFrom) * pitch);
				int moved = Bounce.knob(since, run);

				knob = flipFrom + Math.signum(value - flipFrom) * moved / (float) pitch;
			}
			default -> knob = ToggleComponent.glide(flipFrom, value, since);
		}

		// The stop nearest the knob. Its icon is drawn last, riding the knob instead of sitting in
		// its slot.
		int under = Math.round(knob);
		// Centers the BARE-sized knob in the cell: a cell of 12 gives a pad of 2.
		int pad = (cell - BARE) / 2;
		int kx = x + 1 + Math.round(knob * pitch) + pad;
		ToggleComponent.paintSwitch(d, theme, x, gy, gw, gh,
				kx, gy + (gh - BARE) / 2, false, hoverAnim, active(), accentAt(knob, p.track()));

		int ink = active() ? p.textFaint() : p.disabledText();
		for (int i = 0; i < stopCount(); i++) {
			if (i != under)
				drawIcon(d, i, x + 1 + i * pitch, gy + 1, cell, ink);
		}
		drawIcon(d, under, kx - pad, gy + 1, cell, active() ? 0xFF3A3A3A : p.disabledText());

		int tx = x + gw + 4;

		// No label is drawn when the groove leaves no room for it.
		if (!label.isEmpty() && tx < x + w) {
			d.textShrink(label, tx, y + 1, x + w - tx, h, 0.75f,
					active() ? p.text() : p.disabledText());
		}
	}

	private void drawIcon(Draw d, int stop, int cx, int cy, int side, int color) {
		IconArt icon = icons[stop];
		if (icon != null) {
			d.icon(icon, cx + (cell() - icon.width()) / 2, cy + (side - icon.height()) / 2, color);
		}
	}

	// ------------------------------------------------------------- semantics

	@Override
	public boolean mouseClicked(double mx, double my, int button) {
		if (active() && isOver(mx, my) && button == 0) {
			int stop = stopAt(mx);
			if (stop < 0)
				return activate(); // outside the groove: steps to the next stop
			held = true;
			pressX = mx;
			moveTo(stop);
			return true;
		}
		return false;
	}

	@Override
	public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
		if (!held)
			return false;
		// A press that has not moved DRAG_SLOP pixels stays a click, but the event is still
		// consumed.
		if (!dragging && Math.abs(mx - pressX) < DRAG_SLOP)
			return true; // the shake is the click's
		dragging = true;
		// Maps the pointer so that its place over a cell's center is a whole stop. With x 0, cell
		// 9 and pitch 11, a pointer at 16.5 gives 1.0.
		float at = (float) (mx - x - 1 - cell() / 2.0) / pitch();
		knob = Maths.clamp(at, 0, stopCount() - 1);
		// Crossing halfway between stops changes the value, so one drag may call the callback
		// several times.
		moveTo(Math.round(knob));
		return true;
	}

	@Override
	public boolean mouseReleased(double mx, double my, int button) {
		if (!held)
			return false;
		held = false;
		if (dragging) {
			dragging = false;
			flipFrom = knob; // the drop departs from where the drag ran to, not from where the knob stopped on the way
			// A plain click's motion already started in moveTo; only the end of a drag starts one
			// here.
			flipAt = clock().getAsLong();
		}
		return true;
	}

	@Override
	protected boolean navigable() {
		return true;
	}

	@Override
	protected boolean activate() {
		if (!active())
			return false;
		// Wraps from the last stop back to 0.
		moveTo((value + 1) % stopCount());
		return true;
	}

	/** Left and right walk the stops; Home and End are the ends. */
	@Override
	public boolean keyPressed(InputKey key, boolean shift) {
		if (!active())
			return false;
		int target = switch (key) {
			case LEFT -> value - 1;
			case RIGHT -> value + 1;
			case HOME -> 0;
			case END -> stopCount() - 1;
			// The sentinel cannot match a real target, which is never below -1.
			default -> Integer.MIN_VALUE;
		};
		if (target == Integer.MIN_VALUE)
			return false;
		moveTo(target);
		return true;
	}

	@Override
	protected Box focusBox() {
		// The focus box covers the groove only, not the label.
		return new Box("groove", x, grooveY(), grooveWidth(), grooveHeight());
	}
}
