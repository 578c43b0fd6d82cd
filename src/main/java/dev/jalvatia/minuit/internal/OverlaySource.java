package dev.jalvatia.minuit.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Layers held images over another {@link ImageSource}: held names resolve to
 * the held pixels, everything else falls through to the source underneath.
 * Baking, dropping and reloading always go to the source underneath.
 */
public final class OverlaySource implements ImageSource {

  private final ImageSource under;
  /**
   * ConcurrentHashMap takes no null values, so put turns null into a removal.
   */
  private final Map<String, ImageSource.Pixels> images = new ConcurrentHashMap<>();

  public OverlaySource(ImageSource under) {
    this.under = under;
  }

  /** The source that names not held here fall through to. */
  public ImageSource under() {
    return under;
  }

  /** Holds pixels under a name, or releases the name ({@code null}). */
  public void put(String id, ImageSource.Pixels image) {
    if (image == null) {
      images.remove(id);
    } else {
      images.put(id, image);
    }
  }

  /** Releases every held name under {@code prefix}. */
  public void clear(String prefix) {
    images.keySet().removeIf(id -> id.startsWith(prefix));
  }

  @Override
  public ImageSource.Pixels read(String id) {
    ImageSource.Pixels held = images.get(id);
    // Held pixels shadow the same name in the source underneath.
    if (held != null) {
      return held;
    }
    // With no source underneath, names not held here read as null.
    return under == null ? null : under.read(id);
  }

  @Override
  public String bake(String key, ImageSource.Pixels image) {
    // Baking needs a source underneath and fails without one, while drop and reload simply do
    // nothing.
    if (under == null) {
      throw new IllegalStateException("no renderer source to bake " + key + " through");
    }
    return under.bake(key, image);
  }

  @Override
  public void drop(String texture) {
    if (under != null) {
      under.drop(texture);
    }
  }

  @Override
  public void reload() {
    if (under != null) {
      under.reload();
    }
  }
}
