package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.List;
import java.util.function.IntConsumer;

/**
 * A one-at-a-time chooser: a caption with bracketing [{@code <} {@code >}] steppers. Tap a stepper to move along. With
 * {@link #wrap(boolean) wrap} on - the default - it rolls from the last option to the first; off, the end steppers go quiet.
 */
@Incubating
public class CyclerRowComponent extends BaseComponent {
	/** One cycler choice: the {@linkplain #title title}, and an optional {@linkplain #description description} line beneath. */
	public record Option(String title, String description) {
	}

	/** The square side of each stepper arrow, flush to an edge. */
	public static final int ARROW = 16;

	private final List<Option> options;
	private final IntConsumer onChange;
	private final ButtonComponent previous, next;
	private int index;
	private boolean wrap = true;

	public CyclerRowComponent(Box box, List<Option> options, int index, IntConsumer onChange) {
		super(box);
		// An immutable copy, so later changes to the caller's list do not shift the options.
		this.options = List.copyOf(options);
		this.onChange = onChange;
		// Math.max(1, ...) avoids a zero modulus for an empty list, leaving index 0. A negative
		// index counts from the end: -1 with 5 options gives 4.
		this.index = Math.floorMod(index, Math.max(1, this.options.size()));
		// Both boxes start at the row's corner; place() moves them before every draw, click and
		// focus query.
		this.previous = ButtonComponent.small(new Box("prev", box.x(), box.y(), ARROW, ARROW), "<", () -> step(-1));
		this.next = ButtonComponent.small(new Box("next", box.x(), box.y(), ARROW, ARROW), ">", () -> step(1));
	}

	/**
	 * Whether stepping past the last option rolls to the first (and back) - on by default; with it off the outer steppers go
	 * {@linkplain #active() inactive} at the ends.
	 */
	@Incubating
	public boolean wrap() {
		return this.wrap;
	}

	/** Sets {@link #wrap()}, fluent after construction. */
	public CyclerRowComponent wrap(boolean wrap) {
		this.wrap = wrap;
		return this;
	}

	/** The selected option's index. */
	public int index() {
		return this.index;
	}

	/** Jumps to an option by index, wrapped into range, without firing {@link #onChange}. */
	public void set(int index) {
		this.index = Math.floorMod(index, Math.max(1, this.options.size()));
	}

	private void step(int delta) {
		int n = this.options.size();
		// With fewer than two options there is nowhere to go, and onChange never fires.
		if (!active() || n < 2)
			return;
		int to = this.index + delta;
		if (this.wrap)
			to = Math.floorMod(to, n);
		else if (to < 0 || to >= n)
			return;
		this.index = to;
		this.onChange.accept(to);
	}

	/** Lays the steppers flush to the edges, vertically centered, and sets each one's {@code active} from where the selection sits. */
	private void place() {
		int top = y + (h - ARROW) / 2;
		this.previous.x = x;
		this.previous.y = top;
		this.next.x = x + w - ARROW;
		this.next.y = top;
		boolean several = this.options.size() > 1;
		// Recomputed each time so a disabled end stepper rejects clicks, not just looks inactive.
		this.previous.active(active() && several && (this.wrap || this.index > 0));
		this.next.active(active() && several && (this.wrap || this.index < this.options.size() - 1));
	}

	@Override
	protected void render(Draw g, Theme theme, int mx, int my, boolean hovered) {
		// Runs before drawing since the row's position, active state and index may have changed
		// since the last frame.
		place();
		this.previous.draw(g, theme, mx, my, delta);
		this.next.draw(g, theme, mx, my, delta);
		if (this.options.isEmpty())
			return;
		Palette p = theme.palette();
		Option opt = this.options.get(this.index);
		boolean described = opt.description() != null && !opt.description().isEmpty();
		// The caption sits centered between the steppers; the description, when present, on the line beneath it.
		int left = x + ARROW + 4;
		// The width between the two steppers and their 4px gaps, at least 1.
		int room = Math.max(1, w - (ARROW + 4) * 2);
		// 8 for the title line alone; 19 covers the description drawn 11 below plus its own 8.
		int blockH = described ? 19 : 8;
		int ty = y + (h - blockH) / 2;
		int titleInk = active() ? p.text() : p.disabledText();
		// Capped at room so the centering offset is never negative.
		int titleW = Math.min(room, g.width(opt.title()));
		g.textFit(opt.title(), left + (room - titleW) / 2, ty, room, titleInk);
		if (described) {
			int descW = Math.min(room, g.width(opt.description()));
			g.textFit(opt.description(), left + (room - descW) / 2, ty + 11, room, active() ? p.textSoft() : p.disabledText());
		}
	}

	// Only the steppers take clicks; a click elsewhere is not consumed.

	@Override
	public boolean mouseClicked(double mx, double my, int button) {
		if (!active())
			return false;
		// Places first so the click is tested against current positions and active states.
		place();
		return this.previous.mouseClicked(mx, my, button) || this.next.mouseClicked(mx, my, button);
	}

	@Override
	public boolean mouseReleased(double mx, double my, int button) {
		// Forwarded to both even when inactive; returns false so the release is not consumed.
		this.previous.mouseReleased(mx, my, button);
		this.next.mouseReleased(mx, my, button);
		return false;
	}

	/** The active steppers as focus stops - none when the row is inactive. */
	@Override
	public List<BaseComponent> stops() {
		if (!active())
			return List.of();
		place();
		// place() runs first so the filter sees current active states.
		return List.of(this.previous, this.next).stream().filter(b -> b.active()).map(b -> (BaseComponent) b).toList();
	}
}
