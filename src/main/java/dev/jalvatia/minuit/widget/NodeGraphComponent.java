package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Ease;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.MotionStyle;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.Picture;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.internal.Redraw;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A graph canvas: nodes (any size, shape and state) placed at their own coordinates and
 * joined by styled links, with zoom, pan, level-of-detail collapse and spatial-hash culling.
 */
@Incubating
public class NodeGraphComponent extends BaseComponent {
    /** Below this on-screen node size every node collapses to a flat tile. */
    public static final int DETAIL_PX = 10;
    /** Below this on-screen node size a node is drawn as a plain dot. */
    public static final int DOT_PX = 4;

    /** The spatial-hash cell size in graph units, independent of the current zoom. */
    static final int CELL = 64;

    /** Arrowhead size for axis-aligned links. */
    private static final int ARROW = 3;
    /** Supersample level and memoized-part budget of {@link #smooth(boolean)}'s curved stamps. */
    private static final int SMOOTH_SS = 4;
    private static final int SMOOTH_KEPT = 256;
    /** Darkening veil placed over a {@link State#veil} node. */
    private static final int VEIL = 0x8C;
    /** Movement (in pixels) before a mouse press becomes a pan drag. */
    private static final int DRAG_START = 3;
    /** Two clicks on one node inside this window count as activation. */
    private static final long DOUBLE_CLICK_MS = 300;
    /** Fraction of the view one shift+arrow pan moves. */
    private static final float PAN_STEP = 0.25f;
    /** Segments in one flattened curve. */
    static final int CURVE_LEGS = 12;
    /** The flowing rope: a dash on for {@link #DASH_ON}px, off for {@link #DASH_OFF}px. */
    private static final int DASH_ON = 3;
    private static final int DASH_OFF = 2;
    /** Flow dash speed in pixels per second. */
    private static final float FLOW_PX_S = 12f;
    /** Camera ease duration in milliseconds. */
    private static final int EASE_MS = 180;

    /** How a link's route is drawn. */
    @Incubating
    public enum LinkStyle {
        /** Axis-aligned elbow bending at the midpoint between the nodes. */
        ELBOW,
        /** Single line between centers, clipped to the node borders. */
        STRAIGHT,
        /** The elbow smoothed into a cubic curve. */
        CURVE
    }

    /** Where a link is marked with its direction of travel. */
    @Incubating
    public enum Arrow {
        /** A plain undirected line. */
        NONE,
        /** One head at the target end -- the default. */
        END,
        /** One head at the middle of the route. */
        MIDDLE
    }

    /** How node labels are shown. */
    @Incubating
    public enum Labels {
        /** No labels drawn -- tooltips only. */
        NONE,
        /** Label appears under the hovered node. */
        HOVER,
        /** All labels drawn below their nodes while zoomed to 1 or more. */
        BELOW
    }

    /** Node face art. */
    @Incubating
    public enum Look {
        /** Dark edge with a bevelled or highlighted face in the state ink. */
        ADVANCEMENT,
        /** Inventory-slot well with a state-tinted face. */
        SLOT
    }

    /** A saved camera ({@link #view()}/{@link #view(View)}): zoom and the graph point at the centre. */
    @Incubating
    public record View(float zoom, float x, float y) {}

    /** Node outline shape. */
    @Incubating
    public static final class Shape {
        public static final Shape SQUARE = new Shape("square");
        public static final Shape CIRCLE = new Shape("circle");
        public static final Shape ROUNDED = new Shape("rounded");
        public static final Shape HEXAGON = new Shape("hexagon");
        public static final Shape DIAMOND = new Shape("diamond");

        private final String name;
        private final int maskW;
        private final int maskH;
        private final boolean[] solid;
        private final Picture face;
        private final Picture edge;

        private Shape(String name, int maskW, int maskH, boolean[] solid, Picture face, Picture edge) {
            this.name = name;
            this.maskW = maskW;
            this.maskH = maskH;
            this.solid = solid;
            this.face = face;
            this.edge = edge;
        }

        private Shape(String name) {
            this(name, 0, 0, null, null, null);
        }

        /**
         * A custom outline: {@code argb} is a {@code width*height} grid stretched to whatever side
         * the node has, with alpha >= 128 as solid. Hit-testing follows the same mask.
         */
        public static Shape mask(String name, int width, int height, int[] argb) {
            // Entries past width * height are ignored.
            if (width <= 0 || height <= 0 || argb == null || argb.length < width * height) {
                throw new IllegalArgumentException("mask needs width * height pixels");
            }
            boolean[] s = new boolean[width * height];
            for (int i = 0; i < s.length; i++) {
                // Only the top byte counts. 0x80 and above is solid; 0x7F is not.
                s[i] = (argb[i] >>> 24) >= 128;
            }
            return new Shape(name, width, height, s, null, null);
        }

        /**
         * A shape drawn from pictures: {@code face} tinted with the node's ink for the body, and an
         * optional {@code edge} drawn untinted over it. Hit-testing treats the whole square as the shape.
         */
        public static Shape picture(String name, Picture face, Picture edge) {
            return new Shape(name, 0, 0, null, face, edge);
        }

        /** Name of this shape (also used for skin part keys). */
        public String name() {
            return name;
        }

        /** Runs [start,end) columns filled on one row; {@code side} is the live screen size. */
        int runs(int side, int row, int[] out) {
            if (side <= 0 || row < 0 || row >= side) return 0;
            // v is the distance from the row's centre to the shape's middle. Row 0 of side 8 gives
            // |0.5 - 4| = 3.5.
            float half = side / 2f;
            float v = Math.abs(row + 0.5f - half);

            int inset;
            if (this == CIRCLE) {
                // Example with side 8, row 0: half is 4 and v is 3.5, so dx = round(sqrt(16 -
                // 12.25)) = 2, the inset is 2, and the run is [2,6).
                int dx = Math.round((float) Math.sqrt(Math.max(0f, half * half - v * v)));
                inset = Math.round(half) - dx;
            } else if (this == DIAMOND) {
                // The inset grows one column per row from the middle. Side 8 gives [3,5) on row 0
                // and [0,8) on row 3.
                inset = Math.round(v - 0.5f);
            } else if (this == HEXAGON) {
                // This reduces to v / 2 at any side, so the sides slant half as steeply as the
                // diamond's. Row 0 of side 8 gives inset 2. Top and bottom are flat, with points
                // at left and right.
                inset = Math.round(v * (side / 4f) / half);
            } else if (this == ROUNDED) {
                // The corner radius is side / 6 with a floor of 2. Only rows within r of the top
                // or bottom get an inset. Side 24 gives r = 4, and row 0 is inset 2.
                int r = Math.max(2, side / 6);
                float over = v - (half - r);
                inset = over <= 0 ? 0 : r - Math.round((float) Math.sqrt(Math.max(0f, r * r - over * over)));
            } else if (solid != null) {
                // Mask rows and columns are sampled by scaling down. The loop runs to col == side
                // so a run touching the right edge is still closed.
                int fy = Math.min(maskH - 1, row * maskH / side);
                int runs = 0;
                int start = -1;
                for (int col = 0; col <= side; col++) {
                    boolean on = col < side && solid[fy * maskW + Math.min(maskW - 1, col * maskW / side)];
                    if (on && start < 0) {
                        start = col;
                    } else if (!on && start >= 0) {
                        // Runs beyond the capacity of out are dropped.
                        if (2 * runs + 1 < out.length) {
                            out[2 * runs] = start;
                            out[2 * runs + 1] = col;
                            runs++;
                        }
                        start = -1;
                    }
                }
                return runs;
            } else {
                inset = 0;
            }
            // An inset of at least half the side leaves an empty row.
            if (2 * inset >= side) return 0;
            out[0] = inset;
            out[1] = side - inset;
            return 1;
        }

        boolean covers(int side, int x, int y, int[] scratch) {
            // Picture shapes hit-test as their whole square.
            if (face != null) return x >= 0 && x < side && y >= 0 && y < side;
            int runs = runs(side, y, scratch);
            for (int i = 0; i < runs; i++) {
                if (x >= scratch[2 * i] && x < scratch[2 * i + 1]) return true;
            }
            return false;
        }
    }

    /** A node's state; styling is derived from {@link Palette.Role}. */
    @Incubating
    public static final class State {
        /**
         * These are shared constants, and the setters below mutate in place and return this.
         * Calling ink() or pulse() on one of them changes it for every graph.
         */
        public static final State LOCKED = new State("locked", Palette.Role.DISABLED).veil(true);
        public static final State AVAILABLE = new State("available", Palette.Role.RAISED);
        public static final State ACTIVE = new State("active", Palette.Role.WARN).outline(true);
        public static final State DONE = new State("done", Palette.Role.GOOD);
        public static final State CLAIMABLE = new State("claimable", Palette.Role.VALUE).outline(true).pulse(true);

        private final String name;
        private final Palette.Role role;
        private int argb;
        private boolean pulse;
        private boolean veil;
        private boolean outline;

        private State(String name, Palette.Role role) {
            this.name = Objects.requireNonNull(name, "name");
            this.role = role;
        }

        public static State of(String name, Palette.Role ink) {
            return new State(name, ink);
        }

        public State ink(int argb) {
            this.argb = argb;
            return this;
        }

        public State pulse(boolean on) {
            this.pulse = on;
            return this;
        }

        public State veil(boolean on) {
            this.veil = on;
            return this;
        }

        public State outline(boolean on) {
            this.outline = on;
            return this;
        }

        public String name() {
            return name;
        }

        /**
         * Resolves the state's ink. {@link Palette.Role#VALUE VALUE} takes the palette's value or
         * link color, whichever first reads clearly apart from the good, warn and raised colors,
         * and falls back to a fixed aqua.
         */
        int ink(Palette p) {
            // An ink of 0 means unset, so ink(0) reverts to the role colour.
            if (argb != 0) return argb;
            if (role == Palette.Role.MARK) return p.markInk() | 0xFF000000;
            if (role == Palette.Role.VALUE) {
                int[] taken = {p.good(), p.warn(), p.raised()};
                for (int c : new int[] {p.get(Palette.Role.VALUE), p.get(Palette.Role.LINK)}) {
                    // A zero candidate is skipped. The first candidate far enough from all three
                    // taken colours wins.
                    if (c != 0 && apart(c, taken)) return c | 0xFF000000;
                }
                return AQUA;
            }
            return p.get(role) | 0xFF000000;
        }

        private static final int APART = 120;
        /** Fallback aqua for {@link Palette.Role#VALUE}. */
        private static final int AQUA = 0xFF55FFFF;

        private static boolean apart(int c, int[] taken) {
            for (int t : taken) {
                // Manhattan distance over RGB, ignoring alpha. For example, (200,100,50) against
                // (150,100,0) is 50 + 0 + 50 = 100, under APART, so the two are too close.
                int d = Math.abs(((c >> 16) & 0xFF) - ((t >> 16) & 0xFF))
                        + Math.abs(((c >> 8) & 0xFF) - ((t >> 8) & 0xFF))
                        + Math.abs((c & 0xFF) - (t & 0xFF));
                if (d < APART) return false;
            }
            return true;
        }
    }

    /** A node placed on the canvas. */
    @Incubating
    public static final class Node {
        private final NodeGraphComponent owner;
        private final String id;
        private float x;
        private float y;
        private int size = 24;
        private Shape shape = Shape.SQUARE;
        private IconArt icon;
        private String label;
        private State state = State.AVAILABLE;
        private String badge;
        private float progress = Float.NaN;
        /**
         * Set for a NaN coordinate. It stays set after layout, so the node is re-placed on every
         * rebuild.
         */
        private boolean free;

        private Node(NodeGraphComponent owner, String id, float x, float y) {
            this.owner = owner;
            this.id = id;
            this.x = x;
            this.y = y;
            this.free = Float.isNaN(x) || Float.isNaN(y);
        }

        public String id() {
            return id;
        }

        /** Position in graph units. */
        public float x() {
            return x;
        }

        public float y() {
            return y;
        }

        /** Size in graph units; screen size is {@code size * zoom}. */
        public int size() {
            return size;
        }

        /** Current state, whatever it was last set to. */
        public State state() {
            return state;
        }

        /** Moves the node; a NaN coordinate leaves it to the layout. */
        public Node at(float x, float y) {
            this.free = Float.isNaN(x) || Float.isNaN(y);
            this.x = x;
            this.y = y;
            owner.changed();
            return this;
        }

        /** Sets the node size in graph units (screen size is {@code size * zoom}). */
        public Node size(int size) {
            // Size feeds the hash padding and the bounds, hence the rebuild.
            this.size = Math.max(1, size);
            owner.changed();
            return this;
        }

        public Node shape(Shape shape) {
            this.shape = shape == null ? Shape.SQUARE : shape;
            return this;
        }

        /** Sets the icon, or null for none. */
        public Node icon(IconArt icon) {
            this.icon = icon;
            return this;
        }

        /** Sets the label (shown in HOVER/BELOW mode), or null for none. */
        public Node label(String label) {
            this.label = label;
            return this;
        }

        /** Sets the state; null means {@link State#AVAILABLE}. */
        public Node state(State state) {
            this.state = state == null ? State.AVAILABLE : state;
            return this;
        }

        /** Sets a badge text drawn at the top-right, or null for none. */
        public Node badge(String badge) {
            this.badge = badge;
            return this;
        }

        /** Sets the fill fraction (0-1, {@code Float.NaN} for none). */
        public Node progress(float fraction) {
            this.progress = Float.isNaN(fraction) ? Float.NaN : Math.max(0f, Math.min(1f, fraction));
            return this;
        }
    }

    /** A link between two node ids. */
    @Incubating
    public static final class Link {
        private final String from;
        private final String to;
        private LinkStyle style;
        private State state;
        private Arrow arrow = Arrow.END;
        private boolean dashed;
        private int width = 1;
        /** The inputs {@link #cacheRuns} last built the runs from. */
        private int[] sig = new int[0];

        /**
         * Runs format: [count, x0, y0, x1, y1, ...], relative to the whole-pixel origin.
         */
        private int[] shadowRuns;
        private int[] inkRuns;
        /** The ink resolved for the current frame. */
        private int drawInk;
        /** On the {@link NodeGraphComponent#chosenPath(boolean) chosen path}; drawn on top. */
        private boolean chosen;

        private Link(String from, String to) {
            this.from = from;
            this.to = to;
        }

        public String from() {
            return from;
        }

        public String to() {
            return to;
        }

        /** Overrides the global {@link #linkStyle(LinkStyle)} for this link; null reverts. */
        public Link style(LinkStyle style) {
            this.style = style;
            return this;
        }

        /** Overrides the ink for this link; null uses the target node's state ink. */
        public Link state(State state) {
            this.state = state;
            return this;
        }

        /** Sets the arrowhead mode (default {@link Arrow#END}). */
        public Link arrow(Arrow arrow) {
            // null means no head, not the default END.
            this.arrow = arrow == null ? Arrow.NONE : arrow;
            return this;
        }

        /** Makes this link a dashed line distinct from solid links. */
        public Link dashed(boolean dashed) {
            this.dashed = dashed;
            return this;
        }

        /** Sets the link pixel width (default 1). */
        public Link width(int width) {
            this.width = Math.max(1, width);
            return this;
        }
    }

    private final Map<String, Node> nodes = new LinkedHashMap<>();
    private final List<Link> links = new ArrayList<>();
    private LinkStyle linkStyle = LinkStyle.ELBOW;
    private Look look = Look.ADVANCEMENT;
    private Labels labels = Labels.HOVER;
    private float zoomMin = 0.25f;
    private float zoomMax = 4f;
    private int margin = 24;
    private Picture backdrop;
    private GraphLayout layout = GraphLayout.layered(GraphLayout.Direction.RIGHT, 16, 32);
    private int grid;
    private MapViewComponent.Corner miniCorner;
    private boolean miniHeld;
    private int mmX, mmY, mmW, mmH;
    private float mmScale, mmGx, mmGy;
    private String selected;
    /** Graph-space bounds of the node centres, refreshed on rebuild. */
    private float bx0, by0, bx1, by1;
    /** GUI pixel scale of the last frame; zoom steps are built from it. */
    private int pixelScale = 2;
    private Consumer<String> onSelect;
    private Consumer<String> onActivate;
    private BiConsumer<String, String> onLinkClick;
    private Consumer<String> onHover;
    private Function<String, Tip> tip;

    private boolean holding;
    private boolean dragged;
    private double pressX;
    private double pressY;
    private String hoverId;
    /** Keyboard focus node id. */
    private String focusId;

    private String lastClickId;
    private long lastClickAt;
    private boolean autoFit = true;
    private boolean dirty = true;
    /**
     * The camera: z is the zoom, and (cx, cy) is the graph point at the box centre.
     */
    private float z = 1f;
    private float cx;
    private float cy;

    /** Spatial hash: cell => nodes. Rebuilt on placement changes. */
    private final Map<Long, List<Node>> cells = new HashMap<>();
    /** Largest node size in that map; the cull pads by it so big nodes near an edge survive. */
    private int maxSize;
    /** The visible nodes of the current frame, refilled by {@link #collectShown()}. */
    private final List<Node> shown = new ArrayList<>();
    /** Node and link counts from the last frame. */
    int drawnNodes;
    int drawnLinks;
    /** Shared scratch for {@link #path}. */
    private final float[] px = new float[CURVE_LEGS + 1];
    private final float[] py = new float[CURVE_LEGS + 1];
    /** Screen-space points of the current path, relative to the whole-pixel origin. */
    private final int[] sx = new int[CURVE_LEGS + 1];
    private final int[] sy = new int[CURVE_LEGS + 1];
    /** Inputs per link for {@link #cacheRuns}: screen path, width, LOD and the head. */
    private int[] sigScratch = new int[2 * CURVE_LEGS + 6];
    /**
     * cacheRuns grows sigScratch when a path needs more than this, at 2n + 7 entries.
     */
    private final Runs runs = new Runs();

    /** {@link #append}'s output: every visible link's runs, shifted onto the screen. */
    private int[] group = new int[64 * 5];
    /**
     * group holds 5 ints per rect, with room for 64 rects to start.
     */
    private final List<Link> cachedShown = new ArrayList<>();
    private final List<Link> flowShown = new ArrayList<>();
    /** Links drawn as segments instead of rasterized runs. */
    private final List<Link> segShown = new ArrayList<>();
    private float[] segCoords = new float[0];
    private int[] segInks = new int[0];
    /** See {@link #chosenPath(boolean)}: which links trace back to the selection. */
    private boolean chosenPath;
    /** Nodes reachable backward from the selection; the membership test for chosen links. */
    private final Set<String> chosenFrom = new HashSet<>();
    private final List<String> chosenQueue = new ArrayList<>();
    private int headX, headY;
    private float headU, headV;
    /** How often a link's cached runs were rebuilt. */
    int linkRunsBuilt;
    private boolean flow = true;
    private boolean smooth;
    private final Smooth smoothLayer = new Smooth();
    /** {@link #smooth} results by (shape, side, thickness, ink); see {@link #drawPart}. */
    private final Map<SmoothKey, int[]> smoothParts = new HashMap<>();
    private float[] smoothAcc = new float[0];
    private boolean easing;
    private long easeAt;
    /**
     * Ease start and target, plus the anchor's pixel offset from the box centre.
     */
    private float z0, x0, y0, z1, x1, y1, ax_, ay_;
    private boolean anchored;
    private float au, av;
    /** State of the last {@code [} / {@code ]} follow step. */
    private String followFrom;

    private boolean followBack;
    private int followIndex;
    private String followTo;
    /** Edge tolerance when scanline-filling an arrowhead. */
    private static final float HEAD_EPS = 0.05f;

    @Incubating
    public NodeGraphComponent(Box box) {
        super(box);
    }

    /** Adds a node at ({@code x}, {@code y}) in graph units, or moves an existing one; NaN leaves it to the layout. */
    @Incubating
    public Node node(String id, float x, float y) {
        Objects.requireNonNull(id, "id");
        Node n = nodes.get(id);
        if (n == null) {
            n = new Node(this, id, x, y);
            nodes.put(id, n);
            changed();
        } else n.at(x, y);
        return n;
    }

    /** The node with this id, or null. */
    @Incubating
    public Node node(String id) {
        return nodes.get(id);
    }

    /** Adds a link from node {@code from} to node {@code to} (idempotent; missing nodes draw nothing). */
    @Incubating
    public Link link(String from, String to) {
        Objects.requireNonNull(from, "from");
        Objects.requireNonNull(to, "to");
        // Duplicates are found by a linear scan on the exact (from, to) pair. The reverse pair is
        // a separate link.
        for (Link l : links) if (l.from.equals(from) && l.to.equals(to)) return l;
        Link l = new Link(from, to);
        links.add(l);
        changed();
        return l;
    }

    /** Removes a node and its links. */
    @Incubating
    public NodeGraphComponent remove(String id) {
        if (nodes.remove(id) != null) {
            links.removeIf(l -> l.from.equals(id) || l.to.equals(id));
            // Clears the selection without firing onSelect.
            if (id.equals(selected)) selected = null;
            changed();
        }
        return this;
    }

    /** Removes the link from {@code from} to {@code to}. */
    @Incubating
    public NodeGraphComponent unlink(String from, String to) {
        if (links.removeIf(l -> l.from.equals(from) && l.to.equals(to))) changed();
        return this;
    }

    /** Removes all nodes and links. */
    @Incubating
    public NodeGraphComponent clear() {
        nodes.clear();
        links.clear();
        selected = null;
        changed();
        return this;
    }

    /** Unmodifiable view of all nodes (insertion-ordered). */
    @Incubating
    public Collection<Node> nodes() {
        return Collections.unmodifiableCollection(nodes.values());
    }

    /** Unmodifiable view of all links (insertion-ordered). */
    @Incubating
    public Collection<Link> links() {
        return Collections.unmodifiableList(links);
    }

    private void changed() {
        dirty = true;
    }

    /** The default style for links that do not override it (framework default: {@link LinkStyle#ELBOW}). */
    @Incubating
    public NodeGraphComponent linkStyle(LinkStyle style) {
        this.linkStyle = style == null ? LinkStyle.ELBOW : style;
        return this;
    }

    /** Node face art (framework default: {@link Look#ADVANCEMENT}). */
    @Incubating
    public NodeGraphComponent look(Look look) {
        this.look = look == null ? Look.ADVANCEMENT : look;
        return this;
    }

    /** When labels are drawn (framework default: {@link Labels#HOVER}). */
    @Incubating
    public NodeGraphComponent labels(Labels mode) {
        // null turns labels off, unlike the HOVER default.
        this.labels = mode == null ? Labels.NONE : mode;
        return this;
    }

    /** Links touching the hovered or selected node draw as flowing dashes. On by default. */
    @Incubating
    public NodeGraphComponent flow(boolean flow) {
        this.flow = flow;
        return this;
    }

    /**
     * Highlights the selected node's ancestry: links whose ends both lie on the nodes reached by
     * walking links backward from the selection draw in the accent ink, on top. Off by default.
     */
    @Incubating
    public NodeGraphComponent chosenPath(boolean on) {
        chosenPath = on;
        return this;
    }

    /**
     * Draws non-square node shapes as supersampled stamps (see {@link Smooth}) when the surface
     * has a fine enough pixel scale, instead of hard row runs.
     */
    @Incubating
    public NodeGraphComponent smooth(boolean on) {
        this.smooth = on;
        // The stamp cache is dropped so stamps are not reused across the switch.
        smoothParts.clear();
        return this;
    }

    /** A picture drawn under the nodes, spanning the content bounds. */
    public NodeGraphComponent backdrop(Picture picture) {
        this.backdrop = picture;
        return this;
    }

    /** The layout that places nodes added without a position. */
    public NodeGraphComponent layout(GraphLayout layout) {
        if (layout != null) {
            this.layout = layout;
            changed();
        }
        return this;
    }

    /**
     * Shows a minimap of the whole graph in {@code corner}, with a frame for the current view;
     * a click or drag there re-centers the view. Null turns it off (the default).
     */
    public NodeGraphComponent miniMap(MapViewComponent.Corner corner) {
        this.miniCorner = corner;
        return this;
    }

    /**
     * Returns false when the minimap is off, the graph is empty, or the box is under 40 px on
     * either side. The map is a quarter of the box wide (at least 16). Its height follows the
     * graph's aspect but is capped at 40% of the box (at least 12).
     */
    private boolean miniLayout() {
        if (miniCorner == null || nodes.isEmpty() || w < 40 || h < 40) return false;
        float pad = margin + maxSize / 2f;
        float gw = bx1 - bx0 + 2 * pad;
        float gh = by1 - by0 + 2 * pad;
        mmW = Math.max(16, w / 4);
        mmH = Math.max(12, Math.min(Math.round(h * 0.4f), Math.round(mmW * gh / gw)));
        // The -4 leaves a 2 px border. For example, w 200, h 120 and a graph 400 * 100 give mmW
        // 50, mmH 13 and a scale of min(46/400, 9/100) = 0.09.
        mmScale = Math.min((mmW - 4) / gw, (mmH - 4) / gh);
        // The graph x at the minimap's left edge, chosen so the centre of the bounds lands in the
        // middle of the map.
        mmGx = (bx0 + bx1) / 2 - (mmW / 2f) / mmScale;
        mmGy = (by0 + by1) / 2 - (mmH / 2f) / mmScale;
        boolean right = miniCorner == MapViewComponent.Corner.TOP_RIGHT
                || miniCorner == MapViewComponent.Corner.BOTTOM_RIGHT;
        boolean bottom = miniCorner == MapViewComponent.Corner.BOTTOM_LEFT
                || miniCorner == MapViewComponent.Corner.BOTTOM_RIGHT;
        mmX = right ? x + w - 4 - mmW : x + 4;
        mmY = bottom ? y + h - 4 - mmH : y + 4;
        return true;
    }

    private boolean overMini(double mx, double my) {
        return miniLayout() && mx >= mmX && mx < mmX + mmW && my >= mmY && my < mmY + mmH;
    }

    private void miniPan(double mx, double my) {
        // The inverse of drawMini's mapping, from a minimap pixel back to a graph point.
        float gx = mmGx + (float) ((mx - mmX) / mmScale);
        float gy = mmGy + (float) ((my - mmY) / mmScale);
        jumpTo(z, gx, gy);
    }

    private void drawMini(Draw d, Theme t, Palette p) {
        if (!miniLayout()) return;
        d.push(0, 0, 1f);
        // The minimap is drawn on a new layer at identity pose so it sits above nodes and labels.
        d.nextLayer();
        t.frame().well(d, p, mmX, mmY, mmW, mmH, false);
        d.scissor(mmX + 1, mmY + 1, mmX + mmW - 1, mmY + mmH - 1);
        for (Node n : nodes.values()) {
            int dx = mmX + Math.round((n.x - mmGx) * mmScale) - 1;
            int dy = mmY + Math.round((n.y - mmGy) * mmScale) - 1;
            d.fill(dx, dy, dx + 2, dy + 2, n.state.ink(p));
        }
        // The view frame comes from the box corners converted to graph space. It is at least 2 px
        // each way.
        int vx0 = mmX + Math.round((toGraphX(x) - mmGx) * mmScale);
        int vy0 = mmY + Math.round((toGraphY(y) - mmGy) * mmScale);
        int vx1 = mmX + Math.round((toGraphX(x + w) - mmGx) * mmScale);
        int vy1 = mmY + Math.round((toGraphY(y + h) - mmGy) * mmScale);
        Shapes.band(
                d, vx0, vy0, Math.max(2, vx1 - vx0), Math.max(2, vy1 - vy0), 0, 1, p.text() | 0xFF000000);
        d.endScissor();
        d.pop();
    }

    /** Draws a faint dot grid at this graph spacing (0 = off). */
    public NodeGraphComponent grid(int worldSize) {
        this.grid = Math.max(0, worldSize);
        return this;
    }

    /** Minimum and maximum zoom (framework defaults 0.25 and 4.0). */
    @Incubating
    public NodeGraphComponent zoomLimits(float min, float max) {
        this.zoomMin = Math.max(0.01f, Math.min(min, max));
        // Arguments may come in either order. The current zoom is re-clamped into the new limits.
        this.zoomMax = Math.max(min, max);
        this.z = clampZoom(z);
        return this;
    }

    /** Graph padding kept around {@link #fit()} (framework default 24; pans clamp to the content plus this). */
    @Incubating
    public NodeGraphComponent margin(int margin) {
        this.margin = Math.max(0, margin);
        return this;
    }

    /** Selects a node by id, without firing the select callback. */
    @Incubating
    public NodeGraphComponent select(String id) {
        this.selected = id;
        return this;
    }

    /** The selected node id, or null. */
    @Incubating
    public String selected() {
        return selected;
    }

    /** Fits every node (plus margin) into the view, centered. */
    @Incubating
    public NodeGraphComponent fit() {
        if (nodes.isEmpty()) {
            z = clampZoom(1f);
            cx = 0;
            cy = 0;
            return this;
        }
        // These bounds include node halves, unlike bx0..by1, which hold centres only.
        float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        int smallest = Integer.MAX_VALUE;
        for (Node n : nodes.values()) {
            float half = n.size / 2f;
            smallest = Math.min(smallest, n.size);
            x0 = Math.min(x0, n.x - half);
            y0 = Math.min(y0, n.y - half);
            x1 = Math.max(x1, n.x + half);
            y1 = Math.max(y1, n.y + half);
        }
        float bw = (x1 - x0) + 2 * margin;
        float bh = (y1 - y0) + 2 * margin;
        easing = false;
        // Example: w 200 and a 360-wide graph with margin 24 fit at 200 / 408, about 0.49.
        float fitted = Math.min(w / Math.max(1f, bw), h / Math.max(1f, bh));
        // Never zoom out so far that the smallest node drops below 16 screen pixels.
        z = clampZoom(Math.max(fitted, 16f / Math.max(1, smallest)));
        cx = (x0 + x1) / 2f;
        cy = (y0 + y1) / 2f;
        return this;
    }

    /** Snaps to {@code zoom} centered on graph ({@code x},{@code y}) -- no animation. */
    @Incubating
    public NodeGraphComponent jumpTo(float zoom, float x, float y) {
        // Turns autoFit off so later graph changes do not refit. Settling first updates the bounds
        // the clamp uses.
        autoFit = false;
        settleView();
        easing = false;
        z = clampZoom(zoom);
        cx = keep(x, bx0, bx1);
        cy = keep(y, by0, by1);
        return this;
    }

    /** Glides to center on node {@code id}, at the current zoom but at least 1. */
    @Incubating
    public NodeGraphComponent zoomTo(String id) {
        Node n = nodes.get(id);
        if (n != null) {
            // The target zoom is the current one or 1, whichever is larger, within the limits.
            glideTo(Math.max(zoom(), clampZoom(1f)), n.x, n.y);
        }
        return this;
    }

    /** Animates to {@code z} centered on ({@code gx},{@code gy}), easing from where the view stands. */
    private void glideTo(float z, float gx, float gy) {
        // Settle first so the start is the camera actually on screen. jumpTo then applies the
        // clamps to the destination, and easeFrom rewinds to the start.
        settleView();
        float fz = this.z, fx = cx, fy = cy;
        jumpTo(z, gx, gy);
        easeFrom(fz, fx, fy);
    }

    /**
     * Returns to the fitted view, gliding from wherever the camera was left.
     */
    private void home() {
        // The first settle captures the visible camera. autoFit and dirty then force a refit in
        // the second settle, and that fit becomes the ease target.
        settleView();
        float fz = this.z, fx = cx, fy = cy;
        autoFit = true;
        dirty = true;
        settleView();
        easeFrom(fz, fx, fy);
    }

    /** Whether camera motion should be instant. */
    private boolean still() {
        return reducedMotion() || motion() == MotionStyle.NONE;
    }

    /** Starts an ease from the given camera state to the current one; instant when motion is off. */
    private void easeFrom(float fz, float fx, float fy) {
        // The live camera is the target. It is copied into (z1, x1, y1) and then rewound to the
        // start, so callers set the destination first and call this afterwards.
        anchored = false;
        // A ease with no change in zoom or position, or motion turned off, snaps with no
        // animation.
        if (still() || (fz == z && fx == cx && fy == cy)) {
            easing = false;
            return;
        }
        z0 = fz;
        x0 = fx;
        y0 = fy;
        z1 = z;
        x1 = cx;
        y1 = cy;
        z = fz;
        cx = fx;
        cy = fy;
        easing = true;
        easeAt = clock().getAsLong();
    }

    /** Blends the ease one frame forward: geometric in zoom under a cubic-out, pan under that. */
    private void easeStep() {
        if (!easing) return;
        float t = (clock().getAsLong() - easeAt) / (float) EASE_MS;
        if (t >= 1f) {
            z = z1;
            cx = x1;
            cy = y1;
            easing = false;
            return;
        }
        float e = (float) Ease.outCubic(t);
        // Zoom eases geometrically, so every frame changes it by the same ratio. Easing from 1 to
        // 4, the halfway point is 2, not 2.5. This needs z0 > 0, which clampZoom's floor of 0.01
        // guarantees.
        z = (float) (z0 * Math.pow(z1 / z0, e));
        if (anchored) {
            // Keep the anchored graph point fixed on screen at every zoom along the way.
            cx = au - ax_ / z;
            cy = av - ay_ / z;
        } else {
            cx = x0 + (x1 - x0) * e;
            cy = y0 + (y1 - y0) * e;
        }
    }

    /** Keeps a camera coordinate inside the content bounds plus margin, so the graph cannot be lost. */
    private float keep(float c, float lo, float hi) {
        // The clamp is to centres plus margin. An empty graph applies no clamp.
        if (nodes.isEmpty()) return c;
        return Math.max(lo - margin, Math.min(hi + margin, c));
    }

    /**
     * The zoom steps available, in order: halvings below {@code 1/gs}, then the multiples
     * {@code k/gs} up to {@code max}, so each step lands on whole display pixels for GUI scale {@code gs}.
     */
    static float[] steps(float min, float max, int gs) {
        // Example with gs 2, min 0.25 and max 4: base is 0.5, the halving loop adds 0.25, and k/2
        // for k = 1..8 adds 0.5, 1, 1.5 ... 4. The 1e-6 slack admits limits that float error lands
        // just beside.
        List<Float> out = new ArrayList<>();
        float base = 1f / Math.max(1, gs);
        for (float z = base / 2; z >= min - 1e-6f; z /= 2) out.add(0, z);
        for (int k = 1; k / (float) gs <= max + 1e-6f; k++) {
            float z = k / (float) gs;
            if (z >= min - 1e-6f) out.add(z);
        }
        float[] a = new float[out.size()];
        for (int i = 0; i < a.length; i++) a[i] = out.get(i);
        return a;
    }

    /** The next (dir {@code >0}) or previous step, or {@code z} itself at a limit. */
    private float step(float z, int dir) {
        float[] s = steps(zoomMin, zoomMax, pixelScale);
        if (dir > 0) {
            // The 1e-4 slack makes a zoom sitting on a step move to the next step instead of
            // itself. A zoom between steps moves to the nearest step in that direction.
            for (float v : s) if (v > z + 1e-4f) return v;
        } else {
            for (int i = s.length - 1; i >= 0; i--) if (s[i] < z - 1e-4f) return s[i];
        }
        return z;
    }

    /**
     * Zooms to {@code target}, keeping screen ({@code sx},{@code sy}) anchored where the pan
     * clamp allows. Shared by the wheel and keyboard +/-.
     */
    void zoomAt(double sx, double sy, float target) {
        float z = clampZoom(target);
        // (ox, oy) is the cursor's offset from the box centre in pixels, and (u, v) is the graph
        // point under it before the zoom changes.
        float ox = (float) (sx - (x + w / 2.0)), oy = (float) (sy - (y + h / 2.0));
        float u = toGraphX(sx), v = toGraphY(sy);
        float fz = this.z, fx = cx, fy = cy;
        autoFit = false;
        easing = false; // step from the live (target) camera, not mid-ease
        this.z = z;
        // This keeps (u, v) under the cursor. For example, with the cursor 40 px right of centre
        // over u = 100 and a new zoom of 2, cx = 100 - 40/2 = 80.
        cx = keep(u - ox / z, bx0, bx1);
        cy = keep(v - oy / z, by0, by1);
        // A clamped pan no longer passes through the anchor, so only pin it when it didn't bind.
        boolean free = (cx == u - ox / z && cy == v - oy / z);
        easeFrom(fz, fx, fy);
        if (easing && free) {
            anchored = true;
            au = u;
            av = v;
            ax_ = ox;
            ay_ = oy;
        }
    }

    /** A snapshot of the camera (its target while easing), for restore with {@link #view(View)}. */
    @Incubating
    public View view() {
        settleView();
        return easing ? new View(z1, x1, y1) : new View(z, cx, cy);
    }

    /** Snaps the camera to a saved view, or to the home fit for {@code null}. */
    @Incubating
    public NodeGraphComponent view(View v) {
        if (v == null) {
            autoFit = true;
            dirty = true;
        } else jumpTo(v.zoom(), v.x(), v.y());
        return this;
    }

    /** Current zoom (the target zoom while easing). */
    @Incubating
    public float zoom() {
        settleView();
        return easing ? z1 : z;
    }

    /** Graph-space x to screen-space x. */
    @Incubating
    public float toScreenX(float gx) {
        // Every transform settles first, so a pending rebuild or fit lands before the camera is
        // read.
        settleView();
        return x + w / 2f + (gx - cx) * z;
    }

    /** Graph-space y to screen-space y. */
    @Incubating
    public float toScreenY(float gy) {
        settleView();
        return y + h / 2f + (gy - cy) * z;
    }

    /** Screen-space x to graph-space x. */
    @Incubating
    public float toGraphX(double px) {
        settleView();
        return cx + (float) ((px - (x + w / 2.0)) / z);
    }

    /** Screen-space y to graph-space y. */
    @Incubating
    public float toGraphY(double py) {
        settleView();
        return cy + (float) ((py - (y + h / 2.0)) / z);
    }

    private float clampZoom(float z) {
        return Math.max(zoomMin, Math.min(zoomMax, z));
    }

    /** Flushes pending camera state so reads and draws agree within a frame. */
    private void settleView() {
        // Layout must run before fit, because free nodes hold NaN coordinates until placeFree
        // assigns them.
        if (dirty) {
            rebuildCells();
            if (autoFit) fit();
            dirty = false;
        }
        easeStep();
    }

    private void rebuildCells() {
        placeFree();
        cells.clear();
        maxSize = 0;
        // An empty graph leaves inverted bounds.
        bx0 = by0 = Float.MAX_VALUE;
        bx1 = by1 = -Float.MAX_VALUE;
        for (Node n : nodes.values()) {
            cells.computeIfAbsent(cellKey(cell(n.x), cell(n.y)), k -> new ArrayList<>())
                    .add(n);
            maxSize = Math.max(maxSize, n.size);
            bx0 = Math.min(bx0, n.x);
            by0 = Math.min(by0, n.y);
            bx1 = Math.max(bx1, n.x);
            by1 = Math.max(by1, n.y);
        }
    }

    /**
     * Seats any node without a position by the {@link #layout(GraphLayout) layout}; placed nodes
     * are passed along as fixed.
     */
    private void placeFree() {
        boolean any = false;
        // When every node has a position, the layout is skipped.
        for (Node n : nodes.values()) any |= n.free;
        if (!any) return;
        List<GraphLayout.Item> items = new ArrayList<>();
        // A free node is handed over with NaN coordinates so the layout places it. Other nodes go
        // with their current position.
        for (Node n : nodes.values()) items.add(new GraphLayout.Item(n.id, n.free ? Float.NaN : n.x, n.free ? Float.NaN : n.y, n.size));
        List<String[]> pairs = new ArrayList<>();
        for (Link l : links) pairs.add(new String[] {l.from, l.to});
        layout.place(items, pairs, null);
        for (GraphLayout.Item it : items) {
            Node n = nodes.get(it.id);
            if (n.free) {
                // Only free nodes take the layout's result. Their free flag stays set, so the
                // layout re-places them on every rebuild, and each time the placed nodes are
                // passed in as fixed.
                n.x = it.x;
                n.y = it.y;
            }
        }
    }

    // --- Spatial hash (cell-size independent of zoom) ---

    private static int cell(float v) {
        // floor, not truncation, so negative coordinates fall into their own cells. With CELL 64,
        // -1 maps to -1, 63 to 0 and 64 to 1.
        return (int) Math.floor(v / CELL);
    }

    private static long cellKey(int cx, int cy) {
        // The high 32 bits hold cx. cy is masked to 32 bits so a negative cy cannot sign-extend
        // over cx. For example, (0, -1) gives 0x00000000FFFFFFFF.
        return ((long) cx << 32) ^ (cy & 0xFFFFFFFFL);
    }

    // --- Link routing ---

    /**
     * Writes the stroke centerline of link {@code a -> b} into the output point arrays and returns
     * how many points it used (0 = nothing to draw).
     *
     * <p>{@link LinkStyle#STRAIGHT} runs between the node borders along the center line.
     * <p>{@link LinkStyle#ELBOW} leaves along the dominant axis and bends at the midpoint.
     * <p>{@link LinkStyle#CURVE} flattens a cubic through the elbow's corners.
     * <p>Same row / same column degenerates to the straight line.
     */
    static int path(Node a, Node b, LinkStyle style, float[] xs, float[] ys) {
        // The output arrays need CURVE_LEGS + 1 entries when the style is CURVE.
        float dx = b.x - a.x;
        float dy = b.y - a.y;
        if (style == LinkStyle.STRAIGHT || dx == 0 || dy == 0) {
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            if (len == 0f) return 0;
            float ux = dx / len, uy = dy / len;
            float ra = reach(a, ux, uy);
            float rb = reach(b, ux, uy);
            xs[0] = a.x + ux * ra;
            ys[0] = a.y + uy * ra;
            xs[1] = b.x - ux * rb;
            ys[1] = b.y - uy * rb;
            return 2;
        }
        float ha = a.size / 2f;
        float hb = b.size / 2f;
        // Three axis-aligned legs: out along the dominant axis, across at the midpoint, and in.
        if (Math.abs(dx) >= Math.abs(dy)) {
            // A tie between |dx| and |dy| routes horizontally. Ends leave from the side facing the
            // other node, at half the size for any shape.
            float sign = Math.signum(dx);
            float mid = (a.x + b.x) / 2f;
            xs[0] = a.x + sign * ha;
            ys[0] = a.y;
            xs[1] = mid;
            ys[1] = a.y;
            xs[2] = mid;
            ys[2] = b.y;
            xs[3] = b.x - sign * hb;
            ys[3] = b.y;
        } else {
            float sign = Math.signum(dy);
            float mid = (a.y + b.y) / 2f;
            xs[0] = a.x;
            ys[0] = a.y + sign * ha;
            xs[1] = a.x;
            ys[1] = mid;
            xs[2] = b.x;
            ys[2] = mid;
            xs[3] = b.x;
            ys[3] = b.y - sign * hb;
        }
        if (style != LinkStyle.CURVE) return 4;
        // A cubic bezier with the elbow's corners as control points, flattened to CURVE_LEGS segments.
        float ax = xs[0], ay = ys[0];
        // The corners are copied into locals before the loop overwrites xs[0..3].
        float c1x = xs[1], c1y = ys[1];
        float c2x = xs[2], c2y = ys[2];
        float bx = xs[3], by = ys[3];
        for (int i = 0; i <= CURVE_LEGS; i++) {
            // At t = 0 the curve starts at the route's start, and at t = 1 it reaches the route's
            // end.
            float t = i / (float) CURVE_LEGS;
            float u = 1f - t;
            float b0 = u * u * u;
            float b1 = 3f * u * u * t;
            float b2 = 3f * u * t * t;
            float b3 = t * t * t;
            xs[i] = b0 * ax + b1 * c1x + b2 * c2x + b3 * bx;
            ys[i] = b0 * ay + b1 * c1y + b2 * c2y + b3 * by;
        }
        return CURVE_LEGS + 1;
    }

    /** Distance from a node's center to its border footprint along unit vector (ux,uy). */
    private static float reach(Node n, float ux, float uy) {
        // A circle reaches half the side in every direction. A diamond satisfies |x| + |y| = half,
        // giving half / 1.414 at 45 degrees. A hexagon takes the nearer of its flat top and
        // slanted side. ROUNDED and masks reach like a square, half / max(|ux|, |uy|). The 1e-4
        // floors avoid division by zero.
        float half = n.size / 2f;
        float ax = Math.abs(ux), ay = Math.abs(uy);
        if (n.shape == Shape.CIRCLE) return half;
        if (n.shape == Shape.DIAMOND) return half / Math.max(1e-4f, ax + ay);
        if (n.shape == Shape.HEXAGON)
            return Math.min(half / Math.max(1e-4f, ay), half / Math.max(1e-4f, ax + ay / 2f));
        return half / Math.max(ax, ay);
    }

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        if (w <= 0 || h <= 0) return;

        settleView();
        Palette p = t.palette();
        t.frame().well(d, p, x, y, w, h, false);
        // Scissor to the inside of the well so nothing drawn below escapes the box.
        d.scissor(x + 1, y + 1, x + w - 1, y + h - 1);
        // Stored for step(), which builds the zoom ladder from it.
        this.pixelScale = Math.max(1, d.pixelScale());

        drawGround(d, t, p);
        collectShown();

        // Hover is not tracked during a pan drag, and onHover fires only on a change.
        String nowOver = hovered && !dragged ? nodeAt(mx, my) : null;
        if (!Objects.equals(nowOver, hoverId)) {
            hoverId = nowOver;
            if (onHover != null) onHover.accept(nowOver);
        }

        // Links below nodes; non-short-circuit `|` so the links are always drawn.
        boolean moving = drawLinks(d, p) | easing;

        Node hover = labels == Labels.HOVER && hoverId != null ? nodes.get(hoverId) : null;
        long now = clock().getAsLong();
        boolean anyPulse = false;
        for (Node n : shown) anyPulse |= drawNode(d, t, p, n, now);

        // The keyboard-focused node gets the hover label when nothing is hovered.
        Node focus = keyboardOn() && focusId != null ? nodes.get(focusId) : null;
        if (focus != null && hover == null && labels == Labels.HOVER) hover = focus;

        // Labels on top of the nodes.
        if (labels == Labels.BELOW && z >= 1f) {
            // BELOW draws labels only at zoom 1 or more. Below that no label shows, since hover is
            // only set in HOVER mode.
            for (Node n : shown) drawLabel(d, p, n);
        } else if (hover != null) {
            drawLabel(d, p, hover);
        }

        // Minimap above everything else.
        drawMini(d, t, p);

        d.endScissor();

        // Keep redrawing only while something animates.
        if (anyPulse || moving) Redraw.ask();
    }

    // --- Full-bleed ground --------------------------------------------------------------------

    private void drawGround(Draw d, Theme t, Palette p) {
        Picture back = backdrop != null ? backdrop : skinPart(t, "graph.backdrop");
        if (back != null && !nodes.isEmpty()) {
            // The backdrop spans the bounds padded by the larger of pad and half the view at the
            // fitted zoom. For w 200 and a fit of 0.5, that is 200 graph units per side, so the
            // home view is always covered.
            float pad = margin + maxSize / 2f;
            float fit =
                    clampZoom(Math.min(w / Math.max(1f, bx1 - bx0 + 2 * pad), h / Math.max(1f, by1 - by0 + 2 * pad)));
            float rx = Math.max(pad, (w / 2f) / fit);
            float ry = Math.max(pad, (h / 2f) / fit);
            int l = Math.round(toScreenX(bx0 - rx)), tp = Math.round(toScreenY(by0 - ry));
            int r = Math.round(toScreenX(bx1 + rx)), b = Math.round(toScreenY(by1 + ry));
            PictureLook.paintBare(d, back, l, tp, r - l, b - tp, -1, 1f);
        }

        // Grid dots over the backdrop, skipped while they would sit closer than 4 pixels.
        if (grid > 0 && !(grid * z < 4f)) {
            // Dots are skipped below 4 px apart, so a grid of 16 vanishes under zoom 0.25.
            int ink = Shapes.alpha(p.line() | 0xFF000000, 0x90);
            // The indices of the first and last grid lines inside the view.
            int i0 = (int) Math.ceil(toGraphX(x) / (float) grid);
            int i1 = (int) Math.floor(toGraphX(x + w) / (float) grid);
            int j0 = (int) Math.ceil(toGraphY(y) / (float) grid);
            int j1 = (int) Math.floor(toGraphY(y + h) / (float) grid);
            int dot = 1;
            for (int j = j0; j <= j1; j++) {
                int sy = Math.round(toScreenY(j * grid));
                for (int i = i0; i <= i1; i++) {
                    int sxp = Math.round(toScreenX(i * grid));
                    d.fill(sxp, sy, sxp + dot, sy + dot, ink);
                }
            }
        }
    }

    // --- Node rendering ---

    private void collectShown() {
        shown.clear();
        // Cells hold nodes by centre only. Padding the view by half the largest node keeps nodes
        // whose centre is off-screen but whose body overlaps the view.
        float pad = maxSize / 2f;
        float gx0 = toGraphX(x) - pad, gx1 = toGraphX(x + w) + pad;
        float gy0 = toGraphY(y) - pad, gy1 = toGraphY(y + h) + pad;
        int c0 = cell(gx0), c1 = cell(gx1), r0 = cell(gy0), r1 = cell(gy1);
        // When the view spans more cells than are occupied, walk the occupied ones instead.
        if ((long) (c1 - c0 + 1) * (r1 - r0 + 1) > cells.size()) {
            // This uses the cheaper walk. For example, a view spanning 20 * 20 = 400 cells with
            // only 30 occupied visits 30 lists. The long guards the product from int overflow.
            for (List<Node> list : cells.values()) addVisible(list);
        } else {
            for (int r = r0; r <= r1; r++) {
                for (int c = c0; c <= c1; c++) {
                    List<Node> list = cells.get(cellKey(c, r));
                    if (list != null) addVisible(list);
                }
            }
        }
        drawnNodes = shown.size();
    }

    private void addVisible(List<Node> list) {
        for (Node n : list) {
            int side = side(n);
            int left = left(n, side);
            int top = top(n, side);
            // The exact screen-box test. On the walk over all occupied cells, this is the only
            // filter.
            if (left < x + w && left + side > x && top < y + h && top + side > y) shown.add(n);
        }
    }

    private int side(Node n) {
        return Math.max(1, Math.round(n.size * z));
    }

    /** Outline ring thickness by on-screen size. */
    private static int ring(int side) {
        // Nodes 32 px and larger get a 3 px ring. Smaller ones get 2 px.
        return side >= 32 ? 3 : 2;
    }

    /** How far a node's selection or state ring reaches past its side; an END arrowhead stops there. */
    private int outset(Node n) {
        int side = side(n);
        if (side < DETAIL_PX) return 0;
        // ring + 3 keeps an END head one pixel past the selection band, which drawNode places ring
        // + 2 outside the side.
        if (n.id.equals(selected)) return ring(side) + 3;
        return n.state.outline ? ring(side) : 0;
    }

    private int left(Node n, int side) {
        return Math.round(toScreenX(n.x) - side / 2f);
    }

    private int top(Node n, int side) {
        return Math.round(toScreenY(n.y) - side / 2f);
    }

    /**
     * Draws every visible link and returns whether any is animating. Plain links reuse cached
     * runs, rebuilt only when their screen path changes; segment-capable surfaces take non-elbow
     * solid links as segments; links touching the hovered or selected node flow as dashes.
     */
    private boolean drawLinks(Draw d, Palette p) {
        int count = 0;
        int shadow = p.shadow() | 0xFF000000;
        // A graph point maps to the screen as ox + g * z.
        float ox = x + w / 2f - cx * z;
        float oy = y + h / 2f - cy * z;
        // Paths are cached relative to the whole-pixel origin, so a pan by whole pixels keeps them.
        int oi = (int) Math.floor(ox);
        int oj = (int) Math.floor(oy);
        boolean still = still();
        int period = DASH_ON + DASH_OFF;
        // The phase falls as time passes, so the dashes travel from source to target. At 1000 ms,
        // 12 px have been covered, 12 % 5 = 2, and the phase is 3.
        float flowPhase =
                still ? 0f : period - (clock().getAsLong() * FLOW_PX_S / 1000f) % period;
        boolean moving = false;
        cachedShown.clear();
        flowShown.clear();
        segShown.clear();
        markChosen();
        for (Link l : links) {
            Node a = nodes.get(l.from), b = nodes.get(l.to);
            if (a == null || b == null) continue;

            // This coarse cull uses the box around both centres widened by the link width. Links
            // whose box misses the view are skipped before routing.
            float lx0 = toScreenX(Math.min(a.x, b.x)), lx1 = toScreenX(Math.max(a.x, b.x));
            float ly0 = toScreenY(Math.min(a.y, b.y)), ly1 = toScreenY(Math.max(a.y, b.y));
            if (lx1 + l.width < x || lx0 - l.width > x + w || ly1 + l.width < y || ly0 - l.width > y + h) continue;

            int n = screenPath(l, a, b, ox, oy, oi, oj);
            if (n < 2) continue;
            State s = l.state != null ? l.state : b.state;
            // Ink precedence: the chosen path's accent, then the track colour for a veiled state,
            // then the state's own ink. The state is the link's override, or else the target's.
            l.drawInk = l.chosen ? p.accent() | 0xFF000000 : s.veil ? p.track() | 0xFF000000 : s.ink(p);
            count++;

            // Flowing links skip the run cache, since their dash phase changes every frame.
            if (flow && (touches(l, hoverId) || touches(l, selected))) {
                flowShown.add(l);
                continue;
            }
            // LOD is decided by the target's on-screen side. Under DETAIL_PX the link is drawn 1
            // px wide with no shadow and no head.
            boolean lod = side(b) < DETAIL_PX;
            LinkStyle style = l.style != null ? l.style : linkStyle;
            if (style != LinkStyle.ELBOW && !l.dashed && !lod && d.drawsSegments()) {
                segShown.add(l);
                continue;
            }
            cacheRuns(l, n, lod ? 1 : l.width, lod);
            cachedShown.add(l);
        }

        // All shadows first, then the inks.
        int k = 0;
        // Every shadow goes down before any ink, so one link's shadow never covers another link's
        // ink.
        for (Link l : cachedShown) k = append(l.shadowRuns, oi, oj, shadow, k);
        if (k > 0) d.fills(group, k);
        // The chosen path lands top-most.
        k = 0;
        // Pass 0 appends plain links and pass 1 appends chosen ones, so the chosen path ends up
        // last and on top.
        for (int chosen = 0; chosen < 2; chosen++) {
            for (Link l : cachedShown) {
                if (l.chosen == (chosen == 1)) k = append(l.inkRuns, oi, oj, l.drawInk, k);
            }
        }
        if (k > 0) d.fills(group, k);

        // Segment links in three passes: shadows, plain inks, then the chosen path with their heads.
        for (int pass = 0; pass < 3 && !segShown.isEmpty(); pass++) {
            // Pass 0 draws shadows 2 px wider, pass 1 draws plain inks, and pass 2 draws the
            // chosen inks. Heads follow the inks of the same pass.
            int m = 0;
            for (Link l : segShown) {
                if (pass > 0 && l.chosen != (pass == 2)) continue;
                // px, py, sx and sy are shared scratch that the previous link overwrote, so each
                // path is routed again here.
                int n = screenPath(l, nodes.get(l.from), nodes.get(l.to), ox, oy, oi, oj);
                int ink = pass == 0 ? shadow : l.drawInk;
                float width = pass == 0 ? l.width + 2 : l.width;
                for (int i = 0; i + 1 < n; i++) {
                    if (segInks.length <= m) {
                        segInks = Arrays.copyOf(segInks, Math.max(64, m * 2));
                        segCoords = Arrays.copyOf(segCoords, segInks.length * 5);
                    }
                    int at = m * 5;
                    // Segments take unrounded float coordinates, not the whole-pixel sx and sy.
                    segCoords[at] = ox + px[i] * z;
                    segCoords[at + 1] = oy + py[i] * z;
                    segCoords[at + 2] = ox + px[i + 1] * z;
                    segCoords[at + 3] = oy + py[i + 1] * z;
                    segCoords[at + 4] = width;
                    segInks[m++] = ink;
                }
            }
            if (m > 0) d.segments(segCoords, segInks, m);
            if (pass != 0) {
                for (Link l : segShown) {
                    if (l.chosen == (pass == 2) && l.arrow != Arrow.NONE) {
                        // Routed again so headX, headY, headU and headV belong to this link.
                        screenPath(l, nodes.get(l.from), nodes.get(l.to), ox, oy, oi, oj);
                        head(d, headX + oi, headY + oj, headU, headV, l.drawInk);
                    }
                }
            }
        }

        for (Link l : flowShown) {
            Node b = nodes.get(l.to);
            int n = screenPath(l, nodes.get(l.from), b, ox, oy, oi, oj);
            boolean lod = side(b) < DETAIL_PX;
            int width = lod ? 1 : l.width;
            // Flowing links draw directly, so move the path back onto the screen.
            for (int i = 0; i < n; i++) {
                sx[i] += oi;
                sy[i] += oj;
            }
            if (!lod) d.polyline(sx, sy, n, false, width + 2, shadow);
            ink(d, l, n, width, lod, true, flowPhase, l.drawInk, oi, oj);
            // Flow requests another frame only while motion is allowed, since the phase stays at 0
            // otherwise.
            moving |= !still;
        }
        drawnLinks = count;
        return moving;
    }

    /**
     * Marks which links lie on the selection's backward closure: a link is chosen when both its
     * ends were reached by walking links backward from the selected node.
     */
    private void markChosen() {
        chosenFrom.clear();
        if (chosenPath && selected != null && nodes.containsKey(selected)) {
            chosenQueue.clear();
            chosenQueue.add(selected);
            chosenFrom.add(selected);
            // A breadth-first walk over links into each reached node. add returns false for a node
            // already seen, so cycles end. The cost is up to nodes * links per frame.
            for (int i = 0; i < chosenQueue.size(); i++) {
                String to = chosenQueue.get(i);
                for (Link l : links) {
                    if (l.to.equals(to) && chosenFrom.add(l.from)) chosenQueue.add(l.from);
                }
            }
        }
        // With the feature off, or no valid selection, the set is empty and every link is cleared.
        for (Link l : links) l.chosen = chosenFrom.contains(l.to) && chosenFrom.contains(l.from);
    }

    private static boolean touches(Link l, String id) {
        return id != null && (id.equals(l.from) || id.equals(l.to));
    }

    /**
     * Projects a link onto the screen relative to ({@code oi},{@code oj}) and computes its
     * arrowhead position and direction. Returns the projected point count.
     */
    private int screenPath(Link l, Node a, Node b, float ox, float oy, int oi, int oj) {
        // Points are rounded in absolute screen space and then stored relative to (oi, oj).
        // Rounding before subtracting keeps the pixels identical to a direct draw.
        int n = path(a, b, l.style != null ? l.style : linkStyle, px, py);
        for (int i = 0; i < n; i++) {
            sx[i] = Math.round(ox + px[i] * z) - oi;
            sy[i] = Math.round(oy + py[i] * z) - oj;
        }
        if (n < 2) return n;
        // By default the head sits on the last leg at f = 1, which is the route's end point.
        int leg = n - 2;
        float f = 1f;
        if (l.arrow == Arrow.MIDDLE) {
            float total = 0f;
            // MIDDLE walks the legs to half the total length. For example, legs of 10 and 30 give
            // a total of 40 and a target of 20: the first leg leaves 10, so the head lands at f =
            // 10/30 on the second leg.
            for (int i = 0; i + 1 < n; i++) total += (float) Math.hypot(px[i + 1] - px[i], py[i + 1] - py[i]);
            float left = total / 2f;
            for (int i = 0; i + 1 < n; i++) {
                float len = (float) Math.hypot(px[i + 1] - px[i], py[i + 1] - py[i]);
                // The last leg always takes the head, so float shortfall in the summed lengths
                // cannot leave leg unset.
                if (left <= len || i + 2 == n) {
                    leg = i;
                    f = len == 0f ? 0f : Math.min(1f, left / len);
                    break;
                }
                left -= len;
            }
        }
        float gx = px[leg] + (px[leg + 1] - px[leg]) * f;
        float gy = py[leg] + (py[leg + 1] - py[leg]) * f;
        headU = px[leg + 1] - px[leg];
        headV = py[leg + 1] - py[leg];
        // An END head backs off by the target's ring so it is not drawn under it.
        float back = 0f;
        if (l.arrow == Arrow.END) {
            float hl = (float) Math.hypot(headU, headV);
            // The back-off is in screen pixels. headU * back equals outset(b) times the leg's unit
            // vector, so the head stops outside the target's ring or selection band.
            back = hl == 0f ? 0f : outset(b) / hl;
        }
        headX = Math.round(gx * z + ox - headU * back) - oi;
        headY = Math.round(gy * z + oy - headV * back) - oj;
        return n;
    }

    /**
     * Rebuilds a link's shadow and ink runs only when its projected path, width or head changed.
     */
    private void cacheRuns(Link l, int n, int width, boolean lod) {
        // The signature layout is [n, width, flags, headX, headY, dirX, dirY] followed by the n
        // screen points, so it holds 2n + 7 ints.
        int len = 2 * n + 7;
        if (sigScratch.length < len) sigScratch = new int[len];
        float hl = (float) Math.hypot(headU, headV);
        sigScratch[0] = n;
        sigScratch[1] = width;
        // Flag bits: bit 0 is LOD, bit 1 is dashed, and bit 2 upward holds the arrow mode's
        // ordinal.
        sigScratch[2] = (lod ? 1 : 0) | (l.dashed ? 2 : 0) | (l.arrow.ordinal() << 2);
        sigScratch[3] = headX;
        sigScratch[4] = headY;
        // The head direction is quantized to 1/4096 of a unit vector, so float noise in an
        // unchanged direction still matches the stored signature.
        sigScratch[5] = hl == 0f ? 0 : Math.round(headU / hl * 4096f);
        sigScratch[6] = hl == 0f ? 0 : Math.round(headV / hl * 4096f);
        for (int i = 0; i < n; i++) {
            sigScratch[7 + 2 * i] = sx[i];
            sigScratch[8 + 2 * i] = sy[i];
        }
        // Runs are rebuilt only when some input differs. Because the points are relative to the
        // whole-pixel origin, a pan by whole pixels leaves every signature intact.
        if (!(l.sig.length == len && Arrays.equals(l.sig, 0, len, sigScratch, 0, len))) {
            l.sig = Arrays.copyOf(sigScratch, len);
            runs.reset();
            // The runs keep geometry only. Runs.rect ignores the colour, and the real shadow and
            // link inks are attached later in append.
            if (!lod) runs.polyline(sx, sy, n, false, width + 2, 0xFF000000);
            l.shadowRuns = runs.take();
            runs.reset();
            // The offset is 0 because sx, sy and the head are already relative to the whole-pixel
            // origin. append adds the origin when the runs are placed.
            ink(runs, l, n, width, lod, l.dashed, 0f, 0xFF000000, 0, 0);
            l.inkRuns = runs.take();
            linkRunsBuilt++;
        }
    }

    /** Strokes the projected path in {@code ink} and stamps its head offset by ({@code dx},{@code dy}). */
    private void ink(
            Draw d, Link l, int n, int width, boolean lod, boolean dashed, float phase, int ink, int dx, int dy) {
        if (dashed) {
            float at = phase;
            for (int i = 0; i + 1 < n; i++) {
                d.dashedLine(sx[i], sy[i], sx[i + 1], sy[i + 1], width, DASH_ON, DASH_OFF, at, ink);
                at += (float) Math.hypot(sx[i + 1] - sx[i], sy[i + 1] - sy[i]);
            }
        } else d.polyline(sx, sy, n, false, width, ink);
        if (l.arrow != Arrow.NONE && !lod) head(d, headX + dx, headY + dy, headU, headV, ink);
    }

    /** Appends {@code r}'s runs, shifted by ({@code dx},{@code dy}) and given {@code argb}, and returns the new length. */
    private int append(int[] r, int dx, int dy, int argb, int k) {
        // r[0] is the run count, and each run adds 5 ints to group: x0, y0, x1, y1 and argb.
        int n = r[0];
        int need = (k + n) * 5;
        if (group.length < need) group = Arrays.copyOf(group, Math.max(need, group.length * 2));
        for (int i = 0, at = 1; i < n; i++, at += 4) {
            int to = (k + i) * 5;
            group[to] = r[at] + dx;
            group[to + 1] = r[at + 1] + dy;
            group[to + 2] = r[at + 2] + dx;
            group[to + 3] = r[at + 3] + dy;
            group[to + 4] = argb;
        }
        return k + n;
    }

    /**
     * Stamps an arrowhead with its tip at ({@code tipX},{@code tipY}) pointing along
     * ({@code ux},{@code uy}): the axis-aligned arrow glyph when straight, else a filled triangle.
     */
    static void head(Draw d, int tipX, int tipY, float ux, float uy, int ink) {
        // Zero length gives no head. A direction within 1e-3 of an axis uses the glyph, and
        // anything else uses a triangle 2.5 deep and 5 wide.
        float len = (float) Math.hypot(ux, uy);
        if (len == 0f) return;
        ux /= len;
        uy /= len;
        if (Math.abs(ux) < 1e-3f) {
            Shapes.arrow(
                    d, tipX, tipY, ARROW, uy > 0 ? Shapes.Point.DOWN : Shapes.Point.UP, ink);
            return;
        }
        if (Math.abs(uy) < 1e-3f) {
            Shapes.arrow(
                    d, tipX, tipY, ARROW, ux > 0 ? Shapes.Point.RIGHT : Shapes.Point.LEFT, ink);
            return;
        }
        // Triangle: tip at (ax,ay); base laterally offset along the perpendicular.
        float depth = 2.5f, half = 2.5f;
        // The tip sits at the pixel centre. The base corners step back along the direction and out
        // along the perpendicular (-uy, ux).
        float ax = tipX + 0.5f, ay = tipY + 0.5f;
        float bx = ax - ux * depth - uy * half, by = ay - uy * depth + ux * half;
        float cx = ax - ux * depth + uy * half, cy = ay - uy * depth - ux * half;
        // Scanline-fill the triangle, one pixel row at a time.
        int j0 = (int) Math.floor(Math.min(ay, Math.min(by, cy)));
        int j1 = (int) Math.floor(Math.max(ay, Math.max(by, cy)));
        float[] span = new float[2];
        for (int j = j0; j <= j1; j++) {
            float yc = j + 0.5f;
            span[0] = Float.MAX_VALUE;
            span[1] = -Float.MAX_VALUE;
            cross(ax, ay, bx, by, yc, span);
            cross(bx, by, cx, cy, yc, span);
            cross(cx, cy, ax, ay, yc, span);
            if (span[0] > span[1]) continue;
            // A pixel is filled when its centre lies in the span, with HEAD_EPS slack. Span [3.2,
            // 6.9] fills pixels 3 through 6.
            int i0 = (int) Math.ceil(span[0] - 0.5f - HEAD_EPS);
            int i1 = (int) Math.floor(span[1] - 0.5f + HEAD_EPS);
            if (i1 >= i0) d.fill(i0, j, i1 + 1, j + 1, ink);
        }
    }

    /** Widens {@code span} by where edge (x0,y0)-(x1,y1) crosses scanline {@code yc}. */
    private static void cross(float x0, float y0, float x1, float y1, float yc, float[] span) {
        float lo = Math.min(y0, y1), hi = Math.max(y0, y1);
        // The slack lets a scanline through a vertex still count the edge.
        if (yc < lo - HEAD_EPS || yc > hi + HEAD_EPS) return;
        // A horizontal edge contributes both of its ends.
        if (hi - lo < 1e-6f) {
            span[0] = Math.min(span[0], Math.min(x0, x1));
            span[1] = Math.max(span[1], Math.max(x0, x1));
            return;
        }
        float t = Math.max(0f, Math.min(1f, (yc - y0) / (y1 - y0)));
        float xc = x0 + (x1 - x0) * t;
        span[0] = Math.min(span[0], xc);
        span[1] = Math.max(span[1], xc);
    }

    /** A {@link Draw} that records filled rects as runs instead of drawing them. */
    private static final class Runs extends Draw {
        /** [0] = run count, then (x0,y0,x1,y1) per run. */
        private int[] r = new int[1 + 4 * 32];

        void reset() {
            r[0] = 0;
        }

        int[] take() {
            return Arrays.copyOf(r, 1 + 4 * r[0]);
        }

        /**
         * Only geometry is recorded. argb is dropped so one capture can be drawn later in any ink.
         * Doubling from 129 ints always leaves room for the next 4.
         */
        @Override
        protected void rect(int x0, int y0, int x1, int y1, int argb) {
            int at = 1 + 4 * r[0];
            if (at + 4 > r.length) r = Arrays.copyOf(r, r.length * 2);
            r[at] = x0;
            r[at + 1] = y0;
            r[at + 2] = x1;
            r[at + 3] = y1;
            r[0]++;
        }

        @Override
        protected void string(String text, int x, int y, int argb) {}

        @Override
        public int width(String text) {
            return 0;
        }

        @Override
        public String cut(String text, int maxWidth) {
            return text;
        }

        @Override
        public void blit(
                String texture,
                int x,
                int y,
                int u,
                int v,
                int width,
                int height,
                int textureWidth,
                int textureHeight,
                float alpha) {}

        @Override
        protected void pushPose(float x, float y, float scale) {}

        @Override
        protected void popPose() {}

        @Override
        public void scissor(int x0, int y0, int x1, int y1) {}

        @Override
        public void endScissor() {}

        @Override
        public void tooltip(List<String> lines, int x, int y) {}
    }

    /**
     * Draws one node and returns whether anything on it is still animating (its pulse).
     */
    private boolean drawNode(Draw d, Theme t, Palette p, Node n, long now) {
        int side = side(n);
        int left = left(n, side);
        int top = top(n, side);
        State s = n.state;
        int ink = s.ink(p);
        Shape shape = n.shape;

        if (side < DOT_PX) {
            // Tiny: a plain dot of at least two pixels in the state ink.
            int dot = Math.max(2, side);
            // Under DOT_PX a node is a dot of at least 2 px. Under DETAIL_PX it is a flat shape.
            // Only larger nodes get rings, face, icon, veil, bar and badge.
            int dx = Math.round(toScreenX(n.x) - dot / 2f);
            int dy = Math.round(toScreenY(n.y) - dot / 2f);
            d.fill(dx, dy, dx + dot, dy + dot, ink);
            return false;
        }

        // LOD collapse: below detail threshold, flat fill of shape + state ink.
        if (side < DETAIL_PX) {
            fillShape(d, left, top, side, shape, ink);
            return false;
        }

        // Selection and state rings first, outside the footprint; the face draws over them.
        int ring = ring(side);
        // Pulsing needs outline, pulse and no reduced motion. MotionStyle.NONE does not stop it.
        boolean pulsing = s.outline && s.pulse && !reducedMotion();
        if (n.id.equals(selected)) {
            // The selection band is 1 px thick, placed ring + 2 outside the side.
            int out = ring + 2;
            outline(d, left - out, top - out, side + 2 * out, shape, 1, p.text() | 0xFF000000);
        }
        if (s.outline) {
            int ringInk = Shapes.mix(ink, 0xFFFFFFFF, 0.35f);
            if (pulsing) {
                // The period is 1600 ms. Alpha swings between 0.55 * 255 = 140 and 255.
                double phase = (now % 1600) / 1600.0 * Math.PI * 2;
                int a = (int) Math.round(255 * (0.55 + 0.45 * (0.5 + 0.5 * Math.cos(phase))));
                ringInk = Shapes.alpha(ringInk, a);
            }
            outline(d, left - ring, top - ring, side + 2 * ring, shape, ring, ringInk);
        }

        // Interior art, inset by a padding (larger for DIAMOND).
        face(d, t, p, left, top, side, shape, s);
        // Example at side 40: square pad 5, diamond pad 8. The floor is 2.
        int pad = Math.max(2, shape == Shape.DIAMOND ? side / 5 : side / 8);
        if (n.icon != null) icon(d, p, n.icon, left + pad, top + pad, side - 2 * pad);

        // Locked veil on the same footprint.
        if (s.veil) {
            // The veil is the surface colour at alpha 0x8C, inset 1 px so the edge still shows.
            int veil = Shapes.alpha(p.surface(), VEIL);
            fillShape(d, left + 1, top + 1, side - 2, shape, veil);
            if (side >= 16) {
                IconArt lock = t.icon(Icon.LOCK);
                if (lock != null) {
                    int room = Math.min(9, side / 2);
                    ItemArt.fit(d, p, lock, left + side - room, top + side - room, room, p.text() | 0xFF000000, true);
                }
            }
        }

        // Progress strut, clipped to the shape's row at its lower edge.
        if (!Float.isNaN(n.progress) && side >= 16) {
            // The bar is 3 px tall and sits pad / 2 above the bottom. On shaped nodes it is
            // clipped 2 px inside the shape's row at the bar's top.
            int by1 = top + side - Math.max(1, pad / 2);
            int bx0 = left + pad;
            int bx1 = left + side - pad;
            if (shape != Shape.SQUARE && shape.face == null) {
                int runs = shape.runs(side, by1 - 3 - top, rowRuns);
                if (runs > 0) {
                    bx0 = Math.max(bx0, left + rowRuns[0] + 2);
                    bx1 = Math.min(bx1, left + rowRuns[1] - 2);
                }
            }
            if (bx1 - bx0 > 2) d.fill(bx0, by1 - 3, bx1, by1, p.shadow() | 0xFF000000);
            // The fill spans the inner width less 2. An inner width of 22 at progress 0.5 fills 10
            // px.
            int done = Math.round((bx1 - bx0 - 2) * n.progress);
            if (bx1 - bx0 > 2 && done > 0) d.fill(bx0 + 1, by1 - 2, bx0 + 1 + done, by1 - 1, State.DONE.ink(p));
        }

        // Badge: the badge component's label, top-right.
        if (n.badge != null && !n.badge.isEmpty() && side >= 16)
            BadgeComponent.drawLabel(d, t, n.badge, left + side + 2, top - 3);
        return pulsing;
    }

    /**
     * Draws an icon into its inset room. While zoom would enlarge the art past its own size it is
     * scaled by whole display pixels, floored to stay inside the room; otherwise it is fitted.
     */
    private void icon(Draw d, Palette p, IconArt art, int left, int top, int room) {
        // Scaling is floored to whole display pixels. Extent 16, zoom 2.3, room 40 and gs 2 give
        // 36.8 / 16 * 2 = 4.6, floored to 4, so the scale is 2.0.
        int extent = Math.max(art.width(), art.height());
        float want = Math.min(extent * z, room);
        if (extent <= 0 || want <= extent) {
            ItemArt.fit(d, p, art, left, top, room, 0xFFFFFFFF, true);
            return;
        }
        int gs = Math.max(1, d.pixelScale());
        float s = Math.max(1f, (float) Math.floor(want / extent * gs) / gs);
        int iw = Math.round(art.width() * s), ih = Math.round(art.height() * s);
        d.push(left + (room - iw) / 2, top + (room - ih) / 2, s);
        art.draw(d, 0, 0, 0xFFFFFFFF, 1f);
        d.pop();
    }

    /**
     * The interior face: a {@code graph.node.<state>} part of the active skin, else one for the
     * shape, else {@code graph.node}, tinted by the state; else the shape's own pictures; else the
     * per-look paint -- a dark edge with a raised face ({@link Look#ADVANCEMENT}) or a slot well
     * with a state-tinted face ({@link Look#SLOT}).
     */
    private void face(Draw d, Theme t, Palette p, int left, int top, int side, Shape shape, State s) {
        // The base is the state ink mixed 20% toward black.
        int base = Shapes.mix(s.ink(p), 0xFF000000, 0.2f);
        Picture skin = skinPart(t, "graph.node." + s.name());
        if (skin == null) skin = skinPart(t, "graph.node." + shape.name());
        if (skin == null) skin = skinPart(t, "graph.node");
        if (skin != null) {
            PictureLook.fill(d, skin, left, top, side, side, base);
            return;
        }
        if (shape.face != null) {
            PictureLook.fill(d, shape.face, left, top, side, side, base);
            if (shape.edge != null) PictureLook.fill(d, shape.edge, left, top, side, side, 0xFFFFFFFF);
            return;
        }
        if (look == Look.SLOT) {
            if (shape == Shape.SQUARE) {
                t.frame().well(d, p, left, top, side, side, false);
            } else {
                fillShape(d, left, top, side, shape, p.wellEdge() | 0xFF000000);
                fillShape(d, left + 1, top + 1, side - 2, shape, p.slotFace() | 0xFF000000);
            }
            fillShape(d, left + 1, top + 1, side - 2, shape, Shapes.alpha(base, 0xB0));
            return;
        }
        int edge = Shapes.mix(p.frameDark() | 0xFF000000, 0xFF000000, 0.6f);
        fillShape(d, left, top, side, shape, edge);
        if (shape == Shape.SQUARE) {
            Shapes.rounded(d, left + 1, top + 1, side - 2, side - 2, 1, base);
            Shapes.bevel(d, left + 1, top + 1, side - 2, side - 2, 1, base, Shapes.Relief.RAISED);
        } else {
            fillShape(d, left + 1, top + 1, side - 2, shape, base);
            outlineTop(d, left + 1, top + 1, side - 2, shape, Shapes.mix(base, 0xFFFFFFFF, 0.3f));
        }
    }

    /** A named part of the active skin, or null when the theme has no skin. */
    private static Picture skinPart(Theme t, String name) {
        return t.frame() instanceof SkinStyle s ? s.skin.exact(name) : null;
    }

    /**
     * 16 ints hold at most 8 runs per row.
     */
    private final int[] rowRuns = new int[16];
    private final int[] innerRuns = new int[16];
    private final int[] partA = new int[16];

    /**
     * Fills a {@code side} box at ({@code left},{@code top}) shaped by {@code shape}: a plain rect for
     * squares and picture shapes, row runs otherwise.
     */
    private void fillShape(Draw d, int left, int top, int side, Shape shape, int argb) {
        if (side <= 0) return;
        if (shape == Shape.SQUARE || shape.face != null) {
            d.fill(left, top, left + side, top + side, argb);
            return;
        }
        drawPart(d, left, top, side, shape, 0, argb);
    }

    /** A hollow band of thickness {@code t} following the shape's outline. */
    private void outline(Draw d, int left, int top, int side, Shape shape, int t, int argb) {
        if (shape == Shape.SQUARE || shape.face != null) {
            Shapes.band(d, left, top, side, side, 0, t, argb);
            return;
        }
        drawPart(d, left, top, side, shape, t, argb);
    }

    /** A one-pixel highlight along the shape's upper edge. */
    private void outlineTop(Draw d, int left, int top, int side, Shape shape, int argb) {
        drawPart(d, left, top, side, shape, -1, argb);
    }

    /** Cache key for {@link #smoothParts}. */
    private static final class SmoothKey {
        Shape shape;
        int side;

        int t, sub, rgb;

        SmoothKey set(Shape shape, int side, int t, int sub, int rgb) {
            this.shape = shape;
            this.side = side;
            this.t = t;
            this.sub = sub;
            this.rgb = rgb;
            return this;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof SmoothKey k
                    && k.shape == shape && k.side == side && k.t == t && k.sub == sub && k.rgb == rgb;
        }

        @Override
        public int hashCode() {
            return ((((shape.hashCode() * 31 + side) * 31 + t) * 31 + sub) * 31 + rgb);
        }
    }

    private final SmoothKey smoothProbe = new SmoothKey();

    /**
     * Draws a shape part: a fill ({@code t == 0}), a band ({@code t > 0}) or a top highlight
     * ({@code t < 0}). In smooth mode the part is a cached supersampled stamp keyed on the ink
     * without its alpha, so fading and pulsing reuse one stamp.
     */
    private void drawPart(Draw d, int left, int top, int side, Shape shape, int t, int argb) {
        if (side <= 0) return;
        int sub = Smooth.scale(d);
        // Smooth stamps need a fractional surface scale, a non-square shape without pictures, and
        // at most 640000 supersampled device pixels. For example, side 200 at scale 4 is 800 * 800
        // = 640000 and still qualifies. Everything else falls back to hard row runs.
        if (!smooth || sub <= 1 || shape == Shape.SQUARE || shape.face != null
                || (long) side * sub * side * sub > 640000L) {
            for (int row = 0; row < side; row++) {
                int n = partRuns(shape, side, t, row, rowRuns);
                for (int i = 0; i < n; i++) d.fill(left + rowRuns[2 * i], top + row, left + rowRuns[2 * i + 1], top + row + 1, argb);
            }
            return;
        }
        // The key drops the alpha and the stamp is built opaque. Alpha is applied only when the
        // stamp is emitted, so a pulsing or fading ink reuses one cached stamp.
        int[] r = smoothParts.get(smoothProbe.set(shape, side, t, sub, argb & 0xFFFFFF));
        if (r == null) {
            // At the SMOOTH_KEPT budget the whole cache is dropped at once, not trimmed one entry
            // at a time.
            if (smoothParts.size() >= SMOOTH_KEPT) smoothParts.clear();
            r = smoothPart(shape, side, t, sub, argb | 0xFF000000);
            // The lookup reuses the mutable smoothProbe. A fresh key is stored so that no key held
            // in the map is ever mutated afterwards.
            smoothParts.put(new SmoothKey().set(shape, side, t, sub, argb & 0xFFFFFF), r);
        }
        Smooth.emitRuns(d, r, r.length / 5, left, top, sub, argb >>> 24);
    }

    private int[] smoothPart(Shape shape, int side, int t, int sub, int argb) {
        // Coverage is measured on a grid SMOOTH_SS times finer than device pixels. fs is the node
        // side in device pixels, and fine is fs * 4 subsamples.
        int fs = side * sub;
        int ss = SMOOTH_SS;
        int fine = fs * ss;
        if (smoothAcc.length < fs * fs) smoothAcc = new float[fs * fs];
        float[] acc = smoothAcc;
        Arrays.fill(acc, 0, fs * fs, 0f);
        int ft = t * sub * ss;
        for (int row = 0; row < fine; row++) {
            int n = partRuns(shape, fine, ft, row, rowRuns);
            // Four consecutive fine rows add into the same device row, so a fully covered pixel
            // accumulates 4 rows * 4 columns = 16 units.
            int at = (row / ss) * fs;
            for (int i = 0; i < n; i++) {
                int a = rowRuns[2 * i], b = rowRuns[2 * i + 1];
                for (int c = a / ss; c * ss < b; c++)
                    acc[at + c] += Math.min(b, (c + 1) * ss) - Math.max(a, c * ss);
            }
        }
        smoothLayer.begin(fs, fs, sub, 6);
        // Dividing by ss * ss turns the 0..16 count into a 0..1 coverage fraction.
        float unit = 1f / (ss * ss);
        for (int cy = 0; cy < fs; cy++)
            for (int cx = 0; cx < fs; cx++) smoothLayer.cover(cx, cy, acc[cy * fs + cx] * unit);
        smoothLayer.paint(argb);
        int[] r = smoothLayer.copyRuns();
        smoothLayer.clear();
        return r;
    }

    /**
     * Row runs of a part: the full shape at {@code t == 0}; for {@code t > 0} the band between the
     * shape and the same shape shrunk by {@code t} on each side; for {@code t < 0} the upper half of
     * the shape minus the shape shifted down by {@code -t}.
     */
    private int partRuns(Shape shape, int side, int t, int row, int[] out) {
        // A band (t > 0) subtracts the same shape at side - 2t, sampled at row - t and shifted
        // right by t, so the two outlines are concentric. For example, side 20 and t 2 give an
        // inner side of 16, and row 5 reads inner row 3.
        if (t == 0) return shape.runs(side, row, out);
        int n = shape.runs(side, row, partA);
        int m;
        int shift;
        if (t > 0) {
            int inner = side - 2 * t;
            m = inner > 0 ? shape.runs(inner, row - t, innerRuns) : 0;
            shift = t;
        } else {
            // Only the upper half; the shifted copy is merged into one span so only the top edge remains.
            if (row >= side / 2) return 0;
            // Here t is negative, so row + t looks |t| rows up. The top |t| rows have no shifted
            // copy, so they keep the whole row, and what survives below them is the rim the
            // downward shift uncovers.
            m = row < -t ? 0 : shape.runs(side, row + t, innerRuns);
            if (m > 1) {
                // Merging the copy into one span from its first start to its last end leaves no
                // hole between runs. Otherwise the inner edges of a concave mask would also light
                // up.
                innerRuns[1] = innerRuns[2 * m - 1];
                m = 1;
            }
            shift = 0;
        }
        int k = 0;
        // Each outer run is cut by the inner runs in left-to-right order, which is the order
        // runs() emits them. The piece before each overlap is emitted, and the remainder carries
        // on to the next inner run.
        for (int i = 0; i < n; i++) {
            int a = partA[2 * i], b = partA[2 * i + 1];
            for (int j = 0; j < m && a < b; j++) {
                int c = innerRuns[2 * j] + shift, e = innerRuns[2 * j + 1] + shift;
                if (e <= a || c >= b) continue;
                // Pieces beyond the capacity of out are dropped, so a row holds at most out.length
                // / 2 pieces (8 with the 16-entry scratch).
                if (c > a && 2 * k + 1 < out.length) {
                    out[2 * k] = a;
                    out[2 * k + 1] = c;
                    k++;
                }
                a = Math.max(a, e);
            }
            if (a < b && 2 * k + 1 < out.length) {
                out[2 * k] = a;
                out[2 * k + 1] = b;
                k++;
            }
        }
        return k;
    }

    private void drawLabel(Draw d, Palette p, Node n) {
        if (n.label == null || n.label.isEmpty() || side(n) < DETAIL_PX) return;
        int side = side(n);
        int tw = d.width(n.label);
        int cx = Math.round(toScreenX(n.x));
        int ty = top(n, side) + side + 3;
        int lx = cx - tw / 2;
        d.fill(lx - 2, ty - 1, lx + tw + 2, ty + 9, Shapes.alpha(p.section() | 0xFF000000, 0xD0));
        d.text(n.label, lx, ty, p.text() | 0xFF000000);
    }

    // --- Interaction ---

    /**
     * Registers the callback fired when a node is selected by click or keyboard, or with null
     * when a click on empty canvas deselects.
     */
    @Incubating
    public NodeGraphComponent onSelect(Consumer<String> id) {
        this.onSelect = id;
        return this;
    }

    /** Registers the callback fired when a node is double-clicked or activated by Enter/Space. */
    @Incubating
    public NodeGraphComponent onActivate(Consumer<String> id) {
        this.onActivate = id;
        return this;
    }

    /** Registers the callback fired with the endpoint ids when a link (not a node) is clicked. */
    @Incubating
    public NodeGraphComponent onLinkClick(BiConsumer<String, String> fromTo) {
        this.onLinkClick = fromTo;
        return this;
    }

    /** Reports the hovered node id (or null) whenever it changes. */
    @Incubating
    public NodeGraphComponent onHover(Consumer<String> id) {
        this.onHover = id;
        return this;
    }

    /** Supplies tooltips for the hovered node, replacing the default card (label + state). */
    @Incubating
    public NodeGraphComponent tip(Function<String, Tip> tip) {
        this.tip = tip;
        return this;
    }

    // Hit-test scratch (reuses the fill-runs shape test; never allocates per call).
    private final int[] hitRuns = new int[16];

    /**
     * The topmost node under ({@code mx},{@code my}), hit against its shape rather than its box,
     * or null. Topmost is the last added.
     */
    @Incubating
    public String nodeAt(double mx, double my) {
        if (isOver(mx, my)) {
            settleView();
            if (overMini(mx, my)) return null; // the minimap answers for itself
            // This copy is walked from the end, so the last-added node, which is drawn last, wins.
            // Dots under DOT_PX cannot be hit.
            List<Node> all = new ArrayList<>(nodes.values());
            for (int i = all.size() - 1; i >= 0; i--) {
                Node n = all.get(i);
                int side = side(n);
                if (side < DOT_PX) continue;
                int left = left(n, side), top = top(n, side);
                // A cheap box test comes first, then the shape mask at the pixel floored from the
                // pointer.
                if (mx < left || mx >= left + side || my < top || my >= top + side) continue;
                if (n.shape == Shape.SQUARE
                        || n.shape.covers(side, (int) Math.floor(mx - left), (int) Math.floor(my - top), hitRuns))
                    return n.id;
            }
        }
        return null;
    }

    /**
     * The topmost link whose route passes within a few pixels of ({@code mx},{@code my}), or null.
     */
    @Incubating
    public Link linkAt(double mx, double my) {
        if (!isOver(mx, my)) return null;
        settleView();
        if (overMini(mx, my)) return null;
        for (int k = links.size() - 1; k >= 0; k--) {
            Link l = links.get(k);
            Node a = nodes.get(l.from), b = nodes.get(l.to);
            if (a == null || b == null) continue;
            // Uses the shared px and py. drawLinks routes every path again before reading them.
            int n = path(a, b, l.style != null ? l.style : linkStyle, px, py);
            // The hit tolerance is 3 px plus half the width. Width 2 gives 4 px.
            double reach = 3 + l.width / 2.0;
            for (int i = 0; i + 1 < n; i++)
                if (segment(mx, my, toScreenX(px[i]), toScreenY(py[i]),
                        toScreenX(px[i + 1]), toScreenY(py[i + 1])) <= reach)
                    return l;
        }
        return null;
    }

    private static double segment(double qx, double qy, double ax, double ay, double bx, double by) {
        double vx = bx - ax, vy = by - ay;
        double len = vx * vx + vy * vy;
        // The projection is clamped to the segment. A zero-length segment measures to its start.
        double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((qx - ax) * vx + (qy - ay) * vy) / len));
        double ex = ax + t * vx - qx, ey = ay + t * vy - qy;
        return Math.sqrt(ex * ex + ey * ey);
    }

    /** The hovered node's card: the custom tip if set, else its label and state. None while pressing. */
    @Override
    public Tip tipAt(double mx, double my) {
        // Holding suppresses the node card during a press or pan.
        String id = holding ? null : nodeAt(mx, my);
        if (id == null) return super.tipAt(mx, my);
        if (tip != null) return tip.apply(id);
        Node n = nodes.get(id);
        String title = n.label != null ? n.label : n.id;
        Tip.Builder card = Tip.card();
        if (n.icon != null) card.icon(n.icon);
        return card.title(title).badge(n.state.name()).build();
    }

    @Override
    protected boolean navigable() {
        return visible() && active() && !nodes.isEmpty();
    }

    @Override
    protected boolean drawFocus(Draw d, Theme t) {
        Node n = focusId == null ? null : nodes.get(focusId);
        if (n == null) return false;
        settleView();
        int side = side(n);
        // A circle gets a round ring. Other shapes get 2 px corners. The ring sits 2 px outside
        // the side.
        int r = n.shape == Shape.CIRCLE ? side / 2 + 2 : 2;
        d.scissor(x + 1, y + 1, x + w - 1, y + h - 1);
        Shapes.ring(d, left(n, side) - 2, top(n, side) - 2, side + 4, side + 4, r, t.palette().text() | 0xFF000000);
        d.endScissor();
        return true;
    }

    /** Activates the focused (else selected) node -- the keyboard double-click. */
    @Override
    protected boolean activate() {
        String id = focusId != null ? focusId : selected;
        if (id == null || onActivate == null) return false;
        click();
        onActivate.accept(id);
        return true;
    }

    // --- Pointer: click select, drag pans, wheel zooms ---

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Pressing records the start. Selection happens on release, so a press that turns into a
        // drag never selects.
        if (!visible() || !active() || button != 0 || !isOver(mx, my)) return false;
        settleView();
        if (overMini(mx, my)) {
            // A press on the minimap captures the pointer for the drag until release.
            miniHeld = true;
            miniPan(mx, my);
            return true;
        }
        holding = true;
        dragged = false;
        pressX = mx;
        pressY = my;
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (miniHeld) {
            miniLayout();
            // The pointer is clamped into the map, so a drag that wanders out keeps panning along
            // the edge.
            miniPan(
                    Math.max(mmX, Math.min(mmX + mmW - 1, mx)), Math.max(mmY, Math.min(mmY + mmH - 1, my)));
            return true;
        }
        if (!holding) return false;
        // The drag starts after 3 px of Manhattan movement. Below that, the release still counts
        // as a click.
        if (!dragged && (Math.abs(mx - pressX) + Math.abs(my - pressY)) >= DRAG_START) dragged = true;
        if (dragged) {
            settleView(); // fold pending changes so the pan starts from the shown view
            // Drag deltas are converted to graph units. Moving 10 px right at zoom 2 moves the
            // centre 5 units left.
            jumpTo(z, cx - (float) (dx / z), cy - (float) (dy / z));
        }
        return true;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (miniHeld) {
            miniHeld = false;
            return true;
        }
        if (!holding) return false;
        holding = false;
        if (!dragged && visible() && active() && isOver(mx, my)) {
            String id = nodeAt(mx, my);
            if (id == null) {
                // A click that missed every node may still have hit a link.
                Link l = linkAt(mx, my);
                if (l != null) {
                    if (onLinkClick != null) {
                        click();
                        onLinkClick.accept(l.from, l.to);
                    }
                    return true;
                }
                // Deselect fires onSelect(null) only when something was selected.
                if (selected != null) pick(null); // click empty canvas deselects
                return true;
            }
            long now = clock().getAsLong();
            // A double click means the same node within 300 ms. The id is then cleared so a third
            // click starts a new pair.
            boolean twice = id.equals(lastClickId) && (now - lastClickAt) <= DOUBLE_CLICK_MS;
            lastClickId = twice ? null : id;
            lastClickAt = now;
            focusId = id; // a click moves the keyboard focus too
            pick(id);
            if (twice && onActivate != null) onActivate.accept(id);
            return true;
        }
        dragged = false;
        return true;
    }

    /**
     * onSelect fires even when the id is already the selection.
     */
    private void pick(String id) {
        selected = id;
        if (onSelect != null) {
            click();
            onSelect.accept(id);
        }
    }

    /**
     * Wheel zoom by one step of the zoom ladder, keeping the graph point under the cursor in
     * place. Not consumed at a zoom limit.
     */
    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        if (!visible() || !active() || !isOver(mx, my) || amount == 0) return false;
        float z = zoom();
        float target = step(z, amount > 0 ? 1 : -1);
        // At a zoom limit the scroll goes unconsumed, so it can reach other handlers.
        if (target == z) return false;
        zoomAt(mx, my, target);
        return true;
    }

    /**
     * Arrows move the focus along the graph (shift+arrows pan), Home returns to the fitted view,
     * Enter/Space activates the focused node. Other keys are not consumed.
     */
    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        if (!visible() || !active() || !keyboardOn() || nodes.isEmpty()) return false;
        // view() reads the ease target, so repeated presses during a glide build on the
        // destination.
        View v = view();
        if (shift) { // shift+arrows: pan without moving focus
            // One step moves a quarter of the view. w 200 at zoom 2 pans 25 graph units.
            float sx = w * PAN_STEP / v.zoom(), sy = h * PAN_STEP / v.zoom();
            switch (key) {
                case LEFT -> glideTo(v.zoom(), v.x() - sx, v.y());
                case RIGHT -> glideTo(v.zoom(), v.x() + sx, v.y());
                case UP -> glideTo(v.zoom(), v.x(), v.y() - sy);
                case DOWN -> glideTo(v.zoom(), v.x(), v.y() + sy);
                default -> {
                    return false;
                }
            }
            return true;
        }
        switch (key) {
            case LEFT -> travel(-1, 0);
            case RIGHT -> travel(1, 0);
            case UP -> travel(0, -1);
            case DOWN -> travel(0, 1);
            case HOME -> home(); // fit-to-view
            case ENTER, SPACE -> {
                enterFocus(); // land on a real node, then act on it
                return activate();
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * Typed keys: +/= and - step the zoom about the centre, 0 returns home, [ and ] follow links
     * back to their sources and on to their targets. Other characters are not consumed.
     */
    @Override
    public boolean charTyped(int codePoint) {
        if (!visible() || !active() || !keyboardOn() || nodes.isEmpty()) return false;
        switch (codePoint) {
            case '+', '=' -> zoomAt(x + w / 2.0, y + h / 2.0, step(zoom(), 1));
            case '-' -> zoomAt(x + w / 2.0, y + h / 2.0, step(zoom(), -1));
            case '0' -> home();
            case '[' -> follow(true);
            case ']' -> follow(false);
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Establishes a focus node from the selection, else the one nearest the camera centre. */
    private void enterFocus() {
        // A valid focus is kept. Otherwise the selection is used, else the node nearest the camera
        // centre, and ties go to the earlier-added node.
        if (focusId != null && nodes.containsKey(focusId)) return;
        if (selected != null && nodes.containsKey(selected)) {
            focusId = selected;
            return;
        }
        settleView();
        double best = Double.MAX_VALUE;
        for (Node n : nodes.values()) {
            double d = (n.x - cx) * (n.x - cx) + (n.y - cy) * (n.y - cy);
            if (d < best) {
                best = d;
                focusId = n.id;
            }
        }
    }

    /**
     * Moves the focus to the nearest node within 45 degrees of the pressed direction, counting
     * linked neighbours at half distance.
     */
    void travel(int dx, int dy) {
        // A removed focus node is dropped so that enterFocus chooses again.
        if (focusId != null && !nodes.containsKey(focusId)) focusId = null; // stale (removed)
        enterFocus();
        Node f = nodes.get(focusId), best = null;
        double score = Double.MAX_VALUE;
        for (Node n : nodes.values()) {
            if (n == f) continue;
            // ax is the distance along the pressed axis and across is the distance off it. across
            // > ax rejects anything beyond 45 degrees. Pressing right, (+10,+8) is kept and
            // (+10,+12) is not.
            double ax = (n.x - f.x) * dx + (n.y - f.y) * dy;
            double across = Math.abs((n.x - f.x) * dy - (n.y - f.y) * dx);
            if (ax <= 0 || across > ax) continue; // not meaningfully that way
            double dist = Math.hypot(n.x - f.x, n.y - f.y);
            // A linked node at 30 scores 15 and beats an unlinked one at 20.
            if (linked(f.id, n.id)) dist /= 2; // a graph neighbour beats free space
            if (dist < score) {
                score = dist;
                best = n;
            }
        }
        if (best != null) moveTo(best.id);
    }

    /** Whether a link runs either way between the two. */
    private boolean linked(String a, String b) {
        for (Link l : links)
            if ((l.from.equals(a) && l.to.equals(b)) || (l.from.equals(b) && l.to.equals(a))) return true;
        return false;
    }

    /**
     * Moves the focus along a link back to a source ({@code back}) or on to a target. Pressing the
     * same key again from the node just reached cycles through the other links of the node it
     * came from.
     */
    void follow(boolean back) {
        // Follow keeps a small state machine. If the focus still sits on followTo and the same key
        // is pressed again, it cycles from followFrom to that node's next link. If the other key
        // is pressed, it starts at the link leading back to followFrom. Otherwise it starts fresh
        // from the focused node.
        enterFocus();
        String from = focusId;
        int start = 0;
        if (followTo != null && followTo.equals(focusId) && followFrom != null && followBack == back) {
            from = followFrom;
            start = followIndex + 1;
        }
        List<String> found = candidates(from, back);
        if (found.isEmpty()) return;
        // On a direction reversal the candidates are taken from the current node, and the walk
        // starts at the node just left. So ] then [ returns to where ] came from. When followFrom
        // is not among them, indexOf gives -1 and the walk starts at 0.
        if (from.equals(focusId) && followTo != null && followTo.equals(focusId) && followBack != back) {
            int i = found.indexOf(followFrom);
            start = Math.max(0, i); // reversing direction starts at the node just left
        }
        // With a single sibling, cycling would only land on the node already focused, so the walk
        // continues onward from it.
        if (found.size() == 1 && start > 0) { // nothing else to cycle to: continue from here instead
            from = focusId;
            found = candidates(from, back);
            if (found.isEmpty()) return;
            start = 0;
        }
        // The modulo wraps the cycle. For example, with three candidates and followIndex 2, the
        // next press picks index 0.
        int i = start % found.size();
        followFrom = from;
        followBack = back;
        followIndex = i;
        followTo = found.get(i);
        moveTo(followTo);
    }

    /** The other ends of {@code id}'s links, heading forward or back, in link order. */
    private List<String> candidates(String id, boolean back) {
        List<String> found = new ArrayList<>();
        for (Link l : links) if (back ? l.to.equals(id) : l.from.equals(id)) found.add(back ? l.from : l.to);
        return found;
    }

    /** Moves focus and selection to a node, gliding to it when it is not fully on screen. */
    private void moveTo(String id) {
        Node n = id == null ? null : nodes.get(id);
        if (n == null) return;
        focusId = id;
        pick(id); // the focus and the selection are the same act by keyboard
        int side = side(n), left = left(n, side), top = top(n, side);
        // A glide happens only when part of the node is off-screen, and the zoom is kept.
        if (left < x || top < y || left + side > x + w || top + side > y + h)
            glideTo(zoom(), n.x, n.y);
    }
}
