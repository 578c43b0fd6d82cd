package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.draw.AsyncImage;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Picture;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.IntConsumer;

/**
 * A row of overlapping avatars with a "+N" figure where they stop. Each head is
 * painted through {@link AvatarComponent#paint}, so a head looks the same whether
 * it stands alone or in a group.
 *
 * @see AvatarComponent
 */
public class AvatarGroupComponent extends BaseComponent {

    /** One person in the group. */
    public record Member(String name, AsyncImage skin) {
        public Member {
            // A null name becomes empty, so name() can go straight to initialsOf and the tooltips.
            name = name == null ? "" : name;
        }
    }

    /** A head's overlap with the next is its side divided by this. */
    private static final int OVERLAP_DIV = 3;
    /** Width of the ring a head carries to lift off the one behind it. */
    private static final int RING = 1;
    /**
     * The denominator of faceEdge: a head's side is split into this many eighths.
     */
    private static final int FACE = 8;

    private final List<Member> members = new ArrayList<>();
    private List<Picture> pictures = List.of();
    private String[] initials = new String[0];
    private int max = Integer.MAX_VALUE;
    private IntConsumer onClick;
    private IntConsumer onMore;
    /** Navigation cursor - the index of the head a key last settled on. */
    private int cursor;

    public AvatarGroupComponent(Box box, Collection<Member> members) {
        super(box);
        setMembers(members);
    }

    /** Replace the members, most prominent first. */
    public final void setMembers(Collection<Member> people) {
        members.clear();
        if (people != null) {
            // Null members are dropped, so an index counts only the non-null members.
            for (Member m : people) if (m != null) members.add(m);
        }
        // initials runs parallel to members by index and must be rebuilt whenever members change.
        initials = new String[members.size()];
        for (int i = 0; i < initials.length; i++) {
            initials[i] = AvatarComponent.initialsOf(members.get(i).name());
        }
        // The old cursor may point past the new list, so it starts over.
        cursor = 0;
    }

    /** Portrait overrides indexed by member order. Missing entries use initials. */
    public AvatarGroupComponent pictures(List<Picture> pictures) {
        // A list shorter than the members leaves the rest on skin or initials.
        this.pictures = pictures == null ? List.of() : new ArrayList<>(pictures);
        return this;
    }

    /** Show at most this many heads before the "+N" figure. */
    public AvatarGroupComponent max(int max) {
        // At least one head is always allowed.
        this.max = Math.max(1, max);
        return this;
    }

    /** Fired with a member's index. */
    public AvatarGroupComponent onClick(IntConsumer onClick) {
        this.onClick = onClick;
        return this;
    }

    /** Fired when the overflow figure is clicked, with how many are hidden. */
    public AvatarGroupComponent onMore(IntConsumer onMore) {
        this.onMore = onMore;
        return this;
    }

    @Override public AvatarGroupComponent active(boolean active) { super.active(active); return this; }

    /** Members in the group, shown or not. */
    public int count() {
        return members.size();
    }

    /** Head side for this widget's height: the inset ring sits around it. */
    private int side() {
        // Two pixels go to the ring above and below the head.
        return Math.max(0, h - 2);
    }

    private int step() {
        int side = side();
        int pitch = side - side / OVERLAP_DIV - RING;
        // The smallest number of eighths whose face edge reaches the pitch, at most FACE.
        int eighths = 1;
        while (faceEdge(eighths, side) < pitch && eighths < FACE) eighths++;
        // For h 18, the side is 16 and the pitch is 16 - 5 - 1 = 10. faceEdge(5, 16) = 10 is the
        // first edge to reach it, so heads start 11 pixels apart and overlap by 5. Math.max keeps
        // the step positive when the side is 0.
        return Math.max(1, faceEdge(eighths, side) + 1);
    }

    /** The column {@code eighths} eighths across a {@code side}-square head, rounded. */
    static int faceEdge(int eighths, int side) {
        // This rounds to the nearest pixel with halves going down: 2.5 gives 2 and 2.6 gives 3.
        return (int) Math.ceil((eighths * side) / (double) FACE - 0.5);
    }

    /** Heads drawn: every member while it fits the box, the widest run that fits otherwise. */
    int shownHeads() {
        int side = side();
        if (side <= 0 || members.isEmpty()) return 0;
        int wanted = Math.min(max, members.size());
        // Without the figure when everyone fits, otherwise the most heads that fit beside it.
        if (wanted == members.size() && widthOf(wanted, false) <= w) return wanted;
        int shown = wanted;
        while (shown > 0 && widthOf(shown, true) > w) shown--;
        return shown;
    }

    /** Hidden behind the "+N" figure. */
    int hidden() {
        // The count follows what fits the box, not only max.
        return members.size() - shownHeads();
    }

    /** The overflow figure's text, rebuilt only when the hidden count changes. */
    private int moreFor = -1;
    private String moreLabel = "";

    private String moreText(int hidden) {
        // moreFor starts at -1, which no hidden count matches, so the first call builds the label.
        if (hidden != moreFor) {
            moreFor = hidden;
            moreLabel = "+" + hidden;
        }
        return moreLabel;
    }

    private int moreWidth(int hidden) {
        // The figure is at least a head's side wide. Wider text gets two pixels on each side after
        // dropping the trailing advance.
        return Math.max(side(), TextMeasure.width(moreText(hidden)) - 1 + 4);
    }

    /** The group's pixel width with {@code heads} faces and, if asked, the figure. */
    private int widthOf(int heads, boolean more) {
        int side = side();
        // With side 16 and step 11, three heads give 16 + 22 + 2 = 40 pixels.
        int size = heads <= 0 ? 0 : side + (heads - 1) * step() + RING * 2;
        if (more) {
            int figure = moreWidth(members.size() - heads) + RING * 2;
            // With the figure, each head takes only its step, since the figure starts where the
            // next head would.
            size = heads <= 0 ? figure : heads * step() + figure;
        }
        return size;
    }

    private int headX(int i) {
        return x + RING + i * step();
    }

    private int headY() {
        return y + RING;
    }

    /** Where head {@code i} sits, without its ring. */
    Box headBox(int i) {
        return new Box("head" + i, headX(i), headY(), side(), side());
    }

    /** Where the overflow figure sits. */
    Box moreBox() {
        int shown = shownHeads();
        int hidden = members.size() - shown;
        // With nothing hidden, the figure has no size.
        if (hidden <= 0) return new Box("more", x, y, 0, 0);
        return new Box("more", headX(shown), headY(), moreWidth(hidden), side());
    }

    /** The head under the cursor, {@code -2} for the figure, {@code -1} for none. */
    int headAt(double mx, double my) {
        if (my < headY() || my >= headY() + side()) return -1;
        int shown = shownHeads();
        // The figure overlaps the last head and is drawn after it, so it is tested first. Heads
        // are tested right to left because each covers the right part of the one before it.
        if (moreBox().contains(mx, my)) return -2;
        for (int i = shown - 1; i >= 0; i--) {
            if (headBox(i).contains(mx, my)) return i;
        }
        return -1;
    }

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        int side = side();
        if (side <= 0 || w <= 0) return;
        Palette p = t.palette();
        int shown = shownHeads();
        int hover = hovered ? headAt(mx, my) : -1;
        int face = FormLook.surface(p);
        int hidden = members.size() - shown;

        // Leftmost first; a head with a neighbour to its right is clipped where
        // that neighbour begins.
        for (int i = 0; i < shown; i++) {
            // The hovered head is skipped here and drawn whole after the rest.
            if (i == hover) continue;
            boolean clipped = i < shown - 1 || hidden > 0;
            // The clip runs from this head's ring to the start of the next head's ring; the - 1
            // takes in the one-pixel ring. The last head is clipped too when the figure follows
            // it.
            if (clipped) d.scissor(headX(i) - 1, y, headX(i + 1) - 1, y + h);
            drawHead(d, t, i, face, side);
            if (clipped) d.endScissor();
        }
        if (hidden > 0) drawMore(d, t, hidden, face, hover == -2);
        // The hovered head is drawn last and whole, with a text-coloured ring
        // while the group is active.
        if (hover >= 0) drawHead(d, t, hover, active() ? p.text() : face, side);
    }

    private void drawHead(Draw d, Theme t, int i, int ring, int side) {
        int hx = headX(i), hy = headY();
        // The ring follows the plate corner a face of this size draws, one pixel wider.
        int plate = t.frame().plateCorner(side, side),
                roundness = plate > 0 ? plate + 1 : 0;
        if (roundness > 0) {
            // The ring is a rounded square one pixel beyond the head on every side.
            Shapes.rounded(d, hx - 1, hy - 1, side + 2, side + 2, roundness + 1, ring);
        } else {
            t.frame().plate(d, t.palette(), hx - 1, hy - 1, side + 2, side + 2, ring, 0);
        }
        paintTile(d, t, i, ring, side, hx, hy);
        // Corners are painted in the ring colour after the face, so the face's corners follow the
        // ring's curve.
        if (roundness > 0) PictureLook.corners(d, hx, hy, side, side, roundness, ring);
    }

    /**
     * The face a member is painted on: a ready picture, otherwise the skin or the
     * initials plate.
     */
    private void paintTile(Draw d, Theme t, int i, int ring, int side, int hx, int hy) {
        Member member = members.get(i);
        boolean tucked = i < shownHeads() - 1 || hidden() > 0;
        // A resting head that is partly covered centres its initials in the
        // visible slice; a hovered or uncovered head uses its full side.
        int pitch = ring == FormLook.surface(t.palette()) && tucked
                ? step() - RING : side;
        Picture pic = i < pictures.size() ? pictures.get(i) : null;
        if (pic != null && pic.state() == AsyncImage.State.READY) {
            AvatarComponent.paintPicture(d, t, pic,
                    AvatarComponent.faceOf(t.palette(), member.name()), active(),
                    hx, hy, side);
        } else {
            AvatarComponent.paint(d, t, initials[i],
                    AvatarComponent.faceOf(t.palette(), member.name()), member.skin(),
                    active(), hx, hy, side, pitch);
        }
    }

    private void drawMore(Draw d, Theme t, int hidden, int ring, boolean hovered) {
        Palette p = t.palette();
        int mx = headX(shownHeads()), my = headY();
        int bw = moreWidth(hidden);
        int side = side();
        // The figure stands on the same one-pixel ring the heads carry, so it
        // reads as one of them.
        t.frame().plate(d, p, mx - RING, my - RING, bw + 2, side + 2,
                hovered && active() ? p.text() : ring, 0);
        int face = active() ? FormLook.quietFace(p) : FormLook.disabledFace(p);
        t.frame().raised(d, p, mx, my, bw, side, face, Shapes.Relief.FLAT);
        if (side >= 8) {
            String text = moreText(hidden);
            int ink = active() ? Ink.on(p, face) : p.disabledText();
            // The + 1 drops the trailing advance that the width counts, as AvatarComponent.paint
            // does.
            d.text(text, mx + (bw - TextMeasure.width(text) + 1) / 2,
                    my + (side - 8 + 1) / 2, ink);
        }
    }

    @Override
    public List<String> tooltipAt(double mx, double my) {
        if (!isOver(mx, my)) return null;
        int idx = headAt(mx, my);
        if (idx >= 0) {
            String name = members.get(idx).name();
            // A head with an empty name falls back to the widget's own tooltip lines.
            return name.isEmpty() ? tooltipLines() : List.of(name);
        }
        if (idx == -2) {
            // The figure's tooltip names who is behind it.
            List<String> names = new ArrayList<>();
            int shown = shownHeads();
            // With 20 hidden members the tooltip lists 12 names and then "+8".
            for (int i = shown; i < members.size() && names.size() < MAX_NAMES_IN_TIP; i++) {
                names.add(members.get(i).name());
            }
            int rest = members.size() - shown - names.size();
            if (rest > 0) names.add("+" + rest);
            return names;
        }
        return tooltipLines();
    }

    @Override
    public int tooltipY(double mx, double my) {
        // Open directly under the row of faces.
        return y + h + 16 + 1;
    }

    private static final int MAX_NAMES_IN_TIP = 12;

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only button 0 counts, and only while the widget is visible, active and under the
        // pointer.
        if (!visible() || !active() || button != 0 || !isOver(mx, my)) return false;
        int idx = headAt(mx, my);
        if (idx >= 0 && onClick != null) {
            click();
            // The cursor moves to the clicked head so keys carry on from there.
            cursor = idx;
            onClick.accept(idx);
            return true;
        }
        if (idx == -2 && onMore != null) {
            click();
            // This reports the hidden count, not an index.
            onMore.accept(hidden());
            return true;
        }
        return false;
    }

    @Override
    protected boolean navigable() {
        // Requiring onClick and at least one shown head keeps the floorMod divisor in keyPressed
        // above zero and satisfies the requireNonNull in activate.
        return visible() && active() && settled() && onClick != null
                && shownHeads() > 0;
    }

    /** The head the cursor is on - the one {@link #keyPressed} and {@link #focusBox} reach. */
    int cursor() {
        return cursor;
    }

    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        if (navigable()) {
            int shown = shownHeads();
            switch (key) {
                // LEFT and RIGHT wrap around the shown heads.
                case LEFT -> cursor = Math.floorMod(cursor - 1, shown);
                case RIGHT -> cursor = Math.floorMod(cursor + 1, shown);
                case HOME -> cursor = 0;
                case END -> cursor = shown - 1;
                default -> { return false; }
            }
            return true;
        }
        return false;
    }

    @Override
    protected boolean activate() {
        if (!navigable()) return false;
        click();
        // The shown count can drop after the cursor was set, when the box narrows, so the cursor
        // is clamped to the last shown head.
        Objects.requireNonNull(onClick).accept(Math.min(cursor, shownHeads() - 1));
        return true;
    }

    /** The cursor's head - the whole widget is the fallback while no heads are shown. */
    @Override
    protected Box focusBox() {
        int shown = shownHeads();
        // The same clamp as activate, so focus never lands on a head that is not drawn.
        if (shown > 0) return headBox(Math.min(cursor, shown - 1));
        return super.focusBox();
    }
}
