package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.internal.Redraw;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

/**
 * An ephemeral status line: text that appears, says one thing, and goes away.
 * It is an {@link AlertComponent}'s body without the card around it, for the
 * "saved" and "reverted" answers a panel gives on its own initiative.
 * Clicking it dismisses it at once.
 */
public class NoticeComponent extends BaseComponent {

	/** One line and its cap. The slot is this tall whether the text is up or not. */
	public static final int HEIGHT = 10;

	/** The fade-out, spread over the end of its stay. */
	public static final int FADE_MS = 300;

	/** Default stays: long enough to read once. */
	public static final int DEFAULT_MS = 4000;
	/**
	 * The two-argument show picks this stay for errors and DEFAULT_MS for the rest.
	 */
	public static final int ERROR_MS = 7000;

	private AlertComponent.Variant variant = AlertComponent.Variant.INFO;
	private String text;

	/** When the current text appeared: nothing counts down until then. */
	private long shownAt = -1;

	/** How long the current text stays, in milliseconds; {@code 0} or less keeps it until cleared. */
	private int lifeMs;

	@Incubating
	public NoticeComponent(Box box) {
		super(box);
	}

	/**
	 * Shows a message, replacing whatever is up. A second message does not
	 * queue behind the first.
	 *
	 * @return this
	 */
	@Incubating
	public NoticeComponent show(AlertComponent.Variant variant, String text) {
		return show(variant, text, variant == AlertComponent.Variant.ERROR ? ERROR_MS : DEFAULT_MS);
	}

	/**
	 * Shows a message for a stay of its own choosing; {@code 0} or less keeps it
	 * until it is {@link #clear() cleared}.
	 *
	 * @return this
	 */
	@Incubating
	public NoticeComponent show(AlertComponent.Variant variant, String text, int ms) {
		this.variant = variant == null ? AlertComponent.Variant.INFO : variant;
		// A null or empty text shows nothing and leaves no countdown running.
		this.text = text == null || text.isEmpty() ? null : text;
		this.lifeMs = ms;
		this.shownAt = this.text == null ? -1 : clock().getAsLong();

		// Asks for a repaint so the change shows without other input.
		Redraw.ask();
		return this;
	}

	/** Takes the message down now, without a fade. */
	@Incubating
	public NoticeComponent clear() {
		this.text = null;
		this.shownAt = -1;

		Redraw.ask();
		return this;
	}

	/** @return the message being shown, or {@code null} when nothing is */
	@Incubating
	public String text() {
		return showing() ? text : null;
	}

	/** @return the current message's variant */
	@Incubating
	public AlertComponent.Variant variant() {
		return variant;
	}

	private boolean showing() {
		if (text == null) {
			return false;
		}
		// Expiry is found when the message is read, not on a timer. Shown at 1000 with 4000 to
		// live, it is gone from 5000 on.
		if (lifeMs > 0 && clock().getAsLong() - shownAt >= lifeMs) {
			text = null; // it expired: forget it
			return false;
		}
		return true;
	}

	/** The fade: solid until the last {@value #FADE_MS} milliseconds, then to nothing. */
	private float opacity() {
		if (lifeMs <= 0 || reducedMotion()) {
			return 1f;
		}

		long left = lifeMs - (clock().getAsLong() - shownAt);
		// With 4000 to live and 3850 elapsed, 150 remain, which gives 0.5. Under reduced motion it
		// stays solid until it expires.
		return left >= FADE_MS ? 1f : Math.max(0f, left / (float) FADE_MS);
	}

	/**
	 * A severity's mark color. A plain info notice carries no severity, so it
	 * reads as soft text.
	 */
	static int tone(Palette p, AlertComponent.Variant variant) {
		return switch (variant) {
			case SUCCESS -> p.good();
			case WARNING -> p.warn();
			case ERROR -> p.bad();
			case INFO -> p.textSoft();
		};
	}

	@Override
	protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
		if (!showing()) {
			return;
		}
		if (lifeMs > 0) {
			// Keeps frames coming while a timed message is up, so the fade and the expiry happen
			// without input.
			Redraw.ask(); // the fade is paint
		}

		Palette p = theme.palette();
		int a = Math.round(opacity() * 255);

		int mark = tone(p, variant);
		// The ink is kept at a 4.5 contrast against the surface made opaque.
		var ink = active() ? Ink.readable(p, mark, p.surface() | 0xFF000000, 4.5) : p.disabledText();

		int ty = y + (h - 8) / 2;

		// The fade scales the color's own alpha: at an a of 128, an opaque mark draws at 128.
		d.fill(x, ty, x + 2, ty + 8, Shapes.alpha(active() ? mark : p.disabledText(), a * (mark >>> 24) / 255));
		d.textFit(text, x + 5, ty, w - 5, Shapes.alpha(ink, a * (ink >>> 24) / 255));
	}

	@Override
	public boolean isOver(double mx, double my) {
		// hidden, it has no extent
		return showing() && super.isOver(mx, my);
	}

	@Override
	public boolean mouseClicked(double mx, double my, int button) {
		// While nothing shows, isOver is false, so clicks on the empty slot are not consumed.
		if (active() && button == 0 && isOver(mx, my)) {
			clear();
			return true;
		}
		return false;
	}
}
