package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.EntityView;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.internal.Maths;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.List;
import java.util.function.Consumer;

/**
 * A framed preview of an entity.
 *
 * <p>The player turns it by dragging or with the left and right arrow keys; with
 * {@link #followMouse()} it faces the pointer instead. Where no entity can be drawn a
 * shaded stand-in cube is shown at the same angle.
 */
public class EntityPreviewComponent extends BaseComponent {
    /** What to draw; null draws the stand-in. */
    private EntityView view;
    /** Current yaw in degrees, kept in [0, 360). */
    private float yaw = 210;
    /**
     * Pitch in degrees, kept in [-30, 30] by pitch(float) and turn().
     */
    private float pitch;
    private final String turnTip;

    /** A preview without a turn hint. */
    public EntityPreviewComponent(Box box, EntityView view) {
        this(box, null, view);
    }

    /** Swaps the entity drawn here for {@code view}. */
    public EntityPreviewComponent view(EntityView view) {
        this.view = view;
        return this;
    }

    /** The entity drawn here, or null. */
    public EntityView view() {
        return view;
    }

    /** Sets the yaw in degrees, wrapped into [0, 360). */
    public EntityPreviewComponent yaw(float yaw) {
        // Java's % keeps the dividend's sign, so -30 % 360 is -30. Adding 360 and taking % again
        // gives 330, and 370 gives 10.
        this.yaw = (yaw % 360.0F + 360.0F) % 360.0F;
        return this;
    }

    public float yaw() {
        return yaw;
    }

    /** Sets the pitch in degrees, clamped to [-30, 30]. */
    public EntityPreviewComponent pitch(float pitch) {
        this.pitch = Maths.clamp(pitch, -30.0F, 30.0F);
        return this;
    }

    public float pitch() {
        return pitch;
    }

    private boolean followMouse;
    private boolean dragging;
    /** Set once the player has turned the preview; the turn hint is no longer shown after that. */
    private boolean turned;
    private Consumer<Float> onTurn = yaw -> {};

    /**
     * Degrees of yaw per pixel dragged sideways.
     */
    static final float DRAG_YAW_DEGREES = 2;
    static final float DRAG_PITCH_DEGREES = 1;

    /** {@code words} supplies the turn hint; null shows none. */
    public EntityPreviewComponent(Box box, Words words, EntityView view) {
        super(box);
        this.view = view;
        this.turnTip = words == null ? null : words.get("minuit.entity.turn");
    }

    /** Faces the mouse pointer. Dragging and the arrow keys no longer turn it. */
    public EntityPreviewComponent followMouse() {
        this.followMouse = true;
        return this;
    }

    /** Called with the new yaw, in degrees, whenever the player turns the preview. */
    public EntityPreviewComponent onTurn(Consumer<Float> yaw) {
        this.onTurn = yaw;
        return this;
    }

    private void turn(float byYaw, float byPitch) {
        // This uses the same wrap as yaw(float). For example, a yaw of 350 turned by 15 gives 5.
        yaw = (((yaw + byYaw) % 360) + 360) % 360;
        pitch = Maths.clamp(pitch + byPitch, -30, 30);
        turned = true;
        // Listeners get the wrapped yaw, never a value of 360 or more.
        onTurn.accept(yaw);
    }

    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        Palette p = theme.palette();
        theme.frame().well(d, p, x, y, w, h, focused());
        // The pointer-facing angles are local to this frame and are never stored, so the fields
        // keep the last dragged or set angle.
        float yaw = this.yaw, pitch = this.pitch;
        if (followMouse) {
            // Turn toward the pointer, measured from the centre of the widget.
            float cx = this.x + this.w / 2f, cy = this.y + this.h / 2f;
            // With the pointer at the centre the yaw is 180. With the pointer 40 px to the left,
            // atan(1) is 45 degrees, times 0.7 gives 31.5, so the yaw is 211.5. The result stays
            // within about 117 to 243 and is not wrapped.
            yaw = 180 + (float) Math.toDegrees(Math.atan((cx - mx) / 40f)) * 0.7f;
            // With the pointer 40 px below the centre, the pitch is 45 * 0.35 = 15.75.
            pitch = Maths.clamp((float) Math.toDegrees(Math.atan((my - cy) / 40f)) * 0.35f, -30, 30);
        }
        if (view == null || !d.entity(view, x + 1, y + 1, x + w - 1, y + h - 1, yaw, pitch)) {
            standIn(d, p, yaw, pitch);
        }
    }

    /**
     * A rotated cube drawn where no entity can be: a front and a side face whose widths follow
     * the yaw, and a top face whose height follows the pitch.
     */
    private void standIn(Draw d, Palette p, float yaw, float pitch) {
        double r = Math.toRadians(yaw);
        int size = Math.max(6, Math.min(w, h) / 2);
        // At yaw 0 the front is the full size and the side is 0. At yaw 45 each is round(0.707 *
        // size).
        int front = (int) Math.round(Math.abs(Math.cos(r)) * size);
        int side = (int) Math.round(Math.abs(Math.sin(r)) * size);
        // A pitch of 0 gives a top of 0.2 * size, and 30 gives 0.5 * size. A pitch of -30 gives
        // -0.1 * size, which is negative, so the top face is skipped.
        int top = (int) Math.round(size * (0.2 + pitch / 100.0));
        int left = x + (w - front - side) / 2;
        int y0 = y + (h - size - top) / 2 + top;
        // The side face sits on whichever side the cube is turned toward; the two faces get
        // different colours so the turn reads as depth.
        boolean sideLeft = Math.sin(r) < 0;
        int faceX = sideLeft ? left + side : left;
        int sideX = sideLeft ? left : left + front;
        // A cosine below zero means the cube faces away, for yaw between 90 and 270. The default
        // yaw of 210 falls there.
        int faceColor = Math.cos(r) < 0 ? p.raised() : p.accent();
        d.fill(faceX, y0, faceX + front, y0 + size, faceColor);
        // The side takes whichever colour the face did not, mixed 35% toward the shadow colour.
        d.fill(sideX, y0, sideX + side, y0 + size,
                Shapes.mix(faceColor == p.raised() ? p.accent() : p.raised(), p.shadow(), 0.35f));
        if (top > 0) d.fill(left, y0 - top, left + front + side, y0, Shapes.mix(p.raisedHover(), 0xFFFFFFFF, 0.25f));
    }

    @Override
    public List<String> tooltipAt(double mx, double my) {
        // Hint at dragging until the player has turned the preview once.
        if (!turned && !followMouse && turnTip != null && this.isOver(mx, my)) {
            return java.util.List.of(turnTip);
        }
        return super.tooltipAt(mx, my);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only a left-button press over an active widget starts a drag.
        if (!active() || followMouse || button != 0 || !isOver(mx, my)) return false;
        dragging = true;
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (!dragging) return false;
        // Dragging 1 px to the right lowers the yaw by 2 degrees. Dragging 1 px down raises the
        // pitch by 1.
        turn((float) -dx * DRAG_YAW_DEGREES, (float) dy * DRAG_PITCH_DEGREES);
        return true;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Any button release ends the drag. It returns false so other widgets still see the
        // release.
        dragging = false;
        return false;
    }

    // A preview that follows the mouse takes no keys, so it is no focus stop.
    @Override
    protected boolean navigable() {
        return !followMouse;
    }

    // The left and right arrows turn the preview in steps of 15 degrees.
    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        if (!active() || followMouse) return false;
        return switch (key) {
            case LEFT -> { turn(-15, 0); yield true; }
            case RIGHT -> { turn(15, 0); yield true; }
            default -> false;
        };
    }
}
