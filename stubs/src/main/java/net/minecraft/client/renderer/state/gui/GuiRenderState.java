// Stand-in for the game (client GUI render state): the recorded frame, printable and writable as a PNG.
package net.minecraft.client.renderer.state.gui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;

/**
 * Everything drawn into one frame, in draw order. Each entry keeps its local rectangle, the pose
 * it was drawn under and the scissor in force, so the frame can be printed ({@link #describe()})
 * or painted ({@link #writePng}).
 */
public class GuiRenderState {

    /**
     * One recorded draw. kind: fill, gradient, text, blit, sprite, item, decorations, entity,
     * blur, panorama, scissor (a scissor pushed; the draws after it carry it). texture: the
     * texture or sprite id (blit, sprite), the item id (item) or the entity's render state
     * (entity). text: the string drawn (text, decorations).
     */
    public record Drawn(String kind, float x0, float y0, float x1, float y1, Matrix3x2f pose,
                        int color, int color2, String text, String texture, boolean shadow,
                        ScreenRectangle scissor, int stratum) {

        /** The top-left corner on screen. */
        public Vector2f at() {
            return pose.transformPosition(new Vector2f(x0, y0));
        }
    }

    private final List<Drawn> drawn = new ArrayList<>();
    private int stratum;

    public void record(String kind, float x0, float y0, float x1, float y1, Matrix3x2f pose, int color, int color2,
                       String text, String texture, boolean shadow, ScreenRectangle scissor) {
        drawn.add(new Drawn(kind, Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1),
                new Matrix3x2f(pose), color, color2, text, texture, shadow, scissor, stratum));
    }

    /** Everything recorded, in draw order. */
    public List<Drawn> drawn() {
        return Collections.unmodifiableList(drawn);
    }

    /** Opens a new layer above everything drawn so far. */
    public void nextStratum() {
        stratum++;
    }

    public void reset() {
        drawn.clear();
        stratum = 0;
    }

    // ---- the game's element submission (batched quads) ----

    public void addGuiElement(GuiElementRenderState element) {
        // No layer is chosen: elements stay in one list in call order, unlike the game, which
        // moves an element to a higher layer when its bounds overlap earlier ones.
        add(element);
    }

    public void addBlitToCurrentLayer(BlitRenderState blit) {
        add(blit);
    }

    public void addGlyphToCurrentLayer(GuiElementRenderState glyph) {
        add(glyph);
    }

    private void add(GuiElementRenderState element) {
        // Only blits and coloured rectangles are kept; any other element, glyphs included, is
        // dropped, unlike the game, which keeps every element it is given.
        if (element instanceof BlitRenderState b) {
            record("blit", b.x0(), b.y0(), b.x1(), b.y1(), b.pose(), b.color(), b.color(), null,
                    b.textureSetup().texture0() == null ? null : b.textureSetup().texture0().label(), false, b.scissorArea());
        } else if (element instanceof ColoredRectangleRenderState c) {
            record(c.col1() == c.col2() ? "fill" : "gradient", c.x0(), c.y0(), c.x1(), c.y1(), c.pose(),
                    c.col1(), c.col2(), null, null, false, c.scissorArea());
        }
    }

    // ---- printing ----

    /** How many entries of each kind the frame holds, e.g. {@code fill=12 text=3}. */
    public Map<String, Integer> counts() {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (Drawn d : drawn) out.merge(d.kind(), 1, Integer::sum);
        return out;
    }

    /**
     * The frame as text: the counts per kind, then one line per text, item, entity, sprite and blit
     * with its screen position (sprites and blits with their size, texture and a tint other than
     * opaque white).
     */
    public String describe(int width, int height) {
        StringBuilder out = new StringBuilder();
        out.append("frame ").append(width).append('x').append(height).append(':');
        counts().forEach((kind, n) -> out.append(' ').append(kind).append('=').append(n));
        out.append('\n');
        for (Drawn d : drawn) {
            Vector2f at = d.at();
            switch (d.kind()) {
                case "text", "decorations" -> out.append(String.format(Locale.ROOT, "  text %d,%d #%08X \"%s\"%n",
                        Math.round(at.x), Math.round(at.y), d.color(), d.text()));
                case "item", "entity" -> out.append(String.format(Locale.ROOT, "  %s %d,%d %s%n",
                        d.kind(), Math.round(at.x), Math.round(at.y), d.texture()));
                case "sprite", "blit" -> out.append(String.format(Locale.ROOT, "  %s %d,%d %dx%d %s%s%n",
                        d.kind(), Math.round(at.x), Math.round(at.y), Math.round(d.x1() - d.x0()), Math.round(d.y1() - d.y0()),
                        d.texture(), d.color() == -1 ? "" : String.format(Locale.ROOT, " #%08X", d.color())));
                default -> { }
            }
        }
        return out.toString();
    }

    // ---- painting ----

    /**
     * Paints the frame at the given GUI size and pixel scale: fills and gradients in their
     * colours, blits and sprites from the textures {@code textures} opens (an outline where it
     * has none), items and entities as labelled boxes, texts in a monospaced Java font.
     *
     * @param textures opens a texture by id ({@code ns:textures/...png}), or gives empty
     */
    public void writePng(Path file, int width, int height, int scale,
                         Function<String, Optional<InputStream>> textures) throws IOException {
        BufferedImage image = new BufferedImage(width * scale, height * scale, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10));
        Map<String, BufferedImage> loaded = new HashMap<>();
        List<Drawn> order = new ArrayList<>(drawn);
        // Later strata draw over earlier ones; the sort is stable, so draw order holds within one.
        order.sort((a, b) -> Integer.compare(a.stratum(), b.stratum()));
        for (Drawn d : order) {
            g.setTransform(new AffineTransform());
            g.setClip(d.scissor() == null ? null : new java.awt.Rectangle(d.scissor().x() * scale,
                    d.scissor().y() * scale, d.scissor().width() * scale, d.scissor().height() * scale));
            Matrix3x2f m = d.pose();
            AffineTransform t = AffineTransform.getScaleInstance(scale, scale);
            t.concatenate(new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m20(), m.m21()));
            g.setTransform(t);
            float w = d.x1() - d.x0();
            float h = d.y1() - d.y0();
            switch (d.kind()) {
                case "fill" -> {
                    g.setColor(new Color(d.color(), true));
                    g.fill(new java.awt.geom.Rectangle2D.Float(d.x0(), d.y0(), w, h));
                }
                case "gradient" -> {
                    g.setPaint(new GradientPaint(0, d.y0(), new Color(d.color(), true), 0, d.y1(), new Color(d.color2(), true)));
                    g.fill(new java.awt.geom.Rectangle2D.Float(d.x0(), d.y0(), w, h));
                }
                case "blur", "panorama" -> {
                    g.setColor(new Color(d.kind().equals("blur") ? 0x40808080 : 0xFF2A3440, true));
                    g.fill(new java.awt.geom.Rectangle2D.Float(d.x0(), d.y0(), w, h));
                }
                case "blit", "sprite" -> {
                    BufferedImage art = d.texture() == null ? null : loaded.computeIfAbsent(
                            textureFile(d.kind(), d.texture()), id -> read(textures, id));
                    float alpha = ((d.color() >>> 24) & 0xFF) / 255f;
                    if (art != null && !blank(art)) {
                        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
                        g.drawImage(art, Math.round(d.x0()), Math.round(d.y0()), Math.round(w), Math.round(h), null);
                        g.setComposite(AlphaComposite.SrcOver);
                    } else {
                        g.setColor(new Color(0x60FFFFFF, true));
                        g.setStroke(new BasicStroke(0.5f));
                        g.draw(new java.awt.geom.Rectangle2D.Float(d.x0(), d.y0(), w, h));
                    }
                }
                case "item", "entity" -> {
                    g.setColor(new Color(0xFF000000 | (d.texture() == null ? 0x808080 : d.texture().hashCode() & 0xA0A0A0) | 0x404040, true));
                    g.fill(new java.awt.geom.Rectangle2D.Float(d.x0() + 1, d.y0() + 1, w - 2, h - 2));
                    String id = d.texture() == null ? "?" : d.texture().substring(d.texture().indexOf(':') + 1);
                    g.setColor(Color.WHITE);
                    g.drawString(id.isEmpty() ? "?" : id.substring(0, 1).toUpperCase(Locale.ROOT), d.x0() + 5, d.y0() + 12);
                }
                case "text", "decorations" -> {
                    if (d.shadow()) {
                        int c = d.color();
                        g.setColor(new Color((c & 0xFF000000) | (c & 0xFCFCFC) >> 2, true));
                        g.drawString(d.text(), d.x0() + 1, d.y0() + 9);
                    }
                    g.setColor(new Color(d.color(), true));
                    g.drawString(d.text(), d.x0(), d.y0() + 8);
                }
                default -> { }
            }
        }
        g.dispose();
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        ImageIO.write(image, "png", file.toFile());
    }

    /** Sprites live under textures/gui/sprites/, other textures are named in full. */
    private static String textureFile(String kind, String id) {
        if (!kind.equals("sprite")) return id;
        int colon = id.indexOf(':');
        String ns = colon < 0 ? "minecraft" : id.substring(0, colon);
        return ns + ":textures/gui/sprites/" + id.substring(colon + 1) + ".png";
    }

    private static BufferedImage read(Function<String, Optional<InputStream>> textures, String id) {
        try {
            Optional<InputStream> in = textures.apply(id);
            if (in.isEmpty()) return null;
            try (InputStream stream = in.get()) {
                return ImageIO.read(stream);
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static boolean blank(BufferedImage art) {
        for (int y = 0; y < art.getHeight(); y++)
            for (int x = 0; x < art.getWidth(); x++)
                if ((art.getRGB(x, y) >>> 24) != 0) return false;
        return true;
    }
}
