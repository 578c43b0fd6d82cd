// Stand-in for Forge's FML (loader): the client setup stage, posted on each mod's bus group; queued work runs on the main thread after it.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class FMLClientSetupEvent {
    private final List<Runnable> work = new ArrayList<>();

    public static EventBus<FMLClientSetupEvent> getBus(BusGroup modBusGroup) {
        return EventBus.create(modBusGroup, FMLClientSetupEvent.class);
    }

    /** Queues work for the main thread, run once every setup listener has run. */
    public void enqueueWork(Runnable task) {
        // Only stores the task and runs nothing itself; in Forge, enqueueWork also returns a
        // CompletableFuture, while this stub returns nothing.
        work.add(task);
    }

    /** The queued work, in order (the loader runs it). */
    public List<Runnable> work() {
        return work;
    }
}
