package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.HeldKeys;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.Internal;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.internal.port.Platform;
import dev.jalvatia.minuit.theme.Theme;
import dev.jalvatia.minuit.widget.BaseComponent;
import dev.jalvatia.minuit.widget.Tip;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a {@link Tip} back until it has rested under the cursor long enough, then draws it.
 * Reset whenever the tip changes or clears, so the wait starts fresh.
 */
@Internal
public final class TipDelay {

    private static final int PAD = 4;

    /** Milliseconds the tip must rest before it shows. 0 shows immediately. */
    public static long MS = 0L;

    private Tip tip;
    private long since;
    /** The lines {@link #ofLines} wraps — rebuilt only when the source changes. */
    private List<String> fromLines;
    private Tip ofLines;

    private TipLayout layout;
    /** Whether the plain-lines path applies — memoised per shown {@link Tip}. */
    private Tip plainOf;
    private List<String> plain;

    /** Draws {@code shown} beneath the cursor. */
    public void draw(Draw d, List<String> shown, int mx, int my) {
        draw(d, null, shown, mx, my);
    }

    /** Draws plain-text lines, styled when a {@link Theme} is given. */
    public void draw(Draw d, Theme theme, List<String> shown, int mx, int my) {
        draw(d, theme, shown, mx, my, null);
    }

    /** Draws plain-text lines, styled and kept inside {@code area} when one is given. */
    public void draw(Draw d, Theme theme, List<String> shown, int mx, int my, Box area) {
        // Copying the list means a caller that mutates its own list afterwards still counts as a
        // change next frame. Rebuilding only on change keeps the same Tip across frames, so the
        // wait below and the identity memo in plainLines both hold.
        if (shown != null && !shown.equals(fromLines)) {
            fromLines = new ArrayList<>(shown);
            ofLines = Tip.lines(fromLines);
        }
        // A null list clears the tip, which restarts the wait. The last ofLines is never drawn in
        // its place.
        draw(d, theme, shown == null ? null : ofLines, mx, my, area);
    }

    /** Draws a rich {@link Tip} beneath the cursor. */
    public void draw(Draw d, Theme theme, Tip shown, int mx, int my, Box area) {
        draw(d, theme, shown, mx, my, area, null);
    }

    /** Draws a rich {@link Tip}, clear of {@code avoid} where it fits, kept inside {@code area}. */
    @Incubating
    public void draw(Draw d, Theme theme, Tip shown, int mx, int my, Box area, Box avoid) {
        draw(d, theme, shown, mx, my, area, avoid, null);
    }

    /** Draws a rich {@link Tip}, clear of {@code avoid}, placed in {@code room} when {@code avoid}
     *  leaves no space below or above it. */
    @Incubating
    public void draw(Draw d, Theme theme, Tip shown, int mx, int my, Box area, Box avoid, Box room) {
        if (HostState.itemTips() == ItemTips.VANILLA) theme = null;
        long now = Redraw.quietClock();
        // This comparison is null-safe. Any change, including to or from null, restarts the wait
        // from now.
        if (shown == null ? tip != null : !shown.equals(tip)) {
            tip = shown;
            since = now;
            // the tip is new — any shine riding the previous one must not carry onto it
            if (layout != null) layout.replayShine();
        }
        // An empty tip still resets the wait above, but nothing is drawn for it.
        if (shown == null || shown.isEmpty()) return;
        // With MS at 0 this never waits, since now - since is never negative on a steady clock.
        if (now - since < MS) {
            Redraw.ask(); // the wait runs on the quiet clock — nothing else repaints, so ask
            return;
        }

        // Modifier keys are fetched only while the tip actually has something to branch on.
        HeldKeys keys = shown.hasHeld() ? BaseComponent.heldKeys() : null;
        boolean shift = keys != null && keys.shift();
        shown = shown.form(shift);

        // Let the Draw handle the tip itself unless it is a game-free tip that is themed or
        // reduces to plain lines; it returns false when it did not draw it.
        if (!(!shown.hasGameContent() && (theme != null || plainLines(shown)))
                && d.tip(shown, mx, my, theme, area)) return;
        // Unthemed plain lines go to the host's own tooltip.
        if (theme == null && plainLines(shown)) {
            // plain is non-null here because plainLines just returned true. It is empty when every
            // line was blank, and then nothing is drawn.
            if (!plain.isEmpty()) d.tooltip(plain, mx, my);
            return;
        }
        // A tip with game content gets a fresh layout every frame. The previous layout, possibly
        // null, is handed over so its shine state can be kept.
        if (layout == null || shown.hasGameContent() || !layout.matches(shown, theme, d.pixelScale())) {
            TipLayout old = layout;
            layout = TipLayout.of(d, shown, theme);
            layout.keepShine(old);
        }
        if (layout.isEmpty()) return;

        // The mark's overhang joins the size so a mark never hugs the screen edge.
        int reach = layout.markReach();
        // For example, a 100x40 layout with a reach of 3 gives 100 + 8 + 3 = 111 by 40 + 8 + 3 =
        // 51.
        int w = layout.w + PAD * 2 + reach, h = layout.h + PAD * 2 + reach;
        // The screen size is divided by atScale so the bounds are in the same units as mx, my, w
        // and h.
        int[] at = place(mx, my, w, h, area, (int) (Platform.screens().guiWidth() / d.atScale()),
                (int) (Platform.screens().guiHeight() / d.atScale()), avoid, room);
        layout.draw(d, at[0], at[1]);
    }

    /** Whether the shown {@link Tip} reduces to plain lines, memoised per {@link Tip}. */
    private boolean plainLines(Tip tip) {
        // The memo is keyed by identity. plain is non-null exactly when the last answer was true.
        if (tip == plainOf) return plain != null;
        plainOf = tip;
        plain = null;
        // Any header element forces the rich layout path.
        if (tip.icon() != null || tip.title() != null || tip.badge() != null || tip.subtitle() != null) return false;
        List<String> kept = new ArrayList<>();
        for (Tip.Part part : tip.parts()) {
            // A centred text or any non-text part disqualifies the tip. Blank texts are dropped
            // but keep it plain.
            if (part instanceof Tip.Text t && !t.centred()) {
                if (!t.text().isBlank()) kept.add(t.text());
            } else return false;
        }
        plain = kept;
        return true;
    }

    /** Top-left for a {@code w}x{@code h} tip near the cursor, kept on screen and inside {@code area}. */
    public static int[] place(int mx, int my, int w, int h, Box area, int screenW, int screenH) {
        return place(mx, my, w, h, area, screenW, screenH, null);
    }

    /** As {@link #place(int, int, int, int, Box, int, int)}, but also clear of {@code avoid}. */
    public static int[] place(int mx, int my, int w, int h, Box area, int screenW, int screenH,
                              Box avoid) {
        return place(mx, my, w, h, area, screenW, screenH, avoid, null);
    }

    /** As {@link #place(int, int, int, int, Box, int, int, Box)}, but a tip that fits neither below
     *  nor above {@code avoid} is placed in {@code room} when it fits there. */
    public static int[] place(int mx, int my, int w, int h, Box area, int screenW, int screenH,
                              Box avoid, Box room) {
        // An area replaces the screen bounds entirely, not just narrows them.
        int left = 0, top = 0;
        int right = screenW, bottom = screenH;
        if (area != null) {
            left = area.x();
            top = area.y();
            right = area.right();
            bottom = area.bottom();
        }

        // By default the tip sits 12 right of the cursor and 12 + PAD above it. With the cursor at
        // (100, 50) that is (112, 34).
        int x = mx + 12;
        int y = my - 12 - PAD;
        // A right of 0 or less skips this check. Otherwise the tip flips left of the cursor, but
        // never past left + 2.
        if (right > 0 && x + w > right - 2) x = Math.max(left + 2, mx - 12 - w);
        if (bottom > 0 && y + h > bottom - 2) y = bottom - 2 - h;
        // This runs after the bottom clamp, so a tip taller than the bounds sticks to the top
        // edge.
        y = Math.max(top + 2, y);
        if (avoid != null) {
            int above = avoid.y() - 2 - h;
            int under = avoid.bottom() + 2;
            // With no known bottom, the spot under avoid always counts as fitting.
            if (bottom <= 0 || under + h <= bottom - 2) {
                // the spot below avoid fits — keep it
                y = under;
            } else if (above >= top + 2) {
                // tight below but there is space above
                y = above;
            } else if (room != null && w <= room.w() && h <= room.h()) {
                // tight everywhere — pin the tip into room instead
                x = room.x();
                // The tip's top lines up with avoid's top but stays within room. With avoid.y 50,
                // room 40 to 100 and h 70, y is min(50, 30) = 30.
                y = Math.min(Math.max(avoid.y(), room.y()), room.bottom() - h);
            } else {
                y = under; // no roomier place is offered
            }
        }
        return new int[]{x, y};
    }
}
