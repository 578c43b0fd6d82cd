package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.Insets;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.draw.VoxelModel;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * A 3D model portrait in a framed panel, with a name and an optional caption. It renders a
 * {@link Scene3DComponent} inside the frame and adds the selected ring and check, the hover ring,
 * the held wash, and the name text. {@link #cells} draws the same look into the cells of a
 * {@link GridComponent}, using {@link RowLook#ink} for the name color.
 *
 * <p>The model turns on its own under the pointer or focus ({@link Spin#ON_HOVER}, the default),
 * all the time ({@link Spin#ALWAYS}), or never ({@link Spin#OFF}); it never spins in reduced
 * motion. Dragging over the model turns it by hand. A name too wide for the card shows in full in
 * a tooltip, and a frameless card ({@link #framed} false) draws a sunken well instead of a panel.
 *
 * <p>The card takes no click, focus, or key until {@link BaseComponent#settled()} is true.</p>
 *
 * <pre>{@code
 * ModelPreviewComponent tile = new ModelPreviewComponent(b, model, "Diamond Sword")
 *         .isometric()
 *         .spin(ModelPreviewComponent.Spin.ON_HOVER)
 *         .subtitle("12 damage")
 *         .badge("x1")
 *         .selected(inHand)
 *         .onClick(() -> select(model));
 * }</pre>
 */
@Incubating
public class ModelPreviewComponent extends BaseComponent {
    private static final int PAD = 4;
    private static final int LINE_H = 10;
    private static final int MIN_FOR_TITLE = 54;
    /**
     * One LINE_H taller than MIN_FOR_TITLE, so a card 54 to 63 px tall shows the name but drops
     * the caption.
     */
    private static final int MIN_FOR_SUBTITLE = MIN_FOR_TITLE + 10;
    private static final int MIN_W_FOR_TEXT = 24;
    private static final int MIN_SIDE = 8;
    private static final int DRAG_SLOP = 2;
    private static final float DEFAULT_YAW = 35;
    private static final float DEFAULT_PITCH = 25;
    private static final float SPIN_SPEED = 50;
    private static final int HOVER_RING = 0x60;
    private static final int HELD_WASH = 0x20;
    private static final int BADGE_PAD = 3;
    private static final int BADGE_H = 11;
    private static final int MIN_W_FOR_BADGE = 40;

    /**
     * When the model turns on its own.
     */
    public enum Spin {
        OFF,
        ON_HOVER,
        ALWAYS
    }

    private final Scene3DComponent scene;
    private String title;
    private String subtitle = "";
    private String badge = "";
    private String emptyText = "";
    private Runnable onClick;
    private Spin spin = Spin.ON_HOVER;
    private boolean selected;
    private boolean wasSpinning;
    private boolean framed = true;
    private Insets frameIn = new Insets(3, 3, 3, 3);
    private boolean pressed;
    private boolean turning;
    private boolean moved;
    private double pressX, pressY;

    /**
     * @param box where the card sits
     * @param model the model to render, or {@code null} to show the empty label instead
     * @param title the name shown below the model, or {@code null} for none
     */
    public ModelPreviewComponent(Box box, VoxelModel model, String title) {
        super(box);
        this.title = title == null ? "" : title;
        // The scene is built from the card's box under a "-scene" name; drawing always passes it
        // the picture area explicitly.
        this.scene = new Scene3DComponent(box.named(box.name() + "-scene"))
                .floor(Scene3DComponent.Floor.DISC)
                .view(DEFAULT_YAW, DEFAULT_PITCH)
                .model(model);
        // Spinning starts off. Render switches it on or off each frame through scene.spinning, so
        // the Spin setting decides, not the scene.
        this.scene.autoRotate(false, SPIN_SPEED);
    }

    /**
     * Sets the caption under the name — a count, a state, a stat.
     *
     * @param subtitle the caption, or {@code null} to clear it
     * @return this card, to chain
     */
    public ModelPreviewComponent subtitle(String subtitle) {
        this.subtitle = subtitle == null ? "" : subtitle;
        return this;
    }

    /**
     * Sets the name shown below the model.
     *
     * @param title the name, or {@code null} to clear it
     * @return this card, to chain
     */
    public ModelPreviewComponent title(String title) {
        this.title = title == null ? "" : title;
        return this;
    }

    /**
     * Sets the small chip drawn over the model's top-left corner, such as a stack count.
     *
     * @param badge the chip text, or {@code null} to clear it
     * @return this card, to chain
     */
    public ModelPreviewComponent badge(String badge) {
        this.badge = badge == null ? "" : badge;
        return this;
    }

    /**
     * Sets the model to render.
     *
     * @param model the new model, or {@code null} to fall back to the empty label
     * @return this card, to chain
     */
    public ModelPreviewComponent model(VoxelModel model) {
        scene.model(model);
        return this;
    }

    /**
     * Sets the callback run when the card is clicked or activated by keyboard.
     *
     * @param onClick the click callback
     * @return this card, to chain
     */
    public ModelPreviewComponent onClick(Runnable onClick) {
        this.onClick = onClick;
        return this;
    }

    /**
     * Marks the card selected — a ring and a check sign.
     *
     * @param selected {@code true} when selected
     * @return this card, to chain
     */
    public ModelPreviewComponent selected(boolean selected) {
        this.selected = selected;
        return this;
    }

    /**
     * Sets when the model turns on its own. Default {@link Spin#ON_HOVER}; {@code null} means
     * {@link Spin#OFF}.
     *
     * @param spin when to spin
     * @return this card, to chain
     */
    public ModelPreviewComponent spin(Spin spin) {
        this.spin = spin == null ? Spin.OFF : spin;
        return this;
    }

    /**
     * Sets the starting turn.
     *
     * @param yaw side-to-side turn, degrees
     * @param pitch up-and-down tilt, degrees
     * @return this card, to chain
     */
    public ModelPreviewComponent view(float yaw, float pitch) {
        scene.view(yaw, pitch);
        return this;
    }

    /**
     * Switches to an isometric view.
     *
     * @return this card, to chain
     */
    public ModelPreviewComponent isometric() {
        scene.isometric();
        return this;
    }

    /**
     * Shows or hides the disc floor under the model.
     *
     * @param turntable {@code true} to show the disc
     * @return this card, to chain
     */
    public ModelPreviewComponent turntable(boolean turntable) {
        scene.floor(turntable ? Scene3DComponent.Floor.DISC : Scene3DComponent.Floor.NONE);
        return this;
    }

    /**
     * Sets the on-screen size of one voxel.
     *
     * @param pixelSize the voxel size
     * @return this card, to chain
     */
    public ModelPreviewComponent pixelSize(int pixelSize) {
        scene.pixelSize(pixelSize);
        return this;
    }

    /**
     * Turns smooth texture filtering on or off for the model.
     *
     * @param smooth {@code true} to filter the texture
     * @return this card, to chain
     */
    public ModelPreviewComponent smooth(boolean smooth) {
        scene.smooth(smooth);
        return this;
    }

    /**
     * Sets whether the card draws a panel frame (the default) or a sunken well.
     *
     * @param framed {@code true} to draw the panel frame
     * @return this card, to chain
     */
    public ModelPreviewComponent framed(boolean framed) {
        this.framed = framed;
        return this;
    }

    /**
     * Sets the text shown inside the card when no model is set.
     *
     * @param emptyText the empty-state words, or {@code null} to clear them
     * @return this card, to chain
     */
    public ModelPreviewComponent emptyText(String emptyText) {
        this.emptyText = emptyText == null ? "" : emptyText;
        return this;
    }

    /**
     * Lets the card draw and turn, or holds it. An inactive card stops the model turning, ignores
     * the pointer, and takes no focus.
     *
     * @param active {@code true} to keep the card live
     * @return this card, to chain
     */
    @Override
    public ModelPreviewComponent active(boolean active) {
        super.active(active);
        scene.active(active);
        // Dropping a held press here means a later release is not claimed and cannot click, and
        // the held wash does not come back when the card is made active again.
        if (!active) {
            pressed = false;
            turning = false;
        }
        return this;
    }

    /**
     * Sets or clears the card's tooltip. A cut-off name shows in full there when none is set.
     *
     * @param lines the tooltip text, or none to clear it
     * @return this card, to chain
     */
    @Override
    public ModelPreviewComponent tooltip(String... lines) {
        super.tooltip(lines);
        return this;
    }

    /**
     * Returns whether the card is marked selected.
     *
     * @return {@code true} when selected
     */
    public boolean selected() {
        return selected;
    }

    /**
     * The underlying scene.
     *
     * @return the underlying {@link Scene3DComponent}
     */
    Scene3DComponent scene() {
        return scene;
    }

    /**
     * Whether the model is turning right now.
     *
     * @return {@code true} while the turn animates
     */
    boolean spinning() {
        return scene.rotating();
    }

    /**
     * The inset viewport the model draws in (excluding the frame and footer).
     *
     * @return the picture area
     */
    Box pictureBox() {
        // One pixel in from each edge, less the footer. A 64 x 80 framed card with bottom inset 3,
        // a name and a caption has a 23 px footer (2 x 10 + 2 + 1), so the picture is 62 x 55.
        return new Box("picture", x + 1, y + 1, Math.max(0, w - 2), Math.max(0, h - 2 - footer()));
    }

    private boolean showsText() {
        return w >= MIN_W_FOR_TEXT && h >= MIN_FOR_TITLE;
    }

    private boolean showsSubtitle() {
        return showsText() && h >= MIN_FOR_SUBTITLE && !subtitle.isEmpty();
    }

    private int footer() {
        // No footer when the text row is hidden or both strings are empty. The line count can
        // still be 0 when only a caption is set and the card is under MIN_FOR_SUBTITLE.
        if (!showsText() || (title.isEmpty() && subtitle.isEmpty())) return 0;
        int lines = (title.isEmpty() ? 0 : 1) + (showsSubtitle() ? 1 : 0);
        return lines == 0 ? 0 : lines * LINE_H + 2 + rim();
    }

    private int rim() {
        // Extra height for a frame whose bottom inset is thicker than 2 px; a frameless card adds
        // none.
        return framed ? Math.max(0, frameIn.bottom() - 2) : 0;
    }

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        Palette p = t.palette();
        FrameStyle frame = t.frame();
        int corner = frame.corner();
        // Read from the theme on every render, so the footer and text padding follow theme
        // changes. Until the first render the 3 px default applies.
        frameIn = frame.panelInsets();
        if (framed) frame.panel(d, p, x, y, w, h);
        else frame.well(d, p, x, y, w, h, false);

        // Under 8 px only the frame is drawn. The scene is not stepped, so its spin state holds
        // until the card grows again.
        if (w < MIN_SIDE || h < MIN_SIDE) return;

        // A hand turn counts as live, so the pointer leaving mid-drag does not snap the model
        // back.
        boolean live = hovered || focused() || turning;
        // No spinning on its own while pressed or turned by hand, so the drag alone sets the
        // angle.
        boolean wantSpin = active() && !reducedMotion() && !turning && !pressed
                && (spin == Spin.ALWAYS || spin == Spin.ON_HOVER && live);
        // The view resets to the starting angle only when the spin stops because pointer and focus
        // have left. When it stops for inactivity or reduced motion, the model keeps its current
        // angle.
        if (wasSpinning && !wantSpin && !live && active() && !reducedMotion()) {
            scene.reset();
        }
        wasSpinning = wantSpin;
        // Set before step, so this frame's step already uses the new spin state.
        scene.spinning(wantSpin);
        scene.active(active());
        scene.step();

        Box picture = pictureBox();
        int back = section(p);
        // The picture's corner radius is one less than the frame's, matching the 1 px inset.
        if (scene.isEmpty()) RowLook.drawEmpty(d, p, emptyText, active(),
                picture.x(), picture.y(), picture.w(), picture.h());
        else scene.drawScene(d, t, picture.x(), picture.y(), picture.w(), picture.h(), corner - 1);

        // The held wash marks a press that has not turned into a drag.
        if (pressed && !turning && active()) {
            frame.plate(d, p, x, y, w, h, Shapes.alpha(p.text(), HELD_WASH), 0);
        }

        // Text and badge are drawn after the picture so they sit on top of it.
        drawText(d, p, back);
        drawBadge(d, t, back);

        // The selection ring replaces the hover ring. OR-ing 0xFF000000 forces the ring color
        // fully opaque.
        if (selected) {
            int ring = active() ? p.primary() : p.disabledText();
            selectionRing(d, t, x, y, w, h, ring | 0xFF000000);
            drawCheck(d, t, ring | 0xFF000000);
        } else if (active() && hovered) {
            frame.plate(d, p, x, y, w, h, 0, Shapes.alpha(p.text(), HOVER_RING));
        }
    }

    private static void selectionRing(Draw d, Theme t, int x, int y, int w, int h, int color) {
        // Two plates 1 px apart make a 2 px ring.
        t.frame().plate(d, t.palette(), x, y, w, h, 0, color);
        t.frame().plate(d, t.palette(), x + 1, y + 1, w - 2, h - 2, 0, color);
    }

    private static int section(Palette p) {
        // The opaque surface color, the background that Ink picks contrasting text against.
        return p.surface() | 0xFF000000;
    }

    private void drawText(Draw d, Palette p, int back) {
        int lines = footer();
        if (lines == 0) return;
        // Framed, the padding clears the wider side inset by 2 px and never drops below PAD; with
        // 3 px insets it is 5.
        int pad = framed ? Math.max(PAD, Math.max(frameIn.left(), frameIn.right()) + 2) : PAD;
        int left = x + pad;
        int room = Math.max(0, w - 2 * pad);
        // footer() is a height in pixels. The name starts that far above the bottom edge, and the
        // caption sits one LINE_H below it.
        int line = y + h - lines;
        int ink = active() ? Ink.on(p, back) : p.disabledText();
        if (!title.isEmpty()) {
            d.textFit(title, left, line, room, ink);
            line += LINE_H;
        }
        if (showsSubtitle()) {
            int soft = active() ? Ink.soft(p, back) : p.disabledText();
            d.textFit(subtitle, left, line, room, soft);
        }
    }

    private void drawBadge(Draw d, Theme t, int back) {
        Palette p = t.palette();
        // Same size limits as the check mark; below them the chip is skipped.
        if (badge.isEmpty() || w < MIN_W_FOR_BADGE || h < MIN_FOR_TITLE) return;
        // Capped to leave 4 px on each side, so textFit cuts a long badge instead of letting it
        // overflow.
        int room = w - 8;
        int bw = Math.min(room, d.width(badge) + BADGE_PAD * 2);
        int bx = x + 4;
        int by = y + 4;
        // When inactive, the chip face is the background with 30% of the disabled ink mixed in.
        int face = active() ? p.accent() | 0xFF000000
                : Shapes.mix(back, p.disabledText() | 0xFF000000, 0.30f);
        // On its own layer so the chip draws over the model.
        d.nextLayer();
        t.frame().plate(d, p, bx, by, bw, BADGE_H, face, 0);
        d.textFit(badge, bx + BADGE_PAD, by + BADGE_PAD - 1, bw - BADGE_PAD * 2,
                active() ? Ink.on(p, face) : p.disabledText());
    }

    private void drawCheck(Draw d, Theme t, int ring) {
        IconArt icon = t.mark(Icon.CHECK);
        if (w < MIN_W_FOR_BADGE || h < MIN_FOR_TITLE) return;
        // A square plate two pixels larger than the icon's longer side, inset 4 px from the
        // top-right corner as the badge is from the top-left. The icon is centered in it.
        int size = Math.max(icon.width(), icon.height()) + 2;
        int cx = x + w - 4 - size;
        int cy = y + 4;
        t.frame().plate(d, t.palette(), cx, cy, size, size, ring, 0);
        // An inactive check is drawn in the surface color, cut out of the disabled ring.
        int ink = active() ? Ink.on(t.palette(), ring) : t.palette().surface() | 0xFF000000;
        d.icon(icon, cx + (size - icon.width()) / 2, cy + (size - icon.height()) / 2, ink);
    }

    private boolean accepts() {
        // Gates focus, keyboard navigation, activation, presses and keys; nothing is taken before
        // settled() is true.
        return visible() && active() && settled();
    }

    @Override
    protected boolean takesFocus() {
        return accepts();
    }

    @Override
    protected boolean navigable() {
        return accepts();
    }

    @Override
    protected boolean activate() {
        // Without an onClick this returns false, so Enter and Space are not consumed.
        if (accepts() && onClick != null) {
            click();
            onClick.run();
            return true;
        }
        return false;
    }

    private boolean inBox(double mx, double my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only the left button inside the box starts a press. Each press clears the drag state of
        // the last one.
        if (accepts() && button == 0 && inBox(mx, my)) {
            pressed = true;
            turning = false;
            moved = false;
            pressX = mx;
            pressY = my;
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (!pressed) return false;
        // Moving more than DRAG_SLOP px on either axis makes the press a drag, which cancels the
        // click. On an empty card the drag still cancels the click but turns nothing.
        if (!moved && (Math.abs(mx - pressX) > DRAG_SLOP || Math.abs(my - pressY) > DRAG_SLOP)) {
            moved = true;
            if (!scene.isEmpty()) {
                turning = true;
                // The turn starts from the press point, so the first turnBy already includes the
                // slop distance.
                scene.startTurn(pressX, pressY);
            }
        }
        if (turning) scene.turnBy(mx, my);
        return true;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Returns whether this card held the press. The turn is ended even when no press was held.
        boolean was = pressed;
        // A click needs a release inside the box with no drag, and activate checks accepts again.
        boolean clicked = pressed && !moved && inBox(mx, my);
        pressed = false;
        turning = false;
        scene.endTurn();
        if (clicked) activate();
        return was;
    }

    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        if (!accepts()) return false;
        if (key == InputKey.ENTER || key == InputKey.SPACE) return activate();
        // Other keys turn the model from the keyboard, but only when a model is set.
        return !scene.isEmpty() && scene.turnKey(key, shift);
    }

    /**
     * Returns the set tooltip, or, when none is set, the full name if it is too wide for the card.
     */
    @Override
    public List<String> tooltipAt(double mx, double my) {
        if (!visible() || !inBox(mx, my)) return null;
        // A set tooltip always wins. The name is offered only when the text row shows and the name
        // is wider than the card less 2 x PAD.
        if (tooltipLines() == null && showsText() && !title.isEmpty()
                && TextMeasure.width(title) > w - PAD * 2) return List.of(title);
        return tooltipLines();
    }

    /**
     * Builds a {@link GridComponent.CellRenderer} that draws each item as a 3D model, turned on
     * hover, with the item's name beneath it in {@link RowLook#ink well ink}.
     *
     * @param <T> the data item a cell displays
     * @param model turns an item into its model
     * @param name turns an item into its name label, or {@code null} to show no name
     * @return a cell renderer
     */
    public static <T> GridComponent.CellRenderer<T> cells(Function<T, VoxelModel> model,
                                                          Function<T, String> name) {
        return cells(model, name, false);
    }

    /**
     * As {@link #cells(Function, Function)}, with smooth texture filtering set by {@code smooth}.
     *
     * @param <T> the data item a cell displays
     * @param model turns an item into its model
     * @param name turns an item into its name label, or {@code null} to show no name
     * @param smooth {@code true} to filter the model texture
     * @return a cell renderer
     */
    public static <T> GridComponent.CellRenderer<T> cells(Function<T, VoxelModel> model,
                                                          Function<T, String> name, boolean smooth) {
        // One scene per model instance, shared by every cell that shows it and kept for the
        // renderer's lifetime. Entries are never removed. Identity keys give equal but distinct
        // models their own scene.
        Map<VoxelModel, Scene3DComponent> scenes = new IdentityHashMap<>();
        return (d, theme, item, cell, hovered, isSelected) -> {
            Palette p = theme.palette();
            int corner = theme.frame().corner();
            theme.frame().well(d, p, cell.x(), cell.y(), cell.w(), cell.h(), false);
            VoxelModel m = model.apply(item);
            String label = name == null ? null : name.apply(item);
            // A name needs a cell at least MIN_FOR_TITLE tall, and it then takes LINE_H + 2 = 12
            // px from the picture.
            boolean named = label != null && !label.isEmpty() && cell.h() >= MIN_FOR_TITLE;
            int pictureH = cell.h() - (named ? LINE_H + 2 : 0);
            if (m != null) {
                Scene3DComponent scene = scenes.computeIfAbsent(m, k -> {
                    // drawScene below gets the cell coordinates explicitly on each call.
                    Scene3DComponent made = new Scene3DComponent(new Box("cell", 0, 0, 0, 0))
                            .floor(Scene3DComponent.Floor.DISC)
                            .view(DEFAULT_YAW, DEFAULT_PITCH)
                            .model(k);
                    made.autoRotate(false, SPIN_SPEED);
                    made.smooth(smooth);
                    return made;
                });
                // Unlike the card, a cell resets its model to the starting view whenever it is
                // rotating and not hovered.
                boolean wantSpin = hovered && !reducedMotion();
                if (!wantSpin && scene.rotating()) scene.reset();
                scene.spinning(wantSpin);
                scene.step();
                scene.drawScene(d, theme, cell.x() + 1, cell.y() + 1, cell.w() - 2, pictureH - 2, corner - 1);
            }
            if (named) {
                d.textFit(label, cell.x() + PAD, cell.bottom() - LINE_H - 1, Math.max(0, cell.w() - 8),
                        RowLook.ink(p, p.well(), false, true));
            }
            // Selected cells get the ring in the primary color; only unselected cells get the
            // hover outline.
            if (isSelected) selectionRing(d, theme, cell.x(), cell.y(), cell.w(), cell.h(), p.primary() | 0xFF000000);
            else if (hovered) theme.frame().plate(d, p, cell.x(), cell.y(), cell.w(), cell.h(), 0,
                    Shapes.alpha(RowLook.ink(p, p.well(), false, true), HOVER_RING));
        };
    }
}
