package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.client.WorldBubbles;
import dev.jalvatia.minuit.client.WorldTags;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.internal.port.CameraPose;
import dev.jalvatia.minuit.internal.port.Speaker;
import dev.jalvatia.minuit.internal.port.WorldView;
import dev.jalvatia.minuit.widget.BaseComponent;
import dev.jalvatia.minuit.widget.Bubble;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-frame drawing of the world bubbles (each speaker's stack, projected from the head to a
 * GUI pixel) followed by the world name tags. Per-speaker wrap and box caches, plus the frame
 * list, are kept across frames.
 */
public final class BubbleFrame {

    private static final double NAME_TAG_TOP = 0.85; // height above the bounding box where a name tag sits

    /** The height above a speaker's feet that its bubbles anchor on. */
    static double mouthHeight(Speaker speaker) {
        double mouth = speaker.eyeHeight() * 1.3; // a touch above the eyes
        if (!speaker.camera() && (speaker.player() || speaker.showsName())) {
            return Math.max(mouth, speaker.bbHeight() + NAME_TAG_TOP); // never buried inside the nametag
        }
        return mouth;
    }

    /** World-anchored bubbles shrink with distance but stay between 0.6x and 2x. */
    static float bubbleScale(double distance) {
        // Distance 4 gives 2.0 and distance 8 gives 1.0. Distance 20 would give 0.4, clamped to
        // 0.6. The 0.001 floor keeps distance 0 from dividing by zero.
        return (float) Maths.clamp(8.0 / Math.max(distance, 0.001), 0.6, 2.0);
    }

    /** A speaker's cached wrap and box: rebuilt only when the anchor moves or the stack is replaced. */
    private static final class Shown {
        List<WorldBubbles.Said> stack;   // identity check: a different list means fresh buffers
        List<String>[] lines;            // wrapped lines per slot (wrapping is the costly part)
        Box[] boxes;                     // laid-out box per slot
        int[] lifts;                     // the stack lift each box was built for
        /**
         * MIN_VALUE never matches a real anchor, so the first drawStack after use() always counts
         * as moved.
         */
        int anchorX = Integer.MIN_VALUE; // the geometry the boxes were built for, rebuilt when it moves
        int anchorY, screenW, screenH;
        double x, y, z, distance;        // this frame's projection anchor, the sort key too

        void use(List<WorldBubbles.Said> stack) {
            if (this.stack == stack) return;
            this.stack = stack;
            // A generic array can't be created directly, so this is a raw array holding one wrap
            // slot per bubble.
            lines = new List[stack.size()];
            boxes = new Box[stack.size()];
            lifts = new int[stack.size()];
            anchorX = Integer.MIN_VALUE; // fresh buffers: rebuild on the next drawStack
        }
    }

    private static final Map<Integer, Shown> CACHE = new HashMap<>();
    private static final List<Shown> SHOWN = new ArrayList<>(); // frame scratch, cleared after each draw
    /**
     * The negated distance sorts the largest distance first.
     */
    private static final Comparator<Shown> FAR_FIRST = Comparator.comparingDouble(entry -> -entry.distance);

    private BubbleFrame() {}

    /** Every world-anchored frame: the bubbles, then the name tags. */
    public static void draw(Draw d, WorldView view, float partial) {
        drawBubbles(d, view, partial);
        WorldTags.draw(d, view, partial);
    }

    /** Draws every speaker's chat bubbles, each anchored to its head and scaled by distance. */
    private static void drawBubbles(Draw d, WorldView view, float partial) {
        if (WorldBubbles.quiet()) return;
        if (!view.inWorld()) { WorldBubbles.clearAll(); return; }
        CameraPose camera = view.camera(partial);
        long now = System.currentTimeMillis();
        Map<Integer, List<WorldBubbles.Said>> stacks = WorldBubbles.stacks();
        for (List<WorldBubbles.Said> stack : stacks.values()) for (WorldBubbles.Said said : stack) {
            // Ages are counted in 50 ms ticks: a bubble started 3000 ms ago is 60 ticks old, and
            // it is dropped once its life is reached.
            if ((now - said.startMillis()) / 50f >= said.lifeTicks()) WorldBubbles.drop(said);
        }
        // Caches whose speaker no longer has a stack are released here, so the map does not grow
        // with every speaker ever heard.
        CACHE.keySet().removeIf(id -> !stacks.containsKey(id)); // drop caches for cleared speakers
        List<Shown> shown = SHOWN;
        shown.clear();
        for (Map.Entry<Integer, List<WorldBubbles.Said>> e : stacks.entrySet()) {
            Speaker speaker = view.speaker(e.getKey(), partial);
            if (speaker == null || !speaker.alive()) { WorldBubbles.clear(e.getKey()); CACHE.remove(e.getKey()); continue; } // gone: drop the stack and release the buffers
            if (speaker.camera() && view.firstPerson()) continue; // the camera's own bubbles would cover the crosshair
            double headY = speaker.y() + mouthHeight(speaker);
            double dx = speaker.x() - camera.x(), dy = headY - camera.y(), dz = speaker.z() - camera.z();
            Shown entry = CACHE.computeIfAbsent(e.getKey(), id -> new Shown());
            entry.use(e.getValue()); // sync first: a stack swap rebuilds the buffers, then assign anchors
            entry.x = speaker.x(); entry.y = headY; entry.z = speaker.z(); entry.distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            shown.add(entry);
        }
        shown.sort(FAR_FIRST); // far speakers paint first, so near ones draw over them
        // A floor of 1 keeps the divisions below from dividing by zero.
        int guiScale = Math.max(1, view.guiScale());
        boolean still = BaseComponent.reducedMotion();
        for (Shown entry : shown) {
            double[] ndc = view.project(entry.x, entry.y, entry.z);
            if (ndc[2] > 1 || Math.abs(ndc[0]) > 1.1 || Math.abs(ndc[1]) > 1.1) continue; // behind us / far off-screen
            // Snap to a whole multiple of the GUI scale so text stays pixel-aligned
            float scale = (float) Math.max(1, Math.round(bubbleScale(entry.distance) * guiScale)) / guiScale;
            // Positions are divided by scale because they are drawn inside push(scale). NDC x 0
            // lands at the centre of the scaled width.
            int x = (int) Math.round((ndc[0] + 1) / 2 * camera.guiWidth() / scale);
            int y = (int) Math.round((1 - ndc[1]) / 2 * camera.guiHeight() / scale);
            d.push(0, 0, scale);
            // Screen size is passed in scaled units too, so the box edges are placed against the
            // same coordinate space.
            drawStack(d, entry, x, y, (int) (camera.guiWidth() / scale), (int) (camera.guiHeight() / scale), now, still);
            d.pop();
        }
        shown.clear();
    }

    /**
     * Lays out and draws one speaker's bubble stack, newest at {@code x},{@code y} and each
     * older message lifted above it.
     */
    public static void drawStack(Draw d, List<WorldBubbles.Said> stack, int x, int y, int screenW, int screenH, long now, boolean still) {
        Shown entry = new Shown(); // one-off callers build and discard their own buffers
        entry.use(stack);
        drawStack(d, entry, x, y, screenW, screenH, now, still);
    }

    /** The cached-buffer body of {@link #drawStack}, shared with {@code drawBubbles}. */
    private static void drawStack(Draw d, Shown entry, int x, int y, int screenW, int screenH, long now, boolean still) {
        List<WorldBubbles.Said> stack = entry.stack;
        // A change in screen size also counts as a move, since the boxes are laid out against it.
        boolean moved = entry.anchorX != x || entry.anchorY != y || entry.screenW != screenW || entry.screenH != screenH;
        entry.anchorX = x; entry.anchorY = y; entry.screenW = screenW; entry.screenH = screenH;
        int lift = 0; // pixels the newer bubbles below already claim
        for (int i = stack.size() - 1; i >= 0; i--) { // newest first, older ones climbing above
            WorldBubbles.Said said = stack.get(i);
            List<String> lines = entry.lines[i]; // wrap is cached per slot
            // The wrap stays cached while the stack is the same list object. A new list from use()
            // clears it.
            if (lines == null) entry.lines[i] = lines = Bubble.wrap(d, said.text(), 150, 3);
            Box box = entry.boxes[i]; // boxes are rebuilt only when the anchor or the lift changes
            // Lift changes every frame while a newer bubble is still rising, so older boxes are
            // rebuilt until it settles.
            if (box == null || moved || entry.lifts[i] != lift) {
                Box at = Bubble.box(d, lines, x, y, screenW, screenH);
                // lift shifts the whole box so this slot lands above the newer ones
                box = lift == 0 ? at : new Box(at.name(), at.x(), at.y() - lift, at.w(), at.h());
                entry.boxes[i] = box;
                entry.lifts[i] = lift;
            }
            float age = (now - said.startMillis()) / 50f; // age in ticks
            Bubble.draw(d, said.style(), lines, box, x, Bubble.alpha(age, said.lifeTicks()), i == stack.size() - 1); // the last flag marks the newest bubble
            // A 20-high box halfway through its rise reserves round((20 + 2) * 0.875) = 19 pixels.
            int height = Math.round((box.h() + STACK_GAP) * rise(now - said.startMillis(), still));
            lift += height; // the reserved row tracks the animated height so rising bubbles leave no gap
        }
    }

    static final float RISE_MILLIS = 180;
    static final int STACK_GAP = 2;

    /** How far through its climb a freshly arrived bubble is, 0 to 1: it lifts into place rather than popping on. */
    static float rise(long millis, boolean still) {
        // Under reduced motion a bubble takes its full height at once.
        if (still) return 1;
        float t = Maths.clamp(millis / RISE_MILLIS, 0f, 1f);
        // At t = 0.5 the rise is 1 - 0.125 = 0.875.
        return 1 - (1 - t) * (1 - t) * (1 - t); // ease-out cubic
    }
}
