package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.draw.AsyncImage;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.Picture;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

/**
 * A modal gallery. It shows one picture at a time, with a counter, previous and next controls,
 * keyboard and wheel navigation, and zoom and panning from {@link PictureComponent}. It is added
 * to a panel like any other widget. Until {@link #open} runs, it draws nothing.
 *
 * <p>While open it paints above the panel's other widgets, takes focus, and answers every input
 * itself. It closes on:</p>
 *
 * <ul>
 *   <li>{@code Esc};</li>
 *   <li>a click on the dimmed backdrop, when {@link #closeOnBackdrop} is on (the default);</li>
 *   <li>a click on the close button, or a call to {@link #close}.</li>
 * </ul>
 *
 * <p>The previous and next controls appear only when there is somewhere to go.</p>
 *
 * <p>The hover tooltip over the open picture repeats its {@code alt} text, except while zoomed.</p>
 */
public final class LightboxComponent extends BaseComponent {

    // ---- geometry (design px) ----

    /** The bar across the top edge holding the counter and the close button. */
    private static final int BAR_H = 20;
    /** In the wide layout, the margin on each side that holds the arrows. */
    private static final int SIDE = 26;
    /** Below this width the arrows sit over the picture's edges instead. */
    private static final int NARROW = 220;
    private static final int ARROW_W = 20;
    private static final int ARROW_H = 32;
    private static final int CLOSE = 16;
    private static final int LINE = 10;
    private static final int FONT_H = 8;

    // ---- motion (ms) ----

    private static final int OPEN_MS = 160;
    private static final int CHANGE_MS = 120;

    /** The backdrop's alpha when fully shown. */
    private static final int DIM_ALPHA = 232;
    private static final int INK = 0xFFFFFFFF;
    private static final int INK_SOFT = 0xFFC8C8CC;

    // ---- held targets ----

    private static final int NONE = 0, PREV = 1, NEXT = 2, CLOSE_PART = 3, PICTURE = 4;

    private final PictureComponent viewer;
    /**
     * Starts at 0 so the viewer is hidden until open runs its fade-in.
     */
    private final SurfaceLook.Tween shown = new SurfaceLook.Tween(OPEN_MS, 0f);
    /**
     * Starts at 1, meaning no crossfade is running.
     */
    private final SurfaceLook.Tween change = new SurfaceLook.Tween(CHANGE_MS, 1f);
    /**
     * The slide being faded out during a crossfade, or null when none is running; it is cleared
     * once the crossfade ends.
     */
    private Picture before;

    private List<Picture> pictures = List.of();
    private boolean loop;
    private boolean closeOnBackdrop = true;
    private IntConsumer onChange;
    private Runnable onClose;

    private PanelComponent host;
    /** What held focus in the panel when this opened; focus returns to it on close. */
    private BaseComponent focusBefore;
    private boolean open;
    private int index;

    private int held = NONE;
    private List<String> captionLines = List.of();

    /**
     * An empty viewer of the given box. It stays hidden until {@link #open}.
     */
    public LightboxComponent(Box box) {
        super(box);
        visible(false);
        viewer = new PictureComponent(new Box("picture", 0, 0, 0, 0), null)
                .zoomable(true).caption(false).framed(false);
    }

    // ---- the pictures and the navigation (fluent) ----

    public LightboxComponent pictures(List<Picture> pictures) {
        // The list is copied, so later changes to the caller's list do not reach the viewer, and
        // null counts as empty.
        this.pictures = pictures == null ? List.of() : List.copyOf(pictures);
        // Keeps the index in range when the list shrinks; an empty list leaves it at 0.
        if (index >= this.pictures.size()) index = Math.max(0, this.pictures.size() - 1);
        // The old slide must not crossfade into a new set.
        before = null;
        viewer.picture(current());
        return this;
    }

    public List<Picture> pictures() {
        return pictures;
    }

    public LightboxComponent loop(boolean loop) {
        this.loop = loop;
        return this;
    }

    public LightboxComponent closeOnBackdrop(boolean closeOnBackdrop) {
        this.closeOnBackdrop = closeOnBackdrop;
        return this;
    }

    public LightboxComponent onChange(IntConsumer onChange) {
        this.onChange = onChange;
        return this;
    }

    public LightboxComponent onClose(Runnable onClose) {
        this.onClose = onClose;
        return this;
    }

    public int index() {
        return index;
    }

    /** The number of pictures. */
    public int count() {
        return pictures.size();
    }

    public boolean isOpen() {
        return open;
    }

    public PictureComponent viewer() {
        return viewer;
    }

    /** The counter's text - "2 / 5", or the empty string when there is nothing to count. */
    public String counter() {
        return pictures.isEmpty() ? "" : (index + 1) + " / " + pictures.size();
    }

    /** The area the picture is drawn in. */
    Box pictureArea() {
        return viewer.box();
    }

    /** The previous (or next) control's area. */
    Box arrowBox(boolean next) {
        Box area = viewer.box();
        int top = area.y() + (area.h() - ARROW_H) / 2;
        if (narrow()) {
            return new Box(next ? "next" : "prev", next ? area.right() - ARROW_W - 2 : area.x() + 2,
                    top, ARROW_W, ARROW_H);
        }
        // In the wide layout each arrow sits 3 px into its 26 px margin; 3 + 20 leaves 3 px before
        // the picture area.
        return new Box(next ? "next" : "prev", next ? x + w - SIDE + 3 : x + 3, top, ARROW_W, ARROW_H);
    }

    /** The close button's area. */
    Box closeBox() {
        return new Box("close", x + w - CLOSE - 2, y + 2, CLOSE, CLOSE);
    }

    // ---- opening and closing ----

    /**
     * Opens the viewer showing {@code startIndex}, moves focus into it, and remembers what held
     * focus so it can be handed back on close. The viewer must already be in {@code host} and come
     * after every widget other than dialogs and viewers; otherwise this throws
     * {@link IllegalStateException}.
     *
     * @param host         the panel holding this viewer
     * @param startIndex   the slide to show; clamped into range
     */
    public void open(PanelComponent host, int startIndex) {
        List<BaseComponent> all = host.widgets();
        int at = all.indexOf(this);
        if (at < 0) throw new IllegalStateException("Add the viewer to the panel before opening it");
        // Only dialogs and other viewers may follow this viewer in the panel's list.
        for (int i = at + 1; i < all.size(); i++) {
            if (!(all.get(i) instanceof DialogComponent) && !(all.get(i) instanceof LightboxComponent)) {
                throw new IllegalStateException("A viewer must come after every other widget of its panel");
            }
        }
        // A second open while already open keeps the first saved holder, so focus still returns to
        // what held it before.
        if (!open) {
            BaseComponent holder = host.focus();
            // If this viewer already held focus, nothing is saved, so close does not hand focus
            // back to itself.
            focusBefore = holder == this ? null : holder;
        }
        host.closeOverlay();
        this.host = host;
        this.open = true;
        visible(true);
        held = NONE;
        // Clamped into range: with 5 pictures, 9 becomes 4 and -3 becomes 0.
        index = pictures.isEmpty() ? 0 : Math.max(0, Math.min(pictures.size() - 1, startIndex));
        before = null;
        viewer.picture(current());
        viewer.resetZoom();
        // Opening never crossfades from an earlier slide.
        change.snap(1f);
        if (reducedMotion()) shown.snap(1f);
        else {
            // The fade-in restarts from fully hidden on every open.
            shown.snap(0f);
            shown.go(1f);
        }
        host.focus(this);
    }

    /** Closes and hands focus back to what held it when this opened. */
    public void close() {
        if (!open) return;
        open = false;
        visible(false);
        held = NONE;
        // There is no fade-out; the backdrop disappears at once.
        shown.snap(0f);
        // focusBefore may be null when this viewer held focus on open.
        if (host != null) host.focus(focusBefore);
        focusBefore = null;
        // Runs after the state is cleared, so the callback already sees isOpen() as false.
        if (onClose != null) onClose.run();
    }

    /**
     * Moves to slide {@code i} - wrapped with {@link #loop}. A real move crossfades and
     * announces itself ({@code onChange}); the same slide, or a place off the ends, changes nothing
     * and announces nothing.
     */
    public void show(int i) {
        if (pictures.isEmpty()) return;
        // With loop on, the index wraps: with 5 pictures, -1 becomes 4 and 5 becomes 0. Without
        // loop, out-of-range values are rejected below.
        int to = loop ? Math.floorMod(i, pictures.size()) : i;
        if (to < 0 || to >= pictures.size() || to == index) return;
        // Captured before the index moves so the old slide can fade out.
        before = current();
        index = to;
        viewer.picture(current());
        // While closed, or with reduced motion, the change is instant and no old slide is kept.
        if (reducedMotion() || !open) {
            change.snap(1f);
            before = null;
        } else {
            change.snap(0f);
            change.go(1f);
        }
        // Fires even while closed, as long as the slide really changed.
        if (onChange != null) onChange.accept(index);
    }

    public void next() {
        show(index + 1);
    }

    public void previous() {
        show(index - 1);
    }

    private boolean hasPrev() {
        // A single picture shows no arrows, even with loop on.
        return pictures.size() > 1 && (loop || index > 0);
    }

    private boolean hasNext() {
        return pictures.size() > 1 && (loop || index < pictures.size() - 1);
    }

    /**
     * The current slide in the form it is shown in, or {@code null} when there are no pictures.
     */
    private Picture current() {
        if (pictures.isEmpty()) return null;
        return shownForm(pictures.get(index));
    }

    private static Picture shownForm(Picture p) {
        Picture big = p.largest();
        // Pictures with art scale by whole multiples; anything else is fit inside the area.
        Picture.Fit fit = (big.art() != null) ? Picture.Fit.INTEGER : Picture.Fit.CONTAIN;
        return big.fit(fit).letterbox(0).caption(p.caption()).alt(p.alt());
    }

    // ---- geometry of this frame ----

    private boolean narrow() {
        return w < NARROW;
    }

    /**
     * Places the picture area and wraps the caption for the current box - called from rendering
     * and from mouse-down and tick for hit testing. {@code d} may be {@code null} outside rendering.
     */
    private void layout(Draw d) {
        Picture pic = pictures.isEmpty() ? null : pictures.get(index);
        String caption = pic == null ? "" : pic.caption();
        // The caption gets 8 px of margin per side and never less than 10 px: a width of 200 gives
        // 184.
        int textW = Math.max(10, w - 2 * 8);
        List<String> lines = caption.isEmpty() ? List.of()
                : (d == null ? TextMeasure.wrapAll(caption, textW) : d.wrapAll(caption, textW));
        // A narrow or short viewer gets one caption line; otherwise it gets two.
        int max = (narrow() || h < 160) ? 1 : 2;
        if (lines.size() > max) {
            List<String> cut = new java.util.ArrayList<>(lines.subList(0, max));
            // The last kept line is marked as cut. Without a Draw, as in hit testing, the raw
            // "..." text stays.
            String last = cut.get(max - 1) + "...";
            cut.set(max - 1, d == null ? last : d.ellipsize(last, textW, caption));
            lines = cut;
        }
        captionLines = lines;
        // The caption lines take room below the picture area.
        int bottom = lines.isEmpty() ? 6 : lines.size() * LINE + 6;
        int side = narrow() ? 4 : SIDE;
        // For a 300 x 200 wide viewer with two caption lines, the area is 248 x 154 at (x + 26, y
        // + 20). Sizes never go negative.
        viewer.place(x + side, y + BAR_H, Math.max(0, w - 2 * side), Math.max(0, h - BAR_H - bottom));
        // Re-point the viewer when the shown form's texture has changed.
        Picture now = current();
        // The viewer is only re-pointed when both forms carry texture ids that differ.
        if (now != null && viewer.picture() != null && now.textureId() != null
                && !now.textureId().equals(viewer.picture().textureId())) {
            viewer.picture(now);
        }
    }

    // ---- paint ----

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        if (!open) return;
        layout(d);
        if (host != null && host.focus() != this) host.focus(this); // keep focus while open
        Palette p = t.palette();
        // Clamped so the alpha math below stays within 0..255.
        float unit = Math.max(0f, Math.min(1f, shown.value()));

        // The backdrop: the theme's shadow colour when it is dark enough, otherwise a near-black.
        int back = Shapes.luminance(p.shadow() | 0xFF000000) < 0.2 ? (p.shadow() & 0x00FFFFFF) : 0x00101012;
        d.nextLayer();
        d.fill(x, y, x + w, y + h, (Math.round(DIM_ALPHA * unit) << 24) | back);

        // Everything after this draws above the backdrop.
        d.nextLayer();

        // While a change runs, the previous slide fades out under the new one.
        Box area = viewer.box();
        float cross = change.value();
        // A crossfade draws the old slide only while the change value is below 1.
        boolean moving = before != null && cross < 1f;
        if (moving) {
            PictureLook.paint(d, t, before, area.x(), area.y(), area.w(), area.h(), null, true, unit);
        } else {
            before = null;
        }
        if (viewer.picture() != null) {
            // The new slide's alpha is the fade-in times the crossfade.
            float a = unit * (moving ? cross : 1f);
            // Only a fully opaque slide is drawn through the viewer itself; partial alphas go
            // through a plain paint.
            if (a >= 1f) viewer.draw(d, t, mx, my, delta);
            else PictureLook.paint(d, t, viewer.picture(), area.x(), area.y(), area.w(), area.h(), null, true, a);
        }
        // The controls and the caption appear once the fade-in is halfway.
        if (unit < 0.5f) return;
        int part = partAt(mx, my);

        drawBar(d, t, part);
        drawArrows(d, t, part);

        // The caption lines end 3 px above the bottom edge.
        int ty = y + h - captionLines.size() * LINE - 3;
        for (String line : captionLines) {
            // Centred; the +1 rounds an odd leftover width to the right.
            d.text(line, x + (w - d.width(line) + 1) / 2, ty, INK);
            ty += LINE;
        }
    }

    private void drawBar(Draw d, Theme t, int part) {
        if (!pictures.isEmpty()) {
            // Works out to 7 px below the top edge.
            d.text(counter(), x + 6, y + 6 + FONT_H - 7, INK_SOFT);
        }
        Box c = closeBox();
        if (part == CLOSE_PART) {
            t.frame().raised(d, t.palette(), c.x(), c.y(), c.w(), c.h(),
                    held == CLOSE_PART ? 0x50FFFFFF : 0x30FFFFFF, Shapes.Relief.FLAT);
        }
        IconArt mark = t.mark(Icon.CLOSE);
        mark.draw(d, c.x() + (c.w() - mark.width()) / 2, c.y() + (c.h() - mark.height()) / 2, INK, 1f);
    }

    private void drawArrows(Draw d, Theme t, int part) {
        for (int i = 0; i < 2; i++) {
            boolean next = i == 1;
            if (next ? !hasNext() : !hasPrev()) continue;
            Box b = arrowBox(next);
            int over = next ? NEXT : PREV;
            // A hovered arrow brightens and brightens further while pressed. Resting arrows are
            // darker in the narrow layout, where they sit over the picture.
            int face = part == over
                    ? (held == over ? 0x50FFFFFF : 0x30FFFFFF)
                    : (narrow() ? 0x80000000 : 0x40000000);
            t.frame().raised(d, t.palette(), b.x(), b.y(), b.w(), b.h(), face, Shapes.Relief.FLAT);
            IconArt mark = t.mark(next ? Icon.NEXT : Icon.PREV);
            mark.draw(d, b.x() + (b.w() - mark.width()) / 2, b.y() + (b.h() - mark.height()) / 2, INK, 1f);
        }
    }

    /** What is under a point: the controls outrank the picture area that lies under them. */
    private int partAt(double mx, double my) {
        // Checked in this order, so the close button wins over an arrow, and both win over the
        // picture area.
        if (closeBox().contains(mx, my)) return CLOSE_PART;
        if (hasPrev() && arrowBox(false).contains(mx, my)) return PREV;
        if (hasNext() && arrowBox(true).contains(mx, my)) return NEXT;
        return viewer.box().contains(mx, my) ? PICTURE : NONE;
    }

    /** Whether a point belongs to the picture's own gestures: while zoomed, the whole picture area;
     *  otherwise the placed picture, or the whole area while the image is not ready. */
    private boolean overPicture(double mx, double my) {
        Picture pic = viewer.picture();
        if (pic == null || !viewer.box().contains(mx, my)) return false;
        if (viewer.zoomed()) return true;
        Box area = viewer.box();
        Box placed = pic.placed(area.x(), area.y(), area.w(), area.h(), 1);
        // Until the image is READY its placed rect is unknown, so the whole area counts.
        return pic.state() != AsyncImage.State.READY || placed.contains(mx, my);
    }

    // ---- models ----

    @Override
    public boolean isOver(double mx, double my) {
        // While open, all hover belongs to the lightbox.
        return open;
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
    public List<BaseComponent> stops() {
        return open ? List.of(this) : List.of();
    }

    @Override
    protected boolean drawFocus(Draw d, Theme t) {
        return true; // no focus ring of its own
    }

    @Override
    public List<String> tooltipAt(double mx, double my) {
        if (!open) return null;
        // Only the picture's alt answers, and not while zoomed.
        if (overPicture(mx, my) && viewer.picture() != null && !viewer.picture().alt().isEmpty()
                && !viewer.zoomed()) {
            return List.of(viewer.picture().alt());
        }
        return List.of();
    }

    // ---- interaction ----

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (!open) return false;
        layout(null); // hit testing uses the current layout
        int part = partAt(mx, my);
        // Only a left press on a control is held; the action waits for the release.
        if (button == 0 && (part == CLOSE_PART || part == PREV || part == NEXT)) {
            held = part;
            return true;
        }
        // A press on the picture goes to the viewer; a press on the backdrop may close on release.
        if (overPicture(mx, my)) {
            viewer.focused(true);
            viewer.mouseClicked(mx, my, button);
        } else if (button == 0) {
            // With closeOnBackdrop off, a backdrop press holds nothing, so the release does
            // nothing.
            held = closeOnBackdrop ? 13 : NONE; // 13: the backdrop, outside the part codes
        }
        return true;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (!open) return false;
        int was = held;
        // Cleared before acting, so close or a slide change never sees a stale hold.
        held = NONE;
        // The viewer always gets the release so a drag it started can end.
        viewer.mouseReleased(mx, my, button);
        int part = partAt(mx, my);
        // An action fires only when press and release land on the same part. A backdrop release
        // must also avoid the picture and the arrows.
        if ((was == CLOSE_PART && part == CLOSE_PART)
                || (was == 13 && !overPicture(mx, my) && part != PREV && part != NEXT)) {
            click();
            close();
        } else if (was == PREV && part == PREV) {
            click();
            previous();
        } else if (was == NEXT && part == NEXT) {
            click();
            next();
        }
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (!open) return false;
        viewer.mouseDragged(mx, my, button, dx, dy);
        return true;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        if (!open) return false;
        // Shift with the wheel changes slides: a positive amount goes back and a negative one goes
        // forward.
        if (heldKeys() != null && heldKeys().shift()) {
            if (amount > 0) previous();
            else if (amount < 0) next();
        } else if (viewer.box().contains(mx, my)) {
            viewer.mouseScrolled(mx, my, amount);
        }
        return true; // nothing scrolls under a modal
    }

    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        if (!open) return false;
        viewer.focused(true); // the viewer acts as focused while the lightbox is
        switch (key) {
            case ESCAPE -> { click(); close(); }
            case LEFT, RIGHT -> {
                // Zoomed, the keys go to the viewer; unzoomed, they change slides.
                if (viewer.zoomed()) viewer.keyPressed(key, shift);
                else if (key == InputKey.LEFT) previous();
                else next();
            }
            case UP, DOWN -> viewer.keyPressed(key, shift);
            // Home first undoes a zoom; only an unzoomed Home goes to the first slide.
            case HOME -> { if (viewer.zoomed()) viewer.resetZoom(); else show(0); }
            // With no pictures this does nothing, because show returns early on an empty list.
            case END -> show(pictures.size() - 1);
            default -> { }
        }
        return true;
    }

    @Override
    public boolean charTyped(int codePoint) {
        if (!open) return false;
        viewer.focused(true);
        viewer.charTyped(codePoint);
        return true;
    }

    @Override
    public void tick() {
        // Keeps the layout current between frames.
        if (open && viewer.picture() != null) layout(null);
    }
}
