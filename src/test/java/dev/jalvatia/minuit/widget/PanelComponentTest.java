/*
 * A Panel subclass builds a button, a text field and a three-item list. The test clicks the
 * button, types "hi!", erases a character and submits, picks the second list row, then draws into
 * a 200 by 150 software raster. Pixel checks then show the picked row filled, the unpicked row not
 * filled, and the button face painted.
 */
package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.internal.RasterDraw;
import dev.jalvatia.minuit.theme.Themes;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** A panel of widgets driven by clicks, typing and keys, and drawn in software. */
class PanelComponentTest {
    /**
     * Opaque green in ARGB; the pixel checks compare against it exactly.
     */
    private static final int PICKED = 0xFF10C020;

    /** A mod's panel: a button, a text field and a list, as a mod builds it in its screen. */
    static final class Panel extends PanelComponent {
        /**
         * Counts runs of the button's action.
         */
        int presses;
        /**
         * Receives the field's text on each Enter.
         */
        final List<String> submitted = new ArrayList<>();
        /**
         * Receives each item the list reports as picked.
         */
        final List<String> picked = new ArrayList<>();
        final TextFieldComponent field;
        final ListComponent<String> list;

        Panel() {
            super(Themes.BEDROCK, (key, args) -> key, 0, 0);
            add(new ButtonComponent(at(new Box("go", 10, 10, 60, 20)), "Go", () -> presses++));
            field = add(new TextFieldComponent(at(new Box("name", 10, 40, 100, 16)), "", text -> { }))
                    .onSubmit(submitted::add);
            list = add(new ListComponent<String>(at(new Box("list", 10, 70, 100, 60)), 12,
                    (d, theme, item, box, hovered, selected) -> {
                        // Only the selected row is filled, which lets the pixel checks tell the
                        // rows apart.
                        if (selected) d.fill(box.x(), box.y(), box.right(), box.bottom(), PICKED);
                    }, picked::add));
            list.setItems(List.of("alpha", "beta", "gamma"));
        }

        @Override
        protected void drawBackground(dev.jalvatia.minuit.draw.Draw d, int mx, int my) {
            // Draws the theme's panel frame at the panel's corner, 200 by 150.
            theme.frame().panel(d, theme.palette(), left, top, width(), height());
        }

        @Override
        public int width() {
            return 200;
        }

        @Override
        public int height() {
            return 150;
        }
    }

    @Test
    void clicksTypingAndKeysReachTheWidgetsAndTheDrawingShowsThem() {
        Panel panel = new Panel();

        // (20, 15) is inside the Go box (x 10 to 70, y 10 to 30); press and release both reach the
        // panel before the count is checked.
        assertTrue(panel.mouseClicked(20, 15, 0));
        panel.mouseReleased(20, 15, 0);
        assertEquals(1, panel.presses);

        // (20, 45) is inside the field's box (y 40 to 56).
        panel.mouseClicked(20, 45, 0);
        assertSame(panel.field, panel.focus());
        "hi!".codePoints().forEach(panel::charTyped);
        // Backspace drops the "!", so Enter submits "hi".
        assertTrue(panel.keyPressed(InputKey.BACKSPACE, false));
        assertTrue(panel.keyPressed(InputKey.ENTER, false));
        assertEquals(List.of("hi"), panel.submitted);

        // A click on the list's second row picks it and moves focus off the field.
        int rowY = panel.list.y() + 2 + 12 + 5;
        // rowY = 70 + 2 + 12 + 5 = 89, which is five pixels into the second 12-pixel row after the
        // 2 added at the list's top.
        assertTrue(panel.mouseClicked(30, rowY, 0));
        assertEquals(List.of("beta"), panel.picked);
        assertNotSame(panel.field, panel.focus());

        RasterDraw d = new RasterDraw(200, 150);
        panel.draw(d, 0, 0, 0);
        int[] px = d.pixels();
        // The raster is row-major: index = y × 200 + x = 89 × 200 + 30.
        assertEquals(PICKED, px[rowY * 200 + 30]);
        // 89 − 12 = 77 lands in the first row, which is not selected.
        assertNotEquals(PICKED, px[(rowY - 12) * 200 + 30]);
        // The button's face is painted.
        assertNotEquals(0, px[20 * 200 + 40] >>> 24);
    }
}
