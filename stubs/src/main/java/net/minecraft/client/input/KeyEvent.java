// Stand-in for the game (client input): a key press or release. key is an SDL scancode.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
}
