package dev.jalvatia.minuit.client;

import dev.jalvatia.minuit.Internal;
import dev.jalvatia.minuit.internal.ItemTipLook;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.GlStateManager;

/**
 * Draws themed item tooltips. An {@link ItemTipLook} is opened when the tip is sized; {@link #box} draws its frame
 * over the box and redraws the tip's lines in the look's inks, blanking the originals so they don't show under them.
 * {@link #text} gives the lines back and closes the look.
 */
@Internal
public final class GameTooltips {

    /** The vanilla tooltip background colour. */
    public static final int GAME_BACKGROUND = 0xF0100010;

    /** How far forward the frame and the redrawn lines go, over the tip. */
    private static final float DEPTH = 300f;

    /** The colour formatting codes -- 0-9 then a-f, in chat colour order. */
    private static final String FORMATS = "0123456789abcdef";

    /** The tip lines whose text we took, and the text we took from them, for {@link #text} to give back. */
    private static List<String> blanked;
    /**
     * Set and cleared together with blanked; held[i] is the text taken from blanked[i].
     */
    private static List<String> held;

    private GameTooltips() {
    }

    /**
     * Opens the {@link ItemTipLook} for a tip at {@code x}, {@code y} -- themed only for a game box while themed item
     * tips are on. Returns whether a look opened.
     */
    public static boolean colours(final int x, final int y, final boolean gameBox) {
        // begin may return null, and then the tip is drawn unthemed.
        final dev.jalvatia.minuit.internal.ItemTipLook look =
                dev.jalvatia.minuit.internal.ItemTipLook.begin(gameBox && dev.jalvatia.minuit.client.MinuitClient.themedItemTips());
        // Records the position with no size yet; box() later gives the full size.
        ItemTipLook.box(x, y, 0, 0);
        return look != null;
    }

    /** Draw a themed tip's frame over its box and its lines in the look's inks. Does nothing for an unthemed one. */
    public static void box(final int x, final int y, final int w, final int h,
                           final List<String> lines, final FontRenderer font) {
        final dev.jalvatia.minuit.internal.ItemTipLook look = dev.jalvatia.minuit.internal.ItemTipLook.current();
        if (look == null) return; // not a themed tip
        ItemTipLook.box(x, y, w, h);
        // The matrix pop is in finally, so a failed draw does not leave the depth shift on the
        // stack.
        GlStateManager.func_179094_E();
        try {
            GlStateManager.func_179109_b(0f, 0f, DEPTH);
            look.frame(new GuiDraw(), x, y, w, h);
            lines(look, lines, font, x, y, h);
        } finally {
            GlStateManager.func_179121_F();
        }
    }

    /** Give the blanked lines their text back and close the open look, if there is one. */
    public static void text() {
        if (blanked != null) {
            // Bounded by both sides, in case the list changed size meanwhile.
            for (int i = 0; i < held.size() && i < blanked.size(); i++) blanked.set(i, held.get(i));
            blanked = null;
            held = null;
        }
        // end() is called only while a look is open, so text() is harmless for an unthemed tip.
        if (dev.jalvatia.minuit.internal.ItemTipLook.current() != null) dev.jalvatia.minuit.internal.ItemTipLook.end();
    }

    /**
     * Blank the tip's lines and draw a copy of them in the look's inks. Skipped for an empty tip, while another tip's
     * lines are still blanked, and for a list that can't be written.
     */
    private static void lines(final ItemTipLook look, final List<String> tip, final FontRenderer font,
                              final int x, final int y, final int h) {
        if (tip.isEmpty()) return;
        // blanked != null is the nesting guard: another tip's lines are still out.
        if (blanked != null) return;
        // Copied before blanking; this copy is what gets drawn and later given back.
        final List<String> copy = new ArrayList<>(tip);
        try {
            // Blanked so the original lines draw as nothing under the themed ones.
            for (int i = 0; i < tip.size(); i++) tip.set(i, "");
        } catch (final UnsupportedOperationException immutable) {
            // Nowhere to put them back, so the tip is drawn as it stands.
            return;
        }
        // Recorded only after every line was blanked, so text() never writes into a list that was
        // left untouched.
        blanked = tip;
        held = copy;
        // A box taller than plain lines need has the title gap under the first line.
        final boolean gap = copy.size() > 1 && h > 8 + (copy.size() - 1) * 10;
        int lineY = y;
        for (int i = 0; i < copy.size(); i++) {
            // A null line draws nothing but still takes its row.
            if (copy.get(i) != null) line(look, font, copy.get(i), x, lineY, look.nextInk());
            lineY += i == 0 && gap ? 12 : 10;
        }
    }

    /**
     * Draw one line in runs, each in the ink of the colour code before it. {@code §r} goes back to the line's ink,
     * and style codes are kept with the run's text.
     */
    private static void line(final ItemTipLook look, final FontRenderer font, final String text, final int left,
                             final int top, final int stack) {
        int c = stack; // the line's ink until a colour code changes it
        final StringBuilder styles = new StringBuilder();
        final StringBuilder span = new StringBuilder();
        int x = left;
        for (int i = 0; i < text.length(); i++) {
            final char ch = text.charAt(i);
            // Plain text, or a section sign that ends the line.
            if (ch != '\u00a7' || i + 1 >= text.length()) { span.append(ch); continue; }
            // Skips the code character, so it is neither drawn nor read again.
            i++;
            final char a = Character.toLowerCase(text.charAt(i));
            final int code = FORMATS.indexOf(a);
            // Unknown letters are kept with the styles as well; 'r' is not in FORMATS, so it is
            // tested separately.
            if (code < 0 && a != 'r') { styles.append('\u00a7').append(a); continue; } // styling, not ink
            // A colour code or §r ends the run: draw it in the old ink and start afresh without styles.
            x = flush(font, styles, span, x, top, c);
            styles.setLength(0);
            // §r takes the line's own ink.
            c = code < 0 ? stack : look.inkOf(chat(code));
        }
        flush(font, styles, span, x, top, c);
    }

    /** Draw {@code styles + span} in {@code ink} and advance; an empty span draws nothing. */
    private static int flush(final FontRenderer font, final StringBuilder styles,
                             final StringBuilder span, final int x, final int y, final int ink) {
        if (span.length() == 0) return x;
        final String seg = styles + span.toString();
        span.setLength(0);
        // Alpha is forced opaque, so an ink with alpha 0 still shows.
        font.func_175065_a(seg, x, y, ink | 0xFF000000, false);
        return x + font.func_78256_a(seg);
    }

    /** The RGB of a chat colour by its index in {@link #FORMATS}. */
    private static int chat(final int index) {
        // j adds 85 to every channel for codes 8 to f. For index 12: j 85, r 255, g 85, b 85,
        // giving 0xFF5555.
        final int j = (index >> 3 & 1) * 85;
        int r = (index >> 2 & 1) * 170 + j;
        final int g = (index >> 1 & 1) * 170 + j;
        final int b = (index & 1) * 170 + j;
        if (index == 6) r += 85; // gold
        return r << 16 | g << 8 | b;
    }
}
