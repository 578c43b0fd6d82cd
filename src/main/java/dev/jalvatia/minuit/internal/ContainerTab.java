package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Feature;
import dev.jalvatia.minuit.client.MinuitClient;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.internal.port.Platform;
import dev.jalvatia.minuit.widget.BaseComponent;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The minuit theme tab on inventory-type screens: a strip on the
 * window's edge that opens the styles page. */
public final class ContainerTab {

    private ContainerTab() {}

    /**
     * A stored value that is not a map reads as null. Inside a map, a missing or non-boolean
     * "shown" counts as shown, and missing or non-numeric offsets become 0.
     */
    public static final ClientKey<ClientConfigFile.TabPlace> KEY =
        new ClientKey<>("containerTab", ClientConfigFile.TabPlace.DEFAULT, true,
            v -> v instanceof Map<?, ?> ? new ClientConfigFile.TabPlace(
                !(ClientKey.field(v, "shown") instanceof Boolean shown) || shown,
                ClientKey.field(v, "offsetX") instanceof Number x ? x.intValue() : 0,
                ClientKey.field(v, "offsetY") instanceof Number y ? y.intValue() : 0) : null,
            t -> {
                // LinkedHashMap keeps the written order shown, offsetX, offsetY. These three names
                // must match the ones the reader looks up.
                var o = new LinkedHashMap<String, Object>();
                o.put("shown", t.shown());
                o.put("offsetX", t.offsetX());
                o.put("offsetY", t.offsetY());
                return o;
            })
        .askedAs(Feature.THEME_TAB, new ClientConfigFile.TabPlace(true, 0, 0));

    /** The theme the tab opens. */
    public static final String THEME_ID = "minuit";

    /** How long after a draw, hovers and clicks on the tab still count. */
    static final long DRAWN_MS = 250;

    private static final TipDelay TIP = new TipDelay();

    /** Last screen drawn on plus when: a screen the tab wasn't drawn on
     * recently gets no hover or click. */
    private static WeakReference<Object> drawnOn = new WeakReference<>(null);
    private static long drawnAt;
    /** The screen handed to the styles page, until {@link #leaving}
     * reports it once. Weak, so a forgotten screen isn't kept alive. */
    private static WeakReference<Object> away = new WeakReference<>(null);

    /** Exclusions, declared by other mods. */
    private static final List<Class<?>> HIDDEN_CLASSES = new CopyOnWriteArrayList<>();
    private static final List<String> HIDDEN_PACKAGES = new CopyOnWriteArrayList<>();

    /** Keeps screens of {@code screenClass} (and its subclasses) free of
     * the tab and its tip. */
    public static void hideOn(Class<?> screenClass) {
        HIDDEN_CLASSES.add(screenClass);
    }

    /** Keeps every screen whose class name starts with {@code packagePrefix}
     * free of the tab. A missing trailing dot is added, so the prefix
     * always names a package, not a stem. */
    public static void hideIn(String packagePrefix) {
        HIDDEN_PACKAGES.add(packagePrefix.endsWith(".") ? packagePrefix : packagePrefix + ".");
    }

    /**
     * Classes match by isInstance, so subclasses are hidden too. Prefixes always end in a dot, so
     * "a.b." never matches "a.bc.Screen".
     */
    static boolean hiddenOn(Object screen) {
        for (var klass : HIDDEN_CLASSES) if (klass.isInstance(screen)) return true;
        var name = screen.getClass().getName();
        for (var prefix : HIDDEN_PACKAGES) if (name.startsWith(prefix)) return true;
        return false;
    }

    /** The tab's box for a window whose rect starts at the given point
     * — shared by the drawing and the click, so they can't diverge.
     * {@code null} when the tab is not shown or would sit above the screen. */
    public static Box at(ClientConfigFile.TabPlace place, int left, int top) {
        if (!place.shown()) return null;
        var tab = ThemeTab.onEdge(left + place.offsetX(), top + place.offsetY());
        // A negative y means the tab would sit above the screen, so nothing is drawn or clickable
        // there.
        return tab.y() < 0 ? null : tab;
    }

    /** Draws the tab for the current screen, relative to the given origin. */
    public static void draw(Object screen, Draw d, int originX, int originY,
                            int left, int top, int mx, int my) {
        if (!MinuitClient.on(Feature.THEME_TAB)) return;
        var tab = hiddenOn(screen) ? null : at(MinuitClient.containerTab(), left, top);
        if (tab == null) return;
        // Recorded only once the tab is really drawn. A screen that returned early never becomes a
        // valid target for over().
        drawnOn = new WeakReference<>(screen);
        drawnAt = BaseComponent.clock().getAsLong();
        ThemeTab.drawOnEdge(d, GameArea.INVENTORIES.look(),
            new Box(tab.name(), tab.x() - originX, tab.y() - originY, tab.w(), tab.h()),
            tab.contains(mx, my));
    }

    /** The tab's tip, shown while the mouse is over the tab. */
    public static void drawTip(Object screen, Draw d, int left, int top, int mx, int my) {
        if (!MinuitClient.on(Feature.THEME_TAB)) return;
        TIP.draw(d, over(screen, left, top, mx, my)
            ? List.of(Platform.words().get("minuit.picker.title")) : null, mx, my);
    }

    /** A click on the tab opens the styles page; true means the click
     * was taken by the tab. */
    public static boolean click(Object screen, int left, int top, double mx, double my) {
        if (!MinuitClient.on(Feature.THEME_TAB) || !over(screen, left, top, mx, my)) return false;
        BaseComponent.click();
        // Recorded before the page opens so leaving() can recognise this exact screen instance
        // once.
        away = new WeakReference<>(screen);
        Platform.screens().openThemePage(screen, THEME_ID);
        return true;
    }

    /** True once if {@code screen} is the one last handed to the styles
     * page; clears that record. */
    public static boolean leaving(Object screen) {
        // Identity compare. A null screen never matches, even after the record is cleared.
        if (screen == null || away.get() != screen) return false;
        away = new WeakReference<>(null);
        return true;
    }

    static boolean over(Object screen, int left, int top, double mx, double my) {
        // Identity, not class. A new instance of the same screen type gets nothing until the tab
        // is drawn on it.
        if (screen != drawnOn.get()) return false;
        // For example, a draw at 1000 ms and a click at 1300 ms: the 300 ms gap exceeds 250, so
        // the click is refused.
        if (BaseComponent.clock().getAsLong() - drawnAt > DRAWN_MS) return false;
        var tab = at(MinuitClient.containerTab(), left, top);
        return tab != null && tab.contains(mx, my);
    }
}
