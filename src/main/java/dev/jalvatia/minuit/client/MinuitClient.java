package dev.jalvatia.minuit.client;

import dev.jalvatia.minuit.Feature;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.Internal;
import dev.jalvatia.minuit.MotionStyle;
import dev.jalvatia.minuit.internal.BedrockHotbar;
import dev.jalvatia.minuit.internal.ChatBubbles;
import dev.jalvatia.minuit.internal.ClientConfigFile;
import dev.jalvatia.minuit.internal.ClientKey;
import dev.jalvatia.minuit.internal.ColorProfiles;
import dev.jalvatia.minuit.internal.ContainerTab;
import dev.jalvatia.minuit.internal.FeatureAsks;
import dev.jalvatia.minuit.internal.GameArea;
import dev.jalvatia.minuit.internal.GameToasts;
import dev.jalvatia.minuit.internal.HeldCardLines;
import dev.jalvatia.minuit.internal.HostState;
import dev.jalvatia.minuit.internal.ItemTips;
import dev.jalvatia.minuit.internal.LayoutFile;
import dev.jalvatia.minuit.internal.MenuLook;
import dev.jalvatia.minuit.internal.OwnScreens;
import dev.jalvatia.minuit.internal.ServerPlayerList;
import dev.jalvatia.minuit.internal.ThemeChoices;
import dev.jalvatia.minuit.internal.ThemePackExport;
import dev.jalvatia.minuit.internal.ToastLeave;
import dev.jalvatia.minuit.internal.UiScale;
import dev.jalvatia.minuit.internal.WholeGame;
import dev.jalvatia.minuit.internal.port.Platform;
import dev.jalvatia.minuit.internal.port.ScreenBridge;
import dev.jalvatia.minuit.theme.ScreenBackground;
import dev.jalvatia.minuit.theme.ThemeChoice;
import dev.jalvatia.minuit.theme.ThemeFamily;
import dev.jalvatia.minuit.theme.Themes;
import dev.jalvatia.minuit.widget.HudLayer;
import dev.jalvatia.minuit.widget.HudMode;
import dev.jalvatia.minuit.widget.HudPart;
import dev.jalvatia.minuit.widget.LayoutStore;
import dev.jalvatia.minuit.widget.OnceHints;
import dev.jalvatia.minuit.widget.ThemePickerPanel;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The player-facing facade: theme, chrome and HUD choices, menu and accessibility
 * settings, and the per-mod screen picker. It works through {@link ClientKey}s and
 * the {@link Feature} model, and hands every change on to the host.
 */
public final class MinuitClient {

    /**
     * Cached settings. Reads via {@link #settings()} stay cheap, and every write goes
     * through {@link #save} to keep this field, {@code minuit-client.json}, and the
     * host's live flags in agreement.
     */
    private static volatile ClientConfigFile.Settings settings;

    /** The shared pack settings, if any, for {@link #areaPackSets} and {@link #areaPackPick}. */
    private static volatile ClientConfigFile.Settings pack;

    /** Layout store for the HUD editor, opened lazily; see {@link #layouts()}. */
    private static volatile LayoutStore layouts;

    @Incubating
    public static final int UI_SCALE_AUTO = 1000;

    private MinuitClient() {
    }

    /** This client's theme choices. */
    public static ThemeChoices themeChoices() {
        return settings().choices();
    }

    /** Whether the player has asked to turn down heavy motion. */
    public static boolean reducedMotion() {
        return settings().get(HostState.REDUCED_MOTION);
    }

    /** Sets the reduced-motion accessibility choice. */
    public static void reducedMotion(boolean value) {
        save(settings().with(HostState.REDUCED_MOTION, value));
    }

    /** The Minuit UI scale as steps from that of the rest of the interface. */
    @Incubating
    public static int uiScaleSteps() {
        return settings().get(UiScale.KEY);
    }

    /** Sets {@linkplain #uiScaleSteps the Minuit UI scale}. */
    @Incubating
    public static void uiScaleSteps(int steps) {
        save(settings().with(UiScale.KEY, steps));
    }

    /** How the HUD is shown, per the chosen preset. */
    @Incubating
    public static HudMode hudMode() {
        return settings().get(HostState.HUD_MODE);
    }

    /** Sets the HUD preset. */
    @Incubating
    public static void hudMode(HudMode mode) {
        save(settings().with(HostState.HUD_MODE, mode));
    }

    /**
     * The Minuit UI scale to lay out at, from the game's GUI scale, the saved
     * {@link #uiScaleSteps} and the screen size.
     *
     * @param gameGuiScale the game's GUI scale
     * @param guiWidth     the scaled window width in GUI pixels
     * @param guiHeight    the scaled window height in GUI pixels
     * @return the resolved scale
     */
    @Incubating
    public static int uiScale(int gameGuiScale, int guiWidth, int guiHeight) {
        return UiScale.effective(gameGuiScale, uiScaleSteps(), guiWidth, guiHeight);
    }

    /** The active motion style. */
    public static MotionStyle motion() {
        return settings().get(HostState.MOTION);
    }

    /** Sets the motion style. */
    public static void motion(MotionStyle value) {
        save(settings().with(HostState.MOTION, value));
    }

    /** The inventory tab's saved visibility and place. */
    public static ClientConfigFile.TabPlace containerTab() {
        return settings().get(ContainerTab.KEY);
    }

    /** Whether {@code feature} is on; the settings are loaded and pushed to the host first. */
    public static boolean on(Feature feature) {
        // Loading pushes the features to the host on first use. Without this call, HostState could
        // answer before any settings reached it.
        settings();
        return HostState.on(feature);
    }

    /**
     * Shows or hides the inventory theme tab, keeping its place; going back to
     * inheriting when that matches the inherited value.
     */
    public static void themeTab(boolean shown) {
        ClientConfigFile.TabPlace now = settings().get(ContainerTab.KEY);
        ClientConfigFile.TabPlace next = new ClientConfigFile.TabPlace(shown, now.offsetX(), now.offsetY());
        // Only the shown flag changes; the offsets stay. Null is saved when the result equals the
        // inherited tab.
        save(settings().with(
                ContainerTab.KEY, next.equals(inherited(ContainerTab.KEY)) ? null : next));
    }

    /** Whether item tooltips dress as a themed card. */
    public static boolean themedItemTips() {
        return settings().get(ItemTips.KEY) == ItemTips.THEMED;
    }

    /** The item-tooltip look. */
    public static ItemTips itemTips() {
        return settings().get(ItemTips.KEY);
    }

    /** Sets the item-tooltip look. */
    public static void itemTips(ItemTips value) {
        pick(ItemTips.KEY, value);
    }

    /** Whether the held-item card is shown, or {@code null} where nothing decides it. */
    public static Boolean heldItemCard() {
        // Unlike the other switches this can be null, which features treats as off.
        return settings().get(HeldCardLines.KEY);
    }

    /** Shows or hides the held-item card. */
    public static void heldItemCard(boolean value) {
        pick(HeldCardLines.KEY, value);
    }

    /** The look of the game's pop-up messages; the choice also gates {@code Feature.GAME_TOASTS}. */
    @Incubating
    public static GameToasts gameToasts() {
        return settings().get(GameToasts.KEY);
    }

    /** Picks the look of the game's pop-up messages; see {@link #gameToasts()}. */
    @Incubating
    public static void gameToasts(GameToasts value) {
        pick(GameToasts.KEY, value);
    }

    /** How a stacking toast leaves. */
    @Incubating
    public static ToastLeave toastLeave() {
        return settings().get(ToastLeave.KEY);
    }

    /** Sets how toasts leave; see {@link #toastLeave()}. */
    @Incubating
    public static void toastLeave(ToastLeave value) {
        save(settings().with(ToastLeave.KEY, value));
    }

    /** Whether the whole-game upgrade is on. */
    public static boolean wholeGame() {
        return settings().get(WholeGame.KEY);
    }

    /** The player's menu look, read regardless of {@link #wholeGame()}. */
    public static MenuLook menuLook() {
        return settings().get(MenuLook.KEY);
    }

    /** The container decorations the player kept. */
    public static List<MenuLook.Piece> containerDecor() {
        return settings().get(MenuLook.CONTAINERS);
    }

    /** The cursor look the player chose. */
    public static MenuLook.Cursor cursorLook() {
        return settings().get(MenuLook.CURSOR);
    }

    /** Turns the whole-game upgrade on or off. */
    public static void wholeGame(boolean value) {
        flag(WholeGame.KEY, value);
    }

    /** {@code area}'s per-area theme pick. */
    public static GameArea.Pick areaPick(GameArea area) {
        return settings().get(area.key);
    }

    /** Sets {@code area}'s per-area theme pick. */
    public static void areaPick(GameArea area, GameArea.Pick pick) {
        save(settings().with(area.key, pick));
    }

    /** Whether the shared pack sets {@code area}. */
    public static boolean areaPackSets(GameArea area) {
        return settings().packSets(area.key);
    }

    /** {@code area}'s pack pick, {@link GameArea.Pick#MAIN} where there is no pack. */
    public static GameArea.Pick areaPackPick(GameArea area) {
        // Called only to load; on first use it assigns pack. Without it, a first call here would
        // always answer MAIN.
        settings();
        ClientConfigFile.Settings packed = pack;
        return packed == null ? GameArea.Pick.MAIN : packed.get(area.key);
    }

    /** Whether the player list is themed. */
    @Incubating
    public static boolean playerList() {
        return settings().get(ServerPlayerList.KEY);
    }

    /** Turns the themed player list on or off. */
    @Incubating
    public static void playerList(boolean value) {
        flag(ServerPlayerList.KEY, value);
    }

    /** Whether the hotbar is the Bedrock one. */
    public static boolean bedrockHotbar() {
        return settings().get(BedrockHotbar.KEY);
    }

    /** Turns the Bedrock hotbar on or off. */
    public static void bedrockHotbar(boolean value) {
        pick(BedrockHotbar.KEY, value);
    }

    /**
     * The mods the mod-themes picker lists: every mod with feature asks, every
     * registered theme id and every mod with an on-screen HUD part, Minuit itself
     * excepted, each with what it asked, whether it is granted, whether its screens
     * are themed and whether it has a HUD. Ordered by mod id.
     */
    public static List<ThemePickerPanel.AskingMod> askingMods() {
        Set<String> withheld = settings().withheld();
        Set<String> own = settings().get(OwnScreens.KEY);
        // The TreeMap gives the mod-id ordering. Asked features from FeatureAsks win, since later
        // sources only fill ids that are absent, with no features.
        Map<String, Set<Feature>> mods = new TreeMap<>(FeatureAsks.byMod());
        for (String id : Themes.registeredIds()) {
            if (!"minuit".equals(id)) {
                mods.putIfAbsent(id, Set.of());
            }
        }
        Set<String> hud = new HashSet<>();
        for (HudPart p : HudLayer.main().parts()) {
            if (!"minuit".equals(p.modId)) {
                hud.add(p.modId);
                mods.putIfAbsent(p.modId, Set.of());
            }
        }
        List<ThemePickerPanel.AskingMod> out = new ArrayList<>();
        // Granted means not withheld, and themed means not in the own-screens set. So a mod
        // appears granted and themed until the player says otherwise.
        mods.forEach((id, features) -> out.add(new ThemePickerPanel.AskingMod(
                id, FeatureAsks.nameOf(id), features, !withheld.contains(id),
                !own.contains(id), hud.contains(id))));
        return out;
    }

    /** Opens the HUD editor for {@code modId} on the game thread, if the host has screens. */
    public static void editHud(String modId) {
        // Null when the host has no screens, in which case nothing opens.
        ScreenBridge screens = Platform.screens();
        if (screens != null) {
            screens.onGameThread(() -> screens.openHudEditor(modId));
        }
    }

    /**
     * Applies {@code picked} to every mod, clears the per-mod own-look list, and
     * switches the whole game on where supported.
     */
    public static void applyEverywhere(ThemeChoice picked) {
        // Saving null for OwnScreens drops every own-look exception, so the new choice reaches
        // every mod's screens. wholeGame then saves a second time on top of these settings.
        save(settings().withChoices(themeChoices().everyMod(picked))
                .with(OwnScreens.KEY, null));
        if (WholeGame.supported()) {
            wholeGame(true);
        }
    }

    /** Grants or withholds {@code modId}'s feature asks. */
    public static void grantMod(String modId, boolean granted) {
        Set<String> next = new TreeSet<>(settings().withheld());
        if (granted) {
            next.remove(modId);
        } else {
            next.add(modId);
        }
        // Saves null when the set matches what the player would inherit. Otherwise it saves an
        // unmodifiable copy.
        save(settings().with(FeatureAsks.WITHHELD,
                next.equals(inherited(FeatureAsks.WITHHELD)) ? null : Set.copyOf(next)));
    }

    /** Themes or unthemes the given mod's own screens. */
    public static void themedMod(String modId, boolean themed) {
        Set<String> next = new TreeSet<>(settings().get(OwnScreens.KEY));
        if (themed) {
            next.remove(modId);
        } else {
            next.add(modId);
        }
        // Goes through pick, so a set equal to the inherited one is saved as null.
        pick(OwnScreens.KEY, Set.copyOf(next));
    }

    /** The player's own saved entries, keyed by setting name. */
    public static Map<String, String> changedSettings() {
        return settings().ownEntries();
    }

    /** Whether floating text draws as a themed chat bubble. */
    public static boolean chatBubbles() {
        return settings().get(ChatBubbles.KEY);
    }

    /** Turns the themed chat bubbles on or off. */
    public static void chatBubbles(boolean value) {
        flag(ChatBubbles.KEY, value);
    }

    /** How many chat bubbles stack at once. */
    public static int chatBubbleMax() {
        return settings().get(ChatBubbles.STACK_KEY);
    }

    /** Sets how many chat bubbles stack at once. */
    public static void chatBubbleMax(int value) {
        save(settings().with(ChatBubbles.STACK_KEY, value));
    }

    /** Whether dragging a panel peeks it aside. */
    public static boolean peekOnDrag() {
        return settings().get(HostState.PEEK_ON_DRAG);
    }

    /** Turns peek-on-drag on or off. */
    public static void peekOnDrag(boolean value) {
        save(settings().with(HostState.PEEK_ON_DRAG, value));
    }

    /** The overlay face opacity in percent. */
    @Incubating
    public static int faceOpacity() {
        return settings().get(HostState.FACE_OPACITY);
    }

    /** Sets {@linkplain #faceOpacity the overlay opacity}, rounded to the nearest five percent. */
    @Incubating
    public static void faceOpacity(int percent) {
        // Rounds half up on the percent over five, so 42 gives 40, 43 gives 45 and 12 gives 10.
        // There is no clamp to 0 to 100 here, and -3 becomes -5.
        int stepped = Math.round(percent / 5.0f) * 5;
        save(settings().with(HostState.FACE_OPACITY, stepped));
    }

    /** Whether the full-screen overlay blurs what is behind it. */
    @Incubating
    public static boolean fullScreenBlur() {
        return settings().get(HostState.FULL_SCREEN_BLUR);
    }

    /** Turns overlay backdrop blur on or off; see {@link #fullScreenBlur()}. */
    @Incubating
    public static void fullScreenBlur(boolean value) {
        save(settings().with(HostState.FULL_SCREEN_BLUR, value));
    }

    /** The full-screen overlay's dim in percent. */
    @Incubating
    public static int fullScreenDim() {
        return settings().get(HostState.FULL_SCREEN_DIM);
    }

    /** Sets {@linkplain #fullScreenDim the overlay dim}, rounded to the nearest five percent. */
    @Incubating
    public static void fullScreenDim(int percent) {
        // Uses the same five-percent rounding as faceOpacity, so 67 is saved as 65 and 68 as 70.
        save(settings().with(HostState.FULL_SCREEN_DIM, Math.round(percent / 5.0f) * 5));
    }

    /**
     * Pins the menu backdrop by id, or clears the pin with {@code null} or
     * {@code "none"}.
     */
    public static void background(String id) {
        // Both null and "none" clear the pin. Any other string is saved as given and resolved
        // later by ScreenBackground.byId.
        save(settings().with(HostState.BACKGROUND, id == null || id.equals("none") ? null : id));
    }

    /** The menu backdrop, resolved from the saved id. */
    public static ScreenBackground background() {
        return ScreenBackground.byId(settings().get(HostState.BACKGROUND));
    }

    /**
     * Writes a shareable resource pack of {@code choice}'s theme for {@code modId}
     * into the game's {@code resourcepacks} directory.
     *
     * @return where the pack landed, or {@code null} for an unknown family or an
     *         unusable pack name
     * @throws java.io.IOException if the pack cannot be written
     */
    public static Path exportTheme(String modId, ThemeChoice choice) throws java.io.IOException {
        ThemeFamily family = Themes.family(modId, choice.family());
        if (family == null) {
            return null;
        }
        // The mod's own chroma applies only when asked for and the mod is registered. Otherwise
        // the family's named chroma is used, and family.first() covers a name it does not know.
        ThemeFamily.Chroma chroma = choice.ownChroma() && Themes.isRegistered(modId)
                ? Themes.ownChroma(Themes.registered(modId))
                : family.chroma(choice.chroma());
        if (chroma == null) {
            chroma = family.first();
        }
        // Family id, chroma id, lower-cased variant name and accent, joined by spaces. Ids a and
        // b, variant X and an empty accent give "a b x" with no trailing space.
        String name = family.id() + " " + chroma.id() + " "
                + choice.variant().name().toLowerCase(Locale.ROOT)
                + (choice.accent().isEmpty() ? "" : " " + choice.accent());
        try {
            return ThemePackExport.write(Platform.gameDir().resolve("resourcepacks"),
                    name, family, chroma, choice);
        } catch (IllegalArgumentException unnamed) {
            return null;
        }
    }

    /** Writes the active custom-colour profile, if any, as its own pack. */
    @Internal
    public static Path exportColors() throws java.io.IOException {
        ColorProfiles colors = HostState.colors();
        String profile = colors.active();
        ThemeChoice choice = Themes.choices().forMod("minuit");
        // Null when no colour profile is active or Minuit has no theme choice. The profile name
        // becomes the pack name.
        if (profile == null || choice == null) {
            return null;
        }
        ThemeFamily family = Themes.family("minuit", choice.family());
        if (family == null) {
            return null;
        }
        ThemeFamily.Chroma chroma = family.chroma(choice.chroma());
        if (chroma == null) {
            chroma = family.first();
        }
        try {
            return ThemePackExport.write(Platform.gameDir().resolve("resourcepacks"),
                    profile, family, chroma, choice, colors);
        } catch (IllegalArgumentException unnamed) {
            return null;
        }
    }

    /** Keeps {@code screenClass} clear of the floating theme tab. */
    public static void hideThemeTab(Class<?> screenClass) {
        ContainerTab.hideOn(screenClass);
    }

    /** Keeps every screen under {@code packagePrefix} clear of the theme tab. */
    public static void hideThemeTabIn(String packagePrefix) {
        ContainerTab.hideIn(packagePrefix);
    }

    /** The cached settings, loaded from this client's config file on first use. */
    private static ClientConfigFile.Settings settings() {
        ClientConfigFile.Settings now = settings;
        if (now == null) {
            // The pack must be assigned before settings is published. A reader that sees settings
            // as non-null through settings() then also sees the loaded pack, which areaPackPick
            // and features rely on.
            pack = ClientConfigFile.loadPack(packFile());
            now = ClientConfigFile
                    .resolve(ClientConfigFile.load(file()), pack)
                    .withAsks(FeatureAsks.all());
            // The new settings are cached before the push and the listener hooks below. That way
            // anything those hooks call back into finds them and does not load a second time.
            settings = now;
            push(now);
            HostState.hudThemes(Themes::byId);
            // A server asking for the player list recomputes the features from the current settings.
            ServerPlayerList.onRequest(() -> HostState.features(features(settings())));
            FeatureAsks.onChange(MinuitClient::asksChanged);
        }
        return now;
    }

    /** Re-reads the feature asks after they changed, and pushes the result. */
    private static void asksChanged() {
        ClientConfigFile.Settings now = settings;
        if (now != null) {
            now = now.withAsks(FeatureAsks.all());
            // Does nothing before the first load, since that load reads FeatureAsks.all() itself.
            // The file is not rewritten because asks are not saved settings.
            settings = now;
            push(now);
        }
    }

    /** Hands {@code now}'s switches to the host without touching the file. */
    private static void push(ClientConfigFile.Settings now) {
        // Rebuilt from scratch on every push, so a switch turned off in settings drops out of the
        // host's set.
        HostState.features(features(now));
        // Mod themes apply except where a mod keeps its own look.
        Themes.choose(now.choices().keepingOwn(now.get(OwnScreens.KEY)));
        HostState.reducedMotion(now.get(HostState.REDUCED_MOTION));
        HostState.uiScaleSteps(now.get(UiScale.KEY));
        HostState.hudMode(now.get(HostState.HUD_MODE));
        HostState.itemTips(now.get(ItemTips.KEY));
        HostState.toastLeave(now.get(ToastLeave.KEY));
        HostState.peekOnDrag(now.get(HostState.PEEK_ON_DRAG));
        HostState.playerMotion(now.get(HostState.MOTION));
        HostState.fullScreen(fullScreenLook(now));
    }

    /** Sets {@code modId}'s mod-theme choice, or clears it with {@code null}. */
    public static void themeChoice(String modId, ThemeChoice picked) {
        save(settings().withChoices(picked == null
                ? themeChoices().without(modId)
                : themeChoices().with(modId, picked)));
    }

    /** Applies {@code picked} to every mod at once. */
    public static void themeChoiceEveryMod(ThemeChoice picked) {
        save(settings().withChoices(themeChoices().everyMod(picked)));
    }

    /** Reflects these settings into the enabled-{@link Feature} set the host reads. */
    private static Set<Feature> features(ClientConfigFile.Settings s) {
        Set<Feature> on = EnumSet.noneOf(Feature.class);
        if (s.get(ContainerTab.KEY).shown()) {
            on.add(Feature.THEME_TAB);
        }
        if (s.get(ItemTips.KEY) == ItemTips.THEMED) {
            on.add(Feature.GAME_TOOLTIPS);
        }
        if (s.get(GameToasts.KEY) == GameToasts.THEMED) {
            on.add(Feature.GAME_TOASTS);
        }
        if (s.get(WholeGame.KEY)) {
            on.add(Feature.WHOLE_GAME);
            // Menus turn on only when some menu look, decoration or cursor is set.
            if (s.get(MenuLook.KEY) != null
                    || !s.get(MenuLook.CONTAINERS).isEmpty()
                    || s.get(MenuLook.CURSOR) != null) {
                on.add(Feature.MENUS);
            }
        }
        // The player list weighs the player's setting, the shared pack and the server's ask.
        if (ClientConfigFile.playerList(s, pack, ServerPlayerList.asks())) {
            on.add(Feature.PLAYER_LIST);
        }
        // The held-card value may be null, and null counts as off here.
        if (Boolean.TRUE.equals(s.get(HeldCardLines.KEY))) {
            on.add(Feature.HELD_ITEM_CARD);
        }
        if (s.get(ChatBubbles.KEY)) {
            on.add(Feature.CHAT_BUBBLES);
        }
        if (s.get(BedrockHotbar.KEY)) {
            on.add(Feature.BEDROCK_HOTBAR);
        }
        return on;
    }

    /** The full-screen overlay settings as the host paints them. */
    private static HostState.FullScreenLook fullScreenLook(ClientConfigFile.Settings s) {
        return new HostState.FullScreenLook(s.get(HostState.FACE_OPACITY),
                s.get(HostState.FULL_SCREEN_DIM), s.get(HostState.FULL_SCREEN_BLUR),
                s.get(HostState.BACKGROUND));
    }

    /** Saves a boolean flag at its {@link ClientKey}. */
    private static void flag(ClientKey<Boolean> key, boolean value) {
        pick(key, value);
    }

    /**
     * Sets one saved setting, going back to inheriting when the choice lands on what
     * it would inherit anyway.
     */
    private static <T> void pick(ClientKey<T> key, T value) {
        // Storing null instead of a value equal to the inherited one keeps the key inheriting. If
        // the pack or the asks change later, the player follows them. For example, picking true
        // where the pack already gives true saves nothing of the player's own.
        save(settings().with(key, Objects.equals(value, inherited(key)) ? null : value));
    }

    /** The {@code key} value the player would get without an own setting. */
    public static <T> T inherited(ClientKey<T> key) {
        // Clears only this key on a copy and reads it back. The result is what the pack, the asks
        // and the defaults resolve to without the player's entry.
        return settings().with(key, null).get(key);
    }

    /**
     * Who else decides a setting: nobody when the player set it, the pack when it
     * sets it, otherwise the mods asking for the key's feature that are not withheld.
     */
    public static ThemePickerPanel.Source sourceOf(ClientKey<?> key) {
        ClientConfigFile.Settings s = settings();
        // A player's own entry outranks the pack, and the pack outranks mod asks.
        if (s.isSet(key)) {
            return ThemePickerPanel.Source.NONE;
        }
        if (s.packSets(key)) {
            return new ThemePickerPanel.Source(true, Set.of());
        }
        // Keys with no feature have nobody else deciding them. Otherwise the source lists the
        // asking mods that the player has not withheld, sorted by id.
        return key.feature() == null ? ThemePickerPanel.Source.NONE
                : new ThemePickerPanel.Source(false,
                        withoutWithheld(FeatureAsks.askers(key.feature()), s.withheld()));
    }

    /** {@code askers} minus what the player withheld. */
    private static Set<String> withoutWithheld(Set<String> askers, Set<String> withheld) {
        Set<String> out = new TreeSet<>(askers);
        out.removeAll(withheld);
        return out;
    }

    /** Updates the cache, pushes it to the host, then writes it to disk. */
    private static void save(ClientConfigFile.Settings picked) {
        // The order is cache, then host, then file, so the game reflects a change even when the
        // write fails. The next successful save writes the whole settings again.
        settings = picked;
        push(picked);
        try {
            ClientConfigFile.save(file(), picked);
        } catch (IOException ignored) {
            // A failed save keeps the in-memory change.
        }
    }

    /** The saved layouts, with the layout file opened on first use. */
    public static LayoutStore layouts() {
        // Hands out the wrapper, so the layout file is opened on the first get or put rather than
        // here.
        return LAZY_LAYOUTS;
    }

    /** The seen-once records for first-use hints, read at first ask. */
    private static final OnceHints.Store ONCE_HINTS = new OnceHints.Store() {
        // Guarded by the synchronized methods and read from the file on first seen or markSeen.
        private Set<String> seen;

        @Override
        public synchronized boolean seen(String key) {
            return loaded().contains(key);
        }

        @Override
        public synchronized void markSeen(String key) {
            // Writes only when the key is new to the set, so marking a seen hint again touches no
            // file.
            if (loaded().add(key)) {
                try {
                    ClientConfigFile.markHintSeen(file(), key);
                } catch (IOException ignored) {
                    // The in-memory record stands; a lost write only re-shows a hint.
                }
            }
        }

        private Set<String> loaded() {
            if (seen == null) {
                seen = new HashSet<>(ClientConfigFile.hintsSeen(file()));
            }
            return seen;
        }
    };

    @Incubating
    public static OnceHints.Store onceHints() {
        return ONCE_HINTS;
    }

    /**
     * Opens minuit-layouts.json on first use and keeps it in the layouts field; later calls reuse
     * that store.
     */
    private static final LayoutStore LAZY_LAYOUTS = new LayoutStore() {
        @Override
        public LayoutStore.Layout get(String key) {
            return file().get(key);
        }

        @Override
        public void put(String key, LayoutStore.Layout layout) {
            file().put(key, layout);
        }

        private LayoutStore file() {
            LayoutStore now = layouts;
            if (now == null) {
                now = new LayoutFile(
                        Platform.gameDir().resolve("config").resolve("minuit-layouts.json"));
                layouts = now;
            }
            return now;
        }
    };

    /** The player's settings file in the game's config directory. */
    private static Path file() {
        return Platform.gameDir().resolve("config").resolve("minuit-client.json");
    }

    /** The shared pack settings file; never written back. */
    private static Path packFile() {
        // Read once, on the first settings() load; changes to it during a session are not picked
        // up.
        return Platform.gameDir().resolve("minuit").resolve("modpack").resolve("settings.json");
    }
}
