package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Glide;
import dev.jalvatia.minuit.Internal;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.internal.HostState;
import dev.jalvatia.minuit.internal.Maths;
import dev.jalvatia.minuit.internal.ToastLeave;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;

/**
 * Paints a {@link ToastSpec} card; shared by {@link ToastComponent} and other toast surfaces.
 *
 * <p>Layouts: a key hint stacks the title, body rows (or the count) and the hint as one centered
 * block; a {@linkplain ToastSpec#count(long, String) count} shows the title over the counting number;
 * a one-line body sits under the title; a stacked toast shows the title over two body lines; any
 * other wrapping body shows the title for {@link #TITLE_MS}, then crossfades to the body over
 * {@link #FADE_MS}.
 *
 * <p>Without a theme no frame is painted and fixed colors are used instead of the palette.
 */
public final class ToastArt {

    /** Standard card width. */
    public static final int W = 160;
    /** Standard card height. */
    public static final int H = 32;
    /** Narrowest explicit card width. */
    public static final int MIN_W = 96;
    /** How long a wrapping toast shows its title before crossfading to the body. */
    public static final int TITLE_MS = 1500;
    /** Length of the title-to-body crossfade and of the leave fade. */
    public static final int FADE_MS = 300;

    /**
     * Inset from the card edge. textX, room and height all derive from it, so changing it moves
     * text and resizes key-hint cards together.
     */
    public static final int PAD = 3;
    public static final int LINE = 9; // row advance
    public static final int GAP = 3;  // space between the rows and the key hint
    public static final int MAX_BODY_LINES = 3; // body rows shown above a key hint

    /** Themeless title ink; {@link #GAME_CHALLENGE} replaces it on highlighted cards. */
    private static final int GAME_TITLE = 0xFFFFFF00;
    private static final int GAME_CHALLENGE = 0xFFFF88FF;

    private ToastArt() {}

    /**
     * Renders {@code toast} at ({@code x},{@code y}) after {@code shownMs} on screen.
     */
    public static void draw(Draw d, Theme theme, ToastSpec toast, int x, int y, long shownMs) {
        draw(d, theme, toast, x, y, shownMs, false);
    }

    /**
     * Internal: as {@link #draw(Draw, Theme, ToastSpec, int, int, long)}; {@code highlight} switches the
     * themeless accent to {@link #GAME_CHALLENGE}.
     */
    @Internal
    public static void draw(Draw d, Theme theme, ToastSpec toast, int x, int y, long shownMs,
            boolean highlight) {
        // 0 in the spec already resolves to W here, so w is never 0.
        int w = toast.cardWidth();
        // themeless cards never paint key-hint rows
        InputLine hint = theme != null ? toast.keyHint() : null;
        // Measured with the same themeless rule as hint, so a themeless card stays at H even when
        // the spec has a key hint.
        int h = height(d, toast, hint != null);
        AlertComponent.Variant variant = toast.variant();

        int accent, title, text, soft, onAccent;
        if (theme != null) {
            Palette p = theme.palette();
            theme.frame().toast(d, FrameTint.of(p, toast.accent()), x, y, w, h);
            accent = variant == null
                    ? p.accent() : AlertComponent.colorOf(p, variant) | 0xFF000000;
            title = Ink.readable(p, accent, Ink.seen(p, p.surface()), 4.5);
            text = p.text();
            soft = p.textSoft();
            // the badge's mark on its own accent
            onAccent = Ink.on(p, accent);
        } else {
            // themeless: fixed inks, with the variant's own color as accent when there is one
            accent = variant != null ? gameInk(variant) : highlight ? GAME_CHALLENGE : GAME_TITLE;
            title = accent;
            text = 0xFFFFFFFF;
            soft = 0xFFAAAAAA;
            onAccent = Shapes.contrast(0xFFFFFFFF, accent) >= Shapes.contrast(0xFF101010, accent)
                    ? 0xFFFFFFFF : 0xFF101010;
        }

        // Must match textX. height() measures rows with textX, and a different column here would
        // wrap rows to a different count than was measured.
        int tx = x + (toast.icon() != null ? PAD + 7 + 20 : PAD + 7);
        if (toast.icon() != null) {
            toast.icon().draw(d, x + PAD + 5, y + PAD + 5, text, 1f);
        } else if (variant != null) {
            // the badge holds the variant's own art
            AlertComponent.drawArt(d, AlertComponent.art(variant), x + 10, y + PAD + 8, accent, onAccent);
            // Same 24 as textX for a variant badge without an icon.
            tx = x + 24;
        }
        // Example: a 160-wide card with no icon or variant gives tx = x + 10 and room = 160 - 3 -
        // 2 - 10 = 145. With an icon, room is 125.
        int room = x + w - PAD - 2 - tx;

        if (hint != null) {
            List<String> lines = rows(d, toast, room);
            // rows and hint are centered as one block
            int stack = lines.size() * LINE - 1;
            int block = stack + GAP + 13;
            int top = y + (h - block) / 2;

            // rows() sized the count row with the settled number. The live number drawn here can
            // only be that wide or narrower.
            if (toast.count() != null) {
                String number = toast.count().textAt(shownMs);
                d.text(lines.get(0), tx, top, text);
                d.text(number, tx, top + LINE, title);
                int nw = d.width(number);
                // The body goes after the number only when more than the 4px gap is left in the
                // column.
                if (!toast.body().isEmpty() && nw + 4 < room) {
                    d.text(d.ellipsize(toast.body(), room - nw - 4), tx + nw + 4, top + LINE, soft);
                }
            } else {
                d.text(lines.get(0), tx, top, title);
                for (int i = 1; i < lines.size(); i++) {
                    d.text(lines.get(i), tx, top + i * LINE, soft);
                }
            }

            int hy = top + stack + GAP;
            // Clips the hint to the text column and its 13px row, so a long hint cannot spill past
            // the card edge.
            d.scissor(tx, hy, tx + room, hy + 13);
            hint.draw(d, theme, tx, hy, text);
            d.endScissor();
            return;
        }

        // An empty body skips wrapping, so the count, title-only and hint layouts see an empty
        // list.
        List<String> body = toast.body().isEmpty() ? List.of() : d.wrap(toast.body(), room);
        if (toast.count() != null) {
            String number = toast.count().textAt(shownMs);
            d.textFit(toast.title(), tx, y + PAD + 4, room, text);
            int nw = d.width(number);
            d.text(number, tx, y + PAD + 6 + LINE, title);
            if (!toast.body().isEmpty() && nw + 4 < room) {
                d.text(d.ellipsize(toast.body(), room - nw - 4), tx + nw + 4, y + PAD + 6 + LINE, soft);
            }
            return;
        } else if (body.isEmpty()) {
            d.textFit(toast.title(), tx, y + 12, room, title);
            return;
        } else if (body.size() == 1) {
            d.textFit(toast.title(), tx, y + PAD + 4, room, title);
            d.text(body.get(0), tx, y + PAD + 6 + LINE, text);
            return;
        } else if (toast.stacked()) {
            // title over two body lines
            d.textFit(toast.title(), tx, y + PAD, room, title);
            d.text(body.get(0), tx, y + PAD + 10, text);
            // the third wrapped line joins the second rather than dropping
            String second = body.size() > 2
                    ? d.ellipsize(body.get(1) + " " + body.get(2), room) : body.get(1);
            d.text(second, tx, y + PAD + 19, text);
            return;
        }

        // wrapping body: the title fades out, then the body fades in
        float f = Maths.clamp((shownMs - TITLE_MS) / (float) FADE_MS, 0f, 1f);
        // At f = 0.5 both alphas are 0. The title is gone before the body starts, so the two never
        // overlap.
        float titleA = Maths.clamp(1f - 2f * f, 0f, 1f); // fades out over the first half
        float bodyA = Maths.clamp(2f * f - 1f, 0f, 1f);  // fades in over the second half
        if (titleA > 0f) {
            d.textFit(toast.title(), tx, y + PAD + 8, room,
                    Shapes.alpha(title, Math.round(0xFF * titleA)));
        }
        if (bodyA > 0f) {
            int color = Shapes.alpha(text, Math.round(0xFF * bodyA));
            // Two lines are centered as a pair. Three or more lines fill the card from the top.
            if (body.size() == 2) {
                int top = y + PAD + 4 + 1;
                d.text(body.get(0), tx, top, color);
                d.text(body.get(1), tx, top + LINE, color);
                return;
            }
            // body.size() is at least 3 here, so get(2) below is in range.
            d.text(body.get(0), tx, y + PAD, color);
            d.text(body.get(1), tx, y + PAD + LINE, color);
            // lines past the third join it rather than dropping
            String third = body.size() > 3
                    ? d.ellipsize(String.join(" ", body.subList(2, body.size())), room) : body.get(2);
            d.text(third, tx, y + PAD + 2 * LINE, color);
        }
    }

    /**
     * Internal: as {@link #draw(Draw, Theme, ToastSpec, int, int, long, boolean)}, plus the leave
     * fade. {@code leftMs} is the remaining leave time; the card fades with {@link #leaveAlpha} and
     * paints nothing once it is spent. {@link ToastLeave#SLIDE} ignores {@code leftMs} and paints the
     * card as is.
     */
    @Internal
    public static void draw(Draw d, Theme theme, ToastSpec toast, int x, int y, long shownMs,
            boolean highlight, long leftMs) {
        if (HostState.toastLeave() == ToastLeave.SLIDE) {
            draw(d, theme, toast, x, y, shownMs, highlight);
            return;
        }
        // A spent leave paints nothing at all, not even the frame.
        if (leftMs <= 0) {
            return;
        }
        // The pop sits in finally so the alpha stack stays balanced even if drawing throws.
        d.pushAlpha(leaveAlpha(leftMs));
        try {
            draw(d, theme, toast, x, y, shownMs, highlight);
        } finally {
            d.popAlpha();
        }
    }

    /** The out-cubic fade: full at {@link #FADE_MS} left, gone at zero. */
    static float leaveAlpha(long leftMs) {
        if (leftMs >= FADE_MS) return 1f;
        // Negative leftMs is clamped to 0, which gives full fade. The easing input runs from 0 at
        // FADE_MS left to 1 at none left.
        return 1f - Glide.Easing.OUT_CUBIC.apply(1f - Math.max(0L, leftMs) / (float) FADE_MS);
    }

    /** Painted height: {@link #H}, or taller with a key hint as its rows grow. */
    @Internal
    public static int height(Draw d, ToastSpec toast, boolean withHint) {
        if (!withHint || toast.keyHint() == null) return H;
        // The same room as draw() computes, so the measured row count equals the painted one.
        int room = toast.cardWidth() - PAD - 2 - textX(toast);
        int rows = rows(d, toast, room).size();
        // pad + rows + gap + hint + pad
        return Math.max(H, PAD + rows * LINE - 1 + GAP + 13 + PAD);
    }

    /** X offset where the text column starts — past the icon/badge, or the bare padding. */
    private static int textX(ToastSpec toast) {
        return toast.icon() != null ? PAD + 7 + 20 : toast.variant() != null ? 24 : PAD + 7;
    }

    /** The rows above a key hint: the title, then the settled count or the wrapped body's first lines. */
    private static List<String> rows(Draw d, ToastSpec toast, int room) {
        List<String> rows = new ArrayList<>();
        rows.add(d.ellipsize(toast.title(), room));
        if (toast.count() != null) {
            // Measuring the settled number keeps the card height fixed while the count climbs.
            rows.add(toast.count().textAt(Long.MAX_VALUE)); // the settled number
            return rows;
        }
        List<String> body = toast.body().isEmpty() ? List.of() : d.wrap(toast.body(), room);
        for (int i = 0; i < body.size() && i < MAX_BODY_LINES; i++) {
            // The last allowed row gathers every remaining wrapped line into one ellipsized row,
            // so text is cut at the end rather than dropped.
            boolean last = i == MAX_BODY_LINES - 1 && body.size() > MAX_BODY_LINES;
            rows.add(last
                    ? d.ellipsize(String.join(" ", body.subList(i, body.size())), room)
                    : body.get(i));
        }
        return rows;
    }

    /** Themeless ink per variant. */
    private static int gameInk(AlertComponent.Variant variant) {
        return switch (variant) {
            case SUCCESS -> 0xFF55FF55;
            case WARNING -> 0xFFFFFF55;
            case ERROR -> 0xFFFF5555;
            default -> 0xFF55FFFF;
        };
    }
}
