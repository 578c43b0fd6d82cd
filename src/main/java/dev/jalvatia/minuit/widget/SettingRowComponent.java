package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.Internal;
import dev.jalvatia.minuit.KeyPress;
import dev.jalvatia.minuit.draw.AsyncImage;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.internal.Inspector;
import dev.jalvatia.minuit.internal.Redraw;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Settings row: title, description, and the component that edits it. The whole row is one piece of
 * hit tests.
 *
 * <p>The control column takes up to 55% of the row by default; the label column takes the rest. A
 * description that fits stays on one line, a longer one wraps (up to {@link #DESCRIPTION_LINES}
 * lines) and grows the row - {@link #heightFor} is the sizing rule for the layout that allots the
 * rows.
 *
 * <p>Rows with a reset handler show a per-row refresh button at the right edge while marked
 * {@link #changed}; {@link Shape#STACKED} drops the control below the title.
 */
public class SettingRowComponent extends BaseComponent implements Inspector.Host {
    /** Height of the text block holding a title and one description line. */
    public static final int TEXT_BLOCK = 19;
    /** The most description lines a row draws before ellipsizing the last one. */
    public static final int DESCRIPTION_LINES = 2;
    /** Vertical step between description lines. */
    private static final int LINE_STEP = 10;
    /** Size of the square reset button. */
    public static final int RESET = 16;
    /** How long the flash takes to fade out completely. */
    public static final long FLASH_MS = 1_000L;

    private static final int PAD = 4;
    private static final int GAP = 6;
    /** Alpha of the hairline under a header row. */
    private static final int RULE_ALPHA = 176;
    /** Control share of the row before any explicit keep-text request. */
    private static final float CONTROL_SHARE = 0.55f;

    /** How a row lays its control out against the label. */
    public enum Shape {
	/** Standard: control pinned to the right, description beneath the label. */
	INLINE,
	/** Control drops below the title. */
	STACKED,
	/** Section banner: the label reads as a heading, a hairline caps the row, no control. */
	HEADER
    }

    /** Text width the control column must leave free; negative uses the default control share. */
    int keepText = -1;
    private String title;
    private String description;
    /** When set, the title and description re-resolve from these every frame. */
    private Supplier<String> titleFrom;
    private Supplier<String> descriptionFrom;
    /** Extra info shown in the row's tooltip. */
    private String details = "";
    /** Derived per-frame help shown in the row's tooltip over the text column. */
    Supplier<String> descriptionTip = () -> "";
    /** When set, the details re-resolve from this every frame instead of holding a pushed value. */
    private Supplier<String> detailsFrom;
    /** Hit tested and drawn by the row. Null for control-less rows. */
    private final BaseComponent control;
    private final ButtonComponent reset;
    private Shape shape = Shape.INLINE;
    private Runnable onReset;
    private boolean slotReserved;
    private boolean changed;
    /** Clock time the flash started, {@code -1} when no flash is running. */
    private long flashAt = -1;
    /** Whether the description is ellipsized. Derived in {@link #render}. */
    private boolean descriptionCut;
    /** Whether this row disabled its control, so only this row re-enables it. */
    private boolean controlSilenced;
    /** Non-null enables the square picture chip. */
    private Supplier<AsyncImage> picture;
    /** Letter shown while a picture is absent, loading, or failed. */
    private String pictureLetter = "";

    /** Geometry of the tooltip room beside the row; width 0 = no room. */
    int roomGap, roomW, roomH;

    /** Square picture chip size. */
    public static final int PICTURE = 16;

    /** Whether a row without a picture still reserves the picture slot (HEADER rows never do). */
    boolean pictureSlot;

    void textFrom(Supplier<String> title, Supplier<String> description) {
	titleFrom = title;
	descriptionFrom = description;
    }

    private static String textOf(Supplier<String> from) {
	String text = from.get();
	return text == null ? "" : text;
    }

    public SettingRowComponent(Box box, String title, String description, BaseComponent control) {
	super(box);
	this.title = title == null ? "" : title;
	this.description = description == null ? "" : description;
	this.control = control;
	// The box position here is only a starting value; place() moves the button to the row's right
	// edge before every draw or hit test.
	reset = ButtonComponent.small(new Box("reset", box.x(), box.y(), RESET, RESET), "", this::resetClicked)
		.style(ButtonComponent.Style.GHOST).icon(Icon.REFRESH);
	reset.tooltip("Reset to default");
    }

    /** Sets the layout shape; null means {@link Shape#INLINE}. */
    public SettingRowComponent shape(Shape shape) {
	this.shape = shape == null ? Shape.INLINE : shape;
	return this;
    }

    public Shape shape() {
	return shape;
    }

    /** Handler for the reset button; a non-null handler turns the reset slot on (not for headers). */
    public SettingRowComponent onReset(Runnable reset) {
	this.onReset = reset;
	return this;
    }

    /** The hosted control, or null. */
    BaseComponent control() {
	return control;
    }

    /** The row's child slots for {@link Inspector}: the hosted control, then the reset button. */
    @Override
    @Internal
    public void inspect(Inspector.Walk walk) {
	// Child order matches the draw and focus order: the hosted control first, then the reset
	// button, which is walked even while hidden.
	if (control != null) {
	    walk.inside(java.util.List.of(control));
	}
	walk.inside(java.util.List.of(reset));
    }

    /** Whether the source is this row or its hosted control. */
    @Override
    boolean peekRow(BaseComponent source) {
	return this == source || control == source;
    }

    /**
     * Claim the reset slot in the right column even without a reset handler, so columns line up
     * across rows. The button still only draws while a change stands.
     */
    @Incubating
    public SettingRowComponent reserveResetSlot(boolean reserved) {
	this.slotReserved = reserved;
	return this;
    }

    /** Marks the row changed; caller decides what "changed" means. */
    public SettingRowComponent changed(boolean changed) {
	this.changed = changed;
	return this;
    }

    public boolean changed() {
	return changed;
    }

    /** Hover note of the reset button; default "Reset to default". */
    public SettingRowComponent resetTip(String text) {
	reset.tooltip(text);
	return this;
    }

    /** Extra tooltip text shown while hovering the text column. */
    @Incubating
    public SettingRowComponent details(String text) {
	this.details = text == null ? "" : text;
	return this;
    }

    /**
     * Shows a square picture in the row's lead. Until the image is ready, a placeholder with the
     * given letter is drawn; a null or empty letter shows none. Ignored by {@link Shape#HEADER}.
     */
    @Incubating
    public SettingRowComponent picture(Supplier<AsyncImage> image, String letter) {
	this.picture = image;
	this.pictureLetter = letter == null ? "" : letter;
	return this;
    }

    /** The lead: the picture chip plus its gap, 0 when no picture slot is used. */
    private int lead() {
	return (picture != null || pictureSlot) && shape != Shape.HEADER ? PICTURE + GAP : 0;
    }

    /** Pull-model details string, read whenever the tooltip is resolved. */
    @Incubating
    public SettingRowComponent detailsFrom(Supplier<String> text) {
	this.detailsFrom = text;
	return this;
    }

    private void readDetails() {
	if (detailsFrom != null) {
	    String now = detailsFrom.get();
	    this.details = now == null ? "" : now;
	}
    }

    /** Starts a flash over the row that fades out over {@link #FLASH_MS}. */
    public void flash() {
	flashAt = clock().getAsLong();
	Redraw.ask();
    }

    /** Row height for a shape, whether a description is shown, and the control height. */
    public static int heightFor(Shape shape, boolean described, int controlHeight) {
	// 19 and 8 match textBlock(1) and textBlock(0). For example, INLINE with a description and a
	// 12-high control gives max(19, max(16, 12)) + 8 = 27, STACKED with a 20-high control gives 19
	// + 6 + 20 + 8 = 53, and HEADER gives 19 + 8 + 3 = 30.
	int text = described ? TEXT_BLOCK : 8; // title plus description, or the title alone
	return switch (shape) {
	case INLINE -> Math.max(text, Math.max(16, controlHeight)) + 2 * PAD;
	case STACKED -> text + GAP + Math.max(0, controlHeight) + 2 * PAD;
	// banner: text, padding, and room for the hairline
	case HEADER -> text + 2 * PAD + 3;
	};
    }

    /** Row height for a description wrapped at the given text width. */
    @Incubating
    public static int heightFor(Shape shape, String description, int textWidth, int controlHeight) {
	// Same rule as above, but sized for the wrapped line count. A description that wraps to two
	// lines makes an INLINE row with a 12-high control max(29, 16) + 8 = 37 high.
	return heightForText(shape, textBlock(lines(description, textWidth)), controlHeight);
    }

    /**
     * The text column as the row sizes it: the width left of the control column for an inline row
     * carrying a control, the rest of the row otherwise.
     */
    @Incubating
    public static int textWidth(Shape shape, int rowWidth, int controlWidth, boolean resettable) {
	// This must agree with resetSlot() and controlWidth() so the layout allots the height that
	// render() later needs. For example, row 200, control 150, resettable gives slot 22, control
	// min(150, 110) = 110, and text 200 - 22 - 110 - 6 = 62.
	int slot = resettable && shape != Shape.HEADER ? RESET + GAP : 0;
	return shape == Shape.INLINE && controlWidth > 0
		? Math.max(1, rowWidth - slot - Math.min(controlWidth, (int) (rowWidth * CONTROL_SHARE)) - GAP)
		: Math.max(1, rowWidth - slot);
    }

    /** Description line count at a width, capped at {@link #DESCRIPTION_LINES}; 0 when empty. */
    static int lines(String description, int width) {
	if (description == null || description.isEmpty()) {
	    return 0;
	}
	// A non-empty description always counts as at least one line, even at a width of 0 or less.
	// Anything past DESCRIPTION_LINES is ellipsized rather than counted.
	return Math.max(1, Math.min(DESCRIPTION_LINES, TextMeasure.wrapAll(description, Math.max(1, width)).size()));
    }

    /** Height of the text block for a number of description lines. */
    private static int textBlock(int lines) {
	// 0 lines gives 8 (title alone), 1 gives 19 (TEXT_BLOCK), and 2 gives 29, one LINE_STEP per
	// extra line.
	return lines == 0 ? 8 : TEXT_BLOCK + (lines - 1) * LINE_STEP;
    }

    /** {@link #heightFor} over an explicit text-block height. */
    private static int heightForText(Shape shape, int text, int controlHeight) {
	return switch (shape) {
	case INLINE -> Math.max(text, Math.max(16, controlHeight)) + 2 * PAD;
	case STACKED -> text + GAP + Math.max(0, controlHeight) + 2 * PAD;
	case HEADER -> text + 2 * PAD + 3;
	};
    }

    /** The description lines this row draws: no more than fit in its current height. */
    private int shownLines() {
	int lines = lines(description, textWidth());
	int controlH = controlLive() ? control.h : 0;
	// When the layout gave the row less height than heightFor asked for, lines are dropped until
	// the text fits. At least one line always stays, and the dropped text shows through
	// descriptionCut.
	while (lines > 1 && h < heightForText(shape, textBlock(lines), controlH)) {
	    lines--;
	}
	return lines;
    }

    /** Height of a row without title or description: the control between the padding. */
    public static int heightBare(int controlHeight) {
	return Math.max(16, Math.max(0, controlHeight)) + 2 * PAD;
    }

    private boolean bare() {
	return title.isEmpty() && description.isEmpty();
    }

    /** The reset button shows only while a handler is set and a change stands. */
    private boolean resetShown() {
	return onReset != null && changed && shape != Shape.HEADER;
    }

    /** Width kept for the reset button: while a handler is set or the slot is reserved, 0 for headers. */
    private int resetSlot() {
	// Unlike resetShown(), the slot stays claimed while nothing is changed, so the control does
	// not shift sideways when the button appears.
	return onReset != null || slotReserved ? (shape == Shape.HEADER ? 0 : RESET + GAP) : 0;
    }

    private void resetClicked() {
	if (onReset != null) {
	    onReset.run();
	}
    }

    /** The text column width. */
    int textWidth() {
	var slot = resetSlot();
	return shape == Shape.INLINE && control != null
		? Math.max(1, w - slot - controlWidth() - GAP - lead())
		: Math.max(1, w - slot - lead());
    }

    private int controlWidth() {
	if (keepText >= 0) {
	    // With keepText set, the control shrinks so the text column keeps that width. For example,
	    // w 200, slot 22, keepText 100 gives min(control.w, 200 - 22 - 6 - 100 = 72).
	    return Math.min(control.w, Math.max(1, w - resetSlot() - GAP - keepText));
	}
	// Default cap: 55% of the row, so a 200-wide row lets the control take at most 110.
	return Math.min(control.w, (int) (w * CONTROL_SHARE));
    }

    /** Positions the hosted control and the reset button inside the row. */
    private void place() {
	int textH = textBlock(shownLines());
	if (control != null) {
	    // an inactive row disables its control; only a control this row disabled is re-enabled
	    var wasOff = controlSilenced;
	    // Only a control this row switched off is switched back on, so a control disabled by its
	    // owner stays disabled when the row becomes active.
	    if (!active() && control.active()) {
		control.active(false);
		controlSilenced = true;
	    } else if (active() && wasOff) {
		control.active(true);
		controlSilenced = false;
	    }
	    control.visible(shape != Shape.HEADER);
	    if (shape == Shape.INLINE) {
		control.w = controlWidth();
		// The control sits flush against the reset slot, whether or not the button is showing.
		control.x = x + w - resetSlot() - control.w;
		control.y = y + (h - control.h) / 2;
	    } else if (shape == Shape.STACKED && bare()) {
		// control-only rows put the control at the top, beside the reset slot
		control.w = Math.max(1, w - resetSlot());
		control.x = x;
		control.y = y + PAD;
	    } else if (shape == Shape.STACKED) {
		control.w = Math.max(1, w);
		control.x = x;
		control.y = y + PAD + textH + GAP;
	    }
	    // The row holds keyboard focus; the control mirrors it, but only while it is drawn.
	    control.focused(focused() && controlLive());
	}
	// stacked rows center the reset button on the text block, others on the row
	reset.x = x + w - RESET;
	// For STACKED rows with text, the button centres on the text block (for example PAD + (19 -
	// 16) / 2 = 5 below the top); otherwise it centres on the whole row.
	reset.y = shape == Shape.STACKED && !bare() ? y + PAD + (textH - RESET) / 2 : y + (h - RESET) / 2;
	reset.active(active());
	reset.visible(resetShown());
    }

    private boolean controlLive() {
	return control != null && shape != Shape.HEADER;
    }

    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
	// Both texts re-resolve before place(), because the wrapped line count drives the control's
	// position.
	if (titleFrom != null) {
	    title = textOf(titleFrom);
	    description = textOf(descriptionFrom);
	}
	// Geometry is set before anything is drawn, so the control and reset button use this frame's
	// bounds.
	place();
	Palette p = theme.palette();
	var described = !description.isEmpty();
	int column = textWidth();
	int lines = shownLines();
	int textH = textBlock(lines);
	int ty = shape == Shape.STACKED ? y + PAD
		: shape == Shape.HEADER ? y + PAD : y + (h - textH) / 2;
	int titleInk = active() ? p.text() : p.disabledText();
	int tx = x + lead();
	if (lead() > 0) {
	    if (picture != null) {
		drawPicture(d, p, x, y + (h - PICTURE) / 2);
	    } // else a blank reserved lead - text simply starts where the chip would be
	}
	// HEADER rows use the frame's title font when the title fits the column
	TitleFont titleFont = shape == Shape.HEADER ? theme.frame().titleFont() : null;
	// A heading in the frame's title font is used only when it fits the column; otherwise it falls
	// back to the regular fitted text.
	if (titleFont != null && titleFont.width(title) <= column) {
	    // The offset lines the title font's cap height up with the 8-pixel title line that the
	    // body font would fill.
	    titleFont.draw(d, title, tx, ty + 8 - titleFont.capHeight() + 1, titleInk);
	} else {
	    d.textFit(title, tx, ty, column, titleInk);
	}
	// a changed slider that marks changes gets a small accent dot before the title
	if (active() && control instanceof SliderComponent sl && sl.marksChanged() && sl.changed()) {
	    // A 2x2 dot that ends 2 pixels left of the title start.
	    d.fill(tx - 4, ty + 3, tx - 2, ty + 5, p.accent());
	}
	// This is cleared every frame so the tooltip methods see only the current layout's state.
	descriptionCut = false;
	if (described && lines > 1) {
	    // the first wrapped line draws whole; the rest joins onto the second line and is
	    // ellipsized if it is still too wide
	    var ink = active() ? p.textSoft() : p.disabledText();
	    var wrapped = TextMeasure.wrapAll(description, column);
	    // The first description line starts 11 below the title. The second is one LINE_STEP lower,
	    // at 21.
	    d.text(wrapped.get(0), tx, ty + 11, ink);
	    String rest = String.join(" ", wrapped.subList(1, wrapped.size()));
	    // The description counts as cut when more lines wrapped than are shown, or when the joined
	    // remainder overflows the second line.
	    descriptionCut = wrapped.size() > lines || d.width(rest) > column;
	    d.textFit(rest, tx, ty + 11 + LINE_STEP, column, ink);
	} else if (described) {
	    descriptionCut = d.width(description) > column;
	    d.textFit(description, tx, ty + 11, column, active() ? p.textSoft() : p.disabledText());
	}
	if (shape == Shape.HEADER) {
	    int rule = Shapes.alpha(active() ? p.textFaint() : p.disabled(), RULE_ALPHA);
	    d.fill(x, y + h - 1, x + w, y + h, rule);
	}
	if (controlLive()) {
	    control.draw(d, theme, mx, my, delta);
	}
	if (resetShown()) {
	    reset.draw(d, theme, mx, my, delta);
	}
	drawFlash(d, p);
    }

    /** Draws the loaded picture, or a themed placeholder with the letter. */
    private void drawPicture(Draw d, Palette p, int px, int py) {
	AsyncImage image = picture.get();
	if (image != null && image.state() == AsyncImage.State.READY) {
	    AsyncImage.draw(d, p, image, px, py, PICTURE, PICTURE);
	} else {
	    d.fill(px, py, px + PICTURE, py + PICTURE, p.well());
	    Shapes.ring(d, px, py, PICTURE, PICTURE, 0, p.wellEdge());
	    if (!pictureLetter.isEmpty()) {
		d.text(pictureLetter, px + (PICTURE - d.width(pictureLetter)) / 2 + 1, py + (PICTURE - 8) / 2,
			active() ? p.textSoft() : p.disabledText());
	    }
	}
    }

    /**
     * The flash: an accent wash and ring around the row that fade out over {@link #FLASH_MS};
     * with reduced motion they hold full strength for the same time.
     */
    private void drawFlash(Draw d, Palette p) {
	if (flashAt < 0) {
	    return;
	}
	long age = clock().getAsLong() - flashAt;
	// A clock reading earlier than the start also ends the flash, so a stuck flash never stays on
	// screen.
	if (age < 0 || age >= FLASH_MS) {
	    flashAt = -1;
	    return;
	}
	// For example, at age 250 ms, left is 0.75: wash alpha (int) (40 * 0.75) = 30, ring alpha
	// (int) (224 * 0.75) = 168.
	float left = reducedMotion() ? 1f : 1f - age / (float) FLASH_MS;
	Shapes.rounded(d, x - 2, y - 1, w + 4, h + 2, 3, Shapes.alpha(p.accent(), (int) (0x28 * left)));
	Shapes.ring(d, x - 2, y - 1, w + 4, h + 2, 3, Shapes.alpha(p.accent(), (int) (0xE0 * left)));
	// Each frame asks for the next one until the flash expires.
	Redraw.ask();
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
	if (!active()) {
	    return false;
	}
	// Input can arrive before the first render or after a resize, so positions are refreshed
	// before hit testing.
	place();
	// The reset button is tried first and consumes the click, so the control never receives it.
	if (resetShown() && reset.mouseClicked(mx, my, button)) {
	    return true;
	}
	return controlLive() && control.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
	place();
	// The release reaches the reset button even on an inactive row, so a press that started on it
	// always ends.
	reset.mouseReleased(mx, my, button);
	return controlLive() && control.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
	place();
	return active() && controlLive() && control.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
	place();
	// the wheel only reaches the control while the cursor is over it
	return active() && controlLive() && control.isOver(mx, my) && control.mouseScrolled(mx, my, amount);
    }

    @Override
    protected boolean takesFocus() {
	return controlLive() && active() && control.takesFocus();
    }

    @Override
    protected boolean passesKeys() {
	return controlLive() && control.passesKeys();
    }

    @Override
    protected boolean capturesKeys() {
	place();
	return focused() && controlLive() && control.capturesKeys();
    }

    @Override
    public boolean keyCaptured(KeyPress key) {
	place();
	return focused() && controlLive() && control.keyCaptured(key);
    }

    @Override
    public boolean keyReleasedCaptured(KeyPress key) {
	place();
	return focused() && controlLive() && control.keyReleasedCaptured(key);
    }

    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
	place();
	return focused() && active() && controlLive() && control.keyPressed(key, shift);
    }

    @Override
    public boolean charTyped(int codepoint) {
	place();
	return focused() && active() && controlLive() && control.charTyped(codepoint);
    }

    @Override
    public void tick() {
	if (controlLive()) {
	    control.tick();
	}
    }

    /** The reset button's tip, then the control's own, then the row's description and details. */
    @Override
    public List<String> tooltipAt(double mx, double my) {
	place();
	if (resetShown() && reset.isOver(mx, my)) {
	    return reset.tooltipAt(mx, my);
	}
	// the hosted control's own tooltip wins over the row's
	if (controlLive() && control.isOver(mx, my)) {
	    var own = control.tooltipAt(mx, my);
	    if (own != null) {
		return own;
	    }
	}
	// "Over text" means anywhere in the row that is not the control, including the reset slot.
	boolean overText = isOver(mx, my) && (!controlLive() || !control.isOver(mx, my));
	readDetails();
	var described = descriptionTip.get();
	// details and the derived tip show only over the text column
	boolean overColumn = overText && mx < x + lead() + textWidth();
	boolean overDetails = !details.isEmpty() && overColumn;
	boolean overTip = described != null && !described.isEmpty() && overColumn;
	// && binds tighter than ||: (descriptionCut && overText) || overDetails || overTip.
	if (descriptionCut && overText || overDetails || overTip) {
	    // one tooltip carries the cut description, the derived tip, then the details
	    var lines = new ArrayList<String>();
	    if (descriptionCut) {
		lines.add(description);
	    }
	    if (overTip) {
		lines.add(described);
	    }
	    if (overDetails) {
		lines.add(details);
	    }
	    return lines;
	}
	return super.tooltipAt(mx, my);
    }

    /**
     * The row's bounds while it shows its own tooltip; mirrors the text gate in
     * {@link #tooltipAt}, never over the hosted control.
     */
    @Override
    public Box tooltipAvoids(double mx, double my) {
	if (!isOver(mx, my) || controlLive() && control.isOver(mx, my)) {
	    return null;
	}
	// place() is not called here; descriptionCut comes from the last render
	readDetails();
	var described = descriptionTip.get();
	// This mirrors the column test in tooltipAt, so the row avoids its tooltip exactly when it
	// would show one.
	boolean overDetails = (!details.isEmpty() || described != null && !described.isEmpty())
		&& mx < x + lead() + textWidth();
	return descriptionCut || overDetails
		? new Box("row", x, y, w, h)
		: null;
    }

    /** The room beside the row for its tooltip, while one is stamped and the row avoids its tooltip. */
    @Override
    public Box tooltipRoom(double mx, double my) {
	// A width of 0 means no room is stamped. The room starts roomGap right of the row and is
	// top-aligned with it.
	return roomW > 0 && tooltipAvoids(mx, my) != null
		? new Box("room", x + w + roomGap, y, roomW, roomH)
		: null;
    }

    /** The hosted control's own tip, when the cursor is over it and not over the reset button. */
    @Override
    public Tip tipAt(double mx, double my) {
	place();
	if (controlLive() && !(resetShown() && reset.isOver(mx, my)) && control.isOver(mx, my)) {
	    var own = control.tipAt(mx, my);
	    if (own != null) {
		return own;
	    }
	}
	return super.tipAt(mx, my);
    }

    /** Focus stops: the control's stops, then the reset button while it shows. */
    @Override
    public List<BaseComponent> stops() {
	// An inactive row yields no focus stops, so keyboard navigation skips it entirely.
	if (!active()) {
	    return List.of();
	}
	place();
	List<BaseComponent> out = new ArrayList<>();
	if (controlLive()) {
	    out.addAll(control.stops());
	}
	if (resetShown()) {
	    out.add(reset);
	}
	return out;
    }
}
