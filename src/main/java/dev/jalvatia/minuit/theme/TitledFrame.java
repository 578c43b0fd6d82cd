/*
 * Lays a fixed title font over a base frame style; titleFont is the only override here, and it
 * returns the font given at construction.
 */
package dev.jalvatia.minuit.theme;

import dev.jalvatia.minuit.internal.DelegatingFrameStyle;
import dev.jalvatia.minuit.widget.TitleFont;

// base 프레임 스타일에 타이틀 폰트만 덧씌운다.
final class TitledFrame extends DelegatingFrameStyle {

    private final TitleFont font;

    TitledFrame(FrameStyle base, TitleFont font) {
        super(base);
        this.font = font;
    }

    /**
     * Returns the wrapped base style; callers in this package can use it to reach the style
     * beneath the title font.
     */
    FrameStyle base() {
        return base;
    }

    @Override
    public TitleFont titleFont() {
        return font;
    }
}
