package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Feature;
import dev.jalvatia.minuit.client.MinuitClient;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.ScreenBackground;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

/**
 * The parsed <code>menus</code> entry of a preset: how the title, pause and
 * other menu screens look.
 * <p>
 * The entry's top level is the shared block; a <code>title</code>,
 * <code>pause</code> or <code>menus</code> block overrides it for that kind of
 * screen, and whatever a screen's block leaves out falls back to the shared one.
 * <p>
 * The logo is set like this:
 *
 * <pre>"logo": { "image": "…", "y": 30, "width": 256, "height": 44, "maxWidth": 0.8 }
 * "logo": "hide"</pre>
 *
 * <code>y</code> is an integer offset from the top, and <code>maxWidth</code> is
 * the widest the logo may be as a fraction of the screen width.
 * <code>"hide"</code> blanks the vanilla logo and nothing else.
 * <p>
 * <code>decor</code> adds pieces, each placed on a box it anchors to:
 *
 * <pre>"decor": [{ "image": "…", "width": 16, "height": 16, "anchor": "logo.bottom" }]</pre>
 */
public final class MenuLook
{
    /** The key the title screen reads. */
    public static final String TITLE = "title";

    /** The key the pause screen reads. */
    public static final String PAUSE = "pause";

    /** The fallback for every other screen. */
    public static final String MENUS = "menus";

    /** The menus entry; it writes back as the plain data it was read from. */
    public static final ClientKey<MenuLook> KEY = new ClientKey<>(
            "menus",
            null,
            true,
            MenuLook::read,
            plain -> plain.plain);

    /** The decor pieces laid over container screens; never written back. */
    public static final ClientKey<List<Piece>> CONTAINERS = new ClientKey<>(
            "containers",
            java.util.List.of(),
            true,
            plain -> plain instanceof java.util.Map<?, ?> m ? pieces(m.get("decor")) : null,
            list -> null);

    /** The preset's cursor; never written back. */
    public static final ClientKey<Cursor> CURSOR = new ClientKey<>(
            "cursor",
            null,
            true,
            Cursor::read,
            cursor -> null);

    /** The vanilla logo's box on the title screen, used when the preset has no logo art. */
    static final int GAME_LOGO_W = 256;
    static final int GAME_LOGO_H = 44;
    static final int GAME_LOGO_Y = 30;

    /** The nine points an anchor can end in, row by row. */
    private static final String[] POINTS =
            {
                "top_left", "top", "top_right",
                "left", "center", "right",
                "bottom_left", "bottom", "bottom_right"};

    /** The image, and its size in pixels. */
    public record Art(String image, int width, int height)
    {
        static Art read(Map<?, ?> m)
        {
            // A missing or blank image gives no art at all.
            if(!(m.get("image") instanceof String image) || image.isBlank())
                return null;
            int w = whole(m.get("width"), 0);
            int h = whole(m.get("height"), 0);
            // Both sizes must be positive, so leaving out width or height drops the whole art and
            // whatever holds it.
            return w > 0 && h > 0 ? new Art(image, w, h) : null;
        }
    }

    /**
     * One picture on a screen, placed at a point of an anchor's box and moved by
     * an offset. Drawn from the top left, scaled by <code>scale</code>.
     */
    public record Piece(Art art, int scale, String anchor, float ax, float ay, int dx, int dy, boolean under)
    {
        static Piece read(Object plain)
        {
            if(!(plain instanceof Map<?, ?> m))
                return null;
            Art art = Art.read(m);
            if(art == null) return null;

            // With no anchor a piece sits on the whole screen.
            String anchor = m.get("anchor") instanceof String s ? s : "screen";
            // Only one of the nine point names counts as a trailing point. "button.3" keeps its
            // whole name as the anchor, while "button.3.bottom" anchors to "button.3" at {0.5, 1}.
            // Matching ignores case.
            float[] at = pointOf(anchor);
            // A trailing point such as `logo.bottom` picks where in the anchor's box
            // the piece sits; without one it sits at the top left.
            if(at != null)
                anchor = anchor.substring(0, anchor.lastIndexOf('.'));
            else
                at = new float[] {0, 0};
            // `at` sets that point as fractions of the box instead.
            if(m.get("at") instanceof List<?> l && l.size() == 2
                    && l.get(0) instanceof Number x && l.get(1) instanceof Number y)
                at = new float[] {x.floatValue(), y.floatValue()};

            // The offset is read only when it has exactly two entries, and an entry that is not a
            // number counts as 0.
            int dx = 0, dy = 0;
            if(m.get("offset") instanceof List<?> l && l.size() == 2)
            {
                dx = whole(l.get(0), 0);
                dy = whole(l.get(1), 0);
            }
            // A scale of zero or below is taken as 1. Only "under" lays the piece below the
            // widgets; any other layer draws it in front.
            return new Piece(art, Math.max(1, whole(m.get("scale"), 1)), anchor, at[0], at[1], dx, dy,
                    "under".equals(m.get("layer")));
        }

        /** Where this piece goes in a box. */
        int[] place(Box box)
        {
            // The point fraction is taken of the room left over, so 0 is flush left and 1 is flush
            // right. For example, a box 200 wide and a 32-pixel art at scale 2 leave 136, and ax
            // 0.5 gives x = box.x + 68 + dx.
            int pw = art.width * scale, ph = art.height * scale;
            int x = box.x() + Math.round(ax * (box.w() - pw)) + dx;
            int y = box.y() + Math.round(ay * (box.h() - ph)) + dy;
            return new int[] {x, y};
        }

        void draw(Draw d, Box box)
        {
            int[] at = place(box);
            // The push carries the scale, so the blit below works in the art's own pixels.
            d.push(at[0], at[1], scale);
            d.blit(art.image, 0, 0, 0, 0, art.width, art.height, art.width, art.height, 1);
            d.pop();
        }
    }

    /**
     * The cursor a preset carries. <code>hotspot</code> is the pixel of the art
     * that lands on the mouse position, not a fraction of it, whatever the scale.
     */
    public record Cursor(Art art, int hotX, int hotY, int scale)
    {
        static Cursor read(Object plain)
        {
            if(!(plain instanceof Map<?, ?> m))
                return null;
            Art art = Art.read(m);
            if(art == null) return null;

            int hx = 0, hy = 0;
            if(m.get("hotspot") instanceof List<?> l && l.size() == 2)
            {
                // The hotspot is clamped inside the art, so a 16-wide art with hotspot 40 lands on
                // pixel 15.
                hx = Math.max(0, Math.min(art.width - 1, whole(l.get(0), 0)));
                hy = Math.max(0, Math.min(art.height - 1, whole(l.get(1), 0)));
            }
            // The cursor scale is kept between 1 and 8.
            return new Cursor(art, hx, hy, Math.max(1, Math.min(8, whole(m.get("scale"), 1))));
        }
    }

    /**
     * The preset's cursor, or <code>null</code> when menus are off or have no
     * theme.
     */
    public static Cursor cursor()
    {
        return on() && GameArea.MENUS.theme() != null ? MinuitClient.cursorLook() : null;
    }

    /**
     * The title logo, or a hidden one.
     *
     * @param y         the offset from the top of the screen
     * @param maxWidth  the widest the logo may be, as a fraction of the screen
     */
    public record Logo(Art art, boolean hide, int y, float maxWidth)
    {
        static Logo read(Object plain)
        {
            // A hidden logo has no art but still counts as a logo, so the vanilla one is blanked
            // and nothing is drawn in its place.
            if("hide".equals(plain))
                return new Logo(null, true, GAME_LOGO_Y, 0.8f);
            if(!(plain instanceof Map<?, ?> m))
                return null;

            Art art = Art.read(m);
            if(art == null) return null;
            // maxWidth is clamped to between 0.1 and 1 of the screen, and is 0.8 when left out.
            float max = m.get("maxWidth") instanceof Number n
                    ? Math.max(0.1f, Math.min(1f, n.floatValue()))
                    : 0.8f;
            return new Logo(art, false, whole(m.get("y"), GAME_LOGO_Y), max);
        }
    }

    /**
     * One screen, or the shared fallback, already carrying whatever it took from
     * the shared block: this is what a lookup hands over.
     *
     * @param background what {@link ScreenBackground#byId} answers to, or a
     *                   built {@link ScreenBackground.Painter}; {@code null}
     *                   paints nothing
     * @param game       the screen keeps the game world behind it
     * @param picture    the background picture, for the contrast check
     */
    public record Page(Object background, boolean game, Logo logo, boolean hideSplash, List<Piece> decor, Art picture)
    {
        /** A page with nothing on it. */
        static final Page EMPTY = new Page(null, false, null, false, List.of(), null);
    }

    /** Opens a preset file, for reading the pictures as pixels. */
    @FunctionalInterface
    public interface Opener
    {
        InputStream open(String path) throws IOException;
    }

    /**
     * Kept as read so that KEY writes back exactly this.
     */
    private final Object plain;
    private final Page base;
    /**
     * Holds only the kinds that had their own block. Any other kind gets the base page.
     */
    private final Map<String, Page> pages;

    private MenuLook(Object plain, Page base, Map<String, Page> pages)
    {
        this.plain = plain;
        this.base = base;
        this.pages = pages;
    }

    /**
     * <code>null</code> when the entry is not a map, so a preset without one has
     * no look.
     */
    static MenuLook read(Object plain)
    {
        if(!(plain instanceof Map<?, ?> m))
            return null;

        // The shared block first; each screen's own block is merged over it.
        Page base = page(m);
        Map<String, Page> pages = new HashMap<>();
        for(String kind : new String[] {TITLE, PAUSE, MENUS})
            if(m.get(kind) instanceof Map<?, ?> k)
                pages.put(kind, merged(page(k), base));
        return new MenuLook(plain, base, pages);
    }

    /** One screen's block. {@code "game"} as background keeps the world and paints nothing. */
    private static Page page(Map<?, ?> m)
    {
        Object bg = m.get("background");
        boolean game = "game".equals(bg);
        Object background = game ? null : backgroundOf(bg);
        // The background picture is kept apart for the contrast check.
        Art picture = !game && bg instanceof Map<?, ?> bm ? Art.read(bm) : null;
        return new Page(background, game, Logo.read(m.get("logo")), "hide".equals(m.get("splash")), pieces(m.get("decor")), picture);
    }

    /**
     * A <code>background</code> entry read as an id, a whole picture or a tiled
     * texture; <code>null</code> for anything else.
     */
    static Object backgroundOf(Object plain)
    {
        // An id is kept as a string and only resolved when painting.
        if(plain instanceof String id && !id.isBlank())
            return id;
        if(!(plain instanceof Map<?, ?> m))
            return null;

        Art art = Art.read(m);
        // When a map carries both, a full image wins over a texture.
        if(art != null)
            return ScreenBackground.image(art.image, art.width, art.height);
        if(!(m.get("texture") instanceof String texture) || texture.isBlank())
            return null;
        // The tint defaults to 0. The tile size defaults to 16, and both size and scale are at
        // least 1.
        float tint = m.get("tint") instanceof Number n ? n.floatValue() : 0;
        return ScreenBackground.tile(texture, Math.max(1, whole(m.get("size"), 16)),
                Math.max(1, whole(m.get("scale"), 1)), tint);
    }

    /** The pieces in a list, skipping entries that do not read as one. */
    static List<Piece> pieces(Object plain)
    {
        if(!(plain instanceof List<?> list)) return List.of();
        List<Piece> out = new ArrayList<>();
        for(Object o : list)
        {
            Piece p = Piece.read(o);
            if(p != null) out.add(p);
        }
        // The list handed out cannot be changed.
        return List.copyOf(out);
    }

    /** One screen's page, or the shared one. */
    Page page(String kind)
    {
        return pages.getOrDefault(kind, base);
    }

    /**
     * A screen's block over the shared one: the logo and the decor fall back one
     * by one, and the splash is hidden when either block hides it.
     */
    private static Page merged(Page own, Page base)
    {
        // The background, its game flag and its picture go together.
        boolean ownBg = own.background != null || own.game;
        // An empty decor list inherits the shared one, so a screen block cannot clear the shared
        // decor by listing none.
        return new Page(ownBg ? own.background : base.background, ownBg ? own.game : base.game,
                own.logo != null ? own.logo : base.logo,
                own.hideSplash || base.hideSplash,
                own.decor.isEmpty() ? base.decor : own.decor,
                ownBg ? own.picture : base.picture);
    }

    /** Whether the menus feature is on. */
    public static boolean on()
    {
        return MinuitClient.on(Feature.MENUS);
    }

    /**
     * The page for <code>kind</code>, or <code>null</code> when menus are off,
     * have no theme, or the screen belongs to another menu mod.
     */
    static Page active(String kind)
    {
        // The null check comes first so that neither the feature lookup nor the other mods' check
        // sees a null kind.
        if(kind == null || !on() || GameArea.MENUS.theme() == null
                || OtherMenuMods.ownScreen(kind))
            return null;
        MenuLook look = MinuitClient.menuLook();
        return look == null ? null : look.page(kind);
    }

    /**
     * Paints the page's background in place of the screen's own, then the
     * {@code decor} laid under the widgets.
     *
     * @return {@code true} when a look painted, and the screen's own
     *         background must not
     */
    public static boolean background(Draw d, String kind, int width, int height, Supplier<List<Box>> widgets)
    {
        Page page = active(kind);
        if(page == null || page.background == null)
            return false;

        // A painter that was built while reading is used as it is.
        ScreenBackground.Painter painter = page.background instanceof ScreenBackground.Painter p
                ? p
                : null;
        if(painter == null)
        {
            // Anything else here is the id string kept by backgroundOf.
            ScreenBackground named = ScreenBackground.byId((String) page.background);
            // An unknown id paints nothing. The screen then paints its own background, and the
            // under layer of decor is skipped as well.
            if(named == null)
                return false;
            painter = named::paint;
        }
        Palette palette = GameArea.MENUS.palette();
        painter.paint(d, palette, width, height);
        // The under decor goes after the background and before the widgets the screen draws next.
        decor(d, page, true, width, height, widgets);
        return true;
    }

    /** The <code>decor</code> laid in front of the widgets. */
    public static void over(Draw d, String kind, int width, int height, Supplier<List<Box>> widgets)
    {
        Page page = active(kind);
        if(page != null)
            decor(d, page, false, width, height, widgets);
    }

    /** One layer of <code>decor</code>; the widget boxes are fetched only when a piece needs them. */
    private static void decor(Draw d, Page page, boolean under, int width, int height, Supplier<List<Box>> boxes)
    {
        List<Box> widgets = null;
        for(Piece p : page.decor)
        {
            if(p.under != under)
                continue;

            // The boxes are fetched at most once per call, and only when this layer has a piece.
            widgets = widgets != null ? widgets : boxes.get();
            // The GUI scale is kept at least 1, since logoScale divides by it and 0 would give
            // NaN.
            Box box = anchor(p.anchor, width, height, widgets, page.logo, Math.max(1, d.guiScale()));
            if(box != null)
                p.draw(d, box);
        }
    }

    /** The preset's <code>decor</code> over a container screen. */
    public static void containerDecor(Draw d, int width, int height, int left, int top, int w, int h)
    {
        if(!on() || GameArea.INVENTORIES.theme() == null)
            return;
        List<Piece> decor = MinuitClient.containerDecor();
        if(decor == null || decor.isEmpty())
            return;

        // Container pieces ignore their layer and are all drawn in this one pass.
        for(Piece p : decor)
            {
                Box box = containerAnchor(p.anchor, width, height, left, top, w, h);
                if (box != null) p.draw(d, box);
            }
    }

    /**
     * Where a container's pieces anchor: its whole screen, the panel, or the
     * title strip inside the panel.
     *
     * @return <code>null</code> for any other anchor
     */
    static Box containerAnchor(String anchor, int width, int height, int left, int top, int w, int h)
    {
        return switch(anchor)
        {
            case "screen" -> new Box("screen", 0, 0, width, height);
            case "panel" -> new Box("panel", left, top, w, h);
            // The title strip is inset 8 from the left and 6 from the top, and is 9 tall. Its
            // width stops at 0 for panels narrower than 16.
            case "panel.title" -> new Box("panel.title", left + 8, top + 6, Math.max(0, w - 16), 9);
            default -> null;
        };
    }

    /**
     * Draws the preset's title logo, when the page carries one.
     *
     * @return <code>true</code> when the preset owns the logo, drawn or hidden,
     *         so the vanilla one is to be suppressed
     */
    public static boolean logo(Draw d, int screenWidth, float alpha)
    {
        Page page = active(TITLE);
        Logo logo = page == null ? null : page.logo;
        if(logo == null)
            return false;

        // A hidden logo skips the draw but still returns true.
        if(logo.art != null)
        {
            // For example, a 512-wide art on a 427-wide screen at GUI scale 3 with maxWidth 0.8
            // gives a room of 341.6 and a fit of 2.0016. That floors to 2, so s is 2/3.
            float s = logoScale(logo.art.width, logo.maxWidth * screenWidth,
                    Math.max(1, d.guiScale()));
            // The art is centred on its scaled width. y is not scaled.
            d.push((screenWidth - logo.art.width * s) / 2f, logo.y, s);
            d.blit(logo.art.image, 0, 0, 0, 0,
                    logo.art.width, logo.art.height,
                    logo.art.width, logo.art.height, alpha);
            d.pop();
        }
        return true;
    }

    /** Whether the preset changes anything on the title screen. */
    public static boolean titleChanged()
    {
        Page page = active(TITLE);
        return page != null && (page.background != null || page.logo != null || page.hideSplash);
    }

    /** Whether the preset's <code>"splash": "hide"</code> hides the title screen's splash text. */
    public static boolean hideSplash()
    {
        Page page = active(TITLE);
        return page != null && page.hideSplash;
    }

    /**
     * The scale at which a logo <code>logoWidth</code> wide fits in
     * <code>room</code>, rounded down to whole screen pixels per logo pixel once
     * the fit is at least 1, so the logo stays crisp.
     */
    static float logoScale(int logoWidth, float room, int guiScale)
    {
        float fit = room * guiScale / logoWidth;
        // The small margin makes a fit that lands just under a whole number, such as 1.99999,
        // count as 2. Below 1 the fit is used unsnapped.
        float screenPx = fit >= 1f ? (float) Math.floor(fit + 1e-4f) : fit;
        return screenPx / guiScale;
    }

    /** The box a menu piece anchors to: the screen, the logo, all buttons or one of them. */
    static Box anchor(String anchor, int width, int height, List<Box> widgets, Logo logo, int guiScale)
    {
        // The anchor is never null here, because Piece.read defaults it to "screen".
        switch(anchor)
        {
            case "screen":
                return new Box("screen", 0, 0, width, height);
            case "logo":
                return logoBox(width, logo, guiScale);
            case "buttons":
            {
                // With no widgets there is no box, and the piece is skipped.
                if(widgets.isEmpty()) return null;
                int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE;
                int x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
                for(Box b : widgets)
                {
                    x0 = Math.min(x0, b.x());
                    y0 = Math.min(y0, b.y());
                    x1 = Math.max(x1, b.right());
                    // The bottom edge is worked out from y and h, since only right() is used for
                    // the other side.
                    y1 = Math.max(y1, b.y() + b.h());
                }
                return new Box("buttons", x0, y0, x1 - x0, y1 - y0);
            }
            default:
            {
                // `button.<n>` is the box of the screen's n-th widget.
                if(anchor.startsWith("button."))
                {
                    try
                    {
                        int n = Integer.parseInt(anchor.substring("button.".length()));
                        // Negative or out-of-range indices such as "button.-1" give no box.
                        return n >= 0 && n < widgets.size() ? widgets.get(n) : null;
                    }
                    catch(NumberFormatException e)
                    {
                        return null;
                    }
                }
                // Any other anchor name gives no box, so its piece is not drawn.
                return null;
            }
        }
    }

    static Box logoBox(int width, Logo logo, int guiScale)
    {
        // A preset logo without art, absent or hidden, anchors to the vanilla logo's box centred
        // on the screen.
        if(logo == null || logo.art == null)
            return new Box("logo", width / 2 - GAME_LOGO_W / 2, GAME_LOGO_Y,
                    GAME_LOGO_W, GAME_LOGO_H);

        // The same fit `logo` blits to, so the box is what is seen.
        float s = logoScale(logo.art.width, logo.maxWidth * width, guiScale);
        int w = Math.round(logo.art.width * s);
        return new Box("logo", Math.round((width - logo.art.width * s) / 2f), logo.y,
                w, Math.round(logo.art.height * s));
    }

    /** The pictures already warned about, each with its screen kind. */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    /**
     * Warns, once per picture and screen, when white text over a menu's
     * background picture would fall below {@link #TEXT_CONTRAST}: the title
     * screen is sampled along its bottom strip, the others along their top one.
     *
     * @param open an opener for the preset's files
     * @param warn where the warning goes
     */
    public static void checkContrast(Opener open, java.util.function.Consumer<String> warn)
    {
        MenuLook look = MinuitClient.menuLook();
        if(look == null || !on())
            return;

        // A kind without its own block checks the shared picture. The title strip differs, so the
        // same picture can warn once for each kind.
        for(String kind : new String[] {TITLE, PAUSE, MENUS})
        {
            Art art = look.page(kind).picture;
            // Only warned pictures are skipped. A picture that passes is read again on every call.
            if(art == null || WARNED.contains(art.image + " " + kind))
                continue;

            int w, h;
            int[] argb;
            try(InputStream in = open.open(art.image))
            {
                BufferedImage img = ImageIO.read(in);
                // ImageIO answers null for a format it has no reader for.
                if(img == null) continue;
                w = img.getWidth();
                h = img.getHeight();
                // The pixels come packed as ARGB, row by row, w to a row.
                argb = img.getRGB(0, 0, w, h, null, 0, w);
            }
            catch(IOException | RuntimeException e)
            {
                continue; // A picture that cannot be read is not checked.
            }

            // The title screen's text sits along the bottom twelfth, the other
            // screens' along the top eighth.
            boolean bottom = TITLE.equals(kind);
            // For h = 720 this is rows 660 to 719 on the title screen and rows 0 to 89 on the
            // others. The max of 1 keeps at least one row for pictures shorter than 12 or 8.
            double ratio = whiteContrast(argb, w, h,
                    bottom ? h - Math.max(1, h / 12) : 0,
                    bottom ? h : Math.max(1, h / 8));
            if(ratio < TEXT_CONTRAST)
            {
                WARNED.add(art.image + " " + kind);
                warn.accept(String.format(java.util.Locale.ROOT,
                "minuit menus: white text on the %s screen reads at %.1f:1 over %s along its %s edge (4.5:1 wanted); darken that strip of the picture",
                kind, ratio, art.image, bottom ? "bottom" : "top"));
            }
        }
    }

    /** The least contrast wanted for white text over a picture. */
    static final double TEXT_CONTRAST = 4.5;

    /** The contrast of white over the mean luminance of the rows <code>[y0, y1)</code>. */
    static double whiteContrast(int[] argb, int w, int h, int y0, int y1)
    {
        double sum = 0;
        int n = 0;
        // The row range is clamped to the picture.
        for(int y = Math.max(0, y0); y < Math.min(h, y1); y++)
            for(int x = 0; x < w; x++)
            {
                sum += Shapes.luminance(argb[y * w + x]);
                n++;
            }
        // No rows counts as black, the highest contrast of 21:1.
        double mean = n == 0 ? 0 : sum / n;
        // This is the contrast ratio with white at luminance 1. A mean of 0.18 gives about 4.57
        // and passes; 0.2 gives 4.2 and warns.
        return 1.05 / (mean + 0.05);
    }

    /** The point an anchor ends in, as fractions of its box, or <code>null</code> for none. */
    static float[] pointOf(String anchor)
    {
        int dot = anchor.lastIndexOf('.');
        if(dot < 0) return null;

        // The point name is compared without regard to case.
        String point = anchor.substring(dot + 1).toLowerCase(java.util.Locale.ROOT);
        for(int i = 0; i < POINTS.length; i++)
        {
            if(POINTS[i].equals(point))
                return new float[] {i % 3 / 2f, i / 3 / 2f};
        }
        return null;
    }

    static int whole(Object plain, int fallback)
    {
        // A fractional number is truncated, so 2.7 reads as 2.
        return plain instanceof Number n ? n.intValue() : fallback;
    }
}
