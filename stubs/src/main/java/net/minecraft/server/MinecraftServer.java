// Stand-in for the game (Minecraft): the in-process server: one level, the player list, the scoreboard, a task queue.
package net.minecraft.server;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final Thread serverThread;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final ServerScoreboard scoreboard;
    private final PlayerList playerList;
    private final ServerLevel overworld;
    private int tickCount;
    private boolean running = true;

    /** A server whose thread is the one that makes it. */
    public MinecraftServer() {
        this.serverThread = Thread.currentThread();
        this.scoreboard = new ServerScoreboard(this);
        this.playerList = new PlayerList(this);
        this.overworld = new ServerLevel(this);
    }

    public PlayerList getPlayerList() { return playerList; }
    public ServerScoreboard getScoreboard() { return scoreboard; }
    public ServerLevel overworld() { return overworld; }
    /**
     * Only the overworld exists here; the game holds one level per dimension.
     */
    public Iterable<ServerLevel> getAllLevels() { return java.util.List.of(overworld); }
    public int getTickCount() { return tickCount; }
    public boolean isRunning() { return running; }
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** On the server thread the task runs at once; from another thread it waits for the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    /** Runs every queued task. */
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** One server tick: queued tasks, then the level's entities. */
    public void tickServer() {
        runAllTasks();
        tickCount++;
        overworld.tickEntities();
    }

    /** Stops the server: every player leaves. */
    public void halt() {
        // The game's halt only stops the loop; its players leave later, when the server shuts
        // down.
        running = false;
        for (var player : java.util.List.copyOf(playerList.getPlayers())) playerList.remove(player);
    }
}
