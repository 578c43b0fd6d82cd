// Stand-in for the game (client multiplayer): the client's copy of the world: its entities and scoreboard.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ClientPacketListener connection;

    public ClientLevel(ClientPacketListener connection) {
        super(true);
        this.connection = connection;
    }

    public ClientPacketListener getConnection() { return connection; }

    /** An entity the server told about. */
    public void addEntity(Entity entity) {
        addFreshEntity(entity);
    }

    public void removeEntity(int id) {
        Entity entity = getEntity(id);
        if (entity != null) removeEntity(entity);
    }

    public void tick() {
        tickEntities();
    }
}
