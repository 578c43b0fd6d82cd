// Stand-in for the game (client GUI): the drawing surface. It records every call into the frame.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.datafixers.util.Either;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector2ic;
import org.joml.Vector3f;

/**
 * The game's drawing surface for one frame. Nothing is rasterised: every call is recorded, under
 * the current pose and scissor, into the frame's {@link GuiRenderState}, which the launcher prints
 * ({@link #describe()}) or paints ({@link #writePng}). A tooltip queued for the frame is drawn by
 * {@link #extractDeferredElements()} at the end.
 */
public class GuiGraphicsExtractor {
    private final Minecraft minecraft;
    private final GuiRenderState guiRenderState;
    private final ScissorStack scissorStack = new ScissorStack();
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final int guiWidth;
    private final int guiHeight;
    private Runnable deferredTooltip;

    public GuiGraphicsExtractor(Minecraft minecraft, GuiRenderState guiRenderState, int guiWidth, int guiHeight) {
        this.minecraft = minecraft;
        this.guiRenderState = guiRenderState;
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    /** A fresh frame of the given GUI size. */
    public GuiGraphicsExtractor(Minecraft minecraft, int guiWidth, int guiHeight) {
        this(minecraft, new GuiRenderState(), guiWidth, guiHeight);
    }

    public int guiWidth() { return guiWidth; }
    public int guiHeight() { return guiHeight; }
    public Matrix3x2fStack pose() { return pose; }

    /** The recorded frame. */
    public GuiRenderState frame() { return guiRenderState; }

    public void nextStratum() {
        guiRenderState.nextStratum();
    }

    // ---- fills ----

    public void fill(int x0, int y0, int x1, int y1, int color) {
        // Corners are recorded as given; the game swaps x0/x1 and y0/y1 so either corner order
        // fills the same box.
        record("fill", x0, y0, x1, y1, color, color, null, null, false);
    }

    public void fill(RenderPipeline pipeline, int x0, int y0, int x1, int y1, int color) {
        // The pipeline is ignored; the game draws the fill with it.
        fill(x0, y0, x1, y1, color);
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {
        record("gradient", x0, y0, x1, y1, top, bottom, null, null, false);
    }

    public void hLine(int x0, int x1, int y, int color) {
        fill(Math.min(x0, x1), y, Math.max(x0, x1) + 1, y + 1, color);
    }

    public void vLine(int x, int y0, int y1, int color) {
        fill(x, Math.min(y0, y1) + 1, x + 1, Math.max(y0, y1), color);
    }

    public void outline(int x, int y, int w, int h, int color) {
        fill(x, y, x + w, y + 1, color);
        fill(x, y + h - 1, x + w, y + h, color);
        fill(x, y + 1, x + 1, y + h - 1, color);
        fill(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    // ---- text ----

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return;
        record("text", x, y, x + font.width(text), y + font.lineHeight, color, color, text, null, shadow);
    }

    public void text(Font font, String text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        record("text", x, y, x + font.width(text), y + font.lineHeight, color, color, text.getString(), null, shadow);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        record("text", x, y, x + font.width(text), y + font.lineHeight, color, color, plain(text), null, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    /** The collector a widget draws its label through, in white or grey as the widget is active. */
    public ActiveTextCollector textRendererForWidget(AbstractWidget widget, HoveredTextEffects effects) {
        // The effects argument is ignored; in the game it decides what hovering the label's styled
        // text shows.
        return new WidgetTextCollector(widget.active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    /** What hovering a widget's label shows. */
    public enum HoveredTextEffects {
        NONE,
        TOOLTIP_ONLY,
        TOOLTIP_AND_CURSOR
    }

    /** Draws label runs at a colour given when the widget asks for its collector. */
    public class WidgetTextCollector implements ActiveTextCollector {
        private int color;

        WidgetTextCollector(int color) {
            this.color = color;
        }

        public int color() { return color; }

        public void color(int argb) { this.color = argb; }

        @Override
        public void accept(int x, int y, Component text) {
            GuiGraphicsExtractor.this.text(minecraft.font, text, x, y, color, true);
        }

        @Override
        public void acceptScrolling(Component text, int centerX, int left, int right, int top, int bottom) {
            int w = minecraft.font.width(text);
            // A label wider than the box is drawn left-aligned and uncut; the game scrolls it back
            // and forth inside the box under a scissor.
            int x = w > right - left ? left : centerX - w / 2;
            accept(x, (top + bottom - minecraft.font.lineHeight) / 2 + 1, text);
        }
    }

    // ---- textures and sprites ----

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int w, int h) {
        blitSprite(pipeline, sprite, x, y, w, h, -1);
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int w, int h, float alpha) {
        blitSprite(pipeline, sprite, x, y, w, h, (Math.round(Math.clamp(alpha, 0f, 1f) * 255) << 24) | 0xFFFFFF);
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int w, int h, int color) {
        // Only the box and sprite name are recorded; the sprite's own scaling (stretch, tile or
        // nine-slice), which the game applies, is not looked up.
        record("sprite", x, y, x + w, y + h, color, color, null, sprite.toString(), false);
    }

    public void blitSprite(RenderPipeline pipeline, TextureAtlasSprite sprite, int x, int y, int w, int h, int color) {
        Identifier name = sprite.name();
        record("blit", x, y, x + w, y + h, color, color, null,
                name.getNamespace() + ":textures/" + name.getPath() + ".png", false);
    }

    /** A region (u, v, w, h) of a sprite of size spriteW x spriteH, drawn at its own size. */
    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int spriteW, int spriteH, int u, int v,
                           int x, int y, int w, int h) {
        blitSprite(pipeline, sprite, spriteW, spriteH, u, v, x, y, w, h, -1);
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int spriteW, int spriteH, int u, int v,
                           int x, int y, int w, int h, int color) {
        // The region (u, v) and the sprite size are ignored; only the box is recorded.
        record("sprite", x, y, x + w, y + h, color, color, null, sprite.toString(), false);
    }

    /** A w x h region at (u, v) of a texW x texH texture, drawn at w x h. */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h,
                     int texW, int texH, int color) {
        // u, v and the texture size are ignored; only the box and the texture are recorded.
        record("blit", x, y, x + w, y + h, color, color, null, texture.toString(), false);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h,
                     int texW, int texH) {
        blit(pipeline, texture, x, y, u, v, w, h, texW, texH, -1);
    }

    /** A regionW x regionH region at (u, v) of a texW x texH texture, stretched to w x h. */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h,
                     int regionW, int regionH, int texW, int texH, int color) {
        // The region and texture size are ignored, so the stretch is not recorded.
        record("blit", x, y, x + w, y + h, color, color, null, texture.toString(), false);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h,
                     int regionW, int regionH, int texW, int texH) {
        blit(pipeline, texture, x, y, u, v, w, h, regionW, regionH, texW, texH, -1);
    }

    // ---- items and entities ----

    public void item(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        record("item", x, y, x + 16, y + 16, -1, -1, null, BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), false);
    }

    /** The count (when not one) and the wear bar (when worn). */
    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
        itemDecorations(font, stack, x, y, null);
    }

    public void itemDecorations(Font font, ItemStack stack, int x, int y, String countText) {
        // No cooldown overlay is recorded; the game draws one over items whose cooldown is
        // running.
        if (stack.isEmpty()) return;
        if (stack.getCount() != 1 || countText != null) {
            String count = countText == null ? String.valueOf(stack.getCount()) : countText;
            int cx = x + 19 - 2 - font.width(count);
            record("decorations", cx, y + 9, cx + font.width(count), y + 18, 0xFFFFFFFF, 0xFFFFFFFF, count, null, true);
        }
        // The bar comes from damage values only; the game asks the item (isBarVisible,
        // getBarWidth, getBarColor), so items with a bar of their own, such as the bundle, differ
        // here.
        if (stack.isDamageableItem() && stack.getDamageValue() > 0 && stack.getMaxDamage() > 0) {
            float left = 1f - (float) stack.getDamageValue() / stack.getMaxDamage();
            int width = Math.round(13 * left);
            fill(x + 2, y + 13, x + 15, y + 15, 0xFF000000);
            fill(x + 2, y + 13, x + 2 + width, y + 14, 0xFF000000 | java.awt.Color.HSBtoRGB(left / 3f, 1f, 1f));
        }
    }

    /**
     * An entity drawn into the box (x0, y0)-(x1, y1): recorded as the box with the render state's
     * kind.
     */
    public void entity(EntityRenderState state, float scale, Vector3f translation, Quaternionf rotation,
                       Quaternionf overrideCameraAngle, int x0, int y0, int x1, int y1) {
        Matrix3x2fStack saved = new Matrix3x2fStack(1);
        saved.set(pose);
        pose.identity();
        // Only the box and the render state's class are recorded; the game renders the entity into
        // that box.
        record("entity", x0, y0, x1, y1, -1, -1, null, state.getClass().getSimpleName(), false);
        pose.set(saved);
    }

    // ---- scissor ----

    public void enableScissor(int x0, int y0, int x1, int y1) {
        ScreenRectangle box = new ScreenRectangle(x0, y0, x1 - x0, y1 - y0).transformMaxBounds(pose);
        // Recorded under the scissor it is cut by; later draws carry the new one.
        record("scissor", x0, y0, x1, y1, 0, 0, null, null, false);
        scissorStack.push(box);
    }

    public void disableScissor() {
        scissorStack.pop();
    }

    public boolean containsPointInScissor(int x, int y) {
        ScreenRectangle top = scissorStack.peek();
        return top == null || top.containsPoint(x, y);
    }

    /** The nested scissor boxes; each pushed box is cut to the one below it. */
    static final class ScissorStack {
        private final Deque<ScreenRectangle> stack = new ArrayDeque<>();

        ScreenRectangle push(ScreenRectangle box) {
            ScreenRectangle top = stack.peekLast();
            ScreenRectangle cut = top == null ? box : box.intersection(top);
            stack.addLast(cut == null ? ScreenRectangle.empty() : cut);
            return stack.peekLast();
        }

        ScreenRectangle pop() {
            if (stack.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
            stack.removeLast();
            return stack.peekLast();
        }

        ScreenRectangle peek() {
            return stack.peekLast();
        }
    }

    // ---- tooltips ----

    /**
     * An item's tooltip: its lines and tooltip image, which the running loader may change first
     * (NeoForge's gather event), in the item's tooltip style.
     */
    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {
        List<Either<FormattedText, TooltipComponent>> elements = new ArrayList<>();
        for (Component line : Screen.getTooltipFromItem(minecraft, stack)) elements.add(Either.left(line));
        stack.getTooltipImage().ifPresent(image -> elements.add(elements.isEmpty() ? 0 : 1, Either.right(image)));
        standin.LoaderMode mode = standin.Launch.mode();
        if (mode != null) mode.gatherTooltip(stack, elements);
        setComponentTooltipFromElementsForNextFrame(font, elements, x, y, stack, stack.get(DataComponents.TOOLTIP_STYLE));
    }

    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {
        setTooltipForNextFrame(font, lines, DefaultTooltipPositioner.INSTANCE, x, y, false);
    }

    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, ClientTooltipPositioner positioner,
                                       int x, int y, boolean focused) {
        List<ClientTooltipComponent> components = new ArrayList<>();
        for (FormattedCharSequence line : lines) components.add(ClientTooltipComponent.create(line));
        setTooltipForNextFrameInternal(font, components, x, y, positioner, null, focused);
    }

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        setTooltipForNextFrame(font, List.of(text.getVisualOrderText()), x, y);
    }

    /**
     * Loader addition (NeoForge): text lines and tooltip images, with the stack they are for and
     * the background style.
     */
    public void setComponentTooltipFromElementsForNextFrame(Font font, List<Either<FormattedText, TooltipComponent>> elements,
                                                            int x, int y, ItemStack stack, Identifier style) {
        List<ClientTooltipComponent> components = new ArrayList<>();
        for (Either<FormattedText, TooltipComponent> element : elements) {
            components.add(element.map(
                    text -> ClientTooltipComponent.create(text instanceof Component c
                            ? c.getVisualOrderText() : net.minecraft.locale.Language.getInstance().getVisualOrder(text)),
                    ClientTooltipComponent::create));
        }
        setTooltipForNextFrameInternal(font, components, x, y, DefaultTooltipPositioner.INSTANCE, style, false);
    }

    /** Queues the tooltip; the last one queued in the frame is the one drawn. */
    private void setTooltipForNextFrameInternal(Font font, List<ClientTooltipComponent> components, int x, int y,
                                                ClientTooltipPositioner positioner, Identifier style, boolean focused) {
        if (components.isEmpty()) return;
        List<ClientTooltipComponent> lines = List.copyOf(components);
        // Each call replaces the queued tooltip and focused is ignored; in the game the first
        // tooltip queued in a frame stays unless a later one is focused.
        deferredTooltip = () -> extractTooltip(font, lines, x, y, positioner, style);
    }

    /** Draws what the frame deferred (the queued tooltip) on a layer above everything else. */
    public void extractDeferredElements() {
        if (deferredTooltip == null) return;
        Runnable tooltip = deferredTooltip;
        deferredTooltip = null;
        nextStratum();
        tooltip.run();
    }

    /** One tooltip: its box placed by the positioner, the background, then each line's text and image. */
    private void extractTooltip(Font font, List<ClientTooltipComponent> lines, int mx, int my,
                                ClientTooltipPositioner positioner, Identifier style) {
        int width = 0;
        int height = lines.size() == 1 ? -2 : 0;
        for (ClientTooltipComponent line : lines) {
            width = Math.max(width, line.getWidth(font));
            height += line.getHeight(font);
        }
        Vector2ic at = positioner.positionTooltip(guiWidth, guiHeight, mx, my, width, height);
        int x = at.x();
        int y = at.y();
        pose.pushMatrix();
        extractTooltipBackground(x, y, width, height, style);
        int lineY = y;
        for (int i = 0; i < lines.size(); i++) {
            ClientTooltipComponent line = lines.get(i);
            line.extractText(this, font, x, lineY);
            lineY += line.getHeight(font) + (i == 0 ? 2 : 0);
        }
        lineY = y;
        for (int i = 0; i < lines.size(); i++) {
            ClientTooltipComponent line = lines.get(i);
            line.extractImage(font, x, lineY, width, height, this);
            lineY += line.getHeight(font) + (i == 0 ? 2 : 0);
        }
        pose.popMatrix();
    }

    /**
     * The box behind a tooltip's content (x, y, w, h): the style's background and frame sprites,
     * or the game's dark box with its purple rim when there is no style.
     */
    private void extractTooltipBackground(int x, int y, int w, int h, Identifier style) {
        if (style != null) {
            blitSprite(net.minecraft.client.renderer.RenderPipelines.GUI_TEXTURED,
                    Identifier.fromNamespaceAndPath(style.getNamespace(), "tooltip/" + style.getPath() + "_background"),
                    x - 9, y - 9, w + 18, h + 18);
            blitSprite(net.minecraft.client.renderer.RenderPipelines.GUI_TEXTURED,
                    Identifier.fromNamespaceAndPath(style.getNamespace(), "tooltip/" + style.getPath() + "_frame"),
                    x - 9, y - 9, w + 18, h + 18);
            return;
        }
        // With no style the game draws its default tooltip/background and tooltip/frame sprites;
        // here the box is painted with plain fills instead.
        fill(x - 3, y - 4, x + w + 3, y + h + 4, 0xF0100010);
        fill(x - 4, y - 3, x + w + 4, y + h + 3, 0xF0100010);
        fillGradient(x - 3, y - 3, x + w + 3, y + h + 3, 0x505000FF, 0x5028007F);
        fill(x - 2, y - 2, x + w + 2, y + h + 2, 0xF0100010);
    }

    // ---- backdrops ----

    /** The blur over what was drawn before; recorded over the whole screen. */
    public void blurBeforeThisStratum() {
        record("blur", 0, 0, guiWidth, guiHeight, 0x40808080, 0x40808080, null, null, false);
        nextStratum();
    }

    /** The title screen's rotating panorama; recorded over the whole screen. */
    public void panorama() {
        record("panorama", 0, 0, guiWidth, guiHeight, 0xFF2A3440, 0xFF2A3440, null, null, false);
    }

    // ---- the recorded frame ----

    /** The frame as text: counts per kind, then texts, items and entities with their positions. */
    public String describe() {
        return guiRenderState.describe(guiWidth, guiHeight);
    }

    /** Paints the frame as a PNG at the window's GUI scale. */
    public void writePng(Path file) throws IOException {
        int scale = minecraft == null ? 2 : minecraft.getWindow().getGuiScale();
        guiRenderState.writePng(file, guiWidth, guiHeight, scale, id -> open(id));
    }

    /** A texture's PNG: an image registered in memory (dynamic textures), else the resource file. */
    private Optional<InputStream> open(String id) {
        Identifier parsed = Identifier.tryParse(id);
        if (parsed == null || minecraft == null) return Optional.empty();
        if (minecraft.getTextureManager().has(parsed)
                && minecraft.getTextureManager().getTexture(parsed) instanceof DynamicTexture dynamic
                && dynamic.getPixels() != null) {
            NativeImage pixels = dynamic.getPixels();
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(pixels.getWidth(), pixels.getHeight(),
                    java.awt.image.BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, pixels.getWidth(), pixels.getHeight(), pixels.getPixels(), 0, pixels.getWidth());
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            try {
                javax.imageio.ImageIO.write(image, "png", png);
            } catch (IOException e) {
                return Optional.empty();
            }
            return Optional.of(new java.io.ByteArrayInputStream(png.toByteArray()));
        }
        return minecraft.getResourceManager().getResource(parsed).map(resource -> {
            try {
                return resource.open();
            } catch (IOException e) {
                return null;
            }
        });
    }

    private void record(String kind, int x0, int y0, int x1, int y1, int color, int color2, String text,
                        String texture, boolean shadow) {
        guiRenderState.record(kind, x0, y0, x1, y1, pose, color, color2, text, texture, shadow, scissorStack.peek());
    }

    private static String plain(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.accept((index, style, codepoint) -> {
            out.appendCodePoint(codepoint);
            return true;
        });
        return out.toString();
    }
}
