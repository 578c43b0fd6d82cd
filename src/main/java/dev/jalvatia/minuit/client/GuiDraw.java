package dev.jalvatia.minuit.client;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.EntityView;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.internal.GuiPart;
import dev.jalvatia.minuit.internal.ItemTipLines;
import dev.jalvatia.minuit.internal.NineSlice;
import dev.jalvatia.minuit.internal.PartTable;
import dev.jalvatia.minuit.port.mc.EntityDraw;
import dev.jalvatia.minuit.port.mc.GameIds;
import dev.jalvatia.minuit.theme.Theme;
import dev.jalvatia.minuit.widget.Span;
import dev.jalvatia.minuit.widget.Tip;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Minecraft {@link Draw} backend: every command forwards to the game's {@link GuiGraphicsExtractor}.
 */
public final class GuiDraw extends Draw {

    /**
     * Null in the backend from measure(); only the font-based methods such as width, styledWidth
     * and cut avoid touching it.
     */
    private final GuiGraphicsExtractor g;
    private final Font font;

    public GuiDraw(GuiGraphicsExtractor g) {
        this.g = g;
        this.font = Minecraft.getInstance().font;
    }

    /** The live graphics context beneath Minuit. */
    @Incubating
    public GuiGraphicsExtractor game() {
        return g;
    }

    /** A backend without a graphics context, for measuring text. */
    static GuiDraw measure() {
        return new GuiDraw(null);
    }

    public int guiWidth() {
        return g.guiWidth();
    }

    public int guiHeight() {
        return g.guiHeight();
    }

    /** Item stacks resolved from ids, reused across calls. */
    private static final Map<String, ItemStack> ITEMS = new ConcurrentHashMap<>();

    @Override
    public void item(String id, int x, int y) {
        item(ItemView.of(id), x, y);
    }

    /**
     * Parse each id once, then reuse the registry-backed stack. An unparsable or unknown id yields
     * {@code EMPTY} and draws nothing.
     *
     * <p>When the lookup throws, {@code null} is returned and nothing is remembered, so the id is
     * tried again later.
     */
    private static ItemStack byId(String id) {
        var known = ITEMS.get(id);
        if (known != null) {
            return known;
        }
        ItemStack made;
        try {
            var rid = GameIds.id(id);
            made = rid == null
                    ? ItemStack.EMPTY
                    : GameIds.ITEMS
                            .getOptional(rid)
                            .map(ItemStack::new)
                            .orElse(ItemStack.EMPTY);
        } catch (RuntimeException notBoundYet) {
            return null;
        }
        ITEMS.put(id, made);
        return made;
    }

    /** The stack to draw. Own stacks win; otherwise the shared stack, copied when the count differs from one. */
    static ItemStack stack(ItemView item) {
        if (item.stack() instanceof ItemStack own) {
            return own;
        }
        var shared = byId(item.id());
        // Null passes through so the caller can fall back. A count of one or an empty stack uses
        // the cached stack; otherwise a copy is made, so a count of 16 gives a new stack of 16 and
        // the cached one keeps its count.
        return shared == null || item.count() == 1 || shared.isEmpty()
                ? shared
                : shared.copyWithCount(item.count());
    }

    /** Falls back to the base {@code Draw} when the stack cannot be resolved yet. */
    @Override
    public void item(ItemView item, int x, int y) {
        var s = stack(item);
        // Null means the stack could not be resolved, so the base Draw handles it.
        if (s == null) {
            super.item(item, x, y);
        } else if (!s.isEmpty() && itemShown()) {
            g.item(s, x, y);
        }
    }

    /** Count plus durability bars for one item. */
    @Override
    public void itemDecorations(ItemView item, int x, int y) {
        var s = stack(item);
        if (s != null && !s.isEmpty() && itemShown()) {
            g.itemDecorations(font, s, x, y);
        }
    }

    /** Same, with the count replaced by the given text. */
    @Override
    public void itemDecorations(ItemView item, int x, int y, String overrideText) {
        var s = stack(item);
        if (s != null && !s.isEmpty() && itemShown()) {
            g.itemDecorations(
                    font, s, x, y, overrideText == null ? "" : overrideText);
        }
    }

    /** Queue the stack's own vanilla tooltip for the next frame. */
    @Override
    public boolean itemTooltip(ItemView item, int x, int y) {
        var s = stack(item);
        if (s == null || s.isEmpty()) {
            return false;
        }
        // Tooltip positions go through screenX and screenY, while blits use x and y as given.
        g.setTooltipForNextFrame(font, s, screenX(x), screenY(y));
        return true;
    }

    /**
     * The item's vanilla tooltip lines as styled runs, or {@code null} when there is no stack.
     */
    @Override
    public List<List<Span>> itemTip(ItemView i) {
        var s = stack(i);
        if (s == null || s.isEmpty()) {
            return null;
        }
        var out = new ItemTipLines();
        // Each vanilla line starts a new line of runs; visit walks its styled segments in order.
        for (var line : Screen.getTooltipFromItem(
                Minecraft.getInstance(), s)) {
            out.line();
            line.visit(
                    (style, text) -> {
                        TextColor c = style.getColor();
                        out.run(
                                text,
                                c == null ? -1 : c.getValue(),
                                style.isBold(),
                                style.isItalic(),
                                style.isUnderlined(),
                                style.isStrikethrough(),
                                style.isObfuscated());
                        // Returning empty keeps the visit going through every segment.
                        return Optional.empty();
                    },
                    Style.EMPTY);
        }
        return out.lines();
    }

    /** Draw a portable tip through {@link TipPipe}. */
    @Override
    public boolean tip(Tip tip, int x, int y, Theme t,
            Box avoid) {
        return TipPipe.queue(g, font, tip, screenX(x), screenY(y), t);
    }

    /**
     * An untinted sprite: the tinted route with {@link #white}.
     *
     * @param alpha multiplies the sprite's own alpha, 0..1
     */
    @Override
    public void sprite(String atlas, String sprite, int x, int y, int w, int h, float alpha) {
        spriteTinted(atlas, sprite, x, y, w, h, white(alpha));
    }

    /**
     * One atlas blit, tinted. {@code minecraft:gui} sprites blit directly; any other atlas is looked
     * up first.
     */
    @Override
    public void spriteTinted(String atlas, String sprite, int x, int y, int w, int h, int argb) {
        var id = GameIds.id(sprite);
        var atlasId = GameIds.id(atlas);
        if (id == null || atlasId == null) {
            return;
        }
        // The check is on the string as given, so only the exact text minecraft:gui takes the
        // direct route.
        if ("minecraft:gui".equals(atlas)) {
            g.blitSprite(RenderPipelines.GUI_TEXTURED, id, x, y, w, h, faded(argb));
            return;
        }
        // An unknown atlas draws nothing and is logged once.
        TextureAtlas sheet;
        try {
            sheet = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(atlasId);
        } catch (IllegalArgumentException unknown) {
            // add returns true only the first time, so each missing atlas name is warned about
            // once.
            if (UNKNOWN_ATLASES.add(atlas)) {
                LOG.warn("minuit: no atlas {} in this game version, its sprites draw nothing", atlas);
            }
            return;
        }
        g.blitSprite(RenderPipelines.GUI_TEXTURED, sheet.getSprite(id), x, y, w, h, faded(argb));
    }

    /** Sprite atlases seen missing, so each is reported only once. */
    private static final Set<String> UNKNOWN_ATLASES = ConcurrentHashMap.newKeySet();

    private static final Logger LOG = LoggerFactory.getLogger("minuit");

    /**
     * One GUI part: a sprite blit, or a nine-slice draw for other art. Returns whether it drew.
     */
    @Override
    public boolean guiPart(GuiPart part, int x, int y, int w, int h, float alpha) {
        var art = PartTable.ATLAS.resolve(part);
        // A sprite part blits by id; any other art goes to NineSlice, whose answer is returned.
        if (art instanceof PartTable.Sprite s) {
            var id = GameIds.id(s.id());
            if (id == null) {
                return false;
            }
            g.blitSprite(RenderPipelines.GUI_TEXTURED, id, x, y, w, h, faded(alpha));
            return true;
        }
        return NineSlice.draw(this, art, x, y, w, h, alpha);
    }

    /** @return whether the entity drew */
    @Override
    public boolean entity(EntityView view, int x0, int y0, int x1, int y1,
            float bodyYaw, float headPitch) {
        return EntityDraw.draw(
                g, view, x0, y0, x1, y1, bodyYaw, headPitch);
    }

    /**
     * The text style for a colour and a flag mask: 1 bold, 2 italic, 4 underlined,
     * 8 strikethrough, 16 obfuscated.
     */
    private static Style style(int color, int flags) {
        // The colour's alpha byte is dropped here; the full argb still goes to g.text. A flag mask
        // of 5 gives bold and underlined.
        return Style.EMPTY
                .withColor(color & 0xFFFFFF)
                .withBold((flags & 1) != 0)
                .withItalic((flags & 2) != 0)
                .withUnderlined((flags & 4) != 0)
                .withStrikethrough((flags & 8) != 0)
                .withObfuscated((flags & 0x10) != 0);
    }

    @Override
    protected void styledString(String text, int x, int y, int argb, int flags) {
        g.text(font, Component.literal(text).setStyle(style(argb, flags)), x, y, argb, false);
    }

    @Override
    public int styledWidth(String text, int flags) {
        // Colour does not change width, so 0 is used, but the flags are kept because bold text is
        // wider.
        return font.width(Component.literal(text).setStyle(style(0, flags)));
    }

    @Override
    protected void rect(int x0, int y0, int x1, int y1, int argb) {
        g.fill(x0, y0, x1, y1, argb);
    }

    /** Batches several rects at once when {@link TileBatch} can; otherwise the base path. */
    @Override
    protected void rects(int[] rects, int count) {
        // A single rect, or a batch TileBatch refuses, takes the base per-rect path.
        if (count < 2 || !TileBatch.fills(g, rects, count)) {
            super.rects(rects, count);
        }
    }

    @Override
    protected void vertical(int x0, int y0, int x1, int y1, int topArgb, int bottomArgb) {
        g.fillGradient(x0, y0, x1, y1, topArgb, bottomArgb);
    }

    /** Shadowless. */
    @Override
    protected void string(String text, int x, int y, int argb) {
        g.text(font, text, x, y, argb, false);
    }

    @Override
    public int width(String text) {
        return font.width(text);
    }

    @Override
    public String cut(String text, int maxWidth) {
        return font.plainSubstrByWidth(text, maxWidth);
    }

    /** A white tint whose alpha is {@code alpha}, clamped to 0..1. */
    private static int white(float alpha) {
        // Alpha 0.5 rounds 127.5 up to 128, giving 0x80FFFFFF; alpha above 1 gives opaque white.
        return (Math.round(Math.clamp(alpha, 0f, 1f) * 255f) << 24) | 0xFFFFFF;
    }

    @Override
    public boolean hasTexture(String texturePath) {
        return ThemeReload.hasTexture(texturePath);
    }

    /** Alpha travels in the white tint's high byte. */
    @Override
    public void blit(String texturePath, int x, int y, int u, int v, int w, int h, int texW, int texH, float alpha) {
        var id = GameIds.id(texturePath);
        if (id != null) {
            g.blit(RenderPipelines.GUI_TEXTURED, id, x, y, u, v, w, h, texW, texH, white(faded(alpha)));
        }
    }

    @Override
    public void image(String texturePath, int x, int y, int w, int h, int texW, int texH, float alpha) {
        var id = GameIds.id(texturePath);
        if (id != null) {
            // The whole texture is drawn: UV starts at 0,0 and the region is the full texture
            // size, scaled to w by h.
            g.blit(RenderPipelines.GUI_TEXTURED, id, x, y, 0f, 0f, w, h, texW, texH, texW, texH,
                    white(faded(alpha)));
        }
    }

    /** Same alpha tint as {@link #blit}, through {@link #blitTinted}. */
    @Override
    public void blitRegion(String texturePath, int x, int y, int w, int h, int regionU, int regionV, int regionW,
            int regionH, int texW, int texH, float alpha) {
        // The fade is left to blitTinted, so it is applied once.
        blitTinted(texturePath, x, y, w, h, regionU, regionV, regionW, regionH, texW, texH, white(alpha));
    }

    /** The same blit with the argb used as a tint. */
    @Override
    public void blitTinted(
            String texturePath,
            int x,
            int y,
            int w,
            int h,
            int regionU,
            int regionV,
            int regionW,
            int regionH,
            int texW,
            int texH,
            int argb) {
        var id = GameIds.id(texturePath);
        if (id != null) {
            // w and h size the destination, regionW and regionH the source region.
            g.blit(RenderPipelines.GUI_TEXTURED, id, x, y, regionU, regionV, w, h, regionW, regionH, texW, texH,
                    faded(argb));
        }
    }

    /** Batches the tiles when {@link TileBatch} can; otherwise the base path. */
    @Override
    public void blitTintedTiles(String texturePath, int[] tiles, int count, int texW, int texH, int argb) {
        var id = GameIds.id(texturePath);
        if (id == null) {
            return;
        }
        // One tile, or a batch TileBatch refuses, takes the base path with the unfaded argb.
        if (count <= 1 || !TileBatch.add(g, id, tiles, count, texW, texH, faded(argb))) {
            super.blitTintedTiles(texturePath, tiles, count, texW, texH, argb);
            return;
        }
    }

    @Override
    public boolean tints() {
        return true;
    }

    /** The window's GUI scale, at least one. */
    @Override
    public int guiScale() {
        return Math.max(1, Minecraft.getInstance().getWindow().getGuiScale());
    }

    @Override
    public void nextLayer() {
        g.nextStratum();
    }

    /**
     * The active GUI matrix, translated to the anchor and scaled.
     */
    @Override
    protected void pushPose(float cx, float cy, float scale) {
        // Every push is paired with popPose.
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        g.pose().scale(scale, scale);
    }

    @Override
    protected void popPose() {
        g.pose().popMatrix();
    }

    /** Segments draw as turned rects through {@link #turnedRects}. */
    @Override
    public boolean drawsSegments() {
        return true;
    }

    /**
     * Pushes a matrix translated to the anchor, rotated and scaled.
     */
    @Override
    protected boolean pushTurned(float cx, float cy, float radians, float sx, float sy) {
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        // The content is scaled first, then rotated, then moved to the anchor, so sx and sy
        // stretch along the turned axes.
        g.pose().rotate(radians);
        g.pose().scale(sx, sy);
        return true;
    }

    @Override
    protected boolean turnedRects(float[] coordinates, int[] argb, int count) {
        return TileBatch.segments(g, coordinates, argb, count);
    }

    /** Pair with {@link #endScissor}. */
    @Override
    public void scissor(int x0, int y0, int x1, int y1) {
        // Every scissor call is paired with endScissor.
        g.enableScissor(x0, y0, x1, y1);
    }

    @Override
    public void endScissor() {
        g.disableScissor();
    }

    /**
     * A plain text tooltip: first line white, the rest gray, each wrapped at 190 pixels.
     */
    @Override
    public void tooltip(List<String> lines, int x, int y) {
        List<FormattedCharSequence> wrapped = new ArrayList<>();
        for (var i = 0; i < lines.size(); i++) {
            var line = Component.literal(lines.get(i))
                    .withStyle(i == 0 ? ChatFormatting.WHITE : ChatFormatting.GRAY);
            // Each line wraps at 190 pixels and keeps its colour across the wraps, so a long first
            // line stays white throughout.
            wrapped.addAll(font.split(line, 190));
        }
        g.setTooltipForNextFrame(font, wrapped, screenX(x), screenY(y));
    }
}
