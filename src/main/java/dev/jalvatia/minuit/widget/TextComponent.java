package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.internal.Accent;
import dev.jalvatia.minuit.theme.Heading;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

/**
 * A text label: one ellipsized line, a heading title, or wrapped lines, optionally on a tinted plate. The label
 * is tinted with a theme {@link Palette.Role}, resolved at draw time so it follows theme changes.
 */
public class TextComponent extends BaseComponent {

  /** A label's natural height: one text line plus leading. */
  public static final int LINE = 10;

  /** Along-text alignment within the label's band. */
  @Incubating
  public enum Align { LEFT, CENTER, RIGHT }

  private String text;
  private Palette.Role role = Palette.Role.TEXT;
  private boolean roleSet;             // true ONLY after an explicit tint(Role): gates the heading and plate inks
  private int color;                   // explicit argb wins (set by tint(int)); 0 = use role
  private Heading heading;             // when set, the heading drives style and ink
  private Align align = Align.LEFT;
  // true only after an EXPLICIT align(...) call: gates the plated default-center.
  private boolean alignSet;
  private Palette.Role plateRole;      // non-null when the label sits on a theme-tinted plate...
  private int plateColor;              // ...or an explicit argb plate (wins when non-zero)
  // wrap=true breaks the text into lines at the label's width.
  private boolean wrap;
  // The text style for wrapped lines; part of the layout cache key below.
  private TextStyle textStyle = TextStyle.DEFAULT;
  private TextLayout laid;             // cached wrapped layout
  private TextStyle laidStyle;         // text style the layout was built with
  private boolean laidPlated;          // plate state the layout was built with
  private int linesW = -1;             // width the layout was built at
  private int linesFont = -1;          // font generation the layout was built at
  private int linesStyle = -1;         // style the layout was built at
  private int drawnStyle = -1;         // heading style of the last draw; -1 before one or without a heading
  // Plate padding (px).
  public static final int PLATE_PAD = 4;

  private static final int PLATE_SIDE = 4;

  public TextComponent(Box rect, String text) {
    super(rect);
    this.text = text == null ? "" : text;
    // At construction w may still be 0, so a wrapping label measures one LINE until it is sized.
    this.h = preferredHeight();
  }

  /** Updates the text and re-measures the height. */
  @Incubating
  public TextComponent text(String text) {
    this.text = text == null ? "" : text;
    // No layout width is ever -1, so this forces the next layout call to rebuild.
    linesW = -1; // a new string needs a new layout
    h = preferredHeight();
    return this;
  }

  /** The label's text. */
  @Incubating
  public String text() { return text; }

  /** Tints the label with a theme role (re-colors with the theme; default {@link Palette.Role#TEXT}). */
  @Incubating
  public TextComponent tint(Palette.Role r) { this.role = r == null ? Palette.Role.TEXT : r; this.roleSet = r != null; this.color = 0; return this; }

  /** Tints the label with an explicit color (overrides the role; use only for a non-theme color). */
  @Incubating
  public TextComponent tint(int argb) { this.color = argb; return this; }

  /**
   * Turns this label into a heading: the heading sets the text style and, when no role was tinted explicitly,
   * the ink. Re-measures the height.
   */
  @Incubating
  public TextComponent heading(Heading heading) {
    this.heading = heading;
    drawnStyle = -1;    // the next draw answers for the new heading
    linesW = -1;
    this.h = preferredHeight();
    return this;
  }

  /** Sets the along-text alignment (default LEFT). A plated label defaults to CENTER unless this is set explicitly. */
  @Incubating
  public TextComponent align(Align a) {
    this.align = a == null ? Align.LEFT : a;
    this.alignSet = a != null;
    // Keep the text style's alignment in step.
    this.textStyle = textStyle.withAlign(switch (this.align) {
      case CENTER -> TextStyle.Align.CENTER;
      case RIGHT -> TextStyle.Align.RIGHT;
      default -> TextStyle.Align.LEFT;
    });
    return this;
  }

  /** Sets the text style of wrapped lines; its alignment also becomes the label's alignment. */
  @Incubating
  public TextComponent textStyle(TextStyle s) {
    this.textStyle = s == null ? TextStyle.DEFAULT : s;
    this.align = switch (this.textStyle.align()) {
      case CENTER -> Align.CENTER;
      case RIGHT -> Align.RIGHT;
      default -> Align.LEFT;
    };
    // Any textStyle call counts as an explicit alignment, so a plated label stops defaulting to
    // CENTER, even with DEFAULT.
    this.alignSet = true;
    linesW = -1;
    h = preferredHeight();
    return this;
  }

  /** The label's text style (default {@link TextStyle#DEFAULT}). */
  @Incubating
  public TextStyle textStyle() { return textStyle; }

  /** Plates the label over a theme-tinted plate. A plated label defaults to CENTER when {@link #align} isn't set explicitly. */
  @Incubating
  public TextComponent plate(Palette.Role r) { this.plateRole = r; this.plateColor = 0; this.h = preferredHeight(); return this; }

  /** Plates the label over an explicit color, which wins over the role. */
  @Incubating
  public TextComponent plate(int argb) { this.plateColor = argb; this.plateRole = null; this.h = preferredHeight(); return this; }

  private boolean plated() { return plateColor != 0 || plateRole != null; }

  /** Wraps the label's text into lines at the label's width. */
  @Incubating
  public TextComponent wrap(boolean on) { this.wrap = on; linesW = -1; h = preferredHeight(); return this; }

  /**
   * The height this label wants: its text lines, plus the plate padding when plated. Before the first draw a
   * heading is measured at a default style.
   */
  @Incubating
  public int preferredHeight() {
    // Before a draw the theme's style is unknown, so a SUBSECTION guesses style 0 and other
    // headings guess 1. After a draw, the style actually drawn is used.
    int style = heading == null ? 0 : drawnStyle >= 0 ? drawnStyle : (heading == Heading.SUBSECTION ? 0 : 1);
    int lines = linesHeight(style);
    return plated() ? lines + 2 * PLATE_PAD : lines;
  }

  /** Height of the text at {@code style}: the wrapped layout's, else one {@link #LINE}. */
  private int linesHeight(int style) {
    TextLayout l = layout(style);
    // LINE - 8 adds 2 px of leading; for example, a 24 px layout gives 26.
    return l == null ? LINE : l.height() + (LINE - 8);
  }

  /**
   * The wrapped layout for {@code style}, or null when not wrapping or not yet sized. Cached until the text,
   * width, font generation, style, text style or plate state changes.
   */
  private TextLayout layout(int style) {
    if (!wrap || w <= 0) return null;
    // Plate padding comes off both sides, with at least 1 px; for example, w 6 gives 1.
    int aw = plated() ? Math.max(1, w - 2 * PLATE_PAD) : w;
    // A plated label defaults to CENTER unless the alignment was set explicitly.
    boolean plated = plated();
    if (laid == null || linesW != aw || linesFont != TextMeasure.fontGeneration()
        || linesStyle != style || laidStyle != textStyle || laidPlated != plated) {
      TextStyle assembled = plated && !alignSet ? textStyle.withAlign(TextStyle.Align.CENTER) : textStyle;
      laid = TextLayout.lay(TextMeasure.draw(), text, style, aw, LINE, assembled);
      linesW = aw;
      linesFont = TextMeasure.fontGeneration();
      linesStyle = style;
      laidStyle = textStyle;
      laidPlated = plated;
    }
    return laid;
  }

  @Override protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
    int style = heading == null ? 0 : heading.style(theme);
    // This records the theme's style so later preferredHeight calls measure as this draw did.
    drawnStyle = heading == null ? -1 : style;
    TextLayout laid = layout(style);
    boolean plated = plated();
    int edge = plated ? PLATE_PAD : 0;
    int vEdge = plated ? PLATE_PAD : 0;
    int h1 = (laid == null ? LINE : laid.height() + (LINE - 8)) + 2 * vEdge;
    // Each draw overwrites h with the measured height, which may differ from the height guessed
    // before drawing.
    h = h1;
    // An explicit argb plate wins; else the role resolves against this theme.
    int backdrop = 0;
    if (plated) {
      backdrop = plateColor != 0 ? plateColor : theme.palette().get(plateRole);
      theme.frame().plate(d, theme.palette(), x, y, w, h1, backdrop, 0);
    }
    // On a plate without an explicit role, the ink contrasts with the plate's colour.
    int ink = color != 0 ? color
        : plated && !roleSet ? (Accent.whiteOn(backdrop) ? 0xFFFFFFFF : 0xFF09090B)
        : heading != null && !roleSet ? heading.ink(theme) : theme.palette().get(role);
    int left = x + vEdge;
    int y = this.y + vEdge;
    if (laid != null) {
      for (TextLayout.Line line : laid.lines()) {
        for (TextLayout.Placed p : line.runs())
          d.styled(p.run().text(), left + p.x(), y + line.y(), ink, style);
        d.laidCut(line, left, y);
      }
      return;
    }
    // A plated label defaults to CENTER unless the alignment was set explicitly.
    Align along = plated && !alignSet ? Align.CENTER : align;
    int room = w - 2 * edge;
    // A heading title that fits draws in its own font.
    TitleFont title = heading == null ? null : heading.font(theme);
    // A heading title that is too wide falls through to the ellipsized styled line below.
    if (title != null && title.width(text) <= room) {
      int tw = title.width(text);
      int tx = switch (along) { case CENTER -> left + (room - tw) / 2; case RIGHT -> left + room - tw; default -> left; };
      // The title font sets its own line height, so h follows it rather than LINE.
      h = title.lineHeight() + 2 * vEdge;
      title.draw(d, text, tx, y, ink);
      return;
    }
    String drawn = d.ellipsize(text, room);
    int lw = d.styledWidth(drawn, style);
    int px = switch (along) { case CENTER -> left + (room - lw) / 2; case RIGHT -> left + room - lw; default -> left; };
    d.styled(drawn, px, y, ink, style);
  }
}
