// Stand-in for the game (client GUI): a slider over a value from 0 to 1.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public abstract class AbstractSliderButton extends AbstractWidget {
    private static final Identifier SLIDER = Identifier.withDefaultNamespace("widget/slider");
    private static final Identifier HANDLE = Identifier.withDefaultNamespace("widget/slider_handle");

    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        setValueFromMouse(event.x());
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (!isActive()) return false;
        setValueFromMouse(event.x());
        return true;
    }

    private void setValueFromMouse(double mouseX) {
        double old = value;
        value = Math.clamp((mouseX - (getX() + 4)) / (getWidth() - 8), 0.0, 1.0);
        if (old != value) applyValue();
        updateMessage();
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, SLIDER, getX(), getY(), getWidth(), getHeight());
        // The track and handle each use one sprite whatever the hover or focus, unlike the game,
        // which swaps in highlighted sprites.
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, HANDLE, getX() + (int) (value * (getWidth() - 8)), getY(), 8, getHeight());
        graphics.textRendererForWidget(this, GuiGraphicsExtractor.HoveredTextEffects.NONE)
                .acceptScrolling(getMessage(), getX() + getWidth() / 2, getX() + 2, getRight() - 2, getY(), getBottom());
    }
}
