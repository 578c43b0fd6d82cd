// Stand-in for the game (Minecraft): an advancement: its parent and how it shows.
package net.minecraft.advancements;

import java.util.Optional;

import net.minecraft.resources.Identifier;

public record Advancement(Optional<Identifier> parent, Optional<DisplayInfo> display) {
}
