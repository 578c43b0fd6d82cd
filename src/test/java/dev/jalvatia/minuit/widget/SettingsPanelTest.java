/*
 * Builds a one-row settings page whose boolean toggle is bound to an AtomicBoolean, then clicks
 * the centre of the toggle. The value must flip. The bar that appears must grow the panel rather
 * than squeeze the scroll list, and the row must keep its height.
 */
package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.theme.Themes;
import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.*;

/** A settings page fitted to its rows, as a mod's screen builds it with {@link SettingsTemplate}. */
class SettingsPanelTest {
    @Test
    void theBarBroughtUpByAChangeLeavesTheRowsTheirRoom() {
        AtomicBoolean on = new AtomicBoolean();
        SettingsModel model = new SettingsModel();
        Setting<Boolean> toggle = model.add(Setting.of("on", false, on::get, on::set));
        SettingsPanel panel = SettingsTemplate.of("Page", model).row(toggle, "Switch")
                .panel(Themes.BEDROCK, (key, args) -> key, 640, 360, () -> { });
        int heightBefore = panel.height();
        // The cast holds only while the list's first child is the toggle's row.
        SettingRowComponent row = (SettingRowComponent) panel.list().children().get(0);
        int rowH = row.h();

        BaseComponent control = row.control();
        // Aims at the centre of the row's control, so the click cannot fall on its edge.
        int cx = control.x() + control.w() / 2;
        int cy = control.y() + control.h() / 2;
        assertTrue(panel.mouseClicked(cx, cy, 0));
        panel.mouseReleased(cx, cy, 0);
        assertTrue(on.get());

        // The changed chip and undo now sit on a bar under the rows; the panel grows by it.
        assertTrue(panel.height() > heightBefore);
        ScrollComponent list = panel.list();
        // The list must be tall enough for all its content; on failure the message prints both
        // heights.
        assertTrue(list.h() >= list.contentHeight(), list.h() + " < " + list.contentHeight());
        // The row keeps the height it had before the change.
        assertEquals(rowH, list.children().get(0).h());
    }
}
