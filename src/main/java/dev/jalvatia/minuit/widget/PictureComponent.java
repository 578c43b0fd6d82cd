package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.draw.AsyncImage;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Picture;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.internal.Fmt;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

/**
 * A picture in a box, with an optional caption strip, frame and click handler.
 *
 * <p><b>Zoom.</b> A picture opts in with {@code .zoomable(true)}. It then zooms with the wheel
 * (about the cursor), with {@code + = - 0} and by double-click, and pans by dragging or with the
 * arrow keys while zoomed. The view center is kept as a source fraction and clamped so the image
 * covers its frame, or centered when it all fits.
 */

public class PictureComponent extends BaseComponent {

    private static final int CAPTION_GAP = 3;
    private static final int LINE = 10;
    private static final int FONT_H = 8;

    private static final float WHEEL_STEP = 1.25f;
    private static final float KEY_STEP = 1.5f;
    private static final float PAN_STEP = 0.1f;
    private static final int ZOOM_MS = 140;
    private static final int DOUBLE_MS = 350;
    private static final int DRAG_START = 3;
    private static final int HOVER_WASH = 24;
    private static final int HELD_WASH = 48;

    private Picture picture;

    private boolean captionShown = true;
    private boolean framed = true;
    private boolean zoomable;
    private float maxZoom;
    private int outside;
    private Runnable onClick;

    private final PictureLook.View view = new PictureLook.View();
    private final SurfaceLook.Tween zoomNow = new SurfaceLook.Tween(ZOOM_MS, 1f);
    private final SurfaceLook.Tween cxNow = new SurfaceLook.Tween(ZOOM_MS, 0.5f);
    private final SurfaceLook.Tween cyNow = new SurfaceLook.Tween(ZOOM_MS, 0.5f);
    private int gs = 2;

    private boolean holding;
    private boolean dragged;
    private double pressX;
    private double pressY;
    /**
     * Half of Long.MIN_VALUE, so that now - lastClick cannot overflow and the first release is
     * never taken as the second half of a double-click.
     */
    private long lastClick = Long.MIN_VALUE >> 1;
    private boolean captionCut;

    public PictureComponent(final Box box, final Picture picture) {
        super(box);
        this.picture = picture;
    }

    public PictureComponent picture(final Picture picture) {
        // Identity compare: setting the same picture keeps the current zoom. A new one resets it
        // without easing.
        if (picture != this.picture) {
            this.picture = picture;
            resetZoom(false);
        }
        return this;
    }

    public Picture picture() { return picture; }

    public PictureComponent caption(final boolean shown) { this.captionShown = shown; return this; }

    public PictureComponent framed(final boolean framed) { this.framed = framed; return this; }

    public PictureComponent outside(final int argb) { this.outside = argb; return this; }

    public PictureComponent zoomable(final boolean zoomable) {
        this.zoomable = zoomable;
        if (!zoomable) resetZoom(false);
        return this;
    }

    public PictureComponent maxZoom(final float maxZoom) {
        // Negative values become 0, which selects the derived limit.
        this.maxZoom = Math.max(0f, maxZoom);
        return this;
    }

    /** A click handler: the picture acts as a button and becomes focusable. */
    public PictureComponent onClick(final Runnable onClick) {
        this.onClick = onClick;
        return this;
    }

    @Override public PictureComponent active(final boolean active) {
        super.active(active);
        return this;
    }

    @Override public PictureComponent tooltip(final String... lines) {
        super.tooltip(lines);
        return this;
    }

    // ----------------------------- zoom ---------------------------------------------------------

    public float zoom() { return zoomNow.target(); }

    public float centerX() { return cxNow.target(); }

    public float centerY() { return cyNow.target(); }

    public boolean zoomed() { return zoom() > 1.001f; }

    /** The zoom allowed right now: explicit, or derived from the source's fit scale. */
    private float maxZoomNow() {
        // An explicit limit below 1 still allows 1x. A limit of 0 means the derived limit below.
        if (maxZoom > 0f) return Math.max(1f, maxZoom);
        // by default four times the source's native size, but never less than 2x
        return Math.max(2f, 4f / fitScale());
    }

    public void zoomTo(final float zoom, final float centerX, final float centerY) {
        final float z = Math.max(1f, Math.min(maxZoomNow(), zoom));
        go(z, keepIn(centerX, z, true), keepIn(centerY, z, false), true);
    }

    public void resetZoom() { resetZoom(true); }

    private void resetZoom(final boolean ease) {
        go(1f, 0.5f, 0.5f, ease);
    }

    private void go(final float z, final float cx, final float cy, final boolean ease) {
        // Under reduced motion every change snaps.
        if (ease && !reducedMotion()) {
            zoomNow.go(z);
            cxNow.go(cx);
            cyNow.go(cy);
        } else {
            zoomNow.snap(z);
            cxNow.snap(cx);
            cyNow.snap(cy);
        }
    }

    // ----------------------------- mapping ------------------------------------------------------

    /** The caption strip's height, or 0 when there is no room or nothing worth writing. */
    private int captionH() {
        final int need = CAPTION_GAP + FONT_H;
        // 23 rows leaves at least 12 for the picture after the 11-row strip.
        return captionShown && picture != null && !picture.caption().isEmpty() && h >= 23
                ? need : 0;
    }

    Box pictureBox() { return new Box("picture", x, y, w, Math.max(0, h - captionH())); }

    /** The fit scale in SCREEN pixels. */
    private float fitScale() {
        final Box b = pictureBox();
        final float[] s = picture == null ? null
                : PictureLook.fitScale(picture, b.w() * gs, b.h() * gs, gs);
        return s == null ? 1f : Math.min(s[0], s[1]);
    }

    /** How many SCREEN pixels the source's width (or height) spans at {@code z}. */
    private float drawn(final float z, final boolean across) {
        if (picture == null) return 0f;
        final Box b = pictureBox();
        final float[] s = PictureLook.fitScale(picture, b.w() * gs, b.h() * gs, gs);
        if (s == null) return 0f;
        return (across ? picture.sourceWidth() * s[0] : picture.sourceHeight() * s[1]) * z;
    }

    /** The clamp: center pinned so the image covers its frame, or centered when it all fits. */
    private float keepIn(final float c, final float z, final boolean across) {
        final Box b = pictureBox();
        final float size = drawn(z, across);
        final float room = (across ? b.w() : b.h()) * gs;
        // The image fits this axis, so it is centered. An empty or unloaded image (size 0) is
        // centered too.
        if (size <= room || size <= 0f) return 0.5f;
        // Half the visible span as a source fraction. With room 200 and size 800, half is 0.125,
        // so the center stays within [0.125, 0.875].
        final float half = room / 2f / size;
        return Math.max(half, Math.min(1f - half, c));
    }

    // ----------------------------- paint --------------------------------------------------------

    @Override protected void render(final Draw d, final Theme t, final int mx, final int my,
            final boolean hovered) {
        // Cached for the input handlers, which use the scale from the last paint. Before the first
        // paint it is 2.
        gs = Math.max(1, d.pixelScale());
        final Box b = pictureBox();

        if (picture == null || b.w() <= 0 || b.h() <= 0) return;
        final Palette p = t.palette();

        final float z = zoomNow.value();
        // The view is also kept while the zoom is still easing, so a zoom-out animates down to 1x
        // before falling back to the plain fit.
        PictureLook.View v = z > 1.001f || zoomNow.moving()
                ? view.set(z, cxNow.value(), cyNow.value()) : null;

        PictureLook.paint(d, t, picture, b.x(), b.y(), b.w(), b.h(), v, active(), 1f);

        // The caption strip is excluded, so hovering the caption does not wash the picture.
        final boolean over = active() && isOver(mx, my) && my < b.bottom();
        if (onClick != null && over) {
            final int wash = holding && !dragged ? HELD_WASH : HOVER_WASH;
            d.fill(b.x(), b.y(), b.right(), b.bottom(), Shapes.alpha(p.text(), wash));
        }
        if (framed) {
            // 0 means "use the surface color", so fully transparent black cannot be chosen as the
            // surround.
            final int around = outside != 0 ? outside : p.surface();
            PictureLook.frame(d, t, b.x(), b.y(), b.w(), b.h(), around);
        }

        if (zoomed() && b.w() >= 40 && b.h() >= 20) drawZoomBadge(d, t.frame(), p, b);

        drawCaption(d, p);
    }

    private void drawZoomBadge(final Draw d, final FrameStyle frame, final Palette p, final Box b) {
        final float z = zoom();
        // 2.5 reads "2.5x"; from 10 on it is rounded, so 12.4 reads "12x".
        final String label = (z < 10f ? Fmt.fixed(z, 1) : String.valueOf(Math.round(z))) + "x";
        final int tw = d.width(label);
        final int bx = b.right() - tw - 7;
        final int by = b.y() + 3;
        // The badge goes on its own layer so it draws above the image and its frame.
        d.nextLayer();
        frame.plate(d, p, bx, by, tw + 4, 11, Shapes.alpha(p.shadow(), 176), 0);
        d.text(label, bx + 2, by + 2, 0xFFFFFFFF);
    }

    private void drawCaption(final Draw d, final Palette p) {
        final int ch = captionH();
        captionCut = false;
        if (ch == 0) return;
        final String text = picture.caption();
        // the caption sits on the component's own surface, so soften relative to that
        final int under = p.surface() | 0xFF000000;
        final int ink = active() ? Ink.soft(p, under) : p.disabledText();
        // Set during paint and read by tooltipAt, so the tooltip reflects the last painted width.
        captionCut = d.width(text) > w;
        final String line = d.ellipsize(text, w);
        // The +1 puts an odd leftover pixel on the left. For example, w 100 and text 37 gives an
        // offset of 32.
        d.text(line, x + (w - d.width(line) + 1) / 2, y + h - FONT_H, ink);
    }

    @Override protected Box focusBox() { return pictureBox(); }

    // ----------------------------- tooltip / accessibility --------------------------------------

    @Override public java.util.List<String> tooltipAt(final double mx, final double my) {
        if (!isOver(mx, my)) return null;
        if (tooltipLines() != null) return tooltipLines();
        if (picture == null) return null;
        // a truncated caption is only reachable through here
        if (my >= y + h - captionH() && captionCut) return java.util.List.of(picture.caption());
        // alt text shows only while the picture is neither zoomed nor held
        return !picture.alt().isEmpty() && !zoomed() && !holding
                ? java.util.List.of(picture.alt()) : null;
    }

    // ----------------------------- input --------------------------------------------------------

    @Override protected boolean navigable() {
        return visible() && active() && (onClick != null || zoomable);
    }

    @Override protected boolean activate() {
        // A zoomable picture without a handler is navigable but cannot be activated.
        if (!visible() || !active() || onClick == null) return false;
        click();
        onClick.run();
        return true;
    }

    /** Wheel zooms about the cursor when the picture is zoomable and its image is ready. */
    @Override public boolean mouseScrolled(final double mx, final double my, final double amount) {
        // Wheel zoom waits until the image has loaded, since the sizes are unknown before then.
        if (!visible() || !active() || !zoomable || !pictureBox().contains(mx, my)
                || picture == null || picture.state() != AsyncImage.State.READY) return false;
        // amount 1 multiplies the zoom by 1.25; amount -2 divides it by 1.5625.
        final float z = (float) (zoom() * Math.pow(WHEEL_STEP, amount));
        zoomAt(mx, my, z);
        return true;
    }

    /**
     * A left click arms a press; it turns into a drag only once the pointer has moved
     * {@link #DRAG_START} pixels.
     */
    @Override public boolean mouseClicked(final double mx, final double my, final int button) {
        if (!visible() || !active() || button != 0 || !pictureBox().contains(mx, my)) return false;
        if (!zoomable && onClick == null) return false;
        holding = true;
        dragged = false;
        pressX = mx;
        pressY = my;
        return true;
    }

    @Override public boolean mouseDragged(final double mx, final double my, final int button,
            final double dx, final double dy) {
        if (!holding) return false;
        // Manhattan distance from the press point. Once set, dragged stays set until the next
        // press.
        if (!dragged && Math.abs(mx - pressX) + Math.abs(my - pressY) >= DRAG_START) dragged = true;
        if (dragged && zoomable && zoomed()) {
            final float z = zoom();
            final float ww = drawn(z, true);
            final float hh = drawn(z, false);
            // Pointer movement in screen pixels divided by the drawn width gives a source
            // fraction. It is subtracted so the content follows the pointer.
            final float cx = ww <= 0f ? 0.5f : cxNow.target() - (float) ((dx * gs) / ww);
            final float cy = hh <= 0f ? 0.5f : cyNow.target() - (float) ((dy * gs) / hh);
            // No easing here, so the image tracks the pointer exactly.
            go(z, keepIn(cx, z, true), keepIn(cy, z, false), false);
        }
        return true;
    }

    @Override public boolean mouseReleased(final double mx, final double my, final int button) {
        if (!holding) return false;
        holding = false;
        // A drag, or a release off the picture, ends the press without clicking.
        if (dragged || !visible() || !active() || !pictureBox().contains(mx, my)) {
            return true;
        }
        // a double-click is two releases within DOUBLE_MS
        final long now = clock().getAsLong();
        // Only zoomable pictures look for double-clicks; otherwise every release runs the click
        // handler.
        final boolean twice = zoomable && now - lastClick <= DOUBLE_MS;
        // After a double-click the stamp is reset, so a third quick release starts a new pair
        // instead of counting as another double.
        lastClick = twice ? Long.MIN_VALUE >> 1 : now;

        if (zoomable && twice) {
            if (zoomed()) resetZoom();
            else {
                // an image zooms to its native size; other kinds zoom to 2x
                final float natural = picture != null && picture.kind() == Picture.Kind.IMAGE
                        ? 1f / fitScale() : 2f;
                // Images already near native size (at most 1.2x away) zoom to 2x instead, so the
                // double-click is visible.
                zoomAt(mx, my, natural > 1.2f ? natural : 2f);
            }
        } else if (onClick != null && !twice) {
            click();
            onClick.run();
        }
        return true;
    }

    /**
     * Zoom about a screen point, keeping the source point under it fixed, computed in source
     * fractions so the anchor holds under the clamp.
     */
    private void zoomAt(final double mx, final double my, final float target) {
        final float from = zoom();
        final float z = Math.max(1f, Math.min(maxZoomNow(), target));
        final Box b = pictureBox();
        // Cursor offset from the box center in screen pixels. With gs 2, 10 px right of center
        // gives 20.
        final float ox = (float) ((mx - (b.x() + b.w() / 2f)) * gs); // offset from the box center
        final float oy = (float) ((my - (b.y() + b.h() / 2f)) * gs);
        final float w0 = drawn(from, true);
        final float h0 = drawn(from, false);
        final float w1 = drawn(z, true);
        final float h1 = drawn(z, false);
        // the source fraction under the cursor now, kept under it after the zoom
        final float cx0 = keepIn(cxNow.target(), from, true);
        final float cy0 = keepIn(cyNow.target(), from, false);
        // The source fraction under the cursor. It is the same value before and after the zoom.
        final float u = w0 <= 0f ? 0.5f : cx0 + ox / w0;
        final float v = h0 <= 0f ? 0.5f : cy0 + oy / h0;
        final float cx = w1 <= 0f ? 0.5f : u - ox / w1;
        final float cy = h1 <= 0f ? 0.5f : v - oy / h1;
        go(z, keepIn(cx, z, true), keepIn(cy, z, false), true);
    }

    @Override public boolean keyPressed(final InputKey key, final boolean shift) {
        if (!visible() || !active() || !keyboardOn()) return false;
        // arrows and HOME pan or reset a zoomed image; otherwise ENTER/SPACE activate the click
        if (zoomable && zoomed()) {
            final float z = zoom();
            // One step pans 10% of the visible box. With a 200 px box and 800 px drawn, that is
            // 0.025 of the source.
            final float stepX = drawn(z, true) <= 0f ? 0f
                    : pictureBox().w() * gs * PAN_STEP / drawn(z, true);
            final float stepY = drawn(z, false) <= 0f ? 0f
                    : pictureBox().h() * gs * PAN_STEP / drawn(z, false);
            switch (key) {
                case LEFT: pan(-stepX, 0f); return true;
                case RIGHT: pan(stepX, 0f); return true;
                case UP: pan(0f, -stepY); return true;
                case DOWN: pan(0f, stepY); return true;
                case HOME: resetZoom(); return true;
                default:
            }
        }
        if (key == InputKey.ENTER || key == InputKey.SPACE) return activate();
        return false;
    }

    private void pan(final float dx, final float dy) {
        final float z = zoom();
        go(z, keepIn(cxNow.target() + dx, z, true), keepIn(cyNow.target() + dy, z, false), true);
    }

    @Override public boolean charTyped(final int codePoint) {
        if (!visible() || !active() || !keyboardOn() || !zoomable) return false;
        final Box b = pictureBox();
        switch (codePoint) {
            // '+' and '=' share a key, so both zoom in, about the box center.
            case '+': case '=': zoomAt(b.x() + b.w() / 2.0, b.y() + b.h() / 2.0, zoom() * KEY_STEP); return true;
            case '-': zoomAt(b.x() + b.w() / 2.0, b.y() + b.h() / 2.0, zoom() / KEY_STEP); return true;
            case '0': resetZoom(); return true;
            default: return false;
        }
    }

    /**
     * Bounds are set directly. The zoom center is not re-clamped here, only on the next zoom or
     * pan.
     */
    void place(final int x, final int y, final int w, final int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }
}
