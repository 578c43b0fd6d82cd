package dev.jalvatia.minuit.client;

import dev.jalvatia.minuit.Internal;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.gui.inventory.GuiContainerCreative;
import net.minecraft.item.ItemStack;
import net.minecraftforge.client.event.GuiScreenEvent;

/**
 * Draws the container tabs on container GUIs. The tab itself is drawn in
 * {@link dev.jalvatia.minuit.internal.ContainerTab}; this is the event wiring. {@link MinuitContainerScreen} and the
 * creative inventory are left out.
 */
@Internal
public final class ContainerTabs {

    private ContainerTabs() {
    }

    /** The GUI whose crafting results were saved before a tab click. */
    private static java.lang.ref.WeakReference<GuiContainer> savedFor = new java.lang.ref.WeakReference<>(null);
    /** Slot index to a copy of the result item it held, saved before a tab click. */
    private static final java.util.Map<Integer, ItemStack> SAVED = new java.util.HashMap<>();

    /**
     * Puts the saved result stacks back when the GUI they were saved for is initialised again. The saved state ends
     * then, or once that GUI is gone; another GUI opening leaves it kept.
     */
    public static void initialised(final GuiScreenEvent.InitGuiEvent.Post event) {
        // Results are put back only into the same GUI object they were saved from.
        final GuiContainer back = savedFor.get();
        if (back != null && back == event.getGui()) {
            for (final java.util.Map.Entry<Integer, ItemStack> e : SAVED.entrySet()) {
                // Keyed by slot index, so each stack goes back into the slot it came from.
                back.field_147002_h.func_75139_a(e.getKey()).func_75215_d(e.getValue());
            }
        }
        // Saved state ends when its GUI comes back or has been collected; while another GUI
        // initialises, it is kept.
        if (back == event.getGui() || back == null) {
            SAVED.clear();
            savedFor = new java.lang.ref.WeakReference<>(null);
        }
    }

    /** Remember a copy of the stack in every crafting-result slot, against this GUI. */
    private static void saveResults(final GuiContainer gui) {
        // Only one GUI's results are held at a time; a new save drops the old one.
        SAVED.clear();
        for (final net.minecraft.inventory.Slot slot : gui.field_147002_h.field_75151_b) {
            if (slot.field_75224_c instanceof net.minecraft.inventory.InventoryCraftResult && slot.func_75216_d()) {
                SAVED.put(slot.field_75222_d, slot.func_75211_c().func_77946_l());
            }
        }
        // Held weakly, so a closed GUI is not kept alive by the saved state.
        savedFor = new java.lang.ref.WeakReference<>(gui);
    }

    public static void background(final GuiScreenEvent.BackgroundDrawnEvent event) {
        final GuiContainer gui = shown(event.getGui());
        if (gui == null) return;
        // Mouse position, from raw window pixels to GUI units.
        final net.minecraft.client.Minecraft mc = gui.field_146297_k;
        // Window pixels to GUI units, with Y flipped from bottom-up. With a 1920x1080 window and a
        // 480x270 GUI, mouse (960, 0) gives x 240 and y 270 - 0 - 1 = 269.
        dev.jalvatia.minuit.internal.ContainerTab.draw(gui, new GuiDraw(), 0, 0,
                gui.getGuiLeft(), gui.getGuiTop(),
                org.lwjgl.input.Mouse.getX() * gui.field_146294_l / mc.field_71443_c,
                gui.field_146295_m - org.lwjgl.input.Mouse.getY() * gui.field_146295_m / mc.field_71440_d - 1);
    }

    public static void drawn(final GuiScreenEvent.DrawScreenEvent.Post event) {
        final GuiContainer gui = shown(event.getGui());
        if (gui == null) return;
        dev.jalvatia.minuit.internal.ContainerTab.drawTip(gui, new GuiDraw(), gui.getGuiLeft(), gui.getGuiTop(),
                event.getMouseX(), event.getMouseY());
    }

    public static void mouse(final GuiScreenEvent.MouseInputEvent.Pre event) {
        final GuiContainer gui = shown(event.getGui());
        // Only a left-button press counts; releases and other buttons pass through.
        if (gui == null || !org.lwjgl.input.Mouse.getEventButtonState() || org.lwjgl.input.Mouse.getEventButton() != 0) return;
        // Only handle a click while nothing is held on the cursor.
        if (gui.field_146297_k.field_71439_g == null || !gui.field_146297_k.field_71439_g.field_71071_by.func_70445_o().func_190926_b()) return;
        // The click arrives in raw screen pixels; Draw works in the units the gui is drawn in.
        final net.minecraft.client.Minecraft mc = gui.field_146297_k;
        // Save the result slots before the click, so a reinitialised GUI can have them back.
        saveResults(gui);
        // Cancelled on a tab click, so the container does not handle the same click.
        if (dev.jalvatia.minuit.internal.ContainerTab.click(gui, gui.getGuiLeft(), gui.getGuiTop(),
                org.lwjgl.input.Mouse.getEventX() * gui.field_146294_l / mc.field_71443_c,
                gui.field_146295_m - org.lwjgl.input.Mouse.getEventY() * gui.field_146295_m / mc.field_71440_d - 1))
            event.setCanceled(true);
        else {
            // Not a tab click, so nothing needs keeping.
            SAVED.clear();
            savedFor = new java.lang.ref.WeakReference<>(null);
        }
    }

    /** The open GUI, if it is the kind we tab, else null. */
    private static GuiContainer shown(final GuiScreen screen) {
        // Leave the custom container screen and creative inventory alone.
        return screen instanceof GuiContainer && !(screen instanceof MinuitContainerScreen)
                && !(screen instanceof GuiContainerCreative)
                ? (GuiContainer) screen : null;
    }
}
