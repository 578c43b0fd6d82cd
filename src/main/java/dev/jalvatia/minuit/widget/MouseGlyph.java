package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.theme.Palette;

import java.util.Locale;

/**
 * A small painted mouse for control hints. Its colors come from the {@link Palette} and follow
 * {@code active}. Each glyph has an inline {@link #token} that {@link #of} parses back.
 */
@Incubating
public enum MouseGlyph {
    /**
     * Left button lit.
     */
    LEFT,
    /**
     * Right button lit.
     */
    RIGHT,
    /**
     * Wheel lit.
     */
    MIDDLE,
    /**
     * Wheel lit, with up and down arrows beside the body.
     */
    SCROLL,
    /**
     * Wheel lit, with an up arrow beside the body.
     */
    SCROLL_UP,
    /**
     * Wheel lit, with a down arrow beside the body.
     */
    SCROLL_DOWN,
    /**
     * Left button lit, with a right-pointing arrow beside the body.
     */
    DRAG,
    /**
     * Wheel lit, for dragging with the middle button held.
     */
    WHEEL_DRAG;

    private static final String PREFIX = "mouse:";
    private static final int BODY_W = 9;
    private static final int BODY_H = 13;
    private static final int SPLIT = 7;
    private static final int ARROW_GAP = 2;
    private static final int ARROW_W = 5;

    /**
     * Returns the inline token: {@code mouse:} plus the lowercased constant name with dashes for
     * underscores, such as {@code mouse:left} or {@code mouse:wheel-drag}.
     *
     * @return this glyph's token, prefix included
     */
    public String token() {
        // WHEEL_DRAG gives "mouse:wheel-drag". Locale.ROOT keeps the lowercasing independent of
        // the default locale.
        return PREFIX + name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /**
     * Parses an inline {@link #token} back to its glyph. Case does not matter, surrounding spaces
     * are trimmed and inner spaces count as dashes; anything that is not a mouse token gives
     * {@code null}.
     *
     * @param key the key to parse
     * @return the matching {@link MouseGlyph}, or {@code null} when {@code key} is not a mouse token
     */
    public static MouseGlyph of(String key) {
        // The prefix must match exactly, in lower case, with nothing before it. Only the rest is
        // trimmed and lowercased, with spaces turned into dashes.
        if (key == null || !key.startsWith(PREFIX)) return null;
        // " Wheel Drag " after the prefix becomes "wheel-drag".
        String name = key.substring(PREFIX.length()).trim().toLowerCase(Locale.ROOT).replace(' ', '-');
        for (MouseGlyph g : values()) if (g.token().substring(PREFIX.length()).equals(name)) return g;
        return null;
    }

    /**
     * The painted glyph's width — the mouse body plus the arrow's reach for
     * {@link #SCROLL}, {@link #SCROLL_UP}, {@link #SCROLL_DOWN}, and {@link #DRAG}.
     *
     * @return the width in pixels
     */
    public int width() {
        // 9 + 2 + 5 = 16 px with an arrow, 9 without.
        return hasArrow() ? BODY_W + ARROW_GAP + ARROW_W : BODY_W;
    }

    /**
     * The painted glyph's height, the mouse body's.
     *
     * @return the height in pixels
     */
    public int height() {
        return BODY_H;
    }

    private boolean hasArrow() {
        return this == SCROLL || this == SCROLL_UP || this == SCROLL_DOWN || this == DRAG;
    }

    /**
     * Paints the mouse: an edge ring in {@code textSoft}, a quiet face, the lit button or wheel in
     * the accent color, and the arrow in text ink. Everything turns to the disabled ink when
     * inactive.
     *
     * @param d the draw context
     * @param p the palette supplying the colors
     * @param x the left edge of the glyph
     * @param y the top edge of the glyph
     * @param active {@code false} paints the mouse in the disabled colors
     */
    public void draw(Draw d, Palette p, int x, int y, boolean active) {
        int edge = active ? p.textSoft() : p.disabledText();
        int face = active ? FormLook.quietFace(p) : FormLook.disabledFace(p);
        int lit = active ? p.accent() : p.disabledText();
        // Body: a 1px edge ring with cut corners around the face.
        d.fill(x + 1, y, x + BODY_W - 1, y + BODY_H, edge);
        d.fill(x, y + 1, x + BODY_W, y + BODY_H - 1, edge);
        // Drawn after the edge fills, so only the outer pixel is left as the ring.
        d.fill(x + 1, y + 1, x + BODY_W - 1, y + BODY_H - 1, face);
        // With BODY_W 9 the slot is the fifth column, leaving each button 3 px wide.
        int midX = x + BODY_W / 2;
        // Wheel slot between the buttons.
        d.fill(midX, y + 1, midX + 1, y + SPLIT, edge);
        // Line between the buttons and the rest of the body.
        d.fill(x + 1, y + SPLIT, x + BODY_W - 1, y + SPLIT + 1, edge);
        switch (this) {
            // DRAG lights the left button, the same as LEFT.
            case LEFT, DRAG -> d.fill(x + 1, y + 1, midX, y + SPLIT, lit);
            case RIGHT -> d.fill(midX + 1, y + 1, x + BODY_W - 1, y + SPLIT, lit);
            // MIDDLE, the scroll glyphs and WHEEL_DRAG all light the wheel: the slot column plus a
            // 3 px wide band across it.
            default -> {
                d.fill(midX, y + 1, midX + 1, y + SPLIT - 1, lit);
                d.fill(midX - 1, y + 2, midX + 2, y + SPLIT - 2, lit);
            }
        }
        if (!hasArrow()) return;
        int ink = active ? p.text() : p.disabledText();
        int ax = x + BODY_W + ARROW_GAP;
        switch (this) {
            // Up arrow in rows 2 to 4 and down arrow in rows 8 to 10. A single arrow sits in rows
            // 5 to 7, centered on the 13 px body.
            case SCROLL -> {
                up(d, ax, y + 2, ink);
                down(d, ax, y + 8, ink);
            }
            case SCROLL_UP -> up(d, ax, y + 5, ink);
            case SCROLL_DOWN -> down(d, ax, y + 5, ink);
            default -> {
                // Right-pointing arrow for a drag.
                d.fill(ax, y + 6, ax + 2, y + 7, ink);
                // The head narrows from 5 rows to 1 over three columns, with the tip at ax + 4, so
                // the arrow fills ARROW_W.
                d.fill(ax + 2, y + 4, ax + 3, y + 9, ink);
                d.fill(ax + 3, y + 5, ax + 4, y + 8, ink);
                d.fill(ax + 4, y + 6, ax + 5, y + 7, ink);
            }
        }
    }

    private static void up(Draw d, int ax, int top, int ink) {
        // Three rows widening 1, 3 and 5 px, with the full ARROW_W at the base.
        d.fill(ax + 2, top, ax + 3, top + 1, ink);
        d.fill(ax + 1, top + 1, ax + 4, top + 2, ink);
        d.fill(ax, top + 2, ax + 5, top + 3, ink);
    }

    private static void down(Draw d, int ax, int top, int ink) {
        // The up arrow mirrored: 5, 3 and 1 px from the top.
        d.fill(ax, top, ax + ARROW_W, top + 1, ink);
        d.fill(ax + 1, top + 1, ax + 4, top + 2, ink);
        d.fill(ax + 2, top + 2, ax + 3, top + 3, ink);
    }
}
