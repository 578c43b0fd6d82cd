package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.theme.BubbleStyle;

import java.util.List;

/**
 * A helper that shows a short speech bubble on the HUD. Each tick call {@link #tick()} and
 * each frame {@link #draw}.
 * <p>
 * {@code say(text)} shows the line; the bubble simply vanishes once its life is spent.
 */
public final class HudBubble {

	private BubbleStyle style = BubbleStyle.CLASSIC;
	private boolean reducedMotion;

	/** Text of the bubble currently showing, or {@code null} while nothing is. */
	private String text;
	/** Total life of the current {@link #text} in ticks; 0 hides it. */
	private int life;
	/** Ticks the current {@link #text} has lived -- drives its fade. */
	private int age;

	/** The wrapped {@link #text}, cached while the text is unchanged. */
	private List<String> lines;
	private String linesFor;

	/** Show {@code text} with its natural life ({@link Bubble#lifeTicks}). */
	public void say(String text) {
		// A null text gets a life for length 0; the two-argument say then clears it.
		say(text, Bubble.lifeTicks(text == null ? 0 : text.length(), 0));
	}

	/** Show {@code text} for {@code lifeTicks} ticks; a blank/null or non-positive life clears it. */
	public void say(String text, int lifeTicks) {
		if (text == null || text.isBlank() || lifeTicks <= 0) {
			clear();
			return;
		}
		// Repeating the showing line renews its life without replaying the fade-in.
		if (text.equals(this.text) && showing()) {
			// Capping age at the fade-in length keeps an already shown line at full opacity
			// instead of fading it in again.
			age = Math.min(age, FADE_IN_TICKS);
			// At least age + 1, so the next tick cannot retire the renewed line straight away.
			life = Math.max(lifeTicks, age + 1);
			return;
		}
		this.text = text;
		this.life = lifeTicks;
		this.age = 0;
	}

	/** Drop the current line now. */
	public void clear() {
		this.text = null;
		this.lines = null;
		this.linesFor = null;
		this.life = 0;
		this.age = 0;
	}

	/** Advance the bubble one tick, retiring the line once its life is spent. */
	public void tick() {
		if (text == null) {
			return;
		}
		// Pre-increment: a life of N ticks retires the line on the Nth tick.
		if (++age >= life) {
			clear();
		}
	}

	/** {@code true} while a bubble is showing. */
	public boolean showing() {
		return text != null;
	}

	/** The current line's text, or {@code null} for none. */
	public String text() {
		return text;
	}

	/** The skin the bubble is drawn in. */
	public HudBubble style(BubbleStyle style) {
		this.style = style == null ? BubbleStyle.CLASSIC : style;
		return this;
	}

	/** While set, the bubble shows fully opaque for its life instead of fading. */
	public HudBubble reducedMotion(boolean on) {
		this.reducedMotion = on;
		return this;
	}

	/**
	 * The bubble's current opacity, eased in and out by {@link Bubble#alpha} at {@code partial} of
	 * the way into the current tick, or 0 once hidden.
	 */
	public float alpha(float partial) {
		if (text == null) { return 0f; }
		// age + partial places the fade between ticks.
		return reducedMotion ? 1f : Bubble.alpha(age + partial, life);
	}

	/** The bubble's footprint on screen for {@code (anchorX, anchorY)}, or {@code null} while hidden. */
	public Box box(Draw d, int anchorX, int anchorY, int screenWidth, int screenHeight) {
		return text == null ? null : Bubble.box(d, lines(d), anchorX, anchorY, screenWidth, screenHeight);
	}

	/** Paint the bubble for {@code (anchorX, anchorY)} on the current frame. */
	public void draw(Draw d, int anchorX, int anchorY, int screenWidth, int screenHeight, float partial) {
		if (text == null) {
			return;
		}
		float a = alpha(partial);
		if (a <= 0f) {
			return;
		}
		// The box is rebuilt from the cached lines every draw, so a moved anchor follows at once.
		Bubble.draw(d, style, lines(d), Bubble.box(d, lines(d), anchorX, anchorY, screenWidth, screenHeight),
				anchorX, a);
	}

	/** Wrapped once per text, not per frame -- see {@link #lines}. */
	private List<String> lines(Draw d) {
		// Re-wraps only when the text differs from the one the cache was built for; clear resets
		// both.
		if (lines == null || !text.equals(linesFor)) {
			// Wrapped to 150 px and at most 3 lines.
			lines = Bubble.wrap(d, text, 150, 3);
			linesFor = text;
		}
		return lines;
	}

	/**
	 * Only caps age when a showing line is renewed.
	 */
	private static final int FADE_IN_TICKS = 4;

}
