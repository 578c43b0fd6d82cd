// Stand-in for the game (client GUI): where a widget's label text is drawn.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public interface ActiveTextCollector {
    void accept(int x, int y, Component text);

    /** A label centred in the box, scrolled when wider than it. */
    void acceptScrolling(Component text, int centerX, int left, int right, int top, int bottom);
}
