package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.KeyPress;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.internal.port.KeyStroke;
import dev.jalvatia.minuit.internal.port.Platform;
import dev.jalvatia.minuit.widget.BaseComponent;
import dev.jalvatia.minuit.widget.ExpandableHotbarComponent;
import dev.jalvatia.minuit.widget.FootprintGridComponent;
import dev.jalvatia.minuit.widget.HotbarDrag;
import dev.jalvatia.minuit.widget.ItemDropTarget;
import dev.jalvatia.minuit.widget.ItemSource;
import dev.jalvatia.minuit.widget.PanelComponent;
import dev.jalvatia.minuit.widget.PlayerInventoryComponent;
import dev.jalvatia.minuit.widget.ScreenAreas;
import dev.jalvatia.minuit.widget.SlotComponent;
import dev.jalvatia.minuit.widget.SlotGridComponent;
import dev.jalvatia.minuit.widget.SlotLayout.Cell;
import dev.jalvatia.minuit.widget.SlotPlacement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;

/**
 * The engine-neutral logic of a Minuit menu screen: which menu slots the panel places, how presses
 * route between the panel and the menu, the expandable hotbar's carried-item drags and item hover.
 * The menu is reached only through {@link MenuView}, as {@link ItemView}, {@link Box} and slot indices.
 */
public final class ContainerLogic {

	/**
	 * What the logic needs from the menu, as items, boxes and slot indices.
	 */
	public interface MenuView {
		/** The item in the menu slot under the pointer. */
		ItemView hoveredSlotItem();

		/** The menu's box on screen. */
		Box container();

		/** The menu slot under the pointer, or null. */
		default Cell hoveredCell() { return null; }

		/** The item in a menu slot. */
		default ItemView slotItem(int slot) { return null; }

		/** The carried stack, or null. */
		default ItemView carried() { return null; }

		/**
		 * A left click on a menu slot; does nothing unless the view overrides it.
		 */
		default void click(int slot) {
		}

		/** A menu click with its button; by default only left clicks are passed on. */
		default void click(int slot, int button) {
			// Right and middle clicks are dropped here, so a view that needs them must override
			// this two-argument form.
			if (button == 0) click(slot);
		}

		/** Sends a menu button press through {@link ContainerLogic#buttons(IntConsumer)}. */
		default void button(int id) {
			// Reads the static sink at call time, so a later buttons(...) call redirects presses
			// for every existing view.
			buttons.accept(id);
		}

		/** Shift-click quick move of a slot; true when it was handled. */
		default boolean quickMove(int slot) { return false; }

		/** Whether clicking the slot takes the carried stack back. */
		default boolean takes(int slot) { return false; }

		/** Empties the cursor after the carried stack was dropped on a target. */
		default void clearCarried() {
		}

		/** Whether the carried stack may be placed in the slot. */
		default boolean mayPlace(int slot) {
			// Every slot accepts by default, so releaseStack only treats a slot as nothing under
			// the pointer when the view overrides this.
			return true;
		}

		/** Whether the slot belongs to the player's inventory. */
		default boolean playerSlot(int slot) {
			return false;
		}
	}

	/** Where menu button presses go; does nothing until set. */
	private static IntConsumer buttons = id -> {};

	private final HostCore host;
	private final MenuView menu;

	/** Sets where menu button presses go. */
	public static void buttons(IntConsumer send) {
		// Static and shared by every screen. It must not be null, since button() calls it
		// unconditionally.
		buttons = send;
	}

	public ContainerLogic(HostCore host, MenuView menu) {
		this.host = host;
		this.menu = menu;
	}

	/** What an inventory or movement key does over the panel. */
	public enum OverKey {
		NONE,
		TO_VANILLA,
		CLOSE
	}

	/**
	 * The inventory key wins over the movement key when both are down, but only with a vanilla
	 * screen to go to. The movement key closes only when closesOnMovement is set.
	 */
	public static OverKey overKey(boolean inventoryKey, boolean movementKey, boolean hasVanilla,
			boolean closesOnMovement) {
		if (inventoryKey && hasVanilla) {
			return OverKey.TO_VANILLA;
		}
		return movementKey && closesOnMovement ? OverKey.CLOSE : OverKey.NONE;
	}

	/** The vertical scroll, or the horizontal one when shift is held and there is no vertical scroll. */
	public static double wheel(double scrollX, double scrollY, boolean shift) {
		// With scrollY 0, scrollX 1.5 and shift held, this gives 1.5. With scrollY 2, it gives 2
		// whatever shift is.
		return scrollY == 0.0 && shift ? scrollX : scrollY;
	}

	/**
	 * -1 until the first drawTop, so itemUnderMouse before then asks the panel about (-1, -1).
	 */
	private double mouseX = -1;
	private double mouseY = -1;
	private List<Cell> slots = List.of();
	private SlotPlacement placement = SlotPlacement.NONE;
	/** Where the carried stack was picked up, to return it when it cannot be placed. */
	private int origin = -1;
	/** Whether the carried stack was picked up through the hotbar. */
	private boolean barPick;
	/** Whether the last press started a hotbar drag, for {@link #mouseReleased} to end. */
	private boolean dragging;
	/** Screens whose development notes were already logged. */
	private static final Set<String> NOTED = Collections.newSetFromMap(new ConcurrentHashMap<>());

	/** Loads the menu's current slots and links the panel's slot widgets to the menu. */
	public void init(PanelComponent current, List<Cell> slots, IntPredicate shown, String screen, Box title) {
		// Copied, so later changes to the caller's list do not reach the placement.
		this.slots = List.copyOf(slots);
		placement = SlotPlacement.of(current, this.slots);
		// Drops press bits and drag state left from the previous screen, so a stale release is not
		// consumed here.
		panelPresses = 0;
		forget();
		if (current != null) {
			for (BaseComponent widget : current.widgets()) {
				if (widget instanceof SlotGridComponent grid) {
					grid.menuKey((cell, quick) -> menuKey(grid, cell, quick));
				}
				if (widget instanceof FootprintGridComponent slotGrid && slotGrid.holdsMenu()) {
					slotGrid.link(footprintLink());
				}
				if (widget instanceof PlayerInventoryComponent inventory) {
					inventory.rows.menuKey((cell, quick) -> menuKey(inventory.rows, cell, quick));
					inventory.hotbar.menuKey((cell, quick) -> menuKey(inventory.hotbar, cell, quick));
				}
			}
		}
		ExpandableHotbarComponent bar = hotbar(current);
		if (bar != null) bar.carried(menu::carried);
		// NOTED.add is false for a screen name already seen, so notes are logged once per name for
		// the process, not once per opening.
		if (current != null && Platform.development() && NOTED.add(screen)) {
			for (String note : notes(current, placement, this.slots, shown, screen, title)) {
				Platform.note(note);
			}
		}
	}

	/** Clicks or quick-moves the placed menu slot inside a grid cell; true when one was found and handled. */
	boolean menuKey(SlotGridComponent grid, int cell, boolean quick) {
		Box well = grid.cellBox(cell);
		for (Cell slot : slots) {
			// The 16x16 item box must lie wholly inside the cell. The first placed slot in list
			// order wins.
			if (placement.placed(slot.index()) && well.contains(new Box("item", slot.x(), slot.y(), 16, 16))) {
				// A quick move reports whatever the view returns, while a click always counts as
				// handled.
				if (quick) return menu.quickMove(slot.index());
				menu.click(slot.index(), 0);
				return true;
			}
		}
		return false;
	}

	/** The first visible widget under the title that has stops or holds a placed slot well crossing the title, or null. */
	private static BaseComponent underTitle(PanelComponent current, SlotPlacement placement, List<Cell> slots, Box title) {
		for (BaseComponent widget : current.widgets()) {
			if (!widget.visible() || !widget.box().intersects(title)) continue;
			if (!widget.stops().isEmpty()) return widget;
			for (Cell slot : slots) {
				// The well is the 16x16 item box grown by one pixel on each side, giving 18x18.
				Box well = new Box("well", slot.x() - 1, slot.y() - 1, 18, 18);
				if (placement.placed(slot.index()) && well.intersects(title) && widget.box().contains(well)) return widget;
			}
		}
		return null;
	}

	/**
	 * The development notes for one opened screen: shown menu slots no widget places, and a widget
	 * the title draws over.
	 */
	static List<String> notes(PanelComponent current, SlotPlacement placement, List<Cell> slots, IntPredicate shown, String screen, Box title) {
		List<String> out = new ArrayList<>();
		List<Integer> loose = new ArrayList<>();
		for (Cell slot : slots) {
			if (shown.test(slot.index()) && !placement.placed(slot.index())) loose.add(slot.index());
		}
		// ranges only joins runs in sorted input.
		loose.sort(null);
		if (!loose.isEmpty()) out.add("minuit: " + screen + " shows menu slots no panel component places: "
			+ ranges(loose) + ". The pointer never finds them; place them with a slot part, or leave showsSlot to its default, which hides them.");
		BaseComponent under = title == null ? null : underTitle(current, placement, slots, title);
		if (under != null) out.add("minuit: " + screen + " draws its title under " + under.box().name()
			+ "; move the widget, the title (titleLabelX/Y) or turn labels off (drawsLabels).");
		return out;
	}

	/** Compresses sorted indices into runs such as "0-4, 9-35". */
	static String ranges(List<Integer> sorted) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < sorted.size(); i++) {
			int start = sorted.get(i);
			while (i + 1 < sorted.size() && sorted.get(i + 1) == sorted.get(i) + 1) i++;
			if (out.length() > 0) out.append(", ");
			out.append(start == sorted.get(i) ? String.valueOf(start) : start + "-" + sorted.get(i));
		}
		return out.toString();
	}

	/** The menu as seen by footprint grids, delegated to the menu view. */
	private FootprintGridComponent.MenuLink footprintLink() {
		MenuView view = menu;
		return new FootprintGridComponent.MenuLink() {
			public ItemView slotItem(int slot) {
				return view.slotItem(slot);
			}

			public ItemView carried() {
				return view.carried();
			}

			public void click(int slot, int button) {
				view.click(slot, button);
			}

			public void button(int id) {
				view.button(id);
			}
		};
	}

	/** Whether a visible footprint grid carried a stack under the pointer this frame. */
	private boolean footprintCarry;

	/** True if this frame's drawBase saw a visible footprint grid carrying a stack under the pointer. */
	public boolean carriesOverFootprint() {
		// Reset at the start of each drawBase, so this is only meaningful after this frame's
		// drawBase.
		return footprintCarry;
	}

	/** The slot placement of the current layout. */
	public SlotPlacement placement() {
		return placement;
	}

	/**
	 * The inventory label position just above the first visible player inventory, or null when
	 * there is none.
	 */
	public Box inventoryLabel(PanelComponent current) {
		if (current == null) return null;
		for (BaseComponent widget : current.widgets()) {
			if (widget.visible() && widget instanceof PlayerInventoryComponent) {
				// One pixel right of the widget and ten above its top edge. A widget at (8, 84)
				// puts the label at (9, 74).
				return new Box("inventoryLabel", widget.x() + 1, widget.y() + 1 - 11, 0, 0);
			}
		}
		return null;
	}

	/** True when vanilla counts the click as outside and the panel does not cover it either. */
	public boolean clickedOutside(PanelComponent current, double x, double y, boolean vanilla) {
		// The placement is built with no menu slots, so only the panel's own coverage counts.
		return vanilla && !SlotPlacement.of(current, List.of()).covers(x, y);
	}

	/** Updates the placement and slot items, then draws the tab and the panel's base layer. */
	public void drawBase(Draw d, PanelComponent current, int mx, int my) {
		// Recomputed every frame from the current panel, so the placement made in init only lasts
		// until the first draw.
		placement = SlotPlacement.of(current, slots);
		footprintCarry = false;
		if (current == null) return;
		menuItems(current);
		for (BaseComponent widget : current.widgets()) {
			if (widget instanceof FootprintGridComponent slotGrid && slotGrid.holdsMenu()) {
				slotGrid.syncMenu();
				footprintCarry |= widget.visible() && slotGrid.carrying() && slotGrid.isOver(mx, my);
			}
		}
		host.drawTab(d, current.theme(), current.bounds(), mx, my);
		current.drawBase(d, mx, my, host.frame());
	}

	/** Hands each menu slot's item to the topmost visible slot widget holding the slot. */
	private void menuItems(PanelComponent current) {
		List<BaseComponent> widgets = current.widgets();
		for (BaseComponent widget : widgets) {
			// Cleared first, so a widget that no longer holds a visible slot shows no item from an
			// earlier frame.
			if (widget instanceof SlotComponent slot) slot.menuItem(null);
		}
		for (Cell slot : slots) {
			Box item = new Box("item", slot.x(), slot.y(), 16, 16);
			// Walks from the last widget, the topmost, and stops at the first match, so each
			// slot's item goes to one widget only.
			for (int i = widgets.size() - 1; i >= 0; i--) {
				BaseComponent widget = widgets.get(i);
				if (widget.visible() && widget instanceof SlotComponent grid
					&& grid.holdsMenu() && widget.box().contains(item)) {
					grid.menuItem(menu.slotItem(slot.index()));
					break;
				}
			}
		}
	}

	/** Draws the panel's overlay layer. */
	public void drawOverlay(Draw d, PanelComponent current, int mx, int my) {
		if (current != null) current.drawOverlay(d, mx, my, 1);
	}

	/**
	 * The top pass: remembers the pointer, then draws the panel's tooltip and the tab's tooltip.
	 */
	public void drawTop(Draw d, PanelComponent current, int mx, int my) {
		mouseX = mx;
		mouseY = my;
		if (current == null) return;
		current.drawTooltip(d, mx, my);
		host.drawTabTip(d, current.theme(), current.bounds(), mx, my);
	}

	/** The label color: the theme's text color, or dark gray without a panel. */
	public int labelColor(PanelComponent current) {
		// Opaque ARGB gray.
		return current == null ? 0xFF404040 : current.theme().palette().text();
	}

	/** The item a panel widget shows under the pointer, else the menu's hovered slot item. */
	public ItemView itemUnderMouse(PanelComponent current) {
		if (current != null) {
			ItemView shown = ItemSource.under(current, mouseX, mouseY);
			if (shown != null) return shown;
		}
		return menu.hoveredSlotItem();
	}

	/** The panel areas outside the menu's box. */
	public List<Box> extraAreas(PanelComponent current) {
		return current == null ? List.of() : ScreenAreas.outside(current, menu.container());
	}

	/** The declared drop targets, for carried-item drags. */
	public List<ItemDropTarget.Drop> dropTargets(PanelComponent current) {
		return current == null ? List.of() : ItemDropTarget.all(current);
	}

	/**
	 * Whether the topmost widget under the pointer holds menu slots; true when no widget is under
	 * the pointer.
	 */
	static boolean onMenuSlots(PanelComponent current, double mx, double my) {
		List<BaseComponent> widgets = current.widgets();
		// Last widget first, so the topmost one under the pointer decides.
		for (int i = widgets.size() - 1; i >= 0; i--) {
			BaseComponent widget = widgets.get(i);
			if (widget.isOver(mx, my)) {
				if (widget instanceof SlotGridComponent grid) return grid.holdsMenu();
				if (widget instanceof PlayerInventoryComponent inventory) return inventory.holdsMenu();
				return widget instanceof SlotComponent slot && slot.holdsMenu();
			}
		}
		// With no widget under the pointer the press counts as on menu slots, so it does not go to
		// the panel.
		return true;
	}

	/**
	 * Routes a press to the panel, the tab or a hotbar drag; true when one of them took it. A left
	 * press nothing took goes to the hotbar drag, any other records the game's pick.
	 */
	public boolean mouseClicked(PanelComponent current, double mx, double my, int gameButton) {
		if (current == null) return false;
		boolean took = takesClick(current, mx, my, gameButton);
		// Only a press that maps to panel button 0 can start a hotbar drag. Its result decides
		// whether the press is taken.
		if (!took && KeyRouter.button(gameButton, Platform.keyCodes()) == 0) {
			took = pressStack(current, mx, my);
		} else if (!took) {
			gamePress();
		}
		// Remember taken presses so their releases are consumed too.
		if (took && gameButton >= 0 && gameButton < 32) panelPresses |= 1 << gameButton;
		return took;
	}

	/** Whether the panel or its tab takes the press: a capturing widget first, then the panel unless the
	 * pointer is on menu slots without an open popup, then the tab. */
	private boolean takesClick(PanelComponent current, double mx, double my, int gameButton) {
		// A capturing widget sees the raw press before mapping, even for buttons that map to
		// nothing.
		if (current.capturing() && current.rawKey(KeyPress.mouse(gameButton))) return true;
		int button = KeyRouter.button(gameButton, Platform.keyCodes());
		// A button that maps below zero reaches neither the panel nor the tab.
		boolean toPanel = button >= 0 && (current.popupOpen() || !onMenuSlots(current, mx, my));
		if (toPanel && current.mouseClicked(mx, my, button)) return true;
		return button >= 0 && host.clickTab(current.theme(), current.bounds(), mx, my);
	}

	/**
	 * A release whose press the panel took is consumed; every release is forwarded to the panel,
	 * and a left release ends a hotbar drag in flight.
	 */
	public boolean mouseReleased(PanelComponent current, double mx, double my, int gameButton) {
		boolean pressed = gameButton >= 0 && gameButton < 32 && (panelPresses & (1 << gameButton)) != 0;
		// Clearing the bit makes one taken press consume exactly one release.
		if (pressed) panelPresses &= ~(1 << gameButton);
		int button = KeyRouter.button(gameButton, Platform.keyCodes());
		// Forwarded whether or not the panel took the press.
		if (current != null && button >= 0) current.mouseReleased(mx, my, button);
		// && binds tighter than ||. A release whose press was taken never reaches releaseStack, so
		// a drag flag set by that press stays until the next left press.
		return pressed || button == 0 && releaseStack(current, mx, my);
	}

	/** Game buttons whose press the panel took, as bits. */
	private int panelPresses;

	/** The first visible expandable hotbar, or null. */
	private static ExpandableHotbarComponent hotbar(PanelComponent current) {
		if (current == null) return null;
		for (BaseComponent widget : current.widgets()) {
			if (widget.visible() && widget instanceof ExpandableHotbarComponent bar) return bar;
		}
		return null;
	}

	/** Starts a hotbar drag on a pick, or places, drops or returns the carried stack on a left press. */
	private boolean pressStack(PanelComponent current, double mx, double my) {
		ExpandableHotbarComponent bar = hotbar(current);
		// Cleared on every left press, even with no bar.
		dragging = false;
		if (bar == null) return false;
		Cell cell = menu.hoveredCell();
		ItemView carried = menu.carried();
		if (carried == null) {
			boolean pick = HotbarDrag.press(false, under(bar, cell, mx, my, null), menu.hoveredSlotItem() != null) == HotbarDrag.Act.PICK;
			origin = pick ? cell.index() : -1;
			barPick = pick;
			dragging = pick;
			// False so the game still performs the pick-up itself.
			return false;
		}
		HotbarDrag.Act act = HotbarDrag.press(true, under(bar, cell, mx, my, carried), cell != null);
		if (act == HotbarDrag.Act.PLACE) {
			placed(cell, carried);
			// Later returns of this stack are then handled here instead of being forgotten.
			barPick = true;
			return false;
		}
		// A stack not picked through the hotbar is left to the game, and the drag state is
		// dropped.
		if (act == HotbarDrag.Act.RETURN && !barPick) {
			forget();
			return false;
		}
		return settle(act, bar, mx, my, carried);
	}

	/** Records the hovered slot as the origin when a press goes to the game with nothing carried. */
	private void gamePress() {
		if (menu.carried() == null) {
			Cell cell = menu.hoveredCell();
			origin = cell == null ? -1 : cell.index();
			barPick = false;
		}
	}

	/** Records the slot as the origin when placing there swaps out a different item. */
	private void placed(Cell cell, ItemView carried) {
		ItemView there = menu.hoveredSlotItem();
		// The same item id merges and keeps the origin. A different item swaps, and the stack now
		// carried came from this slot.
		if (there != null && !there.id().equals(carried.id())) origin = cell.index();
	}

	/**
	 * Clears the origin and the drag flags.
	 */
	private void forget() {
		origin = -1;
		barPick = false;
		dragging = false;
	}

	/** Ends a hotbar drag started by the last press: places, drops or returns the carried stack. */
	private boolean releaseStack(PanelComponent current, double mx, double my) {
		boolean wasDragging = dragging;
		dragging = false;
		ExpandableHotbarComponent bar = hotbar(current);
		ItemView carried = menu.carried();
		if (wasDragging && bar != null && carried != null) {
			Cell cell = menu.hoveredCell();
			// A slot the view refuses counts as nothing under the pointer.
			HotbarDrag.Under under = cell != null && !menu.mayPlace(cell.index()) ? HotbarDrag.Under.NOTHING : under(bar, cell, mx, my, carried);
			// Tells HotbarDrag whether the release lands on the slot the stack came from.
			HotbarDrag.Act act = HotbarDrag.release(true, under, cell != null && cell.index() == origin);
			if (act == HotbarDrag.Act.PLACE) {
				placed(cell, carried);
				// The press left this click to the game, so the release clicks the slot here and
				// is consumed.
				menu.click(cell.index(), 0);
				return true;
			}
			return settle(act, bar, mx, my, carried);
		}
		return false;
	}

	private static HotbarDrag.Under under(ExpandableHotbarComponent bar, Cell cell, double mx, double my, ItemView carried) {
		if (cell != null) return HotbarDrag.Under.SLOT;
		// Coordinates are truncated to ints. The bar itself never counts as a target.
		ItemDropTarget.Drop drop = bar.isOver(mx, my) ? null : bar.targetAt((int) mx, (int) my);
		// a target the carried stack does not fit counts as nothing
		return drop != null && (carried == null || drop.fits(carried)) ? HotbarDrag.Under.TARGET : HotbarDrag.Under.NOTHING;
	}

	/**
	 * Carries out a DROP or RETURN. Only these two can consume the press or release.
	 */
	private boolean settle(HotbarDrag.Act act, ExpandableHotbarComponent bar, double mx, double my, ItemView carried) {
		if (act == HotbarDrag.Act.DROP) {
			if (bar.targetAt((int) mx, (int) my).acceptDrop(carried)) {
				menu.clearCarried();
				forget();
			} else {
				// Still returns true, so the event is consumed even when no slot takes the stack
				// back.
				giveBack(); // rejected by its target: return the stack
			}
			return true;
		}
		// A RETURN with no slot to take the stack is not consumed. Other acts are never consumed
		// here.
		return act == HotbarDrag.Act.RETURN && giveBack();
	}

	/** Puts the carried stack back; false when no slot takes it. */
	private boolean giveBack() {
		int slot = giveBackSlot();
		if (slot < 0) return false;
		menu.click(slot, 0);
		forget();
		return true;
	}

	/** The origin slot while it takes the stack, else the first player slot that does, else -1. */
	private int giveBackSlot() {
		// The origin is preferred only while it still takes the stack. After that, player slots
		// are tried in list order.
		if (origin >= 0 && menu.takes(origin)) return origin;
		for (Cell cell : slots) {
			if (menu.playerSlot(cell.index()) && menu.takes(cell.index())) return cell.index();
		}
		return -1;
	}

	/** Holds or releases the bar's roll-out; false when there is no bar to hold. */
	public boolean holdHotbar(PanelComponent current, boolean open) {
		ExpandableHotbarComponent bar = hotbar(current);
		if (bar != null) bar.hold(open);
		return bar != null;
	}

	/** Forwards drags to the panel. */
	public boolean mouseDragged(PanelComponent current, double mx, double my, int gameButton, double dx, double dy) {
		int button = KeyRouter.button(gameButton, Platform.keyCodes());
		return current != null && button >= 0 && current.mouseDragged(mx, my, button, dx, dy);
	}

	public boolean mouseScrolled(PanelComponent current, double mx, double my, double scrollY) {
		return current != null && current.mouseScrolled(mx, my, scrollY);
	}

	/** A turn key first turns a carried footprint, then the host's keys; a focused widget takes every key. */
	public boolean keyPressed(PanelComponent current, KeyStroke stroke) {
		if (current != null && FootprintGridComponent.isTurnKey(stroke.code())) {
			for (BaseComponent widget : current.widgets()) {
				if (widget.visible() && widget instanceof FootprintGridComponent slotGrid
					&& slotGrid.carrying() && slotGrid.turnCarried()) return true;
			}
		}
		// A focused widget takes every key even when the host does not. Any key not taken records
		// the origin, as a game press does.
		boolean took = current != null && (host.keyPressed(current, stroke) || current.focus() != null);
		if (!took) gamePress();
		return took;
	}

	/** Forwards key releases to the host. */
	public boolean keyReleased(PanelComponent current, KeyStroke stroke) {
		return current != null && host.keyReleased(current, stroke);
	}

	public boolean closeOverlay(PanelComponent current) {
		return current != null && current.closeOverlay();
	}

	public boolean charTyped(PanelComponent current, int codepoint) {
		return current != null && current.charTyped(codepoint);
	}

	public void tick(PanelComponent current) {
		if (current != null) current.tickAll();
	}

	/** Closes the panel's popups and forgets the drag; false, doing nothing, while the host is away. */
	public boolean removed(PanelComponent current) {
		// While the host is away nothing is closed, and the drag state survives.
		if (host.away()) return false;
		if (current != null) current.closingAll();
		forget();
		return true;
	}

	/** Maps a player inventory menu index to the player's inventory slot: armor 5-8 to 39-36, main rows 9-35 unchanged, hotbar 36-44 to 0-8, offhand 45 to 40; -1 otherwise. */
	public static int playerMenuSlot(int index) {
		// 44 - index maps 5 to 39 and 8 to 36, reversing the armor order.
		if (index >= 5 && index <= 8) return 44 - index;
		if (index >= 9 && index <= 35) return index;
		if (index >= 36 && index <= 44) return index - 36;
		// 45 is the offhand. Indices 0-4 and anything past 45 give -1.
		return index == 45 ? 40 : -1;
	}

	/** Armor and offhand slots of the player's inventory. */
	private static boolean equipment(int playerSlot) {
		// Player slots 36-39 are armor and 40 is the offhand.
		return playerSlot >= 36 && playerSlot <= 40;
	}

	/**
	 * The menu slots a quick move from {@code from} should try, in index order, or null to let
	 * vanilla run. Only answers when the layout hides an equipment slot and the move starts in the
	 * player's hotbar or main rows; the targets are the found slots of the other section.
	 */
	public static List<Integer> quickTargets(int from, int menuSize, IntUnaryOperator playerSlot, IntPredicate finds) {
		// null when the layout finds every equipment slot, so vanilla handles the move.
		if (!hidesEquipment(menuSize, playerSlot, finds, false)) return null;
		int own = playerSlot.applyAsInt(from);
		boolean rows = own >= 9 && own <= 35;
		// Moves from armor, the offhand or a slot outside the player's inventory (own -1) go to
		// vanilla.
		if (!rows && (own < 0 || own > 8)) return null;
		List<Integer> out = new ArrayList<>();
		for (int i = 0; i < menuSize; i++) {
			int p = playerSlot.applyAsInt(i);
			// Main rows send to the hotbar (0-8) and the hotbar sends to the main rows (9-35).
			// Only slots the layout finds count.
			if (finds.test(i) && (rows ? p >= 0 && p <= 8 : p >= 9 && p <= 35)) {
				out.add(i);
			}
		}
		// May be empty, unlike null. route then picks the stack up and puts it straight back.
		return out;
	}

	/** Whether the layout hides the offhand slot. */
	public static boolean blocksOffhandSwap(int menuSize, IntUnaryOperator playerSlot, IntPredicate finds) {
		return hidesEquipment(menuSize, playerSlot, finds, true);
	}

	public boolean blocksOffhandSwap(int menuSize, IntUnaryOperator playerSlot) {
		return blocksOffhandSwap(menuSize, playerSlot, placement::finds);
	}

	public List<Integer> quickTargets(int from, int menuSize, IntUnaryOperator playerSlot) {
		return quickTargets(from, menuSize, playerSlot, placement::finds);
	}

	/** Whether an equipment slot (or only the offhand) of the menu is not found by the layout. */
	private static boolean hidesEquipment(int menuSize, IntUnaryOperator playerSlot, IntPredicate finds, boolean offhandOnly) {
		for (int i = 0; i < menuSize; i++) {
			int p = playerSlot.applyAsInt(i);
			// In offhand-only mode just player slot 40 is checked, and in the other mode all of
			// 36-40.
			if ((offhandOnly ? p == 40 : equipment(p)) && !finds.test(i)) return true;
		}
		return false;
	}

	/** The menu as driven by {@link #route}. */
	public interface QuickMove {
		boolean carrying();

		boolean empty(int slot);

		boolean merges(int slot);

		/** One menu click. */
		void click(int slot);
	}

	/**
	 * A quick move as plain clicks: pick up the stack, merge it into targets that take it, fill
	 * empty targets, then put any rest back into the slot it came from.
	 */
	public static void route(int from, List<Integer> targets, QuickMove menu) {
		// The first click picks the stack up. If nothing ends up carried, there is nothing to
		// route.
		menu.click(from);
		if (!menu.carrying()) return;
		for (int t : targets) {
			if (!menu.carrying()) return;
			// Merging runs in a pass before the empty slots, so partial stacks fill before new
			// ones start.
			if (menu.merges(t)) menu.click(t);
		}
		for (int t : targets) {
			if (!menu.carrying()) return;
			if (menu.empty(t)) menu.click(t);
		}
		// Whatever remains goes back to the slot it was picked from.
		if (menu.carrying()) menu.click(from);
	}
}
