/*
 * Draws a framed readout with an item or icon art on the left and the count, or count/max when the
 * cap is positive, on its right. The setters rebuild the text and flag it for measuring. update
 * then measures that text and resizes the part only when flagged or when the font changed. draw
 * paints the panel, centres the icon vertically and draws the text in warn colour at or above the
 * cap.
 */
package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

/**
 * An icon-plus-count readout, {@code count} or {@code count/max} (max shown only above zero),
 * tinted warn at the cap.
 */
public class HudCounter extends HudPart {
  private static final int PAD = 3, ICON = 16;

  private String itemId;
  private IconArt icon;
  private int count, max;

  private String text = "0";
  private boolean measure = true;
  private int textWidth;

  public HudCounter(String modId, String id, HudAnchor anchor, String itemId) {
    // Width reserves 6px for text until update measures it.
    super(modId, id, anchor, PAD + ICON + PAD + 6 + PAD + 1, PAD + ICON + PAD);
    this.itemId = itemId;
  }

  public HudCounter(String modId, String id, HudAnchor anchor, IconArt icon) {
    super(modId, id, anchor, PAD + icon.width() + PAD + 6 + PAD + 1,
        PAD + Math.max(ICON, icon.height()) + PAD);
    this.icon = icon;
  }

  /** Sets the count. A changed value wakes. */
  public HudCounter count(int n) {
    if (n != count) {
      count = n;
      wake();
      rebuild();
    }
    return this;
  }

  /** The cap; shown as a {@code /max} suffix and tinted warn at it. {@code 0} shows a bare count. */
  public HudCounter max(int most) {
    if (most != max) {
      // A cap change rebuilds the text but, unlike count, does not wake.
      max = most;
      rebuild();
    }
    return this;
  }

  public int count() {
    return count;
  }

  private void rebuild() {
    text = max > 0 ? count + "/" + max : Integer.toString(count);
    measure = true;
  }

  private int iconWidth() {
    return icon != null ? icon.width() : ICON;
  }

  @Override
  protected void update(Draw d, float partial) {
    if (fontChanged()) {
      measure = true;
    }
    if (!measure) {
      return;
    }
    measure = false;
    textWidth = d.width(text);
    // Example: count 5, max 10 gives "5/10", so width is 3 + 16 + 3 + textWidth + 3 + 1 with the
    // stock icon size.
    size(PAD + iconWidth() + PAD + textWidth + PAD + 1, h);
  }

  @Override
  protected void draw(Draw d, Theme theme, int x, int y, float partial) {
    Palette p = theme.palette();
    theme.frame().panel(d, p, x, y, w, h);

    int inner = h - PAD * 2;
    if (icon != null) {
      // Centres within the padded inner height; with h 22 the inner height is 16, so a 10-tall
      // icon sits 3px below the padding.
      d.icon(icon, x + PAD, y + PAD + (inner - icon.height()) / 2, p.text());
    } else {
      d.item(itemId, x + PAD, y + PAD + (inner - ICON) / 2);
    }
    // Uses >= so counts past the cap stay warn-tinted; a max of 0 never warns.
    int color = max > 0 && count >= max ? p.warn() : p.text();
    d.text(text, x + PAD + iconWidth() + PAD, y + (h - 8) / 2 + 1, color);
  }
}
