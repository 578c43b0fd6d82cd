package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.Internal;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.internal.HudPlaces;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Edits the placement, size and visibility of the HUD parts on the whole screen at once.
 *
 * <p>A part keeps its {@link HudAnchor} and the offset from it. Dragging snaps to the other
 * parts and the vanilla HUD unless snapping is off or alt is held.
 *
 * <p>Every change writes through {@link HudPlaces} immediately; {@link #cancel()} puts back the
 * layout the editor opened with, and {@link #done()} saves.
 */
@Internal
public final class HudEditor extends PanelComponent {

	private static final int GRID        = 0x30FFFFFF;
	private static final int SILHOUETTE  = 0x50707070;
	private static final int FAINT       = 0x60FFFFFF;
	private static final int HANDLE      = 5;
	private static final int BAR_W       = 196;
	private static final int ROW         = 14;

	private final HudLayer         layer  = HudLayer.main();
	private final HudPlaces        places = layer.places();
	private final String           opened;
	private final float            panel;
	private final Function<String, String> modName;
	private final Runnable         close;
	private final int              screenW;
	private final int              screenH;

	private final ContextMenuComponent menu;
	private final DialogComponent      resetMod;
	private final DialogComponent      resetAll;

	private final List<String> mods = new ArrayList<>();
	/** {@code null} is every mod at once. */
	private       String       focus;
	private       boolean      snap     = true;
	private       boolean      finished;
	private       boolean      barPlaced;
	/** The part the keyboard works on. */
	private       HudPart      selected;
	/** The part under an active drag, and which mode it is in. */
	private       HudPart      dragged;
	private       boolean      resizing;
	private       double       grabX;
	private       double       grabY;
	private final int[]        snapped = new int[4];
	/**
	 * Grows in collectBoxes to four ints per possible target.
	 */
	private       int[]        boxes   = new int[64];

	public HudEditor(Theme theme, Words words, int screenW, int screenH, float panel,
					 String opened, String focus, Function<String, String> modName,
					 Runnable close) {
		super(theme, words, 0, 0);
		// A panel scale of zero or less becomes 1, since s() divides by it.
		this.panel    = panel > 0 ? panel : 1f;
		// Without a given snapshot, the layout as it is now becomes the one cancel restores.
		this.opened   = opened != null ? opened : places.snapshot();
		this.screenW  = screenW;
		this.screenH  = screenH;
		this.modName  = modName == null ? id -> id : modName;
		this.close    = close;

		for (HudPart p : layer.partArray()) {
			// Mods keep the order of first appearance. Dropdown entry i is mods.get(i - 1), and
			// entry 0 is every mod.
			if (!mods.contains(p.modId)) mods.add(p.modId);
		}
		// A focus naming no known mod falls back to every mod.
		this.focus = focus != null && mods.contains(focus) ? focus : null;

		layer.editing(true, this.focus);
		// The editor uses the arrow keys to nudge parts, so the framework must not move focus
		// with them as well.
		keyboardNav(false);

		add(toolbar());

		this.menu = add(new ContextMenuComponent(bounds(), this));

		this.resetMod = add(DialogComponent.confirmDestructive(bounds(),
			words.get("minuit.hud.reset_mod"), words.get("minuit.hud.reset_mod_confirm"),
			words.get("minuit.hud.reset"), words.get("minuit.hud.cancel"),
			() -> {
				// Only mods seen when the editor opened are cleared.
				if (this.focus != null) places.clear(this.focus);
				else for (String m : mods) places.clear(m);
				layer.placesChanged();
			},
			() -> {}
		));
		this.resetAll = add(DialogComponent.confirmDestructive(bounds(),
			words.get("minuit.hud.reset_all"), words.get("minuit.hud.reset_all_confirm"),
			words.get("minuit.hud.reset"), words.get("minuit.hud.cancel"),
			() -> { places.clear(); layer.placesChanged(); },
			() -> {}
		));
	}

	private WindowComponent toolbar() {
		List<String> labels = new ArrayList<>();
		labels.add(words.get("minuit.hud.all"));
		for (String m : mods) labels.add(modName.apply(m));

		HudEditor editor = this;

		PanelComponent bar = new PanelComponent(theme, words, 0, 0) {
			{
				add(DropdownComponent.of(new Box("mod", 0, 0, 120, ROW), labels,
					editor.focus == null ? 0 : editor.mods.indexOf(editor.focus) + 1, i -> editor.focus(i)));
				// Holding alt while dragging also skips snapping.
				add(new ToggleComponent(new Box("snap", 126, 0, 70, ROW),
					editor.words.get("minuit.hud.snap"), editor.snap, on -> editor.snap = on));

				ButtonComponent mod    = ButtonComponent.small(new Box("reset_mod", 0, 18, 0, ROW), editor.words.get("minuit.hud.reset_mod"),    editor::askResetMod);
				ButtonComponent all    = ButtonComponent.small(new Box("reset_all", 0, 18, 0, ROW), editor.words.get("minuit.hud.reset_all"),    editor::askResetAll);
				ButtonComponent cancel = ButtonComponent.small(new Box("cancel",    0, 18, 0, ROW), editor.words.get("minuit.hud.cancel"),       editor::cancel);
				ButtonComponent done   = ButtonComponent.small(new Box("done",      0, 18, 0, ROW), editor.words.get("minuit.hud.done"),         editor::done);
				ButtonComponent.fitRow(new Box("row", 0, 18, BAR_W, ROW), 3,
					mod, all, cancel, done);
				add(mod); add(all); add(cancel); add(done);
			}
			@Override public int  width()                          { return BAR_W; }
			@Override public int  height()                         { return 32; }

			/** The window draws the frame; the bar itself paints nothing. */
			@Override protected void drawBackground(Draw d, int mx, int my) {}
		};
		int w = BAR_W + WindowComponent.chromeWidth();
		int h = bar.height() + WindowComponent.chromeHeight(true, false);
		// Centered horizontally, at the first height that covers no part.
		int x = (screenW - w) / 2;
		int y = freeY(x, w, h);
		return new WindowComponent("minuit:hud-editor", bar, new Box("toolbar", x, y, 0, 0))
			.title(words.get("minuit.hud.title")).within(bounds());
	}

	/**
	 * The first of a few candidate heights at which the toolbar overlaps no editable part, or the
	 * top of the screen when every one of them does.
	 */
	private int freeY(int x, int w, int h) {
		// The candidates are near the top, a quarter down, centred, and bottom edge at three
		// quarters.
		int[] tries = { 4, screenH / 4, (screenH - h) / 2, screenH * 3 / 4 - h };
		float s = s();
		for (int y : tries) {
			boolean free = true;
			for (HudPart p : layer.partArray()) {
				if (!editable(p)) continue;
				// Part boxes are in layer units and are scaled by s to compare with the toolbar,
				// which is in panel units.
				if (x < (p.x + p.bw) * s && x + w > p.x * s
					&& y < (p.y + p.bh) * s && y + h > p.y * s) { free = false; break; }
			}
			if (free) return y;
		}
		return 4;
	}

	private void focus(int i) {
		// Entry 0 or an out-of-range index means every mod.
		focus = i > 0 && i <= mods.size() ? mods.get(i - 1) : null;
		layer.editing(true, focus);
		// Drop a selection that the new focus no longer edits.
		if (selected != null && !layer.edits(selected)) selected = null;
	}

	private void askResetMod() { resetMod.open(this); }
	private void askResetAll() { resetAll.open(this); }

	/** Saves the places written during editing, leaves edit mode and closes. */
	public void done() {
		// The flag makes done and restore run at most once between them. A closing() that follows
		// done therefore does not undo the save, while close still runs every time.
		if (!finished) {
			finished = true;
			places.save();
			layer.editing(false, null);
			layer.placesChanged();
		}
		close.run();
	}

	public void cancel() {
		restore();
		close.run();
	}

	private void restore() {
		// Shares the flag with done, so a cancel or close after a save leaves the saved places
		// alone.
		if (!finished) {
			finished = true;
			places.restore(opened);
			layer.editing(false, null);
			layer.placesChanged();
		}
	}

	/** Leaving the screen without done puts the opened layout back. */
	@Override
	public void closing() { restore(); }

	@Override public int width()  { return screenW; }
	@Override public int height() { return screenH; }

	/** The snapshot of the places taken when the editor opened, which cancel restores. */
	public String opened() {
		return opened;
	}

	private float s() {
		// The factor the layer renders at, relative to the panel's.
		float s = layer.scale();
		// For example, with a layer scale of 2 and a panel scale of 4, one part unit is 0.5 panel
		// units.
		return (s > 0 ? s : 1f) / panel;
	}

	private boolean editable(HudPart p) {
		return p.shown && p.placed && layer.edits(p);
	}

	private HudPart partAt(double mx, double my) {
		double lx = mx / s();
		double ly = my / s();
		HudPart[] parts = layer.partArray();
		// Later parts paint over earlier ones, so the last hit is the one seen.
		for (int i = parts.length - 1; i >= 0; i--) {
			HudPart p = parts[i];
			if (!editable(p)) continue;
			if (lx >= p.x && lx < p.x + p.bw && ly >= p.y && ly < p.y + p.bh) return p;
		}
		return null;
	}

	/** The handle sits at the corner of the part that faces the middle of the screen. */
	private int handleX(HudPart p) {
		// A part whose centre is left of the middle gets its handle on its right edge, so the
		// handle faces inward.
		return p.x + p.bw / 2 < layer.logicalWidth() / 2 ? p.x + p.bw - HANDLE : p.x;
	}

	private int handleY(HudPart p) {
		return p.y + p.bh / 2 < layer.logicalHeight() / 2 ? p.y + p.bh - HANDLE : p.y;
	}

	private boolean onHandle(HudPart p, double mx, double my) {
		double lx = mx / s();
		double ly = my / s();
		int hx = handleX(p);
		int hy = handleY(p);
		return lx >= hx && lx < hx + HANDLE && ly >= hy && ly < hy + HANDLE;
	}

	/** The translated name of the part, or its id with spaces when there is no translation. */
	private String name(HudPart p) {
		String key  = "hud." + p.modId + "." + p.id;
		String text = words.get(key);
		return text != null && !text.equals(key) ? text : p.id.replace('_', ' ');
	}

	private HudPlaces.Place own(HudPart p) {
		return places.own(p.modId, p.id);
	}

	private void put(HudPart p, HudPlaces.Place place) {
		places.put(p.modId, p.id, place);
		layer.placesChanged();
	}

	/**
	 * Clamps the part to the screen and stores it as an offset from the anchor nearest its centre,
	 * rather than as absolute x/y.
	 */
	private void moveTo(HudPart p, int x, int y) {
		int sw = layer.logicalWidth();
		int sh = layer.logicalHeight();
		// The upper bound is applied first. A part wider than the screen therefore ends at 0, on
		// the left.
		x = Math.max(0, Math.min(x, sw - p.bw));
		y = Math.max(0, Math.min(y, sh - p.bh));

		HudAnchor a = HudEditMath.anchorAt(x + p.bw / 2, y + p.bh / 2, sw, sh);
		// The offset is measured from the chosen anchor's origin for a box of this size.
		put(p, own(p).at(a, x - a.originX(sw, p.bw), y - a.originY(sh, p.bh)));

		// Reflect the move immediately rather than waiting for the next frame to rebuild the
		// parts: otherwise dragging leaves the box lagging a beat behind the cursor.
		p.x = x;
		p.y = y;
	}

	/** Changes the part's size by whole steps of the game's effective scale. */
	private void scaleBy(HudPart p, int by) {
		// Recovers the current step count from the factor. For example, with effective scale 2 and
		// k = 1.5, round(3) - 2 gives 1 step, and scaling up asks for 2.
		setSteps(p, Math.round(p.k * layer.effectiveScale()) - layer.effectiveScale() + by);
	}

	/**
	 * Clamps the step count to what the layer can show and stores it; zero steps forgets the
	 * size.
	 */
	private void setSteps(HudPart p, int steps) {
		int e = layer.effectiveScale();
		// Keeps e + steps at least 1 and at most largestScale, and steps within -2..3. For
		// example, with e = 2 and largestScale 4, the range is -1..2.
		steps = Math.max(Math.max(-2, 1 - e), Math.min(Math.min(3, layer.largestScale() - e), steps));
		put(p, own(p).scaled(steps == 0 ? null : steps));
	}

	private void toggleHidden(HudPart p) {
		put(p, own(p).hiding(!places.get(p.modId, p.id).hides()));
	}

	private void resetPart(HudPart p) {
		// Forgets size too, by deleting the place whole.
		put(p, null);
	}

	private List<ContextMenuComponent.Item> itemsFor(HudPart p) {
		boolean hides = places.get(p.modId, p.id).hides();
		return List.of(
			ContextMenuComponent.Item.action(words.get(hides ? "minuit.hud.show" : "minuit.hud.hide"),
				() -> toggleHidden(p)),
			ContextMenuComponent.Item.separator(),
			ContextMenuComponent.Item.action(words.get("minuit.hud.reset_place"),
				() -> put(p, own(p).unplaced())),
			ContextMenuComponent.Item.action(words.get("minuit.hud.reset_size"),
				() -> put(p, own(p).scaled(null))),
			ContextMenuComponent.Item.action(words.get("minuit.hud.reset_part"),
				() -> resetPart(p))
		);
	}

	/** Whether the part's context menu is open. */
	boolean menuOpen() {
		return menu.isOpen();
	}

	private boolean busy() {
		// Open popups, overlays, the menu and the dialogs all take the cursor and the keys.
		return popupOpen() || overlay != null || menu.isOpen() || resetMod.isOpen() || resetAll.isOpen();
	}

	@Override
	public boolean mouseClicked(double mx, double my, int button) {
		boolean took = super.mouseClicked(mx, my, button);
		// Keep the menu and the dialogs above every other widget.
		for (BaseComponent m : List.of(menu, resetMod, resetAll)) {
			widgets.remove(m);
			widgets.add(m);
		}
		// The reordering above runs even when a widget took the click.
		if (took) return true;

		HudPart p = partAt(mx, my);
		selected = p;
		if (p == null) return false;

		if (button == 1) { // right
			menu.itemsAt((x, y) -> itemsFor(p));
			menu.open((int) mx, (int) my);
			return true;
		}
		if (button != 0) return false;

		dragged = p;
		resizing = onHandle(p, mx, my);
		// The grab offset is kept in layer units, so the part does not jump to put its corner
		// under the cursor.
		grabX = mx / s() - p.x;
		grabY = my / s() - p.y;
		return true;
	}

	@Override
	public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
		HudPart p = dragged;
		if (p == null) return super.mouseDragged(mx, my, button, dx, dy);

		double lx = mx / s();
		double ly = my / s();

		if (resizing) {
			// The size follows the distance from the corner opposite the handle.
			int ox = handleX(p) == p.x ? p.x + p.bw : p.x;
			int oy = handleY(p) == p.y ? p.y + p.bh : p.y;
			// Max of 1 keeps a zero-sized part from dividing by zero. The larger of the two ratios
			// wins, so dragging along either axis grows the part.
			float want = (float) Math.max(Math.abs(lx - ox) / Math.max(1, p.w),
										  Math.abs(ly - oy) / Math.max(1, p.h));
			int e = layer.effectiveScale();
			// For example, with e = 3 and the cursor at 1.5 widths from the corner, round(4.5) - 3
			// gives 2 steps.
			setSteps(p, Math.round(want * e) - e);
			return true;
		}

		int x = (int) Math.round(lx - grabX);
		int y = (int) Math.round(ly - grabY);

		// MIN_VALUE means no guide line. Clearing before snapping keeps a line from a previous
		// frame, or from an alt-held drag, from being drawn.
		snapped[2] = Integer.MIN_VALUE;
		snapped[3] = Integer.MIN_VALUE;
		if (snap && !BaseComponent.heldKeys().alt()) {
			// Holding alt skips snapping.
			int n = collectBoxes(p);
			// HudEditMath.snap writes the snapped x and y to slots 0 and 1, and the guide line
			// positions to slots 2 and 3.
			HudEditMath.snap(x, y, p.bw, p.bh, layer.logicalWidth(), layer.logicalHeight(), boxes, n, snapped);
			x = snapped[0];
			y = snapped[1];
		}
		moveTo(p, x, y);
		return true;
	}

	/**
	 * Collects the snap targets, four ints each: the vanilla HUD boxes and every other visible
	 * part that does not follow the dragged one. Rebuilt on every snapped drag frame.
	 */
	private int collectBoxes(HudPart dragged) {
		VanillaHud v = layer.vanilla();
		v.reserve();

		HudPart[] parts = layer.partArray();
		// Sized for every part, even the ones skipped below, so the writes never run past the
		// array. The array only grows.
		int need = 4 * (v.count() + parts.length);
		if (boxes.length < need) boxes = new int[need];

		// The vanilla boxes are in screen pixels; divide them into the parts' coordinates.
		float s = layer.scale() > 0 ? layer.scale() : 1f;
		int n = 0;
		for (int i = 0; i < v.count(); i++) {
			int b = 4 * n++;
			// Floor on the start and ceil on the end so a box never shrinks. For example, at scale
			// 2, x0 = 5 becomes 2 and x1 = 7 becomes 4.
			boxes[b]     = (int) Math.floor(v.x0(i) / s);
			boxes[b + 1] = (int) Math.floor(v.y0(i) / s);
			boxes[b + 2] = (int) Math.ceil(v.x1(i) / s);
			boxes[b + 3] = (int) Math.ceil(v.y1(i) / s);
		}
		for (HudPart q : parts) {
			// Parts led by the dragged one, directly or through others, are left out, as are
			// hidden and unplaced ones.
			if (q == dragged || !q.shown || !q.placed || q.place.hides() || follows(q, dragged)) continue;
			int b = 4 * n++;
			boxes[b]     = q.x;
			boxes[b + 1] = q.y;
			boxes[b + 2] = q.x + q.bw;
			boxes[b + 3] = q.y + q.bh;
		}
		return n;
	}

	/** Whether the chain of leaders of {@code q} passes through {@code leader}. */
	private static boolean follows(HudPart q, HudPart leader) {
		for (HudPart l = q.leader; l != null; l = l.leader) if (l == leader) return true;
		return false;
	}

	@Override
	public boolean mouseReleased(double mx, double my, int button) {
		boolean mine = dragged != null;
		// Read before clearing, so a release that ends a drag is reported as handled even if no
		// widget took it.
		dragged = null;
		resizing = false;
		snapped[2] = Integer.MIN_VALUE;
		snapped[3] = Integer.MIN_VALUE;
		return super.mouseReleased(mx, my, button) || mine;
	}

	@Override
	public boolean mouseScrolled(double mx, double my, double amount) {
		if (super.mouseScrolled(mx, my, amount)) return true;
		HudPart p = partAt(mx, my);
		// A zero scroll neither changes the selection nor scales.
		if (p == null || amount == 0) return false;
		selected = p;
		// Up is bigger, down is smaller.
		scaleBy(p, amount > 0 ? 1 : -1);
		return true;
	}

	@Override
	public boolean keyPressed(InputKey key, boolean shift) {
		// Not behind a dialog, and never while a widget has the keyboard.
		if (busy() || focus() != null) return super.keyPressed(key, shift);

		// The selection may have become hidden or fallen outside the focus since it was made.
		HudPart p = selected != null && editable(selected) ? selected : null;
		int step = shift ? 10 : 1;
		return switch (key) {
			case ESCAPE -> { cancel(); yield true; }
			case TAB -> { cycle(shift ? -1 : 1); yield true; }
			case LEFT, RIGHT, UP, DOWN -> {
				if (p == null) yield false;
				int dx = key == InputKey.LEFT ? -step : key == InputKey.RIGHT ? step : 0;
				int dy = key == InputKey.UP ? -step : key == InputKey.DOWN ? step : 0;
				moveTo(p, p.x + dx, p.y + dy);
				yield true;
			}
			default -> super.keyPressed(key, shift);
		};
	}

	@Override
	public boolean charTyped(int codepoint) {
		// Not behind a dialog, and never while a widget has the keyboard.
		if (busy() || focus() != null) return super.charTyped(codepoint);
		HudPart p = selected != null && editable(selected) ? selected : null;
		if (p == null) return super.charTyped(codepoint);

		// Characters rather than keys, so that +/= and letters work the same on every layout that
		// has them.
		return switch (Character.toLowerCase(codepoint)) {
			case '+', '=' -> { scaleBy(p, 1); yield true; }
			case '-'      -> { scaleBy(p, -1); yield true; }
			case 'h'      -> { toggleHidden(p); yield true; }
			case 'r'      -> { resetPart(p); yield true; }
			default -> super.charTyped(codepoint);
		};
	}

	/** Moves the selection to the next or previous editable part, wrapping around. */
	private void cycle(int by) {
		List<HudPart> list = new ArrayList<>();
		for (HudPart p : layer.partArray()) if (editable(p)) list.add(p);
		if (list.isEmpty()) { selected = null; return; }

		int at = list.indexOf(selected);
		// With no selection in the list, forward starts at the first part and backward at -1,
		// which floorMod turns into the last.
		selected = list.get(Math.floorMod(at < 0 ? (by > 0 ? 0 : -1) : at + by, list.size()));
	}

	@Override
	protected boolean hasFace() {
		return false;
	}

	@Override
	protected void drawBackground(Draw d, int mx, int my) {
		if (!barPlaced) {
			barPlaced = true;
			// Built again on the first frame so that freeY measures against the parts as they
			// stand then. Index 0 holds only because the toolbar is the first widget added in the
			// constructor and the reordering on click moves only the menu and the dialogs.
			widgets.set(0, toolbar());
		}

		Palette pal = theme.palette();
		int accent = 0xFF000000 | pal.accent();

		// Silhouettes over the vanilla HUD, whose boxes are in screen pixels.
		VanillaHud v = layer.vanilla();
		v.reserve();
		// Scaling by 1 / panel lets the screen-pixel boxes be drawn in panel coordinates.
		d.push(0, 0, 1f / panel);
		for (int i = 0; i < v.count(); i++) {
			d.fill(v.x0(i), v.y0(i), v.x1(i), v.y1(i), SILHOUETTE);
		}
		d.pop();

		float s = s();
		int sw = layer.logicalWidth();
		int sh = layer.logicalHeight();
		// A dragged part stays lit even while a popup is open.
		HudPart hover = dragged != null ? dragged : (busy() ? null : partAt(mx, my));

		d.push(0, 0, s);

		if (dragged != null && !resizing) {
			// Lines at the thirds of the screen while moving a part.
			for (int c = 1; c < 3; c++) {
				d.fill(sw * c / 3, 0, sw * c / 3 + 1, sh, GRID);
				d.fill(0, sh * c / 3, sw, sh * c / 3 + 1, GRID);
			}
		}

		for (HudPart p : layer.partArray()) {
			if (!editable(p)) continue;

			boolean lit = p == hover || p == selected;
			outline(d, p.x, p.y, p.bw, p.bh, lit ? accent : FAINT);

			// A hidden part shows a crossed eye in its own corner.
			if (p.place.hides()) crossedEye(d, p.x + 1, p.y + 1, pal.text());

			if (lit) {
				d.fill(handleX(p), handleY(p), handleX(p) + HANDLE, handleY(p) + HANDLE, accent);

				String label = name(p);
				// The multiplier appears while resizing, and whenever the size differs from the
				// game's.
				if ((resizing && p == dragged) || p.k != 1) {
					label += "  x" + Math.round(p.k * layer.effectiveScale());
				}
				// Kept inside the screen horizontally.
				int ty = HudEditMath.labelY(p.y, p.bh, sh);
				// A label wider than the screen starts at 0.
				int tx = Math.max(0, Math.min(p.x, sw - d.width(label)));
				d.fill(tx - 1, ty - 1, tx + d.width(label) + 1, ty + 9, 0xA0000000);
				d.text(label, tx, ty, 0xFFFFFFFF);
			}
		}

		if (dragged != null && !resizing) {
			if (snapped[2] != Integer.MIN_VALUE) d.fill(snapped[2], 0, snapped[2] + 1, sh, accent);
			if (snapped[3] != Integer.MIN_VALUE) d.fill(0, snapped[3], sw, snapped[3] + 1, accent);
		}

		d.pop();
	}

	private static void outline(Draw d, int x, int y, int w, int h, int argb) {
		d.fill(x, y,         x + w, y + 1,     argb);
		d.fill(x, y + h - 1, x + w, y + h,     argb);
		d.fill(x, y + 1,     x + 1, y + h - 1, argb);
		d.fill(x + w - 1, y + 1, x + w, y + h - 1, argb);
	}

	/** The eye with a slash through it. */
	private static void crossedEye(Draw d, int x, int y, int color) {
		Icon.EYE.glyph16().draw(d, x, y, 0xFF000000 | color, 1f);
		// Draws one pixel per step from bottom left to top right, inside the 16 pixel glyph.
		for (int i = 1; i < 15; i++) {
			d.fill(x + i, y + 15 - i, x + i + 1, y + 16 - i, 0xFF000000 | color);
		}
	}
}
