// Stand-in for the game (Minecraft): where a pack comes from.
package net.minecraft.server.packs.repository;

public interface PackSource {
    PackSource DEFAULT = () -> "default";
    PackSource BUILT_IN = () -> "built-in";
    PackSource FEATURE = () -> "feature";
    PackSource WORLD = () -> "world";
    PackSource SERVER = () -> "server";

    /** A short name of the source, e.g. "built-in". */
    String name();
}
