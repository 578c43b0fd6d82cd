// Stand-in for the game (client GUI): the card for a finished advancement.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Shown for five seconds (times the display-time multiplier): the frame name, the title, the icon. */
public class AdvancementToast implements Toast {
    public static final int DISPLAY_TIME = 5000;
    private static final Identifier BACKGROUND_SPRITE = Identifier.withDefaultNamespace("toast/advancement");

    private final AdvancementHolder advancement;
    private final ItemStack iconItem;
    private Toast.Visibility wantedVisibility = Toast.Visibility.HIDE;

    public AdvancementToast(AdvancementHolder advancement) {
        this.advancement = advancement;
        this.iconItem = advancement.value().display().map(DisplayInfo::getIcon).orElse(ItemStack.EMPTY);
    }

    @Override
    public Toast.Visibility getWantedVisibility() {
        return wantedVisibility;
    }

    @Override
    public void update(ToastManager manager, long fullyVisibleForMs) {
        wantedVisibility = advancement.value().display().isPresent()
                && fullyVisibleForMs < DISPLAY_TIME * manager.getNotificationDisplayTimeMultiplier()
                ? Toast.Visibility.SHOW : Toast.Visibility.HIDE;
    }

    /**
     * Unlike the game, this stub draws the frame name in yellow even for challenges, never wraps a
     * long title over more lines, and plays no challenge sound.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font, long fullyVisibleForMs) {
        DisplayInfo display = advancement.value().display().orElse(null);
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, BACKGROUND_SPRITE, 0, 0, width(), height());
        if (display == null) return;
        graphics.text(font, display.type().getDisplayName(), 30, 7, 0xFFFFFF00, false);
        graphics.text(font, display.title(), 30, 18, 0xFFFFFFFF, false);
        graphics.item(iconItem, 8, 8);
    }
}
