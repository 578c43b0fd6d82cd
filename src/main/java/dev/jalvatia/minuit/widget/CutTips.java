package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.internal.LayoutFindings;

import java.util.Arrays;

/**
 * The cut-text tooltips' samples for one frame: each cut line's rectangle in the frame's positioning space, its shown and full
 * text, and the widget it was laid in. Full texts marked {@linkplain #scrolled scrolled} are tracked so other lines ending in the
 * same text can be {@linkplain #repeatsScrolled recognised}.
 */
public final class CutTips {
	private float baseX;
	private float baseY;
	/**
	 * Starts at 1 so pointerOver and add divide by a nonzero scale even before the first begin.
	 */
	private float baseScale = 1.0F;

	private int count;
	/**
	 * Four floats per sample (left, top, width, height), at sample index times 4.
	 */
	private float[] rects = new float[CAPACITY * 4];
	private String[] fulls = new String[CAPACITY];
	private String[] shown = new String[CAPACITY];
	private BaseComponent[] widgets = new BaseComponent[CAPACITY];
	private BaseComponent[] components = new BaseComponent[CAPACITY];
	private boolean[] overlays = new boolean[CAPACITY];

	/** The widget being drawn now, and whether it is on the overlay pass. */
	BaseComponent widget;
	boolean overlay;

	private String[] scrolled = new String[4];
	private int scrolledCount;
	private double pointerX, pointerY;

	public CutTips() {
		// A NaN pointer fails every comparison in pointerOver, so nothing is under it until
		// pointer() is called.
		this.pointerX = Double.NaN;
		this.pointerY = Double.NaN;
	}

	/** Records the pointer position the lines are tested against. */
	void pointer(double mx, double my) {
		this.pointerX = mx;
		this.pointerY = my;
	}

	/** Marks {@code full} as scrolled for this frame. */
	public void scrolled(String full) {
		if (this.scrolledCount == this.scrolled.length)
			this.scrolled = Arrays.copyOf(this.scrolled, this.scrolledCount * 2);
		this.scrolled[this.scrolledCount++] = full;
	}

	/** Whether {@code line} ends with the text of a line marked scrolled. */
	boolean repeatsScrolled(String line) {
		for (int i = 0; i < this.scrolledCount; i++)
			if (line.endsWith(this.scrolled[i]))
				return true;
		return false;
	}

	/** Whether any line has been marked scrolled this frame. */
	boolean anyScrolled() {
		return this.scrolledCount > 0;
	}

	/** Whether the pointer is on a {@code width}-wide line laid at {@code (x, y)}, and inside the current widget if there is one. */
	public boolean pointerOver(Draw d, int x, int y, int width) {
		// k is the draw's scale relative to the frame's. E.g. frame scale 2 and draw scale 4 give
		// k = 2, so x = 10 lands 20 units right of the draw origin's position in frame space.
		float k = d.atScale() / this.baseScale;
		double left = (d.atX() - this.baseX) / this.baseScale + k * x,
		    top = (d.atY() - this.baseY) / this.baseScale + k * y;
		// Left and top edges are inclusive, right and bottom exclusive, as in at(). The negated
		// tests let a NaN coordinate pass them; the first test has no negation, so a NaN pointerX
		// fails.
		return this.pointerX >= left && !(this.pointerY < top) && !(this.pointerX >= left + k * width)
		    && !(this.pointerY >= top + k * 9.0F) && (this.widget == null || this.widget.visible()
		    && this.widget.box().contains(this.pointerX, this.pointerY));
	}

	/** Opens the sampling for one frame: the frame's space becomes the positioning space the samples are expressed in. */
	void begin(Draw d) {
		this.baseX = d.atX();
		this.baseY = d.atY();
		this.baseScale = d.atScale();
		// Clears only the used slots so last frame's components are not held. Capacity is kept,
		// and this must run before count is reset because count bounds the fill.
		Arrays.fill(this.widgets, 0, this.count, null);
		Arrays.fill(this.components, 0, this.count, null);
		LayoutFindings.begin();
		this.count = 0;
		// Same for scrolled texts, before scrolledCount is reset.
		Arrays.fill(this.scrolled, 0, this.scrolledCount, null);
		this.scrolledCount = 0;
		this.widget = null;
		this.overlay = false;
	}

	/** Samples one cut line laid at {@code (x, y)}; {@code full} is the untruncated text that was cut down to {@code text}. */
	public void add(Draw d, int x, int y, int width, String text, String full) {
		// fulls.length is the capacity of all six arrays; they grow together so one index stays
		// valid in each. CAPACITY is 16, so doubling never stays at 0.
		if (this.count == this.fulls.length) {
			int n = this.count * 2;
			this.rects = Arrays.copyOf(this.rects, n * 4);
			this.fulls = Arrays.copyOf(this.fulls, n);
			this.shown = Arrays.copyOf(this.shown, n);
			this.widgets = Arrays.copyOf(this.widgets, n);
			this.components = Arrays.copyOf(this.components, n);
			this.overlays = Arrays.copyOf(this.overlays, n);
		}
		float k = d.atScale() / this.baseScale;
		int at = this.count * 4;
		this.rects[at] = (d.atX() - this.baseX) / this.baseScale + k * x;
		this.rects[at + 1] = (d.atY() - this.baseY) / this.baseScale + k * y;
		this.rects[at + 2] = k * width;
		this.rects[at + 3] = k * 9.0F; // the line height the tooltip covers
		this.fulls[this.count] = full;
		this.shown[this.count] = text;
		this.widgets[this.count] = this.widget;
		this.components[this.count] = d.cutComponent;
		this.overlays[this.count] = this.overlay;
		this.count++;
		// Reports the rect just stored, in frame space.
		LayoutFindings.cut(d.cutComponent, true, this.rects[at], this.rects[at + 1], this.rects[at + 2], this.rects[at + 3],
		    text, full);
	}

	/** Reports one cut line laid at {@code (x, y)} without sampling it for a tooltip. */
	public void note(Draw d, int x, int y, int width, String text, String full) {
		float k = d.atScale() / this.baseScale;
		LayoutFindings.cut(d.cutComponent, true, (d.atX() - this.baseX) / this.baseScale + k * x,
		    (d.atY() - this.baseY) / this.baseScale + k * y, k * width, k * 9.0F, text, full);
	}

	/** Reports one cut line laid in the draw's own space, outside any sampling frame. */
	public static void loose(Draw d, int x, int y, int width, String text, String full) {
		// Passes false and uses the draw's absolute space, with no frame base subtracted.
		LayoutFindings.cut(d.cutComponent, false, d.atX() + d.atScale() * x, d.atY() + d.atScale() * y,
		    d.atScale() * width, d.atScale() * 9.0F, text, full);
	}

	/**
	 * The sample under the point, or -1; only overlay samples when {@code overlayOnly}. A sample whose widget is hidden, or does not
	 * contain the point, is skipped. Overlapping lines favor the newest.
	 */
	int at(double mx, double my, boolean overlayOnly) {
		// Walks from the newest sample so overlapping lines resolve to the latest.
		for (int i = this.count - 1; i >= 0; i--)
			if (!overlayOnly || this.overlays[i]) {
				int at = i * 4;
				if (!(mx < this.rects[at]) && !(my < this.rects[at + 1]) && !(mx >= this.rects[at] + this.rects[at + 2])
				    && !(my >= this.rects[at + 1] + this.rects[at + 3])) {
					BaseComponent w = this.widgets[i];
					if (w == null || w.visible() && w.box().contains(mx, my))
						return i;
				}
			}
		return -1;
	}

	int size() {
		return this.count;
	}

	String full(int i) {
		return this.fulls[i];
	}

	String shown(int i) {
		return this.shown[i];
	}

	/** Sample {@code i}'s rect part, in the frame's positioning space. */
	float rect(int i, int part) {
		// part 0 to 3 is left, top, width, height.
		return this.rects[i * 4 + part];
	}

	/** The component sample {@code i} was laid in, or null. */
	BaseComponent component(int i) {
		return this.components[i];
	}

	private static final int CAPACITY = 16;
}
