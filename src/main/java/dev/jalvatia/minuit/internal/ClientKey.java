/*
 * Describes one setting in the client file: its top-level JSON name, a fallback, whether a server
 * pack may fill it, and a reader and writer between the setting's type and plain JSON values. The
 * factories build the common shapes, and askedAs derives a copy tied to a feature. Instances never
 * change after construction, and since equals is not overridden, Settings caches answers per key
 * instance.
 */
package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.Feature;

import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * Where a client-only setting is stored: one top-level key in the client settings file,
 * with its default and how its value is read from and written to the file.
 *
 * @param <T> the value type
 */
public final class ClientKey<T> {
	private final String key;
	private final T fallback;
	/** Whether an installed server may fill this key when the player has not set it. */
	private final boolean fromPack;
	private final Function<Object, T> read;
	private final Function<T, Object> write;
	/**
	 * The comfort feature this opt-out key answers for, and its value while some installed pack
	 * asks for it while the player set nothing. {@code feature} is {@code null} for keys that
	 * are not behind a feature.
	 */
	private final Feature feature;
	private final T asked;

	public ClientKey(String key, T fallback, boolean fromPack, Function<Object, T> read, Function<T, Object> write) {
		// A key built here answers for no feature, so Settings never uses its asked value.
		this(key, fallback, fromPack, read, write, null, null);
	}

	private ClientKey(String key, T fallback, boolean fromPack, Function<Object, T> read, Function<T, Object> write,
			Feature feature, T asked) {
		this.key = key;
		this.fallback = fallback;
		this.fromPack = fromPack;
		this.read = read;
		this.write = write;
		this.feature = feature;
		this.asked = asked;
	}

	/**
	 * Makes this key the opt-out of a {@link dev.jalvatia.minuit.Feature comfort feature}: a
	 * player who set nothing gets {@code asked} while a server that asks for the feature is
	 * installed, {@code fallback} otherwise.
	 */
	public ClientKey<T> askedAs(Feature feature, T asked) {
		// This returns a new key rather than changing this one. Both keys read the same file
		// entry, but only the returned key gives the asked value.
		return new ClientKey<>(key, fallback, fromPack, read, write, feature, asked);
	}

	/** The comfort feature asking on this key's behalf, or {@code null}. */
	public Feature feature() {
		return feature;
	}

	/** This key's value while a server that asks for its feature is installed. */
	public T asked() {
		return asked;
	}

	public static ClientKey<Boolean> flag(String key, boolean fallback, boolean fromPack) {
		// Only a JSON boolean is accepted, so a stored string such as "true" reads as unset.
		return new ClientKey<>(key, fallback, fromPack, v -> v instanceof Boolean b ? b : null, b -> b);
	}

	public static ClientKey<Integer> number(String key, int fallback, int min, int max) {
		// Values are clamped on both read and write. Example: with min 0 and max 10, a stored 15
		// reads as 10 and a stored 3.7 reads as 3 through intValue. These keys are never filled
		// from a pack.
		return new ClientKey<>(key, fallback, false, v -> v instanceof Number n ? Math.max(min, Math.min(max, n.intValue())) : null, n -> Math.max(min, Math.min(max, n)));
	}

	/** A free-text value. */
	public static ClientKey<String> text(String key) {
		// There is no fallback, so an unset text key resolves to null.
		return new ClientKey<>(key, null, false, v -> v instanceof String s ? s : null, s -> s);
	}

	/** An enum stored as its lowercase name and read back with {@code parse}. */
	public static <E extends Enum<E>> ClientKey<E> named(String key, E fallback, boolean fromPack, Function<String, E> parse) {
		// If parse returns null for an unknown name, the value counts as unset.
		return new ClientKey<>(key, fallback, fromPack,
				v -> v instanceof String s ? parse.apply(s) : null,
				e -> e.name().toLowerCase(Locale.ROOT));
	}

	public String key() {
		return key;
	}

	public T fallback() {
		return fallback;
	}

	/** Whether an installed server may fill this key when the player has not set it. */
	public boolean fromPack() {
		return fromPack;
	}

	/** Parses a raw JSON value into this key's type; null when it does not fit. */
	public T read(Object plain) {
		// A null input returns early, so the reader functions never see null.
		return plain == null ? null : read.apply(plain);
	}

	/** This key's value as a raw JSON-native value, for the config file. */
	public Object write(T value) {
		return write.apply(value);
	}

	/** A named field of a map value, or null when the value is not a map. */
	public static Object field(Object plain, String name) {
		// A map that lacks the name also gives null.
		return plain instanceof Map<?, ?> m ? m.get(name) : null;
	}
}
