package dev.jalvatia.minuit.client;

import dev.jalvatia.minuit.internal.GameArea;
import dev.jalvatia.minuit.internal.WholeGame;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraftforge.client.event.GuiScreenEvent;

/**
 * Recolours a GUI's buttons in game ink. A button that set its own text colour (not the default 0) is left alone.
 */
public final class ButtonInk {

    /**
     * The screen whose button list was taken; draw() works only for this screen, so a list left
     * over from an earlier screen is never recoloured.
     */
    private static GuiScreen screen;
    private static List<GuiButton> buttons;

    /** Buttons we recoloured, so turning the whole off restores each one's own colour. */
    private static final Set<GuiButton> INKED = Collections.newSetFromMap(new WeakHashMap<>());

    private ButtonInk() {
    }

    public static void initialised(GuiScreenEvent.InitGuiEvent.Post event) {
        screen = event.getGui();
        buttons = event.getButtonList();
    }

    /** Re-apply the button text colour every frame. */
    public static void draw(GuiScreenEvent.DrawScreenEvent.Pre event) {
        if (event.getGui() != screen || buttons == null) return;
        // Computed once, not per button.
        final boolean on = WholeGame.on(GameArea.MENUS);
        for (final GuiButton b : buttons) {
            // Checked before the colour test: a button we inked holds a non-zero colour, but it is
            // still ours to update or restore.
            final boolean ours = INKED.contains(b);
            if (!ours && b.packedFGColour != 0) continue; // it set its own colour
            if (on && b.field_146124_l && hovered(b, event.getMouseX(), event.getMouseY())) {
                // Hovered: hand the button its default colour back, so vanilla's hover tint draws.
                b.packedFGColour = 0;
                INKED.add(b);
            } else if (on) {
                // Only the RGB is kept, so alpha bits from buttonText never reach the button.
                final int ink = WholeGame.buttonText(-1, b.field_146124_l) & 0x00FFFFFF;
                // 0 means "the button's default colour", so pure black is drawn one step off.
                b.packedFGColour = ink == 0 ? 0x010101 : ink;
                INKED.add(b);
            } else if (ours) {
                b.packedFGColour = 0;
                INKED.remove(b);
            }
        }
    }

    /** The same hover box vanilla's button uses. */
    private static boolean hovered(final GuiButton b, final int mouseX, final int mouseY) {
        // Half-open box: with x 10 and width 20, columns 10 to 29 count and 30 does not.
        return b.field_146125_m
                && mouseX >= b.field_146128_h && mouseY >= b.field_146129_i
                && mouseX < b.field_146128_h + b.field_146120_f
                && mouseY < b.field_146129_i + b.field_146121_g;
    }
}
