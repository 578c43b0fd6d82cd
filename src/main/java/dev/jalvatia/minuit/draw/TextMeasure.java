package dev.jalvatia.minuit.draw;

import java.util.List;
import java.util.function.ToIntFunction;

/**
 * The shared text widths a pure placement pass needs. The fallback is a coarse but stable estimate; code that can see
 * the real font installs it.
 */
public final class TextMeasure {
    /**
     * This counts UTF-16 chars, not code points. For example, "abc" measures 18.
     */
    private static volatile ToIntFunction<String> font = s -> 6 * s.length();
    private static volatile int fontGeneration;

    private TextMeasure() {
    }

    public static ToIntFunction<String> font() {
        return font;
    }

    public static void font(ToIntFunction<String> font) {
        TextMeasure.font = font;
        // Bumping the generation lets caches keyed on it know that earlier widths are stale.
        fontGeneration++;
    }

    public static int fontGeneration() {
        return fontGeneration;
    }

    /** Signals a text change that this class cannot observe. */
    public static void fontChanged() {
        // Same bump as installing a font, for changes made outside this class.
        fontGeneration++;
    }

    public static int width(String s) {
        return font.applyAsInt(s);
    }

    /** Exact shared wrapping for use by both measurement and paint. */
    public static List<String> wrapAll(String text, int wrap) {
        return draw().wrapAll(text, wrap);
    }

    /**
     * Creates a measurement-only adapter that measures with the current font and draws nothing.
     */
    public static Draw draw() {
        // The font is captured once, so this adapter keeps measuring with it even if another font
        // is installed later.
        ToIntFunction<String> f = font;
        return new Draw() {
            @Override
            protected void rect(int x0, int y0, int x1, int y1, int argb) {
            }

            @Override
            protected void string(String text, int x, int y, int argb) {
            }

            @Override
            public int width(String text) {
                return f.applyAsInt(text);
            }

            @Override
            public String cut(String text, int wrap) {
                // Returns the longest prefix of whole code points whose width is within wrap. A
                // surrogate pair is never split, and the result is empty when the first code point
                // already exceeds wrap.
                int i = 0;
                while (i < text.length()) {
                    int next = i + Character.charCount(text.codePointAt(i));
                    if (f.applyAsInt(text.substring(0, next)) > wrap) {
                        break;
                    }
                    i = next;
                }
                return text.substring(0, i);
            }

            @Override
            public void blit(String texture, int x, int y, int u, int v, int w, int h, int texW, int texH, float alpha) {
            }

            @Override
            protected void pushPose(float tx, float ty, float scale) {
            }

            @Override
            protected void popPose() {
            }

            @Override
            public void scissor(int x0, int y0, int x1, int y1) {
            }

            @Override
            public void endScissor() {
            }

            @Override
            public void tooltip(List<String> lines, int x, int y) {
            }
        };
    }
}
