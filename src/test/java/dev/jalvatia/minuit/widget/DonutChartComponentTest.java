/*
 * Moves a donut chart down by 50 and checks that its disc box moves by the same 50, so the disc's
 * place follows the chart rather than staying where it was first built.
 */
package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DonutChartComponentTest {
    @Test
    void theDiscMovesWithTheChart() {
        DonutChartComponent chart = new DonutChartComponent(new Box("chart", 0, 0, 100, 100))
                .slice("wood", 3).slice("stone", 1);
        int top = chart.discBox().y();

        chart.y(50);

        assertEquals(top + 50, chart.discBox().y());
    }
}
