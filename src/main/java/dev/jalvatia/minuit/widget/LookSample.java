/*
 * Draws a preview of one theme: a panel with sample buttons, toggles, a slider, a text field, two
 * lines of text and a highlighted row, all in the theme given at construction rather than the one
 * passed to render. The controls are built on a placeholder box with callbacks that do nothing,
 * and place lays them out from the current position and width at the start of every render. They
 * are drawn with the pointer at -1, -1, so none shows hover.
 */
package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.Draw;

/// A quick look at a theme: the look on a small board.
final class LookSample extends BaseComponent {

    static final int HEIGHT = 74;
    private final dev.jalvatia.minuit.theme.Theme look;
    private final String body;
    private final String muted;
    private final String row;
    private final ButtonComponent main;
    private final ButtonComponent plain;
    private final ToggleComponent on;
    private final ToggleComponent off;
    private final SliderComponent slider;
    private final TextFieldComponent field;
    private final java.util.List<BaseComponent> parts;

    LookSample(Box box, dev.jalvatia.minuit.theme.Theme look, Words words) {
        super(box);
        this.look = look;
        this.body = words.get("minuit.picker.sample.body");
        this.muted = words.get("minuit.picker.sample.muted");
        this.row = words.get("minuit.picker.sample.row");
        // Placeholder bounds; place overwrites each control's position and size.
        Box none = new Box("sample", 0, 0, 1, 1);
        this.main = ButtonComponent.small(none, words.get("minuit.picker.sample.main"), () -> {}).style(ButtonComponent.Style.PRIMARY);
        this.plain = ButtonComponent.small(none, words.get("minuit.picker.sample.plain"), () -> {});
        this.on = new ToggleComponent(none, "", true, v -> {});
        this.off = new ToggleComponent(none, "", false, v -> {});
        this.slider = new SliderComponent(none, 0, 100, 60, v -> {});
        this.field = new TextFieldComponent(none, words.get("minuit.picker.sample.field"), v -> {});
        this.parts = java.util.List.of(main, plain, on, off, slider, field);
    }

    private void place() {
        int pad = 6;
        int left = x + pad;
        int right = x + w - pad;
        // Two columns with a 6-pixel gap: with w 200, right - left is 188, half is 91 and the
        // second column starts 97 pixels after left.
        int half = (right - left - 6) / 2;
        int col = left + half + 6;
        put(main, left, y + pad, dev.jalvatia.minuit.draw.TextMeasure.width(main.label()) + 12, 16);
        put(plain, main.x + main.w + 4, y + pad, dev.jalvatia.minuit.draw.TextMeasure.width(plain.label()) + 12, 16);
        put(on, col, y + pad + 2, 22, 12);
        put(off, col + 22 + 6, y + pad + 2, 22, 12);
        put(field, left, y + pad + 22, half, 14);
        put(slider, col, y + pad + 23, Math.min(half, 120), 12);
    }

    private static void put(BaseComponent part, int x, int y, int w, int h) {
        part.x = x;
        part.y = y;
        part.w = w;
        part.h = h;
    }

    @Override
    protected void render(Draw d, dev.jalvatia.minuit.theme.Theme theme, int mx, int my, boolean hovered) {
        place();
        var p = look.palette();
        look.frame().panel(d, p, x, y, w, h);
        // Pointer -1, -1 and delta 0 keep the controls drawn in their resting state.
        for (BaseComponent part : parts) part.draw(d, look, -1, -1, 0);
        int left = x + 6;
        int width = w - 12;
        // The text lines sit 40 pixels under the top padding, below the controls.
        int text = y + 6 + 40;
        d.textFit(body, left, text, width / 2 - 3, p.text());
        d.textFit(muted, left, text + 11, width / 2 - 3, p.textFaint());
        int rowX = left + width / 2 + 3;
        int rowW = width - width / 2 - 3;
        int face = RowLook.face(p, true, true, true, false, 0);
        // The row face is drawn only when its top eight bits (its alpha) are non-zero.
        if (face >>> 24 != 0) look.frame().row(d, p, rowX, text - 2, rowW, 12, face);
        d.textFit(row, rowX + 3, text, rowW - 6, RowLook.ink(p, face, true, true));
    }
}
