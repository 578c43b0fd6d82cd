package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.internal.Accent;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.PressStyle;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * An icon rail pinned to the left or right edge of a panel: a column of
 * momentary ({@link #action}) or toggling ({@link #toggle}) tabs that follows
 * the panel through {@link #attach}.
 *
 * <p>Four faces, picked with {@link #style}:
 * <ul>
 *   <li>{@link Style#OVERLAP OVERLAP} (the default) - tabs drawn as segments
 *   sharing their lip bands; a selected tab sinks.
 *   <li>{@link Style#RAISED_SELECTED RAISED_SELECTED} - as {@code OVERLAP}, with
 *   the pushed state taken from {@link PressStyle#RAISED_SELECTED}.
 *   <li>{@link Style#SIDEWAYS SIDEWAYS} - each tab sits in a slot as wide as the
 *   side plus {@link #sideTravel()}; a selected tab's face slides out by that
 *   travel, a resting one shows a dark foot shade.
 *   <li>{@link Style#SEPARATE SEPARATE} - independent buttons, the selected one
 *   drawn with the frame's {@link FrameStyle#selectedRelief selected relief}.
 * </ul>
 */
public class SideRailComponent extends BaseComponent {
    /** Default tab side, in px. */
    public static final int SIZE = 16;
    public static final int POP = 2;

    private static final int ART_PAD = 2;
    /** Offset from the panel top to the first tab. */
    static final int INSET = 6;

    /** The panel edge the rail sits on. */
    public enum Edge { LEFT, RIGHT }

    /** How the tabs are drawn; see the class notes. */
    public enum Style { OVERLAP, RAISED_SELECTED, SIDEWAYS, SEPARATE }

    private final List<Tab> tabs = new ArrayList<>();
    private Box panel;
    private Style style = Style.OVERLAP;
    private FrameStyle frame;
    private int iconSize;
    private final Edge edge;

    /** A rail on {@code panel}'s {@code edge}, in the {@link Style#OVERLAP OVERLAP} style. */
    public SideRailComponent(Box panel, Edge edge) {
        // attach replaces this position and size straight away.
        super(new Box("side rail", 0, 0, SIZE + 2, 0));
        this.edge = edge;
        attach(panel);
    }

    /** Bind the rail to {@code panel}'s edge and lay out its tabs. */
    public SideRailComponent attach(Box panel) {
        this.panel = panel;
        int w = width();
        // A LEFT rail ends at the panel's left edge. A RIGHT rail starts at the panel's right
        // edge. Either way it sits outside the panel.
        x = edge == Edge.LEFT ? panel.x() - w : panel.x() + panel.w();
        y = panel.y() + INSET;
        this.w = w;
        // Example with three tabs, side 16, lip 2: 2 * 17 + 20 = 54 px. With no lip it is 2 * 16 +
        // 16 = 48. An empty rail has zero height.
        h = tabs.isEmpty() ? 0 : (tabs.size() - 1) * pitch() + tabHeight();
        // place() reads the rail's x and y, so it must run after they are set.
        for (Tab tab : tabs) tab.place();
        return this;
    }

    /** Pick the {@linkplain Style face} (re-binds to the current panel). */
    public SideRailComponent style(Style style) {
        this.style = style;
        // The face changes width, lip and pitch, so the tabs are laid out again.
        return attach(panel);
    }

    /** The current face. */
    public Style style() { return style; }

    /** Pick the face by press style; {@code SEPARATE} and {@code LINE} both
     *  read as {@link Style#SEPARATE}. */
    public SideRailComponent style(PressStyle press) {
        // This switch has no default, so it must name every PressStyle constant or it won't
        // compile.
        return style(switch (press) {
            case OVERLAP -> Style.OVERLAP;
            case RAISED_SELECTED -> Style.RAISED_SELECTED;
            case SEPARATE, LINE -> Style.SEPARATE;
        });
    }

    /** Does this face draw the tabs as overlapping segments? */
    private boolean overlaps() {
        return style == Style.OVERLAP || style == Style.RAISED_SELECTED;
    }

    /** The lip band of the frame's buttons at this tab size, in px; zero
     *  without a frame or outside the overlapping faces. */
    int lip() {
        // The frame stays null until the first render, so until then every face has a zero lip.
        if (frame == null || !overlaps()) return 0;
        int side = side();
        // The lip is measured on the side grown by its own lip. For example, if buttonLip(16) is
        // 2, the lip is buttonLip(20).
        return frame.buttonLip(side + 2 * frame.buttonLip(side));
    }

    /** How far a pushed {@link Style#SIDEWAYS SIDEWAYS} face slides, in px: at
     *  least 2, otherwise the larger of the frame's press travel and button lip. */
    int sideTravel() {
        // Without a frame this is max(2, 1) = 2.
        return Math.max(2, frame == null ? 1 : Math.max(frame.pressTravel(), frame.buttonLip(side())));
    }

    /** Whole tab height: the side plus a lip band at each end. */
    int tabHeight() { return side() + 2 * lip(); }

    /** Distance from one tab's top to the next: overlapping tabs share their
     *  lip band and a pixel, sideways tabs share one pixel. */
    int pitch() {
        int lip = lip();
        // Example with side 16 and lip 2: tab height 20, pitch 17, so neighbours share the lip
        // band plus one pixel. Sideways tabs step 15 and share one pixel; separate tabs step 16
        // and don't overlap.
        return lip > 0 ? tabHeight() - 1 - lip : style == Style.SIDEWAYS ? side() - 1 : side();
    }

    /** Tab extent across the panel edge: the side, plus the slide room when sideways. */
    int width() { return style == Style.SIDEWAYS ? side() + sideTravel() : side(); }

    /** Whether a tab's face is drawn pushed. */
    private boolean pushed(Tab tab) {
        return style == Style.RAISED_SELECTED ? PressStyle.RAISED_SELECTED.pushed(tab.on) : tab.on;
    }

    /** A momentary tab - runs its action on each press. */
    public SideRailComponent action(Icon icon, String tooltip, Runnable run) {
        // Momentary tabs never toggle; the reported state is ignored.
        return add(new Tab(icon, null, tooltip, false, false, on -> run.run()));
    }

    /** A momentary tab carrying icon art. */
    public SideRailComponent action(IconArt art, String tooltip, Runnable run) {
        return add(new Tab(null, art, tooltip, false, false, on -> run.run()));
    }

    /** A toggling tab - flips its state on each press and reports it. */
    public SideRailComponent toggle(Icon icon, String tooltip, boolean on, Consumer<Boolean> onChange) {
        return add(new Tab(icon, null, tooltip, true, on, onChange));
    }

    /** A toggling tab carrying icon art. */
    public SideRailComponent toggle(IconArt art, String tooltip, boolean on, Consumer<Boolean> onChange) {
        return add(new Tab(null, art, tooltip, true, on, onChange));
    }

    /** Tab side in px: {@link #SIZE}, or the icon size plus padding when that is larger. */
    public int side() {
        // Example: icon size 20 gives max(16, 24) = 24. Icon size 10 gives max(16, 14) = 16.
        return iconSize > 0 ? Math.max(SIZE, iconSize + 2 * ART_PAD) : SIZE;
    }

    /** Set the icon size in px; zero or less returns to the default. */
    @Incubating
    public SideRailComponent iconSize(int size) {
        // Negative sizes clamp to zero, which means the default side.
        iconSize = Math.max(0, size);
        return attach(panel);
    }

    private SideRailComponent add(Tab tab) {
        tabs.add(tab);
        return attach(panel);
    }

    /** Number of tabs on the rail. */
    public int count() { return tabs.size(); }

    /** The panel edge the rail sits on. */
    public Edge edge() { return edge; }

    /** Is tab {@code index} selected? */
    public boolean isSelected(int index) { return tabs.get(index).on; }

    /** Set tab {@code index}'s selected state without firing it. */
    public SideRailComponent selected(int index, boolean on) {
        tabs.get(index).on = on;
        attach(panel);
        return this;
    }

    /** Swap tab {@code index}'s built-in icon and tooltip in place. */
    public SideRailComponent look(int index, Icon icon, String tooltip) {
        Tab tab = tabs.get(index);
        tab.icon = icon;
        tab.art = null;
        tab.tooltip(tooltip);
        return this;
    }

    /** Give tab {@code index} icon art in place of its built-in icon. */
    public SideRailComponent look(int index, IconArt art, String tooltip) {
        Tab tab = tabs.get(index);
        tab.icon = null;
        tab.art = art;
        tab.tooltip(tooltip);
        return this;
    }

    /** Disable or enable tab {@code index}, optionally replacing its tooltip. */
    public SideRailComponent disabled(int index, boolean disabled, String... tip) {
        Tab tab = tabs.get(index);
        tab.active(!disabled);
        // With no tip given, the current tooltip stays.
        if (tip.length > 0) tab.tooltip(tip);
        return this;
    }

    /** Fire tab {@code index} as a click does. */
    public void press(int index) {
        Tab tab = tabs.get(index);
        // When the rail or the tab is disabled, this does nothing and the callback never runs.
        if (!active() || !tab.active()) return;
        if (tab.toggles) {
            // The state flips before the callback runs, so a toggle reports its new state. The
            // flip also re-lays the rail first.
            tab.on = !tab.on;
            attach(panel);
        }
        tab.onPress.accept(tab.on);
    }

    @Override public boolean isOver(double mx, double my) {
        // Only the tabs count as hit area, not the rail's own box.
        for (Tab tab : tabs) if (tab.isOver(mx, my)) return true;
        return false;
    }

    @Override
    public List<String> tooltipAt(double mx, double my) {
        for (Tab tab : tabs) {
            if (tab.tooltipLines() != null && tab.isOver(mx, my)) return tab.tooltipLines();
        }
        return null;
    }

    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        // The frame is only known once a theme renders, and lip, travel and pitch depend on it.
        // The first render, or a theme change, can resize the rail.
        if (frame != theme.frame()) {
            frame = theme.frame();
            attach(panel);                   // lip and travel follow the frame
        }
        boolean sideways = style == Style.SIDEWAYS;
        for (Tab tab : tabs) {
            if (sideways && !pushed(tab)) continue; // sideways: pushed tabs first, resting ones over them
            tab.draw(d, theme, mx, my, delta);
        }
        if (sideways) {
            for (Tab tab : tabs) {
                if (!pushed(tab)) tab.draw(d, theme, mx, my, delta);
            }
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only button 0 presses a tab.
        if (!active() || button != 0) return false;
        for (int i = 0; i < tabs.size(); i++) {
            Tab tab = tabs.get(i);
            if (tab.active() && tab.isOver(mx, my)) {
                click();
                press(i);
                return true;
            }
        }
        return false;
    }

    @Override public List<BaseComponent> stops() {
        // An inactive rail offers no stops, and disabled tabs are skipped.
        return active() ? tabs.stream().filter(tab -> tab.active()).<BaseComponent>map(tab -> tab).toList() : List.of();
    }

    /** One rail tab. */
    private final class Tab extends BaseComponent {
        Icon icon;
        IconArt art;
        final boolean toggles;
        final Consumer<Boolean> onPress;
        boolean on;

        Tab(Icon icon, IconArt art, String tip, boolean toggles, boolean on, Consumer<Boolean> onPress) {
            super(new Box("rail tab", 0, 0, SIZE, SIZE));
            this.icon = icon;
            this.art = art;
            this.toggles = toggles;
            this.on = on;
            this.onPress = onPress;
            tooltip(tip);
        }

        int index() { return tabs.indexOf(this); }

        /** Lay out along the rail: every tab takes one pitch, the last the whole tab height. */
        void place() {
            SideRailComponent rail = SideRailComponent.this;
            int i = index();
            w = rail.width();
            // Only the last tab takes the whole tab height. The others take one pitch, so hit
            // boxes tile the rail without overlapping and each point belongs to one tab.
            h = i == rail.tabs.size() - 1 ? rail.tabHeight() : rail.pitch();
            y = rail.y + i * rail.pitch();
            x = rail.x;
        }

        @Override
        protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
            Palette p = theme.palette();
            FrameStyle f = theme.frame();
            boolean live = active() && SideRailComponent.this.active();
            int face;
            int letter;
            Shapes.Relief relief = Shapes.Relief.RAISED;
            if (!live) {
                // On light palettes a disabled fill darker than the raised colour
                // gives way to the raised colour.
                face = Shapes.luminance(p.disabled()) < Shapes.luminance(p.raised())
                        && !Accent.dark(p) ? p.raised() : p.disabled();
                letter = p.disabledText();
            } else if (on) {
                face = f.selectedFace(p, hoverAnim);
                letter = Shapes.textOn(p, face);
                relief = f.selectedRelief();
            } else {
                face = Shapes.mix(p.raised(), p.raisedHover(), hoverAnim);
                letter = p.raisedText();
            }
            SideRailComponent rail = SideRailComponent.this;
            IconArt shown = art != null ? art : theme.mark(icon, rail.markSize(), rail.side());
            if (rail.style == Style.SEPARATE) {
                f.button(d, p, x, y, w, h, null, face, relief);
                // Separate buttons use the tab's box, so all but the last are one pitch tall.
                icon(d, shown, letter, x, y, x + w, y + h, 0, 0);
            } else if (rail.style == Style.SIDEWAYS) {
                sideways(d, p, f, face, shown, letter, live && rail.pushed(this));
            } else {
                overlapping(d, p, f, face, shown, letter, live && rail.pushed(this));
            }
        }

        /** The icon centred in the given area and clipped to it: art that fits the
         *  default slot is drawn as is, otherwise it is fitted to the slot. */
        private void icon(Draw d, IconArt art, int letter, int x0, int y0, int x1, int y1, int dx, int dy) {
            SideRailComponent rail = SideRailComponent.this;
            d.scissor(x0, y0, x1, y1);
            // The default slot is 12 px (16 minus padding). Art up to 12×12 is drawn unscaled and
            // centred. Larger art, or any set icon size, is fitted to the slot instead.
            int slot = rail.iconSize > 0 ? rail.iconSize : SIZE - 2 * ART_PAD;
            if (rail.iconSize > 0 || art.width() > slot || art.height() > slot) {
                ItemArt.fit(d, null, art,
                        x0 + (x1 - x0 - slot) / 2 + dx, y0 + (y1 - y0 - slot) / 2 + dy, slot, letter, true);
            } else {
                d.icon(art, x0 + (x1 - x0 - art.width()) / 2 + dx,
                        y0 + (y1 - y0 - art.height()) / 2 + dy, letter);
            }
            d.endScissor();
        }

        /** The overlapping faces: one segment across the whole tab height, sunk
         *  when pushed, with the icon between the lip bands. */
        private void overlapping(Draw d, Palette p, FrameStyle f, int face, IconArt shown, int letter, boolean pushed) {
            SideRailComponent rail = SideRailComponent.this;
            int lip = rail.lip();
            // This draws the full tab height, not the box height, so each tab spills onto the next
            // tab's top lip. The next tab is drawn later and covers that band.
            int h = rail.tabHeight();
            int y = this.y;
            int sunk = pushed ? PressStyle.sink(f, lip) : 0;
            PressStyle.segment(d, p, f, x, y, w, h, face, sunk);
            // Without a lip band a pushed icon drops one pixel instead.
            icon(d, shown, letter,
                    x + 1, y + 1 + (pushed ? lip : 0), x + w - 1, y + h - 1 - lip, 0, pushed && lip == 0 ? 1 : 0);
        }

        /** The sideways face: a button wider than the slot by the travel, clipped
         *  to the slot; pushed, it slides out by the travel, resting, it shows a
         *  dark foot shade on the inner side. */
        private void sideways(Draw d, Palette p, FrameStyle f, int face, IconArt shown, int letter, boolean pushed) {
            SideRailComponent rail = SideRailComponent.this;
            boolean left = rail.edge == Edge.LEFT;
            int t = rail.sideTravel();
            // Sideways tabs are one side tall while their pitch is side - 1, so neighbouring tabs
            // share a row.
            int h = rail.side();
            int y = this.y;
            int vx0 = x;                     // the visible slot
            int vx1 = x + w;
            int tw = w + t;
            // Example LEFT, side 16, travel 2: slot 100..118, button 100..120. Pushed, the button
            // moves to 102..122. The scissor keeps only the slot. On RIGHT the button starts
            // travel px left of the slot.
            int x0 = left ? vx0 : vx0 - t;   // resting position of the button
            int fx = pushed ? (left ? x0 + t : x0 - t) : x0;
            d.scissor(vx0, y, vx1, y + h);
            lipless(d, p, f, fx, y, tw, h, face);
            if (!pushed) {
                int lx = left ? x0 + 1 : x0 + tw - 1 - t;
                // The foot shade is the face mixed 22% toward opaque black.
                d.fill(lx, y + 1, lx + t, y + h - 1, Shapes.mix(face, 0xFF000000, 0.22f));
            }
            d.endScissor();
            int faceX0 = left ? x0 + 1 + t : vx0;
            int faceX1 = left ? vx1 : x0 + tw - 1 - t;
            // The icon follows the slide by at most 2 px, and one pixel less than the travel, so a
            // travel of 2 shifts it 1 px.
            int shift = pushed ? (left ? 1 : -1) * Math.min(2, t - 1) : 0;
            icon(d, shown, letter, faceX0, y + 1, faceX1, y + h - 1, shift, 0);
        }

        /** A raised button drawn without its lip band: the body is drawn taller by
         *  the lip and clipped above the last row, which comes from a plain
         *  button of the given height. */
        private void lipless(Draw d, Palette p, FrameStyle f, int x, int y, int w, int h, int face) {
            // The lip is found the same way as in lip(): on the height grown by its own lip.
            int lip = f.buttonLip(h + f.buttonLip(h));
            if (lip == 0) {
                f.button(d, p, x, y, w, h, null, face, Shapes.Relief.RAISED, 0);
                return;
            }
            // The body is drawn taller by the lip, so its bottom lip band falls below this clip.
            // The last row then comes from a plain button of height h, keeping a bottom edge row.
            d.scissor(x, y, x + w, y + h - 1);
            f.button(d, p, x, y, w, h + lip, null, face, Shapes.Relief.RAISED, 0);
            d.endScissor();
            d.scissor(x, y + h - 1, x + w, y + h);
            f.button(d, p, x, y, w, h, null, face, Shapes.Relief.RAISED, 0);
            d.endScissor();
        }

        @Override protected boolean navigable() { return true; }

        @Override
        protected boolean activate() {
            // press() checks again whether the rail itself is active.
            if (!active()) return false;
            click();
            SideRailComponent.this.press(index());
            return true;
        }
    }
}
