package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.TextMeasure;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A fit, kept, so a label that has been fit once is not fit again every frame.
 *
 * <p>Keyed by the identity of whatever owns the text, so one owner's fit is never handed to
 * another. Pass anything stable for the key.
 *
 * <p>A fit is only right until the font changes, so {@link TextMeasure} bumps a generation and
 * every fit notices.
 */
public final class FitCache {

    // A ceiling on the number of kept fits; reaching it drops them all, which only forces a refit.
    private static final int MAX = 4096;

    /**
     * The remembered fit, so a lookup can see whether it was made for the same text, width, font
     * and {@link Draw} before the cached cut is served.
     */
    public record Fit(String text, int room, Class<?> by, int font, String cut, int width) {}

    /**
     * Keys compare by identity, so two equal but distinct owners keep separate fits.
     */
    private final Map<Object, Fit> fits = new IdentityHashMap<>();

    public FitCache() {
    }

    /**
     * The cut and width of {@code text} for {@code room}, reused when the last fit for {@code key}
     * was made for the same thing.
     */
    public Fit fit(Draw draw, Object key, String text, int room) {
        Fit fit = fits.get(key);
        // A fit is served only when room, Draw class, font generation and text all match; any
        // difference cuts and measures again.
        if (fit == null
                || fit.room != room
                || fit.by != draw.getClass()
                || fit.font != TextMeasure.fontGeneration()
                || !fit.text.equals(text)) {
            String cut = draw.ellipsize(text, room);
            fit = new Fit(text, room, draw.getClass(), TextMeasure.fontGeneration(), cut, draw.width(cut));
            // Checked before the put, so the map never holds more than MAX entries.
            if (fits.size() >= MAX) {
                fits.clear();
            }
            fits.put(key, fit);
        }
        return fit;
    }

    public void clear() {
        fits.clear();
    }
}
