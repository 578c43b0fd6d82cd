// Stand-in for NeoForge's FML (loader): the client setup stage on each mod's bus; queued work runs on the main thread after it.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLClientSetupEvent extends Event implements IModBusEvent {
    private final List<Runnable> work = new ArrayList<>();

    /** Queues work for the main thread, run once every setup listener has run. */
    public void enqueueWork(Runnable task) {
        // Only stores the task; NeoForge's enqueueWork returns a CompletableFuture.
        work.add(task);
    }

    /** The queued work, in order (the loader runs it). */
    public List<Runnable> work() {
        return work;
    }
}
