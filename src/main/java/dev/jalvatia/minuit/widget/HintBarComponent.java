package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/// A bar of keyboard hints along a screen's bottom: each shows the keys to press, written the way
/// `InputLine` writes them, and a word for what pressing them does.
public class HintBarComponent extends BaseComponent {

    /**
     * The gap at each end of the bar, and SPACING is the gap between hints.
     */
    private static final int PAD = 6;
    private static final int SPACING = 10;

    private record Hint(InputLine line, String key, Runnable run) {
    }

    private final List<Hint> hints = new ArrayList<>();

    /// A hint bar in the box it is given.
    public HintBarComponent(Box box) {
        super(box);
    }

    /// Adds a hint. Its single key, when it names one, runs it through [#press] or [#typed], and
    /// clicking the hint runs it too.
    public HintBarComponent hint(String keys, String verb, Runnable run) {
        // Bare keys get wrapped in braces; text that writes its own braces is kept as it is.
        if (keys != null && !keys.isBlank() && keys.indexOf('{') < 0) keys = "{" + keys.trim() + "}";
        InputLine line = InputLine.parse(keys).words(" " + verb);
        // firstKey reads the wrapped text, so "esc" gives the key "esc".
        hints.add(new Hint(line, firstKey(keys), run));
        return this;
    }

    // The key inside the first braces, or null when there is none or it is a combination or a
    // mouse input, which a single key press can't match.
    private static String firstKey(String keys) {
        // "{Esc}" gives "Esc". "{ctrl+s}" and "{mouse:left}" give null. Text with no closing brace
        // also gives null.
        int open = keys == null ? -1 : keys.indexOf('{');
        int close = open < 0 ? -1 : keys.indexOf('}', open);
        if (close < 0) return null;
        String combo = keys.substring(open + 1, close).trim();
        return combo.contains("+") || combo.startsWith("mouse:") ? null : combo;
    }

    private static InputKey inputKey(String name) {
        // Locale.ROOT keeps the lower-casing fixed under locales such as Turkish.
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "esc", "escape" -> InputKey.ESCAPE;
            case "enter", "return" -> InputKey.ENTER;
            case "tab" -> InputKey.TAB;
            case "space" -> InputKey.SPACE;
            case "up" -> InputKey.UP;
            case "down" -> InputKey.DOWN;
            case "left" -> InputKey.LEFT;
            case "right" -> InputKey.RIGHT;
            default -> null;
        };
    }

    /// Runs the first hint whose key names the pressed key, and says whether one did.
    public boolean press(InputKey key) {
        for (Hint hint : hints) {
            if (hint.run != null && hint.key != null && inputKey(hint.key) == key) {
                hint.run.run();
                return true;
            }
        }
        return false;
    }

    /// Runs the first hint whose single-letter key matches the typed character, ignoring case,
    /// and says whether one did.
    public boolean typed(int codepoint) {
        String typed = new String(Character.toChars(codepoint));
        for (Hint hint : hints) {
            // Only single-character keys take part. Named keys such as "esc" go through [#press].
            if (hint.run != null && hint.key != null && hint.key.length() == 1
                    && hint.key.equalsIgnoreCase(typed)) {
                hint.run.run();
                return true;
            }
        }
        return false;
    }

    private int lineY() {
        // Centres a 13-pixel row in the bar. A bar 20 high puts it 3 below the top.
        return y + (h - 13) / 2;
    }

    // The hint a point lands on, or -1 between hints, off the row, or past what fits. Follows the
    // same layout `render` draws.
    private int hintAt(double mx, double my) {
        int ly = lineY();
        if (my < ly || my >= ly + 13) return -1;
        int left = x + PAD;
        for (int i = 0; i < hints.size(); i++) {
            int w = hints.get(i).line.width();
            // The first hint that doesn't fit ends the row, the same break render makes, so
            // undrawn hints can't be clicked.
            if (left + w > right()) return -1;
            if (mx >= left && mx < left + w) return i;
            left += w + SPACING;
        }
        return -1;
    }

    private int right() {
        return x + w - PAD;
    }

    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        Palette p = theme.palette();
        int over = hovered ? hintAt(mx, my) : -1;
        int left = x + PAD;
        for (int i = 0; i < hints.size(); i++) {
            Hint hint = hints.get(i);
            if (left + hint.line.width() > right()) break;
            // Only hints with an action light up under the cursor.
            int ink = i == over && hint.run != null ? p.text() : p.textSoft();
            left += hint.line.draw(d, theme, left, lineY(), ink) + SPACING;
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only the primary button (0) clicks a hint.
        if (button != 0 || !visible() || !active()) return false;
        int at = hintAt(mx, my);
        if (at < 0 || hints.get(at).run == null) return false;
        sound().click();
        hints.get(at).run.run();
        return true;
    }
}
