/*
 * Reaches private GuiGraphicsExtractor state by reflection: the GUI render state and the top of
 * the scissor stack. It also wraps the camera's field of view and an advancement toast's icon,
 * which it reads through a mixin accessor. The reflective lookups run once in the static
 * initialiser. If any of them fails, STATE is null, guiState returns null for the life of the
 * class, and the log notes that tile batching is off.
 */
package dev.jalvatia.minuit.port.mc;

import dev.jalvatia.minuit.mixin.client.AdvancementToastIconAccessor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.Camera;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.world.item.ItemStack;

import org.slf4j.LoggerFactory;

public final class GameAccess {

    private static final Field STATE;
    private static final Field SCISSOR;
    private static final Method PEEK;

    static {
        Field state = null;
        Field scissor = null;
        Method peek = null;
        try {
            state = GuiGraphicsExtractor.class.getDeclaredField("guiRenderState");
            state.setAccessible(true);
            scissor = GuiGraphicsExtractor.class.getDeclaredField("scissorStack");
            scissor.setAccessible(true);
            peek = scissor.getType().getDeclaredMethod("peek");
            peek.setAccessible(true);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Only STATE is cleared here. SCISSOR or PEEK may still be null, in which case scissor
            // fails inside its own try and returns null.
            state = null;
            LoggerFactory.getLogger("minuit")
                    .info("GUI tile batching off, panels blit tile by tile ({})", e.toString());
        }
        STATE = state;
        SCISSOR = scissor;
        PEEK = peek;
    }

    private GameAccess() {}

    /**
     * Returns null when the field is unreachable or the read fails, so callers must handle null.
     */
    public static GuiRenderState guiState(GuiGraphicsExtractor g) {
        if (STATE == null) return null;
        try {
            return (GuiRenderState) STATE.get(g);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Returns the top of the scissor stack, or null when reflection is unavailable or the call
     * throws.
     */
    public static ScreenRectangle scissor(GuiGraphicsExtractor g) {
        try {
            return (ScreenRectangle) PEEK.invoke(SCISSOR.get(g));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    public static float fov(Camera camera, float partialTick) {
        return camera.getFov();
    }

    public static ItemStack advancementIcon(Object toast, DisplayInfo display) {
        // The toast must be a class the accessor mixin applies to; anything else throws
        // ClassCastException on this cast.
        return ((AdvancementToastIconAccessor) toast).minuit$iconItem();
    }
}
