package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Glide;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.Slide;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.internal.GlassFrame;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.FrameStyles;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.PressStyle;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;

/**
 * A row of mutually-exclusive tabs sharing one content area. It runs in
 * one of three {@link PressStyle}s:
 * <ul>
 * <li>{@link PressStyle#OVERLAP} (the default) — the tabs are abutted
 *     into one <em>joined</em> row drawn by the press style, the selected
 *     tab marked by an under-bar or the frame style's selected mark.</li>
 * <li>{@link PressStyle#SEPARATE} — gapped tabs, drawn either as plain
 *     buttons or by the frame style's own tab painter.</li>
 * <li>{@link PressStyle#LINE} — flat tab labels over a strip groove, with
 *     a 2-px under-bar on the selected one.</li>
 * </ul>
 * Switching by click or key replays a horizontal page slide that the
 * owner reads through {@link #pageOffset}.
 */
public class TabsComponent extends BaseComponent {
	/** Column gap between the tabs at construction. */
	public static final int GAP = 4;

	/** One tab per entry; the label is set to match {@link #select}. */
	private final List<ButtonComponent> tabs = new ArrayList<>();
	/** Shown-tab indices, cached — visibility only changes on an
	 *  explicit {@link #hidden} call. */
	private List<Integer> shownOrder;
	/**
	 * The selected tab. select stores an out-of-range value as given, so readers check it against
	 * tabs.size() or tints.length before indexing.
	 */
	private int index;
	/** The horizontal page slide-in: a click or key switch replays it
	 *  toward the picked side, and the body reads {@link #pageOffset}.
	 *  Defaults RIGHT at rest. */
	public static final int SLIDE_MS = 170;
	/**
	 * Replaced by a new Glide on every switch, so only the direction of the latest switch is kept.
	 */
	private Glide page = new Glide(Slide.RIGHT, SLIDE_MS);
	private PressStyle press = PressStyle.OVERLAP;
	/** {@code null} = derive — under-bar on bedrock frames, the frame's
	 *  selected mark elsewhere; an explicit value wins outright (see
	 *  {@link #underline}). */
	private Boolean underline;
	/** A 1-px rule 2 px below the tab row, between the tabs and the
	 *  content. */
	private boolean separator;
	/** Optional per-tab badge text, parallel to {@link #tabs} (empty =
	 *  it grows on first {@link #badge}). Skipped when empty, so existing
	 *  tabs are untouched. */
	private String[] badges = new String[0];
	/** The originally-given labels, kept so a {@link #labelOnShown} re-tag
	 *  can restore them (a label hides on unselect; the icon carries the
	 *  tab). */
	private final List<String> labels = new ArrayList<>();
	/** Optional per-tab glyph, parallel to {@link #tabs} (empty = none).
	 *  Skipped when empty, so untouched tabs never render a missing
	 *  glyph box. */
	private IconArt[] icons = new IconArt[0];
	/** Optional per-tab accent TINT, parallel to {@link #tabs} (empty =
	 *  none; {@code 0}/unset = the skin accent). {@link #selectedTint} is
	 *  the live tint, for an owner re-theming its content to the tab
	 *  ({@link #accented}). */
	private int[] tints = new int[0];
	/** Whether only the <em>selected</em> tab shows its label — an unshown
	 *  tab with an {@link #icon} renders icon-only. Off = the full-label
	 *  row. */
	private boolean labelOnShown;
	/** Cap on the icon draw size; {@code 0} = the available room. Set via
	 *  {@link #iconSize}. */
	private int iconSize;
	/** The keycaps, parallel to {@link #tabs} (empty = none; unset entry =
	 *  no key), drawn in each tab's corner and matched by
	 *  {@link #pressKey}. */
	private String keyCaps[] = new String[0];
	/** The key that {@link #pressKey steps} the active tab (wrapping at
	 *  the ends); null = none. */
	private String cycleKey;

	/**
	 * The bounds and gap of the last cut, used by layout to skip unchanged passes. Setting laidW
	 * to -1 forces the next layout to recut.
	 */
	private int laidGap = GAP, laidX, laidY, laidW, laidH;
	private final IntConsumer onSelect;

	/** Gap between a tab's icon/label and its badge when both draw. */
	private static final int BADGE_GAP = 3;

	/**
	 * @param box      the tab row; width divided across the tabs
	 * @param labels   one label per tab
	 * @param index    initially selected tab
	 * @param onSelect called with the new index on a switch
	 */
	public TabsComponent(Box box, List<String> labels, int index, IntConsumer onSelect) {
		super(box);
		this.onSelect = onSelect;
		// The first cells come from the box at GAP. layout later recuts them with the frame's gap
		// or the icon+label widths.
		Box[] cells = box.columns(labels.size(), GAP);
		for (int i = 0; i < labels.size(); i++) {
			final int tab = i;
			this.labels.add(labels.get(i));
			tabs.add(new ButtonComponent(cells[i], labels.get(i), () -> {
				if (tab != this.index) {
					// Compared with this.index before select moves it: a higher tab picks RIGHT, a
					// lower one LEFT. Clicking the current tab keeps the old slide.
					page = new Glide(tab > this.index ? Slide.RIGHT : Slide.LEFT, SLIDE_MS);
					page.replay();
				}
				// Select comes before the callback, so the owner already reads the new index from
				// index().
				select(tab);
				onSelect.accept(tab);
			}).style(ButtonComponent.Style.GHOST));
		}
		select(index);
		// Marks the constructor's columns as laid out at GAP, which overwrites the -1 that select
		// just set. A first layout at GAP with the same bounds therefore keeps these cells.
		laidX = x;
		laidY = y;
		laidW = w;
		laidH = h;
	}

	/** Set the shown tabs to {@code gap}-spaced columns across the row;
	 *  skipped while the gap and bounds are unchanged. A negative gap
	 *  makes neighbouring tabs overlap. */
	private void layout(int gap) {
		if (gap == laidGap && x == laidX && y == laidY && w == laidW && h == laidH)
			return;
		List<Integer> order = shownTabs();
		int count = order.size();
		// Even split after the gaps. For w=100, gap=4 and 3 tabs, each gets (100-8)/3=30. Math.max
		// keeps a row with no shown tabs from dividing by zero.
		int width = (w - gap * (count - 1)) / Math.max(1, count);
		// Icon+label mode: the SELECTED tab's label draws in its own face,
		// so give it the room its icon and label need before splitting the
		// remainder evenly across the rest.
		int wide = width;
		// The selected tab gets its icon, label and 10 px of padding. It is capped so that every
		// other tab keeps at least h px. For w=200, gap=2, 4 tabs, h=20 and want=90, the cap is
		// 134, so wide=90 and the others get (200-6-90)/3=34.
		if (labelOnShown && count > 1 && index >= 0 && index < tabs.size()) {
			String label = labels.get(index);
			int want = iconSpan(index, label, h) + TextMeasure.width(label) + 10;
			wide = Math.max(width, Math.min(want, w - gap * (count - 1) - (count - 1) * h));
			width = (w - gap * (count - 1) - wide) / (count - 1);
		}
		int at = x;
		for (int k = 0; k < count; k++) {
			int i = order.get(k);
			ButtonComponent tab = tabs.get(i);
			// Only the selected tab takes the widened cell. Without labelOnShown, every cell is
			// the even width.
			int cell = labelOnShown && count > 1 ? (i == index ? wide : width) : width;
			tab.x = at;
			tab.y = y;
			// In the 100-px example, tabs start at 0, 34 and 68, so the last one spans 32.
			tab.w = k == count - 1 ? x + w - tab.x : cell; // soak the integer remainder
			tab.h = h;
			at += cell + gap;
		}
		// Hidden tabs own no area: zero width at the row's start.
		for (ButtonComponent tab : tabs)
			if (!tab.visible()) {
				tab.x = x;
				tab.y = y;
				tab.w = 0;
				tab.h = h;
			}
		laidGap = gap;
		laidX = x;
		laidY = y;
		laidW = w;
		laidH = h;
	}

	public TabsComponent style(PressStyle press) {
		this.press = press;
		return this;
	}

	public PressStyle style() {
		return press;
	}

	/** The selected-tab under-bar in the joined row. {@code null}
	 *  (default) derives: bar on the bedrock frame, the frame's selected
	 *  mark elsewhere. {@code TRUE}/{@code FALSE} is an explicit
	 *  override. LINE style always carries its bar. */
	public TabsComponent underline(Boolean value) {
		underline = value;
		return this;
	}

	/** A 1-px rule 2 px below the tab row, between the tabs and the
	 *  content. Off by default. */
	public TabsComponent separator(boolean value) {
		separator = value;
		return this;
	}

	private static boolean bedrock(FrameStyle skin) {
		// A glass frame is judged by the frame it wraps, so glass over bedrock still gets the
		// under-bar.
		FrameStyle shape = skin instanceof GlassFrame g ? g.base() : skin;
		return FrameStyles.isBedrock(shape);
	}

	public int count() {
		return tabs.size();
	}

	public int index() {
		return index;
	}

	/** Disable one tab and set its hover tooltip —
	 * {@link ButtonComponent#active}/{@link ButtonComponent#tooltip},
	 * reachable by index. */
	public TabsComponent disabled(int index, boolean disabled, String... tip) {
		ButtonComponent tab = tabs.get(index);
		tab.active(!disabled);
		tab.tooltip(tip);
		return this;
	}

	public boolean isDisabled(int index) {
		return !tabs.get(index).active();
	}

	/** Show/hide one tab by index (like {@link #disabled}). If the hidden
	 *  tab was selected, the selection steps to the nearest shown tab,
	 *  preferring enabled ones, and {@code onSelect} fires so the owner
	 *  pulls that page forward. A no-op when out of range or already in
	 *  the requested state. */
	@Incubating
	public TabsComponent hidden(int index, boolean hidden) {
		// The check visible() == !hidden means the tab is already in the requested state.
		if (index < 0 || index >= tabs.size() || tabs.get(index).visible() == !hidden)
			return this;
		tabs.get(index).visible(!hidden);
		shownOrder = null; // visibility moved: recut the slide order
		laidW = -1; // a count change recuts the row's cells
		// onSelect fires only when another shown tab exists. Otherwise index stays on the
		// now-hidden tab.
		if (hidden && index == this.index) {
			int next = nearestShown(index);
			if (next >= 0) {
				select(next);
				onSelect.accept(next);
			}
		}
		return this;
	}

	@Incubating
	public boolean isHidden(int index) {
		return !tabs.get(index).visible();
	}

	/** Live tabs in slide order — visibility only changes on {@link
	 *  #hidden}, so the list is cached per change rather than filtered
	 *  per layout call. */
	private List<Integer> shownTabs() {
		if (shownOrder == null) {
			List<Integer> shown = new ArrayList<>(tabs.size());
			for (int i = 0; i < tabs.size(); i++)
				if (tabs.get(i).visible()) shown.add(i);
			// The cache is stored unmodifiable, so no caller can edit it between hidden calls.
			shownOrder = List.copyOf(shown);
		}
		return shownOrder;
	}

	/** The nearest shown tab to {@code index} (enabled-only pass first,
	 *  then any shown tab; ties step toward the higher index), or
	 *  {@code -1} when no other tab is shown. */
	private int nearestShown(int index) {
		// Every distance is tried before falling back to disabled tabs. At each distance,
		// index+dist is tested before index-dist, so with tabs 1 and 3 both shown around 2, tab 3
		// wins.
		for (boolean activeOnly : new boolean[] { true, false })
			for (int dist = 1; dist < tabs.size(); dist++)
				for (int i : new int[] { index + dist, index - dist }) {
					if (i < 0 || i >= tabs.size() || !tabs.get(i).visible()) continue;
					if (!activeOnly || tabs.get(i).active()) return i;
				}
		return -1;
	}

	/** The tooltip of the tab under the pointer, when it has one;
	 *  otherwise the component's own. */
	@Override
	public List<String> tooltipAt(double mx, double my) {
		for (ButtonComponent tab : tabs)
			if (tab.tooltipLines() != null && tab.isOver(mx, my)) return tab.tooltipLines();
		return super.tooltipAt(mx, my);
	}

	/**
	 * The page body's horizontal offset right now: the content slides in
	 * from the switch direction, travelling 12% of {@code width}.
	 */
	public int pageOffset(int width) {
		// For width 300 the slide covers 36 px. The result is rounded to whole pixels.
		return Math.round(page.offsetX(width * 0.12f));
	}

	/** Switch programmatically (no callback). Selecting a hidden tab
	 *  steps to the nearest shown one, preferring enabled tabs, and keeps
	 *  the given index when none exists. */
	public void select(int index) {
		// An out-of-range index skips this step and is stored as is, leaving no tab marked
		// selected.
		if (index >= 0 && index < tabs.size() && !tabs.get(index).visible()) {
			int next = nearestShown(index);
			index = next >= 0 ? next : index;
		}
		this.index = index;
		for (int i = 0; i < tabs.size(); i++) {
			ButtonComponent tab = tabs.get(i);
			tab.selected(i == index);
			// Every tab is re-tagged, because in labelOnShown mode the old selection regains or
			// loses its label.
			tab.label(shownLabel(i, i == index));
		}
		// labels may have changed with the selection: recut the cells
		laidW = -1;
	}

	/** Give tab {@code index} a glyph, drawn left of its label. Unset
	 *  tabs stay text-only. */
	@Incubating
	public TabsComponent icon(int index, IconArt art) {
		if (index < 0 || index >= tabs.size()) return this;
		// The icon array grows lazily to the tab count. Arrays.copyOf pads it with null, which
		// means no icon.
		if (icons.length < tabs.size()) icons = Arrays.copyOf(icons, tabs.size());
		icons[index] = art;
		tabs.get(index).icon(art);
		return this;
	}

	/** Give tab {@code index} an accent TINT (0 = the skin accent), used
	 *  for its selected face and bar. Untinted tabs leave
	 *  {@link #accented} a no-op. */
	@Incubating
	public TabsComponent tint(int index, int color) {
		if (index < 0 || index >= tabs.size()) return this;
		if (tints.length < tabs.size()) tints = Arrays.copyOf(tints, tabs.size());
		// 0 stays the unset marker. Any other colour gets full alpha, so 0x3366CC is stored as
		// 0xFF3366CC.
		tints[index] = color == 0 ? 0 : color | 0xFF000000; // a wash is opaque paint
		return this;
	}

	/** The SELECTED tab's tint (0 = untinted / the skin accent) — for an
	 *  owner to re-theme its content to the active section. */
	@Incubating
	public int selectedTint() {
		// A tint array shorter than the tabs reads as untinted for the tabs past its end.
		return index >= 0 && index < tints.length ? tints[index] : 0;
	}

	/** {@code base} with the SELECTED tab's tint as its accent.
	 *  Untinted = {@code base}, no-op. */
	@Incubating
	public Theme accented(Theme base) {
		int c = selectedTint();
		if (c == 0) return base;
		// The deep accent mixes the tint with opaque black at 0.25.
		Palette.Builder b = Palette.builder(base.palette())
			.set(Palette.Role.ACCENT, c)
			.set(Palette.Role.ACCENT_DEEP, Shapes.mix(c, 0xFF000000, 0.25f));
		// the tint also replaces the mark colour when the palette has one
		if (base.palette().mark() != 0) b.set(Palette.Role.MARK, c);
		// Only the palette changes. The id, frame and icons carry over from base.
		return new Theme(base.id(), b.build(), base.frame(), base.icons());
	}

	/** Show the label only on the selected tab: other tabs with an icon
	 *  render icon-only, and the selected tab is widened to fit its icon
	 *  and label (see {@link #layout}). */
	@Incubating
	public TabsComponent labelOnShown(boolean value) {
		labelOnShown = value;
		select(index); // re-tag so each tab shows or empties its label now
		return this;
	}

	/** The face text for tab {@code i}: its full {@link #labels label} when
	 *  labels always show (default) or it's the shown tab; empty when
	 *  {@link #labelOnShown} is on and it's an icon-bearing tab (its icon
	 *  carries it). */
	private String shownLabel(int i, boolean shown) {
		// A tab without an icon always keeps its label, so labelOnShown never leaves a face blank.
		return labelOnShown && !shown && iconOf(i) != null ? "" : labels.get(i);
	}

	private IconArt iconOf(int i) {
		return i < icons.length ? icons[i] : null;
	}

	/** Icon + gap width for tab {@code i} on top of its label — 0 when it
	 *  has no icon, no gap when the label is empty. */
	private int iconSpan(int i, String label, int h) {
		IconArt art = iconOf(i);
		// The icon is sized to the height less 4 px. BADGE_GAP doubles as the icon-to-label gap.
		return art == null ? 0 : ItemArt.sideFor(art, room(art, h - 4)) + (label.isEmpty() ? 0 : BADGE_GAP);
	}

	/** The icon draw size: the available room, capped at
	 *  {@link #iconSize} when set. */
	private int room(IconArt art, int room) {
		return iconSize > 0 ? Math.min(iconSize, room) : room;
	}

	/** Cap on the icon's draw size; 0 = the available room. Clamps to
	 *  the available room at draw time. */
	@Incubating
	public TabsComponent iconSize(int size) {
		// A negative size clamps to 0, which means no cap.
		iconSize = Math.max(0, size);
		laidW = -1; // icon width leads the tab layout
		return this;
	}

	/** Per-tab keycaps, drawn in each tab's corner and matched by
	 *  {@link #pressKey}; null clears them. */
	@Incubating
	public TabsComponent keyCaps(String... keys) {
		// The keys are copied, so later writes to the caller's array do not change the caps.
		this.keyCaps = keys == null ? new String[0] : keys.clone();
		return this;
	}

	/** A key that steps the active tab through the shown, enabled tabs,
	 *  wrapping at the ends. Null (default) = none. */
	@Incubating
	public TabsComponent cycleKey(String key) {
		this.cycleKey = key;
		return this;
	}

	/** Take a pressed key: a {@link #keyCaps keycap} selects its tab, the
	 *  {@link #cycleKey} steps to the next one. Returns whether a tab was
	 *  selected. */
	@Incubating
	public boolean pressKey(int codepoint) {
		if (!active() || !visible()) return false;
		// A keycap match is checked before the cycle key, so a key used for both selects its own
		// tab.
		int tab = tabForKey(keyCaps, codepoint);
		if (tab < 0 && keyMatches(cycleKey, codepoint))
			tab = nextTab(shownTabs(), i -> !isDisabled(i), index);
		// Keycaps may outnumber the tabs or point at disabled or hidden ones. All of these are
		// refused here.
		if (tab < 0 || tab >= tabs.size() || isDisabled(tab) || isHidden(tab)) return false;
		click();
		// The direction is taken before select changes index, as in the click handler. Pressing
		// the current tab's keycap still fires onSelect and returns true.
		if (tab != index) {
			page = new Glide(tab > index ? Slide.RIGHT : Slide.LEFT, SLIDE_MS);
			page.replay();
		}
		select(tab);
		onSelect.accept(tab);
		return true;
	}

	/** The first keycap matching {@code codepoint} ignoring case, or -1. */
	static int tabForKey(String[] keys, int codepoint) {
		for (int i = 0; i < keys.length; i++)
			if (keyMatches(keys[i], codepoint)) return i;
		return -1;
	}

	private static boolean keyMatches(String key, int codepoint) {
		// Only a single-code-point key can match, so a cap such as "F1" is drawn but never
		// matched.
		if (key == null || key.isEmpty() || key.codePointCount(0, key.length()) != 1) return false;
		int own = key.codePointAt(0);
		// The comparison ignores case per code point, so "a" and "A" match each other.
		return own == codepoint
			|| Character.toLowerCase(own) == Character.toLowerCase(codepoint);
	}

	/** The next {@code eligible} tab in {@code order} after {@code from},
	 *  wrapping at both ends, or -1 when none qualify OTHER than {@code
	 *  from} itself. With {@code from} absent from {@code order} the scan
	 *  starts at the first entry, so every eligible tab qualifies. */
	static int nextTab(List<Integer> order, IntPredicate eligible, int from) {
		// indexOf gives -1 for an absent from, so the first probe is entry 0. For order [0,2,3]
		// from 3, the scan wraps to tab 0. An empty order returns -1.
		int at = order.indexOf(from);
		for (int k = 1; k <= order.size(); k++) {
			// k runs up to size so the scan can wrap back to from, which the i != from test skips.
			int i = order.get(Math.floorMod(at + k, order.size()));
			if (i != from && eligible.test(i)) return i;
		}
		return -1;
	}

	/** Set the badge text on tab {@code index}; null or empty clears it. */
	@Incubating
	public TabsComponent badge(int index, String text) {
		if (index < 0 || index >= tabs.size()) return this;
		if (badges.length < tabs.size()) badges = Arrays.copyOf(badges, tabs.size());
		// A null slot means no badge. badgeText and drawBadge skip it.
		badges[index] = text == null || text.isEmpty() ? null : text;
		return this;
	}

	/** A count badge — capped at 99, non-positive counts cleared. */
	@Incubating
	public TabsComponent badge(int index, int count) {
		return badge(index, count > 0 ? BadgeComponent.capped(count, 99) : null);
	}

	private String badgeText(int i) {
		return i < badges.length ? badges[i] : null;
	}

	/** Badge width for tab {@code i} on top of its label; 0 when none. */
	private int badgeWidth(int i) {
		String t = badgeText(i);
		// The badge width has BADGE_GAP on both sides of the text, added to the label's room.
		return t == null ? 0 : BADGE_GAP + TextMeasure.width(t) + BADGE_GAP;
	}

	/** Paint the badge plate at the label's right end: the frame's plate
	 *  in the section colour with the soft text colour on it. */
	private void drawBadge(Draw d, Theme theme, int i, int x, int y) {
		String t = badgeText(i);
		if (t == null) return;
		Palette p = theme.palette();
		// The plate is 11 px tall. The text is inset 2 px from its top-left corner.
		int hH = 11, w = TextMeasure.width(t) + BADGE_GAP;
		theme.frame().plate(d, p, x, y, w, hH, p.section(), p.surfaceEdge());
		d.text(t, x + 2, y + 2, p.textSoft());
	}

	@Override
	public void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
		renderTabs(d, theme, mx, my);
		// Keycaps are drawn after the tabs so they sit on top of the tab faces.
		drawKeyCaps(d, theme);
	}

	private void renderTabs(Draw d, Theme theme, int mx, int my) {
		FrameStyle skin = theme.frame();
		if (press == PressStyle.LINE) {
			layout(0); // flat strip, no joined recess
			line(d, theme, mx, my);
			return;
		}
		// Any style but SEPARATE takes the joined row, unless the frame paints its own tabs. In
		// that case it falls through to the gapped path.
		if (press != PressStyle.SEPARATE && !SkinStyle.skinsTabs(skin)) {
			layout(0);
			joined(d, theme, skin, mx, my);
			return;
		}
		// Negative gap = the active tab draws LAST so its face rides IN
		// FRONT of the neighbours it overlaps.
		int gap = skin.tabGap();
		layout(gap);
		// Plain buttons are used only when the frame has neither game widgets nor its own tab
		// painter. Otherwise the frame paints via partTabs.
		if (!skin.gameWidgets() && !SkinStyle.skinsTabs(skin)) {
			for (int i : shownTabs()) {
				if (gap < 0 && i == index) continue; // the active tab paints last
				tabs.get(i).draw(d, theme, mx, my, delta);
			}
			if (gap < 0 && index >= 0 && index < tabs.size())
				tabs.get(index).draw(d, theme, mx, my, delta);
			if (separator)
				d.fill(x, y + h + 2, x + w, y + h + 3, theme.palette().surfaceEdge());
			return;
		}
		partTabs(d, theme, skin, mx, my, gap);
	}

	/** Tabs painted by the frame style itself. A negative gap paints the
	 *  active tab last (over its neighbours); a positive gap draws the
	 *  frame's rule between neighbouring tabs. */
	private void partTabs(Draw d, Theme theme, FrameStyle skin, int mx, int my, int gap) {
		Palette p = theme.palette();
		List<Integer> order = shownTabs();
		int n = order.size();
		int at = order.indexOf(index);
		for (int k = 0; k < n; k++) {
			// With the negative gap the active tab swaps to the LAST slot:
			// slots past it shift down, so the neighbours paint before it.
			int slot = gap < 0 && at >= 0
				? (k == n - 1 ? at : (k >= at ? k + 1 : k)) : k;
			int i = order.get(slot);
			ButtonComponent tab = tabs.get(i);
			boolean on = i == index;
			boolean lit = tab.active() && (tab.focused() || tab.isOver(mx, my));
			skin.tab(d, p, tab.x, tab.y, tab.w, tab.h, on, lit);
			int top = tab.y + skin.tabInset(tab.h, on) + (on ? 2 : 1);
			int cap = tab.y + tab.h - (on ? 2 : 3);
			// icon sits LEFT of the label; a label-only tab centers as before
			String label = shownLabel(i, on); // icon carries an unshown tab
			int span = iconSpan(i, label, cap - top);
			// The label is capped to the tab width less 6 px of padding and the icon span.
			int fit = Math.min(d.width(label), tab.w - 6 - span);
			int lx = tab.x + (tab.w - fit - span) / 2;
			int ink = on && tab.active() ? Shapes.textOn(p, skin.selectedFace(p, 0f)) : skin.tabText(p, on, tab.active());
			ItemArt.inRow(d, p, iconOf(i), lx, top, cap - top, room(iconOf(i), cap - top), ink, tab.active());
			d.textIn(label, new Box("", lx + span, top, tab.w - 6 - span, cap - top), ink);
			// between neighbours: the frame's rule across the gap
			if (slot + 1 < n && gap > 0) {
				int edge = tab.x + tab.w;
				skin.tabRule(d, p, edge, tab.y, tabs.get(order.get(slot + 1)).x - edge, tab.h);
			}
		}
	}

	/** Joined group: neighbours abut and the press style paints the row
	 *  of faces, then each tab's icon, label and badge are drawn on its
	 *  face, the selected one marked by an under-bar or the frame's
	 *  selected mark. */
	private void joined(Draw d, Theme theme, FrameStyle skin, int mx, int my) {
		Palette p = theme.palette();
		List<Integer> order = shownTabs();
		int n = order.size();
		// The array holds n+1 edges, so the last face's right edge is the row's right edge.
		int[] xs = new int[n + 1];
		int[] faces = new int[n];
		boolean[] shown = new boolean[n];
		for (int k = 0; k < n; k++) {
			int i = order.get(k);
			ButtonComponent tab = tabs.get(i);
			xs[k] = tab.x;
			// A selected but disabled tab is not marked as shown. It draws with the disabled face
			// and ink.
			shown[k] = tab.active() && i == index;
			float hover = tab.active() && (tab.focused() || tab.isOver(mx, my)) ? 1f : 0f;
			// a selected tab's own tint replaces its face; other tabs use
			// the raised face with the hover lift
			int tint = i < tints.length ? tints[i] : 0;
			// A disabled tab takes the disabled face over everything else. Next comes the selected
			// tab's tint, then the selected face, then the raised face with the hover lift.
			faces[k] = !tab.active() ? p.disabled()
				: shown[k] && tint != 0 ? tint
				: shown[k] ? skin.selectedFace(p, hover) : Shapes.mix(p.raised(), p.raisedHover(), hover);
		}
		xs[n] = x + w;
		// the press style draws the row and returns each face's vertical shift
		int[] shift = press.row(d, p, skin, xs, y, h, faces, shown);
		int faceH = PressStyle.faceHeight(skin, h);
		// An explicit underline setting beats the bedrock check.
		boolean bar = underline != null ? underline : bedrock(skin);
		for (int k = 0; k < n; k++) {
			int i = order.get(k);
			ButtonComponent tab = tabs.get(i);
			int ink = !tab.active() ? p.disabledText()
				: shown[k] ? Shapes.textOn(p, faces[k]) : p.raisedText();
			// icon sits LEFT of the label; the badge follows the label
			String label = shownLabel(i, shown[k]); // icon carries an unshown tab
			int span = iconSpan(i, label, faceH);
			int extra = badgeWidth(i);
			// The label's room excludes 6 px of padding, the badge and the icon.
			int room = tab.w - 6 - extra - span;
			// labels shrink down to 75% to fit before being cut
			int fit = d.shrunkWidth(label, room, 0.75f);
			int lx = tab.x + (tab.w - fit - extra - span) / 2;
			ItemArt.inRow(d, p, iconOf(i), lx, y + shift[k], faceH, room(iconOf(i), faceH - 4), ink, tab.active());
			lx += span;
			d.textShrink(label, lx, y + shift[k], room, faceH, 0.75f, ink);
			// The 11-px badge plate is centred on the face, BADGE_GAP past the fitted label.
			drawBadge(d, theme, i, lx + fit + BADGE_GAP, y + shift[k] + (faceH - 11) / 2);
			if (bar && shown[k]) {
				int by = y + shift[k] + (faceH + 9) / 2 + 1; // just below the text line
				// The bar spans half the fitted label, at least 4 px. A 30-px label gets a centred
				// 15-px bar.
				int u = Math.max(4, fit / 2);
				d.fill(lx + (fit - u) / 2, by, lx + (fit - u) / 2 + u, by + 1, ink);
			} else if (shown[k]) {
				// no under-bar: the frame's own selected mark instead
				skin.selectedMark(d, p, tab.x, y + shift[k], tab.w, h - shift[k], faces[k]);
			}
		}
		// the optional separator rule below the row
		if (separator)
			d.fill(x, y + h + 2, x + w, y + h + 3, p.surfaceEdge());
	}

	/** The line press: flat tab labels over a 1-px strip groove; the
	 *  selected tab gets a 2-px bar in its tint or the mark ink, a hovered
	 *  one a faint 1-px line. */
	private void line(Draw d, Theme theme, int mx, int my) {
		Palette p = theme.palette();
		d.fill(x, y + h - 1, x + w, y + h, p.surfaceEdge()); // strip groove
		for (int i : shownTabs()) {
			ButtonComponent tab = tabs.get(i);
			boolean on = tab.active() && i == index;
			boolean lit = tab.active() && (tab.focused() || tab.isOver(mx, my));
			int ink = !tab.active() ? p.disabledText()
				: on || lit ? p.text() : p.textSoft();
			int extra = badgeWidth(i);
			int room = tab.w - 6 - extra;
			// The line style draws no icon. tab.label() is the face text that select set, which
			// may be empty in labelOnShown mode.
			int fit = d.shrunkWidth(tab.label(), room, 0.75f);
			int lx = tab.x + (tab.w - fit - extra) / 2;
			// the label area stops above the bar
			int faceH = h - 2;
			d.textShrink(tab.label(), lx, y, room, faceH, 0.75f, ink);
			drawBadge(d, theme, i, lx + fit + BADGE_GAP, y + (faceH - 11) / 2);
			if (on) {
				// the page marker: a 2-px bar in the tab's tint or the mark ink
				int bar = i < tints.length && tints[i] != 0 ? tints[i] : p.markInk();
				d.fill(tab.x + 2, y + h - 2, tab.x + tab.w - 2, y + h, bar);
			} else if (lit) {
				d.fill(tab.x + 2, y + h - 1, tab.x + tab.w - 2, y + h, p.textFaint());
			}
		}
	}

	@Override
	public boolean mouseClicked(double mx, double my, int button) {
		// While inactive, no clicks are taken. The first tab that claims the click consumes it.
		if (!active()) return false;
		for (ButtonComponent tab : tabs)
			if (tab.mouseClicked(mx, my, button)) return true;
		return false;
	}

	/** Each live tab's button is its own layout stop. */
	@Override
	public List<BaseComponent> stops() {
		// Hidden and disabled tabs, or every tab while inactive, are left out of the stops.
		return active() ? tabs.stream().filter(t -> t.active() && t.visible())
			.map(t -> (BaseComponent) t).toList() : List.of();
	}

	@Override
	public boolean mouseReleased(double mx, double my, int button) {
		// Every tab gets the release, and it is never consumed, so a press begun on one tab can
		// end anywhere.
		tabs.forEach(t -> t.mouseReleased(mx, my, button));
		return false;
	}

	/** Draw each shown tab's keycap in its bottom-right corner; tabs
	 *  lacking a key draw nothing. */
	private void drawKeyCaps(Draw d, Theme theme) {
		// The loop is bounded by both lengths, so a keycap list longer or shorter than the tabs
		// stays in range.
		for (int i = 0; i < Math.min(keyCaps.length, tabs.size()); i++) {
			String key = keyCaps[i];
			ButtonComponent tab = tabs.get(i);
			// Hidden tabs have zero width and are skipped here.
			if (key == null || key.isEmpty() || !tab.visible() || tab.w <= 0) continue;
			java.util.List<String> one = java.util.List.of(key);
			int kw = KbdComponent.keysWidth(one, 11);
			// The 11-px cap sits 2 px past the tab's bottom-right corner.
			KbdComponent.drawKeys(d, theme, tab.x + tab.w - kw + 2, tab.y + tab.h - 11 + 2,
				11, one, active() && !isDisabled(i), false);
		}
	}

}
