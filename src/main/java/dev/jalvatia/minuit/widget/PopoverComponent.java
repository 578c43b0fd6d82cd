package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Glide;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.KeyPress;
import dev.jalvatia.minuit.Slide;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A card anchored to a widget or a box of the host panel. It opens on demand and holds a title, wrapped text and
 * child widgets placed at card-local offsets. A click outside the card, a click on its anchor or Escape closes it.
 */
public class PopoverComponent extends BaseComponent {

    private static final int PAD = 7;
    private static final int LINE = 10;
    private static final int GAP = 3;
    private static final int OPEN_MS = 110;
    private static final int SLIDE = 5;
    /** Pointer position handed to the body when the card should not react to the mouse. */
    private static final int OFF_POINTER = -100_000;
    private static final int MIN_W = 40;

    private final PanelComponent host;
    /** Placement of the card against its anchor. */
    private final SurfaceAnchor anchor;
    private final List<Child> children = new ArrayList<>();
    private String title = "";
    private String text = "";
    private int cardW = 140;
    /** Whether a click outside the card is also delivered to what was beneath it. */
    private boolean passClicks;
    private Runnable onOpen, onClose;

    /** Holds the child widgets; rebuilt when children are added. */
    private final SurfaceBody body;
    private Glide glide = new Glide(Slide.UP, OPEN_MS);
    private BaseComponent focusBefore;
    private boolean open, dirty = true;
    private List<String> lines = List.of();
    private int shownLines, contentH;
    private boolean bodyBuilt;
    private boolean laidActive = true;

    private static final class Child {
        final BaseComponent widget;
        final int rx, ry;
        boolean wanted = true;

        Child(BaseComponent widget, int rx, int ry) {
            this.widget = widget;
            this.rx = rx;
            this.ry = ry;
        }
    }

    /** A popover anchored to another widget of the {@code host} panel. */
    public PopoverComponent(BaseComponent anchor, PanelComponent host) {
        this(Objects.requireNonNull(anchor, "anchor"), null, host);
    }

    /** A popover anchored to a screen-space {@link Box}, for a control the host draws itself. */
    public PopoverComponent(Box anchor, PanelComponent host) {
        this(null, Objects.requireNonNull(anchor, "anchor"), host);
    }

    private PopoverComponent(BaseComponent widget, Box box, PanelComponent host) {
        super(0, 0, 0, 0);
        this.host = Objects.requireNonNull(host, "host");
        this.anchor = new SurfaceAnchor(widget, box, host);
        this.body = new SurfaceBody(host.theme(), host.words);
        visible(false);
        glide.snap(false);
    }

    public PopoverComponent title(String title) {
        this.title = title == null ? "" : title;
        this.dirty = true;
        return this;
    }

    public PopoverComponent text(String text) {
        this.text = text == null ? "" : text;
        this.dirty = true;
        return this;
    }

    public PopoverComponent width(int width) {
        this.cardW = Math.max(MIN_W, width);
        this.dirty = true;
        return this;
    }

    public PopoverComponent side(SurfaceSide side) {
        anchor.side = side == null ? SurfaceSide.BOTTOM : side;
        return this;
    }

    public PopoverComponent align(SurfaceAlign align) {
        anchor.align = align == null ? SurfaceAlign.START : align;
        return this;
    }

    public PopoverComponent gap(int gap) {
        anchor.gap = Math.max(0, gap);
        return this;
    }

    /** Whether the card draws an arrow toward its anchor. */
    public PopoverComponent arrow(boolean arrow) {
        anchor.arrow = arrow;
        return this;
    }

    /** Confines the card to the given area. */
    public PopoverComponent area(Box area) {
        anchor.area = area;
        return this;
    }

    /** Lets a click outside the card be handed to whatever was beneath it, so one press closes and activates. */
    public PopoverComponent passClicks(boolean passClicks) {
        this.passClicks = passClicks;
        return this;
    }

    public PopoverComponent onOpen(Runnable onOpen) {
        this.onOpen = onOpen;
        return this;
    }

    public PopoverComponent onClose(Runnable onClose) {
        this.onClose = onClose;
        return this;
    }

    @Override
    public PopoverComponent active(boolean active) {
        super.active(active);
        return this;
    }

    /** Adds a child widget at card-local offsets and hands it back for binding. */
    public <W extends BaseComponent> W add(W widget, int rx, int ry) {
        children.add(new Child(widget, rx, ry));
        bodyBuilt = false;
        dirty = true;
        return widget;
    }

    /**
     * Opens the card and gives focus to the popover itself, remembering what held it before. Returns {@code false}
     * when the anchor is not shown.
     */
    public boolean open() {
        // Returns true when the card is already open and false when the anchor is hidden, without
        // changing focus.
        if (open || !anchor.shown()) return open;
        BaseComponent current = host.focus();
        // Focus is not remembered when the popover already holds it, so a close never hands focus
        // back to the popover itself.
        focusBefore = current == this ? null : current;
        host.closeOverlay();
        open = true;
        visible(true);
        dirty = true;
        // Placement runs before the glide is built, so slideFrom() sees the side chosen for this
        // open.
        layout();
        // Each open starts a fresh slide from the side the card was placed on.
        glide = new Glide(anchor.slideFrom(), OPEN_MS);
        if (reducedMotion()) glide.snap(true);
        else glide.replay();
        host.focus(this);
        if (onOpen != null) onOpen.run();
        return true;
    }

    /** Closes the card and gives focus back to what held it. */
    public void close() {
        closeKeeping(true);
    }

    private void closeKeeping(boolean giveFocusBack) {
        if (!open) return;
        open = false;
        // With reduced motion the card hides at once; otherwise it stays visible until the slide
        // ends and settle() runs from render or tick.
        if (reducedMotion()) glide.snap(false);
        else glide.hide();
        settle();
        // Focus goes back only if the popover still holds it; focus the user has moved elsewhere
        // stays there.
        if (giveFocusBack && host.focus() == this) host.focus(focusBefore);
        focusBefore = null;
        if (onClose != null) onClose.run();
    }

    /** Opens the card or closes it. */
    public void toggle() {
        if (open) close();
        else open();
    }

    public boolean isOpen() {
        return open;
    }

    /** Whether the open or close slide is still moving. */
    public boolean animating() {
        return glide.moving();
    }

    /** The card's laid-out bounds. */
    Box cardBox() {
        layout();
        return new Box("card", anchor.x, anchor.y, anchor.w, anchor.h);
    }

    /** The side the card was finally placed against, after any flip. */
    public SurfaceSide placedSide() {
        layout();
        return anchor.placed;
    }

    /** Whether the last placement put an arrow on the card. */
    public boolean showsArrow() {
        layout();
        return anchor.arrowAt >= 0;
    }

    int shownLines() {
        layout();
        return shownLines;
    }

    /** Hides the popover once a close has finished sliding. */
    private void settle() {
        if (!open && visible() && !glide.moving()) visible(false);
    }

    private void layout() {
        if (dirty) {
            dirty = false;
            // The card is never wider than the anchor allows, and the text wraps inside the
            // padding on both sides. For example, with a card width of 140 and PAD 7, the text
            // wraps at 126. The result stays at least 1 even on a very narrow area.
            int inner = Math.max(1, Math.min(cardW, anchor.maxWidth()) - PAD * 2);
            lines = text.isEmpty() ? List.of() : TextMeasure.wrapAll(text, inner);
            // The text starts below the top pad and, when there is a title, below the title line
            // plus GAP - 1. For example, a title with text gives 7 + 10 + 2 = 19.
            int head = PAD + (title.isEmpty() ? 0 : LINE + (lines.isEmpty() ? 0 : GAP - 1));
            int textBottom = head + lines.size() * LINE;
            int kidsBottom = 0;
            for (int i = 0; i < children.size(); i++) {
                Child c = children.get(i);
                kidsBottom = Math.max(kidsBottom, c.ry + c.widget.h);
            }
            // The body's widget list is rebuilt only after add(); a text or width change re-wraps
            // the text but keeps the body as is.
            if (!bodyBuilt) {
                bodyBuilt = true;
                body.clearWidgets();
                for (int i = 0; i < children.size(); i++) body.put(children.get(i).widget);
            }
            // When there is text, GAP - 1 is trimmed from the text bottom. Children can make the
            // card taller than the text. For example, a title with two lines and no children gives
            // max(39 - 2, 0) + 7 = 44.
            contentH = Math.max(textBottom - (lines.isEmpty() ? 0 : GAP - 1), kidsBottom) + PAD;
        }
        // Placement runs on every call, not only when dirty, so the card follows an anchor that
        // moves.
        anchor.place(Math.min(cardW, anchor.maxWidth()), contentH);
        x = anchor.x;
        y = anchor.y;
        w = anchor.w;
        h = anchor.h;
        // Recomputed here because the placed height may be less than contentH once the area
        // confines the card.
        int head = PAD + (title.isEmpty() ? 0 : LINE + (lines.isEmpty() ? 0 : GAP - 1));
        // The number of lines that fit in the placed height. For example, h 44 with head 19 gives
        // (44 - 19 - 7 + 2) / 10 = 2, so both lines show. A shorter card cuts the text.
        shownLines = Math.min(lines.size(), Math.max(0, (h - head - PAD + GAP - 1) / LINE));
        body.place(x, y, w, h);
        for (int i = 0; i < children.size(); i++) {
            Child c = children.get(i);
            c.widget.x = x + c.rx;
            c.widget.y = y + c.ry;
            // This runs only when the popover's active state has changed since the last layout. On
            // going inactive, each child's own state is remembered; on coming back, only children
            // that were active are re-enabled.
            if (active() != laidActive) {
                if (!active()) c.wanted = c.widget.active();
                c.widget.active(active() && c.wanted);
            }
        }
        laidActive = active();
    }

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        settle();
        if (!visible()) return;
        // An anchor that stops being shown closes the card.
        if (open && !anchor.shown()) closeKeeping(true);
        layout();
        // Keep focus on the open popover when nothing else holds it.
        if (open && host.focus() == null) host.focus(this);
        var entry = d.overlay(this, mx, my, (on, px, py) -> paintCard(on, t, px, py))
                .openWhile(this::isOpen)
                .anchor(anchor.widget());
        // With passClicks the click belongs to what lies beneath, so focus is not pulled back to
        // the earlier holder.
        if (passClicks) entry.passClicks().onClose(() -> closeKeeping(false));
        else entry.onClose(this::close);
    }

    private void paintCard(Draw d, Theme t, int mx, int my) {
        boolean moving = glide.moving();
        // While sliding, clip to a few pixels around the card.
        if (moving) {
            int pad = 3;
            d.scissor(x - pad, y - pad, x + w + pad, y + h + pad);
        }
        // During the slide the whole card, with its words and body, is drawn shifted by the glide
        // offset.
        d.push(Math.round(glide.offsetX(SLIDE)), Math.round(glide.offsetY(SLIDE)), 1f);
        t.frame().popup(d, t.palette(), x, y, w, h);
        anchor.drawArrow(d, t);
        drawWords(d, t.palette());
        body.use(t);
        // A closed, sliding or inactive popover takes no mouse.
        boolean live = open && !moving && active();
        body.draw(d, live ? mx : OFF_POINTER, live ? my : OFF_POINTER, delta);
        d.pop();
        if (moving) d.endScissor();
    }

    /** Draws the title and the wrapped text, ellipsizing the last shown line when the text is cut. */
    private void drawWords(Draw d, Palette p) {
        // Ink is chosen against the surface made fully opaque.
        int under = p.surface() | 0xff000000;
        int room = w - PAD * 2;
        // Below 8 pixels of room no words are drawn at all.
        if (room < 8) return;
        int line = y + PAD;
        // The title is drawn only while its line fits in the placed height.
        if (!title.isEmpty() && line + LINE - 2 <= y + h) {
            d.textFit(title, x + PAD, line, room, active() ? Ink.on(p, under) : p.disabledText());
            line += LINE + (lines.isEmpty() ? 0 : GAP - 1);
        }
        int soft = active() ? Ink.soft(p, under) : p.disabledText();
        for (int i = 0; i < shownLines; i++) {
            String row = lines.get(i);
            // Only the last shown line is ellipsized, and only when lines were cut.
            d.text(i == shownLines - 1 && shownLines < lines.size() ? d.ellipsize(row + "...", room, text) : row,
                    x + PAD, line, soft);
            line += LINE;
        }
    }

    @Override
    protected boolean drawFocus(Draw d, Theme t) {
        // The card is the popover's own visual; the ring adds nothing.
        return true;
    }

    @Override
    public void tick() {
        settle();
        if (visible()) body.tickAll();
    }

    @Override
    public List<String> tooltipAt(double mx, double my) {
        if (!open) return null;
        layout();
        // An empty list rather than null blocks tooltips beneath the card, even when no child has
        // one.
        if (box().contains(mx, my) && !glide.moving() && active()) {
            List<String> inner = body.tooltipAt(mx, my);
            return inner != null ? inner : List.of();
        }
        // A popover that passes clicks lets tooltips beneath show through; otherwise it blocks them.
        return passClicks ? null : List.of();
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
        if (!open) return null;
        layout();
        boolean inside = box().contains(mx, my) && !glide.moving() && active();
        return inside && body.tooltipAt(mx, my) != null ? body.tooltipBox(mx, my, room) : null;
    }

    @Override
    public boolean isOver(double mx, double my) {
        if (!open) return false;
        // Without passClicks the open popover claims the whole screen, not just the card.
        return !passClicks || box().contains(mx, my);
    }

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
        return open ? body.stops() : List.of();
    }

    @Override
    public List<BaseComponent> stops() {
        return open ? List.of(this) : List.of();
    }

    @Override
    protected boolean capturesKeys() {
        return open && body.capturing();
    }

    @Override
    public boolean keyCaptured(KeyPress press) {
        return open && body.rawKey(press);
    }

    @Override
    public boolean keyReleasedCaptured(KeyPress press) {
        return open && body.rawKeyReleased(press);
    }

    @Override
    protected boolean activate() {
        return open && keyPressed(InputKey.ENTER, false);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (!open) return false;
        layout();
        if (box().contains(mx, my)) {
            // Clicks inside the card are always consumed, even when inactive or mid-slide, so
            // nothing beneath reacts.
            if (active() && !glide.moving()) body.mouseClicked(mx, my, button);
            return true;
        }
        // A click on the anchor closes the card and is consumed here.
        if (anchor.contains(mx, my)) {
            BaseComponent.click();
            closeKeeping(true);
            return true;
        }
        // Returning false lets the same click reach what is beneath.
        if (passClicks) {
            closeKeeping(false);
            return false;
        }
        BaseComponent.click();
        closeKeeping(true);
        return true;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Forwarded while visible so a drag begun inside the card still ends.
        return visible() && body.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        return open && active() && body.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        if (!open) return false;
        layout();
        if (box().contains(mx, my)) {
            body.mouseScrolled(mx, my, amount);
            return true;
        }
        // Scrolls outside the card are swallowed unless clicks pass through.
        return !passClicks;
    }

    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        if (!open) return false;
        layout();
        // A capturing child gets every key.
        if (body.capturing()) {
            body.keyPressed(key, shift);
            return true;
        }
        if (key == InputKey.ESCAPE) {
            if (body.overlay() != null) {
                body.closeOverlay();
            } else {
                BaseComponent.click();
                closeKeeping(true);
            }
            return true;
        }
        if (key == InputKey.TAB && body.stops().isEmpty()) {
            // An empty popover has nothing to walk: Tab closes it and moves focus on.
            closeKeeping(true);
            // Not consumed, so the host goes on to move focus.
            return false;
        }
        // An inactive popover swallows the key.
        if (!active()) return true;
        body.keyPressed(key, shift);
        return true;
    }

    @Override
    public boolean charTyped(int codePoint) {
        if (!open) return false;
        // Typing reaches the children only while the popover is active.
        if (active()) body.charTyped(codePoint);
        // Every typed character is consumed while the card is open, even when inactive.
        return true;
    }
}
