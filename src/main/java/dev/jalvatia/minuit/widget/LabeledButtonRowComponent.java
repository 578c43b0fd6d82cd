package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;

/**
 * A label followed by a row of buttons of identical shape. The row owns
 * placement: each line's buttons share one whole width, with any indivisible
 * remainder pixels going to the rightmost buttons. Buttons wrap onto further
 * lines when the available width can't hold them at their minimum width.
 *
 * @see Incubating
 */
public class LabeledButtonRowComponent extends BaseComponent {

	public static final int BUTTON_H = 20;

	public static final int MIN_BUTTON_W = 40;

	private final String label;

	private final List<ButtonComponent> buttons = new ArrayList<>();

	private int gap = 2;

	private int labelGap = 6;

	private int labelWidth = -1;

	private int buttonHeight = BUTTON_H;

	private int minButtonWidth = MIN_BUTTON_W;

	/**
	 * The label and its buttons.
	 *
	 * @see Incubating
	 */
	@Incubating
	public LabeledButtonRowComponent(Box box, String label) {
		super(box);
		this.label = label == null ? "" : label;
		layout();
	}

	/** Adds a new button and relays out the row. */
	@Incubating
	public ButtonComponent add(String label, Runnable action) {
		// The box id follows the button's index at the time it is added.
		return add(new ButtonComponent(new Box("button" + buttons.size(), 0, 0, 0, buttonHeight), label, action));
	}

	/** Adopts an already-configured button; the row sets only its position and size. */
	@Incubating
	public ButtonComponent add(ButtonComponent button) {
		buttons.add(button);
		layout();
		return button;
	}

	@Incubating
	public List<ButtonComponent> buttons() {
		return List.copyOf(buttons);
	}

	@Incubating
	public LabeledButtonRowComponent gap(int gap) {
		this.gap = Math.max(0, gap);
		layout();
		return this;
	}

	/** Breathing room between the label and the first button. */
	@Incubating
	public LabeledButtonRowComponent labelGap(int gap) {
		this.labelGap = Math.max(0, gap);
		layout();
		return this;
	}

	/** Override the label column width; a negative width measures the label. */
	@Incubating
	public LabeledButtonRowComponent labelWidth(int width) {
		this.labelWidth = width;
		layout();
		return this;
	}

	/** Override the button height. */
	@Incubating
	public LabeledButtonRowComponent buttonHeight(int height) {
		this.buttonHeight = Math.max(1, height);
		layout();
		return this;
	}

	/** Override the width floor that decides whether another button fits on a line. */
	@Incubating
	public LabeledButtonRowComponent minButtonWidth(int width) {
		this.minButtonWidth = Math.max(1, width);
		layout();
		return this;
	}

	/** Buttons per line: as many as fit at the minimum width, at least one. */
	static int perLine(int room, int count, int gap, int min) {
		// With room 130, gap 2 and min 40 this gives 132 / 42 = 3. Room under min gives 0, which
		// is raised to one button.
		int fit = (room + gap) / (min + gap);
		return Math.max(1, Math.min(count, fit));
	}

	/** Button widths for one line — one whole mean, remainder only on the right. */
	static int[] widths(int room, int count, int gap) {
		int[] out = new int[count];
		if (count == 0) {
			return out;
		}
		// The free width is clamped at zero, so a row too narrow for its gaps gives zero-width
		// buttons rather than negative ones.
		int free = Math.max(0, room - gap * (count - 1));
		int base = free / count;
		int rest = free - base * count;
		for (int i = 0; i < count; i++) {
			// The last rest buttons get one extra pixel. With room 101, three buttons and gap 2,
			// free is 97, so the widths are 32, 32, 33.
			out[i] = base + (i >= count - rest ? 1 : 0);
		}
		return out;
	}

	/** The label column's width — zero when there is no label. */
	private int labelColumn() {
		if (label.isEmpty()) {
			return 0;
		}
		// An explicit width of zero still adds labelGap; only a negative width measures the label.
		return (labelWidth >= 0 ? labelWidth : TextMeasure.width(label)) + labelGap;
	}

	/** Places every button and sets the row's height from the number of lines. */
	private void layout() {
		int left = x + labelColumn();
		int room = Math.max(0, x + w - left);
		int n = buttons.size();
		int per = perLine(room, n, gap, minButtonWidth);
		int[] widths = widths(room, per, gap);
		// Ceiling division, so 5 buttons at 3 per line take 2 lines; an empty row still takes one
		// line of height.
		int lines = n == 0 ? 1 : (n + per - 1) / per;
		for (int i = 0; i < n; i++) {
			ButtonComponent b = buttons.get(i);
			int col = i % per;
			int bx = left;
			// Offsets are summed from earlier widths, so extra pixels on the right push nothing
			// out of line.
			for (int c = 0; c < col; c++) {
				bx += widths[c] + gap;
			}
			b.x = bx;
			b.y = y + (i / per) * (buttonHeight + gap);
			b.w = widths[col];
			b.h = buttonHeight;
		}
		// With 2 lines, height 20 and gap 2, h is 42.
		h = lines * buttonHeight + (lines - 1) * gap;
	}

	@Override
	protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
		// Layout runs again each frame so the buttons follow any move or resize of the row.
		layout();
		if (!focused()) {
			buttons.forEach(b -> b.focused(false));
		}
		if (!label.isEmpty()) {
			// The label is fitted to its column without the gap.
			int column = labelColumn() - labelGap;
			d.textFit(label, x, y + (buttonHeight - 8) / 2, column, theme.palette().text());
		}
		for (ButtonComponent b : buttons) {
			// A disabled row draws its buttons disabled; each button's own flag is restored
			// afterward, so it is not lost.
			boolean own = b.active();
			b.active(own && active());
			b.draw(d, theme, mx, my, delta);
			b.active(own);
		}
	}

	@Override
	public List<String> tooltipAt(double mx, double my) {
		if (!active()) {
			return super.tooltipAt(mx, my);
		}
		layout();
		for (ButtonComponent b : buttons) {
			List<String> lines = b.visible() ? b.tooltipAt(mx, my) : null;
			if (lines != null) {
				return lines;
			}
		}
		return tooltipLines();
	}

	@Override
	public boolean mouseClicked(double mx, double my, int button) {
		if (!visible() || !active() || !isOver(mx, my)) {
			return false;
		}
		layout();
		// The loop runs over a copy, so a button action that adds buttons cannot make the loop
		// throw.
		for (ButtonComponent b : List.copyOf(buttons)) {
			if (b.visible() && b.mouseClicked(mx, my, button)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean mouseReleased(double mx, double my, int button) {
		boolean any = false;
		for (ButtonComponent b : buttons) {
			// The |= operator does not short-circuit, so every button gets the release.
			any |= b.mouseReleased(mx, my, button);
		}
		return any;
	}

	@Override
	public List<BaseComponent> stops() {
		layout();
		List<BaseComponent> stops = new ArrayList<>();
		for (ButtonComponent b : buttons) {
			if (b.visible() && b.active()) {
				stops.addAll(b.stops());
			}
		}
		return stops;
	}

	@Override
	public void tick() {
		for (ButtonComponent b : List.copyOf(buttons)) {
			b.tick();
		}
	}
}
