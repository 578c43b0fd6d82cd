package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.Insets;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.internal.HostState;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.ScreenBackground;
import dev.jalvatia.minuit.theme.Theme;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

/**
 * The full-screen layout vocabulary. Two shapes ({@link Mode}), one set of
 * measurements, reachable as pure functions any screen can call
 * ({@link #frame}, {@link #body}, {@link #column}, {@link #columns}), or through
 * {@link FullScreenPanel}, which owns the frame and paints the face.
 *
 * <p>{@link Mode#FRAMED} insets the face by fixed margins. {@link Mode#EDGE_TO_EDGE}
 * fills the whole screen and lets the panel border run off-screen.
 */
public final class FullScreen {

    public enum Mode { FRAMED, EDGE_TO_EDGE }

    /** Framed margins: left/right and bottom inset. */
    public static final int MARGIN = 5;
    /** Framed top inset. */
    public static final int MARGIN_TOP = 13;
    /** Header band height. */
    public static final int HEADER = 24;
    /** Keyboard hint strip height at the face's bottom edge. */
    public static final int HINTS = 17;
    /** Gap between side-by-side columns. */
    public static final int GAP = 12;
    /** Player face opacity (percent) that counts as no choice when resolving a {@link Look}. */
    public static final int FACE_OPACITY_DEFAULT = 80;
    /** Player dim (percent) that counts as no choice when resolving a {@link Look}. */
    public static final int DIM_DEFAULT = 75;

    private FullScreen() {}

    /** The framed face, or the whole screen when edge-to-edge. */
    public static Box frame(Mode mode, int screenW, int screenH) {
        if (mode == Mode.EDGE_TO_EDGE) {
            return new Box("frame", 0, 0, screenW, screenH);
        }
        // Framed faces lose MARGIN on both sides, and MARGIN_TOP plus MARGIN vertically. A 320x240
        // screen gives a face at (5, 13) sized 310x222.
        return new Box("frame", MARGIN, MARGIN_TOP,
            screenW - MARGIN * 2, screenH - MARGIN_TOP - MARGIN);
    }

    /** Everything below the header band, minus the hint strip's space when present. */
    public static Box body(Box frame, boolean hints) {
        int top = frame.y() + HEADER;
        int bottom = frame.bottom() - (hints ? HINTS : 0);
        // Height floors at 0 when the header and hint strip leave no room. A framed face from y 13
        // to 235 with hints gives a body starting at y 37 that is 181 tall.
        return new Box("body", frame.x(), top, frame.w(), Math.max(0, bottom - top));
    }

    /** One centered column, full body height, capped at {@code width}. */
    public static Box column(Box body, int width) {
        int w = Math.min(width, body.w());
        // Integer halving puts an odd spare pixel on the right.
        return new Box("column", body.x() + (body.w() - w) / 2, body.y(), w, body.h());
    }

    /**
     * Equal columns side by side: as many as the body fits at {@code min} wide, up to
     * {@code most}, each capped at {@code max}, centered as a block {@link #GAP} apart.
     */
    public static Box[] columns(Box body, int min, int max, int most) {
        int count = 1;
        // One column is always returned, even when the body is narrower than min or most is below
        // 1. For a body 310 wide with min 90 and most 4: two columns need 192 and three need 294,
        // but four would need 396, so count stops at 3.
        while (count < most && (count + 1) * min + count * GAP <= body.w()) {
            count++;
        }
        // Continuing that example, each column gets (310 - 24) / 3 = 95, lowered to max if max is
        // smaller. With max 80, the 264-wide block starts 23 in from the body's left.
        int width = Math.min(max, (body.w() - (count - 1) * GAP) / count);
        int total = count * width + (count - 1) * GAP;
        int left = body.x() + (body.w() - total) / 2;
        Box[] out = new Box[count];
        for (int i = 0; i < count; i++) {
            out[i] = new Box("column[" + i + "]", left + i * (width + GAP), body.y(), width, body.h());
        }
        return out;
    }

    /** The full-screen face theme with no screen opinion: the player's resolved look. */
    public static Theme theme(Theme theme) {
        return theme(theme, Look.NONE);
    }

    /** The full-screen face theme for {@code look}, resolved against the player's choices. */
    @Incubating
    public static Theme theme(Theme theme, Look look) {
        Look.Resolved resolved = look.resolve();
        // Opacity goes from a percent to a fraction (80 becomes 0.8f), while dim is passed on as a
        // percent.
        return theme.withFace(resolved.faceOpacity() / 100f, resolved.dim());
    }

    /** The parts of a {@link Look} that can be held by the screen (for {@link Look#fixed}). */
    @Incubating
    public enum Part { FACE_OPACITY, DIM, BLUR, BACKGROUND }

    /**
     * How much of the face look is the screen's to set, and how much the player's. Each part
     * the screen leaves unset resolves to the player's value. A part the screen sets wins
     * unless the player has made a non-default choice for it; parts listed in {@link #fixed}
     * always keep the screen's value. The bars-only stance is always the screen's.
     */
    @Incubating
    public static final class Look {
        /** No opinion at all: every part resolves to the player's. */
        public static final Look NONE = new Look(
            null, null, null, null, null, false, EnumSet.noneOf(Part.class));

        /**
         * A null part carries no screen opinion and resolves to the player's value. Every setter
         * returns a new Look, so shared instances like NONE never change.
         */
        private final Integer faceOpacity;
        private final Integer dim;
        private final Boolean blur;
        private final String background;
        // Present only when image() made this look's backdrop inline; see backgroundOf.
        private final ScreenBackground own;
        private final boolean barsOnly;
        private final Set<Part> fixed;

        private Look(Integer faceOpacity,
            Integer dim,
            Boolean blur,
            String background,
            ScreenBackground own,
            boolean barsOnly,
            Set<Part> fixed) {
            this.faceOpacity = faceOpacity;
            this.dim = dim;
            this.blur = blur;
            this.background = background;
            this.own = own;
            this.barsOnly = barsOnly;
            this.fixed = fixed;
        }

        /** Set the face opacity (percent), clamped to 0..100. */
        public Look faceOpacity(int percent) {
            return new Look(clamp(percent), dim, blur, background, own, barsOnly, fixed);
        }

        /** Set the background dim (percent), clamped to 0..100. */
        public Look dim(int percent) {
            return new Look(faceOpacity, clamp(percent), blur, background, own, barsOnly, fixed);
        }

        /** Turn the blurred backdrop on or off. */
        public Look blur(boolean on) {
            return new Look(faceOpacity, dim, on, background, own, barsOnly, fixed);
        }

        /**
         * Pick which backdrop sits behind the face by {@link ScreenBackground} id. Drops any
         * picture previously set by {@link #image}.
         */
        public Look background(String id) {
            return new Look(faceOpacity, dim, blur, Objects.requireNonNull(id, "id"), null, barsOnly, fixed);
        }

        /**
         * Use the screen's own picture as the backdrop: {@code texture} at
         * {@code width}x{@code height}, picked as this look's background.
         */
        public Look image(String texture, int width, int height) {
            ScreenBackground own = new ScreenBackground("image:" + Objects.requireNonNull(texture, "texture"),
                "", Integer.MAX_VALUE, ScreenBackground.image(texture, width, height));
            // The id is stored as the background so resolve can pick it and backgroundOf can map
            // it back to own.
            return new Look(faceOpacity, dim, blur, own.id(), own, barsOnly, fixed);
        }

        /**
         * Reduce the face to the header and hint bars. Dim and blur left unset default to
         * 0 and off.
         */
        public Look barsOnly() {
            // Filling in an unset dim and blur makes them screen-set values, so they win in
            // resolve unless the player chose otherwise.
            return new Look(faceOpacity, dim == null ? 0 : dim, blur == null ? false : blur,
                background, own, true, fixed);
        }

        /** Hold these parts as the screen's, whether or not the player chose. */
        public Look fixed(Part... parts) {
            Set<Part> set = EnumSet.noneOf(Part.class);
            // This copies into a fresh set, so the set shared with other looks, including NONE's,
            // is never altered.
            set.addAll(fixed);
            for (Part part : parts) {
                set.add(Objects.requireNonNull(part, "part"));
            }
            return new Look(faceOpacity, dim, blur, background, own, barsOnly, set);
        }

        /** Whether this face draws only its bars. */
        public boolean isBarsOnly() {
            return barsOnly;
        }

        /** Resolve against the player's current full-screen settings. */
        public Resolved resolve() {
            HostState.FullScreenLook player = HostState.fullScreen();
            // Host state is read on every call, so the result follows the player's settings at
            // that moment.
            return resolve(player.faceOpacity(), player.dim(), player.blur(),
                ScreenBackground.byId(player.background()).id());
        }

        /** The same resolution from explicit player values. */
        public Resolved resolve(int playerFace, int playerDim, boolean playerBlur, String playerBackground) {
            // A missing player background reads as "none", which counts as no choice.
            String bg = playerBackground == null ? "none" : playerBackground;
            // A player counts as having chosen when a value differs from its default: face opacity
            // other than 80, dim other than 75, blur turned off, or a background other than
            // "none".
            return new Resolved(
                pick(Part.FACE_OPACITY, faceOpacity, playerFace, playerFace != FACE_OPACITY_DEFAULT),
                pick(Part.DIM, dim, playerDim, playerDim != DIM_DEFAULT),
                pick(Part.BLUR, blur, playerBlur, !playerBlur),
                pick(Part.BACKGROUND, background, bg, !bg.equals("none")),
                barsOnly);
        }

        private <T> T pick(Part part, T mod, T player, boolean playerChose) {
            if (mod == null) {
                return player;
            }
            // The screen value wins when the part is fixed or the player kept the default.
            // Otherwise the player's non-default choice wins.
            return fixed.contains(part) || !playerChose ? mod : player;
        }

        private static int clamp(int percent) {
            // For example, -5 becomes 0 and 150 becomes 100.
            return Math.max(0, Math.min(100, percent));
        }

        /**
         * The backdrop entry for {@code id}: this look's own picture when {@link #image}
         * made that id, the {@link ScreenBackground} registry otherwise.
         */
        @Incubating
        public ScreenBackground backgroundOf(String id) {
            // Only an id made by image() on this same look maps to own; any other id goes to the
            // registry.
            return own != null && own.id().equals(id)
                ? own : ScreenBackground.byId(id);
        }

        /** The resolved look. */
        public record Resolved(int faceOpacity, int dim, boolean blur, String background, boolean barsOnly) {
        }
    }

    /** Header offset per mode: 41 when edge-to-edge, none when framed. */
    static int headerOffset(Mode mode) {
        return mode == Mode.EDGE_TO_EDGE ? 41 : 0;
    }

    /** Header band: the face's top band, inside the panel insets when framed. */
    static Box header(Theme theme, Mode mode, Box frame) {
        if (mode == Mode.EDGE_TO_EDGE) {
            return new Box("header", frame.x(), frame.y(), frame.w(), HEADER);
        }
        Insets in = theme.frame().panelInsets();
        // The framed header sits inside the panel insets, and shrinking its height by the top
        // inset keeps its bottom at frame.y() + HEADER. A top inset of 3 gives y + 3 and a height
        // of 21.
        return new Box("header",
            frame.x() + in.left(), frame.y() + in.top(),
            frame.w() - in.left() - in.right(), HEADER - in.top());
    }

    /** Hint strip band at the face's bottom edge. */
    static Box hints(Theme theme, Mode mode, Box frame) {
        if (mode == Mode.EDGE_TO_EDGE) {
            return new Box("hints", frame.x(), frame.bottom() - HINTS, frame.w(), HINTS);
        }
        Insets in = theme.frame().panelInsets();
        // The framed strip ends at the bottom inset. With a frame bottom of 235 and a bottom inset
        // of 3, it starts at 217 and is 15 tall.
        return new Box("hints",
            frame.x() + in.left(), frame.bottom() - in.bottom() - HINTS + 2,
            frame.w() - in.left() - in.right(), HINTS - 2);
    }

    /** The whole face: the panel surface, the header, and the hint strip's top edge. */
    static void drawFrame(Draw d, Theme theme, Mode mode, Box frame, boolean hints) {
        drawFrame(d, theme, mode, frame, hints, false);
    }

    /** The same face, or with {@code barsOnly} just the header and hint bars. */
    static void drawFrame(Draw d, Theme theme, Mode mode, Box frame, boolean hints, boolean barsOnly) {
        Palette p = theme.palette();
        FrameStyle style = theme.frame();
        if (barsOnly) {
            Insets in = style.panelInsets();
            // Edge-to-edge bars grow outward by the panel insets so their border lies off-screen.
            // Framed bars stay within the face.
            int grow = mode == Mode.EDGE_TO_EDGE ? 1 : 0;
            int x = frame.x() - grow * in.left();
            int w = frame.w() + grow * (in.left() + in.right());
            // Shifting up by the top inset and adding it to the height leaves the header panel's
            // bottom at frame.y() + HEADER.
            style.panel(d, p, x, frame.y() - grow * in.top(), w, HEADER + grow * in.top());
            if (hints) {
                int top = frame.bottom() - HINTS - (mode == Mode.FRAMED ? in.bottom() : 0);
                style.panel(d, p, x, top, w, frame.bottom() - top + grow * in.bottom());
            }
        } else if (mode == Mode.EDGE_TO_EDGE) {
            Insets in = style.panelInsets();
            // The panel is enlarged by the insets on every side so its border runs past the screen
            // edges.
            style.panel(d, p, frame.x() - in.left(), frame.y() - in.top(),
                frame.w() + in.left() + in.right(), frame.h() + in.top() + in.bottom());
        } else {
            style.panel(d, p, frame.x(), frame.y(), frame.w(), frame.h());
        }
        // The header is drawn after the panel so the header band paints over it.
        Box header = header(theme, mode, frame);
        style.header(d, p, header.x(), header.y(), header.w(), header.h());
        if (hints) {
            Box bar = hints(theme, mode, frame);
            // This fills the row from bar.y() - 1 to bar.y(), the edge line just above the hint
            // strip.
            d.fill(bar.x(), bar.y() - 1, bar.right(), bar.y(), p.surfaceEdge());
        }
    }
}
