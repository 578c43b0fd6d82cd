/*
 * Reads, migrates and writes the client settings file as a Gson JsonObject, and wraps it in
 * immutable Settings snapshots. parse and load turn text into a Settings whose own object has had
 * pre-version-3 values dropped and its version removed. Settings.get resolves each key from the
 * own object, then the pack, then an asked feature, then the key's fallback, and caches the
 * answer. Changes go through with or withChoices, which copy the own object into a new Settings.
 * write and save turn a Settings back into text, and save and markHintSeen both rewrite the whole
 * file through writeRoot while keeping the hintsSeen list that Settings never holds.
 */
package dev.jalvatia.minuit.internal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import dev.jalvatia.minuit.Feature;
import dev.jalvatia.minuit.theme.ThemeChoice;
import dev.jalvatia.minuit.widget.HudMode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public final class ClientConfigFile {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final String OLD_OWN = "own";
	/**
	 * Maps a retired family id to the family, chroma and variant it now reads as. gone lists
	 * chromas that no longer exist; they are replaced by the merged chroma. A null variant keeps
	 * the saved variant, and any other variant overrides it.
	 */
	private static final Map<String, Merged> MERGED = Map.of("wiki", new Merged("bedrock", "wiki", null, Set.of()), "glass", new Merged("vanilla", "", ThemeChoice.Variant.GLASS, Set.of("clear", "green")), "leather", new Merged("bubbly", "cream", null, Set.of("paper")));
	/**
	 * Files whose version is below this go through from2x on parse, and write stamps this value
	 * into every file.
	 */
	private static final int VERSION = 3;

	private record Merged(String family, String chroma, ThemeChoice.Variant variant, Set<String> gone) {
	}

	private ClientConfigFile() {
	}

	/**
	 * Records compare by component, so the TabPlace(true, 0, 0) entry in UNSET_IN_2X matches a
	 * stored placement by value.
	 */
	public record TabPlace(boolean shown, int offsetX, int offsetY) {
		public static final TabPlace DEFAULT = new TabPlace(false, 0, 0);
	}

	/**
	 * A player's settings, optionally backed by an installed server pack's settings.
	 * {@code get} reads the player's own value first, then the pack's for keys that allow it,
	 * then a feature's asked value, then the key's fallback. Values are read through
	 * {@link ClientKey}, so this class does not know what the settings are.
	 */
	public static final class Settings {
		/**
		 * Has an empty own object, no pack and no asks, so every get ends at the key's fallback.
		 * load returns this when the file cannot be read or created.
		 */
		public static final Settings NONE = new Settings(new JsonObject(), null, Map.of());
		/**
		 * Cached in place of a null answer, because ConcurrentHashMap cannot hold null values. get
		 * turns it back into null.
		 */
		private static final Object ABSENT = new Object();
		private final JsonObject own;
		private final JsonObject pack;
		private final ThemeChoices choices;
		/**
		 * Maps a feature to the ids of the mods that ask for it. withAsks stores a Map.copyOf of
		 * the caller's map.
		 */
		private final Map<Feature, Set<String>> asks;
		// Values are derived from `own` and `pack` (immutable after construction), so
		// caching per key is safe.
		private final Map<ClientKey<?>, Object> read = new ConcurrentHashMap<>();

		private Settings(JsonObject own, JsonObject pack, Map<Feature, Set<String>> asks) {
			this.own = own;
			this.pack = pack;
			// Theme choices are worked out once here. with and withChoices build a new Settings
			// rather than updating this one.
			this.choices = choicesOf(own, pack);
			this.asks = asks;
		}

		/** The same settings, with an installed server's asks attached. */
		public Settings withAsks(Map<Feature, Set<String>> asks) {
			return new Settings(this.own, this.pack, Map.copyOf(asks));
		}

		/** The mods whose asks are currently withheld. */
		public Set<String> withheld() {
			return get(FeatureAsks.WITHHELD);
		}

		/** Whether some mod asks for a feature and is not withheld. */
		private boolean asked(Feature feature) {
			// A feature that no mod asks for, or whose every asking mod is withheld, counts as not
			// asked. Example: asks {F: {a, b}} with withheld {a} returns true through b.
			Set<String> mods = asks.get(feature);
			if (mods == null) {
				return false;
			}
			Set<String> withheld = withheld();
			for (String mod : mods) {
				if (!withheld.contains(mod)) {
					return true;
				}
			}
			return false;
		}

		/** My own keys as raw JSON text, without the version. */
		public Map<String, String> ownEntries() {
			Map<String, String> out = new TreeMap<>();
			// Values are the compact JSON text of each element. The TreeMap sorts the keys.
			own.entrySet().forEach(e -> { if (!"version".equals(e.getKey())) out.put(e.getKey(), e.getValue().toString()); });
			return out;
		}

		/** Which theme each look should show: everywhere, and for each mod that packs one. */
		public ThemeChoices choices() {
			return choices;
		}

		public <T> T get(ClientKey<T> key) {
			// Racing threads may both compute the value, but putIfAbsent keeps the first one
			// stored and both return it, so one Settings always gives a key the same answer.
			Object value = read.get(key);
			if (value == null) {
				T t = valueOf(key);
				Object prior = read.putIfAbsent(key, t == null ? ABSENT : t);
				value = prior != null ? prior : (t == null ? ABSENT : t);
			}
			// The unchecked cast holds because each entry was produced by valueOf for that same
			// key.
			return value == ABSENT ? null : (T) value;
		}

		private <T> T valueOf(ClientKey<T> key) {
			// The own value wins even over the pack. A value the key's reader rejects, such as the
			// wrong JSON type, reads as null and falls through.
			T mine = key.read(plain(own.get(key.key())));
			if (mine != null) {
				return mine;
			}
			// The server's pack fills a setting only when the key allows it.
			if (key.fromPack() && pack != null) {
				T theirs = key.read(plain(pack.get(key.key())));
				if (theirs != null) {
					return theirs;
				}
			}
			// A feature asked by a mod that is not withheld answers when nothing else set the key.
			if (key.feature() != null && asked(key.feature())) {
				// Example: a key made with askedAs(F, true) and a fallback of false answers true
				// while a non-withheld mod asks for F.
				return key.asked();
			}
			return key.fallback();
		}

		/** Whether I, the player, chose this setting (own file) — ignoring the server's. */
		public boolean isSet(ClientKey<?> key) {
			// Goes through the key's reader, so a stored value of the wrong type counts as not
			// set.
			return key.read(plain(own.get(key.key()))) != null;
		}

		/** Whether an installed server pack carries this key and the key may be filled from a pack. */
		public boolean packSets(ClientKey<?> key) {
			return key.fromPack() && pack != null && key.read(plain(pack.get(key.key()))) != null;
		}

		/** A copy with this setting changed, to save back to the player's own file. */
		public <T> Settings with(ClientKey<T> key, T value) {
			// The deep copy leaves this Settings unchanged. A null value removes the key, so it
			// falls back again instead of being stored as JSON null. The pack and asks carry over.
			JsonObject next = own.deepCopy();
			if (value == null) {
				next.remove(key.key());
			} else {
				next.add(key.key(), json(key.write(value)));
			}
			return new Settings(next, pack, asks);
		}

		/** A copy with the whole theme choice replaced. */
		public Settings withChoices(ThemeChoices choices) {
			JsonObject next = own.deepCopy();
			// global is rewritten only when it changed. A global that choicesOf took from the pack
			// is therefore not copied into the player's own file.
			if (!Objects.equals(choices.global(), this.choices.global())) {
				if (choices.global() == null) {
					next.remove("global");
				} else {
					next.add("global", json(choices.global()));
				}
			}
			// "mods" is written fresh, whole: a mod absent from the map is absent here.
			JsonObject mods = new JsonObject();
			// A null choice is kept as JSON null, and choicesOf reads it back as a null entry for
			// that mod.
			choices.mods().forEach((id, choice) -> mods.add(id, choice == null ? JsonNull.INSTANCE : json(choice)));
			next.add("mods", mods);
			if (choices.ownLook().isEmpty()) {
				next.remove("ownLook");
			} else {
				JsonArray marks = new JsonArray();
				choices.ownLook().forEach(marks::add);
				next.add("ownLook", marks);
			}
			return new Settings(next, pack, asks);
		}

		/** The theme choices read out of a file's raw JSON; an installed pack's own look fills `global`. */
		private static ThemeChoices choicesOf(JsonObject own, JsonObject pack) {
			// Only global falls back to the pack. Per-mod choices and ownLook come from the own
			// object alone.
			ThemeChoice global = choice(own.get("global"));
			if (global == null && pack != null) {
				global = choice(pack.get("global"));
			}
			Map<String, ThemeChoice> mods = new LinkedHashMap<>();
			if (own.get("mods") instanceof JsonObject byMod) {
				byMod.entrySet().forEach(e -> mods.put(e.getKey(), choice(e.getValue())));
			}
			Set<String> ownLook = new TreeSet<>();
			if (own.get("ownLook") instanceof JsonArray marks) {
				// Entries that are not strings are skipped, and the TreeSet sorts the marks and
				// drops duplicates.
				marks.forEach(m -> { if (m.isJsonPrimitive() && m.getAsJsonPrimitive().isString()) ownLook.add(m.getAsString()); });
			}
			return new ThemeChoices(global, mods, ownLook);
		}
	}

	/**
	 * Whether the Tab list swaps for Minuit's: the player's own choice when the player set one,
	 * else an installed pack's, else on if the connected server asks for it, else the key's value.
	 */
	public static boolean playerList(Settings player, Settings pack, boolean serverAsks) {
		// With a pack, the player's own object is laid over the pack's. A value from either file
		// decides alone. Otherwise serverAsks forces true, and the key's asked or fallback value
		// can still give true.
		Settings s = pack == null ? player : resolve(player, pack);
		ClientKey<Boolean> key = ServerPlayerList.KEY;
		return s.isSet(key) || s.packSets(key) ? s.get(key) : serverAsks || s.get(key);
	}

	/** A player's settings on top of an installed server's settings. */
	public static Settings resolve(Settings player, Settings pack) {
		// Only pack.own is used, and the player's asks are kept. A null pack keeps the player's
		// current pack.
		return new Settings(player.own, pack == null ? player.pack : pack.own, player.asks);
	}

	/**
	 * Values that a file older than version 3 holds for these keys are dropped on reading,
	 * so the key falls back to its current default.
	 */
	private static final List<Map.Entry<ClientKey<?>, Object>> UNSET_IN_2X = List.of(
			Map.entry(ContainerTab.KEY, new TabPlace(true, 0, 0)),
			Map.entry(ItemTips.KEY, ItemTips.GAME),
			Map.entry(WholeGame.KEY, false),
			Map.entry(GameToasts.KEY, GameToasts.GAME),
			Map.entry(ToastLeave.KEY, ToastLeave.FADE),
			Map.entry(ChatBubbles.KEY, false),
			Map.entry(HostState.HUD_MODE, HudMode.FULL)
	);

	/** Key of the list of hint keys already shown. */
	private static final String HINTS_SEEN = "hintsSeen";

	/** Reads a player's settings file, migrating older versions. */
	public static Settings parse(String text) {
		JsonObject root = object(text);
		// A missing or non-numeric version reads as 0, so such a file is migrated too.
		if (integer(root, "version") < VERSION) {
			from2x(root);
		}
		// An older boolean themedItemTips flag carries over as itemTips.
		if (!root.has("itemTips") && flag(root, "themedItemTips")) {
			root.addProperty("itemTips", "themed");
		}
		// The old flag is removed whether or not it was carried over. version is removed as well
		// and restamped by write, so a Settings never holds either one.
		root.remove("themedItemTips");
		root.remove("version");
		return new Settings(root, null, Collections.emptyMap());
	}

	/** A server pack's settings file, read as is. */
	public static Settings parsePack(String text) {
		// No migration happens here, so a pack file keeps every key as written, including any
		// version.
		return new Settings(object(text), null, Collections.emptyMap());
	}

	private static JsonObject object(String text) {
		try {
			// Invalid JSON, or JSON whose top level is not an object, gives an empty object, so
			// every setting falls back.
			if (JsonParser.parseString(text) instanceof JsonObject root) {
				return root;
			}
		} catch (JsonParseException ignored) {
		}
		return new JsonObject();
	}

	private static void from2x(JsonObject root) {
		// Carry a v2.x single theme pick forward as the global choice.
		if (!root.has("global") && !root.has("mods") && root.get("theme") instanceof JsonObject old && !OLD_OWN.equals(string(old, "family"))) {
			root.add("global", old);
		}
		root.remove("theme");
		for (Map.Entry<ClientKey<?>, Object> unset : UNSET_IN_2X) {
			String key = unset.getKey().key();
			// A key is dropped only when its stored value reads back equal to the listed value.
			// Example: a 2.x file whose ChatBubbles key reads as false loses that key, while a
			// stored true is kept.
			if (unset.getValue().equals(unset.getKey().read(plain(root.get(key))))) {
				root.remove(key);
			}
		}
	}

	public static String write(Settings settings) {
		JsonObject root = new JsonObject();
		root.addProperty("version", VERSION);
		// The mod map is always present on disk, even empty.
		if (!settings.own.has("mods")) {
			root.add("mods", new JsonObject());
		}
		// Reduced motion is always on disk, off unless set.
		if (!settings.own.has(HostState.REDUCED_MOTION.key())) {
			root.addProperty(HostState.REDUCED_MOTION.key(), false);
		}
		// Defaults were added only for missing keys, so this loop never clashes with them. The
		// deep copies keep the output separate from the Settings' own object.
		settings.own.entrySet().forEach(e -> root.add(e.getKey(), e.getValue().deepCopy()));
		return GSON.toJson(root) + "\n";
	}

	/** Plain values (Boolean/Number/String/List/Map) for a file's JSON. */
	private static Object plain(JsonElement e) {
		// Both JSON null and a missing element become null, which ClientKey.read treats as unset.
		// Numbers stay as Number. Example: {"a":[1,true]} becomes a map from a to [1, true].
		if (e == null || e.isJsonNull()) return null;
		if (e instanceof JsonPrimitive p) return p.isBoolean() ? p.getAsBoolean() : p.isNumber() ? p.getAsNumber() : p.getAsString();
		if (e instanceof JsonArray a) {
			List<Object> list = new ArrayList<>();
			a.forEach(x -> list.add(plain(x)));
			return list;
		}
		// By now the element can only be an object, because the checks above cover null,
		// primitives and arrays.
		Map<String, Object> map = new LinkedHashMap<>();
		e.getAsJsonObject().entrySet().forEach(x -> map.put(x.getKey(), plain(x.getValue())));
		return map;
	}

	/**
	 * Reverses plain for the types that plain yields. Map keys pass through String.valueOf, and
	 * any other object is written as its String.valueOf text.
	 */
	private static JsonElement json(Object plain) {
		if (plain == null) return JsonNull.INSTANCE;
		if (plain instanceof Boolean b) return new JsonPrimitive(b);
		if (plain instanceof Number n) return new JsonPrimitive(n);
		if (plain instanceof Map<?, ?> m) {
			JsonObject o = new JsonObject();
			m.forEach((k, v) -> o.add(String.valueOf(k), json(v)));
			return o;
		}
		if (plain instanceof List<?> l) {
			JsonArray a = new JsonArray();
			l.forEach(v -> a.add(json(v)));
			return a;
		}
		return new JsonPrimitive(String.valueOf(plain));
	}

	/** A missing or unreadable config is never an error — the mod still works. */
	public static Settings load(Path file) {
		try {
			if (Files.isRegularFile(file)) {
				// Content that is not valid JSON still parses, to all-default settings. Only an
				// IOException returns NONE, and only a missing file gets created.
				return parse(Files.readString(file, StandardCharsets.UTF_8));
			}
			// Materialize the defaults so a fresh install has a file to find and edit.
			save(file, Settings.NONE);
		} catch (IOException ignored) {
		}
		return Settings.NONE;
	}

	/** A pack's file; a missing or unreadable one gives no settings. */
	public static Settings loadPack(Path file) {
		try {
			if (Files.isRegularFile(file)) {
				// Unlike load, a missing pack file is not created.
				return parsePack(Files.readString(file, StandardCharsets.UTF_8));
			}
		} catch (IOException ignored) {
		}
		return Settings.NONE;
	}

	public static void save(Path file, Settings settings) throws IOException {
		// Round-tripping the text from write gives the exact on-disk shape. The hintsSeen array
		// already on disk is then put back, and an empty one is left out.
		JsonObject root = JsonParser.parseString(write(settings)).getAsJsonObject();
		// The hint-seen ledger lives in this same file, so a settings rewrite must not drop it.
		JsonArray seen = seenArray(file);
		if (seen.size() > 0) {
			root.add(HINTS_SEEN, seen);
		}
		writeRoot(file, root);
	}

	/** The hint keys this config already consumed, or empty for a fresh install. */
	public static Set<String> hintsSeen(Path file) {
		// The LinkedHashSet keeps the order in the file and drops duplicates.
		Set<String> keys = new LinkedHashSet<>();
		seenArray(file).forEach(e -> {
			if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
				keys.add(e.getAsString());
			}
		});
		return keys;
	}

	/**
	 * Records a hint key so it is shown at most once per config. Read-modify-write of the
	 * whole file, so every other key in it is kept.
	 */
	public static void markHintSeen(Path file, String key) throws IOException {
		JsonObject root = readRoot(file);
		// A hintsSeen value that is not an array is replaced by a new array. Entries that are not
		// primitives are skipped in the check below.
		JsonArray seen = root.get(HINTS_SEEN) instanceof JsonArray old ? old : new JsonArray();
		for (JsonElement e : seen) {
			if (e.isJsonPrimitive() && key.equals(e.getAsString())) {
				return; // already recorded — nothing to write
			}
		}
		seen.add(key);
		root.add(HINTS_SEEN, seen);
		// Writes the root as it was read, so the defaults that save adds are not added here.
		writeRoot(file, root);
	}

	private static JsonArray seenArray(Path file) {
		JsonElement e = readRoot(file).get(HINTS_SEEN);
		return e instanceof JsonArray a ? a : new JsonArray();
	}

	/** The raw root object, empty if the file is missing or unreadable — never throws. */
	private static JsonObject readRoot(Path file) {
		try {
			if (Files.isRegularFile(file)) {
				JsonElement root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
				if (root instanceof JsonObject o) {
					return o;
				}
			}
		} catch (IOException | JsonParseException | IllegalStateException ignored) {
		}
		return new JsonObject();
	}

	/** Writes atomically so a crash mid-write cannot leave a truncated file the next load reads. */
	private static void writeRoot(Path file, JsonObject root) throws IOException {
		Files.createDirectories(file.toAbsolutePath().getParent());
		// The temp file sits next to the target, so the move stays in one directory. Where an
		// atomic move is not supported, a plain replacing move is used instead.
		Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
		Files.writeString(tmp, GSON.toJson(root) + "\n", StandardCharsets.UTF_8);
		try {
			Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (AtomicMoveNotSupportedException notSupported) {
			Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Parses one theme choice out of the plain values a screen reads from its {@code ClientKey}s,
	 * through the same JSON reader as the file. Null for an absent or non-object choice.
	 */
	public static ThemeChoice choiceOf(Object plain) {
		// A map goes through json and then choice, so the merged families, the paper rename and
		// the accent rename apply here too.
		return plain instanceof Map ? choice(json(plain)) : null;
	}

	/** One theme choice as the plain-values shape a {@code ClientKey} stores it as. */
	public static Object plainOf(ThemeChoice choice) {
		// json(ThemeChoice) is the overload chosen here because the argument's static type is
		// ThemeChoice.
		return plain(json(choice));
	}

	private static ThemeChoice choice(JsonElement element) {
		if (element == null || !element.isJsonObject()) {
			return null;
		}
		JsonObject o = element.getAsJsonObject();
		// getAsString on a non-string primitive returns its text, so a numeric family is accepted
		// as that text.
		String family = string(o, "family");
		// A missing or blank family is no choice.
		if (family == null || family.isBlank()) {
			return null;
		}
		String chroma = string(o, "chroma");
		ThemeChoice.Variant variant = ThemeChoice.Variant.parse(string(o, "variant"));
		// Themes that left the picker still answer the settings they were saved under.
		Merged merged = MERGED.get(family);
		if (merged != null) {
			family = merged.family();
			// A missing, blank or gone chroma takes the merged one. Example: family leather with
			// chroma paper becomes bubbly with cream, and wiki with no chroma becomes bedrock with
			// chroma wiki.
			chroma = chroma == null || chroma.isBlank() || merged.gone().contains(chroma) ? merged.chroma() : chroma;
			variant = merged.variant() == null ? variant : merged.variant();
		}
		// The paper chroma now reads as cream.
		if ("paper".equals(chroma)) {
			chroma = "cream";
		}
		// accent renames one id and passes any other id through, including null for an absent
		// accent.
		return new ThemeChoice(family, chroma, variant, accent(string(o, "accent")));
	}

	private static boolean flag(JsonObject o, String key) {
		JsonElement flag = o.get(key);
		return flag != null && flag.isJsonPrimitive() && flag.getAsJsonPrimitive().isBoolean() && flag.getAsBoolean();
	}

	private static int integer(JsonObject o, String key) {
		JsonElement e = o.get(key);
		// A missing or non-numeric value gives 0.
		return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsInt() : 0;
	}

	private static String accent(String id) {
		return "jalvatia".equals(id) ? "midnight" : id;
	}

	private static JsonObject json(ThemeChoice choice) {
		JsonObject o = new JsonObject();
		o.addProperty("family", choice.family());
		o.addProperty("chroma", choice.chroma());
		// The variant is always written, by its id. The accent is left out when empty, so choice
		// reads it back as absent.
		o.addProperty("variant", choice.variant().id());
		if (!choice.accent().isEmpty()) {
			o.addProperty("accent", choice.accent());
		}
		return o;
	}

	private static String string(JsonObject o, String key) {
		// Only primitives count, so a nested object or array under the key reads as null.
		return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
	}
}
