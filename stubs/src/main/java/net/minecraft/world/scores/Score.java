// Stand-in for the game (Minecraft): one score's value, lock, display name and format.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;

public class Score implements ReadOnlyScoreInfo {
    private int value;
    private boolean locked = true;
    private Component display;
    private NumberFormat numberFormat;

    @Override public int value() { return value; }
    public void value(int value) { this.value = value; }
    @Override public boolean isLocked() { return locked; }
    public void setLocked(boolean locked) { this.locked = locked; }
    public Component display() { return display; }
    public void display(Component display) { this.display = display; }
    @Override public NumberFormat numberFormat() { return numberFormat; }
    public void numberFormat(NumberFormat format) { this.numberFormat = format; }
}
