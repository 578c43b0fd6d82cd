package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.Objects;

/**
 * The managed root for a full-screen: owns the {@linkplain FullScreen frame} sized from the
 * screen, a hint bar at its bottom edge, and paints the face with an optional title.
 *
 * <p>One title, two renderings: a flat header ({@link #title}) and a centered plaque
 * ({@link #plaque}).
 */
public class FullScreenPanel extends PanelComponent {

    private final FullScreen.Mode mode;
    private final Box frame;
    private final HintBarComponent hints;
    private String title;
    private boolean plaque;
    private FullScreen.Look look = FullScreen.Look.NONE;
    private Theme baseTheme;

    protected FullScreenPanel(FullScreen.Mode mode, Theme theme, Words words,
            int screenW, int screenH) {
        // The panel starts with only the player's look (Look.NONE), placed at the frame's
        // top-left.
        super(FullScreen.theme(theme), words,
            FullScreen.frame(mode, screenW, screenH).x(),
            FullScreen.frame(mode, screenW, screenH).y());
        this.mode = mode;
        // The theme is kept as passed in, so each look is derived from it rather than from the
        // face theme currently applied.
        this.baseTheme = theme;
        this.frame = FullScreen.frame(mode, screenW, screenH);
        // This uses this.theme, which the super call has already set to the face theme, so the
        // hint band follows the same insets as the drawn face.
        this.hints = add(new HintBarComponent(FullScreen.hints(this.theme, mode, frame)));
    }

    public FullScreen.Mode mode() {
        return mode;
    }

    /** The resolved face frame. */
    public Box frame() {
        return frame;
    }

    /** Everything below the header band and above the hint strip. */
    public Box body() {
        // The hint strip is always reserved, since every panel has a hint bar.
        return FullScreen.body(frame, true);
    }

    /** One centered column, full body height, capped at {@code width}. */
    public Box column(int width) {
        return FullScreen.column(body(), width);
    }

    /** Equal columns — see {@link FullScreen#columns}. */
    public Box[] columns(int min, int max, int most) {
        return FullScreen.columns(body(), min, max, most);
    }

    @Override
    public int width() {
        return frame.w();
    }

    @Override
    public int height() {
        return frame.h();
    }

    @Override
    public boolean fullScreen() {
        return true;
    }

    /** Named header, drawn flat at the header's left. */
    public FullScreenPanel title(String title) {
        this.title = title;
        this.plaque = false;
        return this;
    }

    /** Named header, drawn centered on a plaque. */
    public FullScreenPanel plaque(String title) {
        this.title = title;
        this.plaque = true;
        return this;
    }

    /** Keyboard-hint label with no action. */
    public FullScreenPanel hint(String keys, String verb) {
        return hint(keys, verb, null);
    }

    /** Keyboard-hint label whose keys run {@code run}. */
    public FullScreenPanel hint(String keys, String verb, Runnable run) {
        hints.hint(keys, verb, run);
        return this;
    }

    /** Set this face's {@link FullScreen.Look}, re-derived against the base theme. */
    @Incubating
    public FullScreenPanel look(FullScreen.Look look) {
        this.look = Objects.requireNonNull(look, "look");
        // This calls the super method directly, because this class's retheme would store the
        // derived face theme as baseTheme.
        super.retheme(FullScreen.theme(baseTheme, look));
        return this;
    }

    /** The look currently laid on this face. */
    @Incubating
    public FullScreen.Look look() {
        return look;
    }

    /** Theme changes re-derive the face theme and keep this face's {@link #look()} on it. */
    @Override
    public void retheme(Theme theme) {
        this.baseTheme = theme;
        // Reapplying the stored look here means a theme change does not drop it.
        super.retheme(FullScreen.theme(theme, look));
    }

    @Override
    protected int headerOffset() {
        return FullScreen.headerOffset(mode);
    }

    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        // The hint bar only sees keys the rest of the panel left unhandled.
        return super.keyPressed(key, shift) || hints.press(key);
    }

    @Override
    public boolean charTyped(int codepoint) {
        return super.charTyped(codepoint) || hints.typed(codepoint);
    }

    @Override
    protected void drawBackground(Draw d, int mx, int my) {
        FullScreen.drawFrame(d, theme, mode, frame, true, look.isBarsOnly());
        if (title == null) {
            return;
        }
        Palette p = theme.palette();
        Box header = FullScreen.header(theme, mode, frame);
        int textY = frame.y() + 8;
        TitleFont font = theme.frame().titleFont();
        if (!plaque) {
            // This falls back to default text when the title font is absent or the title would
            // overrun the header starting from titleX().
            if (font != null && font.width(title) <= header.w() - titleX()) {
                font.draw(d, title, frame.x() + titleX(),
                    frame.y() + (FullScreen.HEADER - font.capHeight() + 1) / 2, p.text());
            } else {
                d.text(title, frame.x() + titleX(), textY, p.text());
            }
            return;
        }
        // Plaque: centered on the header.
        if (look.isBarsOnly()) {
            // Bars-only draws the title centered without a plaque panel.
            if (font != null && font.width(title) <= header.w()) {
                font.draw(d, title, header.x() + (header.w() - font.width(title)) / 2,
                    frame.y() + (FullScreen.HEADER - font.capHeight() + 1) / 2, p.text());
            } else {
                d.text(title, header.x() + (header.w() - d.width(title)) / 2,
                    textY, p.text());
            }
            return;
        }
        // A title too wide for the title font falls back to the default text.
        if (font != null && font.width(title) + 12 > header.w()) {
            // The title font is dropped when the title plus 12 pixels of padding would not fit.
            font = null;
        }
        // There are 6 pixels of padding on each side, so a 40-wide title gives a 52x14 plaque.
        int w = (font != null ? font.width(title) : d.width(title)) + 12;
        int h = 14;
        // In framed mode the 14-high plaque starts 7 above the frame top. Edge-to-edge, it starts
        // (24 - 14) / 2 = 5 below it.
        int x = header.x() + (header.w() - w) / 2;
        // Framed: the plaque straddles the frame's top edge; edge-to-edge: centered in the header band.
        int y = mode == FullScreen.Mode.FRAMED
            ? frame.y() - h / 2 : frame.y() + (FullScreen.HEADER - h) / 2;
        theme.frame().panel(d, p, x, y, w, h);
        if (font != null) {
            font.draw(d, title, x + 6, y + (h - font.capHeight() + 1) / 2, p.text());
        } else {
            d.text(title, x + 6, y + (h - 8) / 2, p.text());
        }
    }
}
