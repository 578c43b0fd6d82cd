/*
 * Provides a colour inspection mode for panels. A toggle key puts one panel into a mode where
 * hovering outlines the widget under the pointer and shows a card of the colours it drew with. A
 * configurable mouse or key trigger pins a popover editor over that widget. The static fields
 * modePanel and editor hold the one panel in inspect mode and the one open editor, and
 * Inspector.live stays true while either is set. The panel calls click, key and queue; queue also
 * records the mouse position that the key trigger uses. The editor writes colours into
 * ColorProfiles at a chosen scope, retheme and save follow, and cancelling restores a snapshot
 * taken when it opened.
 */
package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.HeldKeys;
import dev.jalvatia.minuit.Internal;
import dev.jalvatia.minuit.KeyBinding;
import dev.jalvatia.minuit.KeyPress;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.internal.Accent;
import dev.jalvatia.minuit.internal.ColorProfiles;
import dev.jalvatia.minuit.internal.FeatureAsks;
import dev.jalvatia.minuit.internal.HostState;
import dev.jalvatia.minuit.internal.Inspector;
import dev.jalvatia.minuit.internal.Redraw;
import dev.jalvatia.minuit.internal.RoleSteps;
import dev.jalvatia.minuit.internal.port.KeyCodes;
import dev.jalvatia.minuit.internal.port.KeyStroke;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;
import dev.jalvatia.minuit.theme.Themes;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;

@Internal
public final class ColorInspect {

    /**
     * Opaque white in ARGB, used as the picker's initial colour until a row is picked.
     */
    private static final int WHITE = 0xFFFFFFFF;
    /**
     * Side of a colour swatch in pixels, in both the hover card and the editor rows.
     */
    private static final int SWATCH = 7;
    /**
     * Height of one colour row in pixels, in the card and for each RowButton.
     */
    private static final int ROW = 12;

    /**
     * The default matches no key, so the mode cannot be toggled until a predicate is installed;
     * volatile so a replacement is seen by whichever thread reads it.
     */
    private static volatile IntPredicate inspectKey = code -> false;
    /**
     * Fallback display name, e.g. code 65 shows as "#65".
     */
    private static volatile IntFunction<String> keyNames = code -> "#" + code;

    /**
     * The only panel in inspect mode, or null; toggling on another panel moves the mode there.
     */
    private static PanelComponent modePanel;
    /**
     * At most one editor exists at a time across all panels; Editor.finish clears this only if it
     * still points at itself.
     */
    private static Editor editor;

    private ColorInspect() { }

    /** The key that toggles this inspection mode. */
    public static void inspectKey(IntPredicate matches) {
        // Null restores the never-matching default.
        inspectKey = matches == null ? code -> false : matches;
    }

    /** Names a key code for display. */
    public static void keyNames(IntFunction<String> names) {
        // Null restores the "#" plus code fallback.
        keyNames = names == null ? code -> "#" + code : names;
    }

    /** The held input that pops the editor over a widget. */
    public static KeyPress trigger() {
        // A stored trigger is {kind, code, modifier bits}, with kind 1 meaning a mouse button;
        // null means the default of mouse button 1 with control held.
        int[] t = HostState.colors().trigger();
        if (t == null) return KeyPress.mouse(1).with(KeyPress.Modifier.CONTROL);
        return (t[0] == 1 ? KeyPress.mouse(t[1]) : KeyPress.key(t[1], 0)).with(t[2]);
    }

    /** Held exactly: control and shift must match the binding's modifiers. */
    private static boolean held(int mods, boolean ctrl, boolean shift) {
        // Only control and shift are compared, so a control binding does not fire when control and
        // shift are both held.
        boolean wantCtrl = (mods & KeyPress.Modifier.CONTROL.bit()) != 0;
        boolean wantShift = (mods & KeyPress.Modifier.SHIFT.bit()) != 0;
        return wantCtrl == ctrl && wantShift == shift;
    }

    static boolean click(PanelComponent panel, double mx, double my, int button) {
        // Clicks in the panel that already hosts the editor go to the editor's own components.
        if (editor != null && editor.panel == panel) return false;
        KeyPress t = trigger();
        HeldKeys keys = HostState.keys();
        // The trigger fires only for a mouse binding on this button with an exact control/shift
        // match.
        boolean trigger = t.kind() == KeyPress.Kind.MOUSE
                && t.code() == button
                && held(t.mods(), keys.ctrl(), keys.shift());
        // In inspect mode, a plain button 0 click on the mode panel also pins, with no modifiers
        // needed.
        boolean picking = modePanel == panel && button == 0;
        if (!trigger && !picking) return false;
        // Returns false when no widget is under the point, so the click passes on to the panel.
        return pin(panel, (int) mx, (int) my);
    }

    public static boolean key(PanelComponent panel, KeyStroke stroke, KeyCodes codes) {
        // The toggle key is checked first and closes any open editor, keeping its edits, before
        // toggling the mode on this panel.
        if (inspectKey.test(stroke.code())) {
            if (editor != null) editor.finish(false);
            if (modePanel == panel) {
                leave();
            } else {
                modePanel = panel;
                Inspector.live = true;
            }
            return true;
        }
        // A key trigger pins at the last position recorded by queue, and only while no editor is
        // open, so repeated presses do not stack editors.
        KeyPress t = trigger();
        if (t.kind() == KeyPress.Kind.KEY
                && t.code() == stroke.code()
                && held(t.mods(), stroke.control(), stroke.shift())
                && editor == null) return pin(panel, panel.lastMouseX, panel.lastMouseY);
        // Escape leaves the mode only when no editor is open; with an editor open the key goes to
        // the popover.
        if (modePanel == panel && editor == null && stroke.code() == codes.escape()) {
            leave();
            return true;
        }
        return false;
    }

    private static void leave() {
        modePanel = null;
        // Live stays on if an editor is still open; the profile is saved on each exit from the
        // mode.
        Inspector.live = editor != null;
        HostState.colors().save();
    }

    private static boolean pin(PanelComponent panel, int mx, int my) {
        // The Editor constructor adds and opens its popover, so a hit here shows the editor at
        // once.
        Inspector.Found hit = Inspector.find(panel, mx, my, null);
        if (hit == null) return false;
        Inspector.live = true;
        editor = new Editor(panel, hit);
        return true;
    }

    static void queue(Draw d, PanelComponent panel, int mx, int my) {
        // Stored before anything else so a later key trigger pins where the pointer was last
        // drawn.
        panel.lastMouseX = mx;
        panel.lastMouseY = my;
        if (editor != null && editor.panel == panel) {
            // A popover that is neither open nor visible has been dismissed elsewhere, so the
            // editor is finished with its edits kept.
            if (!editor.pop.isOpen() && !editor.pop.visible()) {
                editor.finish(false);
                return;
            }
            // Called each frame so the editor's rows are rebuilt once the widget's inks have been
            // recorded.
            editor.settleRows();
            Inspector.Found h = editor.hit;
            d.overlay(h.widget(), mx, my,
                    (on, x, y) -> outline(on, h, panel.theme().palette().accent())).openWhile(() -> false);
            return;
        }
        // Without an editor, only the mode panel draws the hover outline and card.
        if (modePanel != panel) return;
        Inspector.Found hot = Inspector.find(panel, mx, my, null);
        if (hot == null) return;
        d.overlay(hot.widget(), mx, my, (on, x, y) -> {
            outline(on, hot, panel.theme().palette().accent());
            card(on, panel, hot, x, y);
        }).openWhile(() -> false);
    }

    /**
     * Draws four 1-pixel bands on the inside of the hit box, with x1 and y1 exclusive: a box
     * spanning y 10 to 20 gets its top band on row 10 and its bottom band on row 19.
     */
    private static void outline(Draw d, Inspector.Found h, int color) {
        d.fill(h.x0(), h.y0(), h.x1(), h.y0() + 1, color);
        d.fill(h.x0(), h.y1() - 1, h.x1(), h.y1(), color);
        d.fill(h.x0(), h.y0(), h.x0() + 1, h.y1(), color);
        d.fill(h.x1() - 1, h.y0(), h.x1(), h.y1(), color);
    }

    private static void card(Draw d, PanelComponent panel, Inspector.Found hit, int mx, int my) {
        Words words = panel.words;
        String mod = panel.theme().id();
        Palette p = palette(hit, panel);
        List<Row> rows = rows(hit, p, false);
        Theme t = panel.theme();
        Palette tp = t.palette();
        // The surface is forced opaque because it is the background that Ink picks contrasting
        // text for.
        int under = tp.surface() | 0xFF000000;
        String title = componentName(words, hit.widget().colorKind());
        String sub = modName(mod);
        int width = Math.max(d.width(title), d.width(sub));
        List<String> labels = new ArrayList<>();
        ColorProfiles colors = HostState.colors();
        boolean dark = Accent.dark(p);
        for (Row r : rows) {
            // The note names the narrowest scope that overrides this row: kind, then mod, then
            // global.
            String from = from(colors, words, mod, hit.widget().colorKind(), dark, r.id());
            String label = r.label(words) + "  " + ColorProfiles.hex(r.color(p))
                    + (from == null ? "" : "  (" + from + ")");
            labels.add(label);
            width = Math.max(width, SWATCH + 4 + d.width(label));
        }
        String hint = words.get("minuit.colours.card_hint");
        width = Math.max(width, d.width(hint));
        int pad = 5;
        // Two paddings, 10 for the title, 10 for the subtitle, one ROW per row, and 12 for the
        // hint; with 3 rows that is 10+20+36+12 = 78.
        int h = pad * 2 + 10 + 10 + rows.size() * ROW + 12;
        int w = width + pad * 2;
        Box area = panel.overlayArea();
        // The card sits 12 px below and right of the pointer and flips left or up if it would pass
        // the overlay area's right or bottom edge; e.g. mx 300, w 120, right edge 400 gives 432 >
        // 400, so x = 300-12-120 = 168. It is then kept at least 2 px inside the top and left.
        int x = mx + 12;
        int y = my + 12;
        if (x + w > area.right()) x = mx - 12 - w;
        if (y + h > area.bottom()) y = my - 12 - h;
        x = Math.max(area.x() + 2, x);
        y = Math.max(area.y() + 2, y);
        // The card goes on a new layer so it draws over the outline and the widgets.
        d.nextLayer();
        t.frame().popup(d, tp, x, y, w, h);
        int line = y + pad;
        d.text(title, x + pad, line, Ink.on(tp, under));
        d.text(sub, x + pad, line + 10, Ink.soft(tp, under));
        // Skips the 10 px title and 10 px subtitle plus a 2 px gap.
        line += 22;
        for (int i = 0; i < rows.size(); i++) {
            int c = rows.get(i).color(p);
            // Each swatch is a text-coloured frame with the row's colour filled 1 px inside it.
            d.fill(x + pad, line, x + pad + SWATCH, line + SWATCH, tp.text() | 0xFF000000);
            d.fill(x + pad + 1, line + 1, x + pad + SWATCH - 1, line + SWATCH - 1, c | 0xFF000000);
            d.text(labels.get(i), x + pad + SWATCH + 4, line, Ink.on(tp, under));
            line += ROW;
        }
        d.text(hint, x + pad, line + 1, Ink.soft(tp, under));
    }

    /**
     * A row is either a single palette role, in advanced mode with groups null, or one or more
     * role groups sharing a base shade, with role null. The "role:" prefix keeps role ids apart
     * from group ids in the profile.
     */
    private record Row(List<RoleSteps.Group> groups, Palette.Role role) {
        String id() { return role != null ? "role:" + RoleSteps.roleName(role) : groups.get(0).id; }

        int color(Palette p) {
            // A group row shows its first group's base shade, which the merged groups share.
            return role != null ? p.get(role) : groups.get(0).base(p);
        }

        String label(Words words) {
            if (role != null) return RoleSteps.roleName(role);
            List<String> names = new ArrayList<>();
            for (RoleSteps.Group g : groups) names.add(words.get("minuit.colours.group." + g.id));
            return String.join(", ", names);
        }

        /**
         * Names every group but the first, for the tooltip of a shortened row.
         */
        String others(Words words) {
            List<String> names = new ArrayList<>();
            for (RoleSteps.Group g : groups.subList(1, groups.size())) {
                names.add(words.get("minuit.colours.group." + g.id));
            }
            return words.get("minuit.colours.also_used", String.join(", ", names));
        }
    }

    /** The label plus a little air, so the button sizes to its words. */
    private static int fits(String label) {
        // Adds 12 px to the measured text width, e.g. a 40 px label gives a 52 px button.
        return TextMeasure.width(label) + 12;
    }

    private static Palette palette(Inspector.Found hit, PanelComponent panel) {
        // Uses the palette recorded for the widget, falling back to the panel theme's palette.
        Palette p = Inspector.paletteOf(hit.widget());
        return p != null ? p : panel.theme().palette();
    }

    /** The inks the hit drew with, else those of its nearest holder that recorded any. */
    private static java.util.Set<Integer> inks(Inspector.Found hit) {
        // Walks the holders in order until one has a non-empty set; may return null or an empty
        // set if none recorded any.
        java.util.Set<Integer> inks = Inspector.inksOf(hit.widget());
        for (int i = 0; (inks == null || inks.isEmpty()) && i < hit.holders().size(); i++) {
            inks = Inspector.inksOf(hit.holders().get(i));
        }
        return inks;
    }

    /** Whether an ink was drawn, as given or as its opaque form. */
    static boolean drew(java.util.Set<Integer> inks, int color) {
        // Zero never counts as drawn; a colour with alpha 0x00 still matches its opaque recording,
        // e.g. 0x00123456 matches 0xFF123456.
        return color != 0 && (inks.contains(color) || inks.contains(color | 0xFF000000));
    }

    /**
     * In advanced mode a null ink set lists every role, while an empty set lists none. In grouped
     * mode both null and empty list every group.
     */
    private static List<Row> rows(Inspector.Found hit, Palette p, boolean raw) {
        java.util.Set<Integer> inks = inks(hit);
        List<Row> out = new ArrayList<>();
        if (raw) {
            for (Palette.Role r : Palette.Role.values()) {
                if (inks == null || drew(inks, p.get(r))) out.add(new Row(null, r));
            }
            return out;
        }
        for (RoleSteps.Group g : RoleSteps.Group.values()) {
            boolean used = inks == null || inks.isEmpty();
            // A group is shown if any of its roles was drawn.
            for (Palette.Role r : g.roles) used |= inks != null && drew(inks, p.get(r));
            if (!used) continue;
            // a shade is its own row; another group sharing it is folded into that row
            Row same = null;
            for (int i = 0; i < out.size(); i++) {
                // Shades are compared with alpha forced opaque; when groups A and B share one
                // base, the row becomes [A, B] labelled "A, B", and a new row is added only when
                // no row matches.
                if ((out.get(i).color(p) | 0xFF000000) == (g.base(p) | 0xFF000000)) {
                    same = out.get(i);
                    List<RoleSteps.Group> merged = new ArrayList<>(same.groups());
                    merged.add(g);
                    out.set(i, new Row(merged, null));
                    break;
                }
            }
            if (same == null) out.add(new Row(List.of(g), null));
        }
        return out;
    }

    private static String from(ColorProfiles colors, Words words, String mod, String kind, boolean dark, String id) {
        // Scopes are tried from kind to mod to global for this light or dark side; the first one
        // holding the id wins, and null means the colour comes from the theme.
        if (colors.entries(ColorProfiles.Scope.KIND, ColorProfiles.kindKey(mod, kind), dark).containsKey(id)) {
            return words.get("minuit.colours.from.kind");
        }
        if (colors.entries(ColorProfiles.Scope.MOD, mod, dark).containsKey(id)) {
            return words.get("minuit.colours.from.mod");
        }
        if (colors.entries(ColorProfiles.Scope.GLOBAL, null, dark).containsKey(id)) {
            return words.get("minuit.colours.from.global");
        }
        return null;
    }

    /** A component's own name from the words, else its kind capitalised. */
    static String componentName(Words words, String kind) {
        String key = "minuit.component." + kind;
        // Words.get echoing the key back, or returning null, means no translation, so "slider"
        // falls back to "Slider".
        String name = words.get(key);
        if (name != null && !name.equals(key)) return name;
        return kind.isEmpty() ? kind : Character.toUpperCase(kind.charAt(0)) + kind.substring(1);
    }

    /** A mod's friendly name, else its id. */
    static String modName(String id) {
        // A null or empty friendly name falls back to the raw id.
        String name = FeatureAsks.nameOf(id);
        return name != null && !name.isEmpty() ? name : id;
    }

    /**
     * The editor captures mod, kind, dark, follows and the profile snapshot when it opens. Scope,
     * rows, picked, pickedGroup, raw, done and inked change as the user works, and done makes
     * finish and changed run at most once.
     */
    private static final class Editor {
        final PanelComponent panel;
        final Inspector.Found hit;
        final PopoverComponent pop;
        final ColorPickerComponent picker;
        final String mod;
        final String kind;
        final boolean dark;
        /**
         * True when the panel's palette equals the registered theme's palette for its id, which
         * decides whether refresh rethemes the panel.
         */
        final boolean follows;
        /**
         * The profile state taken at open, which cancel restores.
         */
        final String snapshot;
        final Words words;
        final List<RowButton> buttons = new ArrayList<>();
        /**
         * The two buttons choose between the first two groups of a merged row; pickedGroup is only
         * ever 0 or 1.
         */
        final ButtonComponent[] which = new ButtonComponent[2];

        /**
         * Starts at KIND, matching the toggle group's initial selection Set.of(2).
         */
        ColorProfiles.Scope scope = ColorProfiles.Scope.KIND;
        List<Row> rows;
        Row picked;
        int pickedGroup;
        boolean raw;
        boolean done;
        boolean inked;

        Editor(PanelComponent panel, Inspector.Found hit) {
            this.panel = panel;
            this.hit = hit;
            this.words = panel.words;
            this.mod = panel.theme().id();
            this.kind = hit.widget().colorKind();
            Palette p = palette(hit, panel);
            this.dark = Accent.dark(p);
            this.follows = Themes.byId(mod).palette().equals(panel.theme().palette());
            ColorProfiles colors = HostState.colors();
            this.snapshot = colors.snapshot();

            // Width and height are kept at least 1 so a zero-sized hit still anchors the popover.
            Box at = new Box("inspect", hit.x0(), hit.y0(),
                    Math.max(1, hit.x1() - hit.x0()), Math.max(1, hit.y1() - hit.y0()));
            String comp = componentName(words, kind);
            String modName = modName(mod);
            List<String> scopes = List.of(words.get("minuit.colours.scope.all"), modName,
                    words.get("minuit.colours.scope.kind", comp));
            // each button is as wide as its widest label, so translated labels are not clipped
            int whichW = 62;
            for (RoleSteps.Group g : RoleSteps.Group.values()) {
                whichW = Math.max(whichW, fits(words.get("minuit.colours.group." + g.id)));
            }
            // The list column must hold the two group buttons side by side with a 2 px gap, and is
            // never under 126 px.
            int column = Math.max(126, 2 * whichW + 2);
            int resetW = Math.max(52, Math.max(fits(words.get("minuit.colours.reset")),
                    fits(words.get("minuit.colours.cancel"))));
            int allW = Math.max(52, Math.max(fits(words.get("minuit.colours.reset_scope")),
                    fits(words.get("minuit.colours.done"))));
            int left = column + 12;
            int segment = 0;
            for (String scope : scopes) segment = Math.max(segment, fits(scope));
            // At least 258 px, or the list column, gap, picker or button pair, and swatch margins;
            // e.g. column 126 with two 52 px buttons gives 138+7+108+7 = 260. It is also at least
            // three scope segments plus 14.
            int width = Math.max(Math.max(258, left + SWATCH + Math.max(94, resetW + 4 + allW) + SWATCH),
                    3 * segment + 14);
            this.pop = new PopoverComponent(at, panel).title(comp + " · " + modName).width(width);

            pop.add(new ToggleGroupComponent(new Box("scope", 0, 0, width - 14, 14), scopes,
                    ToggleGroupComponent.Mode.SINGLE, Set.of(2), on -> {
                // The selected index is used as a Scope ordinal, relying on the labels (all, mod,
                // kind) lining up with Scope.values(); required(true) keeps one selected, and an
                // empty set is ignored.
                if (!on.isEmpty()) scope = ColorProfiles.Scope.values()[on.iterator().next()];
            }).required(true), SWATCH, 10 + 8);
            // Height 0 here; the picker's real height is read back through picker.height() when
            // laying out the buttons below.
            picker = new ColorPickerComponent(new Box("picker", 0, 0, 94, 0), WHITE, this::changed)
                    .addsToRecent(true);
            pop.add(picker, left + SWATCH, 10 + 8 + 20);

            rows = rows(hit, p, false);
            java.util.Set<Integer> seen = inks(hit);
            inked = seen != null && !seen.isEmpty();
            int y = 10 + 8 + 20;
            // Nine fixed row buttons 13 px apart; each reads its row live and hides itself when
            // rows has no entry at its index.
            for (int i = 0; i < 9; i++) {
                RowButton b = new RowButton(this, i, column);
                buttons.add(b);
                pop.add(b, SWATCH, y);
                y += 13;
            }
            for (int i = 0; i < 2; i++) {
                int g = i;
                which[i] = pop.add(new ButtonComponent(new Box("which" + i, 0, 0, whichW, 12), "", () -> {
                    pickedGroup = g;
                    markWhich();
                    showPicked();
                }).compact(true), SWATCH + i * (whichW + 2), y + 1);
            }
            y += 16;
            // The bottom buttons go below whichever is taller, the row list or the picker.
            int base = Math.max(y, 10 + 8 + 20 + picker.height() + 4);
            pop.add(new ButtonComponent(new Box("raw", 0, 0, column, 14), words.get("minuit.colours.advanced"), () -> {
                // Advanced mode swaps between grouped rows and one row per drawn role, then
                // reselects the first row.
                raw = !raw;
                rows = rows(this.hit, palette(this.hit, this.panel), raw);
                pick(rows.isEmpty() ? null : rows.get(0));
            }).compact(true), SWATCH, base);
            pop.add(new ButtonComponent(new Box("reset", 0, 0, resetW, 14), words.get("minuit.colours.reset"), () -> {
                if (picked != null) {
                    // Writing null clears the picked entry in the current scope, so the colour
                    // falls back to a wider scope or the theme.
                    HostState.colors().set(scope, key(), dark, entry(), null);
                    refresh();
                }
            }).compact(true), left + SWATCH, base);
            pop.add(new ButtonComponent(new Box("reset_scope", 0, 0, allW, 14),
                    words.get("minuit.colours.reset_scope"), () -> {
                // Clears every entry under the current scope's key, not just the picked one.
                HostState.colors().reset(scope, key());
                refresh();
            }).compact(true).role(ButtonComponent.Role.DESTRUCTIVE), left + SWATCH + resetW + 4, base);

            String profile = colors.active();
            pop.add(new TextComponent(new Box("profile", 0, 0, column, 10),
                    words.get("minuit.colours.profile", profile == null ? "Custom" : profile)),
                    SWATCH, base + 19);
            pop.add(new ButtonComponent(new Box("cancel", 0, 0, resetW, 14), words.get("minuit.colours.cancel"),
                    () -> finish(true)).compact(true), left + SWATCH, base + 17);
            pop.add(new ButtonComponent(new Box("done", 0, 0, allW, 14), words.get("minuit.colours.done"),
                    () -> finish(false)).compact(true).role(ButtonComponent.Role.PRIMARY),
                    left + SWATCH + resetW + 4, base + 17);
            // Closing the popover any other way keeps the edits, like Done.
            pop.onClose(() -> finish(false));

            panel.add(pop);
            // The first row is picked before opening so the picker starts on its colour.
            pick(rows.isEmpty() ? null : rows.get(0));
            pop.open();
        }

        String key() {
            // Global entries have a null key, mod entries use the theme id, and kind entries
            // combine the mod and the widget kind.
            return switch (scope) {
                case GLOBAL -> null;
                case MOD -> mod;
                case KIND -> ColorProfiles.kindKey(mod, kind);
            };
        }

        String entry() {
            Row r = picked;
            if (r.role() != null) return r.id();
            // A role row stores under its role id; a group row stores under the selected group,
            // clamped to its last group.
            return r.groups().get(Math.min(pickedGroup, r.groups().size() - 1)).id;
        }

        void pick(Row row) {
            picked = row;
            pickedGroup = 0;
            // The group switch appears only for group rows with more than one group.
            boolean merged = row != null && row.groups() != null && row.groups().size() > 1;
            for (int i = 0; i < 2; i++) {
                which[i].visible(merged);
                if (merged) which[i].label(words.get("minuit.colours.group." + row.groups().get(i).id));
            }
            markWhich();
            showPicked();
        }

        void markWhich() {
            for (int i = 0; i < 2; i++) which[i].selected(i == pickedGroup);
        }

        void showPicked() {
            if (picked != null) {
                Palette p = palette(hit, panel);
                Row r = picked;
                int c = r.role() != null ? p.get(r.role())
                        : r.groups().get(Math.min(pickedGroup, r.groups().size() - 1)).base(p);
                // The picker is always given an opaque colour.
                picker.setColor(c | 0xFF000000);
            }
        }

        /** Every change the picker reports writes the profile and repaints. */
        void changed(int argb) {
            // Ignored before any row is picked or after the editor has finished.
            if (picked == null || done) return;
            HostState.colors().set(scope, key(), dark, entry(), argb | 0xFF000000);
            refresh();
        }

        /**
         * The drawn rows are only knowable after the component is painted once.
         * Settle them the first time inks are found.
         */
        void settleRows() {
            // Runs its rebuild once, the first frame inks appear; it repicks the first row,
            // replacing any earlier choice.
            if (inked || done) return;
            java.util.Set<Integer> seen = inks(hit);
            if (seen == null || seen.isEmpty()) return;
            inked = true;
            rows = rows(hit, palette(hit, panel), raw);
            pick(rows.isEmpty() ? null : rows.get(0));
        }

        void refresh() {
            // Only a panel on the stock palette is rethemed to pick up the edited colours; a
            // redraw is always asked for.
            if (follows) panel.retheme(Themes.byId(mod));
            Redraw.ask();
        }

        void finish(boolean cancel) {
            // Guards against a second call, such as from the popover's close callback.
            if (done) return;
            done = true;
            ColorProfiles colors = HostState.colors();
            if (cancel) {
                // The snapshot is restored before the save below, so cancel writes back the state
                // from open.
                colors.restore(snapshot);
                refresh();
            }
            colors.save();
            if (pop.isOpen()) pop.close();
            panel.remove(pop);
            if (ColorInspect.editor == this) ColorInspect.editor = null;
            // Live stays on only while the inspect mode itself is active.
            Inspector.live = modePanel != null;
        }
    }

    /**
     * Each button shows editor.rows at its index at paint time, so rebuilt rows show without
     * recreating the buttons.
     */
    private static final class RowButton extends BaseComponent {
        private final Editor editor;
        private final int index;
        private String tip;

        RowButton(Editor editor, int index, int width) {
            super(new Box("row" + index, 0, 0, width, ROW));
            this.editor = editor;
            this.index = index;
        }

        private Row row() {
            return index < editor.rows.size() ? editor.rows.get(index) : null;
        }

        @Override
        public boolean visible() {
            return super.visible() && row() != null;
        }

        @Override
        protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
            Row r = row();
            if (r == null) return;
            Palette p = t.palette();
            Palette fill = ColorInspect.palette(editor.hit, editor.panel);
            // Identity comparison works because pick always takes a Row from the current rows
            // list.
            boolean chosen = r == editor.picked;
            if (chosen || hovered) {
                d.fill(x, y, x + w, y + h, chosen ? p.section() | 0xFF000000 : p.raisedHover() );
            }
            int under = (chosen ? p.section() : p.surface()) | 0xFF000000;
            d.fill(x + 2, y + 2, x + 2 + SWATCH + 1, y + 2 + SWATCH + 1, p.text() | 0xFF000000);
            d.fill(x + 3, y + 3, x + 2 + SWATCH, y + 2 + SWATCH, r.color(fill) | 0xFF000000);
            // A row with an entry in the current scope gets a 3 px accent mark at the right, and
            // its text loses 6 px of room.
            boolean set = HostState.colors().entries(editor.scope, editor.key(), editor.dark)
                    .containsKey(r.id());
            // E.g. width 126 leaves 126-7-8 = 111 px, or 105 px when the row is set.
            int room = w - SWATCH - 8 - (set ? 6 : 0);
            String label = r.label(editor.words);
            String tip = null;
            // a merged row too wide for its room names its first group alone and tips the rest
            if (r.role() == null && r.groups().size() > 1 && d.width(label) > room) {
                label = editor.words.get("minuit.colours.group." + r.groups().get(0).id);
                tip = r.others(editor.words);
            }
            // The tooltip is replaced only when its text changes, not on every frame.
            if (!Objects.equals(tip, this.tip)) {
                this.tip = tip;
                tooltip(tip == null ? new String[0] : new String[]{tip});
            }
            d.textFit(label, x + SWATCH + 6, y + 2, room, Ink.on(p, under));
            if (set) d.fill(x + w - 5, y + 4, x + w - 2, y + SWATCH, p.accent() | 0xFF000000 );
        }

        @Override
        public boolean mouseClicked(double mx, double my, int button) {
            // Only left clicks over a button showing a row select it.
            if (button != 0 || !isOver(mx, my) || row() == null) return false;
            BaseComponent.click();
            editor.pick(row());
            return true;
        }
    }

    /** The picker's trigger as a rebindable key binding. */
    static KeyBinding triggerBinding(Words words) {
        // Exposes the stored trigger through the KeyBinding interface so it can be rebound like
        // other bindings.
        return new KeyBinding() {
            @Override
            public String keyName() {
                KeyPress t = trigger();
                // Mouse buttons are named from the words by button code, keys through keyNames,
                // each after the modifier prefix.
                String name = t.kind() == KeyPress.Kind.MOUSE
                        ? words.get("minuit.colours.mouse." + t.code())
                        : keyNames.apply(t.code());
                return KeyPress.prefix(t.mods()) + name;
            }

            @Override
            public int mouseButton() {
                KeyPress t = trigger();
                return t.kind() == KeyPress.Kind.MOUSE ? t.code() : -1;
            }

            @Override
            public boolean isDefault() {
                return HostState.colors().trigger() == null;
            }

            @Override
            public List<String> conflicts() {
                // The trigger never reports conflicts with other bindings.
                return List.of();
            }

            @Override
            public boolean supportsModifiers() {
                return true;
            }

            @Override
            public boolean supportsMultipleModifiers() {
                return true;
            }

            @Override
            public void bind(KeyPress key) {
                // Only control and shift are kept, the same modifiers that held compares.
                int mods = key.mods()
                        & (KeyPress.Modifier.CONTROL.bit() | KeyPress.Modifier.SHIFT.bit());
                HostState.colors().trigger(key.kind() == KeyPress.Kind.MOUSE, key.code(), mods);
            }

            @Override
            public void unbind() {
                // Unbinding restores the default trigger, so the trigger is never left without a
                // binding.
                reset();
            }

            @Override
            public void reset() {
                HostState.colors().defaultTrigger();
            }
        };
    }
}
