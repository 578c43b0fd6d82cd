package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Glide;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.AsyncImage;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.draw.Picture;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.SpriteIcon;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;

/**
 * A framed card. Text wraps to the width, media sits on top, and footer buttons share the
 * bottom row. The card itself can be clickable: hovering washes it; pressing tints it.
 */
public class CardComponent extends BaseComponent {

  private static final int PAD = 6;
  private static final int GAP = 3;
  private static final int LINE = 10;
  private static final int FONT_H = 8;
  private static final int MEDIA_INSET = 3;
  private static final int ICON_GAP = 4;
  private static final int BUTTON_H = 20;
  private static final int BUTTON_MIN = 40;
  private static final int BUTTON_PAD = 12;
  private static final int BUTTON_GAP = 4;
  private static final int RULE_GAP = 3;
  private static final int LIFT = 2;
  private static final float HELD_TINT = 0.8F;
  private static final float HOVER_TINT = 0.5F;
  private static final int MIN_ROOM = 12;

  private final List<ButtonComponent> buttons = new ArrayList<>();
  /**
   * Parallel to buttons: one enabled flag per button index.
   */
  private final List<Boolean> buttonsOn = new ArrayList<>();

  private boolean ownEffects = true;
  private String title = "";
  private String subtitle = "";
  private String text = "";
  private String footerText = "";
  private IconArt icon;
  private IconArt mediaArt;
  private Picture picture;
  private ItemView hoveredItem;
  private int mediaH;
  private Runnable onClick;
  private boolean lift = true;
  private boolean selected;
  private boolean claimable;
  private List<TextLayout.Line> lines = List.of();
  private int linesH;
  private TextStyle textStyle = TextStyle.DEFAULT;
  private TextStyle laidStyle;
  private String laidText;
  private int laidRoom = -1;
  private boolean holding;
  private boolean titleCut;
  private int lastButtonsW = -1;

  public CardComponent(Box box) {
    super(box);
    defaultEffects();
  }

  private void defaultEffects() {
    // Once any explicit effect is set, later onClick or lift calls no longer rebuild the defaults.
    if (!ownEffects) {
      return;
    }
    Effect lifts = lift ? Effects.lift(LIFT) : null;
    Effect wash =
        onClick != null ? Effects.tint(HOVER_TINT).easing(Glide.Easing.LINEAR) : null;
    // Calls super.effect directly, because this class's own effect override would clear ownEffects
    // and switch these defaults off.
    super.effect(On.HOVER, lifts, wash);
    // ms(0) applies the press tint at once; null entries leave that slot without an effect.
    super.effect(On.PRESS, onClick != null ? Effects.tint(HELD_TINT).ms(0) : null);
  }

  // Any explicit effect turns off the card's own default hover and press effects.
  @Override
  @Incubating
  public CardComponent effect(On on, Effect... effects) {
    ownEffects = false;
    super.effect(on, effects);
    return this;
  }

  public CardComponent title(String title) {
    this.title = title == null ? "" : title;
    return this;
  }

  public CardComponent subtitle(String subtitle) {
    this.subtitle = subtitle == null ? "" : subtitle;
    return this;
  }

  /** Body text; wraps to the card width and ellipsizes within the room left to the footer row. */
  public CardComponent text(String text) {
    this.text = text == null ? "" : text;
    return this;
  }

  /** Body text style. */
  @Incubating
  public CardComponent textStyle(TextStyle style) {
    this.textStyle = style == null ? TextStyle.DEFAULT : style;
    return this;
  }

  public CardComponent icon(IconArt icon) {
    this.icon = icon;
    return this;
  }

  /** A fetched image fit to the card's width as media (COVER). */
  public CardComponent image(AsyncImage image, int height) {
    return picture(image == null ? null : Picture.of(image).fit(Picture.Fit.COVER), height);
  }

  /**
   * Item, sprite and picture art become a picture; other art is drawn centred on a flat plate.
   * {@link ItemView} also feeds hover tooltips.
   */
  public CardComponent media(IconArt art, int height) {
    // These kinds route to picture, which clears mediaArt; other art clears picture.
    if (art instanceof ItemView || art instanceof SpriteIcon || art instanceof Picture) {
      return picture(Picture.of(art), height);
    }
    this.mediaArt = art;
    this.picture = null;
    this.mediaH = Math.max(0, height);
    return this;
  }

  /** Sets the media picture and its height. */
  public CardComponent picture(Picture picture, int height) {
    this.picture = picture;
    this.mediaArt = null;
    this.mediaH = Math.max(0, height);
    return this;
  }

  public Picture picture() {
    return picture;
  }

  /** A line of footer text on the row's left, fit to its room. */
  public CardComponent footerText(String footerText) {
    this.footerText = footerText == null ? "" : footerText;
    return this;
  }

  /** A button on the footer row, right-aligned and in insertion order. */
  public CardComponent footerButton(String label, ButtonComponent.Role role, Runnable onPress) {
    // The starting box is provisional; placeButtons sizes and positions every button.
    ButtonComponent b = new ButtonComponent(new Box("card-action", x, y, BUTTON_MIN, BUTTON_H),
        label, onPress);
    b.role(role == null ? ButtonComponent.Role.SECONDARY : role);
    buttons.add(b);
    buttonsOn.add(true);
    // Forces placeButtons to resize all buttons, including the new one.
    lastButtonsW = -1;
    return this;
  }

  /** Enables or disables a footer button by index; out-of-range indices are ignored. */
  public CardComponent footerButtonActive(int index, boolean on) {
    if (index >= 0 && index < buttonsOn.size()) {
      buttonsOn.set(index, on);
    }
    return this;
  }

  /** Makes the body clickable, with a hover wash and a press tint. */
  public CardComponent onClick(Runnable onClick) {
    this.onClick = onClick;
    defaultEffects();
    return this;
  }

  /** Hover lift; on by default. */
  public CardComponent lift(boolean lift) {
    this.lift = lift;
    defaultEffects();
    return this;
  }

  /** Selected edge: a {@link FrameStyle#panelEdge(Draw, Palette, int, int, int, int, int, int) panel edge}
   *  in {@link Palette#primary()} when active, else in the disabled-text color. */
  public CardComponent selected(boolean selected) {
    this.selected = selected;
    return this;
  }

  /** A panel edge in {@link Palette#good()} whenever the card is active and not selected. */
  @Incubating
  public CardComponent claimable(boolean claimable) {
    this.claimable = claimable;
    return this;
  }

  @Override
  public CardComponent active(boolean active) {
    super.active(active);
    return this;
  }

  @Override
  public CardComponent tooltip(String... lines) {
    super.tooltip(lines);
    return this;
  }

  /** Sets the height to {@link #preferredHeight()}. */
  public CardComponent fit() {
    h = preferredHeight();
    return this;
  }

  /**
   * Natural outer height at the current width. Wraps the body text at the inset room, so call it
   * after the width is set.
   */
  public int preferredHeight() {
    // Wraps at the current width, so the result changes after w changes.
    wrap(textRoom());
    int top = contentTop(0) + headerH();
    if (!lines.isEmpty()) {
      top += (headerH() > 0 ? GAP : 0) + linesH;
    }
    return top + footerH() + PAD;
  }

  /** Lays out {@code count} equal cards in a grid of {@code columns}; needs an explicit {@code cardH}. */
  public static Box[] grid(Box area, int columns, int gap, int cardH, int count) {
    // Fewer than one column counts as one; a negative count yields an empty array.
    int cols = Math.max(1, columns);
    // Leftover pixels are dropped. Example: width 200, 3 columns, gap 4 gives (200 - 8) / 3 = 64.
    int cellW = Math.max(1, (area.w() - gap * (cols - 1)) / cols);
    Box[] out = new Box[Math.max(0, count)];
    for (int i = 0; i < out.length; i++) {
      out[i] = new Box(area.name() + i,
          area.x() + (i % cols) * (cellW + gap), area.y() + (i / cols) * (cardH + gap),
          cellW, cardH);
    }
    return out;
  }

  public boolean selected() {
    return selected;
  }

  @Override
  int liftNow() {
    return -faceDy();
  }

  public List<ButtonComponent> buttons() {
    return List.copyOf(buttons);
  }

  /** The media inset rect. */
  Box mediaBox() {
    return new Box("media", x + MEDIA_INSET, y + faceDy() + MEDIA_INSET,
        Math.max(0, w - MEDIA_INSET * 2), mediaH);
  }

  int lineCount() {
    wrap(textRoom());
    return lines.size();
  }

  private boolean hasMedia() {
    // Media also needs the card wider than both pads, 12 pixels.
    return mediaH > 0 && (picture != null || mediaArt != null) && w > PAD * 2;
  }

  private int contentTop(int cardY) {
    // Below media the content starts one pixel past the lower inset. Example: mediaH 40 gives
    // cardY + 47, else cardY + 6.
    return hasMedia() ? cardY + MEDIA_INSET + mediaH + MEDIA_INSET + 1 : cardY + PAD;
  }

  private int headerH() {
    int lineCount = (title.isEmpty() ? 0 : 1) + (subtitle.isEmpty() ? 0 : 1);
    // The last line drops the spacing below the font. Example: title and subtitle give 2 * 10 - 2
    // = 18; one line gives 8.
    int textH = lineCount == 0 ? 0 : lineCount * LINE - (LINE - FONT_H);
    return icon == null ? textH : Math.max(textH, icon.height());
  }

  private int footerH() {
    int lead = footerLeadH();
    if (!buttons.isEmpty()) {
      // With buttons the footer is rule + two gaps + bar: 1 + 6 + 20 = 27; text only gives 1 + 6 +
      // 8 = 15.
      return 1 + RULE_GAP * 2 + Math.max(BUTTON_H, lead);
    }
    return lead <= 0 ? 0 : 1 + RULE_GAP * 2 + Math.max(FONT_H, lead);
  }

  // Height of the footer text on the row's left, or 0 when there is none.
  int footerLeadH() {
    return footerText.isEmpty() ? 0 : FONT_H;
  }

  // Draws the footer text centred in the bar, fit to its room.
  void drawFooterLead(Draw d, Theme t, int left, int top, int room, int barH, int soft) {
    // Example: a 20-pixel bar puts the text (20 - 8) / 2 + 1 = 7 below its top.
    d.textFit(footerText, left, top + (barH - FONT_H) / 2 + 1, room, soft);
  }

  private int innerW() {
    return Math.max(0, w - PAD * 2);
  }

  /** The width the body text wraps to. */
  private int textRoom() {
    return innerW();
  }

  private void wrap(int room) {
    // The cache compares the style by identity and the text by equals; laidRoom starts at -1 so
    // the first call always lays out.
    if (room == laidRoom && text.equals(laidText) && textStyle == laidStyle) {
      return;
    }
    laidRoom = room;
    laidText = text;
    laidStyle = textStyle;
    if (text.isEmpty() || room <= 0) {
      lines = List.of();
      linesH = 0;
      return;
    }
    TextLayout laid = TextLayout.lay(TextMeasure.draw(), text, 0, room, LINE, textStyle);
    lines = laid.lines();
    linesH = laid.height();
  }

  /** Sizes the footer buttons and places them right-anchored on the bottom row. */
  private void placeButtons() {
    int count = buttons.size();
    if (count == 0) {
      return;
    }
    int inner = innerW();
    // Widths are recomputed only when the inner width changes or footerButton resets lastButtonsW;
    // positions are redone on every call, since x, y, h and the face offset can move.
    if (lastButtonsW != inner) {
      lastButtonsW = inner;
      int total = BUTTON_GAP * (count - 1);
      for (int i = 0; i < count; i++) {
        ButtonComponent b = buttons.get(i);
        b.w = Math.max(BUTTON_MIN, TextMeasure.width(b.label()) + BUTTON_PAD);
        total += b.w;
      }
      if (total > inner) {
        // Buttons share the row evenly when they don't fit.
        int share = Math.max(1, (inner - BUTTON_GAP * (count - 1)) / count);
        for (int i = 0; i < count; i++) {
          buttons.get(i).w = share;
        }
      }
    }
    int right = x + w - PAD;
    int by = y + faceDy() + h - PAD - BUTTON_H;
    // Placing from the last button leftwards keeps insertion order left to right, with the last
    // button at the right edge.
    for (int i = count - 1; i >= 0; i--) {
      ButtonComponent b = buttons.get(i);
      right -= b.w;
      b.x = right;
      b.y = by;
      right -= BUTTON_GAP;
      b.active(active() && buttonsOn.get(i));
      // A footer that fell off a shrunken card must not still take clicks and stops.
      b.shown(h >= footerH() + MIN_ROOM);
    }
  }

  /** True when the pointer is over a footer button, which owns the click instead of the card. */
  private boolean overFooterButton(double mx, double my) {
    for (int i = 0; i < buttons.size(); i++) {
      ButtonComponent b = buttons.get(i);
      if (b.visible() && b.isOver(mx, my)) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
    if (w <= 0 || h <= 0) {
      return;
    }
    Palette p = t.palette();
    FrameStyle frame = t.frame();
    int rx = mx + faceDx();
    int ry = my + faceDy();
    placeButtons();
    int cy = y;

    Box fb = effectFrameBox();
    frame.panel(d, p, fb.x(), fb.y(), fb.w(), fb.h());
    // drawsTintItself returns true, so the tint is drawn here over the panel.
    drawTint(d, t, x, cy, w, h);

    // Clip the media and text to the card.
    d.scissor(x, cy, x + w, cy + h);
    drawMedia(d, t, p, cy);

    // Reset every frame, so the tooltip reflects only the last rendered hover.
    hoveredItem = null;
    ItemView item = picture != null ? picture.item() : null;
    // Art hover needs an active card and yields to a footer button under the pointer.
    if (item != null && active() && hasMedia() && mediaBox().contains(rx, ry)
        && !overFooterButton(rx, ry)) {
      hoveredItem = item;
    }

    drawWords(d, t, p, cy);
    d.endScissor();

    if (selected) {
      int color = active() ? p.primary() : p.disabledText();
      frame.panelEdge(d, p, fb.x(), fb.y(), fb.w(), fb.h(), LIFT, color);
    }
    // Skipped when selected so the two edges never overlap.
    if (claimable && active() && !selected) {
      frame.panelEdge(d, p, fb.x(), fb.y(), fb.w(), fb.h(), LIFT, p.good());
    }

    // Shift back by the face offset while drawing the footer buttons.
    boolean back = faceDx() != 0 || faceDy() != 0;
    if (back) {
      d.push(-faceDx(), -faceDy(), 1.0F);
    }
    for (int i = 0; i < buttons.size(); i++) {
      buttons.get(i).draw(d, t, rx, ry, delta);
    }
    if (back) {
      d.pop();
    }
  }

  private void drawMedia(Draw d, Theme t, Palette p, int cy) {
    if (!hasMedia()) {
      return;
    }
    int mx0 = x + MEDIA_INSET;
    int my0 = cy + MEDIA_INSET;
    int mw = w - MEDIA_INSET * 2;
    // Media is clamped to the card. Example: mediaH 60 on a 40-high card shows 34.
    int shownH = Math.min(mediaH, h - MEDIA_INSET * 2);
    if (shownH <= 0) {
      return;
    }
    if (picture != null && picture.art() != null) {
      // Art is drawn inset on a flat plate.
      PictureLook.flat(d, t, mx0, my0, mw, shownH, false);
      // The art sits 2 pixels inside the plate on every side, hence 4 off width and height.
      picture.draw(d, t, mx0 + 2, my0 + 2, mw - 4, shownH - 4, true);
    } else if (picture != null) {
      picture.draw(d, t, mx0, my0, mw, shownH, true);
      if (PictureLook.canRound(t)) {
        // Masks the corners one pixel tighter than the frame, using the surface color forced
        // opaque.
        Picture.corners(d, mx0, my0, mw, shownH, Math.max(0, t.frame().corner() - 1),
            p.surface() | 0xFF000000);
      }
    } else {
      PictureLook.flat(d, t, mx0, my0, mw, shownH, false);
      mediaArt.draw(d, mx0 + (mw - mediaArt.width()) / 2, my0 + (shownH - mediaArt.height()) / 2,
          active() ? p.text() : p.disabledText(), 1.0F);
    }
    if (!active()) {
      // Dim the media of an inactive card.
      d.fill(mx0, my0, mx0 + mw, my0 + shownH, Shapes.alpha(p.surface() | 0xFF000000, 144));
    }
  }

  private void drawWords(Draw d, Theme t, Palette p, int cy) {
    int inner = innerW();
    // Reset before the narrow-card return, so a card too narrow for text reports no cut title.
    titleCut = false;
    if (inner < MIN_ROOM) {
      // Too narrow for text.
      return;
    }
    int under = sectionSolid(p);
    // Ink is picked against the opaque surface color.
    int ink = active() ? Ink.on(p, under) : p.disabledText();
    int soft = active() ? Ink.soft(p, under) : p.disabledText();
    int left = x + PAD;
    int line = contentTop(cy);
    int bottom = cy + h - PAD - footerH();
    int headH = headerH();

    // Only applies when the card is at least one LINE tall.
    if (!hasMedia() && line + Math.min(headH, FONT_H) > cy + h - 1 && h >= LINE) {
      // No media, and the header's first line would be clipped: centre it vertically instead.
      line = cy + (h - FONT_H) / 2;
    }

    if (headH > 0 && line + Math.min(headH, FONT_H) <= cy + h - 1) {
      int textLeft = left;
      int room = inner;
      if (icon != null) {
        icon.draw(d, left, line + (headH - icon.height()) / 2, ink, 1.0F);
        textLeft += icon.width() + ICON_GAP;
        room -= icon.width() + ICON_GAP;
      }
      int textH = (title.isEmpty() ? 0 : LINE) + (subtitle.isEmpty() ? 0 : LINE);
      // Centres the text block against a taller icon. Example: icon 16, title only: (16 - 8) / 2 =
      // 4 down.
      int textTop = line + (headH - (textH - (LINE - FONT_H))) / 2;
      if (room >= MIN_ROOM) {
        if (!title.isEmpty()) {
          // Remember a cut title so the tooltip can show it whole.
          titleCut = d.width(title) > room;
          d.textFit(title, textLeft, textTop, room, ink);
          textTop += LINE;
        }
        // Draw the subtitle only when a full row fits: a glyph cut by the card edge is worse
        // than no subtitle at all.
        if (!subtitle.isEmpty() && textTop + FONT_H <= cy + h - 1) {
          d.textFit(subtitle, textLeft, textTop, room, soft);
        }
      }
      line += headH + GAP;
    }

    wrap(textRoom());
    int count = 0;
    // Line y values are relative to the text top, so a line counts only if its bottom stays above
    // the footer.
    while (count < lines.size() && lines.get(count).y() + FONT_H <= bottom - line) {
      count++;
    }
    for (int i = 0; i < count; i++) {
      TextLayout.Line ln = lines.get(i);
      if (i == count - 1 && count < lines.size()) {
        // The last line that fits is not the last one: there is more to see, so the row ends
        // in an ellipsis, aligned like the text.
        String cut = d.ellipsize(ln.plain() + "...", inner, text);
        int spare = Math.max(0, inner - d.width(cut));
        int cutX = switch (textStyle.align()) {
          case CENTER -> left + spare / 2;
          case RIGHT -> left + spare;
          // Keeps the line's own indent, but never so far right that the cut text runs past the
          // inner edge.
          default -> left + Math.min(ln.left(), spare);
        };
        d.text(cut, cutX, line + ln.y(), soft);
      } else {
        for (TextLayout.Placed run : ln.runs()) {
          d.text(run.run().text(), left + run.x(), line + ln.y(), soft);
        }
      }
    }

    drawFooter(d, t, p, cy, soft);
  }

  private void drawFooter(Draw d, Theme t, Palette p, int cy, int soft) {
    int footer = footerH();
    if (footer == 0 || h < footer + MIN_ROOM) {
      // No footer, or the card is too short to show it.
      return;
    }
    int ruleY = cy + h - PAD - footer + RULE_GAP - 1;
    d.fill(x + PAD, ruleY, x + w - PAD, ruleY + 1, p.surfaceEdge());

    if (footerLeadH() <= 0) {
      return;
    }
    int room = innerW();
    // The bar is the footer less the rule and both gaps: 20 with buttons, else 8.
    int barH = footer - RULE_GAP - 1 - RULE_GAP;
    if (!buttons.isEmpty()) {
      // buttons.get(0) is the leftmost button after placeButtons, which render runs before this,
      // so the text stops BUTTON_GAP short of it.
      room = buttons.get(0).x - BUTTON_GAP - (x + PAD);
    }
    if (room >= MIN_ROOM) {
      drawFooterLead(d, t, x + PAD, cy + h - PAD - barH, room, barH, soft);
    }
  }

  private static int sectionSolid(Palette p) {
    return p.surface() | 0xFF000000;
  }

  @Override
  public List<String> tooltipAt(double mx, double my) {
    if (!isOver(mx, my)) {
      return null;
    }
    // A footer button answers for itself, since the card passes clicks down to it.
    for (int i = 0; i < buttons.size(); i++) {
      ButtonComponent b = buttons.get(i);
      if (b.visible() && b.isOver(mx, my)) {
        return b.tooltipAt(mx, my);
      }
    }
    if (tooltipLines() != null) {
      return tooltipLines();
    }
    // An art card shows its item's name when the art is hovered.
    if (hoveredItem != null) {
      return ItemArt.nameTip(hoveredItem);
    }
    // A cut title shows in full.
    return titleCut ? List.of(title) : null;
  }

  @Override
  public boolean isOver(double mx, double my) {
    // While the card is lifted faceDy is negative, so the hit area reaches up to the moved face
    // but keeps the resting bottom edge.
    return visible() && mx >= x && mx < x + w && my >= y + faceDy() && my < y + h;
  }

  @Override
  public boolean mouseClicked(double mx, double my, int button) {
    if (!visible() || !active()) {
      return false;
    }
    placeButtons();  // so the footer buttons hit-test where they are drawn
    for (int i = 0; i < buttons.size(); i++) {
      ButtonComponent b = buttons.get(i);
      if (b.visible() && b.isOver(mx, my) && b.mouseClicked(mx, my, button)) {
        return true;
      }
    }
    // Only button 0 arms the card's click; it runs on release.
    if (button == 0 && onClick != null && isOver(mx, my)) {
      holding = true;
      return true;
    }
    return false;
  }

  @Override
  public boolean mouseReleased(double mx, double my, int button) {
    // Every button sees the release.
    boolean used = false;
    for (int i = 0; i < buttons.size(); i++) {
      used |= buttons.get(i).mouseReleased(mx, my, button);
    }
    // holding is cleared on every release; onClick runs only when released over the card and not
    // over a footer button.
    boolean was = holding;
    holding = false;
    if (was && visible() && active() && isOver(mx, my) && !overFooterButton(mx, my)) {
      BaseComponent.click();
      onClick.run();
    }
    // An armed card consumes the release even when it ends off the card.
    return used || was;
  }

  @Override
  public void tick() {
    for (int i = 0; i < buttons.size(); i++) {
      buttons.get(i).tick();
    }
  }

  @Override
  protected boolean effectPressed() {
    return holding;
  }

  @Override
  protected boolean effectSelected() {
    return selected;
  }

  @Override
  protected boolean drawsTintItself() {
    // render() draws the tint itself.
    return true;
  }

  @Override
  protected boolean navigable() {
    return visible() && active() && onClick != null;
  }

  @Override
  protected boolean activate() {
    if (!navigable()) {
      return false;
    }
    BaseComponent.click();
    onClick.run();
    return true;
  }

  @Override
  public List<BaseComponent> stops() {
    // With buttons, the card comes first when clickable, then each button's stops in order;
    // placeButtons sets their shown state first.
    if (buttons.isEmpty()) {
      return super.stops();
    }
    placeButtons();
    List<BaseComponent> out = new ArrayList<>(buttons.size() + 1);
    if (navigable()) {
      out.add(this);
    }
    for (int i = 0; i < buttons.size(); i++) {
      out.addAll(buttons.get(i).stops());
    }
    return out;
  }

  @Override
  protected Box focusBox() {
    return new Box("card", x, y + faceDy(), w, h);
  }

  @Override
  protected int focusCorner(FrameStyle frame) {
    return frame.corner();
  }
}
