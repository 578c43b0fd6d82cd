package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.theme.Palette;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of dark palettes paired with light ones.
 */
public final class DarkTwin {
	private DarkTwin() {
	}

	/**
	 * Keyed by the palettes' equals and hashCode.
	 */
	private static final Map<Palette, Palette> TWINS = new ConcurrentHashMap<>();

	/** Registers a dark twin for a light palette; ignores nulls and a palette paired with itself. */
	public static void pair(Palette light, Palette dark) {
		// Pairing the same light palette again replaces its twin.
		if (light != null && dark != null && !light.equals(dark)) TWINS.put(light, dark);
	}

	/** The dark twin of a palette, or the palette itself when it has none. */
	public static Palette of(Palette palette) {
		// A null palette throws, since ConcurrentHashMap accepts no null keys.
		return TWINS.getOrDefault(palette, palette);
	}
}
