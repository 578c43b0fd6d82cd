// Stand-in for the game (client input): which mouse button (SDL: left 1, middle 2, right 3) and the held modifiers.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) implements InputWithModifiers {
}
