package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Feature;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.Internal;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.client.ModIcons;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.internal.Accent;
import dev.jalvatia.minuit.internal.ColorProfiles;
import dev.jalvatia.minuit.internal.GameArea;
import dev.jalvatia.minuit.internal.GameToasts;
import dev.jalvatia.minuit.internal.GlassFrame;
import dev.jalvatia.minuit.internal.GlassPalette;
import dev.jalvatia.minuit.internal.HostState;
import dev.jalvatia.minuit.internal.ItemTips;
import dev.jalvatia.minuit.internal.ToastLeave;
import dev.jalvatia.minuit.theme.ScreenBackground;
import dev.jalvatia.minuit.theme.Theme;
import dev.jalvatia.minuit.theme.ThemeChoice;
import dev.jalvatia.minuit.theme.ThemeFamily;
import dev.jalvatia.minuit.theme.Themes;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;

/**
 * The look page of a theme: family, chroma, variant and accent, followed by display
 * settings, the player's colour profiles and the mods using Minuit.
 */
public final class ThemePickerPanel extends SettingsPanel {

	public static final int WIDTH = 376;
	public static final int HEIGHT = 240;

	/** The fewest columns a card grid shows. */
	public static final int COLUMNS = 2;

	private static final int CARD_W = 107;
	private static final int CARD_H = 42;
	/**
	 * Row step minus card height leaves an 8-pixel gap between card rows, equal to GAP.
	 */
	private static final int ROW_STEP = 50;
	private static final int GAP = 8;
	private static final int CHIP_H = 10;
	private static final int CHIP_MIN_W = 100;
	/* The most columns a card grid shows. */
	private static final int MOST_COLUMNS = 3;
	private static final int CHIP_STEP = 16;
	private static final int SCALE_STEPS = 3;

	private static final String STYLE = "style";
	private static final String COLOURS = "colours";
	private static final String DISPLAY = "display";
	private static final String ADVANCED = "advanced";
	private static final String MODS = "mods";
	private static final String MY_COLOURS = "my_colours";

	/**
	 * A setting's value, its default, and where a change goes. Slots are kept per settings
	 * model, so a row's state can be read before and apart from the row itself.
	 */
	private static final class Slot<T> { T value; T def; java.util.function.Consumer<T> sink = v -> {}; }
	/**
	 * Keyed weakly by model, so a model's slots can be dropped once nothing else holds the model.
	 * The map is shared by every panel.
	 */
	private static final java.util.Map<SettingsModel, java.util.Map<String, Slot<?>>> SLOTS =
			new java.util.WeakHashMap<>();

	private final Theme own;
	/** The family the mod registered as its own, if any. */
	private final ThemeFamily ownFamily;

	/** What the player chose for this mod, or the fallback when nothing was chosen. */
	private final ThemeChoice current;

	/** Passes a pick on; the mod's own default is passed as null. */
	private final java.util.function.Consumer<ThemeChoice> pick;

	/** Applies a choice to every mod; null leaves that row out. */
	private final java.util.function.Consumer<ThemeChoice> everyMod;

	/** Whether the player chose for this mod. */
	private final boolean choiceSet;

	private Runnable demo;
	private boolean advanced;

	public ThemePickerPanel(Words words, int left, int top, Theme own, ThemeChoice current,
			java.util.function.Consumer<ThemeChoice> pick,
			java.util.function.Consumer<ThemeChoice> everyMod, Runnable close, Runnable back) {
		this(words, left, top, own, current, pick, everyMod, close, back, null);
	}

	public ThemePickerPanel(Words words, int left, int top, Theme own, ThemeChoice current,
			java.util.function.Consumer<ThemeChoice> pick,
			java.util.function.Consumer<ThemeChoice> everyMod, Runnable close, Runnable back,
			Runnable demo) {
		this(words, left, top, own, current, pick, everyMod, close, back, demo, new SettingsModel());
	}

	public ThemePickerPanel(Words words, int left, int top, Theme own, ThemeChoice current,
			java.util.function.Consumer<ThemeChoice> pick,
			java.util.function.Consumer<ThemeChoice> everyMod, Runnable close, Runnable back,
			Runnable demo, SettingsModel model) {
		// super runs before any field is set, which is why the page look and title come from
		// static helpers fed by the arguments.
		super(pageTheme(own, current), words, left, top, model, pageTitle(words, own), close, back);
		this.own = own;
		this.ownFamily = Themes.ownFamily(own.id());
		// A mod with its own family falls back to that family's @own chroma. Otherwise
		// Themes.DEFAULT_CHOICE is used, but only for an unregistered mod whose family list offers
		// it; in every other case the fallback is null and the page starts with no choice.
		ThemeChoice fallback = ownFamily != null ? ownDefault() : defaultChoice(own);
		this.current = current != null ? current : fallback;
		// The mod's own default goes on as null, so picking it reads as "no choice" and not as a
		// stored choice equal to the default.
		this.pick = choice -> pick.accept(isOwnDefault(choice) ? null : choice);
		search(false);
		this.everyMod = everyMod;
		// Read from the argument, not the fallback, so an unset choice stays unset here even when
		// a fallback is shown.
		this.choiceSet = current != null;
		this.demo = demo;

		footer("minuit 3.0.1");
		/* The mod's own icon, fitted to the rail. */
		railBadge(width -> ModIcons.fitted(own.id(), width - 8, 28));

		/* The whole choice lives in one slot; each part is a setting reading and writing it. */
		Slot<ThemeChoice> theme = slot("theme", this.current, this.pick);
		// All four parts read and write the one theme slot, so writing any part rebuilds the whole
		// choice.
		Setting<String> family = part(theme, "theme.family", fallback, c -> c.family());
		Setting<String> chroma = part(theme, "theme.chroma", fallback, c -> c.chroma());
		Setting<String> variant = part(theme, "theme.variant", fallback, c -> c.variant().id());
		Setting<String> accent = part(theme, "theme.accent", fallback, c -> c.accent());

		railHeading(words.get("minuit.picker.tab.look"));
		tab(STYLE, words.get("minuit.picker.tab.style"));
			group(words.get("minuit.picker.family"));
			addFamilies(family, chroma);
			sample();
		tab(COLOURS, words.get("minuit.picker.tab.colours"));
			addChromas(chroma);
			addVariants(variant);
			addAccents(accent);
			sample();
		railHeading(words.get("minuit.picker.tab.more"));
		tab(DISPLAY, words.get("minuit.picker.tab.display"));
			/* A mod's page offers the demo here; Minuit's own page offers it with its help tab. */
			if (!isMinuitPage(own)) demoEntry();
			/* A mod with a look of its own can go back to it. */
			if (hasOwnLook()) {
				// Calls the caller's consumer directly with null, the value that stands for the
				// mod's own look, bypassing the own-default mapping.
				advanced().action(words.get("minuit.picker.own_back"), words.get("minuit.picker.own_back_tip"),
						words.get("minuit.settings.reset"), () -> pick.accept(null));
			}
	}

	/** Minuit's own page wears the chosen look; a mod's page wears Minuit's. */
	private static Theme pageTheme(Theme own, ThemeChoice current) {
		// Minuit's page resolves its own theme with the current choice; other pages always use
		// Minuit's theme.
		return isMinuitPage(own) ? Themes.resolve(own, current) : Themes.byId("minuit");
	}

	private static String pageTitle(Words words, Theme own) {
		return isMinuitPage(own) ? words.get("minuit.picker.title")
				: words.get("minuit.picker.title_of", Themes.ownName(own.id()));
	}

	private static boolean isMinuitPage(Theme own) {
		return "minuit".equals(own.id());
	}

	/** Adds the demo link to the rail, once. */
	private void demoEntry() {
		// Nulling demo means the link is added at most once, from whichever of the display tab or
		// help tab gets there first.
		if (demo != null) { railLink(words.get("minuit.demo.button"), demo); demo = null; }
	}

	/** Opening the help tab also offers the demo link. */
	@Override public SettingsPanel tab(String id, String title) {
		// The demo link is added before the help tab itself is opened.
		if ("help".equals(id)) demoEntry();
		return super.tab(id, title);
	}

	/** A sample of the chosen look. */
	private void sample() {
		Theme look = Themes.resolve(own, current);
		group(words.get("minuit.picker.sample"));
		block(74, box -> new LookSample(box, look, words));
	}

	public static int left(int screenWidth) { return SettingsPanel.left(screenWidth); }
	public static int top(int screenHeight) { return SettingsPanel.top(screenHeight); }
	public static int topWithItemTips(int screenHeight) { return SettingsPanel.top(screenHeight); }
	public static int top(int screenHeight, int rows) { return SettingsPanel.top(screenHeight); }

	/** How item tooltips are drawn. */
	public ThemePickerPanel itemTips(ItemTips mode, java.util.function.Consumer<ItemTips> set) {
		return itemTips(mode, ItemTips.GAME, Source.NONE, set);
	}
	public ThemePickerPanel itemTips(ItemTips mode, ItemTips back, Source from,
			java.util.function.Consumer<ItemTips> set) {
		ItemTips[] all = ItemTips.values();
		// Stored as an ordinal, with null shown as GAME; the sink maps the index back through
		// values().
		Slot<Integer> slot = slot("item tips",
				(mode == null ? ItemTips.GAME : mode).ordinal(),
				i -> set.accept(all[i]));
		List<CyclerRowComponent.Option> options = new ArrayList<>(all.length);
		for (ItemTips tips : all) {
			options.add(new CyclerRowComponent.Option(
					words.get("minuit.picker.item_tips." + tips.name().toLowerCase(Locale.ROOT)),
					words.get("minuit.picker.item_tips_tip." + tips.name().toLowerCase(Locale.ROOT))
							+ from.note(words)));
		}
		// The reset value is back, or GAME when back is null.
		into(DISPLAY, () -> cycler(setting("item tips",
				(back == null ? ItemTips.GAME : back).ordinal(), slot), "", options));
		return this;
	}

	/** How the game's toasts are drawn. */
	@Incubating
	public ThemePickerPanel gameToasts(GameToasts mode, java.util.function.Consumer<GameToasts> set) {
		return gameToasts(mode, GameToasts.GAME, Source.NONE, set);
	}
	public ThemePickerPanel gameToasts(GameToasts mode, GameToasts back, Source from,
			java.util.function.Consumer<GameToasts> set) {
		GameToasts[] all = GameToasts.values();
		Slot<Integer> slot = slot("game toasts",
				(mode == null ? GameToasts.GAME : mode).ordinal(),
				i -> set.accept(all[i]));
		List<CyclerRowComponent.Option> options = new ArrayList<>(all.length);
		for (GameToasts toasts : all) {
			options.add(new CyclerRowComponent.Option(
					words.get("minuit.picker.game_toasts." + toasts.name().toLowerCase(Locale.ROOT)),
					words.get("minuit.picker.game_toasts_tip." + toasts.name().toLowerCase(Locale.ROOT))
							+ from.note(words)));
		}
		into(DISPLAY, () -> cycler(setting("game toasts",
				(back == null ? GameToasts.GAME : back).ordinal(), slot), "", options));
		return this;
	}

	/** How toasts leave the screen. */
	@Incubating
	public ThemePickerPanel toastLeave(ToastLeave mode, java.util.function.Consumer<ToastLeave> set) {
		ToastLeave[] all = ToastLeave.values();
		Slot<Integer> slot = slot("toast leave",
				(mode == null ? ToastLeave.FADE : mode).ordinal(),
				i -> set.accept(all[i]));
		List<CyclerRowComponent.Option> options = new ArrayList<>(all.length);
		for (ToastLeave leave : all) {
			options.add(new CyclerRowComponent.Option(
					words.get("minuit.picker.toast_leave." + leave.name().toLowerCase(Locale.ROOT)),
					words.get("minuit.picker.toast_leave_tip")));
		}
		// The reset value is always FADE.
		into(DISPLAY, () -> cycler(setting("toast leave", ToastLeave.FADE.ordinal(), slot), "", options));
		return this;
	}

	/** Who set a row's value: a modpack, or the mods that asked for it. Noted after the
	 *  row's tip. */
	public record Source(boolean modpack, java.util.Set<String> mods) {
		public static final Source NONE = new Source(false, java.util.Set.of());
		String note(Words words) {
			if (modpack) return " " + words.get("minuit.picker.from_modpack");
			// Mod ids are sorted so the note reads the same each time: {b, a} gives "a, b". A
			// modpack note replaces the mod list.
			return mods.isEmpty() ? ""
					: " " + words.get("minuit.picker.from_ask", String.join(", ", new java.util.TreeSet<>(mods)));
		}
	}

	/** Whether Minuit themes the whole game. */
	public ThemePickerPanel wholeGame(boolean on, boolean back, Source from,
			java.util.function.Consumer<Boolean> set) {
		Slot<Boolean> slot = slot("whole game", on, set);
		into(DISPLAY, () -> toggle(setting("whole game", back, slot),
				words.get("minuit.picker.whole_game"),
				words.get("minuit.picker.whole_game_tip") + from.note(words)));
		return this;
	}

	/** One row per game area: the main look, off where the area allows it, then one entry
	 *  per family. The modpack's pick is the row's default and is marked as such. */
	@Incubating
	public ThemePickerPanel gameArea(GameArea area, GameArea.Pick pick, GameArea.Pick pack,
			boolean packSets, java.util.function.Consumer<GameArea.Pick> set, Runnable edit) {
		java.util.List<ThemeFamily> families = Themes.families(own.id());
		List<GameArea.Pick> picks = new ArrayList<>();
		/* Off is offered only for areas under the whole-game switch. */
		picks.add(GameArea.Pick.MAIN);
		if (area.wholeGame()) picks.add(GameArea.Pick.OFF);
		int first = picks.size();
		for (ThemeFamily f : families) {
			/* A family's entry keeps the player's pick, else the modpack's, else its first
			   chroma with no accent. */
			GameArea.Pick at = pick != null && pick.choice() != null
					&& pick.choice().family().equals(f.id()) ? pick
					: pack != null && pack.choice() != null
							&& pack.choice().family().equals(f.id()) ? pack
					: GameArea.Pick.of(new ThemeChoice(f.id(), f.first().id(), variant(), ""));
			picks.add(at);
		}
		int index = indexOf(picks, pick, first, families);
		int packIndex = indexOf(picks, pack, first, families);
		List<CyclerRowComponent.Option> options = new ArrayList<>(picks.size());
		for (int i = 0; i < picks.size(); i++) {
			GameArea.Pick p = picks.get(i);
			String name = i < first
					? words.get(p.off() ? "minuit.picker.area.off" : "minuit.picker.area.main")
					: named(families.get(i - first).nameKey(), families.get(i - first).id());
			ThemeFamily f = i < first ? null : families.get(i - first);
			/* A family entry off its first chroma, or with an accent, is marked custom. */
			if (f != null && (!f.first().id().equals(p.choice().chroma()) || !p.choice().accent().isEmpty()))
				name = name + " " + words.get("minuit.picker.area.custom");
			// The modpack marker appears only when the pack actually sets this area.
			if (packSets && i == packIndex) name = name + " " + words.get("minuit.picker.area.modpack");
			String tip = i < first
					? words.get(p.off() ? "minuit.picker.area.tip_off" : "minuit.picker.area.tip_main")
					: words.get("minuit.picker.area.tip_theme");
			options.add(new CyclerRowComponent.Option(name, tip));
		}
		String id = "area " + area.name();
		/* Picking the modpack's entry clears the player's own pick. */
		Slot<Integer> slot = slot(id, index, i -> {
			GameArea.Pick chosen = picks.get(i);
			set.accept(i == packIndex ? null : chosen);
		});
		String title = areaName(area);
		/* The row is live only while the switch or mode that governs its area allows it. */
		BooleanSupplier on = area.wholeGame()
				? (() -> switchOn("whole game"))
				: area == GameArea.TOOLTIPS
						? (() -> modeThemed("item tips", ItemTips.THEMED.ordinal()))
						: (() -> modeThemed("game toasts", GameToasts.THEMED.ordinal()));
		into(DISPLAY, () -> {
			// The row's default is the modpack's entry, so resetting returns to it and clears the
			// player's pick through the slot's sink.
			cycler(setting(id, packIndex, slot), title, options).enabledWhen(on);
			/* Editing is offered only while a family is picked. */
			if (edit != null) {
				action(words.get("minuit.picker.area.edit_title", title),
						"",
						words.get("minuit.picker.area.edit"),
						edit).enabledWhen(() -> on.getAsBoolean()
								&& slot.value >= first);
			}
		});
		return this;
	}

	public String areaName(GameArea area) {
		return words.get("minuit.picker.area." + area.name().toLowerCase(Locale.ROOT));
	}

	private static int indexOf(List<GameArea.Pick> picks, GameArea.Pick pick, int first,
			List<ThemeFamily> families) {
		// With no choice, OFF maps to index 1 only when OFF was offered (first is 2); otherwise
		// everything maps to 0, MAIN. For picks [MAIN, OFF, famA, famB], an OFF pick gives 1 and a
		// famB pick gives 3.
		if (pick == null || pick.choice() == null) return pick != null && pick.off() && first > 1 ? 1 : 0;
		for (int i = 0; i < families.size(); i++) {
			if (families.get(i).id().equals(pick.choice().family())) return first + i;
		}
		// A choice whose family is not listed falls back to MAIN.
		return 0;
	}

	/** Whether one of the picker's own switches is on, read from its slot; a switch not
	 *  added counts as on. */
	private boolean switchOn(String id) {
		Slot<?> on = SLOTS.getOrDefault(model(), Map.of()).get(id);
		// A missing slot, or a value that is not a Boolean, reads as on, so dependent rows stay
		// live when the switch was never added.
		return on == null || !(on.value instanceof Boolean b) || b;
	}

	/** Whether a mode row is set to its themed value, read from its slot; a mode not added
	 *  counts as themed. */
	private boolean modeThemed(String id, int themed) {
		Slot<?> mode = SLOTS.getOrDefault(model(), Map.of()).get(id);
		// Compares by ordinal, so the stored index must come from the same enum order as the
		// themed value.
		return mode == null || !(mode.value instanceof Integer i) || i == themed;
	}

	/** Whether the theme tab is shown. */
	@Incubating
	public ThemePickerPanel themeTab(boolean on, boolean back, Source from,
			java.util.function.Consumer<Boolean> set) {
		Slot<Boolean> slot = slot("theme tab", on, set);
		into(DISPLAY, () -> toggle(setting("theme tab", back, slot),
				words.get("minuit.picker.theme_tab"),
				words.get("minuit.picker.theme_tab_tip") + from.note(words)));
		return this;
	}

	/** Whether the player list is themed. */
	@Incubating
	public ThemePickerPanel playerList(boolean on, boolean back, Source from,
			java.util.function.Consumer<Boolean> set) {
		Slot<Boolean> slot = slot("player list", on, set);
		into(DISPLAY, () -> toggle(setting("player list", back, slot),
				words.get("minuit.picker.player_list"),
				words.get("minuit.picker.player_list_tip") + from.note(words)));
		return this;
	}

	/** Whether the Bedrock-style hotbar is used. */
	public ThemePickerPanel bedrockHotbar(boolean on, java.util.function.Consumer<Boolean> set) {
		return bedrockHotbar(on, false, Source.NONE, set);
	}
	public ThemePickerPanel bedrockHotbar(boolean on, boolean back, Source from,
			java.util.function.Consumer<Boolean> set) {
		Slot<Boolean> slot = slot("bedrock hotbar", on, set);
		into(DISPLAY, () -> toggle(setting("bedrock hotbar", back, slot),
				words.get("minuit.picker.bedrock_hotbar"),
				words.get("minuit.picker.bedrock_hotbar_tip") + from.note(words)));
		return this;
	}

	/** Whether chat bubbles are shown. */
	public ThemePickerPanel chatBubbles(boolean on, boolean back, Source from,
			java.util.function.Consumer<Boolean> set) {
		Slot<Boolean> slot = slot("chat bubbles", on, set);
		into(DISPLAY, () -> toggle(setting("chat bubbles", back, slot),
				words.get("minuit.picker.chat_bubbles"),
				words.get("minuit.picker.chat_bubbles_tip") + from.note(words)));
		return this;
	}

	/** How many chat bubbles may be shown at once; live only while bubbles are on. */
	public ThemePickerPanel chatBubbleMax(int count, int min, int max, int def,
			java.util.function.IntConsumer set) {
		// The start value is clamped to [min, max]: with min 1 and max 5, a count of 9 shows as 5.
		Slot<Integer> slot = slot("chat bubble max", Math.max(min, Math.min(max, count)), set::accept);
		into(DISPLAY, () -> steps(setting("chat bubble max", def, slot),
				words.get("minuit.picker.chat_bubble_max"),
				words.get("minuit.picker.chat_bubble_max_desc"), min, max, 1, Integer::toString)
				.enabledWhen(this::chatBubblesOn));
		return this;
	}

	private boolean chatBubblesOn() {
		Slot<?> on = SLOTS.getOrDefault(model(), Map.of()).get("chat bubbles");
		return on == null || !(on.value instanceof Boolean b) || b;
	}

	/** Whether dragging peeks behind the panel. */
	public ThemePickerPanel peekOnDrag(boolean on, java.util.function.Consumer<Boolean> set) {
		Slot<Boolean> slot = slot("peek on drag", on, set);
		into(DISPLAY, () -> toggle(setting("peek on drag", true, slot),
				words.get("minuit.picker.peek_on_drag"),
				words.get("minuit.picker.peek_on_drag_tip")));
		return this;
	}

	/** Which screen background to show. */
	public ThemePickerPanel background(String id, java.util.function.Consumer<String> set) {
		List<ScreenBackground> all = ScreenBackground.all();
		// The id goes through byId first, so the stored index matches a known background; an
		// unmatched id lands on 0.
		Slot<Integer> slot = slot("background", indexOf(all, ScreenBackground.byId(id).id()),
				i -> set.accept(all.get(i).id()));
		List<CyclerRowComponent.Option> options = new ArrayList<>(all.size());
		for (ScreenBackground b : all) options.add(new CyclerRowComponent.Option(backgroundName(b.id()), ""));
		// The row's default is whatever byId gives for null.
		into(DISPLAY, () -> cycler(setting("background", indexOf(all, ScreenBackground.byId(null).id()), slot),
				words.get("minuit.picker.background"), options));
		return this;
	}

	/** The UI scale in steps around the game's own, where 0 is the game's scale. */
	public ThemePickerPanel uiScale(int steps, java.util.function.IntConsumer set) {
		/* 1000 asks for automatic scale; the slider shows it one step past the top. */
		final int autoPick = 4;
		// 1000 maps to slider step 4; anything else is clamped to ±3, so 5 shows as 3 and -7 as
		// -3.
		int shown = steps == 1000 ? autoPick : Math.max(-SCALE_STEPS, Math.min(SCALE_STEPS, steps));
		Slot<Integer> slot = slot("ui scale", shown,
				v -> set.accept(v == autoPick ? 1000 : v));
		String game = words.get("minuit.picker.ui_scale.game");
		String auto = words.get("minuit.picker.ui_scale.auto");
		into(DISPLAY, () -> steps(setting("ui scale", 0, slot),
				words.get("minuit.picker.ui_scale"),
				words.get("minuit.picker.ui_scale_desc"), -SCALE_STEPS, autoPick, 1,
				v -> v == autoPick ? auto : v == 0 ? game : v > 0 ? "+" + v : Integer.toString(v)));
		return this;
	}

	/** How opaque the panel's face is; not offered for glass looks. */
	public ThemePickerPanel faceOpacity(int percent, int min, int max, int def,
			java.util.function.IntConsumer set) {
		// The start value is clamped to [min, max] before the slider sees it.
		Slot<Integer> slot = slot("face opacity", Math.max(min, Math.min(max, percent)), set::accept);
		into(DISPLAY, () -> slider(setting("face opacity", def, slot),
				words.get("minuit.picker.face_opacity"), words.get("minuit.picker.face_opacity_desc"),
				min, max, 5, (IntFunction<String>) v -> v + " %")
				.enabledWhen(() -> !glass()));
		return this;
	}

	/** Whether the game behind the screen is blurred; not offered for glass looks. */
	public ThemePickerPanel fullScreenBlur(boolean on, java.util.function.Consumer<Boolean> set) {
		Slot<Boolean> slot = slot("full screen blur", on, set);
		into(DISPLAY, () -> toggle(setting("full screen blur", true, slot),
				words.get("minuit.picker.full_screen_blur"),
				words.get("minuit.picker.full_screen_blur_desc"))
				.enabledWhen(() -> !glass()));
		return this;
	}

	/** How far the game behind the screen is dimmed, in percent. */
	@Incubating
	public ThemePickerPanel fullScreenDim(int percent, int min, int max, int def,
			java.util.function.IntConsumer set) {
		Slot<Integer> slot = slot("full screen dim", Math.max(min, Math.min(max, percent)), set::accept);
		/* Not offered for glass looks, nor while the face is fully opaque. */
		into(DISPLAY, () -> slider(setting("full screen dim", def, slot),
				words.get("minuit.picker.full_screen_dim"), words.get("minuit.picker.full_screen_dim_desc"),
				min, max, 5, (IntFunction<String>) v -> v + " %")
				.enabledWhen(() -> !glass() && !opaqueFace()));
		return this;
	}

	/** Whether the face opacity is at 100 % or more, hiding the game behind it. */
	private boolean opaqueFace() {
		Slot<?> face = SLOTS.getOrDefault(model(), Map.of()).get("face opacity");
		// Unlike the switches, a missing face-opacity row counts as not opaque, so dimming stays
		// offered.
		return face != null && face.value instanceof Integer v && v >= 100;
	}

	/** Whether the page wears a glass look, which neither dims nor blurs. */
	private boolean glass() {
		Theme t = theme();
		return t.frame() instanceof GlassFrame || GlassPalette.isGlass(t.palette());
	}

	/** Offers exporting the current choice, on the advanced tab. */
	public ThemePickerPanel exportPack(java.util.function.Consumer<ThemeChoice> export) {
		advanced().action(words.get("minuit.picker.export"), words.get("minuit.picker.export_tip"),
				words.get("minuit.picker.export_button"), () -> export.accept(current));
		return this;
	}

	/* Finds or creates the slot for an id in this model, and sets its value and sink. */
	private <T> Slot<T> slot(String id, T value, java.util.function.Consumer<T> sink) {
		// Slots live per model and id. A second call with the same id reuses the slot and
		// overwrites its value and sink, so the last caller's sink receives changes.
		@SuppressWarnings("unchecked")
		Slot<T> slot = (Slot<T>) SLOTS.computeIfAbsent(model(), m -> new java.util.HashMap<>())
				.computeIfAbsent(id, k -> new Slot<>());
		slot.value = value;
		slot.sink = sink;
		return slot;
	}

	/** The setting that backs a row, created on first use and bound to its slot. */
	private <T> Setting<T> setting(String id, T defaultValue, Slot<T> slot) {
		// The default is refreshed even when the setting already exists. withLiveDefault reads it
		// through the slot, so the row sees the new default.
		slot.def = defaultValue;
		// An existing setting with this id is returned as is. This stays consistent because slot()
		// hands back the same Slot object that the setting's lambdas captured.
		for (Setting<?> s : model().settings())
			if (s.id().equals(id)) return (Setting<T>) s;
		return model().add(Setting.withLiveDefault(id,
				() -> slot.def,
				() -> slot.value,
				v -> { slot.value = v; slot.sink.accept(v); }));
	}

	/** A setting for one part of the theme choice, reading and writing the choice's slot.
	 *  An existing setting with the same id is reused. */
	private Setting<String> part(Slot<ThemeChoice> theme, String id, ThemeChoice fallback,
			java.util.function.Function<ThemeChoice, String> of) {
		// Reused settings keep the slot captured at creation; part() is given the single "theme"
		// slot each time, so they still read and write the live choice.
		for (Setting<?> s : model().settings())
			if (s.id().equals(id)) return (Setting<String>) s;
		String own = this.own.id();
		/* "" stands for no choice. */
		return model().add(Setting.of(id,
				fallback == null ? "" : of.apply(fallback),
				() -> theme.value == null ? "" : of.apply(theme.value),
				v -> { theme.value = with(own, theme.value, id, v); theme.sink.accept(theme.value); }));
	}

	// Writes one part of the choice. A new family keeps the other parts, or starts at its first
	// chroma when there was no choice; an empty family clears the choice.
	private static ThemeChoice with(String ownId, ThemeChoice c, String part, String v) {
		// Changing the family keeps chroma, variant and accent, so a chroma id can outlive a
		// family that lacks it; chosenChroma then shows the family's first. With no prior choice
		// it starts at the family's first chroma with AUTO, or an empty chroma when the family is
		// unknown here.
		if (part.equals("theme.family")) {
			if (v == null || v.isEmpty()) return null;
			if (c == null) {
				ThemeFamily f = Themes.family(ownId, v);
				return new ThemeChoice(v, f == null ? "" : f.first().id(), ThemeChoice.Variant.AUTO);
			}
			return new ThemeChoice(v, c.chroma(), c.variant(), c.accent());
		}
		// Chroma, variant or accent written while there is no choice yields null again, so the
		// choice stays unset until a family is picked.
		if (c == null) return null; // no family chosen yet -- nothing to edit
		ThemeChoice choice;
		switch (part) {
			case "theme.chroma" -> choice = new ThemeChoice(c.family(), v, c.variant(), c.accent());
			case "theme.variant" -> choice = new ThemeChoice(c.family(), c.chroma(), ThemeChoice.Variant.parse(v), c.accent());
			// Any part id other than family, chroma and variant lands here and is written as the
			// accent.
			default /* theme.accent */ -> choice = c.withAccent(v);
		}
		return choice;
	}

	/** A mod using Minuit, as the mods tab shows it: the features it asks for, whether they
	 *  are granted, whether it is themed, and whether it has a HUD. */
	public record AskingMod(String id, String name, java.util.Set<Feature> features, boolean granted,
			boolean themed, boolean hasHud) {
		public AskingMod(String id, String name, java.util.Set<Feature> features, boolean granted, boolean themed) {
			this(id, name, features, granted, themed, false);
		}
	}

	/**
	 * The player's colour profiles: the inspect key, creating, loading, renaming, duplicating
	 * and deleting profiles, and sharing them. {@code rebuild} redraws the page after a change.
	 */
	@Internal
	public ThemePickerPanel playerColours(Runnable rebuild, java.util.concurrent.Callable<Path> exportPack,
			java.util.function.Supplier<String> inspectKey) {
		ColorProfiles colors = HostState.colors();
		/* Saves, then rebuilds the page. */
		Runnable changed = () -> { colors.save(); rebuild.run(); };

		tab(MY_COLOURS, words.get("minuit.picker.tab.my_colours"));
		custom(words.get("minuit.colours.trigger"), words.get("minuit.colours.trigger_tip"), 14,
				box -> new KeybindFieldComponent(box, words, ColorInspect.triggerBinding(words)));
		stacked();
		status(words.get("minuit.colours.inspect_key"), words.get("minuit.colours.inspect_key_tip"),
				inspectKey);

		group(words.get("minuit.colours.profiles"));
		// Read once while building; every change rebuilds the page, which reads it again.
		String active = colors.active();
		// A one-element array so that the field's callback can update what the buttons read.
		String[] typed = { "" };
		custom(words.get("minuit.colours.name"), words.get("minuit.colours.name_tip"), 14,
				box -> new TextFieldComponent(box, "", t -> typed[0] = t).maxLength(32));
		stacked();
		action(words.get("minuit.colours.new"), words.get("minuit.colours.new_tip"),
				words.get("minuit.colours.new_button"),
				() -> { colors.create(typed[0], false); changed.run(); });
		action(words.get("minuit.colours.copy_current"), words.get("minuit.colours.copy_current_tip"),
				words.get("minuit.colours.new_button"),
				() -> { colors.create(typed[0].isBlank() && active != null ? active : typed[0], true); changed.run(); });
		for (String name : colors.names()) {
			boolean on = name.equals(active);
			String title = on ? words.get("minuit.colours.active_name", name) : name;
			custom(title, "", 14, box -> {
				StackComponent row = new StackComponent(box).vertical(false).gap(2);
				// Four buttons share the width after three gaps of 2: a box 130 wide gives 31
				// each, and never less than 20.
				int w = Math.max(20, (box.w() - 6) / 4);
				row.add(new ButtonComponent(new Box("load", 0, 0, w, box.h()),
						words.get(on ? "minuit.colours.unload" : "minuit.colours.load"),
						() -> { colors.activate(on ? null : name); changed.run(); })
						.compact(true).role(on ? ButtonComponent.Role.SECONDARY : ButtonComponent.Role.PRIMARY));
				row.add(new ButtonComponent(new Box("rename", 0, 0, w, box.h()), words.get("minuit.colours.rename"),
						() -> { if (colors.rename(name, typed[0])) changed.run(); })
						.compact(true).tooltip(words.get("minuit.colours.rename_tip")));
				row.add(new ButtonComponent(new Box("duplicate", 0, 0, w, box.h()), words.get("minuit.colours.duplicate"),
						() -> { colors.duplicate(name); changed.run(); })
						.compact(true));
				row.add(new ButtonComponent(new Box("delete", 0, 0, w, box.h()), words.get("minuit.colours.delete"),
						() -> { colors.delete(name); changed.run(); })
						.compact(true).role(ButtonComponent.Role.DESTRUCTIVE)
						.clickToConfirm(words.get("minuit.colours.delete_confirm"), 3000));
				return row;
			});
		}
		/* Empties the active profile, keeping its name; each profile's own row unloads it. */
		if (active != null) action(words.get("minuit.colours.clear"),
				words.get("minuit.colours.clear_tip"),
				words.get("minuit.colours.clear_button"), () -> { colors.clear(); changed.run(); });

		group(words.get("minuit.colours.share"));
		String[] said = { "" };
		if (active != null)
			action(words.get("minuit.colours.copy"), words.get("minuit.colours.copy_tip"),
					words.get("minuit.colours.copy_button"),
					() -> { TextFieldComponent.clipboard().set(colors.export(active));
						said[0] = words.get("minuit.colours.copied"); });
		action(words.get("minuit.colours.paste"), words.get("minuit.colours.paste_tip"),
				words.get("minuit.colours.paste_button"),
				() -> {
					// A failed import leaves the profiles untouched and only sets the message.
					if (colors.importText(TextFieldComponent.clipboard().get()) != null) changed.run();
					else said[0] = words.get("minuit.colours.paste_bad");
				});
		if (active != null) {
			action(words.get("minuit.colours.pack"), words.get("minuit.colours.pack_tip"),
					words.get("minuit.colours.pack_button"),
					() -> { try { Path zip = exportPack.call();
						said[0] = zip == null ? words.get("minuit.colours.pack_none")
								: words.get("minuit.colours.pack_done", zip.getFileName().toString());
					} catch (Exception e) { said[0] = words.get("minuit.colours.pack_none"); } });
		}

		/* The outcome of the last share action. */
		status("", "", () -> said[0]);
		return this;
	}

	@Incubating
	public ThemePickerPanel modsUsingMinuit(List<AskingMod> mods,
			java.util.function.BiConsumer<String, Boolean> themed,
			java.util.function.BiConsumer<String, Boolean> set) {
		return modsUsingMinuit(mods, themed, set, null);
	}
	@Incubating
	public ThemePickerPanel modsUsingMinuit(List<AskingMod> mods,
			java.util.function.BiConsumer<String, Boolean> themed,
			java.util.function.BiConsumer<String, Boolean> set,
			java.util.function.Consumer<String> editHud) {
		return modsUsingMinuit(mods, themed, set, editHud, null);
	}

	/** On Minuit's own page, lists every other registered theme with a row opening its page. */
	@Incubating
	public ThemePickerPanel modsUsingMinuit(java.util.function.Consumer<String> openPage) {
		if (!isMinuitPage(own)) return this;
		List<AskingMod> mods = new ArrayList<>();
		for (String id : Themes.registeredIds()) {
			// Minuit itself is left out. These entries carry no features and no grant or theming
			// switch, so each group holds only its page row.
			if (!id.equals(own.id())) mods.add(new AskingMod(id, Themes.ownName(id), java.util.Set.of(), true, true));
		}
		return modsUsingMinuit(mods, null, null, null, openPage);
	}

	/** The mods tab: applying the choice to every mod, editing HUDs, and one group per mod
	 *  with its page, its theming switch, the features it asks for and its HUD. */
	@Incubating
	public ThemePickerPanel modsUsingMinuit(List<AskingMod> mods,
			java.util.function.BiConsumer<String, Boolean> themed,
			java.util.function.BiConsumer<String, Boolean> set,
			java.util.function.Consumer<String> editHud,
			java.util.function.Consumer<String> openPage) {
		/* The shared HUD row is shown only when some mod has a HUD. */
		boolean anyHud = false;
		// anyHud is worked out before the early return, and the tab is made only when there are
		// mods or an every-mod action.
		for (AskingMod mod : mods) anyHud |= mod.hasHud();
		boolean hudRow = editHud != null && anyHud;
		if (mods.isEmpty() && everyMod == null) return this;
		tab(MODS, words.get("minuit.picker.tab.mods"));
		if (everyMod != null) {
			/* Does nothing unless the player chose a look or the mod has one of its own. */
			java.util.function.Consumer<ThemeChoice> every = everyMod;
			// Captured when the row is built; the page is built again to pick up a new choice.
			boolean everyOn = choiceSet || hasOwnLook();
			action(words.get("minuit.picker.every_mod"), words.get("minuit.picker.every_mod_tip"),
					words.get("minuit.picker.every_mod_button"),
					() -> { if (everyOn) every.accept(isOwnDefault(current) ? null : current); });
		}
		if (hudRow)
			action(words.get("minuit.hud.edit_all"), words.get("minuit.hud.edit_all_tip"),
					words.get("minuit.hud.edit"), () -> editHud.accept(null));
		for (AskingMod mod : mods) {
			String name = mod.name().isEmpty() ? mod.id() : mod.name();
			/* The first letter of the name, shown when the mod has no icon. */
			String letter = name.substring(0, name.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);
			group(name);
			/* The mod's picture goes with its first row only. */
			boolean pictured = false;
			// A page row appears only for registered mods other than the one this page belongs to.
			if (openPage != null && Themes.isRegistered(mod.id()) && !mod.id().equals(own.id())) {
				action(words.get("minuit.picker.title_of", name), words.get("minuit.picker.mods.page_tip"),
						words.get("minuit.picker.mods.open"), () -> openPage.accept(mod.id()));
				picture(() -> dev.jalvatia.minuit.internal.ModIcons.of(mod.id()), letter);
				pictured = true;
			}
			if (themed != null) {
				Slot<Boolean> look = slot("theme " + mod.id(), mod.themed(), on -> themed.accept(mod.id(), on));
				toggle(setting("theme " + mod.id(), true, look), words.get("minuit.picker.mods.themed"),
						words.get("minuit.picker.mods.themed_tip"));
				if (!pictured) { picture(() -> dev.jalvatia.minuit.internal.ModIcons.of(mod.id()), letter); pictured = true; }
			}
			if (!mod.features().isEmpty()) {
				List<String> asked = new ArrayList<>();
				for (Feature f : mod.features())
					asked.add(words.get("minuit.feature." + f.name().toLowerCase(Locale.ROOT)));
				Slot<Boolean> slot = slot("mod " + mod.id(), mod.granted(), on -> set.accept(mod.id(), on));
				toggle(setting("mod " + mod.id(), true, slot), words.get("minuit.picker.mods.grant"),
						words.get("minuit.picker.mods.asks", String.join(", ", asked)));
				if (!pictured) { picture(() -> dev.jalvatia.minuit.internal.ModIcons.of(mod.id()), letter); pictured = true; }
			}
			if (editHud != null && mod.hasHud()) {
				action(words.get("minuit.hud.edit_mod"), words.get("minuit.hud.edit_mod_tip"),
						words.get("minuit.hud.edit"), () -> editHud.accept(mod.id()));
				if (!pictured) { picture(() -> dev.jalvatia.minuit.internal.ModIcons.of(mod.id()), letter); }
			}
		}
		return this;
	}

	/** Adds the rows created by {@code rows} to the tab with the given id. */
	private void into(String id, Runnable rows) {
		// addingTo is cleared in finally, so a failing row does not leave later rows routed into
		// this tab.
		addingTo = id;
		try { rows.run(); } finally { addingTo = null; }
	}

	/** Opens the advanced tab the first time a control asks for it. */
	private ThemePickerPanel advanced() {
		// The advanced tab is opened once; later callers reuse it.
		if (!advanced) { tab(ADVANCED, words.get("minuit.picker.tab.advanced")); advanced = true; }
		return this;
	}

	private static int indexOf(List<ScreenBackground> all, String id) {
		for (int i = 0; i < all.size(); i++) if (all.get(i).id().equals(id)) return i;
		return 0;
	}

	/* Unknown ids fall back to the id itself. */
	private String backgroundName(String id) {
		String key = "minuit.background." + id;
		String name = words.get(key);
		// Missing translations come back as the key, and the raw id is shown then.
		return name != null && !name.equals(key) ? name : id;
	}

	/** A card in a grid: the look it shows, its caption, and the choice it picks. */
	private record Card(Theme look, String name, ThemeChoice choice) {}

	/* The family cards, led by the mod's own look when it has one. */
	private void addFamilies(Setting<String> family, Setting<String> chroma) {
		List<Card> cards = new ArrayList<>();
		Card chosen = null;
		if (hasOwnLook()) {
			/* The mod's own look; picking it clears the choice back to the mod's default. */
			Card own = new Card(this.own, words.get("minuit.picker.family.default"), null);
			cards.add(own);
			// The own card is chosen when there is no choice, or when the choice is the own
			// family's @own chroma. When it is chosen, no family card is also marked.
			if (current == null || (ownFamily != null && current.ownChroma() && chosenFamily() == ownFamily)) chosen = own;
		}
		final Card ownCard = chosen;
		for (ThemeFamily f : Themes.families(this.own.id())) {
			ThemeFamily.Chroma first = f.first();
			Card card = new Card(look(f, first), named(f.nameKey(), f.id()),
					new ThemeChoice(f.id(), first.id(), variant(), accent()));
			cards.add(card);
			if (ownCard == null && f == chosenFamily()) chosen = card;
		}
		grid(cards, chosen, true, CARD_W, CARD_H, ROW_STEP,
				(d, theme, card, cell, glow, selected) -> ThemePreview.paint(d, theme,
						card.look(), card.name(), cell, glow, selected));
		tracks(family, chroma);
	}

	/* The chosen family's chromas, led by the mod's own when it has one. */
	private void addChromas(Setting<String> chromaSetting) {
		ThemeFamily family = chosenFamily();
		if (family == null) {
			group(words.get("minuit.picker.own_note"));
			return;
		}

		group(words.get("minuit.picker.chroma"));
		List<Card> cards = new ArrayList<>();
		Card chosen = null;
		List<ThemeFamily.Chroma> chromas = new ArrayList<>();
		if (hasOwnLook()) chromas.add(Themes.ownChroma(own));
		chromas.addAll(family.chromas());
		for (ThemeFamily.Chroma chroma : chromas) {
			String name = "@own".equals(chroma.id())
					? Themes.ownName(own.id()) : named(chroma.nameKey(), chroma.id());
			Card card = new Card(look(family, chroma), name,
					new ThemeChoice(family.id(), chroma.id(), variant(), accent()));
			cards.add(card);
			if (chroma == chosenChroma(family)) chosen = card;
		}
		grid(cards, chosen, false, 0, CHIP_H, CHIP_STEP,
				(d, theme, card, cell, glow, selected) -> ThemePreview.paintPalette(d, theme,
						card.look(), card.name(), cell, glow, selected));
		tracks(chromaSetting);
	}

	/** A grid of cards; clicking one picks its choice. A cell width of 0 fills the row. */
	private void grid(List<Card> cards, Card chosen, boolean cardsAtSize, int cellW, int cellH, int step,
			GridComponent.GlowingCell<Card> paint) {
		// Height is rows × step + 2, with at least one row. For 5 cards at width 350:
		// columns(true, 346) is 3, rows is 2, and the height is 102.
		block(width -> Math.max(1, rows(cards.size(), columns(cardsAtSize, width - 4)))
				* step + 2, box -> {
			int columns = columns(cardsAtSize, box.w() - 4);
			// A fixed cell width gives columns × cellW plus the gaps: 3 × 107 + 2 × 8 = 337.
			int w = cellW == 0 ? box.w() - 4 : columns * cellW + (columns - 1) * GAP;
			// The grid is inset by 2 on each side, matching the width − 4 used for columns. The
			// row gap is step − cellH, which is 8 for cards.
			return new GridComponent<>(new Box("cards", box.x() + 2, box.y() + 2, w, cellH),
					columns, cellH, GAP, step - cellH, cards, GridComponent.glowing(paint),
					card -> pick.accept(card.choice()))
					.selected(chosen).deselectOnEmpty(false);
		});
	}

	/** The columns that fit the width, between two and three. */
	static int columns(boolean cardsAtSize, int width) {
		int cell = cardsAtSize ? CARD_W : CHIP_MIN_W;
		// Cells are cellWidth + GAP apart, and the last one needs no trailing gap. For width 250
		// with cards: 258 / 115 = 2. For width 330 with 100-wide cells: 338 / 108 = 3.
		int fit = (width + GAP) / (cell + GAP);
		return Math.max(COLUMNS, Math.min(MOST_COLUMNS, fit));
	}

	/**
	 * Ceiling division: 7 cards in 3 columns make 3 rows.
	 */
	private static int rows(int cards, int columns) { return (cards + columns - 1) / columns; }

	/** The variant, as a right-aligned group of toggles; a variant the chroma does not offer
	 *  is disabled. */
	private void addVariants(Setting<String> variantSetting) {
		ThemeFamily family = chosenFamily();
		ThemeFamily.Chroma chroma = family == null ? null : chosenChroma(family);
		ThemeChoice.Variant[] variants = {
				ThemeChoice.Variant.LIGHT, ThemeChoice.Variant.DARK,
				ThemeChoice.Variant.GLASS, ThemeChoice.Variant.AUTO
		};
		List<String> labels = new ArrayList<>(variants.length);
		int w = 0;
		for (ThemeChoice.Variant v : variants) {
			String label = words.get("minuit.picker." + v.id());
			labels.add(label);
			// Each label is given its text width plus 10 of padding.
			w += TextMeasure.width(label) + 10;
		}
		int width = w;
		custom(words.get("minuit.picker.variant"), words.get("minuit.picker.variant_desc"), 14, box -> {
			java.util.Set<Integer> on = new java.util.LinkedHashSet<>();
			// The variant is preselected only when a chroma is known.
			if (chroma != null) on.add(java.util.Arrays.asList(variants).indexOf(variant()));
			ToggleGroupComponent group = new ToggleGroupComponent(
					new Box("variants", box.x() + box.w() - Math.min(width, box.w()), box.y(),
							Math.min(width, box.w()), box.h()),
					labels, ToggleGroupComponent.Mode.SINGLE, on, picked -> {
						// The group is required, so an empty set is ignored; with no current
						// choice there is nothing to change.
						if (picked.isEmpty() || current == null) return;
						ThemeChoice.Variant v = variants[picked.iterator().next()];
						/* Only the variant changes; the accent is kept. */
						pick.accept(new ThemeChoice(current.family(), current.chroma(), v, accent()));
					}).required(true);
			for (int i = 0; i < variants.length; i++)
				group.disabled(i, chroma == null || !chroma.has(variants[i]));
			return group;
		}).tracks(variantSetting).enabledWhen(() -> chroma != null);
	}

	/* The accent: a button for none, the preset swatches, and a field for a custom hex. */
	private void addAccents(Setting<String> accentSetting) {
		/* Accents apply only once a family is chosen. */
		boolean on = chosenFamily() != null;
		List<Accent> presets = Accent.presets();
		group(words.get("minuit.picker.accent"));

		block(16, box -> {
			Strip strip = new Strip(new Box("accent", box.x() + 2, box.y(), box.w() - 4, 14));
			String noneLabel = words.get("minuit.picker.accent_none");
			ButtonComponent none = strip.add(ButtonComponent.small(
					new Box("accent none", 0, 0, TextMeasure.width(noneLabel) + 12, 14),
					noneLabel, () -> pick.accept(current.withAccent("")))
					);
			// None is marked only when a family is chosen and the accent is empty.
			none.selected(on && accent().isEmpty());
			int[] colours = new int[presets.size()];
			String[] names = new String[presets.size()];
			int at = -1;
			for (int i = 0; i < presets.size(); i++) {
				// Swatches are coloured against the page's palette, not the previewed look.
				colours[i] = presets.get(i).on(theme.palette());
				names[i] = words.get("minuit.picker.accent." + presets.get(i).id());
				// at stays -1 when the accent is not a preset or no family is chosen, so no swatch
				// is marked.
				if (on && presets.get(i).id().equals(accent())) at = i;
			}
			strip.add(new SwatchPickerComponent(new Box("accents", 0, 0, 0, 0), colours, at,
					i -> pick.accept(current.withAccent(presets.get(i).id())))
					.columns(colours.length)
					.names(names));
			String hexLabel = words.get("minuit.picker.accent_custom");
			strip.add(new TextFieldComponent(
					new Box("accent hex", 0, 0, Math.max(50, TextMeasure.width(hexLabel) + 12), 14),
					Accent.isHex(accent()) ? accent() : "", text -> {
				// Only text that passes the hex check is picked, so partial input while typing
				// changes nothing.
				if (Accent.isHex(text) && current != null) pick.accept(current.withAccent(text));
			}).placeholder(hexLabel).maxLength(7));
			return strip;
		}).tracks(accentSetting).enabledWhen(() -> on);
	}

	private boolean hasOwnLook() { return Themes.isRegistered(own.id()); }

	private ThemeChoice ownDefault() { return new ThemeChoice(ownFamily.id(), "@own", ThemeChoice.Variant.AUTO); }

	private boolean isOwnDefault(ThemeChoice choice) {
		return choice != null && ownFamily != null && choice.equals(ownDefault());
	}

	private static ThemeChoice defaultChoice(Theme own) {
		boolean wearsDefault = !Themes.isRegistered(own.id());
		boolean offered = Themes.family(own.id(), Themes.DEFAULT_CHOICE.family()) != null;
		return wearsDefault && offered ? Themes.DEFAULT_CHOICE : null;
	}

	private String accent() { return current == null ? "" : current.accent(); }

	private ThemeFamily chosenFamily() {
		return current == null ? null : Themes.family(own.id(), current.family());
	}

	private ThemeChoice.Variant variant() {
		return current == null ? ThemeChoice.Variant.AUTO : current.variant();
	}

	// The mod's own chroma for an @own choice when the mod has a look of its own; otherwise
	// the chosen chroma, falling back to the family's first when it is unknown.
	private ThemeFamily.Chroma chosenChroma(ThemeFamily family) {
		// Callers pass a family from chosenFamily(), which is non-null only when current is
		// non-null.
		if (current.ownChroma() && hasOwnLook()) return Themes.ownChroma(own);
		ThemeFamily.Chroma chroma = family.chroma(current.chroma());
		return chroma != null ? chroma : family.first();
	}

	private Theme look(ThemeFamily family, ThemeFamily.Chroma chroma) {
		// Previews use the current variant, AUTO when nothing is chosen.
		return new Theme(family.id(), chroma.palette(variant()), family.frame());
	}

	private String named(String key, String id) {
		/* An untranslated key comes back as the key itself; show the id, prettified, instead. */
		String name = words.get(key);
		// Words.get hands back the key when untranslated. The id is prettified instead: "deep_sea"
		// becomes "Deep sea".
		if (name.equals(key) && id != null && !id.isEmpty()) {
			String plain = id.replace('_', ' ').replace('-', ' ');
			return Character.toUpperCase(plain.charAt(0)) + plain.substring(1);
		}
		return name;
	}
}
