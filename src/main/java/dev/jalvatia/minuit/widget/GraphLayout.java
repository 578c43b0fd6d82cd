package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An automatic arrangement for a directed graph.
 *
 * <p>You give it boxes and the links between them. It cuts the cycles first, puts each box in
 * a layer, orders the layers with barycenter sweeps and crossing-reducing swaps, and places the
 * centers. Only options are direction and spacing.
 *
 * <p>{@link #layered} lays the layers out one after another in a direction; {@link #radial}
 * puts them on rings around a center. Hand-placed boxes keep their position and the rest are
 * fitted around them.
 */
@Incubating
public final class GraphLayout {

    /** The reading direction: chains run that way. */
    public enum Direction { RIGHT, DOWN, LEFT, UP }

    private final Direction way; // reading direction
    private final int gapAcross; // breathing room between boxes
    private final int gapAlong;
    private final boolean radial;

    private GraphLayout(Direction way, int gapAcross, int gapAlong, boolean radial) {
        // A null direction falls back to RIGHT, so put() always has one of the four cases to take.
        this.way = way == null ? Direction.RIGHT : way;
        this.radial = radial;
        // Negative gaps are clamped to zero, so the spacing sums below never shrink a cell below
        // its box size.
        this.gapAcross = Math.max(0, gapAcross);
        this.gapAlong = Math.max(0, gapAlong);
    }

    /** Layers advance in the given direction. */
    public static GraphLayout layered(Direction way, int gapAcross, int gapAlong) {
        return new GraphLayout(way, gapAcross, gapAlong, false);
    }

    /** From the center outward: each layer on a ring further out. */
    public static GraphLayout radial(int gapAcross, int gapAlong) {
        return new GraphLayout(Direction.RIGHT, gapAcross, gapAlong, true);
    }

    /** A node to place: id, size, and possibly a hand-placed position. */
    static final class Item {
        final String id;
        float x;
        float y; // NaN if none
        final int size;
        int layer;
        float order; // site within the layer, as a real number
        int ring; // radial: the ring this lands on
        float lo, hi; // radial: the arc it owns

        Item(String id, float x, float y, int size) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.size = size;
        }

        /**
         * Only a box with both coordinates set counts as hand-placed; a single NaN makes the whole
         * box free.
         */
        boolean fixed() {
            return !Float.isNaN(x) && !Float.isNaN(y);
        }
    }

    /**
     * Places: layers, then writes the positions into the same items and returns them grouped
     * by layer. Breaks a cycle it meets by dropping one link (recorded in {@code brokenLinks}
     * if given) and logging.
     */
    List<List<Item>> place(List<Item> items, List<String[]> links, List<String[]> brokenLinks) {
        // Insertion order drives the cycle walk, the layering and the initial order, so the same
        // input always gives the same layout. A repeated id keeps its first slot but the later
        // item replaces it.
        Map<String, Item> byId = new LinkedHashMap<>();
        for (Item it : items) {
            byId.put(it.id, it);
        }
        Map<String, List<String>> out = new HashMap<>();
        for (String id : byId.keySet()) {
            out.put(id, new ArrayList<String>());
        }
        for (String[] l : links) {
            // Links to unknown ids and self-links are skipped without being logged or recorded in
            // brokenLinks.
            if (byId.containsKey(l[0]) && byId.containsKey(l[1]) && !l[0].equals(l[1])) {
                out.get(l[0]).add(l[1]);
            }
        }
        // Cycles must be cut before layering: a node on a cycle never reaches zero in-degree and
        // would keep layer 0.
        dropBackEdges(byId, out, brokenLinks);
        layer(byId, out);
        int depth = 0;
        for (Item it : byId.values()) {
            // With no items the depth stays 0 and the result is an empty list.
            depth = Math.max(depth, it.layer + 1);
        }
        List<List<Item>> layers = new ArrayList<>();
        for (int i = 0; i < depth; i++) {
            layers.add(new ArrayList<Item>());
        }
        for (Item it : byId.values()) {
            layers.get(it.layer).add(it);
        }
        // Built after the back edges are dropped, so a broken link plays no part in barycenters or
        // radial parents.
        Map<String, List<String>> in = new HashMap<>();
        for (String id : byId.keySet()) {
            in.put(id, new ArrayList<String>());
        }
        for (Map.Entry<String, List<String>> e : out.entrySet()) {
            for (String to : e.getValue()) {
                in.get(to).add(e.getKey());
            }
        }
        // The radial path skips ordering and leaves each layer in insertion order.
        if (radial) {
            rings(byId, out, in);
            return layers;
        }
        order(layers, out, in, byId);
        position(layers);
        return layers;
    }

    // --- radial: root at the center, children fan out ---

    /**
     * Root at the center, each ring another hop out, a parent over all its children.
     *
     * <p>Each node owns an arc sized by the leaves under it. A node with several parents is
     * centered on the mean direction of theirs and gets the narrowest of their arcs.
     */
    private void rings(Map<String, Item> byId, Map<String, List<String>> out,
                       Map<String, List<String>> in) {
        Map<String, List<Item>> kids = new HashMap<>(); // one parent: the tree of roots
        List<Item> roots = new ArrayList<>();
        List<Item> joins = new ArrayList<>(); // several parents
        for (Item it : byId.values()) {
            kids.put(it.id, new ArrayList<Item>());
        }
        for (Item it : byId.values()) {
            List<String> from = in.get(it.id);
            if (from.isEmpty()) {
                roots.add(it);
            } else if (from.size() == 1) {
                kids.get(from.get(0)).add(it);
            } else {
                joins.add(it);
            }
        }
        // A node wants arc wide enough for what hangs under it: leaves count, chains don't.
        Map<String, Integer> leaves = new HashMap<>();
        int total = 0;
        for (Item r : roots) {
            total += leaves(r, kids, leaves);
        }
        // Several roots leave the center empty and start on the first ring.
        int shift = roots.size() > 1 ? 1 : 0;
        float at = (float) (-Math.PI / 2); // first arc at the top
        // Each leaf gets an equal share of the circle. For example, roots with 1, 2 and 1 leaves
        // give total 4 and unit π/2, so the arcs are π/2, π and π/2, starting at the top. The max
        // guards the empty graph.
        float unit = (float) (2 * Math.PI / Math.max(1, total));
        for (Item r : roots) {
            float w = unit * leaves.get(r.id);
            sectors(r, at, at + w, shift, kids, leaves);
            at += w;
        }
        // A join takes its parents' middle; a subtree under it keeps the arc it owns.
        joins.sort((p, q) -> Integer.compare(p.layer, q.layer)); // parents first
        for (Item j : joins) {
            double sx = 0, sy = 0;
            float w = Float.MAX_VALUE;
            for (String id : in.get(j.id)) {
                Item p = byId.get(id);
                double a = (p.lo + p.hi) / 2;
                sx += Math.cos(a);
                sy += Math.sin(a);
                w = Math.min(w, p.hi - p.lo);
            }
            // Parents in opposite directions sum to almost nothing, and atan2 of that would give
            // an arbitrary angle.
            if (Math.hypot(sx, sy) < 1e-4) {
                // Parents' directions cancel out: fall back on the first two.
                Item p = byId.get(in.get(j.id).get(0));
                Item q = byId.get(in.get(j.id).get(1));
                sx = Math.cos((p.lo + p.hi) / 2) + Math.cos((q.lo + q.hi) / 2);
                sy = Math.sin((p.lo + p.hi) / 2) + Math.sin((q.lo + q.hi) / 2);
            }
            float mean = (float) Math.atan2(sy, sx);
            // A join is nobody's child, so the root pass never counted its leaves; sectors() reads
            // that count.
            leaves(j, kids, leaves); // a join's subtree wants space too
            sectors(j, mean - w / 2, mean + w / 2, shift, kids, leaves);
        }
        int deepest = 0;
        int biggest = 1; // the widest box: ring spacing cleared by this is clear of all
        for (Item it : byId.values()) {
            deepest = Math.max(deepest, it.ring);
            biggest = Math.max(biggest, it.size);
        }
        // Each ring out far enough that its own boxes fit their arcs, and never closer than
        // the ring inside it plus the widest box.
        float[] radius = new float[deepest + 1];
        for (Item it : byId.values()) {
            float w = it.hi - it.lo;
            // The ring radius must give the arc at least one box plus a gap of length. For
            // example, size 40, gap 10 and an arc of 0.5 rad need radius 100. Arcs of π or wider
            // give no bound.
            if (it.ring > 0 && w < Math.PI && !joins.contains(it)) {
                // Joins sit at their parents' midline: not held to the ring's fit.
                radius[it.ring] = Math.max(radius[it.ring],
                        (it.size + gapAcross) / w);
            }
        }
        for (int k = 1; k <= deepest; k++) {
            // This keeps rings strictly outward. For example, with biggest 40 and gapAlong 20,
            // ring 1 sits at least 60 from the center.
            radius[k] = Math.max(radius[k], radius[k - 1] + biggest + gapAlong);
        }
        // Fixed boxes first; then the free ones, joins last, each stepped along its ring
        // until it is clear of those already placed.
        List<Item> done = new ArrayList<>();
        List<Item> free = new ArrayList<>();
        for (Item it : byId.values()) {
            (it.fixed() ? done : free).add(it);
        }
        // List.sort is stable, so non-joins come first and each group keeps its map order.
        free.sort((p, q) -> Boolean.compare(joins.contains(p), joins.contains(q)));
        for (Item it : free) {
            float r = radius[it.ring];
            double mid = (it.lo + it.hi) / 2;
            // This is the angle one box plus a gap covers at this radius.
            double step = r > 0 ? (double) (it.size + gapAcross) / r : 0;
            // If no spot is clear after 2000 tries, the box keeps the last one tried and is still
            // counted as placed.
            for (int k = 0; k < 2000; k++) {
                // The offsets run 0, 1, -1, 2, -2, …, trying alternately on either side of the arc
                // middle.
                int n = (k + 1) / 2 * (k % 2 == 1 ? 1 : -1);
                if (r > 0) {
                    it.x = (float) (r * Math.cos(mid + n * step));
                    it.y = (float) (r * Math.sin(mid + n * step));
                } else {
                    it.x = Math.abs(n) * (it.size + gapAcross);
                    it.y = 0;
                }
                if (!meets(it, done)) {
                    break;
                }
            }
            done.add(it);
        }
    }

    /**
     * A leaf counts 1, and a node counts the sum over its children. A chain of single children
     * therefore counts 1, no matter how long it is.
     */
    private static int leaves(Item it, Map<String, List<Item>> kids,
                              Map<String, Integer> leaves) {
        int n = 0;
        for (Item k : kids.get(it.id)) {
            n += leaves(k, kids, leaves);
        }
        n = Math.max(1, n);
        leaves.put(it.id, n);
        return n;
    }

    private static void sectors(Item it, float lo, float hi, int shift,
                                Map<String, List<Item>> kids, Map<String, Integer> leaves) {
        it.lo = lo;
        it.hi = hi;
        it.ring = it.layer + shift;
        // Children get adjacent slices of the parent arc, each in proportion to its leaf count.
        float unit = (hi - lo) / leaves.get(it.id);
        float at = lo;
        for (Item k : kids.get(it.id)) {
            float w = unit * leaves.get(k.id);
            sectors(k, at, at + w, shift, kids, leaves);
            at += w;
        }
    }

    /**
     * Finds the back edges, links closing a cycle, with a depth-first walk: a link into a
     * node still being walked is a back edge. Drops them from {@code out} and adds each to
     * {@code broken} as {from, to}.
     */
    private static void dropBackEdges(Map<String, Item> byId, Map<String, List<String>> out,
                                      List<String[]> broken) {
        Map<String, Integer> mark = new HashMap<>(); // 1 walking, 2 done
        for (String root : byId.keySet()) {
            if (mark.containsKey(root)) {
                continue;
            }
            // The walk uses an explicit stack with a next-link index per node instead of
            // recursion, so a long chain cannot exhaust the call stack.
            List<String> stack = new ArrayList<>();
            List<Integer> next = new ArrayList<>();
            stack.add(root);
            next.add(0);
            mark.put(root, 1);
            while (!stack.isEmpty()) {
                int top = stack.size() - 1;
                String at = stack.get(top);
                List<String> outs = out.get(at);
                int k = next.get(top);
                if (k >= outs.size()) {
                    mark.put(at, 2);
                    stack.remove(top);
                    next.remove(top);
                    continue;
                }
                next.set(top, k + 1);
                String to = outs.get(k);
                Integer m = mark.get(to);
                if (m == null) {
                    mark.put(to, 1);
                    stack.add(to);
                    next.add(0);
                } else if (m == 1) {
                    // This removes the link from the caller's out lists, so layering and ordering
                    // never see it.
                    outs.remove(k);
                    next.set(top, k); // step back: the next link slid into this slot
                    if (broken != null) {
                        broken.add(new String[]{at, to});
                    }
                    System.err.println("[minuit] graph layout: link " + at + " -> " + to
                            + " closes a cycle, laid out as if absent");
                }
            }
        }
    }

    // --- layering: Kahn's algorithm: a node sits one layer past the deepest of its sources ---
    private static void layer(Map<String, Item> byId, Map<String, List<String>> out) {
        Map<String, Integer> indeg = new HashMap<>();
        for (String id : byId.keySet()) {
            indeg.put(id, 0);
        }
        for (List<String> tos : out.values()) {
            for (String to : tos) {
                indeg.merge(to, 1, Integer::sum);
            }
        }
        List<String> ready = new ArrayList<>();
        for (String id : byId.keySet()) {
            // Layers are reset so a value left over from an earlier call cannot raise a node. The
            // longest path wins: with a→b, a→c and b→c, c lands on layer 2.
            byId.get(id).layer = 0;
            if (indeg.get(id) == 0) {
                ready.add(id);
            }
        }
        // The ready list grows while it is read, so it works as a queue. After the cycles are cut,
        // every node gets in.
        for (int i = 0; i < ready.size(); i++) {
            Item at = byId.get(ready.get(i));
            for (String to : out.get(at.id)) {
                Item t = byId.get(to);
                t.layer = Math.max(t.layer, at.layer + 1);
                if (indeg.merge(to, -1, Integer::sum) == 0) {
                    ready.add(to);
                }
            }
        }
    }

    // --- ordering: barycenter sweeps for crossings, then improving pair swaps; the result
    //     is never worse than the swept order ---
    private static void order(List<List<Item>> layers, Map<String, List<String>> out,
                              Map<String, List<String>> in, Map<String, Item> byId) {
        renumberAll(layers);
        // Each sweep sorts downward by sources (in) and then upward by targets (out).
        for (int sweep = 0; sweep < 2; sweep++) {
            for (int i = 1; i < layers.size(); i++) {
                byBarycentre(layers.get(i), in, byId);
            }
            for (int i = layers.size() - 2; i >= 0; i--) {
                byBarycentre(layers.get(i), out, byId);
            }
        }
        boolean better = true;
        // A swap stays only if it strictly lowers crossings, so ties cannot flip back and forth.
        // The loop stops after a pass with no gain, or after 20 passes.
        for (int pass = 0; better && pass < 20; pass++) {
            better = false;
            for (int i = 0; i < layers.size(); i++) {
                List<Item> row = layers.get(i);
                for (int j = 0; j + 1 < row.size(); j++) {
                    // Only the links on either side of layer i change when two of its boxes swap.
                    int before = crossingsAround(layers, i, out, byId);
                    Collections.swap(row, j, j + 1);
                    renumber(row);
                    if (crossingsAround(layers, i, out, byId) < before) {
                        better = true;
                    } else {
                        Collections.swap(row, j, j + 1);
                        renumber(row);
                    }
                }
            }
        }
    }

    private static void renumberAll(List<List<Item>> layers) {
        for (List<Item> row : layers) {
            renumber(row);
        }
    }

    private static void renumber(List<Item> row) {
        for (int j = 0; j < row.size(); j++) {
            row.get(j).order = j;
        }
    }

    private static void byBarycentre(List<Item> row, Map<String, List<String>> links,
                                     Map<String, Item> byId) {
        Map<Item, Float> key = new HashMap<>();
        for (Item it : row) {
            List<String> near = links.get(it.id);
            if (near.isEmpty()) {
                key.put(it, it.order); // no neighbours there: keep where it stands
                continue;
            }
            float sum = 0;
            for (String id : near) {
                sum += byId.get(id).order;
            }
            key.put(it, sum / near.size());
        }
        // Equal keys keep their current relative order.
        row.sort((a, b) -> {
            int c = Float.compare(key.get(a), key.get(b));
            return c != 0 ? c : Float.compare(a.order, b.order);
        });
        renumber(row);
    }

    /** Crossings counted where they happen: only the links on either side of the layer. */
    private static int crossingsAround(List<List<Item>> layers, int i,
                                       Map<String, List<String>> out, Map<String, Item> byId) {
        int n = 0;
        if (i > 0) {
            n += crossings(layers.get(i - 1), out, byId);
        }
        if (i + 1 < layers.size()) {
            n += crossings(layers.get(i), out, byId);
        }
        return n;
    }

    /** Crossings between a layer and the next one. */
    static int crossings(List<Item> row, Map<String, List<String>> out, Map<String, Item> byId) {
        List<float[]> ends = new ArrayList<>();
        for (Item a : row) {
            for (String to : out.get(a.id)) {
                Item b = byId.get(to);
                // Only links spanning exactly one layer are counted; longer ones are ignored.
                if (b.layer == a.layer + 1) {
                    ends.add(new float[]{a.order, b.order});
                }
            }
        }
        int n = 0;
        for (int p = 0; p < ends.size(); p++) {
            for (int q = p + 1; q < ends.size(); q++) {
                float[] e = ends.get(p);
                float[] f = ends.get(q);
                // Two links cross when their ends are in opposite order on the two layers. A
                // shared end gives 0 and is not counted. For example, (0,1) and (1,0) give -1.
                if ((e[0] - f[0]) * (e[1] - f[1]) < 0) {
                    n++;
                }
            }
        }
        return n;
    }

    // --- coordinates: layer centers advance along; each layer centered across ---
    private void position(List<List<Item>> layers) {
        int biggest = 1; // the pitch between layers has to hold the biggest box
        for (List<Item> row : layers) {
            for (Item it : row) {
                biggest = Math.max(biggest, it.size);
            }
        }
        float pitch = biggest + gapAlong;
        List<Item> done = new ArrayList<>(); // boxes already placed
        for (List<Item> row : layers) {
            // Hand-placed boxes from every layer are collected first, so free boxes avoid all of
            // them.
            for (Item it : row) {
                if (it.fixed()) {
                    done.add(it);
                }
            }
        }
        for (int i = 0; i < layers.size(); i++) {
            List<Item> row = layers.get(i);
            // n boxes have n-1 gaps. For example, sizes 20 and 30 with gap 10 give a span of 60,
            // centers at -20 and 15.
            float span = -gapAcross;
            for (Item it : row) {
                span += it.size + gapAcross;
            }
            float at = -span / 2; // the layer, centered on the axis
            for (Item it : row) {
                float along = i * pitch;
                float across = at + it.size / 2f;
                // The cursor advances past fixed boxes too, so the free boxes keep their own
                // slots.
                at += it.size + gapAcross; // next start: this size's cell, not a fraction of it
                if (it.fixed()) {
                    continue;
                }
                put(it, along, across);
                // A clash pushes the box one cell across, always in the positive direction, for at
                // most 1000 steps.
                for (int guard = 0; guard < 1000 && meets(it, done); guard++) {
                    across += it.size + gapAcross;
                    put(it, along, across);
                }
                done.add(it);
            }
        }
    }

    /** Sets the center of {@code it} from its position along and across the reading direction. */
    private void put(Item it, float along, float across) {
        switch (way) {
            case RIGHT -> { it.x = along; it.y = across; }
            case DOWN -> { it.x = across; it.y = along; }
            // LEFT and UP mirror the along axis only; across keeps its sign.
            case LEFT -> { it.x = -along; it.y = across; }
            case UP -> { it.x = across; it.y = -along; }
            default -> {}
        }
    }

    private boolean meets(Item it, List<Item> others) {
        for (Item o : others) {
            // Boxes are squares of side size, and they clash only when they are closer than reach
            // on both axes. For example, sizes 40 and 20 with gap 10 give a reach of 35.
            float reach = (it.size + o.size) / 2f + gapAcross / 2f; // center to center needed
            if (Math.abs(it.x - o.x) < reach && Math.abs(it.y - o.y) < reach) {
                return true;
            }
        }
        return false;
    }
}
