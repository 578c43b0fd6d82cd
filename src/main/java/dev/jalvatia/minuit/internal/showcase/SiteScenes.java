/*
 * Builds the showcase's demo scenes by string id and wraps each in a Stage that the host draws and
 * feeds input to. stage(id, theme) switches over the ids it knows and lays out cards or titled
 * scenes with widgets in panel coordinates. Ids it does not handle fall through, in order, to the
 * gallery hook, KitScenes, AppScenes, the home bands and McScenes. A Stage shifts canvas
 * coordinates by dx and dy into panel space and routes input in a fixed order: open popups in its
 * overlay layer first, then the focused part, then parts and panels. values() and restore() carry
 * widget state across fresh builds of the same id, matching widgets by their position in one
 * flattened list.
 */
package dev.jalvatia.minuit.internal.showcase;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.KeyPress;
import dev.jalvatia.minuit.MotionStyle;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.AsyncImage;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.internal.Inspector;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;
import dev.jalvatia.minuit.widget.BaseComponent;
import dev.jalvatia.minuit.widget.ButtonComponent;
import dev.jalvatia.minuit.widget.ColorPickerComponent;
import dev.jalvatia.minuit.widget.DropdownComponent;
import dev.jalvatia.minuit.widget.EmptyStateComponent;
import dev.jalvatia.minuit.widget.GridComponent;
import dev.jalvatia.minuit.widget.ListComponent;
import dev.jalvatia.minuit.widget.MeterComponent;
import dev.jalvatia.minuit.widget.MultiStopToggleComponent;
import dev.jalvatia.minuit.widget.OverlayLayer;
import dev.jalvatia.minuit.widget.PanelComponent;
import dev.jalvatia.minuit.widget.PlayerHeadComponent;
import dev.jalvatia.minuit.widget.ProgressComponent;
import dev.jalvatia.minuit.widget.RadialComponent;
import dev.jalvatia.minuit.widget.ReelComponent;
import dev.jalvatia.minuit.widget.ScrollComponent;
import dev.jalvatia.minuit.widget.SectionComponent;
import dev.jalvatia.minuit.widget.SliderComponent;
import dev.jalvatia.minuit.widget.SpinnerComponent;
import dev.jalvatia.minuit.widget.StepperComponent;
import dev.jalvatia.minuit.widget.TabsComponent;
import dev.jalvatia.minuit.widget.TextFieldComponent;
import dev.jalvatia.minuit.widget.ToggleComponent;
import dev.jalvatia.minuit.widget.ToggleGroupComponent;
import dev.jalvatia.minuit.widget.WaveComponent;
import dev.jalvatia.minuit.widget.WindowComponent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Demo scenes for the component showcase, built by id.
 */
public final class SiteScenes {

    /**
     * Public canvas width; together with H below it gives a 427 by 240 frame.
     */
    public static final int W = 427;
    public static final int H = 240;
    /** Padding around a card on its stage. */
    public static final int PAD = 6;
    /** Words that hand every key back unchanged. */
    public static final Words WORDS = (key, args) -> key;

    /** What a drawn scene exposes to the hosts on top of the draw. */
    public static final class Stage {
        /**
         * The id this stage was built for; away() carries it into the copy it returns.
         */
        public final String id;
        /**
         * Stage size in canvas units; card() sets it to the card size plus PAD on each side.
         */
        public final int w;
        public final int h;
        /**
         * Where the cursor sits on the whole canvas, or off it.
         */
        public final int mx;
        /**
         * Pairs with mx; the builders here use -100 to put the cursor off the canvas.
         */
        public final int my;
        /**
         * Ticks worth advancing before the frame records.
         */
        public final int frames;
        /**
         * Offset from canvas to panel space: drawing pushes a translation by dx and dy, and every
         * input handler subtracts them from canvas coordinates before asking panels or parts.
         */
        final int dx;
        final int dy;
        /**
         * Theme passed to each part's draw; panels carry their own.
         */
        final Theme theme;
        /** Panels, in key order. */
        final List<PanelComponent> panels = new ArrayList<>();
        /** Page parts that pop over every panel, on the canvas. */
        final List<BaseComponent> parts = new ArrayList<>();
        /**
         * Popups over the canvas, above panels and parts.
         */
        private final OverlayLayer layer = new OverlayLayer();
        /**
         * The part that took the last click. Every click a popup does not take clears it, and it
         * gets keys and typed characters before the panels do.
         */
        private BaseComponent focus;

        /**
         * Cursor and frame count are stored exactly as given; panels and parts are attached
         * afterwards through panel() and part().
         */
        public Stage(String id, Theme theme, int w, int h, int dx, int dy, int mx, int my, int frames) {
            this.id = id;
            this.theme = theme;
            this.w = w;
            this.h = h;
            this.dx = dx;
            this.dy = dy;
            this.mx = mx;
            this.my = my;
            this.frames = frames;
        }

        /** A panel registered for tooltips and the shared key order. */
        public Stage panel(PanelComponent panel) {
            panels.add(panel);
            // Gives the panel the whole canvas in its own coordinates so its popups can use all of
            // it. For a bench stage dx is -57, so the box starts at 57,24 in panel space.
            panel.overlayArea(new Box("canvas", -dx, -dy, w, h));
            return this;
        }

        /** A floating page part added over every panel. */
        public Stage part(BaseComponent part) {
            parts.add(part);
            return this;
        }

        /**
         * Draws the scene, then the tooltip under the cursor.
         */
        public void draw(Draw d, int mx, int my) {
            // The body goes first so the tooltip paints over everything, popups included.
            drawBody(d, mx, my);
            // A non-null result means the cursor is over a popup. An empty list there still stops
            // panel and part tips, but nothing is drawn.
            List<String> popupTip = layer.tooltipAt(mx, my);
            if (popupTip != null) {
                if (!popupTip.isEmpty()) d.tooltip(popupTip, mx, layer.tooltipY(mx, my));
                return;
            }
            // Panel-space cursor, used with the translation pushed below.
            int x = mx - dx;
            int y = my - dy;
            // Tooltips are drawn in panel coordinates under this translation. The pop at the end
            // must match the push.
            d.push(dx, dy, 1f);
            for (PanelComponent p : panels) p.drawTooltip(d, x, y);
            for (BaseComponent c : parts) {
                // Parts are asked only when the cursor is over them, but every panel draws its own
                // tooltip without a position gate.
                List<String> tip = c.isOver(x, y) ? c.tooltipAt(x, y) : null;
                if (tip != null && !tip.isEmpty()) d.tooltip(tip, x, y);
            }
            d.pop();
        }

        /**
         * The full scene without tooltips; popups draw over it all.
         */
        public void drawBody(Draw d, int mx, int my) {
            // begin reports whether this call is the outermost draw. Only that call flushes, after
            // the translation is popped, so collected popups draw in canvas coordinates above all
            // panels and parts.
            boolean root = layer.begin(d, true);
            int x = mx - dx;
            int y = my - dy;
            d.push(dx, dy, 1f);
            // Parts are drawn after panels, so a part overlapping a panel paints on top of it.
            for (PanelComponent p : panels) p.draw(d, x, y, 1f);
            for (BaseComponent c : parts) c.draw(d, theme, x, y, 1f);
            d.pop();
            if (root) layer.flush(d, mx, my);
        }

        /**
         * Hands every panel widget and part to the inspector walk. The origin is moved by the
         * stage offset times the scale: with left 10, dx -57 and scale 2, ox is 10 - 114 = -104.
         */
        void inspect(Inspector.Walk walk, float left, float top, float scale) {
            float ox = left + dx * scale;
            float oy = top + dy * scale;
            for (PanelComponent p : panels) walk.widgets(p.widgets(), ox, oy, scale);
            walk.widgets(parts, ox, oy, scale);
        }

        /**
         * The tooltip at a canvas cursor: a popup's first, then the first
         * panel or part that has one.
         */
        public List<String> tooltipAt(double mx, double my) {
            // A popup's answer wins even when it is empty, which hides any tip beneath it.
            List<String> popupTip = layer.tooltipAt(mx, my);
            if (popupTip != null) return popupTip;
            double x = mx - dx;
            double y = my - dy;
            // Both the panel and part cases go through tipOwner, so the same owner decides the
            // text here and the box in tooltipBox.
            Object owner = tipOwner(x, y);
            if (owner instanceof PanelComponent p) return p.tooltipAt(x, y);
            return owner instanceof BaseComponent c ? c.tooltipAt(x, y) : null;
        }

        /**
         * The box a tooltip should keep clear of, in canvas coordinates, with room passed through
         * to the owner. It is null when a popup holds the cursor or nothing has a tip there.
         */
        Box tooltipBox(double mx, double my, boolean room) {
            if (layer.tooltipAt(mx, my) != null) return null;
            double x = mx - dx;
            double y = my - dy;
            Object owner = tipOwner(x, y);
            Box avoid = owner instanceof PanelComponent p ? p.tooltipBox(x, y, room)
                    : owner instanceof BaseComponent c ? c.tooltipBox(x, y, room) : null;
            // The owner answers in panel space; offset moves the box back onto the canvas.
            return avoid == null ? null : avoid.offset(dx, dy);
        }

        /**
         * The first panel with a non-empty tip wins even if a part covers it. Parts are checked
         * afterwards, in add order, and only when the cursor is over them. Returns null when
         * nobody has text.
         */
        private Object tipOwner(double x, double y) {
            for (PanelComponent p : panels) {
                List<String> tip = p.tooltipAt(x, y);
                if (tip != null && !tip.isEmpty()) return p;
            }
            for (BaseComponent c : parts) {
                List<String> tip = c.isOver(x, y) ? c.tooltipAt(x, y) : null;
                if (tip != null && !tip.isEmpty()) return c;
            }
            return null;
        }

        /** Whether a panel holds the cursor, as during a drag. */
        public boolean capturing() {
            // True as soon as any panel reports capturing; parts are not consulted.
            for (PanelComponent p : panels) if (p.capturing()) return true;
            return false;
        }

        /** The stage with the cursor left outside every widget's box. */
        public Stage away() {
            // The copy shares the same panel and part objects but gets a fresh overlay layer and
            // no focus. Its cursor sits at -100,-100. Panels are added directly, not through
            // panel(), so their overlay areas are left as they were.
            Stage out = new Stage(id, theme, w, h, dx, dy, -100, -100, frames);
            out.panels.addAll(panels);
            out.parts.addAll(parts);
            return out;
        }

        /** Advances every panel and part by one tick. */
        public void tick() {
            // Panels tick all their widgets through tickAll, and each part ticks itself.
            panels.forEach(PanelComponent::tickAll);
            parts.forEach(BaseComponent::tick);
        }

        /** Clicks the scene, coordinates on the whole stage. */
        public boolean click(double mx, double my, int button) {
            // An open popup takes the click before anything beneath it.
            if (layer.mouseClicked(mx, my, button)) return true;
            // Everything below the popup layer works in panel space.
            double x = mx - dx;
            double y = my - dy;
            // Focus is dropped before any hit test, so a click that lands on no part leaves
            // nothing focused, even when a panel takes the click.
            if (focus != null) focus.focused(false);
            focus = null;
            // Parts are tested from last to first. The last-added part is drawn on top, so the
            // topmost one under the cursor takes the click and becomes the focus.
            for (int i = parts.size() - 1; i >= 0; i--) {
                BaseComponent c = parts.get(i);
                if (c.mouseClicked(x, y, button)) {
                    focus = c;
                    c.focused(true);
                    return true;
                }
            }
            // Panels are tried in add order, and the first that handles the click ends the search
            // without taking focus.
            for (PanelComponent p : panels) if (p.mouseClicked(x, y, button)) return true;
            return false;
        }

        /** Raw key presses, offered to each panel in turn. */
        public boolean rawKey(KeyPress k) {
            // The first panel that takes the key stops the loop; the popup layer and parts never
            // see raw presses.
            for (PanelComponent p : panels) if (p.rawKey(k)) return true;
            return false;
        }

        /**
         * Every part and panel hears the release wherever the cursor is, so drags that began on
         * them can end off their boxes. The layer gets canvas coordinates; the rest get panel
         * coordinates.
         */
        public void release(double mx, double my, int button) {
            layer.mouseReleased(mx, my, button);
            parts.forEach(c -> c.mouseReleased(mx - dx, my - dy, button));
            panels.forEach(p -> p.mouseReleased(mx - dx, my - dy, button));
        }

        /**
         * Parts and panels all get the drag with no position gate; each decides for itself whether
         * the drag is its own.
         */
        public void drag(double mx, double my, int button, double ddx, double ddy) {
            // A drag a popup takes goes no further.
            if (layer.mouseDragged(mx, my, button, ddx, ddy)) return;
            parts.forEach(c -> c.mouseDragged(mx - dx, my - dy, button, ddx, ddy));
            panels.forEach(p -> p.mouseDragged(mx - dx, my - dy, button, ddx, ddy));
        }

        /** Scrolls the first scrolling part under the pointer, then panel to panel. */
        public boolean scroll(double mx, double my, double amount) {
            // Popups get the wheel first.
            if (layer.mouseScrolled(mx, my, amount)) return true;
            // Parts must be under the cursor and accept the wheel. Panels are not gated by
            // position and are tried in order until one scrolls.
            double x = mx - dx;
            double y = my - dy;
            for (BaseComponent c : parts) {
                if (c.isOver(x, y) && c.mouseScrolled(x, y, amount)) return true;
            }
            for (PanelComponent p : panels) if (p.mouseScrolled(x, y, amount)) return true;
            return false;
        }

        /**
         * The widgets' current values, keyed by index.
         */
        public Map<String, String> values() {
            // Keys are indexes into the flattened widget list. Widgets with no saved value still
            // use up an index, so a fresh scene of the same id lines up again: with a section at 0
            // and two toggles inside it, the toggles are 1 and 2.
            Map<String, String> out = new LinkedHashMap<>();
            List<BaseComponent> all = widgets();
            for (int i = 0; i < all.size(); i++) {
                String v = value(all.get(i));
                if (v != null) out.put(Integer.toString(i), v);
            }
            return out;
        }

        /** Replays {@link #values} onto a fresh scene of the same id. */
        public void restore(Map<String, String> values) {
            // Flattens in the same order values() used. Each widget is set on its own, so a value
            // that fails to parse skips that widget only.
            List<BaseComponent> all = widgets();
            for (int i = 0; i < all.size(); i++) {
                String v = values.get(Integer.toString(i));
                // A bad value, such as text where parseInt expects a number, throws a
                // RuntimeException that is swallowed here.
                if (v != null) try {
                    set(all.get(i), v);
                } catch (RuntimeException ignored) {
                }
            }
        }

        /**
         * Order is each panel's widgets, depth-first, in panel order, then the parts. Both
         * values() and restore() depend on this order staying fixed.
         */
        private List<BaseComponent> widgets() {
            List<BaseComponent> all = new ArrayList<>();
            for (PanelComponent p : panels) p.widgets().forEach(w -> collect(w, all));
            parts.forEach(w -> collect(w, all));
            return all;
        }

        private static void collect(BaseComponent w, List<BaseComponent> all) {
            all.add(w);
            // Only SectionComponent children are walked, depth-first, right after their section.
            if (w instanceof SectionComponent s) s.children().forEach(c -> collect(c, all));
        }

        /**
         * The first matching type decides the form. A toggle group becomes its on indexes joined
         * by commas, such as "0,2", and a dropdown its label, which choose() matches by entry name
         * on restore. Other widgets give null and are left out.
         */
        private static String value(BaseComponent w) {
            if (w instanceof ToggleComponent t) return Boolean.toString(t.value());
            if (w instanceof SliderComponent s) return Integer.toString(s.value());
            if (w instanceof StepperComponent stepper) return Integer.toString(stepper.value());
            if (w instanceof DropdownComponent d) return d.label();
            if (w instanceof TextFieldComponent f) return f.text();
            if (w instanceof ToggleGroupComponent g)
                return g.on().stream().map(String::valueOf).collect(Collectors.joining(","));
            if (w instanceof TabsComponent tabs) return Integer.toString(tabs.index());
            if (w instanceof ColorPickerComponent c) return Integer.toString(c.color());
            return null;
        }

        private static void set(BaseComponent w, String v) {
            // Mirrors value() type by type, parsing the string back; a widget of any other type is
            // left untouched.
            if (w instanceof ToggleComponent t) t.value(Boolean.parseBoolean(v));
            else if (w instanceof SliderComponent s) s.value(Integer.parseInt(v));
            else if (w instanceof StepperComponent stepper) stepper.value(Integer.parseInt(v));
            else if (w instanceof DropdownComponent d) choose(d, v);
            else if (w instanceof TextFieldComponent f) f.setText(v);
            else if (w instanceof ToggleGroupComponent g) {
                // The TreeSet keeps indexes sorted. Empty pieces are skipped because "".split(",")
                // yields one empty string, so a saved "" restores an empty set rather than
                // failing.
                Set<Integer> on = new TreeSet<>();
                for (String n : v.split(",")) if (!n.isEmpty()) on.add(Integer.parseInt(n));
                g.set(on);
            } else if (w instanceof TabsComponent tabs) tabs.select(Integer.parseInt(v));
            else if (w instanceof ColorPickerComponent c) c.setColor(Integer.parseInt(v));
        }

        /**
         * Key presses: an open popup's first, then the focused part's,
         * the panels', the parts', and Escape closes the top popup last.
         */
        public boolean key(InputKey key, boolean shift) {
            // While a popup takes keys it gets them all, and its answer is returned even when
            // false, so nothing beneath it sees the key.
            if (layer.takesKeys()) return layer.keyPressed(key, shift);
            if (focus != null && focus.keyPressed(key, shift)) return true;
            for (PanelComponent p : panels) if (p.keyPressed(key, shift)) return true;
            for (BaseComponent c : parts) if (c.keyPressed(key, shift)) return true;
            // Escape closes the top popup only when nothing else consumed it.
            return key == InputKey.ESCAPE && layer.closeTop();
        }

        /**
         * Moves through the tab stops of the first panel that has any;
         * false past its last stop, or its first with shift.
         */
        public boolean tab(boolean shift) {
            // An open popup that takes keys gets the Tab as well, shift included.
            if (layer.takesKeys()) return layer.keyPressed(InputKey.TAB, shift);
            for (PanelComponent p : panels) {
                List<BaseComponent> stops = p.stops();
                if (stops.isEmpty()) continue;
                // This is -1 when the panel's cursor is on none of its stops; the Tab is then
                // passed on to the panel.
                int at = stops.indexOf(p.cursor());
                // Returning false at the ends lets the host move focus out of the stage. With
                // three stops and the cursor at index 2, a forward Tab returns false. Only the
                // first panel with stops is looked at.
                if (at >= 0 && (shift ? at == 0 : at == stops.size() - 1)) return false;
                return p.keyPressed(InputKey.TAB, shift);
            }
            return false;
        }

        /** Focuses the first or last stop of the first panel that has any. */
        public void enter(boolean fromEnd) {
            for (PanelComponent p : panels) {
                List<BaseComponent> stops = p.stops();
                if (!stops.isEmpty()) {
                    // Used when focus enters the stage: forward entry lands on the first stop, and
                    // fromEnd lands on the last.
                    p.cursorTo(stops.get(fromEnd ? stops.size() - 1 : 0));
                    return;
                }
            }
        }

        /** One typed character, to the focused part first. */
        public boolean typed(int codepoint) {
            // A popup that takes keys swallows characters too. Otherwise the focused part goes
            // first, then panels in order; parts that are not focused never see typed text.
            if (layer.takesKeys()) return layer.charTyped(codepoint);
            if (focus != null && focus.charTyped(codepoint)) return true;
            for (PanelComponent p : panels) if (p.charTyped(codepoint)) return true;
            return false;
        }
    }

    /** A shadowed card panel of fixed size. */
    public static class Card extends PanelComponent {
        /**
         * Card size, which card() also reads to size the stage.
         */
        final int cw, ch;

        public Card(Theme theme, int w, int h) {
            // The card sits PAD in from its stage's top-left, and card() adds the other PAD, so a
            // 180-wide card gets a 192-wide stage.
            super(theme, WORDS, PAD, PAD);
            cw = w;
            ch = h;
        }

        @Override
        public int width() {
            return cw;
        }

        @Override
        public int height() {
            return ch;
        }

        public Box place(int x, int y, int w, int h) {
            // Passes a cell box in card coordinates to the panel's at, and the widgets here are
            // built on what it returns.
            return at(new Box("cell", x, y, w, h));
        }

        public <T extends BaseComponent> T put(T widget) {
            return add(widget);
        }

        public void show(BaseComponent popup) {
            // Dropdowns built here receive this as their popup sink through c::show, which stores
            // the popup in the panel's overlay field.
            overlay = popup;
        }

        @Override
        protected void drawBackground(Draw d, int mx, int my) {
            // The shadow is drawn 2 down and right before the panel, so only its right and bottom
            // edges show past the card.
            theme.frame().shadow(d, theme.palette(), left + 2, top + 2, cw, ch, theme.palette().shadow());
            theme.frame().panel(d, theme.palette(), left, top, cw, ch);
        }
    }

    /** A fixed-size panel, framed and titled only when it has a title. */
    public static class Plain extends PanelComponent {
        /**
         * Fixed size, returned by width() and height(); left and top go to the panel itself.
         */
        final int pw, ph;
        final String title;

        public Plain(Theme theme, int left, int top, int w, int h, String title) {
            super(theme, WORDS, left, top);
            pw = w;
            ph = h;
            this.title = title;
        }

        @Override
        public int width() {
            return pw;
        }

        @Override
        public int height() {
            return ph;
        }

        @Override
        protected void drawBackground(Draw d, int mx, int my) {
            // An untitled Plain draws no background at all, which the window demos use for content
            // that sits inside a window frame.
            if (title != null) {
                theme.frame().shadow(d, theme.palette(), left + 2, top + 2, pw, ph, theme.palette().shadow());
                theme.frame().panel(d, theme.palette(), left, top, pw, ph);
                d.text(title, left + 8, top + 8, theme.palette().text());
            }
        }
    }

    /**
     * Offsets are zero because the card already places itself PAD in. The cursor starts off
     * canvas, and 6 frames advance before recording.
     */
    private static Stage card(String id, Theme t, Card c) {
        // The card plus padding on each side.
        return new Stage(id, t, c.cw + PAD * 2, c.ch + PAD * 2, 0, 0, -100, -100, 6).panel(c);
    }

    /**
     * A scene on its own padded stage; a negative cursor position leaves
     * the cursor off it.
     */
    private static Stage bench(String id, Theme t, PanelComponent scene, int mxRel, int myRel) {
        // A Scene places itself at 63,30. The stage offset of -(63-PAD),-(30-PAD) brings it to
        // PAD,PAD. For mxRel 60 the stage cursor is 66, which is panel x 123, 60 into the scene. A
        // negative mxRel gives -157, which maps back to panel x -100, off every widget.
        int left = 63 - PAD, top = 30 - PAD;
        // The height comes from a Scene's h, which its builder may have lowered; any other panel
        // is taken as 180 tall.
        int h = scene instanceof Scene s ? s.h : 180;
        return new Stage(id, t, 300 + PAD * 2, h + PAD * 2, -left, -top, mxRel < 0 ? -100 - left : PAD + mxRel,
                myRel < 0 ? -100 - top : PAD + myRel, 6).panel(scene);
    }

    /** The stage for an id, standing in the world. */
    public static Stage stage(String id, Theme t) {
        // Shorthand for the world-standing variant; the flag only reaches AppScenes.
        return stage(id, t, true);
    }

    public static Stage stage(String id, Theme t, boolean standInWorld) {
        // Each case builds fresh widgets, so every call returns an independent scene.
        switch (id) {
            // -- overview matrix --
            case "button/roles":
                // The cursor goes 60,34 into the roles scene, on the first column of buttons.
                return bench(id, t, rolesScene(t), 60, 34);
            case "button/fill":
                return ScreenScenes.buttons(id, t);
            case "worldtag/near":
                return ScreenScenes.tagsCard(id, t);
            case "slots/display":
                return bench(id, t, SlotScenes.slotsScene(t), -1, -1);
            case "slots/hud":
                return bench(id, t, SlotScenes.hudScene(t), -1, -1);
            case "button/tooltip":
                // A cursor at 126,42 rests on the "Hover me" button, whose box spans x 12 to 132
                // and y 28 to 44, so its tooltip shows.
                return bench(id, t, tooltipScene(t), 126, 42);
            case "toggle/states": {
                Card c = new Card(t, 180, 62);
                c.put(new ToggleComponent(c.place(10, 10, 160, 12), "Notifications", true, v -> {}));
                c.put(new ToggleComponent(c.place(10, 28, 160, 12), "Show coordinates", false, v -> {}));
                ToggleComponent off = c.put(new ToggleComponent(c.place(10, 44, 160, 12), "Auto-save", true, v -> {}));
                // The disabled toggle stays on, so the demo shows the on-and-disabled look.
                off.active(false);
                return card(id, t, c);
            }
            case "multistop/states": {
                Card c = new Card(t, 180, 72);
                // A null icon leaves the middle stop without one, next to the two end icons.
                c.put(new MultiStopToggleComponent(c.place(10, 6, 160, 15), "Mode", 3, 0, v -> {}).icons(Icon.SUN, null, Icon.MOON));
                c.put(new MultiStopToggleComponent(c.place(10, 23, 160, 15), "Auto-save", 3, 1, v -> {}).icons(Icon.CLOSE, Icon.REFRESH, Icon.CHECK));
                c.put(new MultiStopToggleComponent(c.place(10, 40, 160, 12), "Render distance", 5, 2, v -> {}));
                MultiStopToggleComponent off = c.put(new MultiStopToggleComponent(c.place(10, 55, 160, 12), "Sync", 2, 1, v -> {}));
                off.active(false);
                return card(id, t, c);
            }
            case "slider/values": {
                Card c = new Card(t, 180, 50);
                c.put(new SliderComponent(c.place(10, 10, 160, 12), 0, 100, 25, v -> {}));
                c.put(new SliderComponent(c.place(10, 28, 160, 12), 0, 8, 6, v -> {}));
                return card(id, t, c);
            }
            case "dropdown/open": {
                // Height is the 29 above the list, the full menu's list height for DROPDOWN_LINES,
                // and 8 below, so the opened list fits inside the card.
                Card c = new Card(t, 180, 29 + DropdownComponent.listHeight(t.frame(), DROPDOWN_LINES) + 8);
                DropdownComponent d = dropdown(c, 180);
                // Opened at build time so the recorded frame shows the menu down.
                d.open();
                return card(id, t, c);
            }
            case "textfield/states":
                return bench(id, t, fieldScene(t), -1, -1);
            case "tabs/rows":
                return bench(id, t, tabsScene(t), 40, 34);
            case "toggle-group/rows": {
                Card c = new Card(t, 200, 50);
                c.put(new ToggleGroupComponent(c.place(10, 8, 120, 16), List.of("Left", "Center", "Right"), ToggleGroupComponent.Mode.SINGLE, Set.of(1), on -> {}).required(true));
                c.put(new ToggleGroupComponent(c.place(10, 28, 180, 16), List.of("Bold", "Italic", "Underline"), ToggleGroupComponent.Mode.MULTIPLE, Set.of(0, 1), on -> {}).disabled(2, true));
                return card(id, t, c);
            }
            case "list/rows": {
                Card c = new Card(t, 180, 100);
                // Rows are 14 high and painted by row(); the 84-high box shows six of the eight
                // names at once.
                ListComponent<String> list = c.put(new ListComponent<>(c.place(8, 8, 164, 84), 14, SiteScenes::row, s -> {}));
                list.setItems(List.of("Alex", "Steve", "Zuri", "Makena", "Kai", "Noor", "Sunny", "Ari"));
                // Selection is by item value, so the highlight follows "Zuri" wherever it sits in
                // the list.
                list.selected("Zuri");
                return card(id, t, c);
            }
            case "progress/states": {
                Card c = new Card(t, 180, 52);
                ProgressComponent a = c.put(new ProgressComponent(c.place(10, 10, 160, 8)));
                a.fraction(0.3f);
                ProgressComponent b = c.put(new ProgressComponent(c.place(10, 22, 160, 8)));
                b.fraction(0.8f);
                // This third bar gets no fraction call, so it shows the component's default state.
                c.put(new ProgressComponent(c.place(10, 34, 160, 8)));
                return card(id, t, c);
            }
            case "empty/states": {
                Card c = new Card(t, 260, 100);
                c.put(new EmptyStateComponent(c.place(6, 6, 124, 88), "No waypoints").icon(Icon.FOLDER).text("Mark a place to come back to it.").action("Add waypoint", () -> {}));
                c.put(new EmptyStateComponent(c.place(130, 6, 124, 88), "No results").icon(ItemView.of("minecraft:compass")).text("Try another word."));
                return card(id, t, c);
            }
            case "spinner/ring": {
                Card c = new Card(t, 90, 40);
                // Three sizes; only the smallest has motion turned off below.
                c.put(new SpinnerComponent(c.place(10, 8, 24, 24)));
                c.put(new SpinnerComponent(c.place(46, 12, 16, 16)));
                SpinnerComponent still = c.put(new SpinnerComponent(c.place(70, 14, 12, 12)));
                // With MotionStyle.NONE the last spinner is the still variant.
                still.motionStyle(MotionStyle.NONE);
                return card(id, t, c);
            }
            case "meter/levels": {
                // A simulated voice level feeds the meter, and its mapped
                // position feeds the wave, every frame.
                MeterComponent[] meter = new MeterComponent[1];
                WaveComponent[] wave = new WaveComponent[1];
                // The meter and wave are fed inside the card's own background draw, so they update
                // every frame before anything else paints. One-element arrays let the anonymous
                // class see widgets assigned after it is built; both are set before any draw.
                Card c = new Card(t, 180, 40) {
                    @Override protected void drawBackground(Draw d, int mx, int my) {
                        // One clock reading drives both the simulated level and the meter's
                        // timing, so they stay in step.
                        long now = BaseComponent.clock().getAsLong();
                        double rms = voiceRms(now);
                        meter[0].level(rms, VOICE_GATE_RMS, now);
                        // The wave is fed the meter's mapped position for the same level, not the
                        // raw value.
                        wave[0].level(MeterComponent.position(rms));
                        super.drawBackground(d, mx, my);
                    }
                };
                meter[0] = c.put(new MeterComponent(c.place(10, 10, 160, 8)));
                meter[0].live(true);
                wave[0] = c.put(new WaveComponent(c.place(10, 22, 160, 10)));
                wave[0].live(true);
                return card(id, t, c);
            }
            case "panel/sections": {
                Card c = new Card(t, 180, 80) {
                    @Override protected void drawBackground(Draw d, int mx, int my) {
                        super.drawBackground(d, mx, my);
                        Palette p = theme.palette();
                        d.text("Panel", left + 10, top + 10, p.text());
                        // The section frame is drawn into the background, so this card holds no
                        // widgets at all.
                        theme.frame().section(d, p, left + 10, top + 24, 160, 46);
                        d.text("A section card", left + 16, top + 30, p.textSoft());
                        d.text("Faint hint text", left + 16, top + 42, p.textFaint());
                    }
                };
                return card(id, t, c);
            }
            case "scroll/rows":
                // The cursor at 120,70 falls inside the scroll box, so wheel input and hover land
                // on its rows.
                return bench(id, t, scrollScene(t), 120, 70);
            case "grid/cards":
                return bench(id, t, gridScene(t), 140, 50);
            case "section/open-shut":
                return bench(id, t, sectionScene(t), -1, -1);
            case "window/tools": {
                // The floating tool window, added as a page part.
                PanelComponent content = new Plain(t, 0, 0, 150, 70, null) {
                    {
                        // Instance initializer: the content panel fills itself as it is
                        // constructed.
                        add(new SliderComponent(new Box("s", 6, 8, 130, 14), 0, 100, 40, v -> {}));
                        add(new ToggleComponent(new Box("t", 6, 30, 130, 14), "Snap to grid", true, v -> {}));
                    }
                };
                // The static counter gives each built window a distinct id for the life of the
                // process. The zero-size box gives only the window's position.
                WindowComponent win = new WindowComponent("minuit_demo:window/" + (windows++), content, new Box("w", 6, 6, 0, 0)).title("Builder tools");
                // Built as a part rather than a panel, so the window goes through the parts' draw
                // and click paths. Only 1 frame is advanced before recording.
                return new Stage(id, t, 160 + PAD * 2, 98 + PAD * 2, 0, 0, -100, -100, 1).part(win);
            }
            case "radial/wheel": {
                // The wheel shown open and undimmed, over the whole canvas.
                RadialComponent<String> wheel = RadialComponent.<String>builder(
                                new Box("screen", 0, 0, 330, 230), 70)
                        .slot(40, 20)
                        .page("Actions", List.of("Delete", "Lock", "Back", "Warn", "Stop", "Reload", "Play", "Folder"))
                        .page("Links", List.of("Download", "Web", "Report"))
                        .page("Look", List.of("Colours", "Light", "Dark"))
                        .label(s -> s)
                        .icon(s -> QUICK.get(s).glyph())
                        .centerLabel(() -> "Cancel")
                        .dim(false)
                        .build();
                // Twelve rows of vertical offset drop the wheel below the stage top. The cursor
                // starts at 205,167 on the canvas rather than off it.
                return new Stage(id, t, 330, 230 + PAD * 2, 0, PAD * 2, 205, 167, 1).part(wheel);
            }
            case "reel/cards": {
                // Clicking the reel spins it too, as does the button below.
                ReelComponent<String> reel = new ReelComponent<>(new Box("reel", PAD, PAD, 288, 80), MAPS, s -> s) {
                    // A left click inside the reel starts a spin if one is not already running and
                    // is consumed either way; any other click returns false.
                    @Override public boolean mouseClicked(double mx, double my, int button) {
                        if (button == 0 && isOver(mx, my)) {
                            if (!spinning()) spin(new Random());
                            return true;
                        }
                        return false;
                    }
                }.image(s -> thumbs.apply(s));
                ButtonComponent spin = new ButtonComponent(new Box("spin", PAD + 112, PAD + 86, 64, 16), "Spin", () -> {
                    if (!reel.spinning()) reel.spin(new Random());
                }).role(ButtonComponent.Role.PRIMARY);
                // Height is 80 for the reel, 2 PAD, 16 for the button and a 6 gap: 114.
                return new Stage(id, t, 300, 80 + PAD * 2 + 16 + 6, 0, 0, -100, -100, 1).part(reel).part(spin);
            }
            case "colorpicker/alpha": {
                // A colour picker with an alpha strip and recent swatches.
                Plain p = new Plain(t, 6, 6, 140, 170, "Colour");
                // Starts on a colour with partial alpha. The recent swatches go in an ArrayList, a
                // mutable list, rather than the fixed List.of result.
                ColorPickerComponent picker = new ColorPickerComponent(new Box("picker", 26, 30, 0, 0), 0xC06699CC, color -> {})
                        .alpha(true)
                        .recent(new ArrayList<>(List.of(
                                0xFFE04040, 0xFF40A0E0, 0xFF60C060, 0xFFFFD040, 0xFF8040C0)));
                // The cursor starts at the canvas corner, 0,0, rather than off it.
                return new Stage(id, t, 140 + PAD * 2, 170 + PAD * 2, 0, 0, 0, 0, 1).panel(p).part(picker);
            }
            default: {
                // Lookup order matters when an id appears in more than one set: the gallery hook
                // first, then KitScenes, AppScenes, the home bands, and finally McScenes for
                // anything left.
                if (GALLERY.contains(id)) return gallery.apply(id, t);
                if (KitScenes.IDS.contains(id)) return KitScenes.stage(id, t);
                if (AppScenes.IDS.contains(id)) return AppScenes.stage(id, t, standInWorld);
                // -- home canvas bands --
                Stage h = home(id, t);
                if (h != null) return h;
                // -- composed world pieces --
                return McScenes.stage(id, t);
            }
        }
    }

    // -------- home canvas bands --------

    /** The home page's band ids. */
    public static final List<String> HOME = List.of("home/settings", "home/notifications", "home/confirm", "home/create", "home/team",
            "home/tabs", "home/stepper", "home/view", "home/progress", "home/vote", "home/color", "home/radial", "home/window");
    /** The composed bands' one width. */
    public static final int HW = 160;

    /** Head skins for {@link #PLAYERS}, in the same order. */
    public static final List<AsyncImage> HEADS = List.of(skin("Alex"), skin("Noor"), skin("Kai"));
    /** The roster page's players, one source for names and heads. */
    public static final String[] PLAYERS = {"Alex", "Noor", "Kai"};

    /** A card with a title line and wrapped text lines, the composed bands' frame. */
    public static class Titled extends Card {
        /**
         * Title drawn at 10,10; wrapped text lines start 14 below it.
         */
        final String title;
        final List<String> lines;

        public Titled(Theme theme, int h, String title, String... lines) {
            // Every home band is HW wide and only its height varies.
            super(theme, HW, h);
            this.title = title;
            this.lines = List.of(lines);
        }

        @Override
        protected void drawBackground(Draw d, int mx, int my) {
            super.drawBackground(d, mx, my);
            Palette p = theme.palette();
            d.text(title, left + 10, top + 10, p.text());
            int row = 0;
            // One row counter runs across all lines, so each wrapped piece of every line stacks 11
            // below the last, starting at top + 24.
            for (String line : lines) for (String part : d.wrap(line, HW - 20)) d.text(part, left + 10, top + 24 + row++ * 11, p.textSoft());
        }
    }

    /** A progress bar that creeps, wrapping back to empty at full. */
    static final class Loading extends ProgressComponent {
        /**
         * The start fraction is set at build time; each tick then moves it on.
         */
        Loading(Box box, float from) {
            super(box);
            fraction(from);
        }

        @Override
        public void tick() {
            super.tick();
            // Each tick adds 0.02, clamped at 1. From 0.98 it reaches 1, and the next tick drops
            // it to 0, so the bar shows full for exactly one tick before restarting.
            fraction(fraction() >= 1f ? 0f : Math.min(1f, fraction() + 0.02f));
        }
    }

    /**
     * The dropdown's popup opens at PAD + x across w and goes to the card through show. The entry
     * matching label starts SELECTED, and each entry's action calls choose with its own name.
     */
    static DropdownComponent pick(Card c, int x, int y, int w, String label, String header, String... options) {
        DropdownComponent d = c.put(new DropdownComponent(c.place(x, y, w, 14), label, PAD + x, w, c::show));
        List<DropdownComponent.Line> lines = new ArrayList<>();
        lines.add(new DropdownComponent.Header(header));
        for (String o : options) {
            lines.add(new DropdownComponent.Entry(o, "", "", "",
                    o.equals(label) ? DropdownComponent.State.SELECTED : DropdownComponent.State.SELECTABLE,
                    -1, List.of(), () -> choose(d, o)));
        }
        d.lines(lines);
        return d;
    }

    /**
     * Sets the label, then rebuilds the lines so only the chosen name is SELECTED. Headers and
     * entries in other states, such as DISABLED, are copied unchanged. Choosing "Easy" while
     * "Normal" is selected turns Normal SELECTABLE and Easy SELECTED.
     */
    static void choose(DropdownComponent d, String option) {
        d.label(option);
        List<DropdownComponent.Line> lines = new ArrayList<>();
        for (DropdownComponent.Line l : d.lines()) {
            // Only entries in the two selectable states are rebuilt, with all their other fields
            // carried over.
            if (l instanceof DropdownComponent.Entry e
                    && (e.state() == DropdownComponent.State.SELECTED || e.state() == DropdownComponent.State.SELECTABLE)) {
                l = new DropdownComponent.Entry(e.name(), e.detail(), e.size(), e.ram(),
                        e.name().equals(option) ? DropdownComponent.State.SELECTED : DropdownComponent.State.SELECTABLE,
                        e.fraction(), e.tooltip(), e.action());
            }
            lines.add(l);
        }
        d.lines(lines);
    }

    /** The home canvas bands; null for other ids. */
    public static Stage home(String id, Theme t) {
        // Returns null for any id outside this switch so stage() can try McScenes next.
        switch (id) {
            case "home/settings": {
                Titled c = new Titled(t, 128, "Settings");
                c.put(new ToggleComponent(c.place(10, 26, 140, 12), "Auto-save", true, v -> {}));
                c.put(new ToggleComponent(c.place(10, 42, 140, 12), "Show hints", false, v -> {}));
                c.put(new SliderComponent(c.place(10, 60, 140, 12), 0, 100, 70, v -> {}));
                pick(c, 10, 80, 140, "Normal", "Difficulty", "Peaceful", "Easy", "Normal", "Hard");
                c.put(new ButtonComponent(c.place(10, 104, 64, 16), "Done", () -> {}).role(ButtonComponent.Role.PRIMARY));
                return card(id, t, c);
            }
            case "home/notifications": {
                Titled c = new Titled(t, 104, "Notifications", "Choose what pings you.");
                c.put(new ToggleComponent(c.place(10, 40, 140, 12), "Messages", true, v -> {}));
                c.put(new ToggleComponent(c.place(10, 56, 140, 12), "Mentions", true, v -> {}));
                c.put(new ToggleComponent(c.place(10, 72, 140, 12), "Updates", false, v -> {}));
                ToggleComponent off = c.put(new ToggleComponent(c.place(10, 88, 140, 12), "Sounds", false, v -> {}));
                off.active(false);
                return card(id, t, c);
            }
            case "home/confirm": {
                Titled c = new Titled(t, 76, "Delete this world?", "This cannot be undone.");
                c.put(new ButtonComponent(c.place(10, 50, 66, 16), "Cancel", () -> {}));
                c.put(new ButtonComponent(c.place(84, 50, 66, 16), "Delete", () -> {}).role(ButtonComponent.Role.DESTRUCTIVE));
                return card(id, t, c);
            }
            case "home/create": {
                Titled c = new Titled(t, 106, "New item");
                c.put(new TextFieldComponent(c.place(10, 26, 140, 16), "", s -> {}).placeholder("Name"));
                c.put(new TextFieldComponent(c.place(10, 48, 140, 16), "", s -> {}).placeholder("Description"));
                c.put(new ButtonComponent(c.place(10, 78, 64, 16), "Cancel", () -> {}));
                c.put(new ButtonComponent(c.place(86, 78, 64, 16), "Save", () -> {}).role(ButtonComponent.Role.PRIMARY));
                return card(id, t, c);
            }
            case "home/team": {
                // A status dropdown per player row.
                String[] names = PLAYERS;
                Titled c = new Titled(t, 100, "Online players") {
                    @Override protected void drawBackground(Draw d, int mx, int my) {
                        super.drawBackground(d, mx, my);
                        for (int i = 0; i < names.length; i++) {
                            // Rows are 22 apart from top + 26; the status dropdowns below use the
                            // same spacing, so each sits beside its player.
                            int y = top + 26 + i * 22;
                            PlayerHeadComponent.draw(d, theme.palette(), HEADS.get(i), left + 10, y, 14);
                            d.text(d.cut(names[i], 50), left + 30, y + 3, theme.palette().text());
                        }
                    }
                };
                String[] roles = {"Playing", "Away", "Building"};
                // Each row gets its own dropdown with all three statuses, preselected to that
                // row's entry: Playing, Away, then Building.
                for (int i = 0; i < roles.length; i++) pick(c, 84, 26 + i * 22, 66, roles[i], "Status", roles);
                return card(id, t, c);
            }
            case "home/tabs": {
                Titled c = new Titled(t, 84, "Options");
                c.put(new TabsComponent(c.place(10, 24, 140, 14), List.of("General", "Display", "Controls"), 0, i -> {}));
                c.put(new ToggleComponent(c.place(10, 46, 140, 12), "Subtitles", true, v -> {}));
                c.put(new ToggleComponent(c.place(10, 62, 140, 12), "Fast mode", false, v -> {}));
                return card(id, t, c);
            }
            case "home/stepper": {
                Titled c = new Titled(t, 76, "Quantity", "How many to craft.");
                c.put(new StepperComponent(c.place(10, 44, 80, 16), 1, 64, 16, v -> {}));
                c.put(new ButtonComponent(c.place(98, 44, 52, 16), "Craft", () -> {}).role(ButtonComponent.Role.PRIMARY));
                return card(id, t, c);
            }
            case "home/view": {
                Titled c = new Titled(t, 80, "View");
                c.put(new ToggleGroupComponent(c.place(10, 24, 140, 16), List.of("List", "Grid", "Map"), ToggleGroupComponent.Mode.SINGLE, Set.of(1), on -> {}).required(true));
                c.put(new ToggleGroupComponent(c.place(10, 50, 140, 16), List.of("Name", "Date", "Size"), ToggleGroupComponent.Mode.SINGLE, Set.of(0), on -> {}).required(true));
                return card(id, t, c);
            }
            case "home/progress": {
                Titled c = new Titled(t, 92, "Downloading", "world.zip", "", "", "textures.zip");
                // The two bars start at different fractions so they creep out of step.
                c.put(new Loading(c.place(10, 38, 140, 8), 0.45f));
                c.put(new Loading(c.place(10, 71, 140, 8), 0.8f));
                return card(id, t, c);
            }
            case "home/vote": {
                Titled c = new Titled(t, 120, "Vote for the next map");
                // Built on a raw Box rather than place() and added to the stage as a part, so it
                // goes through the parts' draw and input paths and draws above the card's widgets.
                ReelComponent<String> reel = new ReelComponent<>(new Box("reel", 10, 28, 152, 70), MAPS, s -> s).card(72, 58, 4).image(s -> thumbs.apply(s));
                // This button calls spin whether or not the reel is already spinning.
                c.put(new ButtonComponent(c.place(48, 98, 64, 16), "Spin", () -> reel.spin(new Random())).role(ButtonComponent.Role.PRIMARY));
                return card(id, t, c).part(reel);
            }
            case "home/color": {
                Titled c = new Titled(t, 146, "Team colour");
                ColorPickerComponent picker = new ColorPickerComponent(
                        new Box("picker", 36, 30, 0, 0), 0xFF40A0E0, v -> {})
                        .recent(new ArrayList<>(List.of(0xFFE04040, 0xFF60C060, 0xFFFFD040, 0xFF8040C0)))
                        .recentRows(1);
                // The picker is a stage part on a raw box, like the vote reel, not a widget of the
                // card.
                return card(id, t, c).part(picker);
            }
            case "home/radial": {
                int w = 172;
                RadialComponent<String> wheel = RadialComponent.<String>builder(new Box("screen", 0, 0, w, 160), 54)
                        .slot(34, 18)
                        .page("Quick menu", List.of("Delete", "Lock", "Back", "Warn", "Reload", "Stop"))
                        .label(s -> s).icon(s -> QUICK.get(s).glyph()).centerLabel(() -> "Close").dim(false)
                        .build();
                // The cursor starts at 116,50, right of the wheel's middle and high on it, so the
                // demo shows a hovered slot.
                return new Stage(id, t, w, 160, 0, 0, w / 2 + 30, 50, 1).part(wheel);
            }
            case "home/window": {
                PanelComponent content = new Plain(t, 0, 0, 152, 64, null) {
                    {
                        add(new ToggleGroupComponent(new Box("tools", 6, 6, 140, 16), List.of("Pen", "Fill", "Pick"), ToggleGroupComponent.Mode.SINGLE, Set.of(0), on -> {}).required(true));
                        add(new SliderComponent(new Box("size", 6, 28, 140, 12), 1, 16, 4, v -> {}));
                        add(new ToggleComponent(new Box("grid", 6, 46, 140, 12), "Grid", true, v -> {}));
                    }
                };
                WindowComponent win = new WindowComponent("minuit_demo:window/" + (windows++), content, new Box("w", 6, 10, 0, 0)).title("Tools");
                return new Stage(id, t, 160 + PAD * 2, 100 + PAD * 2, 0, 0, -100, -100, 1).part(win);
            }
            default:
                return null;
        }
    }

    static DropdownComponent dropdown(Card c, int width) {
        // The popup starts at 10 + PAD, matching the field's x, and spans width - 20, so a 180
        // card gives a 160-wide menu.
        DropdownComponent d = c.put(new DropdownComponent(c.place(10, 10, 160, 14), "Normal", 10 + PAD, width - 20, c::show));
        d.lines(DROPDOWN_LINES);
        return d;
    }

    /** The difficulty menu of the dropdown demo. */
    static final List<DropdownComponent.Line> DROPDOWN_LINES = List.of(
            new DropdownComponent.Header("Difficulty"),
            entry("Peaceful", DropdownComponent.State.SELECTABLE),
            entry("Easy", DropdownComponent.State.SELECTABLE),
            entry("Normal", DropdownComponent.State.SELECTED),
            entry("Hard", DropdownComponent.State.DISABLED));

    /**
     * The gate level the meter demo passes with each simulated level.
     */
    static final double VOICE_GATE_RMS = 900;

    /**
     * One list row: the name, on a highlight when selected.
     */
    static void row(Draw d, Theme theme, String name, Box row, boolean hovered, boolean selected) {
        // Row renderer handed to the list; hovered is not used.
        Palette p = theme.palette();
        if (selected) {
            // The highlight reaches 2 past each side and is inset 1 top and bottom, with a corner
            // of at least 2 even for square themes.
            Shapes.rounded(d, row.x() - 2, row.y() + 1, row.w() + 4, row.h() - 2,
                    Math.max(2, theme.frame().corner()), p.primary());
        }
        // Selected text takes a colour that reads against the primary fill; otherwise the normal
        // text colour is used.
        d.textFit(name, row.x() + 4, row.y() + 3, row.w() - 8,
                selected ? Shapes.textFor(p, p.primaryText(), p.primary()) : p.text());
    }

    /** The fixed-width, titled panel the benched scenes ride. */
    public static final class Scene extends PanelComponent {
        /**
         * Public and mutable: builders set it after laying out their widgets, and bench() reads it
         * to size the stage.
         */
        final String title;
        public int h = 180;

        public Scene(Theme theme, String title) {
            // The fixed 63,30 origin is the position bench() relies on to put the scene at PAD.
            super(theme, WORDS, 63, 30);
            this.title = title;
        }

        @Override
        public int width() {
            return 300;
        }

        @Override
        public int height() {
            return h;
        }

        public Box place(int x, int y, int w, int h) {
            return at(new Box("cell", x, y, w, h));
        }

        public <T extends BaseComponent> T put(T widget) {
            return add(widget);
        }

        public void show(BaseComponent popup) {
            overlay = popup;
        }

        public void back(Runnable back) {
            // Passes the callback to the panel's addBack.
            addBack(back);
        }

        @Override
        public List<Box> textBoxes() {
            // Adds the title's box, the same one drawBackground draws the title in, to the
            // inherited text boxes.
            List<Box> boxes = new ArrayList<>(super.textBoxes());
            boxes.add(place(12, 10, 276, 10));
            return boxes;
        }

        @Override
        protected void drawBackground(Draw d, int mx, int my) {
            Palette p = theme.palette();
            // Unlike Card, no shadow is drawn, only the panel frame.
            theme.frame().panel(d, p, left, top, 300, h);
            d.textIn(title, place(12, 10, 276, 10), p.text());
        }
    }

    /** Two rows of tabs. */
    public static Scene tabsScene(Theme theme) {
        Scene s = new Scene(theme, "Tabs");
        // The top row starts on its second tab, index 1.
        s.put(new TabsComponent(s.place(12, 28, 276, 14), List.of("General", "Display", "Controls"), 1, i -> {}));
        s.put(new TabsComponent(s.place(12, 60, 180, 14), List.of("Singleplayer", "Multiplayer"), 0, i -> {}));
        // Height cut to 86 to fit the two rows.
        s.h = 86;
        return s;
    }

    /** Text fields: the placeholder, an edited value, an overflowing one and an unfocused one. */
    public static Scene fieldScene(Theme theme) {
        Scene s = new Scene(theme, "Text field");
        s.put(new TextFieldComponent(s.place(12, 28, 276, 16), "", t -> {}).placeholder("Search..."));
        // A click focuses the field, then characters and arrow keys land
        // as they would live.
        TextFieldComponent typed = s.put(new TextFieldComponent(s.place(12, 52, 276, 16), "", t -> {}));
        // The click goes through the panel, 5 into the field, so the field gets focus before
        // typing; without it the characters below would reach no field.
        s.mouseClicked(typed.x() + 5, typed.y() + 5, 0);
        type(s, "Hello world");
        // Five LEFT presses with the shift flag set, starting from the end of "Hello world".
        for (int i = 0; i < 5; i++) s.keyPressed(InputKey.LEFT, true);
        // Text longer than the field.
        s.put(new TextFieldComponent(s.place(12, 76, 140, 16), "A sentence much longer than the field it is typed in", t -> {}));
        s.put(new TextFieldComponent(s.place(12, 100, 140, 16), "Not focused, kept", t -> {}));
        // The last field ends at 116, so 124 leaves an 8 margin.
        s.h = 124;
        return s;
    }

    /** A scrolling layer: content traveling through a plate too short to hold it. */
    public static Scene scrollScene(Theme theme) {
        Scene s = new Scene(theme, "Scroll");
        // The rows below run from 32 to 244 (the 12th row starts at 32 + 11 * 18 = 230, 14 high),
        // well past the box's 28 to 168, so the content overflows.
        ScrollComponent scroll = s.put(new ScrollComponent(s.place(12, 28, 276, 140)));
        for (int i = 0; i < 12; i++) {
            Box row = s.place(16, 32 + i * 18, 250, 14);
            if (i % 2 == 0) {
                scroll.add(new ButtonComponent(row, "Button " + (i + 1), () -> {}));
            } else {
                // Odd rows are toggles, and i % 4 == 1 turns on rows 1, 5 and 9.
                scroll.add(new ToggleComponent(row, "Toggle " + (i + 1), i % 4 == 1, v -> {}));
            }
        }
        // The scroll offset is set only after all rows exist.
        scroll.setScroll(38); // scrolled part way down
        return s;
    }

    /** A button with a tooltip and one without. */
    public static Scene tooltipScene(Theme theme) {
        Scene s = new Scene(theme, "Tooltip");
        s.put(new ButtonComponent(s.place(12, 28, 120, 16), "Hover me", () -> {})
                .tooltip("Render distance", "Chunks drawn around you. Higher values cost more frames."));
        s.put(new ButtonComponent(s.place(140, 28, 120, 16), "No tip", () -> {}));
        s.h = 96;
        return s;
    }

    /** Every button role, enabled and disabled, plus a plain and a selected button. */
    public static Scene rolesScene(Theme theme) {
        Scene s = new Scene(theme, "Button roles");
        // names is paired with Role.values() by position.
        ButtonComponent.Role[] roles = ButtonComponent.Role.values();
        String[] names = {"Hero", "Primary", "Secondary", "Destructive"};
        for (int i = 0; i < roles.length; i++) {
            s.put(new ButtonComponent(s.place(12, 28 + i * 24, 130, 18), names[i], () -> {}).role(roles[i]));
            // Each disabled twin sits in the right column on the same row as its enabled role.
            s.put(new ButtonComponent(s.place(150, 28 + i * 24, 130, 18), names[i] + " off", () -> {})
                    .role(roles[i]).active(false));
        }
        s.put(new ButtonComponent(s.place(12, 130, 130, 18), "Plain", () -> {}));
        s.put(new ButtonComponent(s.place(150, 130, 130, 18), "Selected", () -> {})
                .role(ButtonComponent.Role.SECONDARY).selected(true));
        return s;
    }

    /**
     * Sections both ways: one open with its children, and one shut
     * below it.
     */
    public static Scene sectionScene(Theme theme) {
        Scene s = new Scene(theme, "Sections");
        // Zero height in the box; the section reports its own through h(), which the layout below
        // reads.
        SectionComponent open = s.put(new SectionComponent(s.place(12, 28, 276, 0), "Display", true));
        open.add(new ToggleComponent(s.place(20, 46, 250, 14), "Show coordinates", true, v -> {}));
        open.add(new ButtonComponent(s.place(20, 64, 120, 16), "Reset camera", () -> {}));
        // The shut section starts 4 below the open one's full height.
        int below = 28 + open.h() + 4;
        SectionComponent shut = s.put(new SectionComponent(s.place(12, 28 + open.h() + 4, 276, 0), "Advanced", false));
        // The button goes 16 below the shut section's top, past its 14 plus a 2 gap, though the
        // section starts shut.
        shut.add(new ButtonComponent(s.place(20, below + 14 + 2, 120, 16), "Reset all", () -> {}).role(ButtonComponent.Role.DESTRUCTIVE));
        // Scene height covers that button's 16 plus a 10 margin.
        s.h = below + 14 + 2 + 16 + 10;
        return s;
    }

    /** The meter's voice sim: speech in phrases, then the floor. */
    static double voiceRms(long ms) {
        // Phrases repeat every 4200 ms. The first 2600 ms are speech and the rest is silence.
        double ph = Math.floorMod(ms, 4200);
        // Silence sits at a low floor rather than zero.
        if (ph >= 2600) return 40;
        // The syllable factor runs from 0.35 to 1 and repeats every 330 ms.
        double syllable = 0.35 + 0.65 * Math.abs(Math.sin(ph * Math.PI / 330));
        // The phrase envelope is 0 at the phrase's start and end and 1 at 1300 ms. At 1300 the
        // syllable factor is about 0.473, giving about 3238.
        double burst = Math.sqrt(Math.sin(ph * Math.PI / 2600));
        // Speech ranges from 400 to 6400.
        return 400 + 6000 * syllable * burst;
    }

    /** The cell grid in a scrolling plate: thumbnails and names, one taken. */
    public static Scene gridScene(Theme theme) {
        Scene s = new Scene(theme, "Grid");
        List<String> names = List.of("Alex", "Steve", "Zuri", "Makena", "Kai", "Noor", "Sunny", "Ari", "Efe");
        ScrollComponent scroll = s.put(new ScrollComponent(s.place(12, 28, 276, 140)));
        // The grid sits inside the scroll component and is drawn cell by cell by card() below.
        GridComponent<String> grid = scroll.add(new GridComponent<>(
                s.place(16, 32, 250, 0), 4, 36, 8, 8, names,
                SiteScenes::card, n -> {}));
        // Selection is by value, like the list demo.
        grid.selected("Zuri");
        return s;
    }

    public static void card(Draw d, Theme theme, String name, Box cell, boolean hovered, boolean selected) {
        Palette p = theme.palette();
        if (selected) {
            // A ring grown clear of the cell.
            int corner = theme.frame().corner();
            // The ring grows 2 past the cell on every side, with its corner grown by 2 to match;
            // square themes keep a corner of 0.
            Shapes.rounded(d, cell.x() - 2, cell.y() - 2, cell.w() + 4, cell.h() + 4,
                    corner == 0 ? 0 : corner + 2, p.accent());
        }
        theme.frame().section(d, p, cell.x(), cell.y(), cell.w(), cell.h());
        // The hover fill is a 14 by 14 square behind the 12-wide head drawn at 4,4.
        if (hovered) d.fill(cell.x() + 3, cell.y() + 3, cell.x() + 17, cell.y() + 17, p.raisedHover());
        PlayerHeadComponent.draw(d, p, skin(name), cell.x() + 4, cell.y() + 4, 12);
        // The name sits under the head and fits within the cell's width less 8.
        d.textFit(name, cell.x() + 4, cell.y() + 22, cell.w() - 8, p.text());
    }

    /** A player's skin texture. */
    public static AsyncImage skin(String player) {
        // The name is lowercased with the ROOT locale so the path does not change with the system
        // locale.
        return AsyncImage.of("minecraft:textures/entity/player/wide/" + player.toLowerCase(Locale.ROOT) + ".png", 64, 64);
    }

    /**
     * Counter behind the window ids; each window demo build takes the next value.
     */
    private static int windows;

    /** One dropdown entry, on demo defaults. */
    public static DropdownComponent.Entry entry(String name, DropdownComponent.State state) {
        // Blank detail, size and ram, a fraction of -1, no tooltip and an action that does
        // nothing.
        return new DropdownComponent.Entry(name, "", "", "", state, -1, List.of(), () -> {});
    }

    /** Types a string as the host's character events would. */
    public static void type(PanelComponent panel, String text) {
        // Sends code points, so a character outside the basic plane arrives as one event rather
        // than two surrogates.
        text.codePoints().forEach(panel::charTyped);
    }

    /** Icons for the radial menus' entries. */
    private static final Map<String, Icon> QUICK = Map.ofEntries(
            Map.entry("Delete", Icon.TRASH),
            Map.entry("Lock", Icon.LOCK),
            Map.entry("Back", Icon.BACK),
            Map.entry("Warn", Icon.WARN),
            Map.entry("Stop", Icon.STOP),
            Map.entry("Reload", Icon.REFRESH),
            Map.entry("Play", Icon.PLAY),
            Map.entry("Folder", Icon.FOLDER),
            Map.entry("Download", Icon.DOWNLOAD),
            Map.entry("Web", Icon.GLOBE),
            Map.entry("Colours", Icon.PALETTE),
            Map.entry("Report", Icon.BUG),
            Map.entry("Light", Icon.SUN),
            Map.entry("Dark", Icon.MOON));

    /** The vote-reel's row of choices. */
    public static final List<String> MAPS = List.of("Baroque Palace", "Dome of Islands", "Polaroid", "Circus", "Galleon", "Gluttonary", "Trainstation", "Spaceship");

    /** Thumbnail per map: its shipped shot, else a title panorama. */
    private static AsyncImage mapPicture(String name) {
        // "Dome of Islands" becomes "domeofislands".
        String id = name.toLowerCase(Locale.ROOT).replace(" ", "");
        // Without a shipped shot, the fallback uses one of six panoramas. A name not in MAPS gives
        // indexOf -1, and floorMod turns that into panorama 5.
        if (MAP_PICTURES.contains(id)) {
            return AsyncImage.of("minuit:textures/gui/maps/" + id + ".png", 320, 180);
        }
        return AsyncImage.of("minecraft:textures/gui/title/background/panorama_"
                + Math.floorMod(MAPS.indexOf(name), 6) + ".png", 256, 256);
    }

    /** The maps with a shipped shot; the rest draw generic panoramas. */
    private static final Set<String> MAP_PICTURES = Set.of(
            "baroquepalace", "domeofislands", "polaroid", "circus",
            "galleon", "gluttonary", "trainstation", "spaceship");

    /** Gallery stages, supplied by the host. */
    public static volatile BiFunction<String, Theme, Stage> gallery = (id, t) -> null;

    /** Thumbnail per map name; replaceable by the host. */
    public static volatile Function<String, AsyncImage> thumbs = SiteScenes::mapPicture;

    /** The component gallery's ids. */
    public static final List<String> GALLERY = List.of(
            "accordion/closed", "accordion/open",
            "alert/variants",
            "avatar/initials", "avatar/sizes",
            "avatargroup/fit", "avatargroup/more",
            "badge/variants", "badge/counts",
            "breadcrumb/fits", "breadcrumb/folded",
            "calendar/month", "calendar/range",
            "card/full", "carousel/slides",
            "chart/line", "chart/bar", "checkbox/states",
            "combobox/items", "commandpalette/open", "commandpalette/search", "contextmenu/menu",
            "datepicker/filled", "dialog/confirm", "donutchart/donut", "donutchart/pie", "drawer/right",
            "formfield/error", "formsummary/list",
            "gauge/zones", "gauge/half", "heatmap/calendar", "heatmap/grid", "hovercard/open",
            "kanban/board", "lightbox/grid", "lightbox/open", "map/paper", "menubar/open", "modelpreview/card",
            "numberfield/field", "otpinput/typing",
            "pagination/middle", "picture/cover", "popover/below",
            "radiogroup/choices", "rangeslider/range", "reorderlist/rows",
            "scene3d/house", "sidebar/nav", "sidebar/rail", "skeleton/kinds", "sparkline/inline",
            "splitpane/split", "steps/midway",
            "table/rows", "taginput/chips", "textarea/text",
            "timeline/events", "tree/rows", "treetable/open",
            "wheel/items");

    /** The overview's cells. */
    public static final List<String> ALL = List.of(
            "button/roles",
            "button/tooltip",
            "toggle/states",
            "slider/values",
            "dropdown/open",
            "textfield/states",
            "tabs/rows",
            "toggle-group/rows",
            "list/rows",
            "progress/states",
            "meter/levels", "panel/sections", "scroll/rows", "grid/cards",
            "section/open-shut",
            "window/tools", "radial/wheel", "reel/cards", "colorpicker/alpha",
            "spinner/ring");

    /**
     * Everything the screen demos render: the overview, the slot scenes,
     * the MC compositions, and the gallery.
     */
    public static final List<String> EVERY = Stream.concat(Stream.concat(Stream.concat(
                    ALL.stream(), Stream.of("slots/display", "slots/hud")), McScenes.ALL.stream()),
            GALLERY.stream()).toList();

    /**
     * No instances; everything here is static.
     */
    private SiteScenes() {
    }
}
