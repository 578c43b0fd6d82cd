package dev.jalvatia.minuit.draw;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.Insets;
import dev.jalvatia.minuit.theme.Theme;
import dev.jalvatia.minuit.widget.GridComponent;
import dev.jalvatia.minuit.widget.PictureLook;

import java.util.Objects;
import java.util.function.Function;

/**
 * A picture: an immutable recipe for drawing one piece of art into a rectangle. Every setter
 * returns a changed copy.
 */
public final class Picture implements IconArt {
    public static final int THEME = 1;

    public static final int FACE = 2;

    public enum Kind { IMAGE, TEXTURE, ITEM, SPRITE, ICON }

    /** How the art fills its band. */
    public enum Fit { CONTAIN, COVER, STRETCH, SCALE_DOWN, NATURAL, INTEGER, TILE }

    private final Kind kind;
    private final AsyncImage image;       // IMAGE
    private final String texture;         // TEXTURE: id + the assumed size
    private final int textureW, textureH;
    private final IconArt art;            // ITEM / SPRITE / ICON

    /**
     * Not final so copy() and the setters can fill them in, but each is only ever written on a
     * fresh copy before it is returned, so a Picture never changes once handed out.
     */
    private Fit fit;
    private float focusX = 0.5f;          // CONTAIN/COVER: which point the crop and the spare space centre on
    private float focusY = 0.5f;
    private String caption = "";
    private String alt = "";              // spoken by the narrator
    private int sizeW;                    // 0 = the art's own size; else the intrinsic size given here
    private int sizeH;
    private int letterbox = 1;            // an image's transparency shows this
    private boolean smooth;               // whether the art is filtered rather than drawn as crisp pixels
    private Picture large;                // a higher-resolution sibling, swapped in once it has loaded
    private int regionU, regionV;         // a UV rect inside a sheet (zero width or height = the whole file)
    private int regionW, regionH;
    private int sliceLeft, sliceTop, sliceRight, sliceBottom; // nine-slice borders, never scaled
    private int tint = -1;                // multiplied in (-1 = untouched)

    private Picture(Kind kind, AsyncImage image, String texture, int textureW, int textureH, IconArt art) {
        this.kind = kind;
        this.image = image;
        this.texture = texture;
        this.textureW = textureW;
        this.textureH = textureH;
        this.art = art;
        // Images and textures default to CONTAIN and smoothing; item, sprite and icon art defaults
        // to INTEGER fit and crisp pixels.
        this.fit = (kind == Kind.IMAGE || kind == Kind.TEXTURE) ? Fit.CONTAIN : Fit.INTEGER;
        this.smooth = kind == Kind.IMAGE;
    }
    /**
     * Every field besides those passed to the constructor must be copied here. A field left out
     * would silently reset to its constructor default on every setter call.
     */
    private Picture copy() {
        Picture p = new Picture(kind, image, texture, textureW, textureH, art);
        p.fit = fit;
        p.focusX = focusX;
        p.focusY = focusY;
        p.caption = caption;
        p.alt = alt;
        p.sizeW = sizeW;
        p.sizeH = sizeH;
        p.letterbox = letterbox;
        p.smooth = smooth;
        p.large = large;
        p.regionU = regionU;
        p.regionV = regionV;
        p.regionW = regionW;
        p.regionH = regionH;
        p.sliceLeft = sliceLeft;
        p.sliceTop = sliceTop;
        p.sliceRight = sliceRight;
        p.sliceBottom = sliceBottom;
        p.tint = tint;
        return p;
    }

    /** A fetched image, fitted with {@link Fit#CONTAIN} and smoothed by default. */
    public static Picture of(AsyncImage image) {
        return new Picture(Kind.IMAGE, Objects.requireNonNull(image, "image"), null, 0, 0, null);
    }

    public static Picture of(ItemView item) {
        return new Picture(Kind.ITEM, null, null, 0, 0, Objects.requireNonNull(item, "item"));
    }

    public static Picture of(SpriteIcon sprite) {
        return new Picture(Kind.SPRITE, null, null, 0, 0, Objects.requireNonNull(sprite, "sprite"));
    }

    /** Wrap a {@link ItemView} or {@link SpriteIcon} as a picture; a {@link Picture} is returned as-is, anything else becomes a custom painted mark. */
    public static Picture of(IconArt art) {
        Objects.requireNonNull(art, "art");
        // An existing Picture comes back unchanged with all its settings, rather than being
        // wrapped as an ICON around itself.
        if (art instanceof Picture p) {
            return p;
        }
        if (art instanceof ItemView item) {
            return of(item);
        }
        if (art instanceof SpriteIcon sprite) {
            return of(sprite);
        }
        return new Picture(Kind.ICON, null, null, 0, 0, art);
    }

    /** Shorthand for {@code of(ItemView.of(id))}. */
    public static Picture item(String id) {
        return of(ItemView.of(id));
    }

    /**
     * A registered texture with its assumed pixel size; sizes below 1 become 1.
     */
    public static Picture texture(String id, int width, int height) {
        return new Picture(Kind.TEXTURE, null, Objects.requireNonNull(id, "id"),
                Math.max(1, width), Math.max(1, height), null);
    }

    public Picture fit(Fit fit) {
        Picture p = copy();
        // A null fit becomes CONTAIN for every kind, even for item, sprite and icon pictures,
        // whose constructor default is INTEGER.
        p.fit = fit == null ? Fit.CONTAIN : fit;
        return p;
    }

    /** Integer-scale and nearest-neighbour both, so the pixels land whole. */
    public Picture pixelArt() {
        // fit() already returns a fresh copy, so changing smooth here touches no shared picture.
        Picture p = fit(Fit.INTEGER);
        p.smooth = false;
        return p;
    }

    public Picture focus(float x, float y) {
        Picture p = copy();
        p.focusX = clamp01(x);
        p.focusY = clamp01(y);
        return p;
    }

    public Picture caption(String caption) {
        Picture p = copy();
        p.caption = caption == null ? "" : caption;
        return p;
    }

    /** What a screen reader says the art is. */
    public Picture alt(String alt) {
        Picture p = copy();
        p.alt = alt == null ? "" : alt;
        return p;
    }

    /**
     * The art's intrinsic pixel size. Non-positive falls back to the art's own size.
     */
    public Picture size(int width, int height) {
        Picture p = copy();
        // Negative sizes become 0, which width() and height() read as the art's own size.
        p.sizeW = Math.max(0, width);
        p.sizeH = Math.max(0, height);
        return p;
    }

    /** The colour standing behind an image's transparency. */
    public Picture letterbox(int argb) {
        Picture p = copy();
        p.letterbox = argb;
        return p;
    }

    /** Whether the art is filtered; {@code false} draws crisp pixels. */
    public Picture smooth(boolean smooth) {
        Picture p = copy();
        p.smooth = smooth;
        return p;
    }

    /**
     * A higher-resolution sibling of the same content.
     */
    public Picture large(Picture large) {
        Picture p = copy();
        p.large = large;
        return p;
    }

    /**
     * Use a sub-rectangle of the file, such as one frame of a sprite sheet. A zero width or height means the whole file.
     */
    @Incubating
    public Picture region(int u, int v, int w, int h) {
        Picture p = copy();
        p.regionU = Math.max(0, u);
        p.regionV = Math.max(0, v);
        p.regionW = Math.max(0, w);
        p.regionH = Math.max(0, h);
        // The slice check runs from both region() and slice(), so the order they are called in
        // doesn't matter. For example, a region 6 wide with 4-pixel left and right borders throws,
        // because 8 > 6.
        return p.checkSlice();
    }

    /**
     * Scale by corner tiles and edge strips ({@code border} of padding on every side). A set region must not be smaller than the slice.
     */
    @Incubating
    public Picture slice(int border) {
        return slice(new Insets(border, border, border, border));
    }

    /** Nine-slice with the four edges kept apart. */
    @Incubating
    public Picture slice(Insets borders) {
        Picture p = copy();
        Insets b = borders == null ? Insets.NONE : borders;
        p.sliceLeft = Math.max(0, b.left());
        p.sliceTop = Math.max(0, b.top());
        p.sliceRight = Math.max(0, b.right());
        p.sliceBottom = Math.max(0, b.bottom());
        return p.checkSlice();
    }

    /** Multiplied into the art when drawn; -1 leaves it untouched. */
    @Incubating
    public Picture tint(int argb) {
        Picture p = copy();
        p.tint = argb;
        return p;
    }

    private Picture checkSlice() {
        // A slice is only checked while a region is set. Without one, borders are never compared
        // with the file size.
        if (hasRegion() && (sliceLeft + sliceRight > regionW || sliceTop + sliceBottom > regionH)) {
            throw new IllegalArgumentException("slice " + sliceLeft + "," + sliceTop + "," + sliceRight
                    + "," + sliceBottom + " is wider than the region " + regionW + "x" + regionH);
        }
        return this;
    }

    public Kind kind() {
        return kind;
    }

    public Fit fit() {
        return fit;
    }

    public float focusX() {
        return focusX;
    }

    public float focusY() {
        return focusY;
    }

    public String caption() {
        return caption;
    }

    public String alt() {
        return alt;
    }

    public boolean smooth() {
        return smooth;
    }

    /** The draw tint; -1 when none. */
    @Incubating
    public int tint() {
        return tint;
    }

    /** Whether nine-slice borders tile the art. */
    @Incubating
    public boolean sliced() {
        return sliceLeft + sliceTop + sliceRight + sliceBottom > 0;
    }

    /** Whether the art draws from a sub-rectangle rather than the whole file. */
    @Incubating
    public boolean hasRegion() {
        return regionW > 0 && regionH > 0;
    }

    public int letterbox() {
        return letterbox;
    }

    public Picture large() {
        return large;
    }

    public AsyncImage image() {
        return image;
    }

    public ItemView item() {
        return art instanceof ItemView item ? item : null;
    }

    public IconArt art() {
        return art;
    }

    /** The larger sibling once it has loaded, otherwise this picture. */
    public Picture largest() {
        // Non-image pictures always report READY, so a large sibling that isn't an image is used
        // at once.
        return large != null && large.state() == AsyncImage.State.READY ? large : this;
    }

    public AsyncImage.State state() {
        return kind == Kind.IMAGE ? image.state() : AsyncImage.State.READY;
    }

    /** The texture id this picture draws, or {@code null} if it has none yet. */
    public String textureId() {
        if (kind == Kind.TEXTURE) {
            return texture;
        }
        // An image has no texture id until it is READY.
        return kind == Kind.IMAGE && image.state() == AsyncImage.State.READY ? image.texture() : null;
    }

    /** The source pixel size, limited to the region if one is set; zero means it isn't known yet. */
    public int sourceWidth() {
        return switch (kind) {
            // Images report 0 until loaded. Item, sprite and icon art reports its own size,
            // without the override from size().
            case IMAGE -> image.state() == AsyncImage.State.READY ? (hasRegion() ? regionW : image.width()) : 0;
            case TEXTURE -> hasRegion() ? regionW : textureW;
            default -> art.width();
        };
    }

    public int sourceHeight() {
        return switch (kind) {
            case IMAGE -> image.state() == AsyncImage.State.READY ? (hasRegion() ? regionH : image.height()) : 0;
            case TEXTURE -> hasRegion() ? regionH : textureH;
            default -> art.height();
        };
    }

    /** Fill a rectangle with flat colour in this picture's shape. */
    @Incubating
    public void fill(Draw d, int x, int y, int w, int h, int argb) {
        PictureLook.fill(d, this, x, y, w, h, argb);
    }

    public void draw(Draw d, Theme t, int x, int y, int w, int h) {
        PictureLook.paint(d, t, this, x, y, w, h, null, true, 1f);
    }

    public void draw(Draw d, Theme t, Box box) {
        draw(d, t, box.x(), box.y(), box.w(), box.h());
    }

    /** Same as the plain draw, with the live flag passed on to the painter. */
    public void draw(Draw d, Theme t, int x, int y, int w, int h, boolean live) {
        PictureLook.paint(d, t, this, x, y, w, h, null, live, 1f);
    }

    /** Cut the box to a rounded rectangle by painting corner wedges over it. */
    public static void corners(Draw d, int x, int y, int w, int h, int radius, int outside) {
        PictureLook.corners(d, x, y, w, h, radius, outside);
    }

    /** Where this picture comes to rest when fitted into the box, rounded outward to whole GUI pixels. */
    public Box placed(int x, int y, int w, int h, int guiScale) {
        // A guiScale below 1 counts as 1. Placement is worked out in physical pixels, then
        // converted back to GUI pixels.
        int gs = Math.max(1, guiScale);
        int[] rect = PictureLook.place(this, x * gs, y * gs, w * gs, h * gs, gs, null);
        if (rect == null) {
            // When nothing can be placed, the result is an empty box at the requested corner.
            return new Box("placed", x, y, 0, 0);
        }
        // Left and top round down and right and bottom round up, so the box covers every physical
        // pixel drawn. For example, with gs 3, x 4 and width 7, left is 1, right is -floorDiv(-11,
        // 3) = 4, and the width is 3.
        int left = Math.floorDiv(rect[0], gs);
        int top = Math.floorDiv(rect[1], gs);
        int right = -Math.floorDiv(-(rect[0] + rect[2]), gs);
        int bottom = -Math.floorDiv(-(rect[1] + rect[3]), gs);
        return new Box("placed", left, top, right - left, bottom - top);
    }

    /** A {@link GridComponent} renderer that draws each item's picture as its tile, with an optional label. */
    public static <T> GridComponent.CellRenderer<T> cells(Function<T, Picture> picture, Function<T, String> label) {
        return GridComponent.glowing((d, t, item, cell, glow, selected) ->
                PictureLook.cell(d, t, picture.apply(item), label == null ? "" : label.apply(item), cell, glow, selected));
    }

    @Override
    public int width() {
        if (sizeW > 0) {
            return sizeW;
        }
        // Images and textures have no art here, so without size() they report 32, not their pixel
        // size.
        return art != null ? art.width() : 32;
    }

    @Override
    public int height() {
        if (sizeH > 0) {
            return sizeH;
        }
        return art != null ? art.height() : 32;
    }

    @Override
    public void draw(Draw d, int x, int y, int color, float alpha) {
        // The bare draw uses width() and height(), so size() controls how big it draws.
        PictureLook.paintBare(d, this, x, y, width(), height(), color, alpha);
    }

    public int regionU() {
        return regionU;
    }

    public int regionV() {
        return regionV;
    }

    public int sliceLeft() {
        return sliceLeft;
    }

    public int sliceTop() {
        return sliceTop;
    }

    public int sliceRight() {
        return sliceRight;
    }

    public int sliceBottom() {
        return sliceBottom;
    }

    /** The whole file's pixel width, ignoring any region. */
    public int fileW() {
        // Kinds other than IMAGE read textureW, which is 0 for item, sprite and icon pictures.
        return kind == Kind.IMAGE ? image.width() : textureW;
    }

    public int fileH() {
        return kind == Kind.IMAGE ? image.height() : textureH;
    }

    private static float clamp01(float v) {
        // NaN becomes the centre, 0.5, so a bad focus never reaches the placement maths.
        return Float.isNaN(v) ? 0.5f : Math.max(0f, Math.min(1f, v));
    }

    @Override
    public String toString() {
        String kindText = String.valueOf(kind);
        String detail = switch (kind) {
            case IMAGE -> image.state() + " " + image.texture();
            case TEXTURE -> texture;
            default -> String.valueOf(art);
        };
        return "Picture[" + kindText + " " + detail + " " + fit + "]";
    }
}
