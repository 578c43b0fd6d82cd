package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.draw.AsyncImage;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Picture;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.List;
import java.util.Locale;

/**
 * A single identity mark: a player head when a skin is ready, a picture when one
 * is set, otherwise a face plate with the owner's initials on it.
 *
 * <p>A status dot can hang off the bottom-right corner to show presence.</p>
 *
 * @see AvatarGroupComponent
 * @see PlayerHeadComponent
 */
public class AvatarComponent extends BaseComponent {

    /** Presence shown in a corner dot. */
    public enum Status { NONE, ONLINE, AWAY, BUSY, OFFLINE }

    private String name;
    private String initials;
    private AsyncImage skin;
    private Picture picture;
    private Status status = Status.NONE;

    public AvatarComponent(Box box, String name) {
        super(box);
        name(name);
    }

    /** Set the owner's name. Initials are derived from it. */
    public final AvatarComponent name(String name) {
        // A null name becomes empty, so name() never returns null and tooltipAt can test it with
        // isEmpty.
        this.name = name == null ? "" : name.strip();
        this.initials = initialsOf(this.name);
        return this;
    }

    public String name() { return name; }

    public String initials() { return initials; }

    /** A player skin to show instead of initials. */
    public AvatarComponent skin(AsyncImage skin) {
        this.skin = skin;
        return this;
    }

    /** A picture to show instead of initials or the skin once it is ready. */
    public AvatarComponent picture(Picture picture) {
        this.picture = picture;
        return this;
    }

    public Picture picture() { return picture; }

    /** Set the presence dot. Pass {@link Status#NONE} to hide it. */
    public AvatarComponent status(Status status) {
        this.status = status == null ? Status.NONE : status;
        return this;
    }

    public Status status() { return status; }

    @Override public AvatarComponent active(boolean active) { super.active(active); return this; }
    @Override public AvatarComponent tooltip(String... lines) { super.tooltip(lines); return this; }

    /** Up to two letters: the first of the first word and the first of the last. */
    public static String initialsOf(String name) {
        if (name == null || name.isBlank()) return "";
        // Words split on runs of whitespace, underscores, hyphens and dots: "mary-jane watson"
        // gives "MW" and "Steve" gives "S". A name made only of separators splits into no words. A
        // leading separator leaves an empty first word, which appendFirst skips.
        String[] words = name.strip().split("[\\s_\\-.]+");
        if (words.length == 0) return "";
        StringBuilder out = new StringBuilder(4);
        appendFirst(out, words[0]);
        if (words.length > 1) appendFirst(out, words[words.length - 1]);
        // Locale.ROOT keeps the upper-casing the same under every default locale.
        return out.toString().toUpperCase(Locale.ROOT);
    }

    private static void appendFirst(StringBuilder out, String word) {
        if (word.isEmpty()) return;
        // This takes a whole code point, so a letter outside the BMP is not cut in half.
        out.appendCodePoint(word.codePointAt(0));
    }

    /** The face a given name sits on - the theme's own solid steps, picked by name. */
    static int faceOf(Palette p, String name) {
        // floorMod keeps a negative hash in 0..5, so a given name always lands on the same one of
        // six faces.
        int face = switch (Math.floorMod(name.hashCode(), 6)) {
            case 0 -> p.primary();
            case 1 -> p.accent();
            case 2 -> p.accentDeep();
            case 3 -> p.good();
            case 4 -> p.warn();
            default -> p.destructive();
        };
        return FormLook.solid(face);
    }

    /**
     * Paint an avatar into a square: the player head when the skin is ready, the
     * theme's face plate with the initials otherwise.
     */
    static void paint(Draw d, Theme t, String initials, int face,
                      AsyncImage skin, boolean active, int x, int y, int s) {
        paint(d, t, initials, face, skin, active, x, y, s, s);
    }

    /**
     * As {@link #paint(Draw, Theme, String, int, AsyncImage, boolean, int, int, int)}
     * with the visible width {@code pitch}: the initials shrink to one letter when
     * both do not fit that width, and are centred within it.
     */
    static void paint(Draw d, Theme t, String initials, int face,
                      AsyncImage skin, boolean active, int x, int y, int s, int pitch) {
        Palette p = t.palette();
        if (skin != null && skin.state() == AsyncImage.State.READY) {
            // Keep the head inside its square.
            d.scissor(x, y, x + s, y + s);
            PlayerHeadComponent.draw(d, p, skin, x, y, s);
            d.endScissor();
            // An inactive head is washed over with the surface colour at alpha 160 rather than
            // redrawn in grey.
            if (!active) d.fill(x, y, x + s, y + s,
                    Shapes.alpha(FormLook.surface(p), 160));
            // A ready skin replaces both the plate and the initials.
            return;
        }
        int back = active ? face : FormLook.disabledFace(p);
        t.frame().plate(d, p, x, y, s, s, back, 0);
        // The text is placed as an 8-pixel line, so a side under 9 shows the plate alone.
        if (s < 9 || initials.isEmpty()) return;
        // && binds tighter than ||. Both letters stay when the side is at least 15 and they fit
        // the pitch with a pixel to spare, or when there is only one char. Otherwise only the
        // first code point is kept.
        String shown = s >= 15 && pitch >= TextMeasure.width(initials) + 1
                || initials.length() <= 1
                ? initials : initials.substring(0, initials.offsetByCodePoints(0, 1));
        int ink = active ? Ink.on(p, back) : p.disabledText();
        int tw = TextMeasure.width(shown) - 1; // width() counts a trailing advance
        // With pitch 16 and tw 11 the text sits 2 pixels in, and a side of 16 puts it (16 - 8 + 1)
        // / 2 = 4 pixels down.
        d.text(shown, x + (pitch - tw) / 2, y + (s - 8 + 1) / 2, ink);
    }

    /**
     * Paint a {@link Picture} into a square. Pictures with art sit padded on the
     * theme's face plate; others fill the square (a {@code CONTAIN} fit flips to
     * {@code COVER}) and have their corners rounded when the theme allows it.
     */
    static void paintPicture(Draw d, Theme t, Picture pic, int face,
                             boolean active, int x, int y, int s) {
        Palette p = t.palette();

        int round = t.frame().plateCorner(s, s);
        if (pic.art() != null) {
            int back = active ? face : FormLook.disabledFace(p);
            t.frame().plate(d, p, x, y, s, s, back, 0);
            // A 24-pixel side draws the art 20 pixels square, 2 pixels in. Below a side of 20 the
            // pad is 1.
            int pad = s >= 20 ? 2 : 1;
            pic.draw(d, t, x + pad, y + pad, s - 2 * pad, s - 2 * pad, true);
        } else {
            // Without art, a CONTAIN fit would leave bare edges in the square, so it is drawn as
            // COVER instead.
            Picture shown = pic.fit() == Picture.Fit.CONTAIN
                    ? pic.fit(Picture.Fit.COVER) : pic;
            shown.draw(d, t, x, y, s, s, true);
            if (PictureLook.canRound(t)) {
                // Surface-coloured corners are painted over the picture so it takes the face
                // plate's shape.
                Picture.corners(d, x, y, s, s, round, FormLook.surface(p));
            }
        }
        if (!active) d.fill(x, y, x + s, y + s, Shapes.alpha(FormLook.surface(p), 160));
    }

    static void paintStatus(Draw d, FrameStyle frame, Palette p, Status status,
                            boolean active, int right, int bottom, int s) {
        if (status == Status.NONE || s < 14) return;
        int dot = s >= 28 ? 6 : 4;
        // An inactive avatar always shows the offline colour, whatever its presence.
        int color = switch (active ? status : Status.OFFLINE) {
            case ONLINE -> p.good();
            case AWAY -> p.warn();
            case BUSY -> p.bad();
            case OFFLINE, NONE -> p.disabledText();
        };
        int bx = right - dot, by = bottom - dot;
        // The dot sits on a one-pixel ring of the surface, so it reads as sitting
        // on the avatar rather than painted over it.
        frame.dot(d, p, bx - 1, by - 1, dot + 2, FormLook.surface(p), 0);
        // The ring is painted first so this dot covers all of it but a one-pixel edge. For
        // example, s 32 gives a 6-pixel dot ending at the corner on an 8-pixel ring.
        frame.dot(d, p, bx, by, dot, FormLook.solid(color), 0);
    }

    private int side() {
        return Math.min(w, h);
    }

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        int s = side();
        if (s <= 0) return;
        // The square takes the box's shorter side and is centred along the longer one.
        int x0 = x + (w - s) / 2, y0 = y + (h - s) / 2;
        // A ready picture takes priority over both the skin and the initials.
        if (picture != null && picture.state() == AsyncImage.State.READY) {
            paintPicture(d, t, picture, faceOf(t.palette(), name), active(),
                    x0, y0, s);
        } else {
            paint(d, t, initials, faceOf(t.palette(), name), skin, active(), x0, y0, s);
        }
        paintStatus(d, t.frame(), t.palette(), status, active(), x0 + s, y0 + s, s);
    }

    @Override
    public List<String> tooltipAt(double mx, double my) {
        if (!isOver(mx, my)) return null;
        // Explicit tooltip lines win over the name, and an empty name gives no tooltip.
        if (tooltipLines() != null) return tooltipLines();
        return name.isEmpty() ? null : List.of(name);
    }
}
