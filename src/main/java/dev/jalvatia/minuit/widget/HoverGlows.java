package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.internal.Redraw;

import java.util.HashMap;
import java.util.Map;

/**
 * One draw's eased hover state for a group of rows: emphasis fades in on hovering a row and
 * out when it leaves. Keyed by item so each row eases on its own.
 */
final class HoverGlows<T> {

	private final Map<T, Float> lit = new HashMap<>();
	private long last;
	private long dt = -1;

	/** Captures the frame's delta for the eases below; call once before drawing the rows. */
	void frame(long now) {
		// last of 0 means no frame yet, so the first frame passes dt -1.
		dt = last == 0 ? -1 : now - last;
		last = now;
	}

	/**
	 * Eases one row's glow toward its hover target and returns it (0..1) for the caller to
	 * blend with -- also wakes the loop while the ease is still moving.
	 */
	float of(T item, boolean hovered) {
		float now = BaseComponent.glow(lit.getOrDefault(item, 0f), hovered, dt);
		// Keeps frames coming until the glow reaches its target.
		if (now != (hovered ? 1f : 0f)) { Redraw.ask(); }
		// Rows faded fully out are dropped, so the map holds only rows still glowing.
		if (now == 0f) { lit.remove(item); } else { lit.put(item, now); }
		return now;
	}

	/** The eased glow as it stands now, without stepping it. */
	float peek(T item) {
		return lit.getOrDefault(item, 0f);
	}

}
