package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;

/// One custom part of a [Tip], measured and drawn by itself.
///
/// ```java
/// public record NoteMark(String note) implements TipPart {
///     public int width(Draw draw)  { return TextMeasure.width("* " + note) + 6; }
///     public int height(Draw draw) { return 10; }
///     public void draw(Draw draw, int x, int y, int maxWidth, TipInk ink) {
///         draw.text("* " + note, x, y, 0xFF68A0C8);
///     }
/// }
/// ```
@Incubating
public interface TipPart {

    /// The width this part wants.
    int width(Draw draw);

    /// The height this part wants.
    int height(Draw draw);

    /// Draws the part with its top-left at `(x, y)`, no wider than `maxWidth`.
    void draw(Draw draw, int x, int y, int maxWidth, TipInk ink);

}
