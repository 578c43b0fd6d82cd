package dev.jalvatia.minuit.widget;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stores widget placement and scale per draggable id.
 */
public interface LayoutStore {

	/**
	 * A draggable's saved placement: an (x, y) offset from its anchor, a scale, and a collapsed flag.
	 */
	record Layout(int dx, int dy, float scale, boolean collapsed) {
		/** The unmoved, unscaled, expanded placement. */
		public static final Layout DEFAULT = new Layout(0, 0, 1.0f);

		/** An expanded placement at the given offset and scale. */
		public Layout(int dx, int dy, float scale) {
			// A placement made without the flag is never collapsed.
			this(dx, dy, scale, false);
		}
	}

	/**
	 * @return the layout for {@code id}, or {@code null} when none has been saved.
	 */
	Layout get(String id);

	/**
	 * Stores {@code layout} against draggable {@code id}.
	 */
	void put(String id, Layout layout);

	/** An in-memory store. */
	static LayoutStore memory() {
		// ConcurrentHashMap takes no null id or layout; either one throws NullPointerException.
		Map<String, Layout> map = new ConcurrentHashMap<>();
		return new LayoutStore() {
			@Override
			public Layout get(String id) {
				// An id never stored gives null, as the interface requires.
				return map.get(id);
			}

			@Override
			public void put(String id, Layout layout) {
				map.put(id, layout);
			}
		};
	}
}
