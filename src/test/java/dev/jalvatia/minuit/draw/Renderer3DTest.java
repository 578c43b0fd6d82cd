/*
 * Renders one box placed to one side of the camera target through the software 3D renderer and
 * checks that only cells on that side fill. It then checks that emitting at two pixels a cell
 * copies those cells into a pixel buffer.
 */
package dev.jalvatia.minuit.draw;

import dev.jalvatia.minuit.internal.RasterDraw;
import dev.jalvatia.minuit.theme.Themes;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The software 3D path: a camera and renderer put a mesh's cells where the mesh is. */
class Renderer3DTest {
    @Test
    void aBoxRightOfTheTargetFillsCellsRightOfCentreOnly() {
        // The box spans x 0.5 to 1.5, entirely right of the target at the origin, so in a 40-cell
        // view centred on column 20 it lands on the right.
        Mesh3D mesh = new Mesh3D().box(0.5f, -0.5f, -0.5f, 1.5f, 0.5f, 0.5f, 0xFFCC3333);
        // Yaw and pitch 0 look down -z, so world +x is screen right.
        Camera3D camera = new Camera3D().target(0, 0, 0).distance(6);
        Renderer3D renderer = new Renderer3D();
        renderer.begin(camera, Themes.BEDROCK.palette(), 40, 40);
        renderer.draw(mesh);
        renderer.end();

        int filledRight = 0;
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 40; x++) {
                // A cell colour of 0 means nothing was drawn there.
                if (renderer.colorAt(x, y) == 0) continue;
                assertTrue(x >= 20, "a cell at " + x + "," + y + " left of the centre");
                filledRight++;
            }
        }
        assertTrue(filledRight > 0);
        assertNotEquals(0, renderer.colorAt(26, 20));
        assertEquals(0, renderer.colorAt(26, 2));

        // Emitted at two pixels a cell, the same cells come out as filled pixels.
        RasterDraw d = new RasterDraw(80, 80);
        renderer.emit(d, 0, 0, 2);
        // Cell (26,20) at two pixels a cell starts at pixel (52,40), index 40*80+52; alpha is
        // forced on both sides, so only RGB is compared.
        assertEquals(renderer.colorAt(26, 20) | 0xFF000000, d.pixels()[40 * 80 + 52] | 0xFF000000);
        assertEquals(0, d.pixels()[40 * 80 + 10]);
    }
}
