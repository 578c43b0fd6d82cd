package dev.jalvatia.minuit.theme;

import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.internal.Accent;
import dev.jalvatia.minuit.internal.ColorProfiles;
import dev.jalvatia.minuit.internal.DarkTwin;
import dev.jalvatia.minuit.internal.GlassFrame;
import dev.jalvatia.minuit.internal.HostState;
import dev.jalvatia.minuit.internal.ImageFamily;
import dev.jalvatia.minuit.internal.RasterCache;
import dev.jalvatia.minuit.internal.ThemeChoices;
import dev.jalvatia.minuit.internal.ThemeFiles;
import dev.jalvatia.minuit.internal.ThemeGeneration;
import dev.jalvatia.minuit.internal.TipPalettes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static registry of themes, runtime packs, preview and player choices. Every mutation calls
 * ThemeGeneration.bump(), so caches keyed on generation() know to rebuild.
 */
public final class Themes {
    /**
     * Dark slate preset with the teal chroma.
     */
    public static final Theme SLATE = preset("slate", "teal", ThemeChoice.Variant.DARK, FrameStyles.SLATE);
    /**
     * Minimalist chroma in soft frames, auto variant.
     */
    public static final Theme MINIMALIST = preset("soft", "minimalist", ThemeChoice.Variant.AUTO, FrameStyles.SOFT);
    /**
     * Light vanilla palette in vanilla frames.
     */
    public static final Theme VANILLA = preset("vanilla", "vanilla", ThemeChoice.Variant.LIGHT, FrameStyles.VANILLA);
    /**
     * Light bedrock palette in bedrock frames. The out-of-the-box face.
     */
    public static final Theme BEDROCK = preset("bedrock", "bedrock", ThemeChoice.Variant.LIGHT, FrameStyles.BEDROCK);

    /**
     * Starting look: the bedrock family and chroma, light variant.
     */
    public static final ThemeChoice DEFAULT_CHOICE =
            new ThemeChoice("bedrock", "bedrock", ThemeChoice.Variant.LIGHT);

    /**
     * Orbit panels: the built-in orbit/sunside palette, dark variant, in orbit frames.
     */
    public static final Theme ORBIT = new Theme(
            "orbit", ThemeFiles.builtIn("orbit", "sunside", ThemeChoice.Variant.DARK), FrameStyles.ORBIT);

    /**
     * Holds the built-in presets plus every registered theme. Registering an existing id replaces
     * that entry.
     */
    private static final Map<String, Theme> BY_ID = new ConcurrentHashMap<>();
    // mod-registered theme id 들 — register 로 등록된 것만 담는다(내장 프리셋 제외).
    private static final Set<String> BY_MOD = Collections.newSetFromMap(new ConcurrentHashMap<>());
    // register(Theme, name) 로 등록된 플레이어 노출 이름 (ownName 진실원). register(Theme) 만 등록하면 name 부재 → id 앞글자 대문자 폴백.
    private static final Map<String, String> NAMES = new ConcurrentHashMap<>();
    /**
     * Chroma built by ownChroma from a registered theme's palette, keyed by theme id. register
     * drops the entry so the next call rebuilds it.
     */
    private static final Map<String, ThemeFamily.Chroma> OWN = new ConcurrentHashMap<>();
    // 패밀리 frame 별 GlassFrame 캐시 — 한 번만 만들고 재사용, load 시 비워진다.
    private static final Map<FrameStyle, GlassFrame> GLASS = new ConcurrentHashMap<>();

    static {
        // tip palette 계산기와 게임 키 기본 팔레트를 등록한다.
        TipPalettes.install(Themes::tipPalette);
        // The supplier reads SLATE's palette on each call, not once at install time.
        TipPalettes.installGameKeysBase(() -> SLATE.palette());
        // 내장 프리셋은 id 로 찾을 수 있지만 mod-registered 로 세지 않는다.
        for (Theme preset : List.of(preset("leather", "cream", ThemeChoice.Variant.LIGHT, FrameStyles.BUBBLY), SLATE,
                MINIMALIST, VANILLA, BEDROCK, ORBIT)) {
            // The static block writes BY_ID, so it must stay below that field's declaration. The
            // leather preset has no constant and is reachable only by id.
            BY_ID.put(preset.id(), preset);
        }
    }

    // 로드된 런타임 테마 팩 — load 가 통째로 교체한다.
    private static final List<ThemeFamily> FAMILIES = new ArrayList<>();

    // 플레이어 선택 — choose 로 교체된다.
    private static volatile ThemeChoices choices = ThemeChoices.NONE;
    static final boolean SMOOTH_LISTED = true;
    // 미리보기 패밀리 — family() 가 같은 id 의 팩 패밀리보다 먼저 돌려준다.
    private static volatile ThemeFamily preview;

    private Themes() {}

    private static Theme preset(String id, String chroma, ThemeChoice.Variant variant, FrameStyle frame) {
        return new Theme(id, ThemeFiles.builtIn(chroma, variant), frame);
    }

    /**
     * Returns the default theme — {@link #BEDROCK}.
     */
    public static Theme defaultTheme() {
        return BEDROCK;
    }

    /**
     * Registers {@code theme} under its id, making it reachable via {@link #byId}.
     */
    public static void register(Theme theme) {
        // Steps run in order: store, mark as mod-registered, drop the stale own chroma, then bump
        // the generation so cached trees see the new theme.
        BY_ID.put(theme.id(), theme);
        BY_MOD.add(theme.id());
        // Calling register(Theme) alone leaves any name set by an earlier register(Theme, name) in
        // place.
        OWN.remove(theme.id());
        ThemeGeneration.bump();
    }

    /**
     * Registers {@code theme} with a player-facing {@code name}, making it reachable via {@link
     * #byId} and naming it in the picker.
     *
     * @param theme the theme to register
     * @param name  the player-facing display name
     */
    public static void register(Theme theme, String name) {
        // A null or blank name is ignored rather than stored. Surrounding spaces are trimmed.
        if (name != null && !name.isBlank()) NAMES.put(theme.id(), name.trim());
        register(theme);
    }

    // 등록된 테마의 표시 이름 — register(Theme, name) 의 이름, 없으면 id 앞글자 대문자.
    public static String ownName(String modId) {
        // ConcurrentHashMap rejects a null key, so modId must not be null.
        String name = NAMES.get(modId);
        if (name != null) return name;
        // An empty id is returned as is. For example, "foo" becomes "Foo".
        return modId.isEmpty() ? modId : Character.toUpperCase(modId.charAt(0)) + modId.substring(1);
    }

    // 등록된 테마의 frame 과 (타이틀을 무시하고) 같은 frame 을 가진, 그 mod 가 쓸 수 있는 패밀리.
    public static ThemeFamily ownFamily(String modId) {
        // Unregistered ids get null even though registered() would supply a default.
        if (!isRegistered(modId)) return null;
        FrameStyle frame = registered(modId).frame();
        for (ThemeFamily family : families(modId)) {
            // Frames are compared by identity after stripping titles. A titled wrapper therefore
            // matches its base, and the first match in load order wins.
            if (FrameStyles.untitled(family.frame()) == FrameStyles.untitled(frame)) return family;
        }
        return null;
    }

    // 등록된 테마 palette 로 만든 chroma — palette 가 그대로면 캐시를 재사용하고, 바뀌면 다시 만든다.
    public static ThemeFamily.Chroma ownChroma(Theme own) {
        ThemeFamily.Chroma cached = OWN.get(own.id());
        // Reuse needs the very same palette object. An equal but distinct palette still rebuilds
        // the chroma.
        if (cached != null && cached.palette(ThemeChoice.Variant.AUTO) == own.palette()) return cached;
        Palette p = own.palette();
        // < 0.18 = near-black — 어두운 surface 면 dark 슬롯, 아니면 light 슬롯에 싣는다.
        boolean dark = Shapes.luminance(p.surface()) < 0.18;
        // Exactly one of the light and dark slots is filled.
        ThemeFamily.Chroma chroma = new ThemeFamily.Chroma(
                "@own", "", dark ? null : p, dark ? p : null);
        OWN.put(own.id(), chroma);
        return chroma;
    }

    /**
     * Replaces the loaded runtime pack.
     */
    public static void load(List<ThemeFamily> families) {
        // The swap happens under the lock, so readers see either the old pack or the new one,
        // never a mix. Glass frames wrap the old pack's frames, so they are dropped too.
        synchronized (FAMILIES) { FAMILIES.clear(); FAMILIES.addAll(families); }
        GLASS.clear();
        ThemeGeneration.bump();
    }

    // 모든 패밀리를 목록에 보인다.
    private static boolean listed(ThemeFamily f) {
        return true;
    }

    /**
     * Returns the packs {@code modId} can use: its own packs plus shared packs — hosts never see a sibling's.
     */
    public static List<ThemeFamily> families(String modId) {
        synchronized (FAMILIES) {
            // The result is an unmodifiable snapshot. A null modId matches only shared packs.
            return FAMILIES.stream()
                    .filter(f -> (f.shared() || f.owner().equals(modId)) && listed(f))
                    .toList();
        }
    }

    /**
     * Sets or clears the preview pack — it never touches the loaded pack.
     */
    public static void preview(ThemeFamily family) {
        // Passing null clears the preview.
        preview = family;
        ThemeGeneration.bump();
    }

    /**
     * Returns the runtime family with {@code familyId} for {@code modId}, or {@code null}. The preview pack wins on a matching id; otherwise own families are preferred over shared ones with the same id.
     */
    public static ThemeFamily family(String modId, String familyId) {
        // The volatile field is read once, so the check and the return use the same family.
        ThemeFamily shown = preview;
        if (shown != null && shown.id().equals(familyId)) return shown;
        ThemeFamily shared = null;
        List<ThemeFamily> reachable;
        synchronized (FAMILIES) {
            // The list is copied under the lock and walked outside it.
            reachable = FAMILIES.stream().filter(f -> f.shared() || f.owner().equals(modId)).toList();
        }
        for (ThemeFamily family : reachable) {
            if (family.id().equals(familyId)) {
                if (!family.shared()) return family;
                // An own family returns at once. Among shared families with the id, the last one
                // in load order is kept.
                shared = family;
            }
        }
        return shared;
    }

    /**
     * Installs {@code picked} as the current choice set, invalidating cached trees; pass {@code null} to revert to defaults.
     */
    public static void choose(ThemeChoices picked) {
        // choices is never null; NONE stands in for "no picks".
        choices = picked == null ? ThemeChoices.NONE : picked;
        ThemeGeneration.bump();
    }

    /**
     * Returns the current theme generation — increments on {@link #register}/{@link #load}/{@link #preview}/{@link #choose}.
     */
    public static int generation() {
        return ThemeGeneration.get();
    }

    /**
     * Returns the current choices.
     */
    public static ThemeChoices choices() {
        return choices;
    }

    /**
     * Returns whether {@code id} is a mod-registered theme — i.e. it had a real {@link #register} call (not a {@link #byId} fallback for an unknown id).
     *
     * @param id the host id; null-safe
     */
    public static boolean isRegistered(String id) {
        return id != null && BY_MOD.contains(id);
    }

    /**
     * Returns the mod-registered theme ids in sorted order, as an unmodifiable snapshot.
     */
    public static SortedSet<String> registeredIds() {
        // The copy is taken now, so later registrations do not appear in the returned set.
        return Collections.unmodifiableSortedSet(new TreeSet<>(BY_MOD));
    }

    /**
     * Returns {@code modId}'s current pick, or empty when there is none or its family is not available.
     */
    public static Optional<ThemeChoice> picked(String modId) {
        String id = registered(modId).id();
        ThemeChoice choice = choices.forMod(id);
        // A pick whose family is not reachable is reported empty but stays in choices.
        return choice != null && family(id, choice.family()) != null
                ? Optional.of(choice)
                : Optional.empty();
    }

    /**
     * Returns the registered theme for {@code id}, or the default theme under that id if unknown.
     *
     * @param id the mod/game config id; null yields the default theme
     * @return the registered theme, never null
     */
    public static Theme registered(String id) {
        Theme theme = id == null ? null : BY_ID.get(id);
        // The fallback is not added to BY_ID or BY_MOD, so isRegistered stays false for unknown
        // ids. A null id uses the default theme's own id.
        return theme != null ? theme : defaultTheme().as(id == null ? defaultTheme().id() : id);
    }

    /**
     * Returns the resolved theme for {@code id}: the registered theme restyled by its {@link ThemeChoices} pick, then recolored by the color profiles.
     *
     * @param id the mod/game config id
     * @return the resolved theme, never null
     */
    public static Theme byId(String id) {
        Theme own = registered(id);
        // Restyling comes first, so color profiles recolor the picked look, not the registered
        // one.
        return colored(resolve(own, choices.forMod(own.id())));
    }

    // byId(id, kind) 결과 캐시 — 색 프로필 객체, 테마 세대, 프로필 세대가 모두 같을 때만 재사용한다.
    private record KindKey(String id, String kind) {
    }

    /**
     * profiles is compared by identity. Swapping in a new ColorProfiles object invalidates the hit
     * even when the generations match.
     */
    private record KindHit(Object profiles, int themes, int colors, Theme theme) {
    }

    /**
     * Entries are replaced when stale but never removed, so the map grows with each distinct (id,
     * kind) pair.
     */
    private static final Map<KindKey, KindHit> BY_KIND = new ConcurrentHashMap<>();

    /**
     * Returns the {@link #byId} theme with its palette recolored per
     * {@link ColorProfiles#kind}. A null {@code kind} returns {@link #byId(String)}; with no rule
     * for the kind the {@link #byId(String)} theme is returned unchanged.
     *
     * @param id   the mod/game config id
     * @param kind the kind name, or null for the unrecolored theme
     * @return the kind-recolored theme, never null
     */
    public static Theme byId(String id, String kind) {
        if (kind == null) return byId(id);
        ColorProfiles colors = HostState.colors();
        int themes = generation();
        int gen = colors.generation();
        KindKey key = new KindKey(id, kind);
        KindHit hit = BY_KIND.get(key);
        if (hit != null && hit.profiles() == colors && hit.themes() == themes && hit.colors() == gen)
            return hit.theme();

        Theme theme = byId(id);
        Palette p = colors.kind(theme.palette(), theme.id(), kind);
        // A null from kind means no rule for this kind; the theme passes through.
        Theme out = p == null ? theme : new Theme(theme.id(), p, theme.frame(), theme.icons());
        BY_KIND.put(key, new KindHit(colors, themes, gen, out));
        return out;
    }

    // 색 프로필을 테마 palette 에 적용한다; palette 가 그대로면 같은 테마를 돌려준다.
    static Theme colored(Theme theme) {
        Palette p = theme.palette();
        Palette out = colored(p, theme.id());
        // An unchanged palette returns the same Theme instance, which keeps identity-based caches
        // hitting.
        return out == p ? theme : new Theme(theme.id(), out, theme.frame(), theme.icons());
    }

    private static Palette colored(Palette p, String id) {
        ColorProfiles colors = HostState.colors();
        // Locale.ROOT keeps lowercasing independent of the default locale. A null id never counts
        // as own look.
        Palette out = colors.over(p, id, id != null && choices.ownLook().contains(id.toLowerCase(Locale.ROOT)));
        if (out != p) {
            // 프로필이 palette 를 바꿨으면 dark twin 에도 같은 프로필을 적용해 쌍으로 묶는다.
            Palette twin = DarkTwin.of(p);
            // The twin is recolored and paired only when DarkTwin.of yields a palette other than
            // p.
            if (twin != p)
                DarkTwin.pair(out, colors.over(twin, id, choices.ownLook().contains(id.toLowerCase(Locale.ROOT))));
        }
        return out;
    }

    /**
     * Returns the tip palette for {@code theme}: the picked chroma's dark variant with its accent, or, without a pick, the dark palette of a family chroma whose light or glass palette equals the theme's; otherwise the {@link TipPalettes} fallback.
     */
    public static Palette tipPalette(Theme theme) {
        Palette p = theme.palette();
        ThemeChoice picked = choices.forMod(theme.id());
        ThemeFamily family = picked == null ? null : family(theme.id(), picked.family());
        if (family == null) {
            synchronized (FAMILIES) {
                // Every loaded family is scanned, whatever its owner. The first chroma whose light
                // or glass palette equals p wins.
                for (ThemeFamily f : FAMILIES)
                    for (ThemeFamily.Chroma c : f.chromas())
                        if (c.dark() != null && (p.equals(c.light()) || p.equals(c.glass())))
                            return colored(c.dark(), theme.id());
            }
        } else {
            // The own chroma is used only for registered ids; otherwise the picked chroma name is
            // looked up.
            ThemeFamily.Chroma chroma = (picked.ownChroma() && isRegistered(theme.id()))
                    ? ownChroma(registered(theme.id()))
                    : family.chroma(picked.chroma());
            // An unknown chroma name falls back to the family's first chroma.
            if (chroma == null) chroma = family.first();
            // A chroma without a dark variant falls through to the fallback.
            if (chroma.has(ThemeChoice.Variant.DARK))
                return colored(Accent.apply(chroma.palette(ThemeChoice.Variant.DARK), picked.accent()), theme.id());
        }
        return TipPalettes.fallback(theme);
    }

    /**
     * Resolves {@code own}'s look under {@code picked}: the picked family's chroma for that variant and accent, or {@code own} unchanged when the pick has no family. Non-smooth family frames are wrapped in a glass frame for the {@code GLASS} variant, or when raster caching is enabled and the frame is not an image family.
     *
     * @param own    the registered theme; must not be null
     * @param picked the player's choice for this mod; null returns {@code own}
     * @return the resolved theme, never null
     */
    public static Theme resolve(Theme own, ThemeChoice picked) {
        ThemeFamily family = picked == null ? null : family(own.id(), picked.family());
        // With no pick, or a family that is not reachable, the same own instance is returned.
        if (family == null) return own;
        ThemeFamily.Chroma chroma = (picked.ownChroma() && isRegistered(own.id())) ? ownChroma(own)
                : family.chroma(picked.chroma());
        if (chroma == null) chroma = family.first();
        // smooth 프레임은 그대로 쓰고, 그 외에는 조건에 따라 캐시된 GlassFrame 으로 감싼다.
        FrameStyle frame = (family.frame().smooth()
                ? false
                : picked.variant() == ThemeChoice.Variant.GLASS || (RasterCache.ENABLED && !(family.frame() instanceof ImageFamily)))
                ? GLASS.computeIfAbsent(family.frame(), GlassFrame::new)
                : family.frame();
        // The id and icons come from own. The palette and frame come from the picked family.
        return new Theme(own.id(), Accent.apply(chroma.palette(picked.variant()), picked.accent()), frame, own.icons());
    }
}
