package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.function.Function;

/**
 * A label that turns into a text field in place. Clicking it, pressing Enter, or giving it
 * focus opens the editor with the text selected; Enter or Tab commits. {@code onCommit}
 * returns an error message to reject the text (the editor stays open and shows it) or
 * {@code null} to accept it. Escape or losing focus cancels and restores the last
 * committed text.
 *
 * <p>At rest it draws only the committed text, with a faint underline while hovered or
 * focused.
 */
public class EditableLabelComponent extends TextFieldComponent {
    /** Quiet explanation row below the editor when a commit is rejected. */
    public static final int ERROR_LINE = 11;

    private final Function<String, String> onCommit;
    private String committed;
    private boolean editing;
    private String error;
    private boolean wasFocused;

    /**
     * A label over {@code text} that validates commits through {@code onCommit} and keeps
     * the last accepted text on cancel.
     */
    @Incubating
    public EditableLabelComponent(Box box, String text, Function<String, String> onCommit) {
        // The parent's change callback is a no-op. Edits reach the caller only through onCommit. A
        // null text starts as "".
        super(box, text == null ? "" : text, value -> { });
        this.onCommit = onCommit;
        // Read back through text(), so the committed value matches what the field holds.
        this.committed = text();
    }

    /** The last committed value (what the label at rest shows). */
    @Incubating
    public String value() {
        return committed;
    }

    /** Replace the committed value and drop any in-progress edit. */
    @Incubating
    public EditableLabelComponent value(String text) {
        this.committed = text == null ? "" : text;
        stopEditing();
        return this;
    }

    /** Whether the label is currently an editor. */
    @Incubating
    public boolean editing() {
        return editing;
    }

    @Override
    public EditableLabelComponent tooltip(String... lines) {
        super.tooltip(lines);
        return this;
    }

    @Override
    public EditableLabelComponent disabled(boolean on, String... reason) {
        super.disabled(on, reason);
        if (on) {
            stopEditing();
        }
        return this;
    }

    private void startEditing() {
        editing = true;
        setText(committed);
        // The cursor collapses to the start, then extends to the end, which selects the whole
        // text.
        moveCursor(0, false);
        moveCursor(text().length(), true); // select all
    }

    private void stopEditing() {
        editing = false;
        error = null;
        // Clears any rejection state left by an earlier commit.
        invalid();
        setText(committed);
    }

    private void commit() {
        // Without onCommit, every text is accepted.
        String rejected = onCommit == null ? null : onCommit.apply(text());
        if (rejected != null) {
            error = rejected;
            invalid(rejected);
            sound().deny();
            return;
        }
        // Captured before stopEditing(), which resets the field to committed.
        committed = text();
        stopEditing();
    }

    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        // Focus changes are detected here, once per frame. gained is true only on the frame focus
        // arrives, so a label that stays focused does not reopen after a commit.
        boolean gained = focused() && !wasFocused;
        wasFocused = focused();
        if (editing && !focused()) {
            stopEditing(); // focus left without a commit: cancel
        } else if (gained && !editing && active()) {
            startEditing();
        }
        var p = theme.palette();
        if (!editing) {
            // At rest: just the committed text, ellipsized to the box.
            int ink = active() ? p.text() : p.disabledText();
            // Centres an 8-pixel glyph row. The underline sits one pixel below it, at ty + 9.
            int ty = y + (h - 8) / 2;
            d.textFit(committed, x, ty, w, ink);
            if (active() && (hovered || focused())) {
                // A faint underline under the painted text, capped at the box width.
                int width = Math.min(w, d.width(committed));
                d.fill(x, ty + 9, x + width, ty + 10, p.textFaint());
            }
            return;
        }
        super.render(d, theme, mx, my, hovered);
        if (error != null) {
            d.textFit(error, x, y + h + 2, w,
                    Ink.readable(p, p.bad(), p.surface() | 0xFF000000, 4.5));
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (active() && button == 0 && isOver(mx, my)) {
            if (!editing) {
                BaseComponent.click();
                startEditing();
                return true;
            }
            return super.mouseClicked(mx, my, button);
        }
        return false;
    }

    @Override
    protected boolean navigable() {
        return true;
    }

    @Override
    protected boolean activate() {
        if (active() && !editing) {
            BaseComponent.click();
            startEditing();
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        if (!editing) {
            if (key == InputKey.ENTER && active()) {
                startEditing();
                return true;
            }
            return false;
        }
        if (key == InputKey.ENTER) {
            commit();
            return true;
        }
        if (key == InputKey.TAB) {
            // A rejected commit keeps the editor open and consumes Tab; an accepted one
            // leaves Tab unhandled so focus moves on.
            commit();
            return editing;
        }
        if (key == InputKey.ESCAPE) {
            stopEditing();
            return false; // let the surface handle Escape too
        }
        return super.keyPressed(key, shift);
    }

    @Override
    public boolean charTyped(int codepoint) {
        if (!editing) {
            return false;
        }
        boolean used = super.charTyped(codepoint);
        if (used && error != null) {
            error = null;
            invalid(); // typing clears the rejection
        }
        return used;
    }
}
