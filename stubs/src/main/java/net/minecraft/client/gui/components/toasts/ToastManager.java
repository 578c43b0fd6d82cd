// Stand-in for the game (client GUI): keeps the toasts and draws the visible ones.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Up to five slots of 32 pixels down the right edge. A toast waits in the queue until its slots
 * are free; it stays while it wants to show and leaves once it asks to hide. Time runs with the
 * game's ticks (50 ms each), so scripts see the same toasts every run.
 */
public class ToastManager {
    private static final int SLOT_COUNT = 5;

    private final Minecraft minecraft;
    private final List<ToastInstance<?>> visibleToasts = new ArrayList<>();
    private final BitSet occupiedSlots = new BitSet(SLOT_COUNT);
    private final Deque<Toast> queued = new ArrayDeque<>();
    private double notificationDisplayTimeMultiplier = 1.0;

    public ToastManager(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void addToast(Toast toast) {
        queued.add(toast);
    }

    /** The shown or waiting toast of this class with this token, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Toast> T getToast(Class<? extends T> type, Object token) {
        for (ToastInstance<?> instance : visibleToasts) {
            if (type.isAssignableFrom(instance.toast.getClass()) && instance.toast.getToken().equals(token)) return (T) instance.toast;
        }
        for (Toast toast : queued) {
            if (type.isAssignableFrom(toast.getClass()) && toast.getToken().equals(token)) return (T) toast;
        }
        return null;
    }

    public void clear() {
        occupiedSlots.clear();
        visibleToasts.clear();
        queued.clear();
    }

    public double getNotificationDisplayTimeMultiplier() {
        return notificationDisplayTimeMultiplier;
    }

    public void setNotificationDisplayTimeMultiplier(double multiplier) {
        this.notificationDisplayTimeMultiplier = multiplier;
    }

    /** Every toast shown now, top to bottom. */
    public List<Toast> visibleToasts() {
        List<Toast> out = new ArrayList<>();
        for (ToastInstance<?> instance : visibleToasts) out.add(instance.toast);
        return out;
    }

    public int freeSlotCount() {
        return SLOT_COUNT - occupiedSlots.cardinality();
    }

    /** One game tick: waiting toasts take free slots, shown toasts update, finished ones leave. */
    public void update() {
        long now = minecraft.gameTimeMillis();
        visibleToasts.removeIf(instance -> {
            instance.update(now);
            if (instance.hasFinished()) {
                occupiedSlots.clear(instance.firstSlotIndex, instance.firstSlotIndex + instance.slotCount);
                return true;
            }
            return false;
        });
        while (!queued.isEmpty()) {
            Toast next = queued.peek();
            int slots = next.occcupiedSlotCount();
            int first = findFreeSlotsIndex(slots);
            if (first < 0) break;
            queued.poll();
            visibleToasts.add(new ToastInstance<>(next, first, slots, now));
            occupiedSlots.set(first, first + slots);
        }
    }

    private int findFreeSlotsIndex(int slots) {
        if (freeSlotCount() < slots) return -1;
        int run = 0;
        for (int i = 0; i < SLOT_COUNT; i++) {
            if (occupiedSlots.get(i)) run = 0;
            else if (++run == slots) return i - slots + 1;
        }
        return -1;
    }

    /** Draws the shown toasts at the top right, each under its own translated pose. */
    public void extractRenderState(GuiGraphicsExtractor graphics) {
        if (minecraft.options.hideGui) return;
        update();
        for (ToastInstance<?> instance : visibleToasts) instance.extractRenderState(graphics, graphics.guiWidth());
    }

    private final class ToastInstance<T extends Toast> {
        private final T toast;
        final int firstSlotIndex;
        final int slotCount;
        private final long shownAt;
        private long fullyVisibleFor;
        private Toast.Visibility visibility = Toast.Visibility.SHOW;

        ToastInstance(T toast, int firstSlotIndex, int slotCount, long now) {
            this.toast = toast;
            this.firstSlotIndex = firstSlotIndex;
            this.slotCount = slotCount;
            this.shownAt = now;
        }

        /**
         * A toast here appears and leaves at once; in the game it slides in from the right edge
         * and slides out again before it is removed.
         */
        void update(long now) {
            fullyVisibleFor = now - shownAt;
            toast.update(ToastManager.this, fullyVisibleFor);
            visibility = toast.getWantedVisibility();
        }

        boolean hasFinished() {
            return visibility == Toast.Visibility.HIDE;
        }

        void extractRenderState(GuiGraphicsExtractor graphics, int screenWidth) {
            graphics.pose().pushMatrix();
            graphics.pose().translate(screenWidth - toast.width(), toast.yPos(firstSlotIndex));
            toast.extractRenderState(graphics, minecraft.font, fullyVisibleFor);
            graphics.pose().popMatrix();
        }
    }
}
