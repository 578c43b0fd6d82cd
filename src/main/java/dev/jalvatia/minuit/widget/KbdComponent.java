package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.KeyBinding;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;

/**
 * The keycap well ({@code kbd}): a row of raised caps with a small {@code +}
 * between each pair ({@code [Ctrl]+[K]}), a single cap, or a mouse-button cap.
 * The caps come either from explicit keys or, read late, from a key binding.
 * With no width given, the component sizes itself to its caps; otherwise the
 * caps are centered in the given width.
 */
public class KbdComponent extends BaseComponent {

	/**
	 * Total keycap height, drop included; a cap face is this less SIDE.
	 */
	public static final int HEIGHT = 13;

	/** The drop under each raised cap. */
	private static final int SIDE = 2;

	/** A cap's breathing room around its legend. */
	private static final int PAD = 4;

	private static final int JOIN = 2;

	/** The join drawn between caps. */
	private static final String PLUS = "+";

	/** The width the box was given; zero or less means fit to the caps. */
	private final int givenW;

	private List<String> keys;

	private KeyBinding binding;

	private boolean pressed;

	public KbdComponent(Box box, String... keys) {
		super(box);
		givenW = box.w();
		keys(keys);
	}

	/** A keybind's caps, read late so a new binding shows at once. */
	public KbdComponent(Box box, KeyBinding binding) {
		// Starts from the keys constructor with no keys, which leaves an empty list, so the
		// binding set next is what keys() shows.
		this(box);
		this.binding = binding;
	}

	/** The displayed caps, in order; null entries dropped. Clears any binding. */
	public KbdComponent keys(String... keys) {
		List<String> out = new ArrayList<>();
		if (keys != null) {
			for (String key : keys) {
				if (key != null) {
					out.add(key);
				}
			}
		}
		this.keys = out;
		this.binding = null;
		return this;
	}

	/** Shows a key binding's current key, read each time the caps are needed. */
	public KbdComponent binding(KeyBinding binding) {
		this.binding = binding;
		return this;
	}

	/**
	 * A binding outranks the explicit list and is read on every call. Mouse buttons 0, 1 and 2 map
	 * to glyph tokens, any other button falls through to the key name, and a null name shows as
	 * one empty cap.
	 */
	public List<String> keys() {
		if (binding == null) {
			return keys;
		}
		// A mouse binding shows the drawn button cap, not a key name.
		MouseGlyph glyph = switch (binding.mouseButton()) {
			case 0 -> MouseGlyph.LEFT;
			case 1 -> MouseGlyph.RIGHT;
			case 2 -> MouseGlyph.MIDDLE;
			default -> null;
		};
		if (glyph != null) {
			return List.of(glyph.token());
		}
		String name = binding.keyName();
		return List.of(name == null ? "" : name);
	}

	public KbdComponent pressed(boolean pressed) {
		this.pressed = pressed;
		return this;
	}

	/** Whether the caps are drawn sunk by one pixel. */
	public boolean pressed() {
		return pressed;
	}

	/**
	 * A disabled cap draws its legend in disabled ink on a disabled face.
	 *
	 * @see BaseComponent#active(boolean)
	 */
	@Override
	public KbdComponent active(boolean active) {
		super.active(active);
		return this;
	}

	/**
	 * Sets tooltip text.
	 *
	 * @see BaseComponent#tooltip(String...)
	 */
	@Override
	public KbdComponent tooltip(String... lines) {
		super.tooltip(lines);
		return this;
	}

	/** A key cap's width — mouse-button caps from the glyph registry. */
	private static int capWidth(String key, int h) {
		MouseGlyph glyph = MouseGlyph.of(key);
		if (glyph != null) {
			return glyph.width();
		}
		// The width less one trailing pixel gives the ink width. An empty legend counts as zero,
		// so it still gets the minimum width.
		int text = key.isEmpty() ? 0 : TextMeasure.width(key) - 1;
		// A cap is never narrower than its face height. At h = 13 the floor is 11, and a legend 12
		// wide gives 11 + 8 = 19.
		return Math.max(h - SIDE, text + PAD * 2);
	}

	/** The join between caps: the token's own ink width plus its breathing room. */
	private static int plusWidth() {
		return TextMeasure.width(PLUS) - 1 + PAD;
	}

	/** The row's width from the current caps and the joins between them. */
	public int naturalWidth() {
		return keysWidth(keys(), h);
	}

	/** The row's width for {@code shown} caps at height {@code h}. */
	static int keysWidth(List<String> shown, int h) {
		int total = 0;
		for (String key : shown) {
			total += capWidth(key, h);
		}
		// There is one join fewer than caps, and an empty list gives zero rather than a negative
		// join count.
		return total + Math.max(0, shown.size() - 1) * plusWidth();
	}

	/** Without a given width, the row fits its caps; hit testing and drawing both use it. */
	private void fit() {
		// A given width is kept as is; only a fitted row follows caps that change with the
		// binding.
		if (givenW <= 0) {
			w = naturalWidth();
		}
	}

	@Override
	public boolean isOver(double mx, double my) {
		fit();
		return super.isOver(mx, my);
	}

	@Override
	protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
		fit();
		List<String> shown = keys();
		// With h at SIDE or less, the face height would be zero or negative.
		if (shown.isEmpty() || h <= SIDE) {
			return;
		}
		// Center the caps within the allotted width.
		int left = x + Math.max(0, (w - naturalWidth()) / 2);
		drawKeys(d, t, left, y, h, shown, active(), pressed);
	}

	/**
	 * Draw {@code shown} as a raised-cap row at {@code (x, y)}. Returns the width
	 * drawn.
	 */
	static int drawKeys(Draw d, Theme t, int x, int y, int h, List<String> shown, boolean active, boolean pressed) {
		return drawKeys(d, t.palette(), t.frame(), x, y, h, shown, active, pressed);
	}

	/** Draws the caps with an already resolved palette and frame style. */
	static int drawKeys(Draw d, Palette p, FrameStyle frame, int x, int y, int h, List<String> shown, boolean active,
			boolean pressed) {
		// Cap face, its drop, the legend ink on that face, and the join ink.
		int face = active ? FormLook.quietFace(p) : FormLook.disabledFace(p);
		int side = active ? FormLook.solid(Shapes.bevelDark(FormLook.solid(FormLook.edge(p)))) : FormLook.solid(p.disabledText());
		int ink = active ? Ink.on(p, face) : p.disabledText();
		int joinInk = active ? FormLook.soft(p) : p.disabledText();
		int faceH = h - SIDE;
		// The legend sinks one pixel with a pressed cap, and an odd face height adds one pixel to
		// keep it centered.
		int textY = RowLook.textY(y + (pressed ? 1 : 0), faceH) + faceH % 2;
		int left = x;
		for (int i = 0; i < shown.size(); i++) {
			if (i > 0) {
				// The join uses the unpressed y, so the plus never sinks with the caps.
				d.text(PLUS, left + PAD / 2, RowLook.textY(y, faceH) + faceH % 2, joinInk);
				left += plusWidth();
			}
			String key = shown.get(i);
			MouseGlyph glyph = MouseGlyph.of(key);
			int cw = capWidth(key, h);
			if (glyph != null) {
				// A mouse button draws as a mouse, not as letters, sinking
				// with a pressed cap.
				glyph.draw(d, p, left, y + (pressed ? 1 : 0) + (h - glyph.height()) / 2, active);
			} else {
				// The drop is drawn first and covered by the cap, leaving SIDE pixels showing
				// below, or one when pressed.
				frame.plate(d, p, left, y + SIDE, cw, faceH, side, 0); // the drop
				frame.plate(d, p, left, y + (pressed ? 1 : 0), cw, faceH, face, FormLook.edge(p)); // the cap
				if (!key.isEmpty()) {
					d.text(key, left + (cw - (TextMeasure.width(key) - 1)) / 2, textY, ink);
				}
			}
			left += cw;
		}
		// The width drawn, which equals keysWidth for the same caps and height.
		return left - x;
	}
}
