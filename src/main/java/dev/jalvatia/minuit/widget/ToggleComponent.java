package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.MotionStyle;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.internal.Bounce;
import dev.jalvatia.minuit.internal.GlassFrame;
import dev.jalvatia.minuit.internal.GlassPalette;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.FrameStyles;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.function.Consumer;

/**
 * A switch with a label on the right. Clicking flips the value and moves the knob according to the
 * {@link MotionStyle}; a flip mid-motion starts from the painted knob position. Game-widget frames
 * paint a checkbox instead.
 */
public class ToggleComponent extends BaseComponent {

    public static final int SWITCH = 22; // track width

    private String label;
    private final Consumer<Boolean> onChange;
    private boolean value;
    private String caption;
    private float knob; // painted knob position, 0 (off) to 1 (on)
    private float flipFrom; // knob position at the last flip
    private long flipAt = -1; // clock time of the last flip; -1 = none
    /** Height that fits the label line and the caption under it. */
    public static final int CAPTION_HEIGHT = 21;

    public ToggleComponent(Box box, String label, boolean value, Consumer<Boolean> onChange) {
        super(box);
        this.label = label;
        this.value = value;
        this.onChange = onChange;
        // Starts at rest on the initial value, so the first paint does not animate.
        this.knob = value ? 1f : 0f;
    }

    // --- setters (fluent, returns self) ---
    @Override
    public ToggleComponent active(boolean active) {
        super.active(active);
        return this;
    }

    @Override
    public ToggleComponent tooltip(String... lines) {
        super.tooltip(lines);
        return this;
    }

    /**
     * Disables or enables the component.
     *
     * @param on {@code boolean} whether the component is disabled.
     * @param reason {@code String...} optional lines explaining why.
     * @return the component instance for method chaining.
     */
    @Incubating
    @Override
    public ToggleComponent disabled(boolean on, String... reason) {
        super.disabled(on, reason);
        return this;
    }

    public ToggleComponent label(String label) {
        this.label = label;
        return this;
    }

    public String label() {
        return label;
    }

    /**
     * A second line under the label. {@code null} or empty removes it.
     *
     * @param caption {@code String} the caption, or {@code null}.
     * @return the configured component.
     */
    @Incubating
    public ToggleComponent caption(String caption) {
        this.caption = caption == null || caption.isEmpty() ? null : caption;
        return this;
    }

    @Incubating
    public String caption() {
        return caption;
    }

    /** Height of the label line: {@link #h}, or at most 11 with a caption. */
    private int lineHeight() {
        // With a caption, the label line is capped at 11px and the caption starts at y + 12.
        return caption == null ? h : Math.min(h, 11);
    }

    /** Paints the caption under the label, if any. */
    private void drawCaption(Draw d, Palette p, int tx) {
        if (caption != null) {
            d.textFit(caption, tx, y + 12, x + w - tx, active() ? p.textFaint() : p.disabledText());
        }
    }

    public ToggleComponent value(boolean value) {
        // Sets the value without calling onChange and without a new flip. A toggle never flipped
        // snaps to the new value.
        this.value = value;
        return this;
    }

    public boolean value() {
        return value;
    }

    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        Palette p = theme.palette();
        FrameStyle style = theme.frame();
        // game widgets paint a checkbox instead of the switch
        if (style.gameWidgets()) {
            // Keeps knob at rest, so a later switch to a non-game frame starts from the shown
            // value.
            knob = value ? 1f : 0f; // no glide
            boolean lit = active() && hoverAnim >= 0.5f;
            int lh = lineHeight();
            int side = FrameStyle.checkboxSide(lh);
            style.checkbox(d, p, x, y + (lh - side) / 2, side, value, lit, active());
            int lx = x + side + 4;
            d.textShrink(label, lx, y + 1, x + w - lx, lh, 0.75f, active() ? p.text() : p.disabledText());
            drawCaption(d, p, lx);
            return;
        }
        float target = value ? 1f : 0f;
        long since = flipAt < 0 ? -1 : clock().getAsLong() - flipAt;
        // With no flip yet there is no motion to anchor, so the knob rests at the target.
        if (since < 0) flipFrom = target; // never flipped: resting anchor
        switch (since < 0 ? MotionStyle.NONE : motion()) {
            case NONE -> knob = target;
            case BOUNCY -> {
                // knob travel in px over the 12px swing
                int run = Math.round(Math.abs(target - flipFrom) * 12f);
                int moved = Bounce.knob(since, run);
                // Turns the pixel travel back into a 0-1 position, with the sign giving the
                // direction.
                knob = flipFrom + Math.signum(target - flipFrom) * moved / 12f;
            }
            default -> knob = glide(flipFrom, target, since);
        }
        // center the switch on the label line
        int lh = lineHeight();
        // The switch is 10px tall. Example: lh 20 gives sy = y + 5, and lh 11 gives y.
        int sy = y + (lh - 10) / 2;
        // Travel is SWITCH - 10 = 12px, the same 12 the BOUNCY branch uses, so the two must change
        // together.
        int kx = x + 1 + Math.round(knob * (SWITCH - 10)); // knob swings across the inset track
        paintSwitch(d, theme, x, sy, SWITCH, 10, kx, sy + 1, value, hoverAnim, active());
        int tx = x + SWITCH + 4;
        d.textShrink(label, tx, y + 1, x + w - tx, lh, 0.75f, active() ? p.text() : p.disabledText());
        drawCaption(d, p, tx);
    }

    /** The slide's ease: the remaining distance decays to 65% per 60Hz frame, snapping to the target
     * once under 0.002. Stateless, so a re-anchor mid-glide continues from the painted position. */
    static float glide(float from, float to, long since) {
        // since is counted in 60Hz frames. Example: 100ms is 6 frames, leaving 0.65^6 ≈ 0.075. The
        // snap under 0.002 comes after 15 frames, about 250ms.
        float left = (float) Math.pow(0.65, since / (1000.0 / 60.0));
        return left < 0.002f ? to : to + (from - to) * left;
    }

    /**
     * Paints the switch track and knob with the marks primary as the ON color.
     */
    static void paintSwitch(Draw d, Theme theme, int x, int y, int w, int h, int knobX, int knobY,
                            boolean on, float hoverAnim, boolean active) {
        paintSwitch(d, theme, x, y, w, h, knobX, knobY, on, hoverAnim, active, 0);
    }

    /** As {@link #paintSwitch(Draw, Theme, int, int, int, int, int, int, boolean, float, boolean)}, with
     * {@code accent}: {@code 0} uses the marks primary when on, any other ARGB colors the track. */
    static void paintSwitch(Draw d, Theme theme, int x, int y, int w, int h, int knobX, int knobY,
                            boolean on, float hoverAnim, boolean active, int accent) {
        Palette p = theme.palette();
        FrameStyle style = theme.frame();
        int track;
        if (!active) track = p.disabled();
        else {
            // An off track lightens up to 30% toward raisedHover on hover, and an on track does
            // not change with hover.
            int off = Shapes.mix(p.track(), p.raisedHover(), on ? 0f : hoverAnim * 0.3f);
            // A custom accent colors the track whether the switch is on or off.
            if (accent != 0) track = Shapes.mix(accent, p.raisedHover(), hoverAnim * 0.15f);
            else if (on) {
                Palette m = GlassPalette.marks(p);
                track = Shapes.mix(m.primary(), m.primaryHover(), hoverAnim);
            } else track = off;
        }
        // glass frames decide the track shape by their base frame
        FrameStyle shape = style instanceof GlassFrame g ? g.base() : style;
        boolean bedrock = FrameStyles.isBedrock(shape);
        style.track(d, p, x, y, w, h, active ? track : (bedrock ? p.disabled() : p.wellEdge()));
        // The edge is drawn only on an active, off, unaccented track.
        if (active && !on && accent == 0) style.trackEdge(d, p, x, y, w, h, p.textFaint());
        // a disabled track gets an inset fill, except on bedrock
        if (!active && !bedrock) Shapes.rounded(d, x + 1, y + 1, w - 2, h - 2,
                (h - 2) / 2, track);
        int knobFace = !active ? p.disabledText() : -526345;
        style.toggleKnob(d, p, knobX, knobY, knobFace, active, active && hoverAnim >= 0.5f);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Clicks on an inactive toggle or outside its bounds are left unconsumed.
        if (!active() || !isOver(mx, my)) return false;
        if (button == 0) return activate();
        return false;
    }

    @Override
    protected boolean drawFocus(Draw d, Theme theme) {
        // game widgets show focus as a lit checkbox; other frames use the standard focus
        FrameStyle style = theme.frame();
        if (!style.gameWidgets()) return false;
        int lh = lineHeight();
        int side = FrameStyle.checkboxSide(lh);
        style.checkbox(d, theme.palette(), x, y + (lh - side) / 2, side, value, true, active());
        return true;
    }

    @Override
    protected boolean navigable() {
        return true;
    }

    @Override
    protected boolean activate() {
        if (!active()) return false;
        // anchor the motion at the painted knob position, so a flip mid-motion continues from there
        click();
        // The anchor must be taken before value flips, from the last painted knob, so a flip
        // mid-motion has no jump.
        flipFrom = knob;
        flipAt = clock().getAsLong();
        value = !value;
        // The callback runs after the flip and receives the new value, so value() read inside it
        // already matches. onChange must not be null.
        onChange.accept(value);
        return true;
    }
}
