package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Picture;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.internal.DelegatingFrameStyle;
import dev.jalvatia.minuit.internal.ImageFamily;
import dev.jalvatia.minuit.internal.ImageSource;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Skin;
import dev.jalvatia.minuit.theme.Theme;

import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A {@link FrameStyle} that keeps the frame shapes and overlays a {@link Skin}'s art where it has any. Every hook defers
 * to the wrapped style when its part is missing, so a half-skinned theme degrades per surface.
 */
public final class SkinStyle extends DelegatingFrameStyle {

    /** The skin to overlay. */
    final Skin skin;

    /** The theme it was built from. */
    final Theme under;

    /** The button role part names, resolved once rather than per draw. */
    private static final String[] ROLE_PARTS = rolePartNames();

    /**
     * Average color per art image, read and reduced once. Keyed by the {@link Picture} identity. Cleared when the image
     * generation changes.
     */
    private static final Map<Picture, Integer> AVERAGES = new IdentityHashMap<>();

    /**
     * Last image generation seen by average(); a mismatch clears the AVERAGES cache before the
     * next lookup.
     */
    private static int averagesGeneration = ImageFamily.generation();

    /**
     * Built lazily by iconStyle() and reused, so repeated calls return the same wrapper.
     */
    private FrameStyle iconStyle;

    /**
     * Wraps {@code base}, overlaying {@code skin}.
     *
     * @param base the frame to fall back to
     * @param skin the art to draw
     * @param under the theme both came from
     */
    public SkinStyle(FrameStyle base, Skin skin, Theme under) {
        super(base);
        this.skin = skin;
        this.under = under;
    }

    /**
     * The base theme under a skinned one.
     *
     * @param theme the active theme, plain or skinned
     * @return the theme the skin was built from, or {@code theme} as-is
     */
    static Theme unskinned(Theme theme) {
        // Falls back to theme itself when its frame is not a SkinStyle or was built without a
        // source theme.
        return theme.frame() instanceof SkinStyle skinned && skinned.under != null ? skinned.under : theme;
    }

    /**
     * The skin part names for every {@link ButtonComponent.Role}, built from each constant's lower-case name.
     *
     * @return the part names
     */
    private static String[] rolePartNames() {
        ButtonComponent.Role[] roles = ButtonComponent.Role.values();
        String[] names = new String[roles.length];
        for (int i = 0; i < roles.length; i++) {
            // Locale.ROOT keeps the part names independent of the default locale. The array is
            // indexed by ordinal, so it follows the declaration order of Role.
            names[i] = "button." + roles[i].name().toLowerCase(Locale.ROOT);
        }
        return names;
    }

    /**
     * Paints {@code pic} over the given area, tinted with {@code face} when the picture is authored to tint.
     *
     * @param d the gui drawer
     * @param pic the image drawn as a scaled background
     * @param x the area x
     * @param y the area y
     * @param w the area width
     * @param h the area height
     * @param face the fill color used when the picture takes the face tint
     * @param alpha the whole-image opacity, 0-1
     */
    private static void put(Draw d, Picture pic, int x, int y, int w, int h, int face, float alpha) {
        // A tint of 2 takes the caller's face color; any other value paints with opaque white.
        int argb = pic.tint() == 2 ? face : 0xFFFFFFFF;
        // The color's own alpha is scaled by the clamped opacity: face 0x80336699 at alpha 0.5
        // gives round(128 * 0.5) = 64, so 0x40336699.
        int a = Math.round((argb >>> 24) * Math.max(0f, Math.min(1f, alpha)));
        // A fill whose alpha rounds to zero is skipped entirely.
        if (a > 0)
            pic.fill(d, x, y, w, h, (argb & 0x00FFFFFF) | (a << 24));
    }

    /**
     * Paints the part <i>{@code key}</i> stretched over the area when it exists.
     *
     * @param d the gui drawer
     * @param key the part to paint
     * @param fallback the part to use when {@code key} is absent, or {@code null}
     * @param x the area x
     * @param y the area y
     * @param w the area width
     * @param h the area height
     * @param face the fill color for a face-tinted part
     * @return {@code false} with nothing drawn when the part does not exist
     */
    private boolean plain(Draw d, String key, String fallback, int x, int y, int w, int h, int face) {
        // Per the declared fallback, a missing key can still resolve to another part, as field
        // does with well.
        Picture pic = skin.find(key, fallback);
        if (pic == null)
            return false;
        put(d, pic, x, y, w, h, face, 1f);
        return true;
    }

    /**
     * The art for a button's rest appearance: the role's own part, else the plain {@code button} part.
     *
     * @param role the button's role, or {@code null}
     * @return the rest picture, or {@code null} when no button art is declared
     */
    private Picture buttonRest(ButtonComponent.Role role) {
        // A null role goes straight to the plain button part.
        return skin.find(role == null ? "button" : ROLE_PARTS[role.ordinal()], "button");
    }

    /**
     * The picture a button is painted from for a given active/pressed state.
     *
     * @param rest the role picture
     * @param active {@code false} for the disabled state
     * @param pressed {@code true} while pressed
     * @return {@code button.disabled} or {@code button.pressed} when authored, else {@code rest}
     */
    private Picture buttonShown(Picture rest, boolean active, boolean pressed) {
        // Disabled art takes precedence over pressed art. Either falls back to rest when not
        // authored.
        Picture state = rest;
        if (!active)
            state = skin.exact("button.disabled");
        else if (pressed) {
            state = skin.exact("button.pressed");
        }
        return state != null ? state : rest;
    }

    /**
     * Paints a role button from the skin, layering the {@code button.hover} art over an active, unpressed one as the
     * hover eases in.
     *
     * @param d the gui drawer
     * @param role the role, picking the face
     * @param x the area x
     * @param y the area y
     * @param w the area width
     * @param h the area height
     * @param color the face color
     * @param pressed {@code true} while pressed
     * @return {@code false} with nothing drawn when no button art exists
     */
    private boolean skinButton(Draw d, ButtonComponent.Role role, int x, int y, int w, int h, int color, boolean pressed) {
        Picture rest = buttonRest(role);
        if (rest == null)
            return false;
        // The rest or state art is drawn first, so the hover layer below lands on top of it.
        put(d, buttonShown(rest, d.partActive, pressed), x, y, w, h, color, 1f);

        // The hover art fades in with the part's hover amount.
        Picture hover = d.partActive && !pressed && d.partHover > 0f ? skin.exact("button.hover") : null;
        if (hover != null)
            put(d, hover, x, y, w, h, color, d.partHover);
        return true;
    }

    /**
     * A readable text color on the skinned button face, measured from the art's averaged fill.
     *
     * @param frame the frame painting the button
     * @param d the gui drawer, for the part's active and hover state
     * @param p the palette the ink was chosen from
     * @param role the button's role
     * @param pressed whether it reads as held (hover is derived from {@code d})
     * @param face the palette fill the color was chosen against
     * @param ink the inherited ink
     * @return {@code ink} unless {@code frame} is a skin that authors this button
     */
    static int buttonInk(FrameStyle frame, Draw d, Palette p, ButtonComponent.Role role, boolean pressed, int face, int ink) {
        // A non-skin frame, or a skin without button art, leaves the inherited ink untouched.
        if (!(frame instanceof SkinStyle skinned))
            return ink;
        Picture rest = skinned.buttonRest(role);
        if (rest == null)
            return ink;
        Picture shown = skinned.buttonShown(rest, d.partActive, pressed);
        // Drawing blends hover in gradually, but the ink switches to the hover art's average only
        // once hover is at least half in.
        Picture hover = d.partActive && !pressed && d.partHover >= 0.5f ? skinned.skin.exact("button.hover") : null;
        return inkOn(p, hover != null ? hover : shown, face, ink);
    }

    /**
     * The legible ink on an authored picture: its average multiplied by the tint and blended by its alpha over the
     * palette surface.
     *
     * @param p supplies the backdrop and the text choice
     * @param pic the drawn picture
     * @param face the fill a face-tinted picture multiplies
     * @param ink the inherited color, kept when the texture cannot be read
     * @return a color readable over the blend
     */
    private static int inkOn(Palette p, Picture pic, int face, int ink) {
        int avg = average(pic);
        // Zero marks an unreadable or fully transparent texture; the inherited ink is kept.
        if (avg == 0)
            return ink;
        // The same tint rule as put: 2 takes the face, otherwise the tint value itself is the
        // multiplier color.
        int tint = pic.tint() == 2 ? face : pic.tint();
        int r = ((avg >> 16) & 0xFF) * ((tint >> 16) & 0xFF) / 255;
        int g = ((avg >> 8) & 0xFF) * ((tint >> 8) & 0xFF) / 255;
        int b = (avg & 0xFF) * (tint & 0xFF) / 255;
        // Texture alpha and tint alpha together decide how much of the surface shows through.
        float shownAlpha = (avg >>> 24) / 255f * (tint >>> 24) / 255f;
        // The backdrop is forced opaque, and the multiplied average is mixed over it by
        // shownAlpha.
        int under = Shapes.mix(p.surface() | 0xff000000, 0xff000000 | (r << 16) | (g << 8) | b, shownAlpha);
        return Shapes.textFor(p, ink, under);
    }

    /**
     * Mean color of a picture's region in its texture.
     *
     * <p>Alpha-weighted, so the rgb beneath transparent texels never votes. The result carries the mean alpha.</p>
     *
     * @param pic the part to measure
     * @return the weighted mean color with its mean alpha, or 0 when there is no readable texture
     */
    private static int average(Picture pic) {
        // Clearing on a generation change keeps averages of replaced images from being reused.
        int generation = ImageFamily.generation();
        if (generation != averagesGeneration) {
            averagesGeneration = generation;
            AVERAGES.clear();
        }

        // Keyed by identity, so equal but distinct Picture instances are measured separately.
        Integer known = AVERAGES.get(pic);
        if (known != null)
            return known;

        String texture = pic.textureId();
        ImageSource src = ImageFamily.source();
        ImageSource.Pixels px = texture == null || src == null ? null : src.read(texture);

        // A failed read is not cached and is retried on the next call.
        if (px == null)
            return 0;

        // The pixels are the file's and the part is authored against its logical space.
        float sx = (float) px.w() / Math.max(1, pic.fileW());
        float sy = (float) px.h() / Math.max(1, pic.fileH());

        // Region bounds are scaled into pixel space. A 256-wide file loaded at 512 pixels gives sx
        // = 2, so u 16 with width 32 covers pixels 32 to 96.
        int u0 = Math.round(pic.regionU() * sx);
        int v0 = Math.round(pic.regionV() * sy);
        int u1 = Math.min(px.w(), Math.round((pic.regionU() + pic.sourceWidth()) * sx));
        int v1 = Math.min(px.h(), Math.round((pic.regionV() + pic.sourceHeight()) * sy));

        // Sums are long because the channel-times-alpha products over a large region overflow int.
        long a = 0L;
        long r = 0L;
        long g = 0L;
        long b = 0L;
        long n = 0L;

        for (int v = v0; v < v1; v++)
            for (int u = u0; u < u1; u++) {
                // The pixel array is row-major, px.w() entries per row.
                int c = px.argb()[v * px.w() + u];
                int ca = c >>> 24;
                a += ca;
                r += ((c >> 16) & 0xFF) * (long) ca;
                g += ((c >> 8) & 0xFF) * (long) ca;
                b += (c & 0xFF) * (long) ca;
                n++;
            }

        // Color channels are divided by total alpha, and the alpha is divided by the texel count.
        // One opaque red texel plus one fully transparent blue texel gives red 255, blue 0, alpha
        // 127.
        int avg = a == 0L ? 0
                : (int) (a / Math.max(1L, n)) << 24 | (int) (r / a) << 16 | (int) (g / a) << 8 | (int) (b / a);

        // A zero result from a fully transparent region is cached too.
        AVERAGES.put(pic, avg);
        return avg;
    }

    @Override
    public FrameStyle iconStyle() {
        FrameStyle inner = base.iconStyle();
        // When the base uses itself for icons, this skin serves icons unchanged.
        if (inner == base)
            return this;
        if (iconStyle == null)
            iconStyle = new SkinStyle(inner, skin, under);
        return iconStyle;
    }

    @Override
    public void panel(Draw d, Palette p, int x, int y, int w, int h) {
        // Each surface hook draws its own part or defers to the base as a whole; it never draws
        // both.
        if (!plain(d, "panel", null, x, y, w, h, p.surface()))
            base.panel(d, p, x, y, w, h);
    }

    @Override
    public void header(Draw d, Palette p, int x, int y, int w, int h) {
        if (!plain(d, "header", null, x, y, w, h, p.surface()))
            base.header(d, p, x, y, w, h);
    }

    @Override
    public void section(Draw d, Palette p, int x, int y, int w, int h) {
        if (!plain(d, "section", null, x, y, w, h, p.section()))
            base.section(d, p, x, y, w, h);
    }

    @Override
    public void popup(Draw d, Palette p, int x, int y, int w, int h) {
        if (!plain(d, "popup", null, x, y, w, h, p.surface()))
            base.popup(d, p, x, y, w, h);
    }

    @Override
    public void toast(Draw d, Palette p, int x, int y, int w, int h) {
        if (!plain(d, "toast", null, x, y, w, h, p.surface()))
            base.toast(d, p, x, y, w, h);
    }

    @Override
    public void well(Draw d, Palette p, int x, int y, int w, int h, boolean focused) {
        if (!plain(d, "well", null, x, y, w, h, p.well()))
            base.well(d, p, x, y, w, h, focused);
    }

    @Override
    public void well(Draw d, Palette p, int x, int y, int w, int h, boolean focused, boolean lit) {
        if (!plain(d, "well", null, x, y, w, h, p.well()))
            base.well(d, p, x, y, w, h, focused, lit);
    }

    @Override
    public void field(Draw d, Palette p, int x, int y, int w, int h, boolean focused) {
        // Fields reuse the well art when no field part is authored.
        if (!plain(d, "field", "well", x, y, w, h, p.well()))
            base.field(d, p, x, y, w, h, focused);
    }

    @Override
    public void raised(Draw d, Palette p, int x, int y, int w, int h, int color, boolean highlight) {
        if (!plain(d, "raised", null, x, y, w, h, color))
            base.raised(d, p, x, y, w, h, color, highlight);
    }

    @Override
    public void raised(Draw d, Palette p, int x, int y, int w, int h, int color, Shapes.Relief relief) {
        if (!plain(d, "raised", null, x, y, w, h, color))
            base.raised(d, p, x, y, w, h, color, relief);
    }

    @Override
    public void button(Draw d, Palette p, int x, int y, int w, int h, ButtonComponent.Role role, int color,
            Shapes.Relief relief) {
        if (!skinButton(d, role, x, y, w, h, color, relief == Shapes.Relief.PRESSED))
            base.button(d, p, x, y, w, h, role, color, relief);
    }

    @Override
    public void button(Draw d, Palette p, int x, int y, int w, int h, ButtonComponent.Role role, int color,
            Shapes.Relief relief, int sunk) {
        // Any sink counts as pressed, so the pressed art shows while the button is sinking.
        if (!skinButton(d, role, x, y, w, h, color, relief == Shapes.Relief.PRESSED || sunk > 0))
            base.button(d, p, x, y, w, h, role, color, relief, sunk);
    }

    @Override
    public void track(Draw d, Palette p, int x, int y, int w, int h, int color) {
        if (!plain(d, "track", null, x, y, w, h, color))
            base.track(d, p, x, y, w, h, color);
    }

    @Override
    public void slot(Draw d, Palette p, int x, int y, boolean hovered, boolean marked) {
        // Slots are drawn at a fixed 18x18 regardless of the skin art.
        Picture rest = skin.find("slot", null);

        if (rest == null) {
            base.slot(d, p, x, y, hovered, marked);
            return;
        }

        Picture hover = hovered ? skin.exact("slot.hover") : null;
        put(d, hover != null ? hover : rest, x, y, 18, 18, p.well(), 1f);

        // Without slot.hover art, a translucent white wash inside a 1-pixel border marks the
        // hover.
        if (hovered && hover == null)
            d.fill(x + 1, y + 1, x + 17, y + 17, 0x60FFFFFF);

        // The ring is drawn last so it stays on top of the slot art and the hover wash.
        if (marked)
            Shapes.ring(d, x, y, 18, 18, 0, p.accent());
    }

    /**
     * Whether the skin's art draws the tabs.
     *
     * @param frame the active frame
     * @return {@code true} when {@code frame} is a skin with a {@code tab} part
     */
    static boolean skinsTabs(FrameStyle frame) {
        return frame instanceof SkinStyle skinned && skinned.skin.find("tab", null) != null;
    }

    /**
     * The art that draws a tab: {@code tab.selected} for the selected tab when authored, else the {@code tab} part.
     *
     * @param selected whether the tab is the active one
     * @return the picture to draw, or {@code null} when the skin authors no tab art
     */
    private Picture tabPicture(boolean selected) {
        // Unselected tabs never use tab.selected.
        Picture chosen = selected ? skin.exact("tab.selected") : null;
        return chosen != null ? chosen : skin.find("tab", null);
    }

    @Override
    public void tab(Draw d, Palette p, int x, int y, int w, int h, boolean selected, boolean lit) {
        Picture pic = tabPicture(selected);
        if (pic == null) {
            base.tab(d, p, x, y, w, h, selected, lit);
            return;
        }

        // Selected tabs take the surface color and others the raised color, matching what tabText
        // measures against.
        put(d, pic, x, y, w, h, selected ? p.surface() : p.raised(), 1f);
    }

    @Override
    public int tabText(Palette p, boolean selected, boolean active) {
        int ink = base.tabText(p, selected, active);
        Picture pic = tabPicture(selected);
        // The ink is measured against the same picture and face that tab() draws with.
        return pic == null ? ink : inkOn(p, pic, selected ? p.surface() : p.raised(), ink);
    }
}
