package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.KeyBinding;
import dev.jalvatia.minuit.KeyPress;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.internal.DarkTwin;
import dev.jalvatia.minuit.internal.port.KeyCodes;
import dev.jalvatia.minuit.internal.port.Platform;
import dev.jalvatia.minuit.theme.FieldInk;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A keybind field. At rest the well reads the current assignment. A click (or
 * Enter/Space while focused) starts listening, and the next keystroke becomes
 * the binding, with held modifiers where the binding supports them. Escape
 * while listening unbinds. Beside the well a reset icon button returns the
 * binding to its default; it shows only when the binding isn't already default.
 */
public class KeybindFieldComponent extends BaseComponent {

	/** The Escape key code. */
	public static final int ESCAPE = 256;

	private boolean listening;

	private final Words words;

	private final KeyBinding binding;

	private final ButtonComponent reset;

	private Runnable onChange = () -> {
	};

	/**
	 * Modifier keys pressed while listening. A modifier release commits the
	 * binding with the other held modifiers. Cleared when listening stops.
	 */
	private final Set<Integer> heldModifiers = new LinkedHashSet<>();

	/** The well and its reset icon over {@code binding}; reset returns it to the default assignment. */
	public KeybindFieldComponent(Box box, Words words, KeyBinding binding) {
		super(box);
		this.words = words;
		this.binding = binding;
		// The reset button is a square of side h at the well's right end; render places it again
		// each frame, so later moves carry over.
		this.reset = new ButtonComponent(new Box("reset", x + w - h, y, h, h), "", this::resetToDefault)
				.icon(Icon.REFRESH);
		reset.tooltip(words.get("minuit.keybind.reset"));
	}

	/** Registers a callback to run whenever the binding changes or is reset. */
	public KeybindFieldComponent onChange(Runnable changed) {
		this.onChange = changed;
		return this;
	}

	/** Returns to the default assignment, stops listening, and notifies the owner. */
	private void resetToDefault() {
		binding.reset();
		// A reset that left listening on would swallow the next key.
		stopListening();
		onChange.run();
	}

	/** The well's width: the whole width less the reset column and its gap. */
	private int wellWidth() {
		// With w = 100 and h = 20 the well is 78 wide: 20 for the reset column and 2 for the gap.
		return w - h - 2;
	}

	@Override
	protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
		Palette p = theme.palette();
		// Losing focus ends listening, so a later keystroke aimed elsewhere never becomes the
		// binding.
		if (!focused()) {
			stopListening();
		}
		int ww = wellWidth();
		theme.frame().field(d, p, x, y, ww, h, focused()); // the well
		String name = binding.keyName();
		// A binding that conflicts with others draws in the bad color.
		int color = !binding.conflicts().isEmpty() ? p.bad() : theme.frame().fieldText(p);
		String shown = name;
		if (listening) {
			shown = "> " + (name != null && !name.isEmpty() ? name : words.get("minuit.keybind.press")) + " <";
			// Mark ink, made readable against the well's face.
			color = Ink.readable(p, DarkTwin.of(p).markInk(), Ink.seen(p, FieldInk.face(p)), 4.5);
		}
		int ty = y + (h - 8) / 2;
		// The text is truncated to the well so it never runs into the reset column.
		String fit = d.ellipsize(shown, ww - 6);
		d.text(fit, x + (ww - d.width(fit)) / 2, ty, color); // centered in the well

		reset.x = x + w - h; // right side, a square button
		reset.y = y;
		reset.w = h;
		reset.h = h;
		reset.visible(!binding.isDefault()); // shown only when not the default
		reset.draw(d, theme, mx, my, delta);
	}

	/** The reset icon's tooltip, else the conflict list over the well. */
	@Override
	public List<String> tooltipAt(double mx, double my) {
		if (reset.visible() && reset.isOver(mx, my)) {
			return reset.tooltipLines();
		}
		List<String> others = binding.conflicts();
		if (!others.isEmpty() && isOver(mx, my) && mx < x + wellWidth()) {
			return List.of(words.get("minuit.keybind.conflict", String.join(", ", others)));
		}
		return super.tooltipAt(mx, my);
	}

	@Override
	protected boolean takesFocus() {
		return true;
	}

	@Override
	protected boolean capturesKeys() {
		return listening;
	}

	/** Escape unbinds; a modifier is only noted as held; any other key commits. */
	@Override
	public boolean keyCaptured(KeyPress key) {
		if (!listening) {
			return false;
		}
		KeyCodes codes = Platform.keyCodes();
		// Escape is tested before the modifier check, so it always unbinds rather than being noted
		// as held.
		if (key.kind() == KeyPress.Kind.KEY && key.code() == codes.escape()) {
			binding.unbind();
			done();
			return true;
		}
		// A modifier press only notes the held set; the binding lands on release
		// or with the next key.
		if (key.kind() == KeyPress.Kind.KEY && codes.modifier(key.code()) != KeyPress.Modifier.NONE) {
			// A set, so key repeat of a held modifier adds nothing, and press order is kept.
			heldModifiers.add(key.code());
			return true;
		}
		// Plain key: add the held modifiers only when the binding supports them.
		binding.bind(binding.supportsModifiers() ? key.with(heldMask(codes, -1)) : key);
		done();
		return true;
	}

	/**
	 * The modifier bits currently held, minus {@code except}. A binding that
	 * takes only one modifier keeps only the lowest supported bit.
	 */
	private int heldMask(KeyCodes codes, int except) {
		int mask = 0;
		for (int code : heldModifiers) {
			if (code != except) {
				mask |= codes.modifier(code).bit();
			}
		}
		if (!binding.supportsMultipleModifiers()) {
			// Keeps only one bit, and gives zero when none of the held modifiers is in
			// ONE_MODIFIER_HOSTS.
			mask = Integer.lowestOneBit(mask & KeyPress.ONE_MODIFIER_HOSTS);
		}
		return mask;
	}

	/** Releasing a held modifier binds that modifier, with the other held ones where supported. */
	@Override
	public boolean keyReleasedCaptured(KeyPress key) {
		// Only releases of modifiers noted as held commit; any other release is left to the
		// caller.
		if (!listening || key.kind() != KeyPress.Kind.KEY || !heldModifiers.contains(key.code())) {
			return false;
		}
		// The released modifier becomes the key itself, so it is left out of its own mask.
		binding.bind(key.with(binding.supportsModifiers() ? heldMask(Platform.keyCodes(), key.code()) : 0));
		done();
		return true;
	}

	/** Commit finished: stop listening and notify the owner. */
	private void done() {
		stopListening();
		onChange.run();
	}

	/** Stops listening and clears the held-modifier set. */
	private void stopListening() {
		this.listening = false;
		heldModifiers.clear();
	}

	/**
	 * A left click on the well starts listening; the reset icon, when visible, takes its own click.
	 */
	@Override
	public boolean mouseClicked(double mx, double my, int button) {
		if (!active() || !isOver(mx, my)) {
			return false;
		}
		// The reset button is tried first, so clicking it never starts listening.
		if (reset.visible() && reset.mouseClicked(mx, my, button)) {
			return true;
		}
		// Only the left button starts listening; other buttons on the well are still consumed.
		if (button == 0) {
			this.click();
			this.listening = true;
		}
		return true;
	}

	@Override
	public boolean mouseReleased(double mx, double my, int button) {
		// The release goes to the reset button whether or not it is shown.
		return reset.mouseReleased(mx, my, button);
	}

	/** Activating the focused field starts listening. */
	@Override
	protected boolean activate() {
		if (!active()) {
			return false;
		}
		click();
		listening = true;
		return true;
	}

	/** Focused, Enter or Space starts listening. */
	@Override
	public boolean keyPressed(InputKey key, boolean shift) {
		// Enter and Space do nothing here while listening, so they cannot restart listening.
		return active() && !listening && (key == InputKey.ENTER || key == InputKey.SPACE) && activate();
	}

	/** Whether the next keystroke will become the binding. */
	public boolean listening() {
		return listening;
	}

	public KeybindFieldComponent listening(boolean listening) {
		// Unlike stopListening, this leaves the held-modifier set untouched.
		this.listening = listening;
		return this;
	}
}
