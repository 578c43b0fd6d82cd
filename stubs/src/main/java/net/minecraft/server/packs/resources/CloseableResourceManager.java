// Stand-in for the game (Minecraft): a resource manager that closes its packs.
package net.minecraft.server.packs.resources;

public interface CloseableResourceManager extends ResourceManager, AutoCloseable {
    @Override void close();
}
