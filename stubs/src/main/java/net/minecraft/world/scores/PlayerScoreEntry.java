// Stand-in for the game (Minecraft): one holder's score in an objective, as listed.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;

public record PlayerScoreEntry(String owner, int value, Component display, NumberFormat numberFormatOverride) {
}
