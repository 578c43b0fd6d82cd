package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.List;

/**
 * The one-line band at the top of a popup — message and up to two buttons on one line. The edge is tinted towards
 * the variant's tone; the text stays readable.
 */
final class WindowBanner extends BaseComponent {
    static final int HEIGHT = 18;
    static final int BUTTON_H = 14;

    final AlertComponent.Variant variant;
    final String text;

    /** Ink colour override; {@code 0} = derive a readable ink from the palette text. */
    int titleColour;

    /** Optional small icon drawn before the text, in the tone ink. */
    IconArt icon;

    private final WidgetRow buttons;

    WindowBanner(AlertComponent.Variant variant, String text, ButtonComponent... buttons) {
        super(0, 0, 0, HEIGHT);
        // More than two buttons fails here, before any button is changed.
        if (buttons.length > 2) {
            throw new IllegalArgumentException("A window banner holds at most 2 buttons");
        }
        this.variant = variant == null ? AlertComponent.Variant.INFO : variant;
        this.text = text == null ? "" : text;
        for (ButtonComponent button : buttons) {
            // The height is capped at BUTTON_H, and 0 or less means BUTTON_H. For example, 0 and
            // 20 both give 14, and 10 stays 10.
            button.h = Math.min(button.h <= 0 ? BUTTON_H : button.h, BUTTON_H);
            if (button.w <= 0) {
                // An unset width fits the label plus 10 and is at least 30. For example, a label
                // 40 wide gives 50.
                button.w = Math.max(30, TextMeasure.width(button.label() == null ? "" : button.label()) + 10);
            }
        }
        this.buttons = buttons.length == 0 ? null : new WidgetRow(List.of(buttons));
    }

    private void placeButtons() {
        if (buttons == null) {
            return;
        }
        // The first layout gives the row its width for right-aligning. The second moves the
        // children to the row's new place.
        buttons.layout();
        // Right-aligned 2 in from the band's edge. With BUTTON_H 14 in an 18-high band, the row
        // sits 2 from the top.
        buttons.x = x + w - 2 - buttons.w;
        buttons.y = y + (h - buttons.h) / 2;
        buttons.layout();
    }

    /**
     * Paints the band: a chrome plate in the section fill with an edge tinted towards the tone, the optional icon
     * and text in a readable ink, then the buttons on the right.
     */
    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        placeButtons();
        Palette p = theme.palette();
        int tone = NoticeComponent.tone(p, variant);
        // The band is a chrome plate, not a flat tint: edge drifted towards the tone.
        theme.frame().plate(d, p, x, y, w, h, p.section(), FrameTint.edge(p, tone));
        int left = x + 6;
        if (icon != null) {
            icon.draw(d, left, y + (h - icon.height()) / 2, tone, 1f);
            left += icon.width() + 3;
        }
        // The text stops 4 short of the buttons or of the band's right edge.
        int right = buttons == null ? x + w - 4 : buttons.x - 4;
        // The ink must read on the section fill of the plate, not on the raw tone.
        int face = p.section() | 0xFF000000;
        // A titleColour of 0 reads as "no override", so a fully transparent black cannot be
        // chosen.
        int ink = titleColour != 0 ? Shapes.readable(titleColour, face)
                : Ink.readable(p, p.text(), face, 4.5);
        // The text is centred as 8 high, which gives 5 from the top in an 18-high band. A negative
        // room is clamped to 0.
        d.textFit(text, left, y + (h - 8) / 2, Math.max(0, right - left), ink);
        if (buttons != null) {
            buttons.draw(d, theme, mx, my, delta);
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Laid out first, so a click before any draw still tests the buttons' real place.
        placeButtons();
        return buttons != null && buttons.isOver(mx, my) && buttons.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Forwarded wherever the cursor is, like the row's own release.
        return buttons != null && buttons.mouseReleased(mx, my, button);
    }

    @Override
    public List<String> tooltipAt(double mx, double my) {
        if (buttons != null && buttons.isOver(mx, my)) {
            return buttons.tooltipAt(mx, my);
        }
        return super.tooltipAt(mx, my);
    }

    @Override
    public java.util.List<BaseComponent> stops() {
        if (buttons == null) {
            return java.util.List.of();
        }
        placeButtons();   // focus order may be walked before drawing — lay the buttons out first
        return buttons.stops();
    }

    @Override
    public void tick() {
        if (buttons != null) {
            buttons.tick();
        }
    }
}
