/*
 * Holds client-wide settings as static volatile fields, each read and written through a static
 * getter and setter pair, so the host can change a value and widgets read the latest one without
 * locking. Several setters normalize what they are given: null falls back to a default, a hidden
 * HUD mode is stored as full, and width and height share one long so both change in one write. The
 * ClientKey constants describe how each client setting is named and read from a stored value. Most
 * fields start with a usable default; playerMotion and hudThemes start null until set.
 */
package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.Feature;
import dev.jalvatia.minuit.HeldKeys;
import dev.jalvatia.minuit.MotionStyle;
import dev.jalvatia.minuit.UiSound;
import dev.jalvatia.minuit.theme.Theme;
import dev.jalvatia.minuit.widget.HudMode;
import dev.jalvatia.minuit.widget.ItemPickerComponent;
import dev.jalvatia.minuit.widget.RichTextComponent;

import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.LongSupplier;

/**
 * Client-wide state the host fills in and the widgets read.
 */
public final class HostState {

    /** Default face opacity, in percent. */
    public static final int FACE_OPACITY_DEFAULT = 80;
    /** Lowest face opacity, in percent. */
    public static final int FACE_OPACITY_MIN = 0;
    /** Highest face opacity, in percent. */
    public static final int FACE_OPACITY_MAX = 100;

    /** Default dim behind a full-screen form, in percent. */
    public static final int FULL_SCREEN_DIM_DEFAULT = 75;
    /** No dim at all. */
    public static final int FULL_SCREEN_DIM_MIN = 0;
    /** Full dim. */
    public static final int FULL_SCREEN_DIM_MAX = 100;

    // The client settings keys.
    public static final ClientKey<Boolean> REDUCED_MOTION =
            ClientKey.flag("reducedMotion", false, false);
    public static final ClientKey<dev.jalvatia.minuit.MotionStyle> MOTION =
            ClientKey.named("motion", null, false, dev.jalvatia.minuit.MotionStyle::parse);
    // Hidden is never read from a setting, and is written as full.
    public static final ClientKey<HudMode> HUD_MODE =
            new ClientKey<>("hudMode", HudMode.FULL, true,
                    v -> v instanceof String s
                            && !s.equalsIgnoreCase(HudMode.HIDDEN.name())
                            ? parseHudMode(s) : null,
                    m -> (m == HudMode.HIDDEN ? HudMode.FULL : m).name()
                            .toLowerCase(Locale.ROOT));
    /**
     * Passes the 0 to 100 percent bounds along with the default of 80, so face opacity is read as
     * a percentage.
     */
    public static final ClientKey<Integer> FACE_OPACITY =
            ClientKey.number("faceOpacity", FACE_OPACITY_DEFAULT,
                    FACE_OPACITY_MIN, FACE_OPACITY_MAX);
    public static final ClientKey<Boolean> FULL_SCREEN_BLUR =
            ClientKey.flag("fullScreenBlur", true, false);
    public static final ClientKey<Integer> FULL_SCREEN_DIM =
            ClientKey.number("fullScreenDim", FULL_SCREEN_DIM_DEFAULT,
                    FULL_SCREEN_DIM_MIN, FULL_SCREEN_DIM_MAX);
    public static final ClientKey<String> BACKGROUND = ClientKey.text("background");

    public static final ClientKey<Boolean> PEEK_ON_DRAG =
            ClientKey.flag("peekOnDrag", true, false);

    /** The HUD mode with this name, ignoring case, or null. */
    private static HudMode parseHudMode(String name) {
        // Scans the enum in declaration order and compares names ignoring case, so "full" and
        // "FULL" both give FULL; an unknown name gives null, which the HUD_MODE reader passes on
        // as no value.
        for (HudMode m : HudMode.values()) {
            if (m.name().equalsIgnoreCase(name)) {
                return m;
            }
        }
        return null;
    }

    /** The UI sound player. */
    public static UiSound sound() { return sound; }
    public static void sound(UiSound now) { sound = now; }
    /**
     * Starts as NONE rather than null, so sound() can be called before the host sets a player.
     */
    private static volatile UiSound sound = UiSound.NONE;

    /** The clock the widgets read. */
    public static LongSupplier clock() { return clock; }
    public static void clock(LongSupplier now) { clock = now; }
    /**
     * Starts on wall-clock milliseconds; any LongSupplier set here becomes the time base every
     * widget reads through clock().
     */
    private static volatile LongSupplier clock = System::currentTimeMillis;

    /** The client's pause state, read live. */
    public static boolean paused() { return paused.getAsBoolean(); }
    public static void paused(BooleanSupplier now) { paused = now; }
    /**
     * The supplier itself is stored and evaluated on each paused() call, so a pause change shows
     * up without another set.
     */
    private static volatile BooleanSupplier paused = () -> false;

    /** Sets the language and the pause source together. */
    public static void feed(String lang, BooleanSupplier pausedNow) {
        // Language goes first, so a null language is stored as en_us before the pause source is
        // replaced.
        language(lang);
        paused(pausedNow);
    }

    public static boolean reducedMotion() { return reducedMotion; }
    public static void reducedMotion(boolean value) { reducedMotion = value; }
    private static volatile boolean reducedMotion;

    public static int uiScaleSteps() { return uiScaleSteps; }
    public static void uiScaleSteps(int steps) { uiScaleSteps = steps; }
    private static volatile int uiScaleSteps;

    /** The framebuffer size, width and height packed into one long. */
    public static void framebuffer(int width, int height) {
        // Width fills the high 32 bits and height is masked to the low 32 so a negative height
        // cannot sign-extend over the width; 1920 by 1080 packs to 0x0000078000000438. One
        // volatile long write means a reader never sees a new width with an old height.
        framebuffer = ((long) width << 32) | (height & 0xFFFFFFFFL);
    }

    /**
     * The unsigned shift brings the high half down as the width, and the int cast in the next
     * getter keeps only the low half as the height; both read 0 before the first call.
     */
    public static int framebufferWidth() { return (int) (framebuffer >>> 32); }
    public static int framebufferHeight() { return (int) framebuffer; }
    private static volatile long framebuffer;

    /** The game language, {@code en_us} when unset. */
    public static String language() { return language; }
    public static void language(String locale) { language = locale == null ? "en_us" : locale; }
    private static volatile String language = "en_us";

    /** The HUD mode; null and hidden are stored as full. */
    public static HudMode hudMode() { return hudMode; }
    public static void hudMode(HudMode hudMode) {
        // Null and HIDDEN both become FULL, so hudMode() never returns HIDDEN or null.
        HostState.hudMode = hudMode == null || hudMode == HudMode.HIDDEN ? HudMode.FULL : hudMode;
    }

    private static volatile HudMode hudMode = HudMode.FULL;

    /** The item tooltip style; null is stored as themed. */
    public static ItemTips itemTips() { return itemTips; }
    public static void itemTips(ItemTips itemTips) {
        HostState.itemTips = itemTips == null ? ItemTips.THEMED : itemTips;
    }
    private static volatile ItemTips itemTips = ItemTips.THEMED;

    public static boolean peekOnDrag() { return peekOnDrag; }
    public static void peekOnDrag(boolean on) { peekOnDrag = on; }
    private static volatile boolean peekOnDrag = true;

    /** How toasts leave; null is stored as fade. */
    public static ToastLeave toastLeave() { return toastLeave; }
    public static void toastLeave(ToastLeave leave) {
        toastLeave = leave == null ? ToastLeave.FADE : leave;
    }
    private static volatile ToastLeave toastLeave = ToastLeave.FADE;

    public static MotionStyle screenMotion() { return screenMotion; }
    public static void screenMotion(MotionStyle motion) { screenMotion = motion; }
    private static volatile MotionStyle screenMotion = MotionStyle.SUBTLE;

    public static MotionStyle playerMotion() { return playerMotion; }
    public static void playerMotion(MotionStyle motion) { playerMotion = motion; }
    /**
     * Unlike screenMotion, which starts at SUBTLE, this has no initializer and reads null until a
     * style is set.
     */
    private static volatile MotionStyle playerMotion;

    public static HeldKeys keys() { return keys; }
    public static void keys(HeldKeys keys) { HostState.keys = keys; }

    private static volatile HeldKeys keys = HeldKeys.NONE;

    public static void sorts(ItemPickerComponent.SortStore store) { sorts = store; }
    public static ItemPickerComponent.SortStore sorts() { return sorts; }
    public static void links(RichTextComponent.LinkOpener opener) { links = opener; }
    public static RichTextComponent.LinkOpener links() { return links; }
    private static volatile ItemPickerComponent.SortStore sorts =
            ItemPickerComponent.SortStore.memory();
    private static volatile RichTextComponent.LinkOpener links = url -> {};

    /** The color profiles; replacing them bumps the theme generation. */
    public static ColorProfiles colors() { return colors; }
    public static void colors(ColorProfiles profiles) {
        // requireNonNull throws before the assignment, so null leaves the old profiles in place
        // and skips the bump; the bump comes after the write so anything reacting to the new
        // generation reads the new profiles.
        colors = Objects.requireNonNull(profiles);
        ThemeGeneration.bump();
    }
    private static volatile ColorProfiles colors = ColorProfiles.memory();

    public static SettingsStore settings() { return settings; }
    public static void settings(SettingsStore store) { settings = Objects.requireNonNull(store); }
    private static volatile SettingsStore settings = SettingsStore.memory();

    public static HudPlaces hudPlaces() { return hudPlaces; }
    public static void hudPlaces(HudPlaces places) { hudPlaces = Objects.requireNonNull(places); }
    private static volatile HudPlaces hudPlaces = HudPlaces.memory();

    /** How a full-screen form reads: face opacity, dim, blur and background. */
    public record FullScreenLook(int faceOpacity, int dim, boolean blur, String background) {
        public static final FullScreenLook DEFAULT =
                new FullScreenLook(FACE_OPACITY_DEFAULT, FULL_SCREEN_DIM_DEFAULT, true, null);
    }

    public static FullScreenLook fullScreen() { return fullScreen; }
    public static void fullScreen(FullScreenLook look) {
        fullScreen = look == null ? FullScreenLook.DEFAULT : look;
    }
    private static volatile FullScreenLook fullScreen = FullScreenLook.DEFAULT;

    /** Resolves the themes the HUD layer paints with. */
    public static Function<String, Theme> hudThemes() { return hudThemes; }
    public static void hudThemes(Function<String, Theme> resolver) { hudThemes = resolver; }
    /**
     * Null until the host supplies a resolver.
     */
    private static volatile Function<String, Theme> hudThemes;

    /** The enabled features, one bit per ordinal. */
    public static boolean on(Feature feature) { return (features & (1 << feature.ordinal())) != 0; }
    /**
     * Builds the bit set in a local and writes it once, so on() never sees a half-filled set. A
     * set holding the features with ordinals 0 and 2 gives 0b101, which is 5; an empty set gives
     * 0, and a null set throws before anything changes.
     */
    public static void features(Set<Feature> now) {
        int bits = 0;
        for (Feature f : now) bits |= 1 << f.ordinal();
        features = bits;
    }
    /**
     * Starts at 0, so on() reports every feature as off until features(...) is called.
     */
    private static volatile int features;

    /**
     * Only static members; no instances are made.
     */
    private HostState() { }
}
