package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.RichText;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.List;

/**
 * A wrapping, markup-aware text block. The formatted string is parsed into {@link RichText} and
 * laid out over multiple lines at the block's width.
 *
 * <p>Links draw in the palette's link ink; hovering one shows its URL as the tooltip and a left
 * click on it is handed to the link areas to open.
 *
 * <p>{@link #color(int) color} sets the base ink for plain text; the default is the palette's body
 * text ink. The layout is cached per width, measurer, font generation and style.
 */
public class RichTextComponent extends BaseComponent {

    /** The pitch a block's lines stack at. */
    private static final int LINE = 10;

    private final RichText text;
    /** Explicit base ink, or 0 to paint unmarked text in the palette's body ink. */
    private int color;
    private TextStyle style = TextStyle.DEFAULT;
    private final LinkAreas links = new LinkAreas();

    private TextLayout wrapped; // cached layout, rebuilt only when its inputs change
    private TextStyle wrappedStyle;
    private int wrappedW = -1;
    private Class<?> wrappedBy;
    private int wrappedFont = -1;

    /** A block laid out at {@code box}'s width, its lines stacking at {@value #LINE}px. */
    public RichTextComponent(Box box, String formatted) {
        super(box);
        // The markup is parsed once, here; the text cannot be replaced later.
        this.text = RichText.parse(formatted);
    }

    /** The base ink for the block's plain text; 0 means the palette's body ink. */
    public RichTextComponent color(int argb) { this.color = argb; return this; }

    /** Allow at most {@code max} wrapped lines (at least one). */
    public RichTextComponent lines(int max) {
        // Values below one are raised to one, so a block always shows at least one line.
        this.style = this.style.withMaxLines(Math.max(1, max));
        return this;
    }

    /** Centre every wrapped line on the block. */
    public RichTextComponent centered() {
        this.style = this.style.withAlign(TextStyle.Align.CENTER);
        return this;
    }

    /** Adopt {@code style} wholesale; {@code null} restores {@link TextStyle#DEFAULT}. */
    @Incubating
    public RichTextComponent style(TextStyle style) {
        this.style = style == null ? TextStyle.DEFAULT : style;
        return this;
    }

    /** This block's alignment and line-cap style. */
    @Incubating
    public TextStyle style() { return style; }

    /**
     * The height this block's words need at {@code width}: the laid-out height plus the line pitch
     * minus the 8px glyph height. Measures through {@link TextMeasure#draw()}, so it needs no live
     * {@link Draw}.
     */
    @Incubating
    public int naturalHeight(int width) {
        // For example, a laid-out height of 30 gives 30 + 10 - 8 = 32.
        return lay(TextMeasure.draw(), width).height() + LINE - 8;
    }

    /** The styled text. */
    public RichText text() { return text; }

    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        Palette p = theme.palette();
        // Because 0 means "unset", a fully transparent black base ink cannot be chosen explicitly.
        int base = color != 0 ? color : p.text();
        // Link areas are cleared each frame, so hover and click tests only match links drawn in
        // the latest render.
        links.clear();

        // Re-lay only when the width, the measurer, the font generation, or the style changed.
        if (wrapped == null || wrappedW != w || wrappedBy != d.getClass()
                || wrappedFont != TextMeasure.fontGeneration() || wrappedStyle != style) {
            wrapped = lay(d, w);
            wrappedW = w;
            wrappedBy = d.getClass();
            wrappedFont = TextMeasure.fontGeneration();
            wrappedStyle = style;
        }
        // Underline colour chosen to stay visible against the opaque surface.
        int under = Ink.seen(p, p.surface() | 0xFF000000);
        for (TextLayout.Line line : wrapped.lines()) {
            links.line(d, line, x, y, base, p.linkInk(), under, mx, my, hovered);
        }
    }

    private TextLayout lay(Draw d, int width) {
        return TextLayout.lay(d, text, width, LINE, style);
    }

    @Override
    public List<String> tooltipAt(double mx, double my) {
        // A hovered link answers with its URL; anywhere else falls back to the component's tooltip.
        String url = isOver(mx, my) ? links.at(mx, my) : null;
        return url != null ? List.of(url) : super.tooltipAt(mx, my);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only a left click on a link of an active block is consumed.
        if (!active() || button != 0 || !isOver(mx, my)) return false;
        // A click that misses every link returns false, so the block does not consume it.
        return links.open(mx, my);
    }

    /** Opens a URL on the host's behalf. */
    @FunctionalInterface
    public interface LinkOpener {
        void open(String url);
    }
}
