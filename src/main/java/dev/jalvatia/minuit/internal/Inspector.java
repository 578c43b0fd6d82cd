package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.internal.port.KeyCodes;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;
import dev.jalvatia.minuit.widget.BaseComponent;
import dev.jalvatia.minuit.widget.PanelComponent;
import dev.jalvatia.minuit.widget.ScrollComponent;
import dev.jalvatia.minuit.widget.SectionComponent;
import dev.jalvatia.minuit.widget.StackComponent;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;

/**
 * The widget inspector: hover anything on a panel, see its box, what it is, what state it carries, and
 * which palette roles reach its pixels. A hotkey toggles outlines of every widget in the panel's tree.
 *
 * <p>Pieces: {@link #beginFrame}/{@link #push}/{@link #pop} record which colors each widget drew (its
 * inks); {@link #queue} walks the panel's tree for the hovered widget and queues an overlay with the
 * outlines and an info card. Widgets holding children outside the known containers implement
 * {@link Host} to report them.
 */
public final class Inspector {

    /** Whether the inspector is on — set from the {@code minuit.inspect} system property. */
    public static final boolean ENABLED = Boolean.getBoolean("minuit.inspect");

    /**
     * -1 means no key was set, so the F8 for the running backend applies.
     */
    private static final int KEY = Integer.getInteger("minuit.inspect.key", -1);
    /** F8 under each input backend — GLFW and LWJGL2 number it differently. */
    private static final int GLFW_F8 = 297;
    private static final int LWJGL2_F8 = 66;

    /**
     * Colors are ARGB with full alpha.
     */
    private static final int OUTLINE = 0xFFFF40C0;     // visible widgets
    private static final int HOT = 0xFFFFE040;         // the hovered one
    private static final int CUT = 0xFFFF2020;         // layout findings

    /** The draw the current frame is recorded under. */
    public static Draw target;
    /** The ink sink of the widget being drawn right now; {@code Draw} consults it on every primitive. */
    public static Set<Integer> inks;
    /** Recording switched on at runtime. */
    public static volatile boolean live;

    private static boolean outlines;
    /**
     * Keyed by identity, so two widgets that compare equal keep separate records.
     */
    private static final Map<BaseComponent, Set<Integer>> drawn = new IdentityHashMap<>();
    private static final Map<BaseComponent, Palette> palettes = new IdentityHashMap<>();
    /**
     * The outer widgets' ink sinks, innermost last, restored one by one by pop().
     */
    private static final List<Set<Integer>> held = new ArrayList<>();

    private Inspector() {
    }

    // keep these names index-aligned with the list below
    private static final String[] ROLE_NAMES = { "frame", "frameDark", "frameLight", "trim", "surface",
            "surfaceEdge", "section", "well", "wellEdge", "text", "textSoft", "textFaint", "raised",
            "raisedHover", "raisedText", "primary", "primaryHover", "primaryText", "accent", "accentDeep",
            "good", "warn", "bad", "destructive", "destructiveHover", "destructiveText", "track", "disabled",
            "disabledText", "shadow", "link", "backdrop", "line", "mark", "slot", "value" };

    /** Every palette slot. */
    private static final List<ToIntFunction<Palette>> ROLES = List.of(
            Palette::frame, Palette::frameDark, Palette::frameLight, Palette::trim,
            Palette::surface, Palette::surfaceEdge, Palette::section,
            Palette::well, Palette::wellEdge,
            Palette::text, Palette::textSoft, Palette::textFaint,
            Palette::raised, Palette::raisedHover, Palette::raisedText,
            Palette::primary, Palette::primaryHover, Palette::primaryText,
            Palette::accent, Palette::accentDeep,
            Palette::good, Palette::warn, Palette::bad,
            Palette::destructive, Palette::destructiveHover, Palette::destructiveText,
            Palette::track, Palette::disabled, Palette::disabledText,
            Palette::shadow, Palette::link, Palette::backdrop, Palette::line, Palette::mark, Palette::slot,
            Palette::value);

    /** Flips outlines when {@code code} is the inspector key: {@code minuit.inspect.key} if set, else F8
     *  for the backend whose escape code {@code keys} reports. */
    public static boolean toggle(int code, KeyCodes keys) {
        // An escape code of 256 marks the GLFW numbering; anything else is taken as LWJGL2.
        int key = KEY >= 0 ? KEY : keys.escape() == 256 ? GLFW_F8 : LWJGL2_F8;
        if (code != key) return false;
        outlines = !outlines;
        return true;
    }

    /** Whether inks are being recorded. */
    public static boolean recording() {
        return ENABLED || live;
    }

    /** A frame begins: drop the previous frame's records and draw under {@code d}. */
    public static void beginFrame(Draw d) {
        // Records from the last frame would pin widgets that have since gone and mix old inks into
        // this frame's card.
        drawn.clear();
        palettes.clear();
        held.clear();
        inks = null;
        target = d;
    }

    /** A widget begins drawing: every ink until {@link #pop} is recorded under it, with the palette it
     *  drew with. */
    public static void push(BaseComponent popup, Palette palette) {
        // The outer sink is kept so pop() can resume recording there.
        held.add(inks);
        // A widget pushed twice in one frame records into one set; its palette is the one from its
        // last push.
        inks = drawn.computeIfAbsent(popup, p -> new LinkedHashSet<>());
        palettes.put(popup, palette);
    }

    /** The inks {@code w} recorded drawing, or null if it never drew this frame. */
    public static Set<Integer> inksOf(BaseComponent w) {
        return drawn.get(w);
    }

    /** The palette the widget drew with, or null. */
    public static Palette paletteOf(BaseComponent w) {
        return palettes.get(w);
    }

    public static void pop() {
        // A pop without a matching push leaves no sink rather than throwing.
        inks = held.isEmpty() ? null : held.remove(held.size() - 1);
    }

    /** A found widget, the widgets holding it, and its box clipped to theirs. */
    public record Found(BaseComponent widget, List<BaseComponent> holders,
                        int x0, int y0, int x1, int y1) {
    }

    /** A widget that holds children outside the known containers reports them through {@link Walk#inside}. */
    public interface Host {
        void inspect(Walk walk);
    }

    /** One placed widget in a walk: where it is and who holds it. */
    private static final class Hit {
        final BaseComponent widget;
        final Hit parent;
        final int x0, y0, x1, y1; // the parent's box cut in, the way the tree clips
        float ox, oy, scale = 1f; // the offset and zoom this widget was placed at

        Hit(BaseComponent widget, Hit parent, int x0, int y0, int x1, int y1) {
            this.widget = widget;
            this.parent = parent;
            this.x0 = x0;
            this.y0 = y0;
            this.x1 = x1;
            this.y1 = y1;
        }

        /** Inside the clipped box and over the widget itself. */
        boolean over(int mx, int my) {
            // The pointer is mapped back into the widget's own space: mx 110 with ox 10 and scale
            // 2 asks isOver at 50.
            return mx >= x0 && mx < x1 && my >= y0 && my < y1
                    && widget.isOver((mx - ox) / scale, (my - oy) / scale);
        }
    }

    /** Walks a panel's widget tree collecting hits for {@link #find} and {@link #queue}. */
    public static final class Walk {
        private final List<Hit> hits = new ArrayList<>();
        private final Map<BaseComponent, Hit> placed = new IdentityHashMap<>();
        private Hit parent;
        private BaseComponent skip; // left out of the walk, with its subtree

        /** Whether {@code w} is already an ancestor of the widget being added. */
        private boolean held(BaseComponent w) {
            for (Hit h = parent; h != null; h = h.parent)
                if (h.widget == w) return true;
            return false;
        }

        /** Report widgets placed within the current widget, at its offset and zoom. */
        public void inside(List<? extends BaseComponent> widgets) {
            Hit host = parent;
            widgets(widgets, host == null ? 0f : host.ox, host == null ? 0f : host.oy,
                    host == null ? 1f : host.scale);
        }

        public void widgets(List<? extends BaseComponent> widgets, float ox, float oy, float scale) {
            // Walks a copy, so a list that changes during the walk doesn't break the loop.
            for (BaseComponent w : new ArrayList<>(widgets)) add(w, ox, oy, scale);
        }

        private void add(BaseComponent w, float ox, float oy, float s) {
            // A hidden widget is left out with its whole subtree.
            if (w == null || w == skip || !w.visible()) return;
            // A widget seen before keeps its first hit at the top level or when it holds itself;
            // otherwise the nested sighting replaces it.
            Hit before = placed.get(w);
            if (before != null) {
                // An ancestor is always placed already, so this check also ends a cycle where a
                // widget holds itself through its stops.
                if (parent == null || held(w)) return;
                hits.remove(before);
            }
            // Clip to the parent's box; a widget with nothing left is skipped with its subtree.
            int x0 = Math.round(ox + w.x() * s);
            int y0 = Math.round(oy + w.y() * s);
            int x1 = Math.round(ox + (w.x() + w.w()) * s);
            int y1 = Math.round(oy + (w.y() + w.h()) * s);
            Hit up = parent;
            // Top-level widgets keep their full box; only nested ones are cut to their holder.
            if (up != null) {
                x0 = Math.max(x0, up.x0);
                y0 = Math.max(y0, up.y0);
                x1 = Math.min(x1, up.x1);
                y1 = Math.min(y1, up.y1);
                if (x1 <= x0 || y1 <= y0) return;
            }
            Hit hit = new Hit(w, up, x0, y0, x1, y1);
            placed.put(w, hit);
            // Kept for over(), which maps the pointer back through them.
            hit.ox = ox;
            hit.oy = oy;
            hit.scale = s;
            hits.add(hit);
            // Restored below so later siblings hang off the right holder.
            Hit saved = parent;
            parent = hit;
            if (w instanceof ScrollComponent scroll) {
                // Container children are placed at the container's own offset and zoom, unchanged.
                widgets(scroll.children(), ox, oy, s);
            } else if (w instanceof SectionComponent section) {
                widgets(section.children(), ox, oy, s);
            } else if (w instanceof StackComponent stack) {
                widgets(stack.children(), ox, oy, s);
            } else if (w instanceof Host host) {
                host.inspect(this);
            }
            // a widget's stops are walked as its children too
            for (BaseComponent stop : w.stops()) if (stop != w) add(stop, ox, oy, s);
            parent = saved;
        }
    }

    /** Finds the topmost widget under {@code (mx, my)} on {@code panel}, leaving out {@code skip}, or null. */
    public static Found find(PanelComponent panel, int mx, int my, BaseComponent skip) {
        Walk walk = new Walk();
        walk.skip = skip;
        walk.widgets(panel.widgets(), 0f, 0f, 1f);
        List<Hit> hits = walk.hits;
        // later hits sit deeper or on top, so search from the end
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (h.over(mx, my)) {
                List<BaseComponent> up = new ArrayList<>();
                // Holders run from the nearest outwards.
                for (Hit p = h.parent; p != null; p = p.parent) up.add(p.widget);
                return new Found(h.widget, up, h.x0, h.y0, h.x1, h.y1);
            }
        }
        return null;
    }

    /** Queues an overlay with the outlines and the hovered widget's card. */
    public static void queue(Draw d, PanelComponent panel, Theme theme, int mx, int my) {
        // The recording sink is cleared before the overlay draws, so its fills are filed under no
        // widget.
        target = null;
        inks = null;
        List<BaseComponent> widgets = panel.widgets();
        Walk walk = new Walk();
        walk.widgets(widgets, 0f, 0f, 1f);
        List<Hit> hits = walk.hits;
        Hit hot = null;
        for (int i = hits.size() - 1; i >= 0; i--) {
            if (hits.get(i).over(mx, my)) {
                hot = hits.get(i);
                break;
            }
        }
        // Nothing hovered and outlines off leaves nothing to draw.
        if (hot == null && !outlines) return;
        // The overlay needs a widget to hang on; with nothing hovered, outlines hang on the
        // panel's first widget.
        BaseComponent anchor = hot != null ? hot.widget : widgets.isEmpty() ? null : widgets.get(0);
        if (anchor == null) return;
        Hit pick = hot;
        d.overlay(anchor, mx, my, (on, x, y) -> {
            // nested widgets that aren't panel stops get a translucent outline
            if (outlines) {
                for (Hit h : hits)
                    outline(on, h, h.parent != null && !panel.stops().contains(h.widget)
                            ? 0x80FF40C0 : OUTLINE);
            }
            // layout findings inside the panel get their own rectangles
            if (outlines) {
                for (int i = 0; i < LayoutFindings.size(); i++) {
                    if (!LayoutFindings.inPanel(i)) continue;
                    int fx = Math.round(LayoutFindings.box(i, 0)), fy = Math.round(LayoutFindings.box(i, 1));
                    box(on, fx, fy, fx + Math.round(LayoutFindings.box(i, 2)),
                            fy + Math.round(LayoutFindings.box(i, 3)), CUT);
                }
            }
            if (pick != null) {
                outline(on, pick, HOT);
                card(on, panel, theme, pick, x, y);
            }
        }).openWhile(() -> false);
    }

    private static void outline(Draw d, Hit h, int color) {
        box(d, h.x0, h.y0, h.x1, h.y1, color);
    }

    private static void box(Draw d, int x0, int y0, int x1, int y1, int color) {
        // Four one-pixel edges drawn inside the box; x1 and y1 are exclusive.
        d.fill(x0, y0, x1, y0 + 1, color);
        d.fill(x0, y1 - 1, x1, y1, color);
        d.fill(x0, y0, x0 + 1, y1, color);
        d.fill(x1 - 1, y0, x1, y1, color);
    }

    private static void card(Draw d, PanelComponent panel, Theme theme, Hit hit, int mx, int my) {
        BaseComponent w = hit.widget;
        List<String> lines = new ArrayList<>();
        Class<?> type = w.getClass();
        while (type.getSimpleName().isEmpty() && type.getSuperclass() != null) type = type.getSuperclass();
        lines.add(type.getName().replace("dev.jalvatia.minuit.", "")
                .replaceFirst("^(?:widget|theme|draw)\\.", ""));
        lines.add("box " + w.x() + "," + w.y() + " " + w.w() + "x" + w.h());
        boolean stop = panel.stops().contains(w);
        lines.add((stop ? "stop" : "no stop")
                + (panel.cursor() == w ? ", cursor" : "")
                + (panel.focus() == w ? ", focus" : "")
                + (w.active() ? "" : ", inactive"));
        // the widget's own inks, else those of the nearest holder that drew
        Set<Integer> inks = null;
        // Walks up the holders until one recorded inks this frame.
        for (Hit h = hit; h != null && inks == null; h = h.parent) inks = drawn.get(h.widget);
        if (inks == null) {
            // else the inks of a widget that lists this one among its stops
            for (Map.Entry<BaseComponent, Set<Integer>> e : drawn.entrySet())
                if (e.getKey().stops().contains(w)) inks = e.getValue();
        }
        String roles = roles(theme.palette(), inks);
        lines.add(roles.isEmpty() ? "roles: none matched" : "roles: " + roles);
        int width = 0;
        for (String line : lines) width = Math.max(width, d.width(line));
        // Ten pixels per line plus four of padding.
        int height = lines.size() * 10 + 4;
        Box area = panel.overlayArea();
        int x = mx + 12, y = my + 12; // beside the pointer, flipped to the other side
        // Flipped to the pointer's other side when the card would cross the overlay area's right
        // or bottom edge.
        if (x + width + 3 > area.right()) x = mx - 12 - width;         // where it would leave
        if (y - 3 + height > area.bottom()) y = my - 12 - height + 3;  // the overlay area
        // The top-left clamp is applied last, so a card too big for the area keeps its left and
        // top edges 3 pixels inside it.
        x = Math.max(area.x() + 3, x);
        y = Math.max(area.y() + 3, y);
        d.fill(x - 3, y - 3, x + width + 3, y + lines.size() * 10 + 1, 0xE0101018);
        for (int i = 0; i < lines.size(); i++) {
            d.text(lines.get(i), x, y + i * 10, i == 0 ? HOT : 0xFFE0E0E0);
        }
    }

    /** Which palette slots the widget's inks matched, with or without full alpha. */
    private static String roles(dev.jalvatia.minuit.theme.Palette palette, Set<Integer> inks) {
        if (inks == null) return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < ROLES.size(); i++) {
            int role = ROLES.get(i).applyAsInt(palette);
            // A role is also matched by its opaque form: a role of 0x80102030 matches an ink of
            // 0xFF102030.
            if (inks.contains(role) || inks.contains(role | 0xFF000000)) {
                out.append(out.length() == 0 ? "" : " ").append(ROLE_NAMES[i]);
            }
        }
        return out.toString();
    }
}
