package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Glide;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.Insets;
import dev.jalvatia.minuit.Internal;
import dev.jalvatia.minuit.Slide;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.internal.Inspector;
import dev.jalvatia.minuit.internal.Maths;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

/**
 * A titled frame carrying a {@link PanelComponent} as its content, drawn inside a box you move and
 * scale.
 * <p>
 * The body can carry a horizontal tab strip and a one-line banner beneath the title, both placed by
 * the window outside the content canvas; the selected tab's page is the window's live content.
 */
public final class WindowComponent extends BaseComponent implements ItemSource, ItemDropTarget, Inspector.Host {

    /** Where windows persist. The default is process memory. */
    private static volatile LayoutStore layouts = LayoutStore.memory();

    private static final int TITLE = 18;
    private static final int TITLE_COMPACT = 13;
    private static final int PAD = 4;
    private static final int GRIP = 6;
    private static final int STRIP_GAP = 2;
    /** Per wheel step, as a fraction of the content's own (100%) size. */
    private static final float STEP = 0.05f;

    private final String key;
    private PanelComponent content;

    // Chrome placed by the window outside the content canvas: the tab strip, the widget beside it,
    // and the banner.
    private TabsComponent strip;
    private BaseComponent trailing;
    private WindowBanner banner;
    // A control the keyboard has entered; Tab walks into it and out again. Null while the content
    // has focus or the window does not.
    private BaseComponent chromeOn;
    private Slide tabSlide;
    private IntFunction<PanelComponent> pageFor;
    private int shownTab;
    private Glide pageGlide;
    private final int homeX;
    private final int homeY;

    public static LayoutStore layouts() {
        return layouts;
    }

    public static void layouts(LayoutStore store) {
        layouts = store;
    }

    private String title = "";
    private boolean movable = true;
    private boolean resizable = true;
    private boolean titled = true;
    private boolean compact;
    private boolean collapsible;
    private boolean collapsed;
    private boolean savedCollapsed;
    private Runnable onClose;
    private IconArt closeArt;
    private IconArt resetArt;
    private final List<Box> handles = new ArrayList<>();
    private boolean dragAnywhere;
    private int minW;
    private int minH;
    private Box screen;
    /**
     * Offsets from the home position; these, not the absolute position, are persisted.
     */
    private int dx;
    private int dy;
    private float scale = 1.0f;
    private float defaultScale = 1.0f;
    private boolean savedScale;
    private int laidW;
    private int laidH;
    private enum Drag { NONE, MOVE, SCALE }
    private Drag drag = Drag.NONE;
    private double grabX;
    private double grabY;

    /**
     * @param key        stable id for the persisted layout
     * @param content    the window's content
     * @param defaultBox the window's starting box; size comes from content
     */
    public WindowComponent(String key, PanelComponent content, Box defaultBox) {
        super(defaultBox);
        this.key = key;
        this.content = content;
        this.homeX = defaultBox.x();
        this.homeY = defaultBox.y();
        // The default minimum is capped at the content's own size, so small content is never
        // forced to grow past 100%.
        this.minW = Math.min(content.width(), 40);
        this.minH = Math.min(content.height(), 30);
        LayoutStore.Layout saved = layouts.get(key);
        if (saved != null) {
            this.dx = saved.dx();
            this.dy = saved.dy();
            // A non-finite or non-positive saved scale means no scale was saved.
            this.savedScale = Float.isFinite(saved.scale()) && saved.scale() > 0;
            this.scale = savedScale ? saved.scale() : 1.0f;
            this.savedCollapsed = saved.collapsed();
        }
        place();
    }

    /** Title text drawn in the title bar. Default empty. */
    public WindowComponent title(String text) {
        this.title = text;
        return this;
    }

    /** Whether dragging moves the window. Default true. */
    public WindowComponent movable(boolean on) {
        this.movable = on;
        return this;
    }

    /** Whether the window can be scaled by its grip and Ctrl+wheel. Default true. */
    public WindowComponent resizable(boolean on) {
        this.resizable = on;
        place();
        return this;
    }

    /** Whether to draw the title bar. Default true. */
    public WindowComponent titleBar(boolean shown) {
        this.titled = shown;
        // The fold button lives in the title bar, so hiding the bar also unfolds the window.
        this.collapsed &= shown;
        place();
        return this;
    }

    /** An extra content-space box that grabs the window when pressed. */
    public WindowComponent dragHandle(Box contentArea) {
        handles.add(contentArea);
        return this;
    }

    /**
     * Drag the window by any press the content does not take - the content's background too, not
     * just the title and {@link #dragHandle handles}. A press over a control does not drag. Off by
     * default.
     */
    @Incubating
    public WindowComponent dragAnywhere(boolean on) {
        this.dragAnywhere = on;
        return this;
    }

    /**
     * True while the content has a widget under the point that would take the press: an inactive
     * focusable widget, or one of a widget's stops.
     */
    private boolean onControl(double cx, double cy) {
        for (BaseComponent widget : content.widgets()) {
            if (!widget.isOver(cx, cy)) {
                continue;
            }
            if (!widget.active() && widget.takesFocus()) {
                return true;
            }
            for (BaseComponent stop : widget.stops()) {
                if (stop.isOver(cx, cy)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Smaller title bar and buttons. Default false. */
    public WindowComponent compact(boolean on) {
        this.compact = on;
        place();
        return this;
    }

    /** Show an X that runs this callback. Default hides the X. */
    public WindowComponent onClose(Runnable action) {
        this.onClose = action;
        return this;
    }

    /** Whether the title bar offers a fold button. Default false. */
    public WindowComponent collapsible(boolean on) {
        this.collapsible = on;
        // A saved folded state is restored only when the window is both collapsible and titled.
        this.collapsed = on && savedCollapsed && titled;
        place();
        return this;
    }

    public boolean collapsed() {
        return collapsed;
    }

    public void collapse(boolean folded) {
        this.collapsed = folded && titled;
        this.savedCollapsed = collapsed;
        place();
        save();
    }

    /** Horizontal padding added around the content box. */
    public static int chromeWidth() {
        return PAD * 2;
    }

    /** Vertical padding around the content box, given the title-bar decisions. */
    public static int chromeHeight(boolean titleBar, boolean compact) {
        // This excludes the strip and banner rows. Example: titled and not compact gives 18 + 4 =
        // 22; untitled gives 4 + 4 = 8.
        return (titleBar ? (compact ? TITLE_COMPACT : TITLE) : PAD) + PAD;
    }

    /**
     * The minimum body size the window may be scaled down to.
     *
     * @param width  minimum body width
     * @param height minimum body height
     */
    public WindowComponent minSize(int width, int height) {
        this.minW = width;
        this.minH = height;
        place();
        return this;
    }

    /** Confine the window inside these screen bounds and re-clamp now. */
    public WindowComponent within(Box bounds) {
        this.screen = bounds;
        place();
        return this;
    }

    /** The content scale used by reset. */
    @Incubating
    public WindowComponent defaultScale(float scale) {
        this.defaultScale = Float.isFinite(scale) && scale > 0.0f ? scale : 1.0f;
        if (!savedScale) {
            this.scale = defaultScale;
        }
        place();
        return this;
    }

    public float scale() {
        return scale;
    }

    /** Smallest scale the panel may reach. */
    private float minScale() {
        // The minimum keeps the body at least minW by minH and never below a quarter scale.
        // Example: content 200x100 with the defaults 40x30 gives max(0.25, 0.2, 0.3) = 0.3.
        // Content only 30 wide gets minW 30, so it can never shrink below 1.0.
        return Math.max(0.25f, Math.max((float) minW / contentW(), (float) minH / contentH()));
    }

    private int contentW() {
        return Math.max(1, content.width());
    }

    private int contentH() {
        return Math.max(1, content.height());
    }

    /** Largest scale whose panel still fits the screen, so it never scales off-screen. */
    private float maxScale() {
        if (screen == null) {
            return 3.0f;
        }
        float byW = (float) (screen.w() - PAD * 2) / contentW();
        float byH = (float) (screen.h() - top() - PAD) / contentH();
        // The outer max lets minScale win when the screen is too small for it, so the clamp in
        // place() always has a lower bound no greater than its upper bound. Example: a 400x300
        // screen, titled with no strip (top 18), content 200x100: byW = 392/200 = 1.96, byH =
        // 278/100 = 2.78, so the max is 1.96.
        return Math.max(minScale(), Math.min(3.0f, Math.min(byW, byH)));
    }

    private void place() {
        if (!resizable) {
            this.scale = defaultScale;
        }
        // A non-resizable window is pinned to defaultScale first, and is still clamped to the min
        // and max after that.
        this.scale = Maths.clamp(scale, minScale(), maxScale());
        this.laidW = content.width();
        this.laidH = content.height();
        // Example: content 200 wide at scale 1.5 gives 300 + 8 = 308.
        this.w = Math.round(content.width() * scale) + PAD * 2;
        // The body's top edge rides under the strip/banner stack, so the height follows their total.
        this.h = collapsed ? titleH() : top() + Math.round(content.height() * scale) + PAD;
        int left = homeX + dx;
        int top = homeY + dy;
        if (screen != null) {
            // The Math.max keeps the upper bound at or above the lower one, so a window larger
            // than the screen pins to the left and top edges instead of producing an inverted
            // clamp range.
            left = Maths.clamp(left, screen.x(), Math.max(screen.x(), screen.right() - w));
            top = Maths.clamp(top, screen.y(), Math.max(screen.y(), screen.bottom() - h));
            // The clamped position is written back into the offsets so that save() persists where
            // the window actually sits and the next drag starts from there.
            dx = left - homeX;
            dy = top - homeY;
        }
        this.x = left;
        this.y = top;
        placeStrip();
    }

    /** Re-anchor the strip and the trailing row to the live frame after move or resize. */
    private void placeStrip() {
        if (strip == null) {
            return;
        }
        strip.x = x + PAD;
        strip.y = y + titleH() + STRIP_GAP - 1;
        // The trailing row is laid out first so the strip leaves room for its current width.
        if (trailing instanceof WidgetRow row) {
            row.layout();
        }
        // The strip gives up the trailing row's width plus a gap. Example: w 308 with a 60 px row
        // leaves 308 - 8 - 64 = 236.
        strip.w = w - PAD * 2 - (trailing == null ? 0 : trailing.w + PAD);
        strip.h = 20;
        if (trailing != null) {
            trailing.x = x + w - PAD - trailing.w;
            // This centres the trailing row vertically in the strip's 20 px row.
            trailing.y = strip.y + (20 - trailing.h) / 2;
        }
    }

    private void save() {
        // The scale is stored as 0 unless the user chose it by grip or Ctrl+wheel; the constructor
        // reads any non-positive scale as "none saved", so a later defaultScale call still applies
        // on the next load.
        layouts.put(key, new LayoutStore.Layout(dx, dy, savedScale ? scale : 0.0f, collapsed));
    }

    /** Return to the registered position and content scale, then persist it immediately. */
    public void reset() {
        // Clearing savedScale makes later defaultScale calls apply again, and the reset is
        // persisted at once rather than on the next release.
        dx = 0;
        dy = 0;
        scale = defaultScale;
        savedScale = false;
        place();
        save();
    }

    @Override
    @Internal
    public void inspect(Inspector.Walk walk) {
        // The banner and trailing row are placed in screen space; the content is walked at the
        // page's offset and the window's scale.
        if (banner != null) {
            walk.widgets(List.of(banner), 0.0f, 0.0f, 1.0f);
        }
        if (trailing != null) {
            walk.widgets(List.of(trailing), 0.0f, 0.0f, 1.0f);
        }
        walk.widgets(content.widgets(), contentX() + pageOffset(true) * scale,
                contentY() + pageOffset(false) * scale, scale);
    }

    private int contentX() {
        return x + PAD;
    }

    private int titleH() {
        return titled ? (compact ? TITLE_COMPACT : TITLE) : PAD;
    }

    /** Where the content canvas begins below the title bar, strip, and banner. */
    private int top() {
        // Example: titled (18) with a strip (20 + 2) and a banner (20) puts the canvas 60 px below
        // the frame top.
        return bannerTop() + (banner == null ? 0 : 20);
    }

    /** Where the banner row begins: below the title bar and strip. */
    private int bannerTop() {
        return titleH() + (strip == null ? 0 : 20 + STRIP_GAP);
    }

    /** Stretch the banner to the body and anchor it under the strip. */
    private void placeBanner() {
        if (banner != null) {
            banner.x = x + PAD;
            banner.y = y + bannerTop();
            banner.w = w - PAD * 2;
            banner.h = 18;
        }
    }

    private int contentY() {
        return y + top();
    }

    private double inX(double mx) {
        // This is the inverse of the push used in render. Example: contentX 104, scale 2, offset
        // 0, mx 144 gives (144 - 104) / 2 = 20.
        return (mx - contentX()) / scale - pageOffset(true);
    }

    private double inY(double my) {
        return (my - contentY()) / scale - pageOffset(false);
    }

    private Box titleBar() {
        return new Box("title", x, y, w, titleH());
    }

    /** The title button in the given slot, counted right to left. */
    private Box button(int slot) {
        int size = 11;
        int inset = compact ? 1 : 4;
        // Slots count leftward from the right edge in 13 px steps. Example: x 0, w 308, slot 0
        // sits at 308 - 4 - 2 - 13 = 289. Close takes slot 0 when shown, fold the next one, and
        // reset the last.
        return new Box("button", x + w - PAD - 2 - (slot + 1) * (size + 2), y + inset, size, size);
    }

    private int buttons() {
        // The trailing 1 is the reset button, which is always shown.
        return (onClose != null ? 1 : 0) + (collapsible ? 1 : 0) + 1;
    }

    private Box closeBox() {
        return onClose == null ? null : button(0);
    }

    private Box foldBox() {
        return collapsible ? button(onClose != null ? 1 : 0) : null;
    }

    private Box resetBox() {
        return button(buttons() - 1);
    }

    private static boolean over(Box box, double mx, double my) {
        return box != null && box.contains(mx, my);
    }

    /** One frame-rendered title-bar button, or an explicit icon supplied by the caller. */
    private void titleButton(Draw d, Theme theme, Box box, Icon icon, IconArt own, int mx, int my) {
        if (box == null) {
            return;
        }
        Palette p = theme.palette();
        boolean lit = box.contains(mx, my);
        if (lit) {
            Shapes.rounded(d, box.x(), box.y(), box.w(), box.h(), 2, p.raisedHover());
        }
        int color = lit ? p.raisedText() : p.textSoft();
        if (icon == null) {
            // A flat glyph instead of an Icon: a dash while unfolded, a dash with a vertical tick
            // once folded (a "+"), so state still reads.
            int cy = box.y() + box.h() / 2;
            d.fill(box.x() + 2, cy, box.right() - 2, cy + 1, color);
            if (collapsed) {
                d.fill(box.x() + box.w() / 2, box.y() + 2, box.x() + box.w() / 2 + 1,
                        box.bottom() - 2, color);
            }
            return;
        }
        if (own != null) {
            ItemArt.fit(d, p, own, box.x(), box.y(), box.w(), color, true);
        } else {
            IconArt art = theme.mark(icon);
            art.draw(d, box.x() + (box.w() - art.width()) / 2, box.y() + (box.h() - art.height()) / 2, color, 1.0f);
        }
    }

    private Box grip() {
        return new Box("grip", x + w - GRIP, y + h - GRIP, GRIP, GRIP);
    }

    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        relayout();
        Palette p = theme.palette();
        theme.frame().shadow(d, p, x + 2, y + 2, w, h, p.shadow());
        theme.frame().panel(d, p, x, y, w, h);

        if (titled) {
            int inset = compact ? 2 : PAD;
            theme.frame().header(d, p, x + inset, y + inset, w - inset * 2, titleH() - inset - 1);
            // Example: w 308 with three non-compact buttons gives 308 - 8 - 6 - 36 = 258 px for
            // the title.
            int room = w - PAD * 2 - GRIP - buttons() * (compact ? 10 : 12);
            // A theme's own TitleFont is used when the title fits in it; otherwise the text is fitted.
            TitleFont font = compact ? null : theme.frame().titleFont();
            if (font != null && font.width(title) <= room) {
                font.draw(d, title, x + PAD + 3, y + inset + (titleH() - inset - 1 - font.capHeight() + 1) / 2,
                        p.text());
            } else if (compact) {
                // Compact titles are drawn at 0.75 scale, so the room is divided by 0.75 to fill
                // the same screen width. Example: 150 px becomes 200 units.
                d.push(x + inset + 3, y + 3, 0.75f);
                d.textFit(title, 0, 0, (int) (room / 0.75f), p.text());
                d.pop();
            } else {
                d.textFit(title, x + PAD + 3, y + PAD + 3, room, p.text());
            }
            titleButton(d, theme, closeBox(), Icon.CLOSE, closeArt, mx, my);
            titleButton(d, theme, foldBox(), null, null, mx, my);
            titleButton(d, theme, resetBox(), Icon.REFRESH, resetArt, mx, my);
        }
        if (collapsed) {
            return;
        }

        // Content themed apart from the window but sharing its frame follows the window's theme.
        if (content.theme() != null && theme != content.theme()
                && theme.frame() == content.theme().frame()) {
            content.retheme(theme);
        }

        if (strip != null) {
            placeStrip();
            strip.draw(d, theme, mx, my, 1.0f);
            if (trailing != null) {
                trailing.draw(d, theme, mx, my, 1.0f);
            }
        }
        if (banner != null) {
            placeBanner();
            banner.draw(d, theme, mx, my, 1.0f);
        }

        // A sliding page is clipped to the body so it never spills over the strip or the frame edge.
        boolean gliding = pageMoving();
        if (gliding) {
            d.clipChildren(contentX(), contentY(),
                    contentX() + Math.round(contentW() * scale),
                    contentY() + Math.round(contentH() * scale));
        }
        d.push(contentX() + pageOffset(true) * scale, contentY() + pageOffset(false) * scale, scale);
        // Math.floor rather than an int cast: a cast truncates toward zero, which would map a
        // pointer just left of or above the canvas (-0.5) to 0, inside the content.
        content.draw(d, (int) Math.floor(inX(mx)), (int) Math.floor(inY(my)), 1.0f);
        d.pop();
        if (gliding) {
            d.endClipChildren();
        }

        if (resizable) {
            Box g = grip();
            int color = g.contains(mx, my) || drag == Drag.SCALE ? p.raisedHover() : p.frameDark();
            Insets in = theme.frame().panelInsets();
            int r = g.right() - in.right();
            int b = g.bottom() - in.bottom();
            // With GRIP 6, i takes 0, 2 and 4: three dots along the bottom edge and three up the
            // right edge, sharing the corner.
            for (int i = 0; i < GRIP; i += 2) {
                d.fill(r - 1 - i, b - 1, r - i, b, color);
                d.fill(r - 1, b - 1 - i, r, b - i, color);
            }
        }

        // A control the keyboard has entered gets a focus ring unless it draws its own.
        if (!focused()) {
            chromeOn = null;
        }
        BaseComponent on = chromeOn;
        if (on != null && on.visible() && !on.drawFocus(d, theme)) {
            Box b = on.focusBox(theme.frame());
            Shapes.ring(d, b.x() - 2, b.y() - 2, b.w() + 4, b.h() + 4, on.focusCorner(theme.frame()) + 2, p.text());
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (!visible() || !isOver(mx, my)) {
            return false;
        }
        // The title buttons sit over the header, so they answer before the title drag does.
        if (titled && button == 0) {
            if (over(closeBox(), mx, my)) {
                BaseComponent.click();
                // onClose is non-null here, because closeBox() is null without it and over()
                // rejects a null box.
                onClose.run();
                return true;
            }
            if (over(foldBox(), mx, my)) {
                BaseComponent.click();
                collapse(!collapsed);
                return true;
            }
            // The reset button is always present, so resetBox() is never null.
            if (resetBox().contains(mx, my)) {
                BaseComponent.click();
                reset();
                return true;
            }
        }
        // A folded window swallows every click inside its frame; only a left press on the title
        // bar can start a move.
        if (collapsed) {
            if (button == 0 && movable && titleBar().contains(mx, my)) {
                grab(mx, my);
            }
            return true;
        }
        // A click clears keyboard focus from the chrome.
        chromeOn = null;

        // The strip, banner and trailing row belong to the window, so they are offered the click
        // before the content.
        if (strip != null && strip.mouseClicked(mx, my, button)) {
            return true;
        }
        if (banner != null) {
            placeBanner();
            // The banner is placed first so the hit test uses the current frame, even if the
            // window moved since the last render.
            if (banner.isOver(mx, my) && banner.mouseClicked(mx, my, button)) {
                return true;
            }
        }
        if (trailing != null && trailing.visible() && trailing.isOver(mx, my)
                && trailing.mouseClicked(mx, my, button)) {
            return true;
        }
        if (button == 0 && resizable && grip().contains(mx, my)) {
            drag = Drag.SCALE;
            return true;
        }
        if (button == 0 && movable && titled && titleBar().contains(mx, my)) {
            grab(mx, my);
            return true;
        }
        // An untitled window has no bar to hold, so the strip row stands in for it, except over
        // the trailing row.
        if (button == 0 && movable && !titled && strip != null
                && stripRow().contains((int) mx, (int) my)
                && (trailing == null || !trailing.visible() || !trailing.isOver(mx, my))) {
            grab(mx, my);
            return true;
        }
        // The content gets the click first; an unclaimed left press may begin a move. The window
        // takes every click inside its frame.
        if (!content.mouseClicked(inX(mx), inY(my), button) && button == 0 && movable) {
            if (dragAnywhere && !onControl(inX(mx), inY(my))) {
                grab(mx, my);
                return true;
            }
            for (Box handle : handles) {
                // Handles are content-space boxes, so they follow the page offset and the window's
                // scale.
                if (handle.contains((int) Math.floor(inX(mx)), (int) Math.floor(inY(my)))) {
                    grab(mx, my);
                    break;
                }
            }
        }
        return true;
    }

    /** The strip's row: the full width above the body. */
    private Box stripRow() {
        return new Box("strip", x, y, w, top());
    }

    private void grab(double mx, double my) {
        drag = Drag.MOVE;
        // The grab point is kept relative to the frame, so the window does not jump to put its
        // corner under the pointer.
        grabX = mx - x;
        grabY = my - y;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double ddx, double ddy) {
        return switch (drag) {
            case MOVE -> {
                // The offset is kept relative to the home position, because that offset is what
                // gets persisted. place() may clamp it back inside the screen.
                dx = (int) Math.round(mx - grabX) - homeX;
                dy = (int) Math.round(my - grabY) - homeY;
                place();
                yield true;
            }
            case SCALE -> {
                // The scale follows the pointer's distance from the content origin, whichever axis
                // asks for more. Example: a pointer 300 px right of contentX over content 200 wide
                // gives 1.5. place() then clamps the result.
                scale = (float) Math.max((mx - contentX()) / contentW(), (my - contentY()) / contentH());
                savedScale = true;
                place();
                yield true;
            }
            // Drag deltas are divided by the scale so the content receives them in its own units.
            case NONE -> content.mouseDragged(inX(mx), inY(my), button, ddx / scale, ddy / scale);
        };
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // A finished move or scale is persisted once, on release, rather than on every drag step;
        // that release is not passed on to the chrome or the content.
        if (drag != Drag.NONE) {
            drag = Drag.NONE;
            save();
            return true;
        }
        // The strip and banner take their release too.
        if (strip != null) {
            strip.mouseReleased(mx, my, button);
            if (trailing != null) {
                trailing.mouseReleased(mx, my, button);
            }
        }
        if (banner != null) {
            banner.mouseReleased(mx, my, button);
        }
        return content.mouseReleased(inX(mx), inY(my), button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        if (!isOver(mx, my)) {
            return false;
        }
        if (collapsed) {
            return true;
        }
        // Ctrl+wheel scales a resizable window; plain wheel keeps driving scrollable content.
        if (resizable && heldKeys().ctrl() && amount != 0) {
            scale += amount > 0 ? STEP : -STEP;
            savedScale = true;
            place();
            save();
            return true;
        }
        return content.mouseScrolled(inX(mx), inY(my), amount);
    }

    @Override
    protected boolean takesFocus() {
        return true;
    }

    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        // Ctrl+Tab steps between tabs.
        if (strip != null && !collapsed && key == InputKey.TAB && heldKeys().ctrl()) {
            if (stepTab(shift ? -1 : 1)) {
                return true;
            }
        }
        if (collapsed) {
            return false;
        }
        List<BaseComponent> chrome = chromeStops();
        // A stop that has vanished from the current chrome (hidden, disabled or removed) counts as
        // no chrome focus.
        int at = chromeOn == null ? -1 : chrome.indexOf(chromeOn);
        if (at < 0) {
            chromeOn = null;
            // Tab moves into the chrome only once the content's cursor would walk off its end.
            if (key == InputKey.TAB && !chrome.isEmpty() && content.cursorAtEnd(!shift)) {
                content.releaseKeys();
                chromeTo(chrome.get(shift ? chrome.size() - 1 : 0), !shift);
                return true;
            }
            return content.keyPressed(key, shift);
        }
        switch (key) {
            case TAB -> {
                // Walking past either end hands the keys back to the content; if the content
                // refuses them, the walk wraps around. Example: with 3 stops, forward from 2 wraps
                // to 0, and backward from 0 wraps to 2.
                int next = at + (shift ? -1 : 1);
                if (next >= 0 && next < chrome.size()) {
                    chromeTo(chrome.get(next), !shift);
                } else if (content.enterKeys(!shift)) {
                    chromeOn = null;
                } else {
                    chromeTo(chrome.get(Math.floorMod(next, chrome.size())), !shift);
                }
                return true;
            }
            // No wrap here: UP or LEFT at the first stop stays put and is still consumed.
            case LEFT, UP -> { if (at > 0) { chromeTo(chrome.get(at - 1), false); } return true; }
            case RIGHT, DOWN -> {
                if (at < chrome.size() - 1) {
                    chromeTo(chrome.get(at + 1), true);
                } else if (key == InputKey.DOWN && content.enterKeys(true)) {
                    chromeOn = null;
                }
                return true;
            }
            // The stop's own key handling comes first; activate() runs only if the stop did not
            // take the key.
            case ENTER, SPACE -> { return chromeOn.keyPressed(key, shift) || chromeOn.activate(); }
            case ESCAPE -> { chromeOn = null; return content.keyPressed(key, shift); }
            default -> { return chromeOn.keyPressed(key, shift); }
        }
    }

    private void chromeTo(BaseComponent stop, boolean forward) {
        chromeOn = stop;
        stop.enter(forward);
    }

    /**
     * The live controls of the chrome, in their on-screen order - the trailing row, then the
     * banner - each contributing its own visible, active stops.
     */
    private List<BaseComponent> chromeStops() {
        // The strip itself is not a stop here. The trailing row counts only alongside a strip,
        // because only placeStrip lays it out. Both are re-placed first, so the stops' positions
        // match the current frame.
        if (collapsed || (trailing == null && banner == null)) {
            return List.of();
        }
        List<BaseComponent> out = new ArrayList<>();
        if (strip != null && trailing != null && trailing.visible()) {
            placeStrip();
            addStops(out, trailing);
        }
        if (banner != null) {
            placeBanner();
            addStops(out, banner);
        }
        return out;
    }

    private static void addStops(List<BaseComponent> out, BaseComponent widget) {
        for (BaseComponent stop : widget.stops()) {
            if (stop.visible() && stop.active()) {
                out.add(stop);
            }
        }
    }

    @Override
    public boolean charTyped(int codepoint) {
        return !collapsed && content.charTyped(codepoint);
    }

    /** The content's item under the point, when it lies within the body. */
    @Override
    public ItemView itemAt(double mx, double my) {
        // Points above the canvas belong to the title bar, strip or banner, not to the content.
        if (!isOver(mx, my) || collapsed || my < contentY()) {
            return null;
        }
        return ItemSource.under(content, inX(mx), inY(my));
    }

    @Override
    public List<ItemDropTarget.Drop> dropTargets() {
        if (collapsed) {
            return List.of();
        }
        List<ItemDropTarget.Drop> out = new ArrayList<>();
        for (ItemDropTarget.Drop drop : ItemDropTarget.all(content)) {
            Box a = drop.area();
            // Drop areas are carried to screen space through the content origin and scale, and hit
            // points are mapped back the same way.
            out.add(new ItemDropTarget.Drop(
                    new Box(a.name(), contentX() + Math.round(a.x() * scale),
                            contentY() + Math.round(a.y() * scale),
                            Math.round(a.w() * scale), Math.round(a.h() * scale)),
                    drop.hit() == null ? null : (x, y) -> drop.hit().at(
                            Math.round((x - contentX()) / scale),
                            Math.round((y - contentY()) / scale)),
                    drop.fits(), drop.accept()));
        }
        return out;
    }

    @Override
    public List<String> tooltipAt(double mx, double my) {
        if (!isOver(mx, my)) {
            return null;
        }
        // The window's own chrome answers before the content.
        if (strip != null && !collapsed) {
            List<String> tip = strip.tooltipAt(mx, my);
            if (tip != null) {
                return tip;
            }
            if (trailing != null && trailing.visible() && trailing.isOver(mx, my)) {
                List<String> own = trailing.tooltipAt(mx, my);
                if (own != null) {
                    return own;
                }
            }
        }
        if (banner != null && !collapsed && banner.isOver(mx, my)) {
            List<String> own = banner.tooltipAt(mx, my);
            if (own != null) {
                return own;
            }
        }
        // Content tooltips are suppressed while a page slides, since the content is moving under
        // the pointer.
        if (!collapsed && my >= contentY() && !pageMoving()) {
            List<String> inner = content.tooltipAt(inX(mx), inY(my));
            if (inner != null) {
                return inner;
            }
        }
        return super.tooltipAt(mx, my);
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
        if (!isOver(mx, my)) {
            return null;
        }
        // The widget that owns the tooltip reports its own rectangle.
        if (strip != null && !collapsed) {
            if (strip.tooltipAt(mx, my) != null) {
                return strip.tooltipBox(mx, my, room);
            }
            if (trailing != null && trailing.visible() && trailing.isOver(mx, my)
                    && trailing.tooltipAt(mx, my) != null) {
                return trailing.tooltipBox(mx, my, room);
            }
        }
        if (banner != null && !collapsed && banner.isOver(mx, my)
                && banner.tooltipAt(mx, my) != null) {
            return banner.tooltipBox(mx, my, room);
        }
        if (!collapsed && my >= contentY() && !pageMoving()) {
            double ix = inX(mx);
            double iy = inY(my);
            if (content.tooltipAt(ix, iy) != null) {
                // The inner box is in content space; carry it to the window's offset and scale.
                Box inner = content.tooltipBox(ix, iy, room);
                // This is the same offset and scale that render pushes, so the box lines up with
                // what is drawn.
                return inner == null ? null
                        : inner.drawnAt(contentX() + pageOffset(true) * scale,
                                contentY() + pageOffset(false) * scale, scale);
            }
        }
        return null;
    }

    @Override
    public void tick() {
        content.tickAll();
        if (trailing != null) {
            trailing.tick();
        }
        if (banner != null) {
            banner.tick();
        }
        // This picks up content that changed size between frames.
        relayout();
    }

    /**
     * Show {@code next} in the content area, replacing the live one.
     *
     * <p>{@code from} is the direction the incoming page slides from. Null swaps instantly.
     */
    @Incubating
    public WindowComponent page(PanelComponent next, Slide from) {
        // Null, or the page already shown, leaves everything untouched, including the running
        // slide.
        if (next == null || next == content) {
            return this;
        }
        PanelComponent old = content;
        // The outgoing page closes its overlay and is told it is closing before the new one takes
        // over.
        old.closeOverlay();
        old.closingAll();
        this.content = next;
        if (from == null) {
            this.pageGlide = null;
        } else {
            this.pageGlide = new Glide(from, 170);
            pageGlide.replay();
        }
        // place() refits the frame to the new page's size.
        place();
        return this;
    }

    /**
     * A horizontal tab strip under the title whose selection swaps the content page.
     *
     * @param page builds the page for a selected tab
     */
    @Incubating
    public TabsComponent tabs(List<String> labels, int index, IntFunction<PanelComponent> page) {
        this.pageFor = page;
        this.shownTab = index;
        // The box is a placeholder; place() runs placeStrip, which sets the real geometry.
        this.strip = new TabsComponent(new Box("tabs", 0, 0, 10, 20), labels, index, this::tabChosen);
        place();
        return strip;
    }

    /** Slide the replaced page between tabs. */
    @Incubating
    public WindowComponent tabSlide(Slide slide) {
        this.tabSlide = slide;
        return this;
    }

    /** A widget on the strip's own row, to its right; null removes it. */
    @Incubating
    public WindowComponent tabTrailing(BaseComponent widget) {
        this.trailing = widget;
        place();
        return this;
    }

    /**
     * Several widgets on the strip's row, to its right. No widgets means no row.
     */
    @Incubating
    public WindowComponent tabTrailingRow(BaseComponent... widgets) {
        return tabTrailing(widgets.length == 0 ? null : new WidgetRow(List.of(widgets)));
    }

    /**
     * A one-line banner between the tabs and the page. A null text means no banner and gives the
     * room back.
     *
     * @param variant what styles the banner
     * @param text    the message
     * @param buttons optional buttons for the banner
     */
    @Incubating
    public WindowComponent banner(AlertComponent.Variant variant, String text, ButtonComponent... buttons) {
        this.banner = text == null ? null : new WindowBanner(variant, text, buttons);
        place();
        return this;
    }

    /** Overrides the banner title colour. */
    @Incubating
    public WindowComponent bannerTitleColour(int argb) {
        if (banner != null) {
            banner.titleColour = argb;
        }
        return this;
    }

    /** Sets the icon drawn in the banner. */
    @Incubating
    public WindowComponent bannerIcon(IconArt icon) {
        if (banner != null) {
            this.banner.icon = icon;
        }
        return this;
    }

    /** Whether a banner is currently carried. */
    @Incubating
    public boolean hasBanner() {
        return banner != null;
    }

    private void tabChosen(int tab) {
        // Slide with the direction you chose: a later tab arrives from the right. NONE is the one
        // value that means "swap instantly".
        Slide from = tabSlide == Slide.NONE ? null : (tab > shownTab ? Slide.RIGHT : Slide.LEFT);
        shownTab = tab;
        page(pageFor.apply(tab), from);
    }

    /** Move {@code dir} tabs from the current one, skipping disabled and hidden tabs. */
    private boolean stepTab(int dir) {
        int count = strip.count();
        // Starting at 1 and stopping before count visits every other tab exactly once and never
        // reselects the current one. Example: count 4, index 3, dir 1 tries 0, 1, 2.
        for (int i = 1; i < count; i++) {
            int tab = Math.floorMod(strip.index() + dir * i, count);
            if (strip.isDisabled(tab) || strip.isHidden(tab)) {
                continue;
            }
            strip.select(tab);
            tabChosen(tab);
            return true;
        }
        return false;
    }

    private boolean pageMoving() {
        return pageGlide != null && pageGlide.moving();
    }

    /** The page's current slide offset in content units, along x when {@code xAxis}, else along y. */
    private float pageOffset(boolean xAxis) {
        if (pageGlide == null) {
            return 0.0f;
        }
        // The slide distance is 12% of the content's size. Example: content 200 wide passes 24
        // units.
        return xAxis ? pageGlide.offsetX(contentW() * 0.12f) : pageGlide.offsetY(contentH() * 0.12f);
    }

    /** Closes the content's overlay and tells the content it is closing. */
    @Incubating
    public void closing() {
        content.closeOverlay();
        content.closingAll();
    }

    @Override
    protected void panelClosed() {
        closing();
    }

    /** Re-fit the shell when the content's natural size changed under a live window. */
    private void relayout() {
        // laidW and laidH hold the content size the frame was last fitted to.
        if (content.width() != laidW || content.height() != laidH) {
            place();
        }
    }
}
