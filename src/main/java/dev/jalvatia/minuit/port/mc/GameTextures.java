package dev.jalvatia.minuit.port.mc;

import com.mojang.blaze3d.platform.NativeImage;

import dev.jalvatia.minuit.draw.AsyncImage;
import dev.jalvatia.minuit.internal.ImageSource;
import dev.jalvatia.minuit.internal.port.TextureBridge;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

/**
 * The engine's side of the image boundary, served from the game's
 * texture/resource machinery: decoded PNG bytes become dynamic textures
 * uploaded on the game thread, results fill the consumer's
 * {@link AsyncImage}, and bundled resources decode through the game's
 * resource manager.
 *
 * <p>Engine textures are {@code minuit:dynamic/...}; baked ones are
 * {@code minuit:baked/...}.
 */
public final class GameTextures implements TextureBridge, ImageSource {

  /**
   * All decoding and registration run later on the game thread. Each call ends in either ready or
   * failed on the target.
   */
  @Override
  public void upload(AsyncImage target, String key, byte[] png) {
    Minecraft mc = Minecraft.getInstance();
    mc.execute(
        () -> {
          try (NativeImage read = NativeImage.read(png)) {
            // Own a copy: the decoded image is closed when this block ends.
            NativeImage owned = new NativeImage(read.getWidth(), read.getHeight(), false);
            owned.copyFrom(read);
            // The key becomes part of the texture path. A key that is invalid there throws and
            // ends in failed.
            Identifier id = Identifier.fromNamespaceAndPath("minuit", "dynamic/" + key);
            // An earlier texture under the same id is released before the new one registers.
            mc.getTextureManager().release(id);
            mc.getTextureManager()
                .register(id, new DynamicTexture(() -> "minuit_image", owned));
            target.ready(id.toString(), owned.getWidth(), owned.getHeight());
          } catch (Exception e) {
            target.failed();
          }
        });
  }

  @Override
  public void release(String texture) {
    // A name that does not parse as an id releases nothing.
    Identifier id = GameIds.id(texture);
    if (id != null) {
      Minecraft mc = Minecraft.getInstance();
      // Released on the game thread, like the registration it undoes.
      mc.execute(() -> mc.getTextureManager().release(id));
    }
  }

  /**
   * Runs on the calling thread. Null for an unparseable name, a missing resource, or any open or
   * decode error.
   */
  @Override
  public ImageSource.Pixels read(String name) {
    Identifier id = GameIds.id(name);
    if (id == null) return null;
    Minecraft mc = Minecraft.getInstance();
    // The game's resources, not the bundled jar: a resource pack shipping a
    // same-named PNG overrides the bundled one.
    Optional<Resource> resource = mc.getResourceManager().getResource(id);
    if (resource.isEmpty()) return null;
    try (InputStream in = resource.get().open()) {
      return decode(in);
    } catch (Exception e) {
      return null;
    }
  }

  public static ImageSource.Pixels decode(InputStream in) throws IOException {
    // Decoded through NativeImage, as the upload path does.
    try (NativeImage img = NativeImage.read(in)) {
      // Row-major order, index y × width + x. For example, pixel (3, 2) in a 16-wide image is at
      // 35.
      int[] argb = new int[img.getWidth() * img.getHeight()];
      for (int y = 0; y < img.getHeight(); y++) {
        for (int x = 0; x < img.getWidth(); x++) {
          // Pixel values are copied exactly as NativeImage returns them.
          argb[y * img.getWidth() + x] = img.getPixel(x, y);
        }
      }
      return new ImageSource.Pixels(img.getWidth(), img.getHeight(), argb);
    }
  }

  // --- baked color-variant textures ---

  /** Baked textures are tracked by id until they drop. */
  private final Set<Identifier> baked = new HashSet<>();

  /** Dropped textures queue here until {@link #closeDropped()} releases them. */
  private static final List<Identifier> CLOSING = new ArrayList<>();

  @Override
  public String bake(String key, ImageSource.Pixels image) {
    Minecraft mc = Minecraft.getInstance();
    Identifier id = Identifier.fromNamespaceAndPath("minuit", "baked/" + key);
    CLOSING.remove(id); // a pending close must not release the re-baked texture
    mc.getTextureManager().release(id);
    // The pixel array must hold at least w × h values, or indexing throws partway through.
    NativeImage img = new NativeImage(image.w(), image.h(), false);
    for (int y = 0; y < image.h(); y++) {
      for (int x = 0; x < image.w(); x++) {
        img.setPixel(x, y, image.argb()[y * image.w() + x]);
      }
    }
    mc.getTextureManager().register(id, new DynamicTexture(() -> "minuit_baked", img));
    baked.add(id);
    return id.toString();
  }

  @Override
  public void drop(String texture) {
    Identifier id = GameIds.id(texture);
    // Only ids this instance baked and still tracks are queued. An unknown or repeated drop is
    // ignored.
    if (id != null && baked.remove(id)) CLOSING.add(id);
  }

  @Override
  public void reload() {
    // Every baked texture is queued, but none is released until closeDropped runs.
    CLOSING.addAll(baked);
    baked.clear();
  }

  /** Release the queued dropped textures. */
  public static void closeDropped() {
    // An empty queue returns before the client is touched.
    if (CLOSING.isEmpty()) return;
    Minecraft mc = Minecraft.getInstance();
    for (Identifier id : CLOSING) mc.getTextureManager().release(id);
    CLOSING.clear();
  }
}
