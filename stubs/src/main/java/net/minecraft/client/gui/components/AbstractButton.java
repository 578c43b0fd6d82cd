// Stand-in for the game (client GUI): a pressable button drawn from the button sprites.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public abstract class AbstractButton extends AbstractWidget {
    private static final Identifier SPRITE = Identifier.withDefaultNamespace("widget/button");
    private static final Identifier SPRITE_DISABLED = Identifier.withDefaultNamespace("widget/button_disabled");
    private static final Identifier SPRITE_HIGHLIGHTED = Identifier.withDefaultNamespace("widget/button_highlighted");

    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress();

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        onPress();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Enter (40), space (44) and keypad enter (88) press a focused button.
        if (isActive() && isFocused() && (event.key() == 40 || event.key() == 44 || event.key() == 88)) {
            onPress();
            return true;
        }
        return false;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Focus alone never picks the highlighted sprite here, unlike the game, which also
        // highlights a focused button.
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, !active ? SPRITE_DISABLED : isHovered() ? SPRITE_HIGHLIGHTED : SPRITE,
                getX(), getY(), getWidth(), getHeight());
        graphics.textRendererForWidget(this, GuiGraphicsExtractor.HoveredTextEffects.NONE)
                .acceptScrolling(getMessage(), getX() + getWidth() / 2, getX() + 2, getRight() - 2, getY(), getBottom());
    }
}
