package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.KeyPress;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.RichText;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A panel that slides in from a screen edge — a navigation drawer, a filter
 * panel, an object inspector. Closed, it is hidden.
 *
 * <p>The sheet carries a title, a message, any content widget, an optional
 * footer and up to {@value #MAX_ACTIONS} action buttons. A grip on the inner
 * edge drags it closed, and the close button, {@code Esc} and, on the modal
 * sort, a click on the scrim dismiss it.
 *
 * <ul>
 * <li>The action row and the footer are reserved first; whatever of the
 *     message and the content cannot fit in the rest scrolls.</li>
 * <li>An action closes the drawer first and only then runs its handler.</li>
 * </ul>
 *
 * <p>The whole sheet is one {@link SurfaceBody}: its content, its footer, its
 * action buttons and any overlay live in the body's tree together, so a
 * dropdown hung on the drawer opens above the buttons instead of behind them.
 * Opening therefore needs the {@link PanelComponent} that hosts the drawer.
 *
 * <p>While open it takes the panel's focus and restores what it replaced on
 * close.
 *
 * <p>{@link #push(BaseComponent)} hands a sibling the room the sheet does not
 * cover, shrinking it as the sheet slides in and giving the room back as it
 * slides out.
 */
public class DrawerComponent extends BaseComponent {
    private static final int MAX_ACTIONS = 3;

    /** The slide's length. */
    private static final int SLIDE_MS = 190;
    private static final int PAD = 8, GAP = 6, LINE = 10, FONT_H = 8;
    /** The width of the inner-edge strip the grip is centred on. */
    private static final int HANDLE = 8;
    /** The grip's length and thickness. */
    private static final int GRIP_LENGTH = 24, GRIP_THICK = 2;
    /** The close button's square side; it sits in the sheet's top inner corner. */
    private static final int CLOSE = 11;

    private static final int BUTTON_H = 20;
    private static final int BUTTON_MIN = 50;
    private static final int BUTTON_PAD = 14;
    private static final int SCROLL_ROOM = 9;
    /** A pointer position far off screen, so nothing hovers while input is not live. */
    private static final int OFF_POINTER = -100_000;
    /** The smallest reach a drawer is given. */
    private static final int MIN_SIZE = 40;
    /** How far the sheet's frame reaches past the outer edges, so only the inner edges show a border. */
    private static final int OVERSCAN = 8;
    /** Dragged past this fraction closed, the open snaps shut instead of back. */
    private static final float CLOSE_AT = 1f / 3f;
    /** The speed towards the edge, per millisecond, at which a released drag closes however short it went. */
    private static final float FLICK = 0.45f;
    /** A flick only counts if the last drag sample is at most this old at release. */
    private static final int FLICK_FRESH_MS = 80;

    /** How much of the ink the close button carries while the pointer is on it. */
    private static final int CLOSE_HOVER = 48;
    /** And while it is being pressed. */
    private static final int CLOSE_HELD = 96;
    /** The grip's alpha at rest. */
    private static final int GRIP_ALPHA = 112;

    private final SurfaceSide side;
    private final List<Action> actions = new ArrayList<>();

    /** How far the sheet has slid in, {@code 0} closed to {@code 1} open. */
    private final SurfaceLook.Tween shown = new SurfaceLook.Tween(SLIDE_MS, 0f);
    private int size;
    private String title = "";
    private String message = "";
    private BaseComponent content;
    private BaseComponent footer;
    /**
     * The widths {@link #layout} last filled into the content and the footer.
     * A width of {@code 0} or the last filled one is filled again; any other
     * width is the caller's and is left alone.
     */
    private int filledContentW = -1, filledFooterW = -1;
    /** The content and footer heights of the last layout. */
    private int laidContentH = -1, laidFooterH = -1;
    /** The band behind the footer, with a rule along its top. */
    private Box footerBand = new Box("footerBand", 0, 0, 0, 0);
    private boolean modal = true;
    private boolean closeOnBackdrop = true;
    private boolean showsHandle = true;
    private boolean showsClose = true;
    private BaseComponent pushed;
    private int pushX, pushY, pushW, pushH;
    private Runnable onOpen, onClose;

    // Set by open.
    private PanelComponent host;

    /** What had focus before the drawer took it — restored on close. */
    private BaseComponent focusBefore;
    private SurfaceBody body;
    private ScrollComponent scroll;
    private List<ButtonComponent> buttons = List.of();

    /** The title, fitted to one line of the sheet's inner width. */
    private List<String> titleLines = List.of();

    // Built by layout.
    private Box sheet = new Box("sheet", 0, 0, 0, 0);
    /** The strip that starts a drag. */
    private Box handleAt = sheet;
    private Box closeAt = sheet;

    private boolean open;
    private boolean dirty = true;
    private int laidX, laidY, laidW, laidH;

    /** The handle is being dragged. */
    private boolean dragging;
    /** Pressed on the close button; it closes only if the release lands on it too. */
    private boolean closeHeld;
    /** Set while Tab is handed back to the host, so the drawer offers no stops. */
    private boolean leaving;
    /** The pointer along the axis where the drag started, and the shown level it started from, and the last sample for the flick. */
    private double dragStart;
    private float dragShown;
    private double lastPos;
    private long lastTime;
    private float speed;

    public DrawerComponent(Box area, SurfaceSide side, int size) {
        super(area);
        this.side = Objects.requireNonNull(side, "side");
        // Both the constructor and size raise anything below 40 to 40.
        this.size = Math.max(MIN_SIZE, size);
        visible(false);
    }

    /** The title, drawn on the sheet's first line. */
    public DrawerComponent title(String title) {
        this.title = title == null ? "" : title;
        dirty = true;
        return this;
    }

    /** Body text, laid out under the title before the content it hangs on the drawer. */
    public DrawerComponent message(String message) {
        this.message = message == null ? "" : message;
        dirty = true;
        return this;
    }

    /**
     * The drawer's body — any widget, placed under the message. A select
     * dropdown works too: the body owns its overlay, so the menu it opens is
     * drawn and hit tested above the buttons below it.
     *
     * <p>A width of {@code 0} is filled with the sheet's inner width; its height
     * is kept as given.
     */
    public DrawerComponent content(BaseComponent content) {
        this.content = content;
        // A new body has not been filled by the drawer yet.
        filledContentW = -1;
        dirty = true;
        return this;
    }

    /**
     * A footer — a strip the body does not scroll, for a readout that must not
     * scroll away (a count, a total). {@link #footerBounds()} reports where it
     * lands.
     */
    @Incubating
    public DrawerComponent footer(BaseComponent footer) {
        this.footer = footer;
        filledFooterW = -1;
        dirty = true;
        return this;
    }

    /**
     * Add a button to the bottom row, left to right in the order given, up to
     * {@value #MAX_ACTIONS}.
     */
    public DrawerComponent action(String label, ButtonComponent.Role role, Runnable onPress) {
        // A fourth action throws, and the list is left unchanged.
        if (actions.size() >= MAX_ACTIONS) {
            throw new IllegalStateException("A drawer has at most " + MAX_ACTIONS + " actions");
        }
        // A null role becomes secondary. A null handler is allowed: the button then only closes
        // the drawer.
        actions.add(new Action(Objects.requireNonNull(label, "label"),
                role == null ? ButtonComponent.Role.SECONDARY : role, onPress));
        dirty = true;
        return this;
    }

    /** Whether it blocks: scrim, focus held, backdrop closes. Default {@code true}. */
    public DrawerComponent modal(boolean modal) {
        this.modal = modal;
        return this;
    }

    /**
     * Hand a sibling the room the sheet does not cover. Along the drawer's side
     * the sibling gives up the part of the sheet currently shown plus a gap, and
     * it reflows with the slide in both directions. Pushing another sibling
     * gives the previous one its bounds back.
     */
    @Incubating
    public DrawerComponent push(BaseComponent sibling) {
        // The previous sibling gets its bounds back before the new one's are recorded, so it is
        // not left shrunk.
        if (pushed != null) {
            giveBack();
        }
        pushed = sibling;
        if (sibling != null) {
            // Remember the sibling's own bounds to work from and to give back.
            pushX = sibling.x;
            pushY = sibling.y;
            pushW = sibling.w;
            pushH = sibling.h;
            pushSibling();
        }
        return this;
    }

    /** The sibling back at its own bounds along the drawer's axis. */
    private void giveBack() {
        // Only the axis the drawer slides along is restored, because pushSibling never touches the
        // other one.
        switch (side) {
            case LEFT, RIGHT -> {
                pushed.x = pushX;
                pushed.widthGiven(pushW);
            }
            case TOP, BOTTOM -> {
                pushed.y = pushY;
                pushed.heightGiven(pushH);
            }
            default -> { }
        }
    }

    /** Shrinks the sibling by the part of the sheet currently shown; called every frame and tick. */
    private void pushSibling() {
        if (pushed == null) {
            return;
        }
        // How far the sheet currently reaches in.
        int in = visible() ? Math.round(shown.value() * reach()) : 0;
        // The gap is added only while some of the sheet shows, so a closed or hidden drawer gives
        // the sibling its full bounds back.
        int room = in > 0 ? in + GAP : 0;
        switch (side) {
            case LEFT -> {
                // The sibling is cut where the sheet plus the gap ends. For example, with area x
                // 0, 120 px shown and so a room of 126, a sibling at x 20 with width 300 gets cut
                // 106, ending at x 126 with width 194. A sibling already clear of the sheet gets a
                // cut of 0.
                int cut = Math.max(0, x + room - pushX);
                pushed.x = pushX + cut;
                pushed.widthGiven(Math.max(0, pushW - cut));
            }
            // The width runs up to the sheet's inner edge, never wider than the sibling's own
            // width. With area x 0, w 400 and a room of 126, that edge is at 274, so a sibling at
            // x 20 gets width 254.
            case RIGHT -> pushed.widthGiven(Math.max(0, Math.min(pushW, x + w - room - pushX)));
            case TOP -> {
                int cut = Math.max(0, y + room - pushY);
                pushed.y = pushY + cut;
                pushed.heightGiven(Math.max(0, pushH - cut));
            }
            case BOTTOM -> pushed.heightGiven(Math.max(0, Math.min(pushH, y + h - room - pushY)));
            default -> { }
        }
    }

    /** Whether a click on the scrim shuts it. Default {@code true}; off for a confirm the user must answer. */
    public DrawerComponent closeOnBackdrop(boolean closeOnBackdrop) {
        this.closeOnBackdrop = closeOnBackdrop;
        return this;
    }

    /** The grip on the inner edge. Default {@code true}. */
    public DrawerComponent handle(boolean handle) {
        this.showsHandle = handle;
        dirty = true;
        return this;
    }

    /** The close button in the sheet's top inner corner. Default {@code true}. */
    public DrawerComponent closeButton(boolean closeButton) {
        this.showsClose = closeButton;
        dirty = true;
        return this;
    }

    /** How far into the area it reaches, at least {@value #MIN_SIZE} and never past the area. */
    public DrawerComponent size(int size) {
        this.size = Math.max(MIN_SIZE, size);
        dirty = true;
        return this;
    }

    /** Fires when {@link #open} opens a closed drawer. */
    public DrawerComponent onOpen(Runnable onOpen) {
        this.onOpen = onOpen;
        return this;
    }

    /** Fires when the drawer closes, before the handler of a pressed action runs. */
    public DrawerComponent onClose(Runnable onClose) {
        this.onClose = onClose;
        return this;
    }

    /**
     * Greys the action buttons along with the drawer: they are the drawer's own
     * children, not in the panel's tree, so the flag is passed on here.
     */
    @Override
    public DrawerComponent active(boolean active) {
        super.active(active);
        syncActive();
        return this;
    }

    /** Open over the panel, closing its overlay and taking its focus. */
    public void open(PanelComponent panel) {
        this.host = Objects.requireNonNull(panel, "panel");
        if (!open) {
            // Keep what was focused so closing returns there instead of to "first".
            BaseComponent current = panel.focus();
            // When the drawer already had focus there is nothing to restore, and restoring itself
            // would keep focus on a closed drawer.
            focusBefore = current == this ? null : current;
        }
        panel.closeOverlay();
        // The earlier state is captured before open is set, so a repeat open on an open drawer
        // re-runs layout and focus but does not fire onOpen.
        boolean was = open;
        open = true;
        visible(true);
        // The body is built once, on the first open, and reused on every later open. render passes
        // it the current theme every frame.
        if (body == null) {
            body = new SurfaceBody(panel.theme(), panel.words);
        }
        dirty = true;
        dragging = false;
        // The tween heads to 1 from wherever it is, so reopening mid-close reverses the slide
        // instead of restarting it.
        shown.go(1f);
        panel.focus(this);
        // Only an open from closed fires onOpen.
        if (!was && onOpen != null) {
            onOpen.run();
        }
    }

    /** Shut from whatever it is at. The close button, Esc, the backdrop and a button all route here. */
    public void close() {
        if (!open) {
            return;
        }
        // Setting open false first makes a close reached again from onClose or a handler return at
        // once.
        open = false;
        dragging = false;
        closeHeld = false;
        shown.go(0f);
        // Hide at once if there is no slide to wait for.
        settle();
        // Focus goes back only if the drawer still holds it. If something else took focus
        // meanwhile, that focus is kept. focusBefore may be null.
        if (host != null && host.focus() == this) {
            host.focus(focusBefore);
        }
        focusBefore = null;
        if (onClose != null) {
            onClose.run();
        }
    }

    public boolean isOpen() {
        return open;
    }

    public boolean animating() {
        return shown.moving();
    }

    /** Held under the pointer and following it, until it lets go. */
    public boolean isDragging() {
        return dragging;
    }

    public boolean isModal() {
        return modal;
    }

    /** Progress of the open, {@code 0} closed to {@code 1} fully on. */
    public float progress() {
        return shown.value();
    }

    /** The sheet at its open rest. */
    Box sheetBox() {
        // Before the first open there is no body, so this returns the empty box from construction.
        if (body != null) {
            layout();
        }
        return sheet;
    }

    /** The handle strip. */
    Box handleBox() {
        sheetBox();
        return handleAt;
    }

    /** The close button's square. */
    Box closeBox() {
        sheetBox();
        return closeAt;
    }

    /** Index of the focused action button, {@code -1} for none. */
    public int focusedAction() {
        if (body == null) {
            return -1;
        }
        // With no focused widget, the body's cursor is used. A widget that is not one of the
        // action buttons gives -1.
        BaseComponent at = body.focus() != null ? body.focus() : body.cursor();
        return at instanceof ButtonComponent ? buttons.indexOf(at) : -1;
    }

    /** Shows an overlay inside the drawer's body. */
    public void showOverlay(BaseComponent widget) {
        if (body != null) {
            body.showOverlay(widget);
        }
    }

    /** Hides the drawer once it has finished sliding closed. */
    private void settle() {
        // The drawer is hidden only when it is closed, the tween has stopped and the level has
        // reached 0. Until then it stays visible, so the slide out is drawn.
        if (!open && visible() && !shown.moving() && shown.value() <= 0f) {
            visible(false);
        }
    }

    private int insetTop() {
        return side == SurfaceSide.BOTTOM && showsHandle ? HANDLE : 0;
    }

    private int insetBottom() {
        return side == SurfaceSide.TOP && showsHandle ? HANDLE : 0;
    }

    private int insetStart() {
        return side == SurfaceSide.RIGHT && showsHandle ? HANDLE : 0;
    }

    /** The bounds of the scrolling viewport, or {@code null} when the message and content fit. */
    public Box viewBounds() {
        layout();
        return scroll == null ? null : new Box("view", scroll.x, scroll.y, scroll.w, scroll.h);
    }

    /** The scrolling viewport's content height, or {@code 0} without one. */
    public int scrollRange() {
        layout();
        return scroll == null ? 0 : scroll.contentHeight();
    }

    /** The footer's bounds, or {@code null} without a footer. */
    public Box footerBounds() {
        layout();
        return footer == null ? null : new Box("footer", footer.x, footer.y, footer.w, footer.h);
    }

    private int insetEnd() {
        return side == SurfaceSide.LEFT && showsHandle ? HANDLE : 0;
    }

    /**
     * On a small area the sheet fills it, even below the minimum size.
     */
    private int reach() {
        // Capped by the area's size along the drawer's axis.
        return side.vertical() ? Math.min(size, h) : Math.min(size, w);
    }

    /**
     * Lays out the sheet, the handle, the close button, the flow, the buttons
     * and the footer; skipped while nothing it reads has changed.
     */
    private void layout() {
        // Nothing to lay out into before the first open.
        if (body == null) {
            return;
        }
        // The content and footer heights are watched along with the bounds.
        int contentH = content == null ? 0 : content.h;
        int footerH = footer == null ? 0 : footer.h;
        if (!dirty && laidX == x && laidY == y && laidW == w && laidH == h
                && laidContentH == contentH && laidFooterH == footerH) {
            return;
        }
        dirty = false;
        laidX = x;
        laidY = y;
        laidW = w;
        laidH = h;
        laidContentH = contentH;
        laidFooterH = footerH;

        int reach = reach();
        sheet = switch (side) {
            case LEFT -> new Box("sheet", x, y, reach, h);
            case RIGHT -> new Box("sheet", x + w - reach, y, reach, h);
            case TOP -> new Box("sheet", x, y, w, reach);
            default -> new Box("sheet", x, y + h - reach, w, reach);
        };
        // The strip the grip sits centred on: the entire inner edge.
        handleAt = switch (side) {
            case LEFT -> new Box("handle", sheet.right() - HANDLE, sheet.y(), HANDLE, sheet.h());
            case RIGHT -> new Box("handle", sheet.x(), sheet.y(), HANDLE, sheet.h());
            case TOP -> new Box("handle", sheet.x(), sheet.bottom() - HANDLE, sheet.w(), HANDLE);
            default -> new Box("handle", sheet.x(), sheet.y(), sheet.w(), HANDLE);
        };
        // The close button sits in the top inner corner, nudged towards it.
        closeAt = new Box("close",
                sheet.right() - insetEnd() - PAD + 3 - CLOSE,
                sheet.y() + insetTop() + PAD - 2,
                CLOSE, CLOSE);

        // The inner area, inset by the handle strip and the padding; the title
        // leaves room for the close button.
        int left = sheet.x() + insetStart() + PAD;
        int inner = Math.max(1, sheet.w() - insetStart() - insetEnd() - PAD * 2);
        int top = sheet.y() + insetTop() + PAD;
        int bottom = sheet.bottom() - insetBottom() - PAD;
        // The title gives up the close button's side plus 2, which is 13 px.
        int titleRoom = Math.max(1, inner - (showsClose ? CLOSE + 2 : 0));
        titleLines = title.isEmpty() ? List.of() : fitTitle(titleRoom);
        // The trailing leading is dropped from the last title line, so one title line takes 8, not
        // 10. The title is never more than one line. Without a title, the close button still
        // reserves 6.
        int headH = Math.max(titleLines.size() * LINE - (titleLines.isEmpty() ? 0 : LINE - FONT_H),
                showsClose ? HANDLE - 2 : 0);
        int flowTop = top + headH + (headH > 0 ? GAP : 0);

        // ── The one size decision ─────────────────────────────────────────────
        // Room for the buttons and the footer is spoken for before the flow
        // takes any. Whatever of the flow doesn't fit scrolls, in a viewport at
        // least one line tall.
        int actionsH = actions.isEmpty() ? 0 : BUTTON_H + GAP;
        int footerReserve = footer == null ? 0 : footerH + GAP;
        // The flow gets what is left after the buttons and the footer, but at least one line even
        // when they overfill the sheet.
        int room = Math.max(LINE, bottom - footerReserve - actionsH - flowTop);
        // When the flow overflows, the message is wrapped narrower to leave the
        // scrollbar its room.
        List<RichText> lines = wrap(inner);
        // Wrapping is done at full width first, and again 9 narrower only if it overflows. The
        // scroll box keeps the full inner width, so the scrollbar lands in those freed 9 px.
        int viewW = inner;
        if (flowHeight(lines) > room) {
            viewW = Math.max(1, inner - SCROLL_ROOM);
            lines = wrap(viewW);
        }
        int flowH = flowHeight(lines);
        // The viewport only exists when the flow cannot fit; a message-only
        // viewport is trimmed to whole lines.
        int viewH = Math.min(flowH, room);
        // A message-only viewport is cut to whole lines. A room of 47 gives 40.
        if (flowH > room && content == null) {
            viewH = Math.max(LINE, room - room % LINE);
        }
        boolean overflow = flowH > room;
        // Without overflow there is no scroll component, and the message and content go straight
        // into the body.
        scroll = overflow ? new ScrollComponent(new Box("view", left, flowTop, inner, viewH)) : null;
        if (scroll != null) {
            scroll.step(LINE);
        }
        List<BaseComponent> flow = new ArrayList<>();
        int flowY = flowTop;
        if (!lines.isEmpty()) {
            flow.add(new MessageText(new Box("message", left, flowY, viewW, lines.size() * LINE),
                    message));
            // The gap below the message is added only when content follows, matching flowHeight.
            flowY += lines.size() * LINE + (content != null ? GAP : 0);
        }
        if (content != null) {
            // 0 = not yet filled; equal to what a previous fill gave = filled
            // here, re-fill it. Anything else is the caller's width and is kept.
            if (content.w == 0 || content.w == filledContentW) {
                content.w = viewW;
                filledContentW = viewW;
            }
            content.x = left;
            content.y = flowY;
            flow.add(content);
        }
        if (overflow) {
            // On overflow the message and content move into the scroll component, and only that
            // goes into the body.
            flow.forEach(scroll::add);
            flow = List.of(scroll);
        }

        body.clearWidgets();
        body.place(sheet.x(), sheet.y(), sheet.w(), sheet.h());
        // The flow first, then the buttons, then the footer.
        flow.forEach(body::put);

        // The button row's bottom sits one gap above the footer, because footerReserve includes
        // the gap.
        buttons = buildButtons(left, inner, bottom - footerReserve);
        buttons.forEach(body::put);
        if (footer != null) {
            // Pinned to the bottom of the inner area, below the buttons.
            if (footer.w == 0 || footer.w == filledFooterW) {
                // Same fill rule as the content: a width of 0 or the last filled width is reset to
                // the inner width.
                footer.w = inner;
                filledFooterW = inner;
            }
            footer.x = left;
            footer.y = bottom - footerH;
            // The band spans the full inner width between the handle insets, from one gap above
            // the footer down past the padding to the sheet's inner bottom.
            body.put(footer);
            // The band spans the sheet's inner width from just above the footer.
            footerBand = new Box("footerBand", sheet.x() + insetStart(), footer.y - GAP,
                    sheet.w() - insetStart() - insetEnd(),
                    sheet.bottom() - insetBottom() - (footer.y - GAP));
        }
        // New buttons take the drawer's active state.
        syncActive();
    }

    /** One button per action, right aligned, left to right in the order given. */
    private List<ButtonComponent> buildButtons(int left, int inner, int bottom) {
        if (actions.isEmpty()) {
            return List.of();
        }
        // Natural widths, unless the row does not fit; then equal shares from the left.
        int[] widths = new int[actions.size()];
        // The row's total includes the gaps between buttons. For example, labels measuring 30 and
        // 60 give widths 50 and 74, a total of 130, so in an inner width of 200 the row starts 70
        // in.
        int total = GAP * (actions.size() - 1);
        for (int i = 0; i < widths.length; i++) {
            widths[i] = Math.max(BUTTON_MIN, TextMeasure.width(actions.get(i).label) + BUTTON_PAD);
            total += widths[i];
        }
        boolean squeezed = total > inner;
        // When squeezed, the buttons get equal shares from the left. Three buttons in 180 get (180
        // - 12) / 3 = 56 each, and any remainder is left at the right. Math.max keeps a share of
        // at least 1 on a tiny sheet.
        int share = squeezed ? Math.max(1, (inner - GAP * (actions.size() - 1)) / actions.size()) : 0;

        int bx = squeezed ? left : left + inner - total;
        List<ButtonComponent> built = new ArrayList<>();
        for (int i = 0; i < widths.length; i++) {
            int width = squeezed ? share : widths[i];
            Action action = actions.get(i);
            ButtonComponent button = new ButtonComponent(new Box("action" + i, bx, bottom - BUTTON_H, width, BUTTON_H),
                    action.label, () -> press(action));
            button.role(action.role);
            built.add(button);
            bx += width + GAP;
        }
        return built;
    }

    private List<String> fitTitle(int width) {
        List<String> all = TextMeasure.wrapAll(title, width);
        // A title that fits is returned as wrapped. A longer one is cut to a single ellipsized
        // line.
        if (all.size() <= 1) {
            return all;
        }
        // A title wider than the sheet gets ONE line capped with an ellipsis.
        return List.of(TextMeasure.draw().ellipsize(title, width));
    }

    private List<RichText> wrap(int width) {
        return message.isEmpty() ? List.of() : RichText.parse(message).wrap(TextMeasure.draw(), width);
    }

    private int flowHeight(List<RichText> lines) {
        // The gap between message and content only counts when both are there.
        int height = lines.size() * LINE;
        if (content != null) {
            height += content.h + (lines.isEmpty() ? 0 : GAP);
        }
        return height;
    }

    private void syncActive() {
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).active(active());
        }
    }

    /**
     * Lays out and reports whether the drawer is open — the gate every input
     * method opens with. A drawer that has never been opened has no body.
     */
    private boolean ready() {
        if (body == null) {
            return false;
        }
        layout();
        return open;
    }

    private void press(Action action) {
        // Close first, so a failing handler cannot leave the drawer open.
        close();
        if (action.onPress != null) {
            action.onPress.run();
        }
    }

    /** Off-screen distance right now, in pixels, as it travels towards {@code 0}. */
    private float offsetNow() {
        // For example, with a reach of 200 and 0.25 shown, the sheet is 150 px off screen.
        return (1f - shown.value()) * reach();
    }

    /** Where the sheet sits relative to {@link #sheet}: a translation, never a resize. */
    private int dx() {
        int off = Math.round(offsetNow());
        // A left drawer slides off to negative x and a right one to positive x. The same holds for
        // top and bottom in dy.
        return side == SurfaceSide.LEFT ? -off : side == SurfaceSide.RIGHT ? off : 0;
    }

    private int dy() {
        int off = Math.round(offsetNow());
        return side == SurfaceSide.TOP ? -off : side == SurfaceSide.BOTTOM ? off : 0;
    }

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        settle();
        // Every frame, so the sibling follows the slide.
        pushSibling();
        if (!visible() || body == null) {
            return;
        }
        layout();
        // Focus is taken back every frame, so a modal drawer cannot lose it for long.
        if (open && modal && host != null && host.focus() != this) {
            // A modal drawer takes the panel's focus back whenever it loses it.
            host.focus(this);
        }
        Palette p = t.palette();
        FrameStyle frame = t.frame();
        float progress = shown.value();

        // A modal drawer darkens the area behind it as it slides in.
        d.nextLayer();
        if (modal) {
            // The scrim's alpha goes up to 160 with the slide, so at 0.5 it is 80, laid over the
            // palette's shadow colour.
            int alpha = Math.round(160f * Math.max(0f, Math.min(1f, progress)));
            d.fill(x, y, x + w, y + h, (alpha << 24) | (p.shadow() & 0x00FFFFFF));
            d.nextLayer();
        }

        // Everything is drawn shifted by the slide and clipped to the area. Input
        // is live only once the sheet has reached its rest and is not tracking a
        // pointer.
        int ox = dx();
        int oy = dy();
        // While the sheet moves, is dragged or is greyed, hover is suppressed and the body sees an
        // off-screen pointer.
        boolean live = open && !shown.moving() && !dragging && active();
        body.use(t);
        d.clipChildren(x, y, x + w, y + h);
        d.push(ox, oy, 1f);

        drawSheet(d, t, frame);
        if (footer != null) {
            // The footer's band and the rule along its top.
            d.fill(footerBand.x(), footerBand.y(), footerBand.right(), footerBand.bottom(), p.well() | 0xFF000000);
            d.fill(footerBand.x(), footerBand.y(), footerBand.right(), footerBand.y() + 1, p.line() | 0xFF000000);
        }
        if (showsHandle && sheet.w() > 0 && sheet.h() > 0) {
            drawGrip(d, p, live && handleBox().contains(mx, my));
        }
        drawTitle(d, p);
        // The close button is drawn only if the sheet is at least 27 wide and 19 tall.
        if (showsClose && sheet.w() >= CLOSE + PAD * 2 && sheet.h() >= CLOSE + PAD) {
            drawClose(d, t, p, live && closeBox().contains(mx, my));
        }
        // The pointer is moved off screen while input is not live.
        body.draw(d, live ? mx : OFF_POINTER, live ? my : OFF_POINTER, delta);

        d.pop();
        d.endClipChildren();
    }

    /** The sheet's frame, stretched past the outer edges so only the inner edges show a border. */
    private void drawSheet(Draw d, Theme t, FrameStyle frame) {
        // The frame reaches 8 px past the outer edge and both side edges. The area clip in render
        // cuts those parts off, so only the inner edge shows a border.
        int sx = sheet.x(), sy = sheet.y(), sw = sheet.w(), sh = sheet.h();
        switch (side) {
            case LEFT -> {
                sx -= OVERSCAN;
                sw += OVERSCAN;
                sy -= OVERSCAN;
                sh += OVERSCAN * 2;
            }
            case RIGHT -> {
                sw += OVERSCAN;
                sy -= OVERSCAN;
                sh += OVERSCAN * 2;
            }
            case TOP -> {
                sy -= OVERSCAN;
                sh += OVERSCAN;
                sx -= OVERSCAN;
                sw += OVERSCAN * 2;
            }
            default -> {
                sh += OVERSCAN;
                sx -= OVERSCAN;
                sw += OVERSCAN * 2;
            }
        }
        t.frame().popup(d, t.palette(), sx, sy, sw, sh);
    }

    private void drawGrip(Draw d, Palette p, boolean hover) {
        Box strip = handleBox();
        // Ink on the surface the grip sits on.
        int under = p.surface() | 0xFF000000;
        int ink = Ink.on(p, under);
        // The primary colour while dragged, full ink while hovered, faded at rest.
        int color = dragging ? (p.primary() | 0xFF000000)
                : hover ? ink
                : Shapes.alpha(ink, GRIP_ALPHA);
        if (side.vertical()) {
            // The grip is capped at 24 px and keeps 2 px clear at each end of the strip, centred
            // across the strip. Top and bottom drawers get a horizontal bar, and left and right
            // drawers a vertical one.
            int len = Math.min(GRIP_LENGTH, Math.max(0, strip.w() - 4));
            int gx = strip.x() + (strip.w() - len) / 2;
            int gy = strip.y() + (strip.h() - GRIP_THICK) / 2;
            d.fill(gx, gy, gx + len, gy + GRIP_THICK, color);
        } else {
            int len = Math.min(GRIP_LENGTH, Math.max(0, strip.h() - 4));
            int gx = strip.x() + (strip.w() - GRIP_THICK) / 2;
            int gy = strip.y() + (strip.h() - len) / 2;
            d.fill(gx, gy, gx + GRIP_THICK, gy + len, color);
        }
    }

    private void drawTitle(Draw d, Palette p) {
        if (titleLines.isEmpty()) {
            return;
        }
        int under = p.surface() | 0xFF000000;
        d.text(titleLines.get(0), sheet.x() + insetStart() + PAD, sheet.y() + insetTop() + PAD,
                active() ? Ink.on(p, under) : p.disabledText());
    }

    private void drawClose(Draw d, Theme t, Palette p, boolean over) {
        Box c = closeBox();
        int under = p.surface() | 0xFF000000;
        int ink = active() ? Ink.on(p, under) : p.disabledText();
        // A wash behind the button while hovered, stronger while pressed.
        if (over) {
            d.fill(c.x(), c.y(), c.right(), c.bottom(), Shapes.alpha(ink, closeHeld ? CLOSE_HELD : CLOSE_HOVER));
        }
        // Soft ink at rest, full ink while hovered or greyed.
        IconArt art = t.mark(Icon.CLOSE);
        art.draw(d, c.x() + (CLOSE - art.width()) / 2, c.y() + (CLOSE - art.height()) / 2,
                over ? ink : active() ? Ink.soft(p, under) : ink, 1f);
    }

    @Override
    protected boolean drawFocus(Draw d, Theme t) {
        return true;
    }

    @Override
    protected Box focusBox() {
        return sheet;
    }

    @Override
    public void tick() {
        settle();
        pushSibling();
        if (visible() && body != null) {
            body.tickAll();
        }
    }

    // ── Tooltips ─────────────────────────────────────────────────────

    @Override
    public List<String> tooltipAt(double mx, double my) {
        if (!open || body == null) {
            return null;
        }
        layout();
        // On the sheet: the body's tooltip, or an empty list that still claims
        // the pointer. Off it, only a modal drawer claims it.
        boolean onSheet = sheet.contains(mx, my);
        if (!onSheet) {
            // An empty list claims the pointer without showing a tip, so nothing behind a modal
            // drawer shows one.
            return modal ? List.of() : null;
        }
        if (!active() || shown.moving() || dragging) {
            return List.of();
        }
        List<String> inner = body.tooltipAt(mx, my);
        return inner != null ? inner : List.of();
    }

    @Override
    public Box tooltipAvoids(double mx, double my) {
        return tipBox(mx, my, false);
    }

    @Override
    public Box tooltipRoom(double mx, double my) {
        return tipBox(mx, my, true);
    }

    private Box tipBox(double mx, double my, boolean room) {
        if (!open || body == null) {
            return null;
        }
        layout();
        if (!sheet.contains(mx, my) || !active() || shown.moving() || dragging) {
            return null;
        }
        return body.tooltipAt(mx, my) != null ? body.tooltipBox(mx, my, room) : null;
    }

    // ── Content tracking ─────────────────────────────────────────────

    /** Whether the point is on the sheet where it is drawn now, mid-slide included. */
    private boolean onSheetNow(double mx, double my) {
        // The slide offset is subtracted, so the resting sheet box tests the drawn position.
        return sheet.contains(mx - dx(), my - dy());
    }

    @Override
    public boolean isOver(double mx, double my) {
        if (body == null || !visible()) {
            return false;
        }
        layout();
        // An open modal drawer covers the whole area. Otherwise only the sheet counts, at its slid
        // position.
        return open && modal || onSheetNow(mx, my);
    }

    /** Takes the panel's focus while open. */
    @Override
    protected boolean takesFocus() {
        return open;
    }

    @Override
    protected boolean navigable() {
        return open;
    }

    @Override
    List<BaseComponent> spotStops() {
        return open && !leaving && body != null ? body.stops() : List.of();
    }

    @Override
    public List<BaseComponent> stops() {
        return open && !leaving ? List.of(this) : List.of();
    }

    // ── Raw keys ─────────────────────────────────────────────────────

    @Override
    protected boolean capturesKeys() {
        return open && body != null && body.capturing();
    }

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
        // The panel's Enter goes to whatever the body has focused.
        return ready() && active() && body.keyPressed(InputKey.ENTER, false);
    }

    // ── Pointer routing ──────────────────────────────────────────────

    /** Pointer coordinate along the drawer's travel axis — the only one that matters for a drag. */
    private double along(double mx, double my) {
        return side.vertical() ? my : mx;
    }

    /** Movement towards the edge, as a positive number — drags and flicks read the same regardless of side. */
    private double towardsEdge(double delta) {
        return (side == SurfaceSide.LEFT || side == SurfaceSide.TOP) ? -delta : delta;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // A drawer that is sliding closed is no longer open but is still drawn. Only a non-modal
        // one takes clicks, and only where the sheet is drawn right now.
        if (!ready()) {
            // Not open: only a visible non-modal sheet still takes the click.
            return visible() && !modal && onSheetNow(mx, my);
        }
        boolean onSheet = sheet.contains(mx, my);
        if (shown.moving() || !active()) {
            // Mid-slide or greyed: inert, but a modal drawer or the sheet still
            // takes the click.
            return modal || onSheet;
        }
        // A click off the sheet while an overlay is open is passed to the body, so the overlay can
        // take it instead of the scrim closing the drawer.
        if (!onSheet && body.overlay() == null) {
            if (!modal) {
                return false;
            }
            if (closeOnBackdrop && button == 0) {
                BaseComponent.click();
                close();
            }
            // A modal drawer swallows everywhere outside the sheet.
            return true;
        }
        if (button == 0 && showsHandle && handleBox().contains(mx, my)) {
            startDrag(mx, my);
            return true;
        }
        if (button == 0 && showsClose && closeBox().contains(mx, my)) {
            // Held now, honoured at release: a press dragged off the close button
            // backs out of closing.
            closeHeld = true;
            return true;
        }
        body.mouseClicked(mx, my, button);
        return true;
    }

    private void startDrag(double mx, double my) {
        dragging = true;
        dragStart = along(mx, my);
        // Starting from the current level, not from 1, lets a drag grab a sheet mid-slide without
        // jumping.
        dragShown = shown.value();
        // The flick samples start HERE, so a sample left over from a previous
        // drag cannot make the first move of this one a flick.
        lastPos = dragStart;
        lastTime = clock().getAsLong();
        speed = 0f;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (dragging) {
            double pos = along(mx, my);
            // The shown level drops by the distance moved over the reach, clamped to 0..1. With a
            // reach of 200 and a start fully open, 50 px towards the edge gives 0.75. Moving away
            // from the edge cannot go past 1. Math.max(1, reach()) avoids a division by zero when
            // the area has no extent along the axis.
            double moved = towardsEdge(pos - dragStart);
            // Follows the pointer, clamped between closed and fully open.
            shown.snap(Math.max(0f, Math.min(1f, dragShown - (float) (moved / Math.max(1, reach())))));
            long now = clock().getAsLong();
            // Samples in the same millisecond are skipped, both to avoid dividing by zero and to
            // keep a burst of events from inflating the speed. The speed is in px per ms and is
            // positive towards the edge.
            if (now > lastTime) {
                speed = (float) (towardsEdge(pos - lastPos) / (now - lastTime));
                lastTime = now;
                lastPos = pos;
            }
            return true;
        }
        if (!ready()) {
            return false;
        }
        if (shown.moving() || !active()) {
            return modal;
        }
        return body.mouseDragged(mx, my, button, dx, dy) || modal;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (dragging) {
            dragging = false;
            BaseComponent.click();
            // The release closes when the sheet is at least a third of the way shut, or on a
            // fresh, fast flick towards the edge. With a reach of 240, a drag of 90 leaves 0.625
            // shown, so 0.375 is hidden and the drawer closes. A 0.45 flick is 0.45 px per ms,
            // about 450 px per second, and it counts only if the last sample is at most 80 ms old.
            boolean fresh = clock().getAsLong() - lastTime <= FLICK_FRESH_MS;
            // Dragged far enough, or flicked hard enough: close. Otherwise slide
            // back open.
            if (1f - shown.value() >= CLOSE_AT || (fresh && speed >= FLICK)) {
                close();
            } else {
                shown.go(1f);
            }
            return true;
        }
        // A held close button consumes the release wherever it lands. Only a release on the button
        // closes.
        if (closeHeld) {
            closeHeld = false;
            // Closes only if released on the close button.
            if (open && active() && closeBox().contains(mx, my)) {
                BaseComponent.click();
                close();
            }
            return true;
        }
        if (!ready()) {
            return false;
        }
        return body.mouseReleased(mx, my, button) || modal;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        if (!ready()) {
            return false;
        }
        // Mid-slide, the wheel is eaten on the sheet but not passed on. Off the sheet, only a
        // modal drawer eats it.
        if (shown.moving() || !sheet.contains(mx, my)) {
            // Off the sheet or mid-slide, a modal drawer still eats the wheel.
            return modal || sheet.contains(mx, my);
        }
        body.mouseScrolled(mx, my, amount);
        return true;
    }

    // ── Keys ─────────────────────────────────────────────────────────

    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        if (!ready()) {
            return false;
        }
        // A widget inside is capturing keys: they are all its own, Esc included,
        // so the drawer does not close out from under it.
        if (body.capturing()) {
            if (active()) {
                body.keyPressed(key, shift);
            }
            return true;
        }
        // Esc closes an open overlay first, and only a second Esc closes the drawer.
        if (key == InputKey.ESCAPE) {
            if (body.overlay() != null) {
                body.closeOverlay();
            } else if (active()) {
                BaseComponent.click();
                close();
            }
            return true;
        }
        if (!active()) {
            // Greyed: only a modal drawer still eats the keys.
            return modal;
        }
        // A non-modal drawer hands Tab at either end of its own cycle back to the
        // panel, offering no stops of its own while the panel moves on.
        if (key == InputKey.TAB && !modal && body.atEnd(shift)) {
            // Focus is cleared and, through leaving, the drawer offers no stops while the host
            // handles the same Tab. That way the host's cycle moves past the drawer instead of
            // landing back on it.
            host.focus(null);
            leaving = true;
            host.keyPressed(key, shift);
            leaving = false;
            return true;
        }
        // Arrows, Home and End scroll the viewport when the content takes no keys.
        if (scroll != null
                && (key == InputKey.UP || key == InputKey.DOWN || key == InputKey.HOME || key == InputKey.END)
                && !contentHasKeys()) {
            switch (key) {
                case UP -> scroll.setScroll(scroll.scroll() - LINE);
                case DOWN -> scroll.setScroll(scroll.scroll() + LINE);
                case HOME -> scroll.setScroll(0);
                default -> scroll.setScroll(scroll.contentHeight());
            }
            return true;
        }
        // Everything else goes to the body, and a modal drawer eats whatever the
        // body did not use.
        boolean used = body.keyPressed(key, shift);
        // A non-modal drawer lets unused keys through to the panel.
        return used || modal;
    }

    /** Whether the content has stops, and so takes keys of its own. */
    private boolean contentHasKeys() {
        // A content widget with stops keeps the arrows, Home and End for itself, so they do not
        // scroll the viewport.
        return content != null && !content.stops().isEmpty();
    }

    @Override
    public boolean charTyped(int codePoint) {
        if (!ready()) {
            return false;
        }
        if (active()) {
            body.charTyped(codePoint);
        }
        // An open drawer consumes every typed character, even while greyed.
        return true;
    }

    private static final class Action {
        final String label;
        final ButtonComponent.Role role;
        final Runnable onPress;

        Action(String label, ButtonComponent.Role role, Runnable onPress) {
            this.label = label;
            this.role = role;
            this.onPress = onPress;
        }
    }

    /** The message text, drawn in soft ink for the sheet's surface. */
    private static final class MessageText extends RichTextComponent {
        MessageText(Box box, String message) {
            super(box, message);
        }

        @Override
        protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
            Palette p = t.palette();
            color(Ink.soft(p, p.surface() | 0xFF000000));
            super.render(d, t, mx, my, hovered);
        }
    }
}
