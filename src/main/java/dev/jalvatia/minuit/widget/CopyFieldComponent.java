package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.List;
import java.util.function.Consumer;

/**
 * A read-only text field with a copy button — for an address, a code, a key, a link: text a player
 * needs to <em>take</em> rather than edit. The field shows the text fitted to its width, and a
 * {@link ButtonComponent} sits flush against it.
 *
 * <p><b>Does NOT:</b> let the text be typed into — for that use a {@link TextFieldComponent}.</p>
 *
 * <p><b>Click idiom:</b> a left click anywhere inside the component's box copies, whether on the
 * button or on the field. The acknowledgement is the button's label switching to its "Copied" face
 * for {@link #DONE_MS}. Hovering the field, when its text is cut, reads that text back in full
 * as a tooltip.</p>
 *
 * <p><b>Extension point:</b> none.</p>
 */
public class CopyFieldComponent extends BaseComponent {
    /** How long, in {@link #clock() ms}, the button wears its "Copied" label after a copy. */
    public static final int DONE_MS = 1_500;
    private static final int PAD = 4;
    private static final int BUTTON_PAD = 6;

    private String text;
    private String copyLabel;
    private String doneLabel;
    private Words words;
    private Consumer<String> onCopy = s -> {};

    /**
     * -1 means nothing has been copied since the last text change, so justCopied() is false.
     */
    private long copiedAt = -1;
    /** Whether the text outruns its field at the current width — recomputed each frame by {@link #render}. */
    private boolean cut;
    private final ButtonComponent button = new ButtonComponent(new Box("copy", 0, 0, 0, 0), "", this::copy);

    public CopyFieldComponent(Box box, String text) {
        super(box);
        this.text = text == null ? "" : text;
    }

    /** Replaces the copied text, e.g. when a live value moves underneath. */
    public CopyFieldComponent text(String text) {
        this.text = text == null ? "" : text;
        copiedAt = -1; // different value than the one just copied: the old acknowledgement lies now
        return this;
    }

    public String text() { return text; }

    /** The two button faces — resting, then briefly after a copy. */
    public CopyFieldComponent labels(String copy, String done) {
        this.copyLabel = copy;
        this.doneLabel = done;
        return this;
    }

    /** Hook called with the text after each copy. */
    public CopyFieldComponent onCopy(Consumer<String> onCopy) {
        this.onCopy = onCopy == null ? s -> {} : onCopy;
        return this;
    }

    @Override public CopyFieldComponent active(boolean active) {
        super.active(active);
        return this;
    }

    @Override public CopyFieldComponent tooltip(String... lines) {
        super.tooltip(lines);
        return this;
    }

    @Override void words(Words words) { this.words = words; }

    /** Whether the "Copied" acknowledgement is still showing. */
    public boolean justCopied() {
        // copiedAt >= 0 rules out the never-copied state before any time arithmetic.
        return copiedAt >= 0 && clock().getAsLong() - copiedAt < DONE_MS;
    }

    private String label() {
        return justCopied() ? text(doneLabel, words, "minuit.copy.done", "Copied")
                : text(copyLabel, words, "minuit.copy.action", "Copy");
    }

    /** The button is sized to its wider face, so neither label jumps the field when it swaps. */
    private int buttonWidth() {
        String copy = text(copyLabel, words, "minuit.copy.action", "Copy");
        String done = text(doneLabel, words, "minuit.copy.done", "Copied");
        int widest = Math.max(TextMeasure.width(copy), TextMeasure.width(done)) - 1; // maxed advance, trailing tracking dropped
        // The button takes the wider label plus BUTTON_PAD on each side, capped at half the width.
        return Math.min(w / 2, widest + BUTTON_PAD * 2);
    }

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        Palette p = t.palette();
        FrameStyle frame = t.frame();
        int bw = buttonWidth();
        // The field stops one pixel short of the button.
        int fieldW = w - bw - 1;

        frame.field(d, p, x, y, fieldW, h, false);
        int room = fieldW - PAD * 2;
        // The text counts as cut when its width, less trailing tracking, exceeds the room inside
        // PAD on both sides; a field 80 wide has 72 of room.
        cut = TextMeasure.width(text) - 1 > room;
        int textY = RowLook.textY(y, h) + h % 2;
        // room + 1 gives back the tracking pixel dropped above, so the fit and the cut test agree.
        d.textFit(text, x + PAD, textY, room + 1, active() ? frame.fieldText(p) : frame.fieldHint(p));

        button.x = x + w - bw; button.y = y; button.w = bw; button.h = h;
        button.active(active());
        button.label(label());
        button.draw(d, t, mx, my, delta);
    }

    @Override
    public List<String> tooltipAt(double mx, double my) {
        if (!isOver(mx, my)) return null;
        // An explicit tooltip wins over the full-text readback.
        if (tooltipLines() != null) return tooltipLines();
        return cut ? List.of(text) : null; // the full text, for exactly as long as it is hidden
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only the left button (0) copies; other buttons fall through.
        if (!active() || !isOver(mx, my) || button != 0) return false;
        if (!this.button.mouseClicked(mx, my, button)) activate(); // a click beside the button copies too
        return true;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Releases go only to the button, since the field has no press state.
        return this.button.mouseReleased(mx, my, button);
    }

    @Override protected boolean navigable() { return active(); } // the one control there is, so Tab reaches it
    @Override protected boolean activate() {
        if (!active()) return false;
        click();
        // Keyboard activation plays the click sound, then copies exactly as a mouse click does.
        copy();
        return true;
    }

    private void copy() {
        TextFieldComponent.clipboard().set(text);
        // The acknowledgement starts after the clipboard is set, and the hook runs last with the
        // copied text.
        copiedAt = clock().getAsLong();
        onCopy.accept(text);
    }
}
