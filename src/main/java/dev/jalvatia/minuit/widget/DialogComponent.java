package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Glide;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.KeyPress;
import dev.jalvatia.minuit.Slide;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/**
 * A modal dialog: a centred card over a dimming backdrop, with a title, a message, an optional component beneath it, and up to
 * three actions. {@link #open(PanelComponent)} puts it on top of its host panel and takes the panel's focus; Escape cancels.
 *
 * <p>The card slides in and out. A card that outgrows the room narrows only if it must, and shortens by the body scrolling -
 * the buttons stay pinned at the bottom. Open the dialog after every other widget of its panel.</p>
 *
 * <p>Enter runs the start action; Escape and the backdrop click cancel only when the dialog is cancellable. A press runs the
 * validator if the dialog has an input field and the start action is pressed, then closes unless the action keeps it open, then
 * runs the handler. Under reduced motion the card appears and disappears without sliding.</p>
 */
public final class DialogComponent extends BaseComponent {

    private static final int MAX_ACTIONS = 3;
    private static final int OPEN_MS = 170;
    private static final int DIM_ALPHA = 0xA0;
    private static final int PAD = 10;
    private static final int GAP = 6;
    private static final int LINE = 10, TITLE_LINES = 2, BUTTON_H = 20;
    /** Room kept for the scrollbar when the body must shorten. */
    private static final int SCROLL_ROOM = 9;
    private static final int MARGIN = 8, BUTTON_MIN = 56, BUTTON_PAD = 16;
    /** Pointer position handed to the body while it must not react to the pointer. */
    private static final int OFF_POINTER = -100000;

    private final List<Action> actions = new ArrayList<>();

    private Glide slide = new Glide(Slide.DOWN, OPEN_MS);
    private String title = "", message = "";
    private TextStyle textStyle = TextStyle.DEFAULT;
    private BaseComponent content;
    private InputField input;
    private Function<String, String> onInput;
    private Runnable onCancel;
    private int preferredWidth = 220, maxWidth = Integer.MAX_VALUE, maxHeight = Integer.MAX_VALUE;
    private int defaultAction = -1, cancelAction = -1;
    private boolean cancellable = true, closeOnBackdrop;

    private PanelComponent host;
    PanelComponent home;
    private BaseComponent focusBefore;

    private Body body;
    private ScrollComponent scroll;
    private List<ActionButton> buttons = List.of();
    private List<String> titleLines = List.of();
    private Box card = new Box("card", 0, 0, 0, 0);
    private boolean open, dirty = true;
    private int laidX, laidY, laidW, laidH;

    public DialogComponent(Box area) {
        super(area);
        visible(false);
        // The card starts fully hidden without playing the slide.
        slide.snap(false);
    }

    /** Cancel (secondary) then confirm (primary); Enter confirms, Escape cancels. */
    public static DialogComponent confirm(Box area, String title, String message, String confirmLabel, String cancelLabel,
                                          Runnable onConfirm, Runnable onCancel) {
        return new DialogComponent(area).title(title).message(message)
                .action(cancelLabel, ButtonComponent.Role.SECONDARY, onCancel)
                .action(confirmLabel, ButtonComponent.Role.PRIMARY, onConfirm)
                .cancelAction(0).defaultAction(1);
    }

    /** As {@link #confirm} but the confirm action is destructive, and Enter picks cancel. */
    public static DialogComponent confirmDestructive(Box area, String title, String message, String confirmLabel,
                                                     String cancelLabel, Runnable onConfirm, Runnable onCancel) {
        return new DialogComponent(area).title(title).message(message)
                .action(cancelLabel, ButtonComponent.Role.SECONDARY, onCancel)
                .action(confirmLabel, ButtonComponent.Role.DESTRUCTIVE, onConfirm)
                .cancelAction(0).defaultAction(0);
    }

    /** Acknowledge-only: a single OK; Escape satisfies it. */
    public static DialogComponent alert(Box area, String title, String message, String okLabel, Runnable onClose) {
        return new DialogComponent(area).title(title).message(message)
                .action(okLabel, ButtonComponent.Role.PRIMARY, onClose)
                .cancelAction(0).defaultAction(0);
    }

    // ---- builder ----------------------------------------------------------------------------------------------------

    public DialogComponent title(String title) {
        this.title = title == null ? "" : title; dirty = true; return this;
    }

    /** The plain-language body text; wraps, and scrolls when it cannot fit. */
    public DialogComponent message(String message) {
        this.message = message == null ? "" : message; dirty = true; return this;
    }

    /** The text style the message is laid out with. */
    @Incubating
    public DialogComponent textStyle(TextStyle style) {
        this.textStyle = style == null ? TextStyle.DEFAULT : style; dirty = true; return this;
    }

    /** A component in the body beneath the message - a field, a progress bar. Laid out at its own size. */
    public DialogComponent content(BaseComponent content) {
        this.content = content;
        // Any content other than the input field discards the field and its validator.
        // inputField() then returns null.
        if (content != input) { input = null; onInput = null; }
        dirty = true;
        return this;
    }

    /**
     * A text field beneath the message, checked by {@code onSubmit} when the start action is pressed: it returns null to accept
     * or an error message to show under the field, which keeps the dialog open.
     */
    @Incubating
    public DialogComponent input(String placeholder, Function<String, String> onSubmit) {
        input = new InputField(placeholder);
        onInput = onSubmit;
        content = input;
        dirty = true;
        return this;
    }

    /** The input field (for prefilling and refocusing), or null when the dialog has none. */
    @Incubating
    public TextFieldComponent inputField() { return content == input ? input : null; }

    /** Shows a validation problem under the input field (null clears it). */
    @Incubating
    public DialogComponent inputError(String message) {
        if (input != null) { input.error(message); dirty = true; }
        return this;
    }

    /** Adds an action; the list is capped at three. */
    public DialogComponent action(String label, ButtonComponent.Role role, Runnable onPress) {
        // A fourth action fails at once rather than at layout.
        if (actions.size() >= MAX_ACTIONS)
            throw new IllegalStateException("A dialog has at most " + MAX_ACTIONS + " actions");
        actions.add(new Action(Objects.requireNonNull(label, "label"),
                Objects.requireNonNull(role, "role"), onPress));
        dirty = true;
        return this;
    }

    /** Drops every action together with the default and cancel choices. */
    public DialogComponent clearActions() {
        actions.clear(); defaultAction = -1; cancelAction = -1; dirty = true; return this;
    }

    /** The action Enter runs; otherwise the last non-destructive one. */
    public DialogComponent defaultAction(int index) { defaultAction = checked(index); dirty = true; return this; }

    /** The action cancelling runs; a negative index runs the {@link #onCancel} hook instead. */
    public DialogComponent cancelAction(int index) { cancelAction = index < 0 ? -1 : checked(index); return this; }

    /** Runs on cancel when no cancel action is set. */
    public DialogComponent onCancel(Runnable onCancel) { this.onCancel = onCancel; return this; }

    /** Whether Escape, the backdrop, and {@link #cancel()} dismiss the dialog at all. */
    public DialogComponent cancellable(boolean cancellable) { this.cancellable = cancellable; return this; }

    /** Whether a left click outside the card cancels. */
    public DialogComponent closeOnBackdrop(boolean closeOnBackdrop) { this.closeOnBackdrop = closeOnBackdrop; return this; }

    /** Keeps the dialog open when that action is pressed. */
    public DialogComponent keepOpen(int index, boolean on) { actions.get(checked(index)).keepOpen = on; return this; }

    /** Makes an action need a hold of {@code ms} milliseconds. */
    @Incubating
    public DialogComponent holdToConfirm(int actionIndex, int ms) {
        actions.get(checked(actionIndex)).holdMs = Math.max(0, ms); dirty = true; return this;
    }

    /** Enables or disables an action. */
    public DialogComponent actionActive(int index, boolean on) { actions.get(checked(index)).active = on; return this; }

    /** Tooltip lines for an action's button. */
    public DialogComponent actionTooltip(int index, String... lines) {
        actions.get(checked(index)).tooltip = lines; dirty = true; return this;
    }

    /** The card's preferred width; it grows to fit the buttons or content and shrinks to the room and {@link #maxSize}. */
    public DialogComponent preferredWidth(int width) { this.preferredWidth = width; dirty = true; return this; }

    /** The largest card size; a body too tall for it scrolls. */
    public DialogComponent maxSize(int width, int height) {
        maxWidth = width; maxHeight = height; dirty = true; return this;
    }

    /** Where it slides in from and back to. */
    public DialogComponent slideFrom(Slide from) {
        Glide fresh = new Glide(from, OPEN_MS);
        // The new glide keeps the current shown state, so changing direction while open does not
        // hide the card.
        fresh.snap(slide.shown());
        slide = fresh;
        return this;
    }

    @Override
    public DialogComponent tooltip(String... lines) {
        super.tooltip(lines);
        return this;
    }

    // ---- open / close ------------------------------------------------------------------------------------------------

    /** Opens over the panel it was added to. */
    @Incubating
    public void open() {
        if (home == null) throw new IllegalStateException("Add the dialog to a panel before opening it");
        open(home);
    }

    /**
     * Opens the dialog over {@code panel} and gives it the panel's focus. Unless the dialog is the panel's overlay, it must come
     * after every other widget of {@code panel}, and any open overlay of the panel closes first. A dialog still sliding out
     * turns back; otherwise the slide starts over.
     */
    public void open(PanelComponent panel) {
        // An action list left empty by clearActions makes opening fail.
        if (actions.isEmpty()) throw new IllegalStateException("A dialog needs at least one action");
        // A dialog shown as the panel's overlay skips the placement check, the focus bookkeeping
        // and the overlay close.
        boolean asOverlay = panel.overlay() == this;
        if (!asOverlay) {
            checkPlace(panel);
            // The earlier focus is recorded only on a fresh open. Reopening an open dialog would
            // otherwise record the dialog itself.
            if (!open) {
                BaseComponent current = panel.focus();
                focusBefore = current == this ? null : current;
            }
            panel.closeOverlay();
        }
        // Still on screen but closing: turn the slide back instead of replaying it.
        boolean turningBack = visible() && !open;
        host = panel;
        open = true;
        visible(true);
        // The body is built on the first open, from the host panel's theme and words.
        if (body == null) body = new Body(panel.theme(), panel.words);
        dirty = true;
        // Under reduced motion the card shows at once.
        if (reducedMotion()) slide.snap(true);
        else if (turningBack) slide.show();
        else slide.replay();
        if (!asOverlay) panel.focus(this);
    }

    /** Closes the dialog, sliding out, and gives focus back to what had it before; runs no action. */
    public void close() {
        if (!open) return;
        open = false;
        if (reducedMotion()) slide.snap(false); else slide.hide();
        // After a snap the slide is not moving, so the card hides right away. Otherwise it stays
        // visible until the slide ends.
        settle();
        if (host != null) host.focus(focusBefore);
        focusBefore = null;
    }

    /** Closes the dialog and runs the cancel action, or the cancel hook, when it is open, active and cancellable. */
    public void cancel() {
        if (!open || !active() || !cancellable) return;
        // This closes first and then runs the cancel action's handler directly, bypassing the
        // validator and keepOpen.
        close();
        Runnable run = cancelAction >= 0 ? actions.get(cancelAction).onPress : onCancel;
        if (run != null) run.run();
    }

    public boolean isOpen() { return open; }

    /** Mid-transition in either direction. */
    public boolean animating() { return slide.moving(); }

    /** The card's current box. */
    Box cardBox() { return card; }

    /** The index of the action the keyboard rests on, or -1 when it rests on none. */
    public int focusedAction() {
        BaseComponent at = keyboardAt();
        return at instanceof ActionButton ? buttons.indexOf(at) : -1;
    }

    /** Shows a widget as an overlay inside the card; does nothing before the dialog has first opened. */
    public void showOverlay(BaseComponent widget) {
        if (body != null) body.showOverlay(widget);
    }

    private void checkPlace(PanelComponent panel) {
        List<BaseComponent> widgets = panel.widgets();
        int at = widgets.indexOf(this);
        if (at < 0) throw new IllegalStateException("Add the dialog to the panel before opening it");
        for (int i = at + 1; i < widgets.size(); i++)
            if (!(widgets.get(i) instanceof DialogComponent))
                throw new IllegalStateException("A dialog must come after every other widget of its panel");
    }

    private int checked(int index) {
        if (index < 0 || index >= actions.size())
            throw new IndexOutOfBoundsException("No action " + index + " of " + actions.size());
        return index;
    }

    private void settle() {
        // Visibility ends only after a close, once the slide has stopped.
        if (!open && visible() && !slide.moving()) visible(false);
    }

    // ---- the actions pipeline ---------------------------------------------------------------------------------------

    /** Validator first, close second, handler last. */
    private void press(Action action) {
        // Only the start action is checked. A rejected value keeps the dialog open and skips the
        // handler and the close.
        if (input != null && onInput != null && actions.indexOf(action) == startAction()) {
            String error = onInput.apply(input.text());
            if (error != null) { inputError(error); BaseComponent.sound().deny(); return; }
            input.error(null);
        }
        // Closing comes before the handler, so a handler may reopen this dialog or open another
        // one without being undone.
        if (!action.keepOpen) close();
        if (action.onPress != null) action.onPress.run();
    }

    // ---- layout -----------------------------------------------------------------------------------------------------

    private void layout() {
        // Layout reruns only when a setter marked it dirty or the dialog's box moved or resized.
        if (!dirty && laidX == x && laidY == y && laidW == w && laidH == h) return;
        dirty = false;
        laidX = x; laidY = y; laidW = w; laidH = h;

        // The room never drops below 40. An area 50 wide gives 34, raised to 40.
        int fitW = Math.max(40, w - 2 * MARGIN), fitH = Math.max(40, h - 2 * MARGIN);
        int[] buttonWidths = new int[actions.size()];
        int buttonsW = GAP * Math.max(0, actions.size() - 1);
        for (int i = 0; i < buttonWidths.length; i++) {
            // A label 30 wide gives 46, so the button takes the 56 minimum.
            buttonWidths[i] = Math.max(BUTTON_MIN, TextMeasure.width(actions.get(i).label) + BUTTON_PAD);
            buttonsW += buttonWidths[i];
        }
        int contentW = content == null ? 0 : content.w;
        // For example, a preferred width of 220 with buttons 56+6+70=132 needs 152 and stays 220.
        // On an area 200 wide, fitW 184 caps it at 184.
        int cardW = Math.max(preferredWidth, Math.max(buttonsW, contentW) + 2 * PAD);
        cardW = Math.min(cardW, Math.min(fitW, maxWidth));
        int inner = Math.max(1, cardW - 2 * PAD);
        if (input != null && content == input) { input.w = inner; input.h = input.height(); }   // field plus error row
        titleLines = fitTitle(inner);
        int titleH = titleLines.size() * LINE;
        // With a two-line title this is 10 + 20 + 6 + 6 + 20 + 10 = 72. Without a title the first
        // GAP is dropped.
        int chromeH = PAD + titleH + (titleH > 0 ? GAP : 0) + GAP + BUTTON_H + PAD;
        int capH = Math.min(fitH, maxHeight);
        // Even with no room left, the body keeps at least one text row.
        int room = Math.max(LINE, capH - chromeH);

        // Word-wrap the message now that the width is fixed; reserve the scrollbar's room if it will not fit as wrapped.
        TextLayout lines = wrapMessage(inner);
        int viewW = inner;
        // When the wrapped message overflows, it is wrapped again narrower to leave the
        // scrollbar's room. It already overflows, so the result still scrolls.
        if (flowHeight(lines) > room) {
            viewW = Math.max(1, inner - SCROLL_ROOM);
            lines = wrapMessage(viewW);
        }
        int flowH = flowHeight(lines);
        int viewH = Math.min(flowH, room);
        // With only a message, the view is cut to whole text rows. A room of 57 gives 50, and
        // never less than one row.
        if (flowH > room && content == null) viewH = Math.max(LINE, room - room % LINE);   // whole text rows

        int cardH = chromeH + viewH;
        int cardX = x + (w - cardW) / 2;
        // Vertical centring never puts the card above the dialog's top edge.
        int cardY = y + Math.max(0, (h - cardH) / 2);
        card = new Box("card", cardX, cardY, cardW, cardH);

        int left = cardX + PAD, top = cardY + PAD + titleH + (titleH > 0 ? GAP : 0);
        boolean overflow = flowH > room;
        ScrollComponent view = overflow ? new ScrollComponent(new Box("view", left, top, inner, viewH)) : null;
        if (view != null) view.step(LINE);
        List<BaseComponent> flow = new ArrayList<>();
        int flowY = top;
        if (lines != null) {
            flow.add(new TextBlock(new Box("message", left, flowY, viewW, textHeight(lines)), lines));
            flowY += textHeight(lines) + (content != null ? GAP : 0);
        }
        if (content != null) {
            content.x = left; content.y = flowY;
            flow.add(content);
        }
        if (view != null) { flow.forEach(view::add); flow = List.of(view); }

        // Buttons stay pinned at the bottom, right-aligned; they share the width evenly when they do not fit.
        int buttonsTotal = GAP * Math.max(0, actions.size() - 1);
        for (int width : buttonWidths) buttonsTotal += width;
        boolean squeezed = buttonsTotal > inner;
        // For example, an inner width of 200 with three buttons gives a share of (200 - 12) / 3 =
        // 62. The leftover pixels go unused.
        int share = squeezed ? (inner - GAP * (actions.size() - 1)) / actions.size() : 0;
        int buttonY = cardY + cardH - PAD - BUTTON_H;
        // Unsqueezed buttons end flush with the card's right padding.
        int buttonX = squeezed ? left : left + inner - buttonsTotal;
        List<ActionButton> built = new ArrayList<>();
        for (int i = 0; i < actions.size(); i++) {
            int width = squeezed ? share : buttonWidths[i];
            Action action = actions.get(i);
            ActionButton button = new ActionButton(new Box("action" + i, buttonX, buttonY, width, BUTTON_H),
                    action, () -> press(action));
            if (action.tooltip != null) button.tooltip(action.tooltip);
            if (action.holdMs > 0) button.holdToConfirm(action.holdMs);
            built.add(button);
            buttonX += width + GAP;
        }

        scroll = view;
        buttons = built;
        // Buttons take the dialog's active state before the body is rebuilt around them.
        syncActive();
        body.rebuild(cardX, cardY, cardW, cardH, flow, built);
        // This runs after the rebuild, since the tab stops come from the rebuilt body.
        placeKeyboard(built);
        // The field takes focus after the cursor is placed, so every layout leaves it ready for
        // typing.
        if (input != null && content == input && input.active()) body.focus(input);   // type immediately on open/refresh
    }

    /** Tabs the cursor to the start action and scrolls the body back to the top. */
    private void placeKeyboard(List<ActionButton> built) {
        int start = startAction();
        // With no start action, or an inactive one, the cursor stays where the rebuild left it.
        if (start < 0 || !built.get(start).active()) return;
        ActionButton target = built.get(start);
        // This tabs at most once per stop, so it ends even if the target is never reached.
        for (int i = body.stops().size(); i > 0 && body.cursor() != target; i--)
            body.keyPressed(InputKey.TAB, false);
        if (scroll != null) scroll.setScroll(0);
    }

    /**
     * Falls back to the last action that is not destructive, else the last action. [SECONDARY,
     * DESTRUCTIVE] gives 0, and no actions gives -1.
     */
    private int startAction() {
        if (defaultAction >= 0 && defaultAction < actions.size()) return defaultAction;
        for (int i = actions.size() - 1; i >= 0; i--)
            if (actions.get(i).role != ButtonComponent.Role.DESTRUCTIVE) return i;
        return actions.size() - 1;
    }

    private List<String> fitTitle(int width) {
        if (title.isEmpty()) return List.of();
        List<String> all = TextMeasure.wrapAll(title, width);
        if (all.size() <= TITLE_LINES) return all;
        List<String> kept = new ArrayList<>(all.subList(0, TITLE_LINES));
        // Everything from the last kept line onward is joined back together, so the ellipsis falls
        // at the end of the second line.
        String rest = String.join(" ", all.subList(TITLE_LINES - 1, all.size()));
        kept.set(TITLE_LINES - 1, TextMeasure.draw().ellipsize(rest, width, title));
        return kept;
    }

    /** The message wrapped to {@code width}, or null when there is no message. */
    private TextLayout wrapMessage(int width) {
        return message.isEmpty() ? null
                : TextLayout.lay(TextMeasure.draw(), message, 0, Math.max(1, width), LINE, textStyle);
    }

    private static int textHeight(TextLayout lines) {
        // Two pixels are added below the wrapped text.
        return lines == null ? 0 : lines.height() + 2;
    }

    private int flowHeight(TextLayout lines) {
        int height = textHeight(lines);
        // GAP separates the message from the content only when both exist.
        if (content != null) height += content.h + (lines == null ? 0 : GAP);
        return height;
    }

    /** Enables each button only while both the dialog and its action are active. */
    private void syncActive() {
        for (ActionButton button : buttons) button.active(active() && button.action.active);
    }

    /**
     * This lays out and syncs even while sliding out, but reports ready only while open.
     */
    private boolean ready() {
        if (body == null) return false;
        layout();
        syncActive();
        return open;
    }

    private BaseComponent keyboardAt() {
        if (body == null) return null;
        BaseComponent focus = body.focus();
        return focus != null ? focus : body.cursor();
    }

    private boolean scrollable() { return scroll != null && scroll.contentHeight() > scroll.h; }

    // ---- rendering ----------------------------------------------------------------------------------------------------

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        settle();
        if (!visible() || body == null) return;
        ready();
        // Focus is taken back every frame while open, so nothing behind the dialog can hold it.
        if (open && host != null && host.focus() != this) host.focus(this);
        Palette p = t.palette();

        d.nextLayer();   // backdrop
        // The dim follows the slide. Progress 0.5 gives round(160 * 0.5) = 80.
        int alpha = Math.round(DIM_ALPHA * clamp01(slide.progress()));
        // This keeps the shadow colour's RGB and replaces its alpha.
        d.fill(x, y, x + w, y + h, (alpha << 24) | (p.shadow() & 0xFFFFFF));

        d.nextLayer();   // card
        boolean moving = slide.moving();
        // The slide distance is the card size plus the gap between card and area edge plus 4, so
        // the card starts fully outside the area. For example, w=300 and a 220-wide card give 220
        // + 40 + 4 = 264.
        float dx = slide.offsetX(card.w() + (w - card.w()) / 2f + 4), dy = slide.offsetY(card.h() + (h - card.h()) / 2f + 4);
        boolean live = open && !moving && active();   // the pointer reaches the card only once it has settled
        body.use(t);
        // Clipping is needed only while the card may lie partly outside the area.
        if (moving) d.clipChildren(x, y, x + w, y + h);
        d.push(dx, dy, 1f);
        t.frame().popup(d, p, card.x(), card.y(), card.w(), card.h());
        // A far-away pointer keeps the body from hovering or highlighting while the card moves or
        // is inactive.
        int pointerX = live ? mx : OFF_POINTER, pointerY = live ? my : OFF_POINTER;
        body.drawBase(d, pointerX, pointerY, delta);
        body.drawOverlay(d, pointerX, pointerY, delta);
        d.pop();
        if (moving) d.endClipChildren();
    }

    private static float clamp01(float value) { return Math.max(0f, Math.min(1f, value)); }

    @Override
    protected boolean drawFocus(Draw d, Theme t) { return true; }

    @Override
    protected Box focusBox() { return card; }

    // ---- input & tooltips ------------------------------------------------------------------------------------------

    @Override
    public void tick() {
        settle();
        if (visible() && body != null) body.tickAll();
    }

    @Override
    public List<String> tooltipAt(double mx, double my) {
        // Closed is the only case that returns null. An open dialog answers with at least an empty
        // list.
        if (!open) return null;
        if (!active() || slide.moving() || body == null) return List.of();
        layout();
        List<String> inner = body.tooltipAt(mx, my);
        if (inner != null && !inner.isEmpty()) return inner;
        // The dialog's own tooltip shows only over the title band of the card.
        boolean overTitle = card.contains(mx, my) && my < card.y() + PAD + titleLines.size() * LINE;
        return overTitle && tooltipLines() != null ? tooltipLines() : List.of();
    }

    @Override
    public Box tooltipAvoids(double mx, double my) { return tipBox(mx, my, false); }

    @Override
    public Box tooltipRoom(double mx, double my) { return tipBox(mx, my, true); }

    private Box tipBox(double mx, double my, boolean room) {
        if (!open || !active() || slide.moving() || body == null) return null;
        layout();
        List<String> inner = body.tooltipAt(mx, my);
        return inner == null || inner.isEmpty() ? null : body.tooltipBox(mx, my, room);
    }

    /** An open dialog is under every point. */
    @Override
    public boolean isOver(double mx, double my) { return open || super.isOver(mx, my); }

    @Override
    protected boolean takesFocus() { return open; }

    @Override
    protected boolean navigable() { return open; }

    @Override
    List<BaseComponent> spotStops() { return open && body != null ? body.stops() : List.of(); }

    /**
     * The host sees the dialog as one stop, and spotStops exposes the body's stops inside it.
     */
    @Override
    public List<BaseComponent> stops() { return open ? List.of(this) : List.of(); }

    @Override
    protected boolean capturesKeys() { return open && body != null && body.capturing(); }

    @Override
    public boolean keyCaptured(KeyPress press) {
        return open && active() && body != null && body.rawKey(press);
    }

    @Override
    public boolean keyReleasedCaptured(KeyPress press) {
        return open && active() && body != null && body.rawKeyReleased(press);
    }

    @Override
    protected boolean activate() {
        if (!ready()) return false;
        runDefault();
        return true;
    }

    private void runDefault() {
        // This does nothing while inactive. The index is range-checked against the buttons built
        // by the last layout.
        if (!active()) return;
        int index = startAction();
        if (index >= 0 && index < buttons.size() && buttons.get(index).active()) buttons.get(index).fire();
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (!ready()) return false;
        // Clicks during the slide or while inactive are consumed and do nothing.
        if (slide.moving() || !active()) return true;   // held, but never passed through to the screen behind it
        // While an overlay is open inside the card, every click goes to the body, so an outside
        // click does not cancel.
        if (body.overlay() == null && !card.contains(mx, my)) {
            if (closeOnBackdrop && button == 0 && cancellable) { click(); cancel(); }
        } else body.mouseClicked(mx, my, button);
        return true;   // modal: nothing behind the backdrop sees the input
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (!ready()) return false;
        body.mouseReleased(mx, my, button);   // releases pass even while sliding
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (!ready()) return false;
        if (!slide.moving() && active()) body.mouseDragged(mx, my, button, dx, dy);
        return true;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        if (!ready()) return false;
        if (!slide.moving()) body.mouseScrolled(mx, my, amount);
        return true;
    }

    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        if (!ready()) return false;
        // A capturing body gets every key, including Escape and Enter.
        if (body.capturing()) {
            if (active()) body.keyPressed(key, shift);
            return true;
        }
        if (!active()) return true;               // swallowed while inactive
        BaseComponent at = keyboardAt();
        switch (key) {
            // Escape closes an overlay inside the card before it cancels the dialog.
            case ESCAPE -> { if (body.overlay() != null) body.closeOverlay(); else cancelByKey(); }
            case ENTER -> enter(at);
            case UP, DOWN, HOME, END -> {
                // Arrows scroll the body itself while the keyboard rests on no widget of the body but the buttons.
                if (body.overlay() == null && scrollable() && (at == null || at instanceof ActionButton)) scrollBy(key);
                else body.keyPressed(key, shift);
            }
            default -> body.keyPressed(key, shift);
        }
        return true;
    }

    private void cancelByKey() { if (cancellable) { click(); cancel(); } }

    /**
     * Enter goes to an open overlay; with a text field focused it reaches the field and then runs the default action; otherwise
     * the focused widget gets it, and the default action runs when there is none or it does not use the key.
     */
    private void enter(BaseComponent at) {
        if (body.overlay() != null) body.keyPressed(InputKey.ENTER, false);
        else if (typing()) { body.keyPressed(InputKey.ENTER, false); runDefault(); }   // commit a field, then proceed
        else if (at == null || !at.active() || !body.keyPressed(InputKey.ENTER, false)) runDefault();
    }

    /** Whether a text field of the content has focus. */
    private boolean typing() {
        if (content == null) return false;
        for (BaseComponent stop : content.stops())
            if (stop instanceof TextFieldComponent && stop.focused()) return true;
        return false;
    }

    private void scrollBy(InputKey key) {
        switch (key) {
            case UP -> scroll.setScroll(scroll.scroll() - LINE);
            case DOWN -> scroll.setScroll(scroll.scroll() + LINE);
            case HOME -> scroll.setScroll(0);
            // END asks for the full content height as the offset.
            default -> scroll.setScroll(scroll.contentHeight());
        }
    }

    @Override
    public boolean charTyped(int codePoint) {
        if (!ready()) return false;
        if (active()) body.charTyped(codePoint);
        return true;
    }

    // ---- the card -----------------------------------------------------------------------------------------------------

    /** The dialog's input field, with the validator's last error drawn beneath it; editing clears the error. */
    private static final class InputField extends TextFieldComponent {

        static final int FIELD_H = 16, ERROR_GAP = 2;
        private String error;

        InputField(String placeholder) {
            super(new Box("input", 0, 0, 0, FIELD_H), "", text -> {});
            if (placeholder != null) placeholder(placeholder);
        }

        /**
         * The height is 16 without an error and 16 + 2 + 10 = 28 with one.
         */
        int height() { return error == null ? FIELD_H : FIELD_H + ERROR_GAP + LINE; }

        void error(String message) {
            error = message == null || message.isEmpty() ? null : message;
            if (error == null) invalid(); else invalid(error);   // empty error clears
        }

        @Override
        protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
            // The field draws at its own height. The error row below it is drawn separately and h
            // is restored.
            int full = h;
            h = FIELD_H;
            super.render(d, theme, mx, my, hovered);
            h = full;
            if (error != null) {
                Palette p = theme.palette();
                // The error ink is picked to stay readable on the opaque surface at a contrast of
                // at least 4.5.
                d.textFit(error, x, y + FIELD_H + ERROR_GAP + 1, w,
                        Ink.readable(p, p.bad(), p.surface() | 0xFF000000, 4.5));
            }
        }

        @Override
        void drawInvalid(Draw d, Theme t) { FormLook.invalidRing(d, t, x, y, w, FIELD_H); }   // around the field, not the error row

        @Override
        public boolean charTyped(int codepoint) {
            boolean used = super.charTyped(codepoint);
            if (used && error != null) error(null);   // typing clears the error
            return used;
        }

        @Override
        public boolean keyPressed(InputKey key, boolean shift) {
            String before = text();
            boolean used = super.keyPressed(key, shift);
            // Only keys that change the text clear the error, so moving the caret keeps it.
            if (error != null && !before.equals(text())) error(null);
            return used;
        }
    }

    private static final class Action {
        final String label;
        final ButtonComponent.Role role;
        final Runnable onPress;
        boolean active = true, keepOpen;
        int holdMs;
        String[] tooltip;

        Action(String label, ButtonComponent.Role role, Runnable onPress) {
            this.label = label; this.role = role; this.onPress = onPress;
        }
    }

    /** A button that presses one of the dialog's actions. */
    private static final class ActionButton extends ButtonComponent {

        final Action action;

        ActionButton(Box box, Action action, Runnable onPress) {
            super(box, action.label, onPress);
            this.action = action;
            role(action.role);
        }

        void fire() { activate(); }

        @Override
        protected boolean drawFocus(Draw d, Theme t) { return !active() || super.drawFocus(d, t); }
    }

    /** The message drawn from its wrapped lines, in soft ink when that reads well enough on the surface, else in text ink. */
    private static final class TextBlock extends BaseComponent {

        private static final double READABLE = 4.5;
        private final TextLayout lines;

        TextBlock(Box box, TextLayout lines) { super(box); this.lines = lines; }

        private static int ink(Palette p) {
            // The surface is forced opaque before the contrast is measured. Soft ink is used only
            // at a contrast of 4.5 or more.
            return Shapes.contrast(p.textSoft(), p.surface() | 0xFF000000) >= READABLE ? p.textSoft() : p.text();
        }

        @Override
        protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
            int ink = ink(t.palette());
            for (TextLayout.Line row : lines.lines())
                for (TextLayout.Placed piece : row.runs())
                    d.text(piece.run().text(), x + piece.x(), y + row.y(), ink);
        }
    }

    /** The card's contents as an ordinary panel placed at the card and sized as the card; it draws the title lines. */
    private final class Body extends PanelComponent {

        private int cardW, cardH;

        Body(Theme theme, Words words) { super(theme, words, 0, 0); }

        void use(Theme current) { theme = current; }

        /**
         * Rebuild clears only the widgets, so an overlay set here survives later layouts.
         */
        void showOverlay(BaseComponent widget) { overlay = widget; }   // rebuild keeps it

        void rebuild(int cardX, int cardY, int width, int height, List<BaseComponent> flow, List<ActionButton> parts) {
            // Focus is cleared before the widgets it could point at are removed.
            focus(null);   // drop focus before the widgets are replaced
            widgets.clear();
            left = cardX; top = cardY; cardW = width; cardH = height;
            flow.forEach(this::add);
            parts.forEach(this::add);
        }

        @Override public int width() { return cardW; }
        @Override public int height() { return cardH; }

        @Override
        protected void drawBackground(Draw d, int mx, int my) {
            // The title starts one PAD below the card top, matching the space layout left for it.
            int line = top + PAD;
            for (String text : titleLines) {
                d.text(text, left + PAD, line, theme.palette().text());
                line += LINE;
            }
        }
    }
}
