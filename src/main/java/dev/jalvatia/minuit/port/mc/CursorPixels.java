package dev.jalvatia.minuit.port.mc;

import dev.jalvatia.minuit.internal.MenuLook;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.Resource;

import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The pixels of a themed cursor: the cursor art decoded to RGBA and scaled up
 * by whole texels, with its hot spot. The buffer is native memory and is freed
 * on {@link #close()}.
 */
public final class CursorPixels implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger("minuit");

    public final int width, height;
    /** Where the tip sits, in scaled texels: the art's hot spot * scale. */
    public final int hotX, hotY;
    /**
     * Holds width * height * 4 bytes, row by row, and is owned by this object until close().
     */
    public final ByteBuffer rgba;

    private CursorPixels(int width, int height, int hotX, int hotY, ByteBuffer rgba) {
        this.width = width; this.height = height; this.hotX = hotX; this.hotY = hotY; this.rgba = rgba;
    }

    /** Null when the art is missing or unreadable — the cursor keeps the system arrow. */
    public static CursorPixels load(MenuLook.Cursor c) {
        byte[] png;
        try {
            Optional<Resource> res = Minecraft.getInstance().getResourceManager()
                    .getResource(GameIds.id(c.art().image()));
            if (res.isEmpty()) {
                LOG.warn("minuit cursor image {} is missing; keeping the system arrow", c.art().image());
                return null;
            }
            try (InputStream in = res.get().open()) { png = in.readAllBytes(); }
        } catch (IOException | RuntimeException e) {
            LOG.warn("minuit cursor image {} unreadable: {}", c.art().image(), e.getMessage());
            return null;
        }
        // Freed in the finally block on every path, including a failed decode.
        ByteBuffer file = MemoryUtil.memAlloc(png.length);
        ByteBuffer pixels = null;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            file.put(png).flip();
            IntBuffer w = stack.mallocInt(1), h = stack.mallocInt(1), comp = stack.mallocInt(1);
            // Asking for 4 channels yields RGBA whatever the file holds.
            pixels = STBImage.stbi_load_from_memory(file, w, h, comp, 4);
            if (pixels == null) {
                LOG.warn("minuit cursor image {} is not a PNG: {}",
                        c.art().image(), STBImage.stbi_failure_reason());
                return null;
            }
            int s = c.scale();
            // Example: 16 × 16 art at scale 2 gives 32 × 32 texels and 4096 bytes, and hot spot
            // (3, 1) becomes (6, 2).
            int sw = w.get(0) * s, sh = h.get(0) * s;
            ByteBuffer scaled = MemoryUtil.memAlloc(sw * sh * 4);
            // crisp nearest-texel scaling; straight RGBA stays straight
            for (int y = 0; y < sh; y++) for (int x = 0; x < sw; x++) {
                // Integer division picks the source texel, and each texel moves as one int.
                int src = ((y / s) * w.get(0) + (x / s)) * 4;
                scaled.putInt((y * sw + x) * 4, pixels.getInt(src));
            }
            return new CursorPixels(sw, sh, c.hotX() * s, c.hotY() * s, scaled);
        } finally {
            MemoryUtil.memFree(file);
            if (pixels != null) STBImage.stbi_image_free(pixels);
        }
    }

    /**
     * Frees the native pixels; afterwards the object must not be used or closed again.
     */
    @Override public void close() { MemoryUtil.memFree(rgba); }
}
