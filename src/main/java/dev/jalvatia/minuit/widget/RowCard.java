package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.AsyncImage;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.PressStyle;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * One-call face for a list row: an optional icon, a title line with an optional grey subtitle
 * beneath, and badges and mini-heads along the right. A muted row stays visible but is covered by
 * a faint veil. Use it as a {@link ListComponent} renderer.
 *
 * <pre>{@code
 * list.renderer(RowCard.renderer(w -> new RowCard(w.name())
 *     .icon(w.icon())
 *     .subtitle(w.description())
 *     .accent(w.live())
 *     .muted(!w.ready())
 *     .leaderRing(0xFFF8D90A)
 *     .heads(w.members())
 *     .badge("1.20.1")
 *     .trailing(20)));
 * }</pre>
 */
@Incubating
public final class RowCard {

    private static final int PAD = 5;
    private static final int GAP = 4;
    private static final int MAX_HEADS = 4;
    private static final int HEAD_STEP = 3;
    private static final int MUTE_ALPHA = 0x70;

    private final String title;
    private String subtitle = "";
    private boolean accent;
    private int tint;
    private int titleColour;
    private IconArt icon;
    private Icon kitIcon;
    private int leaderRing;
    private boolean ringed;
    private boolean muted;
    private List<AsyncImage> heads = List.of();
    private final List<String> badges = new ArrayList<>(2);
    private int trailing;

    public RowCard(String title) {
        this.title = title == null ? "" : title;
    }

    /** The grey line under the title; when empty, or the row is under 24px, only the title draws. */
    public RowCard subtitle(String text) {
        this.subtitle = text == null ? "" : text;
        return this;
    }

    /** Edge the plate in the mark ink. */
    public RowCard accent(boolean accent) {
        this.accent = accent;
        return this;
    }

    /** Edge the plate in any colour; 0 falls back to {@link #accent(boolean)}. */
    public RowCard tint(int tint) {
        this.tint = tint;
        return this;
    }

    /** The title's colour, made readable on the face via {@link Shapes#readable}; 0 means the
     * state ink. Ignored on a selected live row. */
    public RowCard titleColour(int argb) {
        this.titleColour = argb;
        return this;
    }

    public RowCard icon(IconArt icon) {
        this.icon = icon;
        // Only one icon source is held at a time; setting one clears the other.
        this.kitIcon = null;
        return this;
    }

    public RowCard icon(Icon icon) {
        this.kitIcon = icon;
        this.icon = null;
        return this;
    }

    /** Ring the first mini-head in {@code argb}. Only drawn when {@link #heads} gave it a head to ring. */
    public RowCard leaderRing(int argb) {
        this.leaderRing = argb;
        // The ringed flag, not the colour, decides whether the ring draws; a colour of 0 still
        // counts as set.
        this.ringed = true;
        return this;
    }

    /** Grey the row: no hover or selection look, and a faint veil over the card. */
    public RowCard muted(boolean muted) {
        this.muted = muted;
        return this;
    }

    /** Mini-heads left of the badges; up to four are drawn, the rest counted as {@code +N}. */
    public RowCard heads(List<AsyncImage> skins) {
        this.heads = skins == null ? List.of() : skins;
        return this;
    }

    /** A badge hugging the row's right edge (caller order, last drawn rightmost); null or empty is skipped. */
    public RowCard badge(String text) {
        if (text != null && !text.isEmpty()) badges.add(text);
        return this;
    }

    /** Right-hand pixels kept free for the caller to paint. */
    public RowCard trailing(int px) {
        this.trailing = Math.max(0, px);
        return this;
    }

    /** Adapter for {@link ListComponent} — the {@code item -> card} lambda, handed through. */
    public static <T> ListComponent.RowRenderer<T> renderer(Function<T, RowCard> card) {
        // A new card is built from the item on every draw call, so no state carries over from one
        // row to another.
        return (d, theme, item, row, hovered, selected) ->
                card.apply(item).draw(d, theme, row, hovered, selected);
    }

    void draw(Draw d, Theme theme, Box row, boolean hovered, boolean selected) {
        Palette p = theme.palette();
        FrameStyle f = theme.frame();
        int x = row.x();
        int y = row.y();
        int w = row.w();
        int h = row.h() - 2; // 2px of space below each card

        // A muted row ignores hover and selection on its plate as well as under the veil.
        boolean live = !muted;
        int face = RowLook.face(p, true, true, false, hovered && live, 1.0F);
        // Precedence is the explicit tint, then the accent's mark ink; 0 leaves the edge untinted.
        int tone = tint != 0 ? tint : accent ? p.markInk() : 0;
        f.plate(d, p, x, y, w, h, face, selected && live ? PressStyle.selectedEdge(p) : FrameTint.edge(p, tone));

        int ink = selected && live ? p.primaryText() : RowLook.ink(p, face, false, live);
        // A custom title colour applies only off a selected live row, lifted to stay readable on the face.
        int titleInk = (selected && live) || titleColour == 0 ? ink : Shapes.readable(titleColour, face);

        // Example: w 200, PAD 5 and trailing 20 give right = x + 200 - 5 - 20 - 4 = x + 171.
        int right = x + w - PAD - trailing - (trailing > 0 ? GAP : 0);
        right = drawBadges(d, theme, right, y + (h - 11) / 2, selected && live);
        right = drawHeads(d, p, right, y, h, ink);

        int left = x + PAD;
        IconArt lead = kitIcon != null ? theme.icon(kitIcon) : icon;
        if (lead != null) {
            lead.draw(d, left, y + (h - lead.height()) / 2, ink, 1.0F);
            left += lead.width() + GAP;
        }
        // With no room for text, the title is skipped, but a muted row still gets its veil.
        int room = right - GAP - left;
        if (room <= 0) {
            veil(d, p, x, y, w, h);
            return;
        }
        // Two lines need a 19px block, so a card under 24px tall shows the title alone.
        boolean two = !subtitle.isEmpty() && h >= 24;
        if (two) {
            // Title and subtitle 11px apart, centred as a 19px block.
            int top = y + (h - 19) / 2;
            d.textFit(title, left, top, room, titleInk);
            d.textFit(subtitle, left, top + 11, room, p.textSoft());
        } else {
            d.textFit(title, left, RowLook.textY(y, h), room, titleInk);
        }
        veil(d, p, x, y, w, h);
    }

    /** Greyed veil for a muted row; nothing when live. */
    private void veil(Draw d, Palette p, int x, int y, int w, int h) {
        // The veil stays one pixel inside the plate so its edge remains visible.
        if (muted) d.fill(x + 1, y + 1, x + w - 1, y + h - 1, Shapes.alpha(p.well(), MUTE_ALPHA));
    }

    private int drawBadges(Draw d, Theme theme, int right, int top, boolean selected) {
        Palette p = theme.palette();
        // Badges are walked in reverse so the last one added lands rightmost.
        for (int i = badges.size() - 1; i >= 0; i--) {
            String text = badges.get(i);
            // Three pixels wider than the text, which is inset two pixels from the plate's left.
            int bw = TextMeasure.width(text) + 3;
            right -= bw;
            theme.frame().plate(d, p, right, top, bw, 11, selected ? 0 : p.section(),
                    selected ? Shapes.alpha(p.primaryText(), 0x80) : p.surfaceEdge());
            d.text(text, right + 2, top + 2, selected ? p.primaryText() : p.textSoft());
            right -= GAP;
        }
        return right;
    }

    private int drawHeads(Draw d, Palette p, int right, int y, int h, int ink) {
        if (heads.isEmpty()) return right;
        // The size is capped at 12 and shrinks with the row; a 16px card gives 10, and anything
        // under 6 draws no heads at all.
        int size = Math.min(12, h - 6);
        if (size < 6) return right;
        int shown = Math.min(MAX_HEADS, heads.size());
        int extra = heads.size() - shown;
        if (extra > 0) {
            // "+N" for the heads that don't fit, right of the drawn ones.
            String more = "+" + extra;
            right -= TextMeasure.width(more);
            d.text(more, right, RowLook.textY(y, h), ink);
            right -= 2;
        }
        // Each head overlaps its neighbour by HEAD_STEP px. Four 12px heads step 9px apart and
        // span 12 + 3*9 = 39px.
        int step = size - HEAD_STEP;
        int left = right - size - step * (shown - 1);
        int top = y + (h - size) / 2;
        for (int i = 0; i < shown; i++) {
            PlayerHeadComponent.draw(d, p, heads.get(i), left + i * step, top, size);
        }
        // Leadership ring: one 1px ring around the first head.
        if (ringed) Shapes.ring(d, left - 1, top - 1, size + 2, size + 2, 1, leaderRing);
        // Returning the gap's far side leaves GAP between the heads and the title area.
        return left - GAP;
    }
}
