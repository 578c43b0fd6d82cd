package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.BubbleStyle;
import dev.jalvatia.minuit.theme.Theme;

import java.util.List;

/**
 * A speech bubble component drawn with {@link Bubble}. A builder surface like its siblings: {@code .text(..)} sets the
 * text; {@code .anchorX(..)} aims the tail at that x; {@code .style(..)} picks {@link BubbleStyle#CLASSIC} or
 * {@link BubbleStyle#THOUGHT}.
 *
 * <p>The bubble is placed inside the component's bounds, sitting on their bottom edge. The wrapped lines and the placed
 * box are cached and recomputed only when their inputs change.
 */
public class BubbleComponent extends BaseComponent {

    private String text;
    private int anchorX;
    private BubbleStyle style = BubbleStyle.CLASSIC;

    /** The wrapped, capped lines for the current text, width and font. */
    private List<String> lines = List.of();
    private String laidText;
    /** The content width the lines were wrapped to, or -1 when they have not been wrapped yet. */
    private int laidWidth = -1;
    /** The font the lines were wrapped under: a change re-wraps like a text change. */
    private Class<?> laidBy;
    private int laidFont = -1;
    /** The placed box, recomputed when the lines, the anchor or the component's size change. */
    private Box laidBox;
    private int laidAnchor;
    private int laidW = -1;
    private int laidH = -1;

    public BubbleComponent(Box box, String text) {
        super(box);
        this.text = text;
        this.anchorX = box.x() + box.w() / 2;
    }

    /** Swap the text; the layout is computed lazily on the next frame. */
    public BubbleComponent text(String text) {
        this.text = text;
        return this;
    }

    public String text() {
        return text;
    }

    /** The x the tail aims at, clamped into the bubble when drawn. */
    public BubbleComponent anchorX(int anchorX) {
        this.anchorX = anchorX;
        return this;
    }

    public int anchorX() {
        return anchorX;
    }

    public BubbleComponent style(BubbleStyle style) {
        this.style = style;
        return this;
    }

    public BubbleStyle style() {
        return style;
    }

    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        // Wrap inside the padding, at most MAX_LINE_WIDTH wide.
        int maxWidth = Math.min(Bubble.MAX_LINE_WIDTH, w - 4 - Bubble.PAD_X * 2);
        // A component narrower than 14 px gives zero or less; wrapping is floored at 1 px.
        int width = Math.max(1, maxWidth);
        // Layout runs in component-local coordinates. The result is shifted to screen space only
        // when drawn.
        int anchor = anchorX - x;
        // The Draw class and the font generation both affect measured widths, so a change in
        // either re-wraps like a text change.
        if (width != laidWidth || laidBy != d.getClass() || laidFont != TextMeasure.fontGeneration()
                || !text.equals(laidText)) {
            laidWidth = width;
            laidBy = d.getClass();
            laidFont = TextMeasure.fontGeneration();
            laidText = text;
            lines = Bubble.wrap(d, text, width, Bubble.MAX_LINES);
            // Dropping the box forces it to be placed again for the new lines.
            laidBox = null;
        }
        if (laidBox == null || anchor != laidAnchor || w != laidW || h != laidH) {
            laidAnchor = anchor;
            laidW = w;
            laidH = h;
            // anchorY = h, with the component's own size as the area, so the bubble sits above the
            // bottom edge.
            laidBox = Bubble.box(d, lines, anchor, h, w, h);
        }
        // The tail gets the absolute anchor, since the box is now offset to screen coordinates.
        Bubble.draw(d, style, lines, laidBox.offset(x, y), anchorX, 1f);
    }
}
