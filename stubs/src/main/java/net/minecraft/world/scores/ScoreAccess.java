// Stand-in for the game (Minecraft): a score to change.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;

public interface ScoreAccess {
    int get();

    void set(int value);

    default int add(int amount) {
        int v = get() + amount;
        set(v);
        return v;
    }

    default int increment() { return add(1); }

    default void reset() { set(0); }

    boolean locked();

    void unlock();

    void lock();

    Component display();

    void display(Component display);

    void numberFormatOverride(NumberFormat format);
}
