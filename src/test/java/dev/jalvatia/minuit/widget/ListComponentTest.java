/*
 * Ten 12-pixel rows, 120 pixels of content, go in a 40-pixel list, each row with a button. Scroll
 * is set far past the end, the list is given max(200) and drawn. Scroll must come back to 0, and
 * row 0's button must be back at the y it had before.
 */
package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.internal.RasterDraw;
import dev.jalvatia.minuit.theme.Themes;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ListComponentTest {
    @Test
    void rowButtonsStayOnTheirRowsWhenAScrolledListGrows() {
        ListComponent<String> list = new ListComponent<String>(new Box("list", 0, 0, 100, 40), 12,
                (d, theme, item, box, hovered, selected) -> { }, item -> { });
        list.rowWidgets((item, index, box) -> List.of(new ButtonComponent(box, item, () -> { })));
        list.setItems(List.of("a", "b", "c", "d", "e", "f", "g", "h", "i", "j"));
        int firstRow = list.widgetsOf(0).get(0).y();

        // 1000 lies well past the 80 pixels a 40-pixel view can scroll over 120 pixels of rows.
        list.setScroll(1000);
        list.max(200);
        // The draw is what must clamp the scroll and move the row widgets.
        list.draw(new RasterDraw(100, 200), Themes.BEDROCK, 0, 0, 0);

        assertEquals(0, list.scroll());
        assertEquals(firstRow, list.widgetsOf(0).get(0).y());
    }
}
